package com.selvotia

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.Handler
import android.os.Looper

import com.bribeno.BaseFaceEngine
import com.bribeno.IEngineReady
import com.bribeno.IFaceListener
import com.bribeno.models.BaseFace
import com.bribeno.models.BaseFaceLandmark
import com.bribeno.models.BaseFaceLandmarkType
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.face.FaceDetector
import com.google.android.gms.vision.face.Landmark

/**
 *
 * Google Mobile Vision implementation of Face Detect Engine
 *
 *
 */
class FaceDetectEngine(c: Context, l: IEngineReady) : BaseFaceEngine(c, l) {

    private lateinit var detector: FaceDetector

    init {
        // Tracking, all landmarks and accurate mode are enabled, so faces carry ids and landmark
        // points.
        detector = FaceDetector.Builder(context)
            .setTrackingEnabled(true)
            .setLandmarkType(FaceDetector.ALL_LANDMARKS)
            .setMode(FaceDetector.ACCURATE_MODE)
            .build()

        // Jika detect instance sudah eady maka engineReady diimplementasikan oleh listener
        if (detector.isOperational) {
            // Posted to the main looper so the listener may touch views. If the detector is not
            // operational at construction, engineReady is never called from here.
            Handler(Looper.getMainLooper()).post { l.engineReady() }
        }
    }

    override fun detectFaces(bmp: Bitmap, callback: IFaceListener) {
        val detectedFaces = ArrayList<BaseFace>()

        if (detector.isOperational) {
            val frame = Frame.Builder().setBitmap(bmp).build()
            val faces = detector.detect(frame)

            // The results are keyed by face id, so they are read by index through keyAt rather
            // than by position.
            for (i in 0 until faces.size()) {
                val f = faces.get(faces.keyAt(i))
                if (f != null) {
                    val face = BaseFace()

                    // Id of a "current" face
                    face.id = f.id
                    // Measurement of a "current" face
                    face.width = f.width
                    face.height = f.height
                    // Center of a "current" face
                    face.centerX = f.position.x + f.width / 2f
                    face.centerY = f.position.y + f.height / 2f
                    // Face rectangle of a "current" face
                    face.faceRect = RectF(f.position.x, f.position.y, f.position.x + f.width, f.position.y + f.height)

                    /*
                     * Add landmark info to a "current" face
                     */
                    // Loop tru all detected face landmark
                    face.landmark = ArrayList()
                    for (landmark in f.landmarks) {
                        val faceLandmark = BaseFaceLandmark()
                        faceLandmark.position = landmark.position

                        // Add identifier of a "current" face
                        faceLandmark.type = when (landmark.type) {
                            Landmark.LEFT_EYE -> BaseFaceLandmarkType.FACE_LEFT_EYE
                            Landmark.RIGHT_EYE -> BaseFaceLandmarkType.FACE_RIGHT_EYE
                            Landmark.NOSE_BASE -> BaseFaceLandmarkType.FACE_NOSE_BASE
                            Landmark.LEFT_MOUTH -> BaseFaceLandmarkType.FACE_LEFT_MOUTH
                            Landmark.RIGHT_MOUTH -> BaseFaceLandmarkType.FACE_RIGHT_MOUTH
                            else -> null
                        }

                        // Add faceLandmark to a "current" face
                        face.landmark?.add(faceLandmark)
                    }

                    // Add face to a "whole" detected faces
                    detectedFaces.add(face)
                }
            }

            // An empty list means no faces were found; onError is used only when the detector is
            // not operational.
            callback.onFacesDetected(detectedFaces)
        } else {
            callback.onError()
        }
    }

    override fun release() {
        detector.release()
    }
}
