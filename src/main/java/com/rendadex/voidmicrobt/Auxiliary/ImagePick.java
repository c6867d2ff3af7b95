/*
 * Turns a gallery pick into a path the app can open. getGalleryIntent fills a caller's intent so
 * it asks for any image. getPath then turns the Uri that comes back into a local path, trying
 * three routes in order: a file Uri's own path, MediaStore's data column, and finally a copy of
 * the content in the cache directory.
 */
package com.rendadex.voidmicrobt.Auxiliary;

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
 * Picking an image from the gallery.
 */
public class ImagePick {

    /**
     * Changes the intent it is given and returns that same object, so any extras the caller set
     * beforehand are kept.
     */
    public static Intent getGalleryIntent(Intent intent) {
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        return intent;
    }

    /**
     * A file path for the picked Uri: a file Uri's own path, MediaStore's file for a content Uri,
     * or else a copy of the content in the app's cache.
     */
    public static String getPath(Context context, Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            // A provider that has no data column, or a null value in it, falls through to the copy
            // below.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        }
        // The copy is named after the Uri's last path segment, so a later pick with the same
        // segment overwrites the earlier copy.
        File file = new File(context.getCacheDir(), "picked_" + uri.getLastPathSegment());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        }
        return file.getAbsolutePath();
    }
}
