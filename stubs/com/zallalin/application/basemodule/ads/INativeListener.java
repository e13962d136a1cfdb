/*
 * Stand-in for the ad module's native-ad listener (no ad network here); see README, stubs/.
 */
package com.zallalin.application.basemodule.ads;

import android.view.View;

import java.util.List;

public interface INativeListener {
    void onNativeReady(View adView);

    void onNativeAdsReady(List<?> nativeAdsList);

    void onNativeNotReady();
}
