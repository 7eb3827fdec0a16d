package com.synedex.adjutant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;
import com.synedex.adjutant.stubs.MessengerServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Used as the shared file in every upload test, and compared byte for byte with what the
     * server received.
     */
    static final byte[] PDF = "%PDF-1.4 shared notes".getBytes(StandardCharsets.US_ASCII);
    /**
     * Only the upload tests set this, so it stays null elsewhere, and stopServer checks for that.
     */
    private MessengerServer server;

    @After
    public void stopServer() {
        if (server != null) server.close();
        // PendingShareStore is reached through static calls, so without this a batch left by one
        // test would still be pending in the next.
        PendingShareStore.clear();
    }

    /** An item in the phone's media provider, as a gallery or file app shares it. */
    static Uri media(String name, String mimeType, byte[] bytes) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // The row gets its display name and MIME type first. The bytes are then written through
        // the returned URI, so the app reads both the way it would from a real gallery or file
        // app.
        Uri uri = context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
        try (OutputStream output = context.getContentResolver().openOutputStream(uri, "w")) {
            output.write(bytes);
        }
        return uri;
    }

    static byte[] png(int width, int height) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect. The blank bitmap only
        // supplies real image dimensions.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, output);
        return output.toByteArray();
    }

    static Intent sendFile(Uri uri) {
        return new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri);
    }

    /** The pending share once reading has stopped. */
    static JSObject ready(Page page) throws Exception {
        // Reading the shared streams ends after the intent arrives, so this polls every 10 ms for
        // about 5 seconds. A batch counts only once it is both available and ready.
        for (int tries = 0; tries < 500; tries++) {
            JSObject share = page.call("OpitorShare", "getPendingShare", new JSObject());
            if (share.getBool("available") && share.getBool("ready")) return share;
            Thread.sleep(10);
        }
        throw new AssertionError("The share never became ready");
    }

    static JSObject item(JSObject share, String kind) throws Exception {
        // Returns the first item of that kind, or null, so the tests rely on each batch holding at
        // most one item per kind.
        for (int i = 0; i < share.getJSONArray("items").length(); i++) {
            JSONObject item = share.getJSONArray("items").getJSONObject(i);
            if (kind.equals(item.getString("kind"))) return JSObject.fromJSONObject(item);
        }
        return null;
    }

    static JSObject session(String token, String scopeId) {
        return Page.options("token", token, "scopeId", scopeId, "workspaceName", "Acme", "userId", "u1");
    }

    @Test
    public void sharedTextLinkImageAndFileBecomeOnePendingBatch() throws Exception {
        Page page = Page.launch();
        // The listener is registered before the intent arrives, so its shareReceived reply can be
        // checked once the batch is ready.
        String listener = page.send("OpitorShare", "addListener", Page.options("eventName", "shareReceived"));
        // Two media items plus EXTRA_TEXT produce three items. The link arrives as a TEXT item,
        // not as a separate kind.
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                        media("cat.png", "image/png", png(1200, 800)), media("notes.pdf", "application/pdf", PDF))))
                .putExtra(Intent.EXTRA_TEXT, "https://example.org/cats");
        page.controller.newIntent(share);

        JSObject batch = ready(page);
        assertEquals(3, batch.getJSONArray("items").length());
        // The 1200x800 PNG gets a JPEG data URL thumbnail, so images are re-encoded for the
        // preview.
        assertTrue(item(batch, "IMAGE").getString("thumbnail").startsWith("data:image/jpeg;base64,"));
        assertEquals("notes.pdf", item(batch, "FILE").getString("fileName"));
        assertEquals(PDF.length, item(batch, "FILE").getInteger("size").intValue());
        assertEquals("https://example.org/cats", item(batch, "TEXT").getString("text"));
        assertNotNull(page.reply(listener));

        String batchId = batch.getString("batchId");
        // Removing an item answers with the updated batch, which is why its remaining length can
        // be checked directly.
        JSObject left = page.call("OpitorShare", "removePendingShareItem",
                Page.options("batchId", batchId, "itemId", item(batch, "TEXT").getString("id")));
        assertEquals(2, left.getJSONArray("items").length());
        assertTrue(page.call("OpitorShare", "consumePendingShare", Page.options("batchId", batchId)).getBool("consumed"));
        assertFalse(page.call("OpitorShare", "getPendingShare", new JSObject()).getBool("available"));
        // After consuming, the same batch id is gone, so a repeated consume fails with
        // SHARE_CANCELLED instead of succeeding twice.
        assertEquals("SHARE_CANCELLED", page.error("OpitorShare", "consumePendingShare", Page.options("batchId", batchId)));
    }

    @Test
    public void sessionIsStoredEncryptedAndClearedWithTheShare() throws Exception {
        // Launching with the share intent itself covers the cold-start path, unlike newIntent in
        // the test above.
        Page page = new Page(sendFile(media("notes.pdf", "application/pdf", PDF)));
        assertTrue(page.call("OpitorShareSession", "setSession", session("token-1", "scope-1")).getBool("synced"));
        String stored = page.activity().getSharedPreferences("opitor-share-session-v1", Context.MODE_PRIVATE)
                .getString("encrypted", "");
        // The preference must exist and must not contain the token in plain text.
        // ShareSessionStore.load still gets it back.
        assertFalse(stored.isEmpty() || stored.contains("token-1"));
        assertEquals("token-1", ShareSessionStore.load(page.activity()).token);
        // A blank token is refused with INVALID_SHARE_SESSION.
        assertEquals("INVALID_SHARE_SESSION", page.error("OpitorShareSession", "setSession", session(" ", "scope-1")));

        // Waiting for the batch makes sure a share is pending, so the last assertion shows that
        // clearing the session also drops it.
        ready(page);
        assertTrue(page.call("OpitorShareSession", "clearSession", new JSObject()).getBool("cleared"));
        assertNull(ShareSessionStore.load(page.activity()));
        assertFalse(page.call("OpitorShare", "getPendingShare", new JSObject()).getBool("available"));
    }

    /** Shares the file, signs in as token-1 in scope-1 and uploads it to the conversation. */
    private JSObject upload(String conversationId) throws Exception {
        Page page = new Page(sendFile(media("notes.pdf", "application/pdf", PDF)));
        page.call("OpitorShareSession", "setSession", session("token-1", "scope-1"));
        JSObject batch = ready(page);
        // The expected token and scope match the session set above, so any mismatch must come from
        // the server's answer or a change during the upload. send returns a call id, and reply
        // waits for the result.
        JSObject reply = page.reply(page.send("OpitorShare", "uploadPendingShareItem", Page.options(
                "batchId", batch.getString("batchId"), "itemId", item(batch, "FILE").getString("id"),
                "conversationId", conversationId, "expectedToken", "token-1", "expectedScopeId", "scope-1")));
        // This records whether the batch survived the attempt, since some failures must discard
        // it.
        reply.put("pendingAfter", page.call("OpitorShare", "getPendingShare", new JSObject()).getBool("available"));
        return reply;
    }

    private String uploadError(String conversationId) throws Exception {
        JSObject reply = upload(conversationId);
        assertFalse(reply.getBool("success"));
        return reply.getJSObject("error").getString("code");
    }

    @Test
    public void uploadPostsTheFileToTheMessengerServer() throws Exception {
        // The server accepts builds from 8, and the next test refuses the app at minimum 9, so the
        // app sends build 8.
        server = MessengerServer.start("token-1", "scope-1", 8).conversation("c1", "scope-1");
        JSObject reply = upload("c1");
        assertTrue(reply.getBool("success"));
        JSObject answer = reply.getJSObject("data");
        assertEquals("c1", answer.getString("conversationId"));
        assertEquals("notes.pdf", answer.getString("fileName"));
        assertEquals(PDF.length, answer.getInteger("size").intValue());
        assertArrayEquals(PDF, server.uploads().get(0).bytes);
        assertEquals("application/pdf", server.uploads().get(0).mimeType);
    }

    @Test
    public void uploadErrorsMapToTheCodesThePageHandles() throws Exception {
        server = MessengerServer.start("token-1", "scope-1", 9).conversation("c1", "scope-1");
        JSObject outdated = upload("c1");
        assertEquals("APP_UPDATE_REQUIRED", outdated.getJSObject("error").getString("code"));
        // The 426 body's policy reaches the page under error.data, so the page can show the
        // required build.
        assertEquals(9, outdated.getJSObject("error").getJSObject("data").getJSObject("policy").getInt("minimumBuild"));
        server.close();

        server = MessengerServer.start("token-1", "scope-1", 1)
                .conversation("c1", "scope-1").conversation("elsewhere", "scope-2");
        assertEquals("INVALID_CONVERSATION", uploadError("not a conversation"));
        assertEquals("CONVERSATION_NOT_FOUND", uploadError("c404"));
        // The server's 409 for a conversation in another workspace becomes SESSION_CHANGED, and
        // the batch is discarded.
        JSObject conflict = upload("elsewhere");
        assertEquals("SESSION_CHANGED", conflict.getJSObject("error").getString("code"));
        assertFalse(conflict.getBool("pendingAfter"));
        server.versionPolicyAvailable(false);
        // A 503 from the server maps to APP_VERSION_UNAVAILABLE.
        assertEquals("APP_VERSION_UNAVAILABLE", uploadError("c1"));
        server.close();

        // The server's scope no longer matches the session's scope-1, so its 409 SCOPE_CHANGED
        // also becomes SESSION_CHANGED.
        server = MessengerServer.start("token-1", "scope-2", 1).conversation("c1", "scope-2");
        assertEquals("SESSION_CHANGED", uploadError("c1"));
        server.close();

        // A token the server no longer accepts gives 401. That is treated as a session change and
        // also drops the pending batch.
        server = MessengerServer.start("token-2", "scope-1", 1).conversation("c1", "scope-1");
        JSObject unauthorised = upload("c1");
        assertEquals("SESSION_CHANGED", unauthorised.getJSObject("error").getString("code"));
        assertFalse(unauthorised.getBool("pendingAfter"));
    }

    @Test
    public void itemRemovedOrSessionChangedDuringTheUploadGetsNoResult() throws Exception {
        server = MessengerServer.start("token-1", "scope-1", 1).conversation("c1", "scope-1");
        // The hook runs on the server's thread after the token and scope checks but before the
        // body is read. It removes the item while the upload is still in flight.
        server.onUpload(() -> {
            try {
                PendingShareStore.Batch batch = PendingShareStore.requireBatch(
                        PendingShareStore.descriptor().getString("batchId"));
                PendingShareStore.remove(batch.id, batch.items.get(0).id);
            } catch (Exception error) {
                // Runnable cannot throw checked exceptions, so failures are rethrown unchecked.
                throw new IllegalStateException(error);
            }
        });
        // The server takes the file, but the item is gone, so the page gets SHARE_UPLOAD_FAILED
        // rather than a result for a removed item.
        assertEquals("SHARE_UPLOAD_FAILED", uploadError("c1"));

        server.onUpload(() -> {
            try {
                // The server checked token-1 before this hook runs, so SESSION_CHANGED below can
                // only come from the app comparing the stored session after the request.
                ShareSessionStore.save(RuntimeEnvironment.getApplication(), "token-2", "scope-1", "Acme", "u1", null, null);
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        });
        JSObject changed = upload("c1");
        assertEquals("SESSION_CHANGED", changed.getJSObject("error").getString("code"));
        assertFalse(changed.getBool("pendingAfter"));
    }
}
