/*
 * Shows a timed loader tied to the "start" interstitial: showLoader registers an ad listener and,
 * once the ad loads or is already loaded after one second, passes this helper to
 * finishLoader(listener). Its onLoaderFinished then shows the ad if loaded, and closing the ad
 * runs finishLoader(), which detaches the listener and notifies the public listener.
 */
package com.library.utils

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup

import com.library.ads.AdsHelper
import com.zallalin.application.basemodule.ads.IAdsListener
import com.zallalin.application.basemodule.utils.LoaderBase

class LoaderHelper(
    activity: Activity,
    rootLayout: ViewGroup,
    image: Bitmap,
    duration: Long = 10000,
    progressType: LoaderBase.ProgressType = LoaderBase.ProgressType.MIX,
    publicListener: LoaderBase.IPublicLoaderListener? = null
) : LoaderBase(activity, rootLayout, image, duration, progressType, publicListener), LoaderBase.ILoaderListener {

    // Whether a loaded interstitial should still finish the loader
    private var showAd = true

    val listener: IAdsListener = object : IAdsListener {
        override fun interstitialLoaded(name: String) {
            if (showAd) {
                finishLoader(this@LoaderHelper)
            }
        }

        override fun interstitialClosed(name: String) {
            finishLoader()
        }

        override fun interstitialError(error: String) {

        }
    }

    override fun showLoader() {
        super.showLoader()
        AdsHelper.getInstance().mStartListener = listener

        // After one second an already-loaded ad finishes the loader directly; clearing showAd
        // stops a later interstitialLoaded from finishing it again.
        Handler(Looper.getMainLooper()).postDelayed({
            if (AdsHelper.getInstance().isAdLoaded("start")) {
                showAd = false
                finishLoader(this)
            }
        }, 1000)
    }

    override fun finishLoader() {
        // Detached first so later ad events no longer reach this loader.
        AdsHelper.getInstance().mStartListener = null
        super.finishLoader()
        mPublicListener?.onLoaderFinished()
    }

    override fun onLoaderFinished() {
        if (AdsHelper.getInstance().isAdLoaded("start")) {
            AdsHelper.getInstance().showAd("start")
        }
    }
}
