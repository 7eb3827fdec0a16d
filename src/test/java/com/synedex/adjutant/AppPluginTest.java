/*
 * Robolectric tests that drive the native OpitorApp plugin as the web page would, through Page and
 * the Capacitor bridge, and then check the effect on the shadowed Android system. They cover
 * notification permission state, the system permission dialog, the settings intent, device info,
 * withdrawal of delivered notifications, document and photo saves, the release config and clearing
 * the session. Helpers post notifications tagged the way pushes tag them, list the tags still
 * delivered, and count MediaStore rows by path, type and pending flag. Each test launches its own
 * activity, and clear runs after every test so the static PendingShareStore holds nothing from an
 * earlier one.
 */
package com.synedex.adjutant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AppPluginTest {
    /**
     * PendingShareStore keeps its batch in static state that outlives the activity, so it is
     * emptied after every test, whether it passed or failed.
     */
    @After
    public void clear() {
        PendingShareStore.clear();
    }

    static NotificationManager notifications(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Posts a message notification with the tag the server's push gives it. */
    static void post(Context context, String tag) {
        // Every notification uses the "messages" channel and id 1, so tag alone tells them apart,
        // and posting the same tag twice replaces the first rather than adding one.
        Notification notification = new Notification.Builder(context, "messages")
                .setSmallIcon(android.R.drawable.ic_dialog_email).setContentText(tag).build();
        notifications(context).notify(tag, 1, notification);
    }

    /**
     * A TreeSet drops duplicate tags and gives a Set that compares equal to Set.of(...) whatever
     * order the notifications were delivered in.
     */
    static Set<String> delivered(Context context) {
        Set<String> tags = new TreeSet<>();
        for (StatusBarNotification notification : notifications(context).getActiveNotifications()) tags.add(notification.getTag());
        return tags;
    }

    /**
     * Folds the reply into one string so each state is checked with one assertion: for example,
     * "prompt" with canRequest true gives "prompt+ask", while "denied" with canRequest false stays
     * "denied".
     */
    private static String permission(Page page) throws Exception {
        JSObject state = page.call("OpitorApp", "getNotificationPermission", new JSObject());
        return state.getString("permission") + (state.getBool("canRequest") ? "+ask" : "");
    }

    private static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Reads the whole content behind uri, and try-with-resources closes the stream even when the
     * read throws.
     */
    private static byte[] read(Context context, Uri uri) throws Exception {
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            return input.readAllBytes();
        }
    }

    @Test
    public void notificationPermissionFollowsGrantsDenialsAndHistory() throws Exception {
        Page page = Page.launch();
        Activity activity = page.activity();
        // On a fresh launch nothing is recorded, so the state is prompt and the plugin may still
        // ask.
        assertEquals("prompt+ask", permission(page));
        // A recorded past denial with no rationale flag reads as unknown, not denied, because the
        // code cannot tell whether asking again would show a dialog.
        activity.getSharedPreferences("PluginPermStates", Context.MODE_PRIVATE).edit()
                .putString(Manifest.permission.POST_NOTIFICATIONS, "denied").commit();
        assertEquals("unknown", permission(page));
        // Once the system would show a rationale, the same recorded denial is reported as plain
        // denied.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        assertEquals("denied", permission(page));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("granted", permission(page));
        // Even with the runtime permission granted, notifications switched off for the app count
        // as denied.
        shadowOf(notifications(activity)).setNotificationsEnabled(false);
        assertEquals("denied", permission(page));
        shadowOf(notifications(activity)).setNotificationsEnabled(true);
        // These steps undo each signal set above except the grant seen earlier on this activity,
        // which the next assertion depends on.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, false);
        activity.getSharedPreferences("PluginPermStates", Context.MODE_PRIVATE).edit().clear().commit();
        // A permission granted before and taken back in Settings is not asked for again.
        assertEquals("denied", permission(page));
    }

    @Test
    public void requestShowsTheSystemDialogAndResolvesWithTheAnswer() throws Exception {
        Page page = Page.launch();
        // send, not call, because the reply stays pending while the dialog is up; the 300 ms of
        // real time show that no reply arrived early.
        String request = page.send("OpitorApp", "requestNotificationPermission", new JSObject());
        assertNull(page.reply(request, 300));
        // Robolectric records the request instead of showing a dialog, and its request code is
        // echoed back below so the answer reaches this request.
        ShadowActivity.PermissionsRequest dialog = shadowOf(page.activity()).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, dialog.requestedPermissions);
        // The grant is applied to the shadow application before the result is delivered, so the
        // permission read afterwards agrees with the granted result code.
        shadowOf(page.activity().getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        page.activity().onRequestPermissionsResult(dialog.requestCode, dialog.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("granted", page.reply(request).getJSObject("data").getString("permission"));
    }

    @Test
    public void settingsDeviceInfoAndPushAvailabilityDescribeThisPhone() throws Exception {
        Page page = Page.launch();
        page.call("OpitorApp", "openNotificationSettings", new JSObject());
        // The call resolves at once, and the intent it started is then taken from the shadow
        // activity's queue of started activities.
        Intent settings = shadowOf(page.activity()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.opitor.app", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        JSObject device = page.call("OpitorApp", "getNotificationDeviceInfo", new JSObject());
        // Two calls must return the same deviceId, so the id is stable across calls rather than
        // new on each one.
        assertEquals(device.getString("deviceId"), page.call("OpitorApp", "getNotificationDeviceInfo", new JSObject()).getString("deviceId"));
        assertEquals("1.2.0", device.getString("appVersion"));

        JSObject push = page.call("OpitorApp", "getPushAvailability", new JSObject());
        // In this test environment push is reported unavailable, with reason
        // missing-google-services.
        assertFalse(push.getBool("available"));
        assertEquals("missing-google-services", push.getString("reason"));
    }

    @Test
    public void reconcileCancelsWhatTheReadStatesCoverForTheSignedInUserOnly() throws Exception {
        Page page = Page.launch();
        Context context = page.activity();
        // A session is set first, since the withdrawal asserted below happens only with one in
        // place.
        page.call("OpitorShareSession", "setSession", ShareTest.session("token-1", "scope-1"));
        for (String tag : new String[] {"opitor-im-v1:u1:c1:4", "opitor-im-v1:u1:c1:6:m6", "opitor-im-v1:u1:c1:7:m7",
                "opitor-im-v1:u1:c2:2", "opitor-im-v1:u2:c1:3", "opitor-im:c3", "opitor-im:c4"}) post(context, tag);
        JSObject c1 = Page.options("conversationId", "c1", "lastReadSeq", "5", "unreadCount", 2,
                "recalledMessageIds", new JSArray(Arrays.asList("m6")));
        JSObject c3 = Page.options("conversationId", "c3", "unreadCount", 0);
        JSObject c4 = Page.options("conversationId", "c4", "unreadCount", "0");
        JSArray readStates = new JSArray(Arrays.asList(c1, c3, c4));

        // With userId u2 nothing is withdrawn, not even the unversioned c3 tag that the u1 call
        // below removes, so all seven tags remain.
        page.call("OpitorApp", "reconcileDeliveredNotifications", Page.options(
                "userId", "u2", "observedBefore", System.currentTimeMillis(), "readStates", readStates));
        assertEquals(7, delivered(context).size());
        page.call("OpitorApp", "reconcileDeliveredNotifications", Page.options(
                "userId", "u1", "observedBefore", System.currentTimeMillis(), "readStates", readStates));
        // For u1: c1:4 goes because 4 is within lastReadSeq 5, c1:6:m6 goes because m6 is
        // recalled, and opitor-im:c3 goes because of integer unreadCount 0. c1:7:m7 stays because
        // 7 is past 5, c2 has no read state, the u2 tag belongs to another user, and c4 gave "0"
        // as a string, which does not count as zero.
        assertEquals(Set.of("opitor-im-v1:u1:c1:7:m7", "opitor-im-v1:u1:c2:2", "opitor-im-v1:u2:c1:3", "opitor-im:c4"),
                delivered(context));
    }

    @Test
    public void fileSaveWritesThePickedDocumentAndACancelledPickerSaysSo() throws Exception {
        Page page = Page.launch();
        // The target already holds a longer text, so the exact "Hello world" read at the end shows
        // the save replaces the old content rather than writing over its start.
        Uri document = ShareTest.media("report.txt", "text/plain", "an older and longer text".getBytes(StandardCharsets.UTF_8));
        String begin = page.send("OpitorApp", "beginSave", Page.options("fileName", "report/1.txt", "mimeType", "text/plain"));
        // beginSave stays pending while the document picker is open.
        assertNull(page.reply(begin, 300));
        Intent picker = shadowOf(page.activity()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // The slash in the requested name becomes an underscore in the picker title, so
        // report/1.txt is offered as report_1.txt.
        assertEquals("report_1.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
        // Returning RESULT_OK with the document uri resolves beginSave with the saveId that the
        // appends and finishSave must quote.
        shadowOf(page.activity()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        String saveId = page.reply(begin).getJSObject("data").getString("saveId");

        // Chunks are sent as unwrapped base64 and written in the order they arrive.
        for (String chunk : new String[] {"Hello ", "world"}) {
            page.call("OpitorApp", "appendSave", Page.options("saveId", saveId, "dataBase64", base64(chunk.getBytes(StandardCharsets.UTF_8))));
        }
        assertTrue(page.call("OpitorApp", "finishSave", Page.options("saveId", saveId)).getBool("saved"));
        assertEquals("Hello world", new String(read(page.activity(), document), StandardCharsets.UTF_8));

        // No mimeType is given this time, and a cancelled picker resolves with cancelled true
        // instead of rejecting.
        begin = page.send("OpitorApp", "beginSave", Page.options("fileName", "other.txt"));
        assertNull(page.reply(begin, 300));
        picker = shadowOf(page.activity()).getNextStartedActivityForResult().intent;
        shadowOf(page.activity()).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertTrue(page.reply(begin).getJSObject("data").getBool("cancelled"));
    }

    /**
     * Counts image rows whose relative path, MIME type and pending flag, joined by single spaces,
     * equal where; for example, "Pictures/Opitor image/png 1" is a PNG still pending. Every row is
     * fetched and the filtering happens here.
     */
    private static int photos(Context context, String where) {
        int count = 0;
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            while (cursor.moveToNext()) {
                String row = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)) + " "
                        + cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)) + " "
                        + cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns.IS_PENDING));
                if (row.equals(where)) count++;
            }
        }
        return count;
    }

    /**
     * Starts a photo save and appends all the bytes in one chunk without finishing, which leaves
     * one pending image row.
     */
    private static String beginPhoto(Page page, byte[] bytes) throws Exception {
        String saveId = page.call("OpitorApp", "beginPhotoSave", Page.options("fileName", "cat.png", "mimeType", "image/png")).getString("saveId");
        page.call("OpitorApp", "appendSave", Page.options("saveId", saveId, "dataBase64", base64(bytes)));
        return saveId;
    }

    @Test
    public void photoSavePublishesImagesUnderPicturesOpitorAndRefusesOtherBytes() throws Exception {
        Page page = Page.launch();
        String saveId = beginPhoto(page, ShareTest.png(64, 48));
        // Before finishing, the row exists with IS_PENDING 1, so it is not yet published.
        assertEquals(1, photos(page.activity(), "Pictures/Opitor image/png 1"));
        assertTrue(page.call("OpitorApp", "finishPhotoSave", Page.options("saveId", saveId)).getBool("saved"));
        // Finishing publishes the same row, and its pending flag drops to 0.
        assertEquals(1, photos(page.activity(), "Pictures/Opitor image/png 0"));

        // Bytes that are not a valid image are refused at finish, and their pending row is
        // removed.
        saveId = beginPhoto(page, "not an image".getBytes(StandardCharsets.UTF_8));
        assertEquals("INVALID_PHOTO", page.error("OpitorApp", "finishPhotoSave", Page.options("saveId", saveId)));
        assertEquals(0, photos(page.activity(), "Pictures/Opitor image/png 1"));
        // A non-image MIME type is refused when the save begins.
        assertEquals("INVALID_PHOTO", page.error("OpitorApp", "beginPhotoSave", Page.options("mimeType", "text/plain")));
    }

    @Test
    public void saveSlotRefusesASecondSaveAWrongIdAndAnOversizedChunk() throws Exception {
        Page page = Page.launch();
        String saveId = beginPhoto(page, ShareTest.png(8, 8));
        // There is only one save slot, so beginSave is refused while the photo save holds it.
        assertEquals("SAVE_IN_PROGRESS", page.error("OpitorApp", "beginSave", new JSObject()));
        // An unknown id reports SAVE_CANCELLED but leaves the real save alone, as the next two
        // calls still reach it.
        assertEquals("SAVE_CANCELLED", page.error("OpitorApp", "appendSave", Page.options("saveId", "other", "dataBase64", "AA==")));
        // finishSave is refused for an id that a photo save started.
        assertEquals("INVALID_SAVE_DESTINATION", page.error("OpitorApp", "finishSave", Page.options("saveId", saveId)));
        // A chunk three bytes over NativePolicy.MAX_CHUNK_BYTES fails the append.
        assertEquals("FILE_SAVE_FAILED", page.error("OpitorApp", "appendSave",
                Page.options("saveId", saveId, "dataBase64", base64(new byte[NativePolicy.MAX_CHUNK_BYTES + 3]))));
        // The failed chunk discarded the save and its unpublished image.
        assertEquals("SAVE_CANCELLED", page.error("OpitorApp", "appendSave", Page.options("saveId", saveId, "dataBase64", "AA==")));
        assertEquals(0, photos(page.activity(), "Pictures/Opitor image/png 1"));

        saveId = beginPhoto(page, ShareTest.png(8, 8));
        // cancelSave frees the slot and discards the save, so finishing it afterwards reports
        // SAVE_CANCELLED.
        page.call("OpitorApp", "cancelSave", Page.options("saveId", saveId));
        assertEquals("SAVE_CANCELLED", page.error("OpitorApp", "finishPhotoSave", Page.options("saveId", saveId)));
    }

    @Test
    public void releaseConfigDescribesThisBuildAndTheEmbeddedBundleStaysOff() throws Exception {
        Page page = Page.launch();
        JSObject release = page.call("OpitorApp", "getReleaseConfig", new JSObject());
        assertEquals("com.opitor.app", release.getString("applicationId"));
        assertEquals("1.2.0", release.getString("app_version"));
        assertEquals(8, release.getInteger("app_build").intValue());
        assertEquals("production", release.getString("release_channel"));
        // An EmbeddedWebBundle built on the live bridge reports itself disabled in this build.
        assertFalse(new EmbeddedWebBundle(page.activity().getBridge()).isEnabled());
    }

    @Test
    public void clearSessionDropsTheSaveTheShareTheSessionAndNotifications() throws Exception {
        // The activity is launched with a text share, so there is a pending share for clearSession
        // to drop.
        Page page = new Page(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello"));
        page.call("OpitorShareSession", "setSession", ShareTest.session("token-1", "scope-1"));
        ShareTest.ready(page);
        String saveId = beginPhoto(page, ShareTest.png(8, 8));
        post(page.activity(), "opitor-im-v1:u1:c1:1");

        // clearSession runs with a session, a ready share, a pending photo save and a delivered
        // notification in place, and each of them is checked afterwards; the bridge itself stays.
        page.call("OpitorApp", "clearSession", new JSObject());
        assertEquals("SAVE_CANCELLED", page.error("OpitorApp", "appendSave", Page.options("saveId", saveId, "dataBase64", "AA==")));
        assertEquals(0, photos(page.activity(), "Pictures/Opitor image/png 1"));
        assertFalse(page.call("OpitorShare", "getPendingShare", new JSObject()).getBool("available"));
        assertNull(ShareSessionStore.load(page.activity()));
        assertTrue(delivered(page.activity()).isEmpty());
        assertNotNull(page.activity().getBridge());
    }
}
