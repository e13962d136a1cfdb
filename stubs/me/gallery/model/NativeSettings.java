/*
 * Small working replacement for the gallery picker library (not served); see README, stubs/.
 * The look of native ads in the grid; there is no ad network here, so none is shown.
 */
package me.gallery.model;

import android.content.Context;

public class NativeSettings {
    public NativeSettings(Context context) {
    }

    public void setNativeBgdColor(int color) {
    }

    public void setNativeTitleColor(int color) {
    }

    public void setNativeCtaTextColor(int color) {
    }

    public void setNativeCtaBgdColor(int color) {
    }

    public void setNativeCtaStroke(boolean stroke) {
    }

    public void setNativeCtaStrokeColor(int color) {
    }

    public void setNativeCtaRadius(boolean radius) {
    }
}
