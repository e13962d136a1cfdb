/*
 * Reads the EXIF orientation of a picture, from a content Uri or a file path, and returns the
 * bitmap turned or mirrored to match it. Both public overloads only build an ExifInterface and
 * pass it to the private one, which picks one Matrix for each orientation value.
 */
package com.zallalin.live.stickers.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Turns and flips a decoded picture as the EXIF orientation of its source says. A source that
 * cannot be read, or has no orientation, leaves the bitmap as given.
 */
public class ExifUtil {

    public static Bitmap rotateBitmap(Context context, Uri uri, Bitmap bitmap) {
        // The stream is closed by try-with-resources once ExifInterface has read the tags. A null
        // stream is handled like a missing tag.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return bitmap;
            }
            return rotateBitmap(new ExifInterface(in), bitmap);
        } catch (IOException | RuntimeException e) {
            return bitmap;
        }
    }

    public static Bitmap rotateBitmap(String path, Bitmap bitmap) {
        try {
            return rotateBitmap(new ExifInterface(path), bitmap);
        } catch (IOException | RuntimeException e) {
            return bitmap;
        }
    }

    private static Bitmap rotateBitmap(ExifInterface exif, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        // A missing tag reads as NORMAL. That value, like any value not listed here, falls to
        // default and returns the same bitmap object rather than a copy.
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                // postScale applies the mirror after the turn, so transpose is a 90 degree turn
                // followed by a horizontal flip.
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return bitmap;
        }
        // For 90 or 270 degrees, width and height swap: a 240 x 320 bitmap comes back as 320 x
        // 240.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
