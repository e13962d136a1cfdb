package com.bribeno

import android.content.Context
import android.graphics.Bitmap

/**
 * A face detection engine. It tells the [IEngineReady] it is given once it is ready to detect.
 */
abstract class BaseFaceEngine(val context: Context, listener: IEngineReady) {

    abstract fun detectFaces(bmp: Bitmap, callback: IFaceListener)

    /**
     * Frees what the engine holds, once its owner detects no more with it.
     */
    open fun release() {
    }
}
