/*
 * Holds at most one incoming share at a time. receive() replaces any previous batch and wipes
 * leftover share directories from the cache. It then copies the intent's streams and text into a
 * fresh private directory on one background thread. The only shared state is the static current
 * batch, guarded by the class lock. Each step re-checks that its batch is still current, so
 * clear(), consume() or a newer share cancels in-flight work, and the worker then deletes the
 * orphaned directory. Callers poll descriptor() for progress, then look up items by batch and item
 * id after binding or asserting the signed-in identity.
 */
package com.synedex.adjutant;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class PendingShareStore {
    /**
     * One thread means reads run one at a time in submission order; a new share's read waits
     * behind an older one, whose requireCurrent checks then throw.
     */
    private static final ExecutorService READER = Executors.newSingleThreadExecutor();
    /**
     * Read and replaced only under the PendingShareStore.class lock, which the static synchronized
     * methods also hold.
     */
    private static Batch current;

    static final class Batch {
        /**
         * The bridge must echo this id back; requireBatch rejects any other, so an id from an
         * earlier share cannot reach a newer batch.
         */
        final String id = UUID.randomUUID().toString();
        final ArrayList<Item> items = new ArrayList<>();
        final File directory;
        /**
         * Identity copied from the saved share session at creation, or set later by bindIdentity;
         * null when no session was readable.
         */
        String token;
        String scopeId;
        /**
         * Set once reading stops, whether or not it succeeded; error then holds "empty",
         * "too-large" or "read-failed".
         */
        boolean ready;
        /**
         * Bytes actually written for attachments so far, subtracted from the batch cap to get the
         * room left for the next file.
         */
        long totalBytes;
        int attachments;
        String error;

        Batch(Context context, ShareSessionStore.Record sharedSession) {
            // The folder name carries the batch id, so each batch gets its own folder, and the
            // shared prefix lets receive() find leftovers.
            directory = new File(context.getCacheDir(), "opitor-share-" + id);
            token = sharedSession == null ? null : sharedSession.token;
            scopeId = sharedSession == null ? null : sharedSession.scopeId;
        }
    }

    static final class Item {
        final String id = UUID.randomUUID().toString();
        /**
         * "TEXT", "IMAGE" or "FILE"; text items have an empty fileName, size 0 and no file.
         */
        final String kind;
        final String fileName;
        final String mimeType;
        final String text;
        final long size;
        final File file;
        /**
         * Set after construction and only for images; it stays null when decoding fails or the
         * JPEG is too large.
         */
        String thumbnail;

        Item(String kind, String fileName, String mimeType, String text, long size, File file) {
            this.kind = kind;
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.text = text;
            this.size = size;
            this.file = file;
        }

        /**
         * The cache file path is never sent; text and thumbnail are added only when present.
         */
        JSObject descriptor() {
            JSObject item = new JSObject();
            item.put("id", id);
            item.put("kind", kind);
            item.put("fileName", fileName);
            item.put("mimeType", mimeType);
            item.put("size", size);
            if (text != null) item.put("text", text);
            if (thumbnail != null) item.put("thumbnail", thumbnail);
            return item;
        }
    }

    private PendingShareStore() {}

    static void receive(Context context, Intent intent, Runnable notifyOpen) {
        // Other intent actions return here and leave any current batch untouched.
        if (intent == null || (!Intent.ACTION_SEND.equals(intent.getAction()) && !Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()))) return;
        Batch batch;
        synchronized (PendingShareStore.class) {
            // Dropping the previous batch first makes its still-running worker fail its current
            // checks.
            clear();
            ShareSessionStore.Record sharedSession = null;
            // A missing or unreadable session leaves the batch without identity until bindIdentity
            // supplies one.
            try { sharedSession = ShareSessionStore.load(context); } catch (Exception ignored) {}
            File[] stale = context.getCacheDir().listFiles((dir, name) -> name.startsWith("opitor-share-"));
            // Removes every share directory, including the one just cleared and any from earlier
            // batches, before the new batch exists.
            if (stale != null) for (File directory : stale) removeDirectory(directory);
            batch = new Batch(context, sharedSession);
            current = batch;
        }
        // notifyOpen runs twice: here so the UI can show the pending, not-yet-ready batch, and
        // again in finally once reading stops.
        notifyOpen.run();
        READER.execute(() -> {
            try {
                // mkdirs returns false if the directory already exists or cannot be made; either
                // way the batch ends as "read-failed".
                if (!batch.directory.mkdirs()) throw new IOException("Unable to create private share directory");
                // Keys such as "text:…" and "uri:…" drop content that appears in both the ClipData
                // and the EXTRA_STREAM or EXTRA_TEXT extras.
                LinkedHashSet<String> seen = new LinkedHashSet<>();
                ClipData clip = intent.getClipData();
                if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) {
                    ClipData.Item clipItem = clip.getItemAt(i);
                    // Every clip URI uses the intent's overall type as its MIME fallback.
                    if (clipItem.getUri() != null) addUri(context, batch, clipItem.getUri(), intent.getType(), seen);
                    else if (clipItem.getText() != null) addText(batch, clipItem.getText().toString(), seen);
                }
                if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                    ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (uris != null) for (Uri uri : uris) addUri(context, batch, uri, intent.getType(), seen);
                } else {
                    Uri single = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    if (single != null) addUri(context, batch, single, intent.getType(), seen);
                }
                CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                if (text != null) addText(batch, text.toString(), seen);
                // ready is set only while the batch is still current; a cancelled batch is left
                // alone.
                synchronized (PendingShareStore.class) {
                    if (current == batch) {
                        batch.ready = true;
                        // A share that produced no items is reported as "empty" instead of as a
                        // ready empty list.
                        if (batch.items.isEmpty()) batch.error = "empty";
                    }
                }
            } catch (Exception error) {
                synchronized (PendingShareStore.class) {
                    if (current == batch) {
                        // Any failure, including the "Share cancelled" IOException, lands here,
                        // but the current check skips batches that were already replaced.
                        batch.error = error instanceof NativePolicy.ShareLimitException ? "too-large" : "read-failed";
                        batch.ready = true;
                    }
                }
            } finally {
                // clear() may have deleted the folder before later files were written, so a
                // replaced batch's folder is removed again here.
                synchronized (PendingShareStore.class) { if (current != batch) removeDirectory(batch.directory); }
                notifyOpen.run();
            }
        });
    }

    /**
     * Blank or repeated text is skipped quietly, but text over 10000 characters or a 21st item
     * aborts the whole batch as "too-large" instead of being truncated.
     */
    private static void addText(Batch batch, String value, Set<String> seen) throws Exception {
        if (value.trim().isEmpty() || !seen.add("text:" + value)) return;
        if (value.length() > NativePolicy.MAX_SHARED_TEXT_CHARS) throw new NativePolicy.ShareLimitException();
        synchronized (PendingShareStore.class) {
            requireCurrent(batch);
            if (batch.items.size() >= NativePolicy.MAX_SHARED_ITEMS) throw new NativePolicy.ShareLimitException();
            batch.items.add(new Item("TEXT", "", "text/plain", value, 0, null));
        }
    }

    /**
     * http and https URIs become text items. Only content URIs are copied as files. Any other
     * scheme aborts the batch as "read-failed", and a repeated content URI returns quietly.
     */
    private static void addUri(Context context, Batch batch, Uri uri, String fallbackType, Set<String> seen) throws Exception {
        if (uri == null) return;
        String scheme = uri.getScheme();
        if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) {
            addText(batch, uri.toString(), seen);
            return;
        }
        // Short-circuit order means a non-content URI never enters seen; it falls through to the
        // throw below.
        if (!"content".equalsIgnoreCase(scheme) || !seen.add("uri:" + uri.normalizeScheme())) {
            if (!"content".equalsIgnoreCase(scheme)) throw new IOException("Unsupported URI");
            return;
        }
        requireCurrent(batch);
        // Checked before reading: at most 10 attachments and 20 items in total, with text items
        // counting toward 20.
        if (batch.attachments >= NativePolicy.MAX_SHARED_ATTACHMENTS || batch.items.size() >= NativePolicy.MAX_SHARED_ITEMS) {
            throw new NativePolicy.ShareLimitException();
        }
        String mime = context.getContentResolver().getType(uri);
        if (mime == null || mime.contains("*")) mime = fallbackType;
        if (mime == null || !mime.matches("[A-Za-z0-9!#$&^_.+-]+/[A-Za-z0-9!#$&^_.+-]+")) mime = "application/octet-stream";
        mime = mime.toLowerCase(Locale.ROOT);
        String kind = NativePolicy.acceptedImageMime(mime) ? "IMAGE" : "FILE";
        String name = "shared-file";
        long declaredSize = -1;
        // Name and size come from the provider's OpenableColumns; without them the name stays
        // "shared-file" and the size is -1 (unknown).
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameIndex >= 0) name = NativePolicy.safeFileName(cursor.getString(nameIndex));
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) declaredSize = cursor.getLong(sizeIndex);
            }
        }
        // 15 MiB per image, 50 MiB per other file, 100 MiB per batch.
        long limit = "IMAGE".equals(kind) ? NativePolicy.MAX_SHARED_IMAGE_BYTES : NativePolicy.MAX_FILE_BYTES;
        // The declared size is only an early reject, and -1 always passes. With 90 MiB already in
        // the batch, a file that declares 20 MiB fails because 20 MiB exceeds the 10 MiB left.
        if (declaredSize > limit || declaredSize > NativePolicy.MAX_SHARED_BATCH_BYTES - batch.totalBytes) throw new NativePolicy.ShareLimitException();
        // A random file name inside the batch folder means the provider's display name never
        // becomes a path.
        File file = new File(batch.directory, UUID.randomUUID().toString());
        long written;
        try (InputStream input = context.getContentResolver().openInputStream(uri); FileOutputStream output = new FileOutputStream(file)) {
            if (input == null) throw new IOException("Missing shared content");
            long remaining = NativePolicy.MAX_SHARED_BATCH_BYTES - batch.totalBytes;
            // copySharedStream is given the per-item limit, the room left in the batch, and a
            // callback that throws once this batch is no longer current.
            written = NativePolicy.copySharedStream(input, output, limit, remaining, () -> requireCurrent(batch));
        }
        // Zero-byte content fails the whole batch as "read-failed".
        if (written <= 0) throw new IOException("Empty attachment");
        Item item = new Item(kind, name, mime, null, written, file);
        // The thumbnail is built before taking the lock, so slow decoding does not block other
        // callers.
        if ("IMAGE".equals(kind)) item.thumbnail = thumbnail(file);
        // The item and its byte counts are committed together and only while still current;
        // otherwise the copied file is left for the worker's finally to delete.
        synchronized (PendingShareStore.class) {
            requireCurrent(batch);
            batch.items.add(item);
            batch.totalBytes += written;
            batch.attachments += 1;
        }
    }

    /**
     * Returns a JPEG data URL no longer than 256 px on its long side, or null on any failure. A
     * bounds-only pass picks a power-of-two sample size that brings the long side to 512 or less.
     * For example, 4000×3000 samples by 8 to about 500×375, then scales to 256×192.
     */
    private static String thumbnail(File file) {
        Bitmap original = null;
        Bitmap scaled = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 512) options.inSampleSize *= 2;
            // RGB_565 uses half the memory of ARGB_8888; the alpha it drops is not kept by JPEG
            // anyway.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            original = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            if (original == null) return null;
            double scale = Math.min(1d, 256d / Math.max(original.getWidth(), original.getHeight()));
            scaled = Bitmap.createScaledBitmap(original, Math.max(1, (int) (original.getWidth() * scale)), Math.max(1, (int) (original.getHeight() * scale)), true);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, 75, output);
            // Thumbnails ride inside the bridge descriptor; keep them bounded.
            return output.size() > 64 * 1024 ? null : "data:image/jpeg;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        } catch (Exception ignored) {
            return null;
        } finally {
            // createScaledBitmap can return the source itself when no scaling is needed, so the
            // copy is recycled only if it is a separate bitmap.
            if (scaled != null && scaled != original) scaled.recycle();
            if (original != null) original.recycle();
        }
    }

    /**
     * With nothing pending, only "available": false is sent. Items are listed before ready is
     * true, so the UI sees them arrive.
     */
    static synchronized JSObject descriptor() {
        JSObject result = new JSObject();
        result.put("available", current != null);
        if (current == null) return result;
        result.put("batchId", current.id);
        result.put("ready", current.ready);
        JSArray items = new JSArray();
        for (Item item : current.items) items.put(item.descriptor());
        result.put("items", items);
        if (current.error != null) result.put("error", current.error);
        return result;
    }

    /**
     * A null, stale or mismatched id all give "Share cancelled".
     */
    static synchronized Batch requireBatch(String batchId) throws IOException {
        if (current == null || batchId == null || !batchId.equals(current.id)) throw new IOException("Share cancelled");
        return current;
    }

    static synchronized void requireCurrent(Batch batch) throws IOException {
        if (current != batch) throw new IOException("Share cancelled");
    }

    /**
     * Items are handed out only after reading finished without error; an unknown or removed id
     * gives "Share item removed".
     */
    static synchronized Item requireItem(Batch batch, String itemId) throws IOException {
        requireCurrent(batch);
        if (!batch.ready || batch.error != null) throw new IOException("Share not ready");
        for (Item item : batch.items) if (item.id.equals(itemId)) return item;
        throw new IOException("Share item removed");
    }

    /**
     * A batch that already has a token is kept only if both token and scope match; any mismatch
     * discards it and its files. A batch without a token simply adopts the given identity.
     */
    static synchronized void bindIdentity(String token, String scopeId) {
        if (current == null) return;
        if (current.token != null && (!current.token.equals(token) || !Objects.equals(current.scopeId, scopeId))) clear();
        else {
            current.token = token;
            current.scopeId = scopeId;
        }
    }

    /**
     * The saved session, the identity captured when the operation started and the batch's identity
     * must all agree and be non-null. Any difference clears the batch and throws SESSION_CHANGED.
     */
    static synchronized void assertIdentity(Batch batch, ShareSessionStore.Record session, String tokenAtStart, String scopeIdAtStart) throws IOException {
        requireCurrent(batch);
        if (session == null || tokenAtStart == null || scopeIdAtStart == null
                || !session.token.equals(tokenAtStart) || !session.scopeId.equals(scopeIdAtStart)
                || !tokenAtStart.equals(batch.token) || !scopeIdAtStart.equals(batch.scopeId)) {
            clear();
            throw new IOException("SESSION_CHANGED");
        }
    }

    /**
     * Works only on a ready, error-free batch because requireItem enforces that; the item's cache
     * file is deleted with it.
     */
    static synchronized void remove(String batchId, String itemId) throws IOException {
        Batch batch = requireBatch(batchId);
        Item item = requireItem(batch, itemId);
        batch.items.remove(item);
        if (item.file != null) item.file.delete();
    }

    /**
     * Needs the matching batch id; the whole batch and its folder are then dropped.
     */
    static synchronized void consume(String batchId) throws IOException {
        requireBatch(batchId);
        clear();
    }

    static synchronized void clearIfCurrent(Batch batch) {
        if (NativePolicy.samePendingOperation(current, batch)) clear();
    }

    /**
     * current is unset before the files are deleted, so a running worker's next check fails rather
     * than writing into a vanished folder.
     */
    static synchronized void clear() {
        Batch batch = current;
        current = null;
        if (batch != null) removeDirectory(batch.directory);
    }

    /**
     * Deletes one level only, which covers batch folders because they hold only flat files; failed
     * deletes are ignored.
     */
    private static void removeDirectory(File directory) {
        File[] children = directory.listFiles();
        if (children != null) for (File child : children) child.delete();
        directory.delete();
    }
}
