/*
 * Holds app-wide mutable static state for the sticker picker: the camera in use, a count and a
 * current index for each of four feature categories, and the active category in MODE. It also has
 * a lazily created singleton that carries the captured and the finished bitmap. countMyDrawables
 * fills the counts by reflecting over the generated drawable resource names, so the counts stay
 * zero until it has run.
 */
package com.zallalin.live.stickers.helpers;

import static com.bribeno.FaceConstantsKt.CAMERA_FRONT;

import android.graphics.Bitmap;

import com.zallalin.live.stickers.R;

import java.lang.reflect.Field;

public class Constants {
    public static int CURRENT_CAMERA = CAMERA_FRONT;

    public static int COUNT_HEAD = 0;
    public static int INDEX_HEAD = 1;

    public static int COUNT_EYES = 0;
    public static int INDEX_EYES = 0;

    public static int COUNT_NOSE = 0;
    public static int INDEX_NOSE = 0;

    public static int COUNT_LIPS = 0;
    public static int INDEX_LIPS = 0;

    /**
     * Category codes; MODE holds one of these.
     */
    public static final int HEAD = 0;
    public static final int EYES = 1;
    public static final int NOSE = 2;
    public static final int LIPS = 3;

    public static int MODE = HEAD;

    public static final int REQUEST_EXTERNAL_STORAGE_CODE = 102;

    private static Constants ourInstance = null;

    /**
     * Created on the first call; every later call returns that same object, so its bitmap fields
     * are shared by all callers.
     */
    public static Constants getInstance() {
        if (ourInstance == null)
            ourInstance = new Constants();
        return ourInstance;
    }

    private Constants() {}

    public Bitmap captureBitmap = null;
    public Bitmap finishBitmap = null;

    public void countMyDrawables() {
        // Reads the public fields of the generated drawable class, one per drawable resource. The
        // counts are reset first so that repeated calls do not add up.
        final Field[] fields = R.drawable.class.getFields();
        COUNT_HEAD = 0;
        COUNT_EYES = 0;
        COUNT_NOSE = 0;
        COUNT_LIPS = 0;
        for (Field field : fields) {
            if (field.getName().startsWith("head_")) {
                // A name counts only if the character right after the prefix is a digit: "head_3"
                // counts and "head_bg" does not. Index 5 is the first character after the
                // five-character prefix.
                if (Character.isDigit(field.getName().charAt(5))) {
                    COUNT_HEAD++;
                }
            } else if (field.getName().startsWith("eyes_")) {
                if (Character.isDigit(field.getName().charAt(5))) {
                    COUNT_EYES++;
                }
            } else if (field.getName().startsWith("nose_")) {
                if (Character.isDigit(field.getName().charAt(5))) {
                    COUNT_NOSE++;
                }
            } else if (field.getName().startsWith("mouth_")) {
                // The prefix "mouth_" has six characters, so the digit is checked at index 6, and
                // these images count toward LIPS.
                if (Character.isDigit(field.getName().charAt(6))) {
                    COUNT_LIPS++;
                }
            }
        }
    }
}
