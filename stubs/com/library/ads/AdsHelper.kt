/*
 * Plain stand-in for the ad library (there is no ad network here); see README, stubs/.
 * No ad ever loads: isAdLoaded is always false, showAd reports an error to its listener, and no
 * banner or native ad is shown, so the app's no-ad paths run.
 */
package com.library.ads

import android.app.Application
import android.view.ViewGroup
import com.zallalin.application.basemodule.ads.IAdsListener
import com.zallalin.application.basemodule.ads.INativeListener
import com.zallalin.application.basemodule.data.AdModel

class AdsHelper private constructor() {

    /** Told when the "start" placement loads; never, with this stand-in. */
    var mStartListener: IAdsListener? = null

    fun init(application: Application) {}

    fun prepareAds(ads: List<AdModel>) {}

    fun isAdLoaded(name: String): Boolean = false

    fun showAd(name: String, listener: IAdsListener? = null) {
        listener?.interstitialError(name)
    }

    fun loadBanner(layout: ViewGroup, listener: IAdsListener?) {}

    fun requestNativeAds(count: Int, listener: INativeListener) {
        listener.onNativeNotReady()
    }

    companion object {
        private var instance: AdsHelper? = null

        fun getInstance(): AdsHelper = instance ?: AdsHelper().also { instance = it }

        fun destroy() {
            instance = null
        }

        /** Prefix of the ad unit string resources (e.g. prefix + "adInterstitial"). */
        fun getPrefix(): String = ""
    }
}
