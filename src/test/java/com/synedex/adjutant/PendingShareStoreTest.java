/*
 * Tests PendingShareStore's limits and identity binding by calling it directly on the Robolectric
 * application context. receive hands an intent to the store, then polls its descriptor every 10
 * ms, up to 500 tries, until the asynchronous read marks it ready. It returns that descriptor,
 * with any error code. The store's state is static, so it is cleared after each test.
 */
package com.synedex.adjutant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;

import java.io.IOException;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PendingShareStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void clear() {
        PendingShareStore.clear();
    }

    private JSObject receive(Intent intent) throws Exception {
        // The empty callback ignores the store's signal, so readiness is found by polling instead.
        PendingShareStore.receive(context, intent, () -> {});
        for (int tries = 0; tries < 500; tries++) {
            JSObject share = PendingShareStore.descriptor();
            // A batch that failed still reaches ready, which is how the error codes below are
            // read.
            if (share.getBool("ready")) return share;
            Thread.sleep(10);
        }
        throw new AssertionError("The share never became ready");
    }

    private static Intent text(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    private static Intent text(String text, ClipData clip) {
        Intent intent = text(text);
        intent.setClipData(clip);
        return intent;
    }

    @Test
    public void batchLimitsEndInTheStoreCodes() throws Exception {
        // No text gives empty, 10001 characters give too-large, and a file uri that cannot be
        // opened gives read-failed.
        assertEquals("empty", receive(new Intent(Intent.ACTION_SEND).setType("text/plain")).getString("error"));
        assertEquals("too-large", receive(text("x".repeat(10_001))).getString("error"));
        assertEquals("read-failed", receive(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/cat.png"))).getString("error"));

        // Twenty-one clip texts are refused as too-large.
        ClipData texts = ClipData.newPlainText("shared", "text 1");
        for (int i = 2; i <= 21; i++) texts.addItem(new ClipData.Item("text " + i));
        assertEquals("too-large", receive(text("text 1", texts)).getString("error"));
        texts = ClipData.newPlainText("shared", "same");
        // A repeat of the main text and a blank item collapse, so only one item is left.
        texts.addItem(new ClipData.Item("  "));
        JSObject collapsed = receive(text("same", texts));
        assertEquals(1, collapsed.getJSONArray("items").length());

        ArrayList<Uri> files = new ArrayList<>();
        for (int i = 0; i < 11; i++) files.add(ShareTest.media("file" + i + ".pdf", "application/pdf", ShareTest.PDF));
        Intent eleven = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        // Eleven PDFs are refused, while ten pass with all ten kept.
        assertEquals("too-large", receive(eleven).getString("error"));
        files.remove(10);
        assertEquals(10, receive(eleven.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files)).getJSONArray("items").length());
    }

    @Test
    public void batchKeepsOnlyTheIdentityItWasBoundTo() throws Exception {
        receive(text("unbound"));
        // An unbound batch takes whatever identity is bound to it first.
        PendingShareStore.bindIdentity("token-9", "scope-9");
        assertEquals("token-9", PendingShareStore.requireBatch(PendingShareStore.descriptor().getString("batchId")).token);

        ShareSessionStore.save(context, "token-1", "scope-1", "Acme", null, null, null);
        receive(text("bound"));
        PendingShareStore.bindIdentity("token-1", "scope-1");
        PendingShareStore.Batch batch = PendingShareStore.requireBatch(PendingShareStore.descriptor().getString("batchId"));
        // The batch passes for the saved session's token and scope, while the same token with
        // another scope throws SESSION_CHANGED and drops the batch.
        PendingShareStore.assertIdentity(batch, ShareSessionStore.load(context), "token-1", "scope-1");
        try {
            PendingShareStore.assertIdentity(batch, ShareSessionStore.load(context), "token-1", "scope-2");
            fail("A different scope was accepted");
        } catch (IOException expected) {
            assertEquals("SESSION_CHANGED", expected.getMessage());
        }
        assertFalse(PendingShareStore.descriptor().getBool("available"));

        receive(text("bound again"));
        // Binding token-2 while the saved session holds token-1 leaves nothing available, but the
        // next share is available again.
        PendingShareStore.bindIdentity("token-2", "scope-1");
        assertFalse(PendingShareStore.descriptor().getBool("available"));
        assertTrue(receive(text("still bound")).getBool("available"));
    }
}
