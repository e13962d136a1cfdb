package com.bribeno;

import android.graphics.Canvas;
import android.hardware.Camera;

/**
 * Base for overlay drawings. The scale factors, facing and overlay width must be set by the
 * caller; until then they are 0.
 */
public abstract class Graphic {
    /**
     * Compared with CAMERA_FACING_FRONT. The default 0 counts as the back camera.
     */
    private int faceing;
    private float widthScaleFactor;
    private float heightScaleFactor;
    private int overlayWidth;

    public void setWidthScaleFactor(float widthScaleFactor) {
        this.widthScaleFactor = widthScaleFactor;
    }

    public void setHeightScaleFactor(float heightScaleFactor) {
        this.heightScaleFactor = heightScaleFactor;
    }

    public void setFaceing(int faceing) {
        this.faceing = faceing;
    }

    public void setOverlayWidth(int overlayWidth) {
        this.overlayWidth = overlayWidth;
    }

    /**
     * Returns camera face.
     */
    public int getCameraFace() {
        return faceing;
    }

    /**
     * Adjusts a horizontal value of the supplied value from the preview scale to the view
     * scale.
     */
    public float scaleX(float horizontal) {
        return horizontal * widthScaleFactor;
    }

    /**
     * Adjusts a vertical value of the supplied value from the preview scale to the view scale.
     */
    public float scaleY(float vertical) {
        return vertical * heightScaleFactor;
    }

    /**
     * Adjusts the x coordinate from the preview's coordinate system to the view coordinate
     * system.
     */
    public float translateX(float x) {
        if (getCameraFace() == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front preview is mirrored, so x is measured from the right edge: width 1080 and
            // scaled x 200 give 880.
            return overlayWidth - scaleX(x);
        } else {
            return scaleX(x);
        }
    }

    /**
     * Adjusts the y coordinate from the preview's coordinate system to the view coordinate
     * system.
     */
    public float translateY(float y) {
        return scaleY(y);
    }

    public abstract void draw(Canvas canvas);

}
