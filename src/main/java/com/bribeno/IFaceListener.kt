package com.bribeno

import com.bribeno.models.BaseFace

/**
 * Result of [BaseFaceEngine.detectFaces]: the faces found (possibly none), or an error when the
 * engine cannot detect.
 */
interface IFaceListener {
    fun onFacesDetected(faces: ArrayList<BaseFace>)

    fun onError()
}
