package com.bribeno

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup

import com.bribeno.models.BaseFace

import java.io.IOException

/**
 * An abstract class to handle logic of initializing Camera
 */
abstract class BaseCameraPreview(context: Context, attrs: AttributeSet) : ViewGroup(context, attrs) {
    /**
     * Every child, this SurfaceView included, gets the same oversized bounds in onLayout.
     */
    val surfaceView: SurfaceView
    /**
     * True only between surfaceCreated and surfaceDestroyed; startIfReady is tried from both
     * layout and surface creation, so either can come first.
     */
    var surfaceAvailable: Boolean = false
    var startRequested: Boolean = false

    var listener: BaseCameraPreviewListener? = null

    /**
     * Any orientation other than landscape or portrait, such as undefined, counts as not portrait.
     */
    val isPortraitMode: Boolean
        get() {
            val orientation = context.resources.configuration.orientation

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return false
            }
            return if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                true
            } else false
        }

    var cameraType: Int = CAMERA_FRONT

    init {
        this.surfaceView = SurfaceView(context)
        surfaceView.holder.addCallback(SurfaceCallback())
        addView(surfaceView)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val isPortraitMode = isPortraitMode

        // Reference preview size, swapped in portrait mode
        val refWidth = if (isPortraitMode) 240 else 320
        val refHeight = if (isPortraitMode) 320 else 240

        val width = r - l
        val height = b - t
        val widthRatio = width.toFloat() / refWidth
        val heightRatio = height.toFloat() / refHeight

        var finalWidth = width
        var finalHeight = height
        var horizPadding = 0
        var vertPadding = 0

        // Scales by the larger ratio so the child covers the view and the overflow is cropped
        // evenly. Portrait 1080x1920: ratios 4.5 and 6.0, so finalWidth = 240*6 = 1440 and
        // horizPadding = 180.
        if (widthRatio > heightRatio) {
            finalHeight = (refHeight * widthRatio).toInt()
            vertPadding = (finalHeight - height) / 2
        } else {
            finalWidth = (refWidth * heightRatio).toInt()
            horizPadding = (finalWidth - width) / 2
        }

        var i = 0
        while (i < childCount) {
            val child = getChildAt(i)
            // Negative offsets centre the oversized child, e.g. left -180 and right 1260 for a
            // 1080 wide view.
            child.layout(horizPadding * -1, vertPadding * -1, finalWidth - horizPadding, finalHeight - vertPadding)
            i++
        }
        // An IOException from starting the camera is swallowed here; the next layout or
        // surfaceCreated tries again.
        try {
            startIfReady()
        } catch (exception: IOException) {
        }

    }

    @Throws(IOException::class)
    abstract fun startIfReady()

    abstract fun createCamera(context: Context)

    @Throws(IOException::class)
    abstract fun start()

    abstract fun stop()

    abstract fun release()

    abstract fun onTakePictureClicked()

    inner class SurfaceCallback : SurfaceHolder.Callback {
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        }

        override fun surfaceCreated(surface: SurfaceHolder) {
            surfaceAvailable = true
            try {
                startIfReady()
            } catch (exception: IOException) {
            }

        }

        override fun surfaceDestroyed(surface: SurfaceHolder) {
            surfaceAvailable = false
        }
    }

    /**
     * A public listener to handle all callback calls from this camera preview
     */
    interface BaseCameraPreviewListener {

        /**
         * A callback called when the process of taking image is finished
         */
        fun captureFinish(bmp: Bitmap)

        /**
         * A callback called when the camera manage to detect camera face & size information
         */
        fun onCameraInfoReady(min: Int, max: Int, cameraFace: Int)

        /**
         * A callback called when a face prediction successfully done on the camera
         */
        fun onFaceUpdate(face: BaseFace)

        /**
         * A callback called when a new face added from the camera
         */
        fun onFaceAdded()

        /**
         * A callback called when a face removed from the camera
         */
        fun onFaceRemove()
    }
}
