/*
 * Stand-in for the ad module's placement record (no ad network here); see README, stubs/.
 */
package com.zallalin.application.basemodule.data;

public class AdModel {
    final String adId;
    final String name;
    final AD_TYPE type;

    public AdModel(String adId, String name, AD_TYPE type) {
        this.adId = adId;
        this.name = name;
        this.type = type;
    }
}
