/*
 * A View that keeps graphics in a set guarded by mLock and paints only the one nearest its centre.
 * add, remove, clear and setCameraInfo change that state under the lock and then call
 * postInvalidate. onDraw holds the same lock while it derives the preview-to-canvas scale factors
 * and asks getCenterFace which graphic to draw. A horizontal swipe longer than a quarter of width
 * is reported to the registered listener.
 */
package com.bribeno;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bribeno.models.BaseFace;

import java.util.HashSet;
import java.util.Set;

public class GraphicOverlay extends View {
    private final Object mLock = new Object();
    private int mPreviewWidth;
    private float mWidthScaleFactor = 1.0f;
    private int mPreviewHeight;
    private float mHeightScaleFactor = 1.0f;
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    private final Set<Graphic> mGraphics = new HashSet<>();

    public interface IGraphicOverlayInterface {
        public void swapToRight();

        public void swapToLeft();

        public void capture();
    }

    /**
     * Touch-down and touch-up x positions of the current gesture, compared on ACTION_UP.
     */
    float startX;
    float endX;

    /**
     * Public and set by the caller; they drive the swipe threshold and the centre used to pick a
     * face, and stay zero until set.
     */
    public float width;
    public float height;

    public int centerX = (int) (width / 2);
    public int centerY = (int) (height / 2);


    public int getFacing() {
        return mFacing;
    }


    public float getWidthScaleFactor() {
        return mWidthScaleFactor;
    }

    public float getHeightScaleFactor() {
        return mHeightScaleFactor;
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (mLock) {
            mGraphics.clear();
        }
        postInvalidate();
    }

    public void add(Graphic graphic) {
        synchronized (mLock) {
            mGraphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(Graphic graphic) {
        synchronized (mLock) {
            mGraphics.remove(graphic);
        }
        postInvalidate();
    }

    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (mLock) {
            mPreviewWidth = previewWidth;
            mPreviewHeight = previewHeight;
            mFacing = facing;
        }
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX(0);
                break;
            case MotionEvent.ACTION_UP:
                endX = event.getX(0);
                float difference = startX - endX;
                // With width 1080 the threshold is 270, so a swipe from 800 to 400 differs by 400
                // and, moving right to left, calls swapToLeft.
                if (Math.abs(difference) > width / 4) {
                    if (startX > endX) {
                        if (mListener != null) {
                            mListener.swapToLeft();
                        }
                    } else {
                        if (mListener != null) {
                            mListener.swapToRight();
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Returning true for every event, ACTION_DOWN included, keeps the rest of the gesture,
        // such as ACTION_UP, coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (mLock) {
            // A zero preview size keeps the previous factors instead of dividing by zero; the
            // factors are exposed through the getters and not pushed into the graphics here.
            if ((mPreviewWidth != 0) && (mPreviewHeight != 0)) {
                mWidthScaleFactor = (float) canvas.getWidth() / (float) mPreviewWidth;
                mHeightScaleFactor = (float) canvas.getHeight() / (float) mPreviewHeight;
            }
            FaceGraphic face = getCenterFace();
            if (face != null) {
                face.draw(canvas);
            }
        }
    }

    /**
     * Every entry is cast to FaceGraphic, so only FaceGraphic instances may be added. Both face
     * centres go through the current pick's translateX and translateY, and faces are ranked by
     * |dx| + |dy| to (centerX, centerY).
     */
    private FaceGraphic getCenterFace() {
        // The caller sets width and height after construction, so the center follows them here.
        centerX = (int) (width / 2);
        centerY = (int) (height / 2);
        FaceGraphic center = null;
        for (Graphic face : mGraphics) {
            if (center == null) {
                center = (FaceGraphic) face;
            } else {
                FaceGraphic g1 = (FaceGraphic) face;
                BaseFace f1 = g1.mFace;

                FaceGraphic g2 = center;
                BaseFace f2 = g2.mFace;

                // A center without a face is always replaced.
                if (f2 == null) {
                    center = g1;
                    continue;
                }
                // A candidate without a face never replaces a centre that has one.
                if (f1 == null) {
                    continue;
                }
                float x1 = g2.translateX(f1.getFaceRect().left + f1.getWidth() / 2.0f);
                float y1 = g2.translateY(f1.getFaceRect().top + f1.getHeight() / 2.0f);

                float x2 = g2.translateX(f2.getFaceRect().left + f2.getWidth() / 2.0f);
                float y2 = g2.translateY(f2.getFaceRect().top + f2.getHeight() / 2.0f);

                // The comparison is strict, so on a tie the entry met first in HashSet order
                // stays.
                if ( Math.abs(x1-centerX)+Math.abs(y1-centerY) < Math.abs(x2-centerX)+Math.abs(y2-centerY)){
                        center = g1;
                }
            }
        }
        return center;
    }

    IGraphicOverlayInterface mListener;

    public void setListener(IGraphicOverlayInterface listener) {
        this.mListener = listener;
    }

    /**
     * Clears the listener only when the same instance is passed, so a caller holding an old
     * listener cannot remove a newer one.
     */
    public void removeFromObserver(IGraphicOverlayInterface overlayInterface) {
        if (this.mListener == overlayInterface) {
            this.mListener = null;
        }
    }

}
