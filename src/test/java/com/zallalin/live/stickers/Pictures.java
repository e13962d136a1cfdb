package com.zallalin.live.stickers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Test pictures: a face is one skin-coloured oval on a plain blue background. */
final class Pictures {
    static final int SKIN = Color.rgb(224, 172, 140);
    static final int BACKGROUND = Color.rgb(40, 70, 160);

    private Pictures() {
    }

    /** A width x height picture with a skin-coloured oval filling the given box. */
    static Bitmap face(int width, int height, RectF faceBox) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(BACKGROUND);
        Paint paint = new Paint();
        paint.setColor(SKIN);
        new Canvas(bitmap).drawOval(faceBox, paint);
        return bitmap;
    }

    /** A plain picture with nothing skin-coloured in it. */
    static Bitmap noFace(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(BACKGROUND);
        return bitmap;
    }

    static File write(Bitmap bitmap, Bitmap.CompressFormat format) throws IOException {
        File file = File.createTempFile("picture", format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        }
        return file;
    }

    /** What the screen shows: the window drawn into a bitmap. */
    static Bitmap screenshot(View decor) {
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The view drawn on a canvas of its own size, as the display's renderer gives each view. */
    static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The bounding box of the pixels of exactly that colour, or null when there are none. */
    static Rect bounds(Bitmap bitmap, int color) {
        Rect box = null;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == color) {
                    if (box == null) {
                        box = new Rect(x, y, x + 1, y + 1);
                    } else {
                        box.union(x, y);
                    }
                }
            }
        }
        return box;
    }

    /** Whether two colours differ by at most the tolerance in each channel (for JPEG). */
    static boolean near(int a, int b, int tolerance) {
        return Math.abs(Color.red(a) - Color.red(b)) <= tolerance
                && Math.abs(Color.green(a) - Color.green(b)) <= tolerance
                && Math.abs(Color.blue(a) - Color.blue(b)) <= tolerance;
    }
}
