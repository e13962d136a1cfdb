/*
 * Landmark kinds that detected faces can report.
 */
package com.bribeno.models

enum class BaseFaceLandmarkType {
    FACE_LEFT_EYE,
    FACE_RIGHT_EYE,
    FACE_NOSE_BASE,
    FACE_LEFT_MOUTH,
    FACE_RIGHT_MOUTH
}
