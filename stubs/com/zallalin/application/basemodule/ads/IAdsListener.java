/*
 * Stand-in for the ad module's interstitial listener (no ad network here); see README, stubs/.
 */
package com.zallalin.application.basemodule.ads;

public interface IAdsListener {
    void interstitialLoaded(String adName);

    void interstitialClosed(String adName);

    void interstitialError(String adName);
}
