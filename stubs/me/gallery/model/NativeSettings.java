/*
 * Small working replacement for the gallery picker library (not served); see README, stubs/.
 * The look of native ads in the grid; there is no ad network here, so none is shown.
 */
package me.gallery.model;

import android.content.Context;

public class NativeSettings {
    int bgdColor, titleColor, ctaTextColor, ctaBgdColor, ctaStrokeColor;
    boolean ctaStroke, ctaRadius;

    public NativeSettings(Context context) {
    }

    public void setNativeBgdColor(int color) {
        bgdColor = color;
    }

    public void setNativeTitleColor(int color) {
        titleColor = color;
    }

    public void setNativeCtaTextColor(int color) {
        ctaTextColor = color;
    }

    public void setNativeCtaBgdColor(int color) {
        ctaBgdColor = color;
    }

    public void setNativeCtaStroke(boolean stroke) {
        ctaStroke = stroke;
    }

    public void setNativeCtaStrokeColor(int color) {
        ctaStrokeColor = color;
    }

    public void setNativeCtaRadius(boolean radius) {
        ctaRadius = radius;
    }
}
