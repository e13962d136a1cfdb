/*
 * Stand-in for the ad module's placement kinds (no ad network here); see README, stubs/.
 */
package com.zallalin.application.basemodule.data;

public enum AD_TYPE {
    INTERSTITIAL,
    BANNER
}
