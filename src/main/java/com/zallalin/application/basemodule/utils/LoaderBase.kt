package com.zallalin.application.basemodule.utils

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Bitmap
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar

/**
 * A loading overlay: [image] with a progress bar under it, over the whole of [rootLayout]. The bar
 * fills over [duration] milliseconds, and then the loader finishes by itself.
 */
open class LoaderBase(
    private val activity: Activity,
    private val rootLayout: ViewGroup,
    private val image: Bitmap,
    private val duration: Long,
    progressType: ProgressType,
    publicListener: IPublicLoaderListener?
) {
    /** How the loader shows its progress; MIX shows the image and a progress bar together. */
    enum class ProgressType {
        MIX
    }

    /** Told once the loader has finished. */
    interface IPublicLoaderListener {
        fun onLoaderFinished()
    }

    /** Told by [finishLoader] (listener) once the overlay is gone. */
    interface ILoaderListener {
        fun onLoaderFinished()
    }

    var mPublicListener: IPublicLoaderListener? = publicListener

    private var overlay: View? = null
    private var animator: ValueAnimator? = null

    open fun showLoader() {
        val layout = FrameLayout(activity)
        layout.setBackgroundColor(0xFF000000.toInt())
        layout.isClickable = true
        val imageView = ImageView(activity)
        imageView.setImageBitmap(image)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        layout.addView(imageView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
        progressBar.max = PROGRESS_MAX
        val barParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM)
        val margin = (32 * activity.resources.displayMetrics.density).toInt()
        barParams.setMargins(margin, margin, margin, margin)
        layout.addView(progressBar, barParams)
        rootLayout.addView(layout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        overlay = layout

        val fill = ValueAnimator.ofInt(0, PROGRESS_MAX)
        fill.duration = duration
        fill.interpolator = LinearInterpolator()
        fill.addUpdateListener { progressBar.progress = it.animatedValue as Int }
        fill.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                finishLoader()
            }
        })
        animator = fill
        fill.start()
    }

    /** Removes the overlay and stops the bar. */
    open fun finishLoader() {
        animator?.let {
            animator = null
            it.removeAllListeners()
            it.cancel()
        }
        overlay?.let {
            overlay = null
            rootLayout.removeView(it)
        }
    }

    /** Removes the overlay, then tells [listener]. */
    fun finishLoader(listener: ILoaderListener) {
        finishLoader()
        listener.onLoaderFinished()
    }

    private companion object {
        const val PROGRESS_MAX = 1000
    }
}
