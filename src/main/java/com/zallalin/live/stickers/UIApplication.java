/*
 * At process start, measures the screen and stores size and scale figures in static fields, then
 * has Constants count its drawables and raises four of its counts by one.
 */
package com.zallalin.live.stickers;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.multidex.MultiDexApplication;

import com.zallalin.live.stickers.helpers.Constants;

public class UIApplication extends MultiDexApplication {

    public static double screenInches = 0, inches;
    public static float scale, WIDTH, HEIGHT;

    @Override
    public void onCreate() {
        super.onCreate();

        // The call also fills the static inches, scale, WIDTH and HEIGHT fields as side effects.
        this.screenInches = this.getScreenSizeInInches(getApplicationContext());

        Constants.getInstance().countMyDrawables();

        Constants.COUNT_EYES++;
        Constants.COUNT_NOSE++;
        Constants.COUNT_HEAD++;
        Constants.COUNT_LIPS++;
    }

    /**
     * Diagonal in inches from pixel size over densityDpi: a 1080 x 1920 screen at 480 dpi gives
     * sqrt(2.25² + 4²), about 4.59. scale starts at the density, is doubled above 9 inches and is
     * multiplied by 1.5 above 6 inches.
     */
    public static double getScreenSizeInInches(Context context) {
        WindowManager wi = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wi.getDefaultDisplay().getMetrics(metrics);
        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        double mDensity;
        mDensity = metrics.densityDpi;

        double dp_x = Math.pow(widthPixels / mDensity, 2);
        double dp_y = Math.pow(heightPixels / mDensity, 2);
        double screenInches = Math.sqrt(dp_x + dp_y);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // A second diagonal, taken from the resource display metrics; only this one decides scale.
        inches = Math.sqrt(dm.widthPixels * dm.widthPixels + dm.heightPixels * dm.heightPixels) / (double) dm.densityDpi;
        scale = dm.density;

        if (inches > 9) {
            scale = dm.density * 2.0F;
        } else if (inches > 6) {
            scale = (float) (dm.density * 1.5);
        }

        Display display = wi.getDefaultDisplay();
        WIDTH = display.getWidth();
        HEIGHT = display.getHeight();

        return screenInches;
    }

}
