/*
 * Draws up to four sticker bitmaps (eyes, nose, mouth, head) over one tracked face. The sticker
 * bitmaps and their aspect ratios are static, so every instance shares them, and each constructor
 * call clears all four before it loads its own picks. updateFace stores the latest face and
 * landmarks. draw maps them into view pixels through the Graphic base class, rebuilds one Matrix
 * per sticker on odd-numbered calls, and paints each sticker whose bitmap and landmarks are
 * present.
 */
package com.bribeno;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.hardware.Camera;
import android.util.Log;

import com.bribeno.models.BaseFace;

public class FaceGraphic extends Graphic {

    private static final float ID_TEXT_SIZE = 40.0f;
    private static final float BOX_STROKE_WIDTH = 5.0f;
    private static final int[] COLOR_CHOICES = {
            Color.BLUE,
            Color.CYAN,
            Color.GREEN,
            Color.MAGENTA,
            Color.RED,
            Color.WHITE,
            Color.YELLOW
    };

    /**
     * Shared by all instances; each constructor moves it on by one and wraps after the last color,
     * so index 6 becomes 0.
     */
    private static int mCurrentColorIndex = 0;


    private final Paint paint;

    /**
     * Because these are static, a sticker loaded by one instance is drawn by all of them, and null
     * means that part is not drawn.
     */
    private static Bitmap stickerEyes = null;
    private static Bitmap stickerNose = null;
    private static Bitmap stickerHead = null;
    private static Bitmap stickerLips = null;

    private PointF leftEye;
    private PointF rightEye;
    private PointF nose;

    private PointF leftLips;
    private PointF rightLips;

    /**
     * Each instance has its own matrices, rebuilt by the prepare methods and reused unchanged on
     * even-numbered draw calls.
     */
    private final Matrix matrixEyes = new Matrix();
    private final Matrix matrixNose = new Matrix();
    private final Matrix matrixHead = new Matrix();
    private final Matrix matrixLips = new Matrix();

    /**
     * Width over height of each loaded sticker, used to derive height from a computed width; a
     * failed decode leaves the previous value in place.
     */
    private static float aspectEyes;
    private static float aspectNose;
    private static float aspectHead;
    private static float aspectLips;

    /**
     * Volatile, so a face written by updateFace on one thread is visible to draw and
     * GraphicOverlay.getCenterFace on another; null makes draw return without painting.
     */
    public volatile BaseFace mFace;

    private int resID;
    /**
     * Last landmark span in view pixels; prepareLips overwrites the value prepareEyes wrote
     * earlier in the same draw call.
     */
    int distace;

    public FaceGraphic(Context context, int headType, int noseType, int lipsType) {
        paint = new Paint();
        stickerEyes = null;
        stickerNose = null;
        stickerHead = null;
        stickerLips = null;
        mCurrentColorIndex = (mCurrentColorIndex + 1) % COLOR_CHOICES.length;
        final int selectedColor = COLOR_CHOICES[mCurrentColorIndex];
        Paint facePositionPaint = new Paint();
        facePositionPaint.setColor(selectedColor);

        Paint idPaint = new Paint();
        idPaint.setColor(selectedColor);
        idPaint.setTextSize(ID_TEXT_SIZE);

        Paint boxPaint = new Paint();
        boxPaint.setColor(selectedColor);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(BOX_STROKE_WIDTH);

        setStickerHead(context, headType);
        if (headType > 0) {
            setStickerHead(context, headType);
        }
        // A type of zero or less leaves that sticker null, so draw skips it.
        if (noseType > 0) {
            setStickerNose(context, noseType);
        }
        if (lipsType > 0) {
            setStickerLips(context, lipsType);
        }
    }

    /**
     * Looks up drawable eyes_<resId> in the app package and decodes it, downsampled toward
     * 500x500; the nose, head and mouth setters do the same with their own prefixes.
     */
    public void setStickerEyes(Context context, int resId) {
        resID = context.getResources().getIdentifier("eyes_" + resId, "drawable",
                context.getPackageName());

        stickerEyes = ImageHelper.decodeSampledBitmapFromResource(
                context.getResources(), resID, 500, 500);
        if (stickerEyes != null) {
            aspectEyes = stickerEyes.getWidth() / (float) stickerEyes.getHeight();
        }
    }

    public void setStickerNose(Context context, int resId) {
        resID = context.getResources().getIdentifier("nose_" + resId, "drawable",
                context.getPackageName());

        stickerNose = ImageHelper.decodeSampledBitmapFromResource(
                context.getResources(), resID, 500, 500);
        if (stickerNose != null) {
            aspectNose = stickerNose.getWidth() / (float) stickerNose.getHeight();
        }
    }

    public void setStickerHead(Context context, int resId) {
        resID = context.getResources().getIdentifier("head_" + resId, "drawable",
                context.getPackageName());

        stickerHead = ImageHelper.decodeSampledBitmapFromResource(
                context.getResources(), resID, 500, 500);
        if (stickerHead != null) {
            aspectHead = stickerHead.getWidth() / (float) stickerHead.getHeight();
        }
    }

    public void setStickerLips(Context context, int resId) {
        resID = context.getResources().getIdentifier("mouth_" + resId, "drawable",
                context.getPackageName());

        stickerLips = ImageHelper.decodeSampledBitmapFromResource(
                context.getResources(), resID, 500, 500);
        if (stickerLips != null) {
            aspectLips = stickerLips.getWidth() / (float) stickerLips.getHeight();
        }
    }

    /**
     * Stores references to the given points; draw may later swap the stored eye and mouth points
     * in place.
     */
    public void updateFace(BaseFace face, PointF left, PointF right, PointF noseBase, PointF leftMouth, PointF rightMouth) {
        mFace = face;
        leftEye = left;
        rightEye = right;
        nose = noseBase;

        leftLips = leftMouth;
        rightLips = rightMouth;
    }

    int counter = 0;

    @Override
    public void draw(Canvas canvas) {
        BaseFace face = mFace;
        if (face == null) {
            return;
        }
        counter += 1;

        // The front camera image is mirrored, so left and right landmarks are swapped.
        if ((counter%2 == 1) && (getCameraFace() == Camera.CameraInfo.CAMERA_FACING_FRONT)) {
            PointF pom = leftEye;
            leftEye = rightEye;
            rightEye = pom;

            pom = leftLips;
            leftLips = rightLips;
            rightLips = pom;
        }

        if (stickerEyes != null && rightEye != null && leftEye != null) {
            // Matrices are rebuilt only when counter is odd; on even calls the previous matrix is
            // reused, so each placement lasts two frames.
            if (counter%2 == 1) {
                prepareEyes(new PointF(translateX(leftEye.x), translateY(leftEye.y)),
                        new PointF(translateX(rightEye.x), translateY(rightEye.y)));
            }
            canvas.drawBitmap(stickerEyes, matrixEyes, paint);
        }

        if (stickerNose != null && nose != null) {
            if (counter%2 == 1) {
                prepareNose(new PointF(translateX(nose.x), translateY(nose.y)), face);
            }
            canvas.drawBitmap(stickerNose, matrixNose, paint);
        }

        if (stickerLips != null && rightLips != null && leftLips != null) {
            if (counter%2 == 1) {
                prepareLips(new PointF(translateX(leftLips.x), translateY(leftLips.y)),
                        new PointF(translateX(rightLips.x), translateY(rightLips.y)));
            }
            canvas.drawBitmap(stickerLips, matrixLips, paint);
        }

        // The head is painted last, so it covers the other stickers; it needs only the face
        // bounds, not landmarks.
        if(stickerHead != null) {
            if (counter%2 == 1) {
                prepareHead(face);
            }
            canvas.drawBitmap(stickerHead, matrixHead, paint);
        }
    }

    /**
     * Width comes from the eye span: eyes 52 px apart give w = 52 / 0.26 = 200, and with aspect 2,
     * h = 100, so the sticker point (76, 52) lands on the left eye.
     */
    private void prepareEyes(PointF leftPoint, PointF rightPoint) {
        matrixEyes.reset();

        distace = distance(leftPoint.x, leftPoint.y, rightPoint.x, rightPoint.y);
        int w = (int) (distace / 0.26f);
        int h = (int) (w / aspectEyes);
        float xOffset = 0.38f * w;
        float yOffset = 0.52f * h;

        matrixEyes.setTranslate(leftPoint.x - xOffset, leftPoint.y - yOffset);
        // The pivot is in sticker coordinates because the rotation is pre-applied.
        matrixEyes.preRotate(calcRotationAngleInDegrees(leftPoint, rightPoint) - 90f, xOffset, yOffset);
        matrixEyes.preScale(w / (float) stickerEyes.getWidth(), h / (float) stickerEyes.getHeight());
    }

    /**
     * The nose sticker is as wide as the face box in view pixels and is centred on the nose point.
     */
    private void prepareNose(PointF nosePoint, BaseFace face) {
        matrixNose.reset();

        int w = (int) scaleX(face.getWidth());
        int h = (int) (w / aspectNose);
        float xOffset = 0.5f * w;
        float yOffset = 0.5f * h;

        matrixNose.setTranslate(nosePoint.x - xOffset, nosePoint.y - yOffset);
        // The tilt uses the raw preview eye points; the front view is mirrored in x, which
        // reverses the angle, so it is negated there.
        if (leftEye != null && rightEye != null) {
            if (getCameraFace() != Camera.CameraInfo.CAMERA_FACING_FRONT) {
                matrixNose.preRotate(calcRotationAngleInDegrees(leftEye, rightEye) - 90f, xOffset, yOffset);
            } else {
                matrixNose.preRotate((-calcRotationAngleInDegrees(leftEye, rightEye)) - 90f, xOffset, yOffset);
            }
        }

        Log.i("MojTag", w + "");
        matrixNose.preScale(w / (float) stickerNose.getWidth(), h / (float) stickerNose.getHeight());
    }

    /**
     * The head sticker is 1.6 times the face width and its bottom edge is centred on a point one
     * third down the face box. For example, a face 100 preview pixels wide at scale 2 gives w =
     * 320, and with aspect 1.6, h = 200, so the top-left corner is (xc - 160, yc - 200).
     */
    private void prepareHead(BaseFace face) {
        matrixHead.reset();

        float xc = translateX(face.getFaceRect().left + face.getWidth() / 2.0f);
        float yc = translateY(face.getFaceRect().top + face.getHeight() / 3.0f);

        int w = (int) (scaleX(face.getWidth())/0.625f);

        int h = (int) (w / aspectHead);
        float xTran = xc - w / 2;
        float yTran = yc - h;

        matrixHead.setTranslate(xTran, yTran);
        if (leftEye != null && rightEye != null) {
            if (getCameraFace() != Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // postRotate pivots on (xc, yc) in view coordinates after translation, unlike the
                // other stickers, which pivot in sticker space.
                matrixHead.postRotate(calcRotationAngleInDegrees(leftEye, rightEye) - 90f, xc, yc);
            } else {
                matrixHead.postRotate((-calcRotationAngleInDegrees(leftEye, rightEye)) - 90f, xc, yc);
            }
        }
        matrixHead.preScale(w / (float) stickerHead.getWidth(), h / (float) stickerHead.getHeight());
    }

    /**
     * Same scheme as prepareEyes with mouth ratios: corners 72 px apart give w = 200, and with
     * aspect 2, h = 100, so the sticker point (66, 20.5) lands on the left corner.
     */
    private void prepareLips(PointF leftLips, PointF rightLips) {
        matrixLips.reset();

        distace = distance(leftLips.x, leftLips.y, rightLips.x, rightLips.y);
        int w = (int) (distace / 0.36f);
        int h = (int) (w / aspectLips);
        float xOffset = 0.33f * w;
        float yOffset = 0.205f * h;

        matrixLips.setTranslate(leftLips.x - xOffset, leftLips.y - yOffset);
        matrixLips.preRotate(calcRotationAngleInDegrees(leftLips, rightLips) - 90f, xOffset, yOffset);
        matrixLips.preScale(w / (float) stickerLips.getWidth(), h / (float) stickerLips.getHeight());
    }

    /**
     * Euclidean distance truncated to whole pixels; for example, (0,0) to (3,4) gives 5.
     */
    private int distance(float x1, float y1, float x2, float y2) {
        return (int) Math.sqrt((float) Math.pow(x1 - x2, 2) + (float) Math.pow(y1 - y2, 2));
    }

    /**
     * Returns the direction from centerPt to targetPt plus 90 degrees, moved into [0, 360);
     * callers subtract the 90 again. A level left-to-right pair gives atan2 of 0, so 90 is
     * returned and no rotation is applied.
     */
    public float calcRotationAngleInDegrees(PointF centerPt, PointF targetPt) {
        float angleInDegrees = (float) Math.toDegrees((float) ((float) Math.atan2(targetPt.y - centerPt.y,
                targetPt.x - centerPt.x) + Math.PI / 2));
        if (angleInDegrees < 0) {
            angleInDegrees += 360f;
        }
        return angleInDegrees;
    }

}
