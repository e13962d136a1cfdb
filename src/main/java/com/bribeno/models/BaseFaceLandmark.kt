/*
 * Data holder pairing a landmark type with its position.
 */
package com.bribeno.models

import android.graphics.PointF

class BaseFaceLandmark {
    var type: BaseFaceLandmarkType? = null
    var position: PointF? = null
}
