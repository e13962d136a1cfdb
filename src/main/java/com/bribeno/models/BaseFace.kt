package com.bribeno.models

import android.graphics.RectF

/**
 * Object used on [com.bribeno.BaseCameraPreview.BaseCameraPreviewListener.onFaceUpdate]
 * Holds information about a face that detected from camera preview @see com.bribeno.BaseCameraPreview.BaseCameraPreviewListener
 *
 * @property id - Assign id for a detected face
 * @property centerX - Center position of face from [android.graphics.RectF]
 * @property centerY - Center position of face from [android.graphics.RectF]
 * @property width - Width size of face detected
 * @property height - Height size of face detected
 * @property faceRect - Computed face position. Store the boundary of each detected face
 * @property landmark - Identify detailed information of eyes, nose, and mouth
 */
class BaseFace {
    /**
     * -1 means no id assigned; every other field stays null until an engine fills it.
     */
    var id: Int = -1
    var centerX: Float? = null
    var centerY: Float? = null
    var width: Float? = null
    var height: Float? = null
    var faceRect: RectF? = null

    var landmark: MutableList<BaseFaceLandmark>? = null
}
