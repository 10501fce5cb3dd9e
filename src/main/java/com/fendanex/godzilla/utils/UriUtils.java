/*
 * Resolves the URI carried by a gallery result intent to a file path, and tries each way in turn.
 * A file URI gives its own path. A content URI gives the media store's data column if that file
 * can be read, and otherwise a byte copy made in the cache directory. getImagePath sets the order,
 * while queryDataColumn and copyToCache each answer null on failure so the caller can fall through
 * to the next step. The private constructor leaves INSTANCE as the only instance, and the class
 * keeps no state.
 */
package com.fendanex.godzilla.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked content's URI into a file path. Used as the single instance INSTANCE.
 */
public final class UriUtils {

    public static final UriUtils INSTANCE = new UriUtils();

    private UriUtils() {
    }

    /**
     * The file path of the image picked in a gallery (the result intent's data): the path of a
     * file:// URI, the _data column of a content:// URI, or, when the provider gives no such
     * column, a copy of the content in the cache directory. Null when it cannot be read.
     */
    public String getImagePath(Context context, Intent data) {
        // A result intent must be given, since its null check is on the data it holds and not on
        // the intent itself.
        Uri uri = data.getData();
        if (uri == null) {
            return null;
        }
        // A file URI's path is returned without checking that it exists or can be read.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Any scheme other than file or content, such as an http link, ends here with null, and no
        // copy is tried.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        String path = queryDataColumn(context, uri);
        // A column value is used only when the file can actually be read. When the value is
        // missing or unreadable, the content is read through the resolver instead.
        if (path != null && new File(path).canRead()) {
            return path;
        }
        return copyToCache(context, uri);
    }

    private String queryDataColumn(Context context, Uri uri) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        // try-with-resources closes the cursor on every path and skips a null cursor.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndex gives -1 when the provider leaves the column out, so only a
                // non-negative index is read. Only the first row is looked at.
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            // providers that do not know the column may refuse the query
        }
        return null;
    }

    private String copyToCache(Context context, Uri uri) {
        // The name is fixed, so each call overwrites the previous copy. A caller must finish with
        // one path before it picks again.
        File file = new File(context.getCacheDir(), "picked_image");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            // Copies in 8 KiB chunks until read reports -1 at the end of the stream.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // Any IOException, including the one from a content URI that cannot be opened, makes
            // the result null.
            return null;
        }
        return file.getAbsolutePath();
    }
}
