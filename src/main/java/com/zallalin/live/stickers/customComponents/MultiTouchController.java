package com.zallalin.live.stickers.customComponents;

import android.view.MotionEvent;

/**
 * Turns the touches on a view into moves of the object under the finger. A touch picks the
 * object at the touch point and selects it (null on empty space); one finger then drags it, and
 * two fingers scale it (uniformly or per axis, as the canvas's PositionAndScale asks) and rotate
 * it about their midpoint. Each move is computed from where the fingers and the object were when
 * the gesture (or its current number of fingers) began, and the canvas may refuse it.
 */
public class MultiTouchController<T> {

    /** Finger spans below this many pixels are too short to scale by. */
    private static final float MIN_SPAN = 10;

    private final MultiTouchObjectCanvas<T> objectCanvas;
    private final PointInfo currentPoint = new PointInfo();
    private final PointInfo startPoint = new PointInfo();
    private final PositionAndScale startPosAndScale = new PositionAndScale();
    private final PositionAndScale newPosAndScale = new PositionAndScale();
    private T selectedObject;

    public MultiTouchController(MultiTouchObjectCanvas<T> objectCanvas) {
        this.objectCanvas = objectCanvas;
    }

    public boolean onTouchEvent(MotionEvent event) {
        currentPoint.set(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                selectedObject = objectCanvas.getDraggableObjectAtPoint(currentPoint);
                objectCanvas.selectObject(selectedObject, currentPoint);
                anchor();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                anchor();
                break;
            case MotionEvent.ACTION_MOVE:
                if (selectedObject != null) {
                    move();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                selectedObject = null;
                break;
            default:
                break;
        }
        return true;
    }

    /** Starts a gesture from the current fingers and the selected object's current place. */
    private void anchor() {
        startPoint.set(currentPoint);
        if (selectedObject != null) {
            objectCanvas.getPositionAndScale(selectedObject, startPosAndScale);
        }
    }

    private void move() {
        PositionAndScale start = startPosAndScale;
        float scale = start.scale;
        float scaleX = start.scaleX;
        float scaleY = start.scaleY;
        float angle = start.angle;
        // The object's centre as seen from the fingers' midpoint; it turns and stretches with them.
        float dx = start.xOff - startPoint.getX();
        float dy = start.yOff - startPoint.getY();

        if (currentPoint.count == 2 && startPoint.count == 2) {
            if (start.updateScale && startPoint.getSpan() >= MIN_SPAN) {
                float factor = currentPoint.getSpan() / startPoint.getSpan();
                scale = start.scale * factor;
                dx *= factor;
                dy *= factor;
            }
            if (start.updateScaleXY) {
                if (startPoint.getSpanX() >= MIN_SPAN) {
                    float factor = currentPoint.getSpanX() / startPoint.getSpanX();
                    scaleX = start.scaleX * factor;
                    dx *= factor;
                }
                if (startPoint.getSpanY() >= MIN_SPAN) {
                    float factor = currentPoint.getSpanY() / startPoint.getSpanY();
                    scaleY = start.scaleY * factor;
                    dy *= factor;
                }
            }
            if (start.updateAngle) {
                float turn = currentPoint.getAngle() - startPoint.getAngle();
                angle = start.angle + turn;
                double cos = Math.cos(turn);
                double sin = Math.sin(turn);
                float turnedX = (float) (dx * cos - dy * sin);
                float turnedY = (float) (dx * sin + dy * cos);
                dx = turnedX;
                dy = turnedY;
            }
        }

        newPosAndScale.set(currentPoint.getX() + dx, currentPoint.getY() + dy,
                start.updateScale, scale, start.updateScaleXY, scaleX, scaleY, start.updateAngle, angle);
        objectCanvas.setPositionAndScale(selectedObject, newPosAndScale, currentPoint);
    }

    /**
     * The view whose objects are moved.
     */
    public interface MultiTouchObjectCanvas<T> {
        /** The object at the touch point, or null. */
        T getDraggableObjectAtPoint(PointInfo touchPoint);

        /** Fills objPosAndScaleOut with the object's place, and with what a gesture may change. */
        void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

        /** Moves the object; false when the move is refused. */
        boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);

        /** A touch began on the object, or on empty space when obj is null. */
        void selectObject(T obj, PointInfo touchPoint);

        void nothingSelected();
    }

    /**
     * The fingers on the view (the first two): their midpoint, and for two fingers their span and
     * angle. A finger that is being lifted no longer counts.
     */
    public static class PointInfo {
        private final float[] xs = new float[2];
        private final float[] ys = new float[2];
        private int count;

        public void set(PointInfo other) {
            count = other.count;
            System.arraycopy(other.xs, 0, xs, 0, 2);
            System.arraycopy(other.ys, 0, ys, 0, 2);
        }

        void set(MotionEvent event) {
            int lifted = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
            count = 0;
            for (int i = 0; i < event.getPointerCount() && count < 2; i++) {
                if (i != lifted) {
                    xs[count] = event.getX(i);
                    ys[count] = event.getY(i);
                    count++;
                }
            }
        }

        public float getX() {
            return count == 2 ? (xs[0] + xs[1]) / 2 : xs[0];
        }

        public float getY() {
            return count == 2 ? (ys[0] + ys[1]) / 2 : ys[0];
        }

        float getSpan() {
            return (float) Math.hypot(xs[1] - xs[0], ys[1] - ys[0]);
        }

        float getSpanX() {
            return Math.abs(xs[1] - xs[0]);
        }

        float getSpanY() {
            return Math.abs(ys[1] - ys[0]);
        }

        /** In radians. */
        float getAngle() {
            return (float) Math.atan2(ys[1] - ys[0], xs[1] - xs[0]);
        }
    }

    /**
     * An object's centre, scale (uniform, and per axis) and angle in radians, with which of them a
     * gesture may change.
     */
    public static class PositionAndScale {
        private float xOff, yOff, scale, scaleX, scaleY, angle;
        private boolean updateScale, updateScaleXY, updateAngle;

        public void set(float xOff, float yOff, boolean updateScale, float scale, boolean updateScaleXY,
                        float scaleX, float scaleY, boolean updateAngle, float angle) {
            this.xOff = xOff;
            this.yOff = yOff;
            this.updateScale = updateScale;
            this.scale = scale;
            this.updateScaleXY = updateScaleXY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.updateAngle = updateAngle;
            this.angle = angle;
        }

        public float getXOff() {
            return xOff;
        }

        public float getYOff() {
            return yOff;
        }

        public float getScale() {
            return scale;
        }

        public float getScaleX() {
            return scaleX;
        }

        public float getScaleY() {
            return scaleY;
        }

        public float getAngle() {
            return angle;
        }
    }
}
