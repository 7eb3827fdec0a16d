/*
 * Capacitor plugin that gives the web page access to notification permission, cleanup of delivered
 * message notifications, device, release and push details, streamed file saves, and session
 * clearing. Every plugin method first calls trusted(), which rejects the call unless the activity
 * is MainActivity showing a trusted page and the WebView supports WEB_MESSAGE_LISTENER. Saves
 * share the picker, output, destination, saveId, written and photoDestination fields under the
 * object lock. The order is beginSave then destinationChosen, or beginPhotoSave, to get a saveId,
 * then appendSave chunks, then finishSave or finishPhotoSave. Failures, cancelSave, clearSession
 * and destruction all reset that state through discard. Notification permission state combines the
 * system answer with flags kept in private preferences to tell whether a request can still be
 * shown.
 */
package com.synedex.adjutant;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers the plugin as "OpitorApp" and maps the alias "notifications" to POST_NOTIFICATIONS,
 * the alias that getPermissionState reads in notificationPermission.
 */
@CapacitorPlugin(
    name = "OpitorApp",
    permissions = {
        @Permission(
            alias = "notifications",
            strings = {Manifest.permission.POST_NOTIFICATIONS}
        )
    }
)
public class OpitorAppPlugin extends Plugin {
    // The beginSave call waiting for the document picker. While it is non-null, new saves are
    // refused, and discard resolves it as cancelled.
    private PluginCall picker;
    // Stream of the active save. active() needs it non-null together with a matching saveId before
    // it accepts an append or finish.
    private OutputStream output;
    // URI of the chosen document or of the inserted media row. finishPhotoSave reads it back, and
    // discard deletes it only for photo saves.
    private Uri destination;
    // Random UUID handed to the page. Every append, finish and cancel must send it back, so a call
    // carrying an id from a discarded save is refused.
    private String saveId;
    // Bytes written in the current save, passed with each chunk length to NativePolicy.canAppend.
    private long written;
    // The one call waiting for the permission dialog. requestNotificationPermission refuses a
    // second call while this is set.
    private PluginCall notificationRequest;
    private ActivityResultLauncher<String> notificationPermissionLauncher;

    @Override
    public void load() {
        // Registered once at load so the result callback exists before any request. The callback
        // takes the pending call and clears the field first, so a later request is not blocked
        // even when this one ends early.
        notificationPermissionLauncher = getBridge().registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> {
                final PluginCall call = notificationRequest;
                notificationRequest = null;
                if (call == null) return;
                // A grant records granted-before and clears denied. A refusal sets denied only
                // when the system would show a rationale. Otherwise no flag changes.
                if (granted) {
                    notificationPrefs()
                        .edit()
                        .putBoolean("granted-before", true)
                        .putBoolean("denied", false)
                        .apply();
                } else if (
                    ActivityCompat.shouldShowRequestPermissionRationale(
                        getActivity(),
                        Manifest.permission.POST_NOTIFICATIONS
                    )
                ) {
                    notificationPrefs()
                        .edit()
                        .putBoolean("denied", true)
                        .apply();
                }
                // The page may have changed while the dialog was open. trusted rejects the call
                // itself, so the code only returns here.
                if (!trusted(call)) return;
                call.resolve(notificationPermission());
            }
        );
    }

    private SharedPreferences notificationPrefs() {
        // Private preferences file holding the denied, granted-before and installation-id entries.
        return getContext().getSharedPreferences("opitor-notifications-v1", Context.MODE_PRIVATE);
    }

    // Builds {permission, canRequest}. canRequest is true only in the final "prompt" branch. For
    // example, on API 34 with no flags stored, no rationale and a Capacitor state other than
    // DENIED, the result is {"prompt", true}.
    private JSObject notificationPermission() {
        boolean enabled = NotificationManagerCompat.from(getContext()).areNotificationsEnabled();
        String permission = "denied";
        boolean canRequest = false;
        // Below API 33 there is no runtime notification permission, so the result follows only the
        // app's notification setting and can never be requested.
        if (Build.VERSION.SDK_INT < 33) {
            permission = enabled ? "granted" : "denied";
        } else if (
            ContextCompat.checkSelfPermission(
                getContext(),
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // The permission can be granted while the user has switched notifications off in
            // settings. That case still reports "denied". Each time the permission is seen as
            // granted, the flags are refreshed.
            permission = enabled ? "granted" : "denied";
            notificationPrefs()
                .edit()
                .putBoolean("granted-before", true)
                .putBoolean("denied", false)
                .apply();
        } else if (
            notificationPrefs().getBoolean("denied", false) ||
            notificationPrefs().getBoolean("granted-before", false) ||
            ActivityCompat.shouldShowRequestPermissionRationale(
                getActivity(),
                Manifest.permission.POST_NOTIFICATIONS
            )
        ) {
            // An earlier refusal, an earlier grant that is now gone, or a rationale-eligible state
            // is reported as "denied" with no request offered.
            permission = "denied";
        } else if (
            getPermissionState("notifications") == PermissionState.DENIED
        ) {
            // Capacitor reports DENIED, but no local flag explains it. The state is given as
            // "unknown" and no request is offered.
            permission = "unknown";
        } else {
            permission = "prompt";
            canRequest = true;
        }
        JSObject result = new JSObject();
        result.put("permission", permission);
        result.put("canRequest", canRequest);
        return result;
    }

    @PluginMethod
    public void getNotificationPermission(PluginCall call) {
        if (!trusted(call)) return;
        try {
            call.resolve(notificationPermission());
        } catch (Exception error) {
            call.reject(
                "Unable to read notification permission.",
                "NOTIFICATION_STATE_UNAVAILABLE"
            );
        }
    }

    // Pure time and conversation test used by reconcileDeliveredNotifications. It is static so it
    // can be called without a plugin instance. For example, tag "opitor-im:c1", post time 1000,
    // observedBefore 2000 and set {c1} gives true. A post time of 2500 gives false, and equal
    // times still qualify.
    static boolean canRemoveReadNotification(
        String tag,
        long postTimeMs,
        long observedBeforeMs,
        Set<String> readConversationIds
    ) {
        // A null tag, a tag without the prefix, or a non-positive time returns false before the
        // set is consulted. The text after the prefix is the conversation id looked up in the set.
        if (tag == null || !tag.startsWith("opitor-im:") || postTimeMs <= 0 || observedBeforeMs <= 0) {
            return false;
        }
        // Only notifications posted before the observation time of a fully read conversation qualify.
        return postTimeMs <= observedBeforeMs && readConversationIds.contains(
            tag.substring("opitor-im:".length())
        );
    }

    // Reconcile backend receipt state with this user's notification ledger. The session
    // is checked again after reading the active notifications before anything is removed.
    @PluginMethod
    public void reconcileDeliveredNotifications(PluginCall call) {
        if (!trusted(call)) return;
        final String userId = call.getString("userId");
        // Date.now() arrives as a whole number (Integer or Long), which getDouble does not read.
        final Object observedValue = call.getData().opt("observedBefore");
        final Double observedBefore = observedValue instanceof Number ? ((Number) observedValue).doubleValue() : null;
        final JSONArray readStates = call.getArray("readStates");
        // Bad input resolves with no error and changes nothing. This covers a missing user, a
        // non-numeric, infinite or non-positive observedBefore, a timestamp later than the device
        // clock, or a missing readStates array.
        if (
            userId == null ||
            userId.isEmpty() ||
            observedBefore == null ||
            !Double.isFinite(observedBefore) ||
            observedBefore <= 0 ||
            observedBefore > System.currentTimeMillis() ||
            readStates == null
        ) {
            call.resolve();
            return;
        }
        // This set holds conversations whose unreadCount is exactly numeric 0. A string "0" or a
        // missing count does not qualify.
        final Set<String> readConversationIds = new HashSet<>();
        // Backend state keyed by conversationId. When two entries share an id, the later one
        // replaces the earlier one.
        final Map<String, JSONObject> backendStates = new HashMap<>();
        for (int index = 0; index < readStates.length(); index++) {
            final JSONObject state = readStates.optJSONObject(index);
            if (state != null && !state.optString("conversationId", "").isEmpty()) {
                backendStates.put(state.optString("conversationId"), state);
            }
            // Array entries that are not JSON objects are skipped for both maps. Because the count
            // is compared as a double, a numeric 0.0 also counts as read.
            final Object unreadCount = state == null ? null : state.opt("unreadCount");
            if (unreadCount instanceof Number && ((Number) unreadCount).doubleValue() == 0) {
                final String conversationId = state.optString("conversationId", "");
                if (!conversationId.isEmpty()) readConversationIds.add(conversationId);
            }
        }
        try {
            // Holds the ShareSessionStore class lock across the session check, ledger update and
            // cancellation, so code that synchronizes on that class cannot interleave. Each return
            // inside the block releases the lock.
            synchronized (ShareSessionStore.class) {
                final ShareSessionStore.Record current = ShareSessionStore.load(getContext());
                // The user in the call must match the stored session. Otherwise the call resolves
                // without touching any ledger.
                if (current == null || !userId.equals(current.userId)) {
                    call.resolve();
                    return;
                }
                final SharedPreferences ledger = OpitorMessagingService.ledger(getContext(), userId);
                final SharedPreferences.Editor ledgerEditor = ledger.edit();
                // Writes the backend lastReadSeq into the per-user ledger only when it passes
                // NotificationIdentity.sequence and atMost does not report it within the stored
                // value. A missing stored value counts as "0".
                for (Map.Entry<String, JSONObject> stateEntry : backendStates.entrySet()) {
                    final String lastReadSeq = stateEntry.getValue().optString("lastReadSeq", "");
                    final String ledgerKey = "read:" + stateEntry.getKey();
                    if (
                        NotificationIdentity.sequence(lastReadSeq) &&
                        !NotificationIdentity.atMost(lastReadSeq, ledger.getString(ledgerKey, "0"))
                    ) {
                        ledgerEditor.putString(ledgerKey, lastReadSeq);
                    }
                }
                // apply updates the in-memory preferences at once, so the ledger reads in the loop
                // below already see the new values while the disk write continues.
                ledgerEditor.apply();
                final NotificationManager manager = (NotificationManager) getContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager == null) {
                    call.resolve();
                    return;
                }
                // Lists the notifications this app currently shows. Reading them may take time,
                // which is why trust and the session are checked again afterwards.
                final StatusBarNotification[] delivered = manager.getActiveNotifications();
                if (!trusted(call)) return;
                final ShareSessionStore.Record afterNative = ShareSessionStore.load(getContext());
                if (afterNative == null || !userId.equals(afterNative.userId)) {
                    call.resolve();
                    return;
                }
                // A notification is revoked when its tag parses, it belongs to this user and its
                // conversation has backend state, and either its messageSeq falls within the
                // ledger's read value or its messageId is listed as recalled. Notifications that
                // do not parse can still be removed by the time test.
                for (StatusBarNotification notification : delivered) {
                    final NotificationIdentity identity = NotificationIdentity.parse(notification.getTag());
                    final JSONObject backendState = identity == null ? null : backendStates.get(identity.conversationId);
                    boolean revoked = false;
                    if (identity != null && userId.equals(identity.userId) && backendState != null) {
                        revoked = NotificationIdentity.atMost(
                            identity.messageSeq,
                            ledger.getString("read:" + identity.conversationId, "0")
                        );
                        final JSONArray recalledIds = backendState.optJSONArray("recalledMessageIds");
                        // An empty messageId is never matched against the recall list.
                        if (recalledIds != null && !identity.messageId.isEmpty()) {
                            for (int index = 0; index < recalledIds.length(); index++) {
                                if (identity.messageId.equals(recalledIds.optString(index))) {
                                    revoked = true;
                                }
                            }
                        }
                    }
                    if (
                        revoked || canRemoveReadNotification(
                            notification.getTag(),
                            notification.getPostTime(),
                            observedBefore.longValue(),
                            readConversationIds
                        )
                    ) {
                        // Tag and id together identify the posted notification, so both are passed
                        // to cancel.
                        manager.cancel(notification.getTag(), notification.getId());
                    }
                }
            }
            call.resolve();
        } catch (Exception error) {
            // Any exception, from parsing, the ledger or the notification service, rejects the
            // call with NOTIFICATION_CLEANUP_UNAVAILABLE.
            call.reject(
                "Unable to reconcile delivered notifications.",
                "NOTIFICATION_CLEANUP_UNAVAILABLE"
            );
        }
    }

    @PluginMethod
    public void requestNotificationPermission(PluginCall call) {
        if (!trusted(call)) return;
        // The dialog is launched on the UI thread. Trust is checked both before and after the
        // thread hop.
        getActivity().runOnUiThread(() -> {
            if (!trusted(call)) return;
            if (notificationRequest != null) {
                call.reject(
                    "A notification permission request is already pending.",
                    "NOTIFICATION_REQUEST_PENDING"
                );
                return;
            }
            JSObject current = notificationPermission();
            // When no request can be shown, the current state is returned directly, with no
            // dialog.
            if (!current.optBoolean("canRequest", false)) {
                call.resolve(current);
                return;
            }
            // Stored before launch so the launcher callback can find the call. It is cleared again
            // if launch throws, so later requests are not blocked.
            notificationRequest = call;
            try {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            } catch (Exception error) {
                notificationRequest = null;
                call.reject(
                    "Unable to request notification permission.",
                    "NOTIFICATION_REQUEST_FAILED"
                );
            }
        });
    }

    @PluginMethod
    public void openNotificationSettings(PluginCall call) {
        if (!trusted(call)) return;
        try {
            Intent settings = new Intent(
                Settings.ACTION_APP_NOTIFICATION_SETTINGS
            );
            settings.putExtra(
                Settings.EXTRA_APP_PACKAGE,
                getContext().getPackageName()
            );
            getActivity().startActivity(settings);
            call.resolve();
        } catch (Exception error) {
            call.reject(
                "Open this app's notifications in system settings.",
                "NOTIFICATION_SETTINGS_UNAVAILABLE"
            );
        }
    }

    // The installation identity is generated locally once and kept in preferences.
    @PluginMethod
    public synchronized void getNotificationDeviceInfo(PluginCall call) {
        // The method is synchronized, so concurrent calls cannot create two different ids. commit
        // is synchronous, so a failed write rejects the call instead of returning an id that would
        // not be kept.
        if (!trusted(call)) return;
        String deviceId = notificationPrefs().getString("installation-id", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            if (
                !notificationPrefs()
                    .edit()
                    .putString("installation-id", deviceId)
                    .commit()
            ) {
                call.reject(
                    "Unable to preserve this device's notification history.",
                    "NOTIFICATION_STORAGE_UNAVAILABLE"
                );
                return;
            }
        }
        JSObject result = new JSObject();
        result.put("deviceId", deviceId);
        result.put("osVersion", Build.VERSION.RELEASE);
        // The installed package's version, as releaseContext reads it.
        try {
            result.put("appVersion", getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException error) {
            call.reject("Unable to read this application's version.", "APP_VERSION_UNAVAILABLE");
            return;
        }
        call.resolve(result);
    }

    // Rejects the call itself with WEBVIEW_UNSUPPORTED for any of the three failing conditions,
    // including a page that is not trusted. Callers must only return when this gives false, never
    // reject again.
    private boolean trusted(PluginCall call) {
        if (
            !(getActivity() instanceof MainActivity) ||
            !((MainActivity) getActivity()).isTrustedPage() ||
            !WebViewFeature.isFeatureSupported(
                WebViewFeature.WEB_MESSAGE_LISTENER
            )
        ) {
            call.reject(
                "Update Android System WebView and open the application again.",
                "WEBVIEW_UNSUPPORTED"
            );
            return false;
        }
        return true;
    }

    // Builds release details for the page and throws if the asset is missing, is not valid JSON,
    // or the package cannot be read. getReleaseConfig turns that into RELEASE_CONFIG_UNAVAILABLE.
    static JSObject releaseContext(Context context) throws Exception {
        JSONObject release;
        try (InputStream input = context.getAssets().open("opitor-release.json")) {
            ByteArrayOutputStream stored = new ByteArrayOutputStream();
            // The asset is copied whole in 1 KiB chunks and then decoded as UTF-8 before parsing.
            byte[] buffer = new byte[1024];
            int count;
            while ((count = input.read(buffer)) != -1) {
                stored.write(buffer, 0, count);
            }
            release = new JSONObject(stored.toString(StandardCharsets.UTF_8.name()));
        }
        final PackageInfo info = context.getPackageManager().getPackageInfo(
            context.getPackageName(),
            0
        );
        String channel = release.optString("releaseChannel", "unknown");
        // The package name overrides the asset. A package ending in ".qa" reports "qa" even when
        // the asset says "stable", and a missing releaseChannel falls back to "unknown".
        if (context.getPackageName().endsWith(".qa")) channel = "qa";
        final JSObject result = new JSObject();
        // Several values are put under both camelCase and snake_case keys, so readers of either
        // spelling find them.
        result.put("platform", "android");
        result.put("applicationId", context.getPackageName());
        result.put("application_id", context.getPackageName());
        result.put("app_version", info.versionName);
        // From API 28 the long version code is used. Older versions use the int versionCode field.
        result.put(
            "app_build",
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode()
                : info.versionCode
        );
        result.put("release_channel", channel);
        result.put("channel", channel);
        final String updateUrl = release.optString("updateManifestUrl", "");
        // updateUrl is left out entirely when the asset has no non-empty updateManifestUrl.
        if (!updateUrl.isEmpty()) result.put("updateUrl", updateUrl);
        return result;
    }

    @PluginMethod
    public void getReleaseConfig(PluginCall call) {
        if (!trusted(call)) return;
        try {
            call.resolve(releaseContext(getContext()));
        } catch (Exception error) {
            call.reject(
                "Unable to read this application's release configuration.",
                "RELEASE_CONFIG_UNAVAILABLE"
            );
        }
    }

    @PluginMethod
    public void getPushAvailability(PluginCall call) {
        if (!trusted(call)) return;
        // Checked in order: Play services not reporting SUCCESS gives "missing-google-services",
        // then no initialized FirebaseApp gives "not-configured", and otherwise "available". The
        // available flag is true only in the last case.
        final int status = GoogleApiAvailabilityLight.getInstance()
            .isGooglePlayServicesAvailable(getContext());
        final String reason = status != ConnectionResult.SUCCESS
            ? "missing-google-services"
            : FirebaseApp.getApps(getContext()).isEmpty()
                ? "not-configured"
                : "available";
        final JSObject result = new JSObject();
        result.put("available", "available".equals(reason));
        result.put("reason", reason);
        call.resolve(result);
    }

    @PluginMethod
    public synchronized void beginSave(PluginCall call) {
        if (!trusted(call)) return;
        // Only one save at a time. An open picker, an issued saveId or an open stream blocks a new
        // one.
        if (picker != null || saveId != null || output != null) {
            call.reject(
                "Finish or cancel the current save first.",
                "SAVE_IN_PROGRESS"
            );
            return;
        }
        final String fileName = call.getString("fileName", "attachment");
        final String mimeType = call.getString(
            "mimeType",
            "application/octet-stream"
        );
        final String safeName = NativePolicy.safeFileName(fileName);
        final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The MIME type must be one token, a slash and one token from the allowed characters. For
        // example "text/plain" is kept, while "text plain" or "text/" becomes
        // application/octet-stream.
        intent.setType(
            mimeType.matches("[A-Za-z0-9!#$&^_.+-]+/[A-Za-z0-9!#$&^_.+-]+")
                ? mimeType
                : "application/octet-stream"
        );
        intent.putExtra(Intent.EXTRA_TITLE, safeName);
        // Set before launching so destinationChosen can confirm the result belongs to this call.
        // It is cleared if no picker can be started.
        picker = call;
        try {
            // "destinationChosen" names the @ActivityCallback method below that receives the
            // result.
            startActivityForResult(call, intent, "destinationChosen");
        } catch (Exception error) {
            picker = null;
            call.reject(
                "No system file picker is available.",
                "FILE_PICKER_UNAVAILABLE"
            );
        }
    }

    // True while the active save writes to a MediaStore row created by beginPhotoSave. It steers
    // finishSave and finishPhotoSave apart and tells discard to delete the row.
    private boolean photoDestination;

    @PluginMethod
    public synchronized void beginPhotoSave(PluginCall call) {
        if (!trusted(call)) return;
        if (picker != null || saveId != null || output != null) {
            call.reject(
                "Finish or cancel the current save first.",
                "SAVE_IN_PROGRESS"
            );
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            JSObject unavailable = new JSObject();
            unavailable.put("unavailable", true);
            unavailable.put("cancelled", false);
            call.resolve(unavailable);
            return;
        }
        final String mimeType = call.getString("mimeType", "");
        // Only image/<subtype> types from the allowed character set are accepted. For example
        // "image/png" passes and "application/pdf" is rejected.
        if (!mimeType.matches("image/[A-Za-z0-9!#$&^_.+-]+")) {
            call.reject("Only images can be saved to Photos.", "INVALID_PHOTO");
            return;
        }
        try {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, NativePolicy.safeFileName(call.getString("fileName", "image")));
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Opitor");
            // IS_PENDING 1 keeps the new image hidden from other apps until finishPhotoSave clears
            // it.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            destination = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (destination == null) throw new IOException("Could not create an image");
            // Set right after the insert, so discard deletes the row if opening the stream fails
            // below.
            photoDestination = true;
            output = getContext().getContentResolver().openOutputStream(destination, "w");
            if (output == null) throw new IOException("No writable image destination");
            saveId = UUID.randomUUID().toString();
            written = 0;
            final JSObject result = new JSObject();
            result.put("saveId", saveId);
            result.put("cancelled", false);
            call.resolve(result);
        } catch (SecurityException error) {
            discard();
            call.reject("Allow Opitor to add photos in system Settings, then try again.", "PHOTO_PERMISSION_DENIED");
        } catch (Exception error) {
            discard();
            call.reject("Could not prepare the image destination.", "PHOTO_SAVE_FAILED");
        }
    }

    @ActivityCallback
    private synchronized void destinationChosen(
        PluginCall call,
        ActivityResult result
    ) {
        Uri uri = result.getData() == null ? null : result.getData().getData();
        if (call == null || picker != call) return;
        picker = null;
        if (
            result.getResultCode() != Activity.RESULT_OK || uri == null
        ) {
            JSObject cancelled = new JSObject();
            cancelled.put("cancelled", true);
            call.resolve(cancelled);
            return;
        }
        try {
            destination = uri;
            // Mode "wt" opens the chosen document for writing and truncates any existing content.
            output = getContext()
                .getContentResolver()
                .openOutputStream(uri, "wt");
            if (output == null) throw new IOException("No writable destination");
            saveId = UUID.randomUUID().toString();
            written = 0;
            JSObject saved = new JSObject();
            saved.put("cancelled", false);
            saved.put("saveId", saveId);
            call.resolve(saved);
        } catch (Exception error) {
            discard();
            call.reject(
                "Unable to open the chosen destination.",
                "FILE_SAVE_FAILED"
            );
        }
    }

    @PluginMethod
    public synchronized void appendSave(PluginCall call) {
        if (!trusted(call) || !active(call)) return;
        final String base64 = call.getString("dataBase64", "");
        try {
            // The encoded length is limited before decoding, which bounds the memory one chunk can
            // take. Invalid base64 makes decode throw, which also ends the save.
            if (base64.length() > 349528L) {
                throw new IllegalArgumentException();
            }
            byte[] bytes = Base64.decode(base64, Base64.NO_WRAP);
            // NativePolicy.canAppend decides from the bytes written so far and this chunk's length
            // whether the chunk may be written.
            if (!NativePolicy.canAppend(written, bytes.length)) {
                throw new IllegalArgumentException();
            }
            output.write(bytes);
            // written grows only after the write succeeds, so it matches the bytes actually in the
            // stream.
            written += bytes.length;
            call.resolve();
        } catch (Exception error) {
            discard();
            call.reject(
                "Unable to save this file. Maximum file size is 50 MiB.",
                "FILE_SAVE_FAILED"
            );
        }
    }

    @PluginMethod
    public synchronized void finishSave(PluginCall call) {
        if (!trusted(call) || !active(call)) return;
        if (photoDestination) {
            call.reject("Use the Photos completion method.", "INVALID_SAVE_DESTINATION");
            return;
        }
        try {
            output.close();
            output = null;
            destination = null;
            saveId = null;
            JSObject saved = new JSObject();
            saved.put("saved", true);
            call.resolve(saved);
        } catch (Exception error) {
            discard();
            call.reject(
                "Unable to finish saving the file.",
                "FILE_SAVE_FAILED"
            );
        }
    }

    @PluginMethod
    public synchronized void finishPhotoSave(PluginCall call) {
        if (!trusted(call) || !active(call)) return;
        if (!photoDestination || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject("This is not a Photos destination.", "INVALID_SAVE_DESTINATION");
            return;
        }
        try {
            // output is cleared right after closing, so a later discard does not close it again.
            output.close();
            output = null;
            final BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Only the image header is decoded, giving width, height and type without loading
            // pixels.
            bounds.inJustDecodeBounds = true;
            try (InputStream input = getContext().getContentResolver().openInputStream(destination)) {
                if (input == null) throw new IOException("Image unavailable");
                BitmapFactory.decodeStream(input, null, bounds);
            }
            // A zero size or unknown type means the bytes are not a supported image. discard
            // deletes the pending row.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outMimeType == null) {
                discard();
                call.reject("This image format is not supported by Photos.", "INVALID_PHOTO");
                return;
            }
            final ContentValues finished = new ContentValues();
            // The stored type comes from the decoded bytes. For example, a file declared image/png
            // that holds JPEG data is published as image/jpeg.
            finished.put(MediaStore.MediaColumns.MIME_TYPE, bounds.outMimeType);
            finished.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Exactly one row must change. Any other count is treated as a failure, and the row is
            // then deleted by discard.
            if (getContext().getContentResolver().update(destination, finished, null, null) != 1) {
                throw new IOException("Image publication failed");
            }
            photoDestination = false;
            destination = null;
            saveId = null;
            written = 0;
            JSObject saved = new JSObject();
            saved.put("saved", true);
            call.resolve(saved);
        } catch (SecurityException error) {
            discard();
            call.reject("Allow Opitor to add photos in system Settings, then try again.", "PHOTO_PERMISSION_DENIED");
        } catch (Exception error) {
            discard();
            call.reject("Could not save the image to Photos.", "PHOTO_SAVE_FAILED");
        }
    }

    @PluginMethod
    public synchronized void cancelSave(PluginCall call) {
        if (!trusted(call)) return;
        if (saveId != null && saveId.equals(call.getString("saveId"))) {
            discard();
        }
        call.resolve();
    }

    // Rejects with SAVE_CANCELLED unless a save is open and the call carries its exact saveId.
    // Callers just return when this gives false.
    private boolean active(PluginCall call) {
        if (
            saveId == null ||
            output == null ||
            !saveId.equals(call.getString("saveId"))
        ) {
            call.reject(
                "This save was cancelled or the account changed.",
                "SAVE_CANCELLED"
            );
            return false;
        }
        return true;
    }

    // Clearing a session also deletes this installation's Firebase token.
    @PluginMethod
    public synchronized void clearSession(PluginCall call) {
        // Local state is cleared first: the open save, pending shares, the stored session and all
        // shown notifications. Only then is the push token removed.
        if (!trusted(call)) return;
        discard();
        PendingShareStore.clear();
        ShareSessionStore.clear(getContext());
        final NotificationManager manager = (NotificationManager) getContext()
            .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancelAll();
        // Without an initialized FirebaseApp there is no token to delete, so the call resolves at
        // once.
        if (FirebaseApp.getApps(getContext()).isEmpty()) {
            call.resolve();
            return;
        }
        // Turning auto-init off stops Firebase from creating a new token automatically after the
        // deletion.
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        // Exactly one of the timeout and the completion listener may settle the call. After 3000
        // ms the call is rejected as PUSH_CLEANUP_PENDING, and a later completion is ignored.
        final AtomicBoolean settled = new AtomicBoolean(false);
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable timeout = () -> {
            if (settled.compareAndSet(false, true)) {
                call.reject(
                    "Notification cleanup is waiting for a connection.",
                    "PUSH_CLEANUP_PENDING"
                );
            }
        };
        handler.postDelayed(timeout, 3000L);
        FirebaseMessaging.getInstance().deleteToken()
            .addOnCompleteListener(task -> {
                if (!settled.compareAndSet(false, true)) return;
                handler.removeCallbacks(timeout);
                if (task.isSuccessful()) {
                    call.resolve();
                } else {
                    call.reject(
                        "Notification registration could not be removed. Retry when connected.",
                        "PUSH_CLEANUP_FAILED"
                    );
                }
            });
    }

    // Ends any save. It resolves an open picker as cancelled, closes the stream while ignoring
    // errors, deletes an unfinished photo row, and clears every save field, so a new save can
    // begin.
    private void discard() {
        if (picker != null) {
            JSObject cancelled = new JSObject();
            cancelled.put("cancelled", true);
            picker.resolve(cancelled);
            picker = null;
        }
        if (output != null) {
            try {
                output.close();
            } catch (Exception ignored) {}
        }
        // Remove only an image created by this plugin for the unfinished save.
        if (photoDestination && destination != null) {
            try { getContext().getContentResolver().delete(destination, null, null); } catch (Exception ignored) {}
        }
        photoDestination = false;
        output = null;
        destination = null;
        saveId = null;
        written = 0;
    }

    @Override
    protected synchronized void handleOnDestroy() {
        discard();
        super.handleOnDestroy();
    }
}
