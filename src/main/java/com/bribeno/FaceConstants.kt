package com.bribeno

/**
 * A constant values of [com.bribeno.BaseCameraPreview.cameraType]
 */
const val CAMERA_FRONT = 1
/**
 * A constant values of [com.bribeno.BaseCameraPreview.cameraType]
 */
const val CAMERA_BACK = 2
