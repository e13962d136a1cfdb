package com.bribeno

import android.graphics.Bitmap

/**
 * Detects faces in pictures with the engine it is given.
 */
class FaceDetectHelper {
    private var engine: BaseFaceEngine? = null

    fun setEngine(engine: BaseFaceEngine) {
        this.engine = engine
    }

    /**
     * Without an engine the listener gets onError.
     */
    fun detectFaces(bmp: Bitmap, listener: IFaceListener) {
        engine?.detectFaces(bmp, listener) ?: listener.onError()
    }

    fun release() {
        engine?.release()
    }
}
