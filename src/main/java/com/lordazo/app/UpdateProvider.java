package com.lordazo.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class UpdateProvider extends ContentProvider {
    /**
     * The file in the cache directory that this provider serves; it is not written here.
     */
    static File file(Context context) { return new File(context.getCacheDir(), "y1-update.apk"); }

    static Uri uri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + ".updates/apk");
    }

    /**
     * Any other URI, or a missing file, is reported as FileNotFoundException.
     */
    private void check(Uri candidate) throws FileNotFoundException {
        if (!uri(getContext()).equals(candidate) || !file(getContext()).isFile()) {
            throw new FileNotFoundException();
        }
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    /**
     * Without a projection, DISPLAY_NAME and SIZE are returned; requested columns it does not know
     * get null. Example: projection {SIZE} gives one row holding the file length.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] args, String sort) {
        try { check(uri); } catch (IOException exception) { return null; }
        String[] columns = projection != null ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int index = 0; index < columns.length; index++) {
            row[index] = columns[index].equals(OpenableColumns.DISPLAY_NAME)
                    ? "Y1-Studio.apk"
                    : columns[index].equals(OpenableColumns.SIZE) ? Long.valueOf(file(getContext()).length()) : null;
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        check(uri);
        // Only the mode "r" is served; "w" or "rw" are refused.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
