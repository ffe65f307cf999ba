package com.welrinor.medical.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Prepares a picked picture for upload: decoded at a reduced size and written as a JPEG file.
 */
public class PictureManageUitls {

    /** Longest side, in pixels, the decoded picture is brought down to (by powers of two). */
    private static final int MAX_SIDE = 800;

    /** Decodes the picture at uri, subsampled so that neither side is much above MAX_SIDE. */
    public static Bitmap dealWithImage(Context context, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /** Writes bitmap to a new temporary JPEG file (the caller deletes it after the upload). */
    public static File saveBitmapFile(Bitmap bitmap) throws IOException {
        File file = File.createTempFile("avatar", ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
