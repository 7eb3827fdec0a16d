/*
 * Stand-in for the phone's media provider (MediaStore, authority "media"), which Robolectric
 * lacks: rows are kept in memory with their columns, each row's bytes in a file of its own under
 * the app's files dir. It inserts, opens for writing and reading, queries (with DISPLAY_NAME and
 * SIZE), updates and deletes rows. Registered for every run by PhoneApplication.
 */
package com.synedex.adjutant.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * Unlike the platform media provider, query, update and delete ignore selection, selection
 * arguments and sort order, so a collection query returns every row in insertion order, and ids
 * start at 1 for each new provider.
 */
public class PhotosProvider extends ContentProvider {
    private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
    private long nextId = 1;

    static void register() {
        Robolectric.setupContentProvider(PhotosProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private File file(long id) {
        File directory = new File(getContext().getFilesDir(), "media-stand-in");
        directory.mkdirs();
        return new File(directory, String.valueOf(id));
    }

    private ContentValues row(Uri uri) {
        try {
            return rows.get(ContentUris.parseId(uri));
        } catch (RuntimeException notARow) {
            return null;
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        ContentValues row = new ContentValues(values);
        row.put(MediaStore.MediaColumns._ID, id);
        rows.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (row(uri) == null) throw new FileNotFoundException("No such item: " + uri);
        return ParcelFileDescriptor.open(file(ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : new String[] {MediaStore.MediaColumns._ID,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns);
        ContentValues only = row(uri);
        for (ContentValues row : only != null ? List.of(only) : rows.values()) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = OpenableColumns.SIZE.equals(columns[i])
                        ? file(row.getAsLong(MediaStore.MediaColumns._ID)).length() : row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized String getType(Uri uri) {
        ContentValues row = row(uri);
        return row == null ? null : row.getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = row(uri);
        if (row == null) return 0;
        row.putAll(values);
        return 1;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        // A collection URI makes parseId throw here, whereas the platform provider deletes the
        // rows matching the selection.
        ContentValues row = rows.remove(ContentUris.parseId(uri));
        if (row == null) return 0;
        file(ContentUris.parseId(uri)).delete();
        return 1;
    }
}
