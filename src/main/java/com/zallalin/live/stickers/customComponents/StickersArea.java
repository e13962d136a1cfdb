/*
 * Displays a photo scaled to fit and centered in the view, finds faces in it, and lays eyes, nose,
 * head and mouth sticker bitmaps over the face nearest the photo's center, which the user can then
 * drag, scale and rotate. setBitmap scales the photo into mBitmap and starts face detection; the
 * detection callback stores the faces, decodes the stickers chosen by the Constants indices into
 * static fields and posts a delayed invalidate. The next onDraw computes the photo offset and,
 * once per view, keeps the central face and adds its stickers through the add* methods. Those
 * methods hand a placement to Img.load through the shared lastX, lastY, lastScaleX, lastScaleY,
 * lastAngle and lookAtLastValues fields, which Img.setPos also updates on each accepted move. The
 * images list is the drawing order, so its last element is drawn on top and is hit-tested first by
 * the MultiTouchController callbacks.
 */
package com.zallalin.live.stickers.customComponents;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.bribeno.FaceDetectHelper;
import com.bribeno.IEngineReady;
import com.bribeno.IFaceListener;
import com.bribeno.ImageHelper;
import com.bribeno.models.BaseFace;
import com.bribeno.models.BaseFaceLandmark;
import com.bribeno.models.BaseFaceLandmarkType;
import com.selvotia.FaceDetectEngine;
import com.zallalin.live.stickers.EditorActivity;
import com.zallalin.live.stickers.R;
import com.zallalin.live.stickers.helpers.Constants;
import com.zallalin.live.stickers.helpers.ExifUtil;
import com.zallalin.live.stickers.helpers.async.AsyncHelper;
import com.zallalin.live.stickers.helpers.async.IOnAsyncTaskListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as the canvas for MultiTouchController: the controller asks getDraggableObjectAtPoint for
 * the image under a touch, reports it through selectObject or nothingSelected, reads its state via
 * getPositionAndScale and writes moves back via setPositionAndScale.
 */
public class StickersArea extends View implements MultiTouchController.MultiTouchObjectCanvas<StickersArea.Img> {

    /**
     * Width-to-height ratios of the decoded sticker bitmaps, used by the add* methods to derive a
     * sticker's height from a width computed from landmarks; a 500x250 bitmap gives 2. Being
     * static, they are shared by every instance of this view.
     */
    private static float aspectEyes = 0;
    private static float aspectNose = 0;
    private static float aspectHead = 0;
    private static float aspectLips = 0;

    /**
     * Current sticker bitmap for each slot, static and so shared across instances. Images added by
     * the add* methods hold these same Bitmap objects, so unloading such an image recycles the
     * shared bitmap.
     */
    private static Bitmap stickerEyes, stickerNose, stickerHead, stickerLips;

    /**
     * Full-size ARGB_8888 bitmap created in onSizeChanged to back mCanvas; clearWorkArea recycles
     * it.
     */
    private Bitmap bitmap;
    public Canvas mCanvas;
    /**
     * onDraw paints from index 0 upwards, hit testing walks from the end, and selecting an image
     * moves it to the end. clearWorkArea sets this to null.
     */
    public ArrayList<Img> images = new ArrayList<>();

    /**
     * Id of the selected image, -1 when none; ids come from ++nextImageID, so the first image gets
     * 1 and ids are not reused within a view.
     */
    int currentImageId = -1;
    int nextImageID = 0;

    private MultiTouchController<Img> multiTouchController = new MultiTouchController<Img>(this);
    private MultiTouchController.PointInfo currTouchPoint = new MultiTouchController.PointInfo();
    private static final float TOUCH_TOLERANCE = 8;

    /**
     * Minimum part of a sticker's box, in pixels, that Img.setPos requires to stay inside the
     * screen bounds; it is static, so the last view to run setScale sets it for all views.
     */
    private static float SCREEN_MARGIN = 100;


    /**
     * Bit flags tested against UIMode: bit 1 lets gestures rotate, bit 2 lets them scale each axis
     * separately.
     */
    private static final int UI_MODE_ROTATE = 1, UI_MODE_ANISOTROPIC_SCALE = 2;

    private int UIMode = UI_MODE_ROTATE;

    private Paint linePaintTouchPointCircle = new Paint();

    /**
     * Density-based size factor from setScale; Img.load(Resources) and Img.load(String) use it to
     * choose decode sizes.
     */
    float scale = 0;
    /**
     * Besides carrying a placement into Img.load, these are what Img.setPos restores a rejected
     * move to, and the select methods load them from the chosen image so that image is the one a
     * rejected move falls back to.
     */
    public float lastX, lastY, lastScaleX = 1, lastScaleY = 1, lastAngle = 0;
    public boolean lookAtLastValues = false;
    /**
     * Static, so once any instance has handled onSizeChanged, later instances skip creating bitmap
     * and mCanvas; this class never sets it back to true.
     */
    public static boolean firstCanvasInit = true;
    /**
     * When true, Img.setPos skips its on-screen and scale limits, and Img.load(Resources) keeps
     * the last center but uses its own scale and angle 0.
     */
    public boolean firstInit;
    public int realWidth = 0;
    public int realHeight = 0;
    /**
     * Fit scale of the photo into the view, computed in setBitmap.
     */
    float finalScale = 1;

    OnSelectInterface listener;
    /**
     * Bounds that Img treats as the screen in setPos and whose center is the default position in
     * load; they change only through setWidth and setHeight.
     */
    public float myWidth;
    public float myHeight;

    /**
     * Scratch landmark points for the face being processed; each per-face pass nulls and rereads
     * them, and an add* method skips its sticker when a point it needs is null. leftEye and
     * leftLips are filled from the FACE_RIGHT_* landmark types, rightEye and rightLips from
     * FACE_LEFT_*.
     */
    private PointF rightEye;
    private PointF leftEye = null;
    private PointF nose;
    private PointF rightLips, leftLips;
    /**
     * Null until detection reports; then every detected face, cut down by handleDetectedFaces to
     * at most the one nearest the center.
     */
    private ArrayList<BaseFace> mFaces;
    /**
     * Face-relative landmark proportions that getLandmarkPosition falls back on when a face lacks
     * a landmark of the requested type.
     */
    private Map<Integer, PointF> mPreviousProportions = new HashMap<>();
    /**
     * Photo scaled to fit the view. Detection runs on this bitmap, so landmark coordinates are in
     * its pixel space and need deltaX and deltaY added to land on the view.
     */
    private Bitmap mBitmap;

    static float imageHeight, imageWidth;

    EditorActivity editorActivity;

    Paint mPaint = new Paint();

    public Context context;

    /**
     * Values stored in Img.resourceType to tell sticker slots apart; setBitmapByType and the
     * *ByType methods match on them.
     */
    public final static int TYPE_EYES = 1;
    public final static int TYPE_HEAD = 2;
    public final static int TYPE_NOSE = 3;
    public final static int TYPE_LIPS = 4;

    /**
     * Static, so the selection flag is shared by every instance.
     */
    public static boolean isImageSelected;

    /**
     * Set by every constructor and cleared by handleDetectedFaces after its one run.
     */
    boolean facesPending;

    boolean canTouch = true;
    boolean toast = true;

    int deltaX;
    int deltaY;
    /**
     * Landmark distance in whole pixels last measured by addEyes or addLips.
     */
    int distace;

    private int resID;

    public void initTouchPointPaint() {
        linePaintTouchPointCircle = new Paint();
        linePaintTouchPointCircle.setColor(Color.RED);
        linePaintTouchPointCircle.setStrokeWidth(5);
        linePaintTouchPointCircle.setStyle(Paint.Style.STROKE);
        linePaintTouchPointCircle.setAntiAlias(true);
    }

    /**
     * Needed for the progress bar in setBitmap; while it is null the bar is simply not touched.
     */
    public void setEditorActivity(EditorActivity editorActivity) {
        this.editorActivity = editorActivity;
    }

    /**
     * Chains into the two- and three-argument constructors, so setScale and initTouchPointPaint
     * run more than once; both only overwrite fields with the same values.
     */
    public StickersArea(Context context) {
        this(context, null);
        this.context = context;
        initTouchPointPaint();
        facesPending = true;
    }

    public void setListener(OnSelectInterface listener) {
        this.listener = listener;
    }

    /**
     * Estimates the diagonal in inches as the pixel diagonal over densityDpi and enlarges the
     * density factor on big screens. A 1080x1920 screen at 480 dpi has a diagonal of about 2203
     * pixels, about 4.6 inches, so scale stays at the density; above 6 inches it is 1.5 times the
     * density and above 9 inches twice.
     */
    public void setScale() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        double x = Math.sqrt(dm.widthPixels * dm.widthPixels + dm.heightPixels * dm.heightPixels);
        double screenInches = x / dm.densityDpi;

        scale = dm.density;
        if (screenInches > 9)
            scale = dm.density * 2;
        else if (screenInches > 6)
            scale = (float) (dm.density * 1.5);

        // Integer division comes before the subtraction: a 1080-pixel-wide screen gives 108 - 10 =
        // 98.
        SCREEN_MARGIN = (dm.widthPixels / 10) - 10;
    }

    /**
     * Told the id and resourceType of each image that becomes selected, and (-1, -1) by
     * nothingSelected.
     */
    public interface OnSelectInterface {
        public void onSelectImage(int id, int resourceType);
    }

    public StickersArea(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
        setScale();
        initTouchPointPaint();
        facesPending = true;
    }

    public StickersArea(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setScale();
        initTouchPointPaint();
        facesPending = true;
    }

    public void loadImages(int[] resourceIDs) {
    }

    /**
     * Recycles every image's bitmaps and the view bitmap, then drops the list; afterwards images
     * is null, which onDraw, unloadImages, removeLastImage and removeAllImages check for.
     */
    public void clearWorkArea() {
        unloadImages();
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        images.clear();
        images = null;
        System.gc();
    }

    public void setWidth(float w) {
        myWidth = w;
    }

    public void setHeight(float h) {
        myHeight = h;
    }

    public int getNumOfImages() {
        return images.size();
    }

    public boolean noImages() {
        return images.size() == 0;
    }

    public Img getImage(int i) {
        return images.get(i);
    }

    /**
     * Swaps in newImage without unloading the old one; the caller gets the old image back and owns
     * its bitmaps.
     */
    public Img changeImageAt(int i, Img newImage) {
        Img oldImage = images.get(i);
        images.set(i, newImage);
        return oldImage;
    }

    /**
     * Recycles each image's bitmaps but leaves the images in the list; with their drawable gone
     * they draw nothing.
     */
    public void unloadImages() {
        if (images != null) {
            int numOfImages = images.size();
            for (int i = 0; i < numOfImages; i++) {
                images.get(i).unload();
            }
        }
    }

    /**
     * The view must already have a nonzero size, because the fit scale is taken from getWidth and
     * getHeight. The static sticker bitmaps are dropped first so the new photo's stickers are
     * decoded afresh in the detection callback.
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        stickerEyes = null;
        stickerNose = null;
        stickerHead = null;
        stickerLips = null;

        new AsyncHelper(new IOnAsyncTaskListener() {
            @Override
            public void onStart() {
                // The progress bar is touched only while the activity is alive; the same check
                // guards hiding it later.
                if (editorActivity != null && !editorActivity.isFinishing()) {
                    editorActivity.progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void inProgress() {
                // The smaller ratio fits the photo inside the view keeping its aspect: a 3000x4000
                // photo in a 1080x1920 view gives 0.36 and 0.48, so 0.36 and a 1080x1440 mBitmap.
                float scaleWidth = ((float) getWidth()) / bitmap.getWidth();
                float scaleHeight = ((float) getHeight()) / bitmap.getHeight();
                finalScale = Math.min(scaleWidth, scaleHeight);
                mBitmap = Bitmap.createScaledBitmap(bitmap,
                        (int) (bitmap.getWidth() * finalScale),
                        (int) (bitmap.getHeight() * finalScale),
                        true);

                if (mBitmap != null)
                    Log.i("LiveStickersLog", "mBitmap ready");
                else
                    Log.i("LiveStickersLog", "mBitmap null");


                // Detection takes two steps: the engine reports ready first, and only then are
                // faces detected on mBitmap.
                FaceDetectHelper mFaceDetectHelper = new FaceDetectHelper();
                mFaceDetectHelper.setEngine(new FaceDetectEngine(getContext(), new IEngineReady() {
                    @Override
                    public void engineReady() {
                        Log.i("LiveStickersLog", "engineReady");
                        mFaceDetectHelper.detectFaces(mBitmap, new IFaceListener() {
                            @Override
                            public void onFacesDetected(ArrayList<BaseFace> faces) {
                                Log.i("LiveStickersLog", "onFacesDetected");
                                // A new list is built so the later clear in handleDetectedFaces
                                // works on this view's own list, not the one the detector passed
                                // in.
                                mFaces = new ArrayList<>();
                                mFaces.addAll(faces);
                                // This only decodes the stickers; images are added by the first
                                // onDraw that sees mFaces.
                                prepareStickers();

                                // The UI work is posted to the main looper with a 200 ms delay;
                                // the invalidate triggers the onDraw that runs
                                // handleDetectedFaces.
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    Log.i("LiveStickersLog", "postDelayed");
                                    if (editorActivity != null && !editorActivity.isFinishing()) {
                                        editorActivity.progressBar.setVisibility(View.GONE);
                                    }
                                    invalidate();
                                }, 200);
                            }

                            @Override
                            public void onError() {
                                Log.i("LiveStickersLog", "onError");
                                // Handled as a picture without faces: the progress bar goes and
                                // the recognition-failed dialog shows.
                                onFacesDetected(new ArrayList<>());
                            }
                        });
                        // This view detects once per picture, so the engine is released after it.
                        mFaceDetectHelper.release();
                    }

                    @Override
                    public void engineDisconnected() {
                    }
                }));

            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Decodes the sticker chosen by each Constants index into its static field and records its
     * aspect ratio; no image is added here.
     */
    private void prepareStickers() {
        setStickerEyes(Constants.INDEX_EYES);
        setStickerNose(Constants.INDEX_NOSE);
        setStickerHead(Constants.INDEX_HEAD);
        setStickerLips(Constants.INDEX_LIPS);
    }

    /**
     * Replaces the bitmap of the first image whose type and face index match, keeping its
     * position, scale, angle and box, so a sticker of other proportions is stretched into the old
     * box. Each image's characteristic must be an Integer face index here. Returns false when no
     * image matches, so the caller adds one instead.
     */
    private boolean setBitmapByType(int resourceType, Bitmap val, int characteristic) {
        for (int i = 0; i < images.size(); i++) {
            if ((images.get(i).resourceType == resourceType)
                    && (((Integer) images.get(i).characteristic).intValue() == characteristic)) {
                images.get(i).b = val;
                images.get(i).drawable = new BitmapDrawable(getResources(), val);
                invalidate();
                return true;
            }
        }
        return false;
    }

    /**
     * Looks the drawable up by the name eyes_ plus id and decodes it at a requested 500x500 size;
     * the aspect ratio is only updated when decoding gives a bitmap, otherwise the previous ratio
     * stays.
     */
    public void setStickerEyes(int id) {
        resID = getResources().getIdentifier("eyes_" + id, "drawable", getContext().getPackageName());
        stickerEyes = ImageHelper.decodeSampledBitmapFromResource(getResources(), resID, 500, 500);
        if (stickerEyes != null) {
            float width = stickerEyes.getWidth();
            float height = stickerEyes.getHeight();
            aspectEyes = width / height;
        }
    }

    /**
     * With faces, for each face with landmarks it rereads the landmark points and decodes the new
     * eyes sticker, then swaps it into that face's existing eyes image or, if none exists, places
     * a new one from the landmarks. Without faces it swaps into the eyes image for index 0 or adds
     * one at the view center with scale 1 and angle 0.
     */
    public void changeStickerEyes(int id) {
        if (mFaces != null && mFaces.size() > 0) {
            for (int i = 0; i < mFaces.size(); i++) {
                BaseFace face = mFaces.get(i);
                leftEye = null;
                rightEye = null;
                nose = null;
                leftLips = null;
                rightLips = null;

                if (face.getLandmark() != null) {
                    leftEye = getLandmarkPosition(face, BaseFaceLandmarkType.FACE_RIGHT_EYE);
                    rightEye = getLandmarkPosition(face, BaseFaceLandmarkType.FACE_LEFT_EYE);
                    nose = getLandmarkPosition(face, BaseFaceLandmarkType.FACE_NOSE_BASE);
                    leftLips = getLandmarkPosition(face, BaseFaceLandmarkType.FACE_RIGHT_MOUTH);
                    rightLips = getLandmarkPosition(face, BaseFaceLandmarkType.FACE_LEFT_MOUTH);

                    resID = getResources().getIdentifier("eyes_" + id, "drawable", getContext().getPackageName());
                    stickerEyes = ImageHelper.decodeSampledBitmapFromResource(getResources(), resID, 500, 500);
                    if (!setBitmapByType(TYPE_EYES, stickerEyes, i)) {
                        if (stickerEyes != null) {
                            float width = stickerEyes.getWidth();
                            float height = stickerEyes.getHeight();
                            aspectEyes = width / height;
                            addEyes(i);
                        }
                    }

                    invalidate();
                }
            }
        } else {
            resID = getResources().getIdentifier("eyes_" + id, "drawable", getContext().getPackageName());
            stickerEyes = ImageHelper.decodeSampledBitmapFromResource(getResources(), resID, 500, 500);
            if (!setBitmapByType(TYPE_EYES, stickerEyes, 0)) {
                restartLastValues();
                lookAtLastValues = true;

                lastX = getWidth() / 2;
                lastY = getHeight() / 2;
                addImage(stickerEyes, TYPE_EYES, 0);
            }
        }
    }

    /**
     * Decodes nose_ plus id as setStickerEyes does, updating aspectNose only on success.
     */
    public void setStickerNose(int id) {
        resID = getResources().getIdentifier("nose_" + id, "drawable", getContext().getPackageName());
        stickerNose = ImageHelper.decodeSampledBitmapFromResource(getResources(), resID, 500, 500);

        if (stickerNose != null) {
            float width = stickerNose.getWidth();
            float height = stickerNose.getHeight();
            aspectNose = width / height;
        }
    }

    /**
     * Same flow as changeStickerEyes, for the nose slot and the nose_ drawables.
     */
    public void changeStickerNose(int id) {
        if (mFaces != null && mFaces.size() > 0) {
            for (int i = 0; i < mFaces.size(); i++) {
                BaseFace face = mFaces.get(i);

                leftEye = null;
                rightEye = null;
                nose = null;
                leftLips = null;
                rightLips = null;

                if (face.getLandmark() != null) {
                    leftEye = getLandmarkPosition(face, BaseFaceLandmarkType.FACE_RIGHT_EYE);
                    rightEye = getLandmarkPosition(face, BaseFaceLandmarkType.FACE_LEFT_EYE);
                    nose = getLandmarkPosition(face, BaseFaceLandmarkType.FACE_NOSE_BASE);
                    leftLips = getLandmarkPosition(face, BaseFaceLandmarkType.FACE_RIGHT_MOUTH);
                    rightLips = getLandmarkPosition(face, BaseFaceLandmarkType.FACE_LEFT_MOUTH);

                    resID = getResources().getIdentifier("nose_" + id, "drawable", getContext().getPackageName());
                    stickerNose = ImageHelper.decodeSampledBitmapFromResource(getResources(), resID, 500, 500);
                    if (!setBitmapByType(TYPE_NOSE, stickerNose, i)) {
                        if (stickerNose != null) {
                            float width = stickerNose.getWidth();
                            float height = stickerNose.getHeight();
                            aspectNose = width / height;
                            addNose(i);
                        }
                    }

                    invalidate();
                }
            }
        } else {
            resID = getResources().getIdentifier("nose_" + id, "drawable", getContext().getPackageName());
            stickerNose = ImageHelper.decodeSampledBitmapFromResource(getResources(), resID, 500, 500);
            if (!setBitmapByType(TYPE_NOSE, stickerNose, 0)) {
                restartLastValues();
                lookAtLastValues = true;
                lastX = getWidth() / 2;
                lastY = getHeight() / 2;
                addImage(stickerNose, TYPE_NOSE, 0);
            }
        }
    }

    /**
     * Decodes head_ plus id as setStickerEyes does, updating aspectHead only on success.
     */
    public void setStickerHead(int id) {
        resID = getResources().getIdentifier("head_" + id, "drawable", getContext().getPackageName());
        stickerHead = ImageHelper.decodeSampledBitmapFromResource(getResources(), resID, 500, 500);

        if (stickerHead != null) {
            float width = stickerHead.getWidth();
            float height = stickerHead.getHeight();
            aspectHead = width / height;
        }
    }

    /**
     * Same flow as changeStickerEyes, for the head slot and the head_ drawables.
     */
    public void changeStickerHead(int id) {
        if (mFaces != null && mFaces.size() > 0) {
            for (int i = 0; i < mFaces.size(); i++) {
                BaseFace face = mFaces.get(i);

                leftEye = null;
                rightEye = null;
                nose = null;
                leftLips = null;
                rightLips = null;

                if (face.getLandmark() != null) {
                    leftEye = getLandmarkPosition(face, BaseFaceLandmarkType.FACE_RIGHT_EYE);
                    rightEye = getLandmarkPosition(face, BaseFaceLandmarkType.FACE_LEFT_EYE);
                    nose = getLandmarkPosition(face, BaseFaceLandmarkType.FACE_NOSE_BASE);
                    leftLips = getLandmarkPosition(face, BaseFaceLandmarkType.FACE_RIGHT_MOUTH);
                    rightLips = getLandmarkPosition(face, BaseFaceLandmarkType.FACE_LEFT_MOUTH);

                    resID = getResources().getIdentifier("head_" + id, "drawable", getContext().getPackageName());
                    stickerHead = ImageHelper.decodeSampledBitmapFromResource(getResources(), resID, 500, 500);
                    if (!setBitmapByType(TYPE_HEAD, stickerHead, i)) {
                        if (stickerHead != null) {
                            float width = stickerHead.getWidth();
                            float height = stickerHead.getHeight();
                            aspectHead = width / height;
                            addHead(i);
                        }
                    }
                    invalidate();
                }
            }
        } else {
            resID = getResources().getIdentifier("head_" + id, "drawable", getContext().getPackageName());
            stickerHead = ImageHelper.decodeSampledBitmapFromResource(getResources(), resID, 500, 500);
            if (!setBitmapByType(TYPE_HEAD, stickerHead, 0)) {
                restartLastValues();
                lookAtLastValues = true;
                lastX = getWidth() / 2;
                lastY = getHeight() / 2;
                addImage(stickerHead, TYPE_HEAD, 0);
            }
        }
    }

    /**
     * Decodes mouth_ plus id as setStickerEyes does, updating aspectLips only on success.
     */
    public void setStickerLips(int id) {
        resID = getResources().getIdentifier("mouth_" + id, "drawable", getContext().getPackageName());
        stickerLips = ImageHelper.decodeSampledBitmapFromResource(getResources(), resID, 500, 500);
        if (stickerLips != null) {
            float width = stickerLips.getWidth();
            float height = stickerLips.getHeight();
            aspectLips = width / height;
        }
    }

    /**
     * Same flow as changeStickerEyes, for the lips slot; the drawables are named mouth_ plus id.
     */
    public void changeStickerLips(int id) {
        if (mFaces != null && mFaces.size() > 0) {
            for (int i = 0; i < mFaces.size(); i++) {
                BaseFace face = mFaces.get(i);

                leftEye = null;
                rightEye = null;
                nose = null;
                leftLips = null;
                rightLips = null;

                if (face.getLandmark() != null) {
                    leftEye = getLandmarkPosition(face, BaseFaceLandmarkType.FACE_RIGHT_EYE);
                    rightEye = getLandmarkPosition(face, BaseFaceLandmarkType.FACE_LEFT_EYE);
                    nose = getLandmarkPosition(face, BaseFaceLandmarkType.FACE_NOSE_BASE);
                    leftLips = getLandmarkPosition(face, BaseFaceLandmarkType.FACE_RIGHT_MOUTH);
                    rightLips = getLandmarkPosition(face, BaseFaceLandmarkType.FACE_LEFT_MOUTH);

                    resID = getResources().getIdentifier("mouth_" + id, "drawable", getContext().getPackageName());
                    stickerLips = ImageHelper.decodeSampledBitmapFromResource(getResources(), resID, 500, 500);
                    if (!setBitmapByType(TYPE_LIPS, stickerLips, i)) {
                        if (stickerLips != null) {
                            float width = stickerLips.getWidth();
                            float height = stickerLips.getHeight();
                            aspectLips = width / height;

                            addLips(i);
                        }
                    }
                    invalidate();
                }
            }
        } else {
            resID = getResources().getIdentifier("mouth_" + id, "drawable", getContext().getPackageName());
            stickerLips = ImageHelper.decodeSampledBitmapFromResource(getResources(), resID, 500, 500);
            if (!setBitmapByType(TYPE_LIPS, stickerLips, 0)) {
                restartLastValues();
                lookAtLastValues = true;
                lastX = getWidth() / 2;
                lastY = getHeight() / 2;
                addImage(stickerLips, TYPE_LIPS, 0);
            }
        }
    }

    /**
     * Returns the first landmark of the given type. A face without landmarks, rect, width or
     * height gives null even when the landmark exists. If the type is missing, a stored
     * face-relative proportion is mapped onto this face's box: left 100, width 200 and proportion
     * 0.3 give x = 160; with no stored proportion the result is null.
     */
    private PointF getLandmarkPosition(BaseFace face, BaseFaceLandmarkType type) {
        if (face.getLandmark() == null || face.getFaceRect() == null || face.getWidth() == null || face.getHeight() == null) {
            return null;
        }

        for (BaseFaceLandmark landmark : face.getLandmark()) {
            if (landmark.getType() == type) {
                return landmark.getPosition();
            }

        }

        PointF prevProportion = mPreviousProportions.get(type);
        if (prevProportion == null) {
            return null;
        }

        float x = face.getFaceRect().left + prevProportion.x * face.getWidth();
        float y = face.getFaceRect().top + prevProportion.y * face.getHeight();

        return new PointF(x, y);
    }

    /**
     * Sizes the sticker so the eye gap is 26% of its width: eyes 104 px apart give a 400-px-wide
     * sticker, and with aspectEyes 2 a height of 200; against a 500x250 bitmap both lastScaleX and
     * lastScaleY are 0.8. The placement then goes through addImage and Img.setPos, whose limits
     * apply.
     */
    private void addEyes(int face_number) {
        if (stickerEyes != null && rightEye != null && leftEye != null) {
            restartLastValues();
            lookAtLastValues = true;

            float mwidth = distance(leftEye.x, leftEye.y, rightEye.x, rightEye.y);
            distace = (int) mwidth;
            int width = (int) (mwidth / 0.26f);
            int height = (int) (width / aspectEyes);

            lastX = (leftEye.x + rightEye.x) / 2 + deltaX;
            // The 0.97 scales the summed y before halving, so the center moves up by 3% of the
            // eyes' y in photo coordinates: eyes at y 500 give 485, before deltaY.
            lastY = (rightEye.y + leftEye.y) * 0.97f / 2 + deltaY;
            // calcRotationAngleInDegrees returns radians, and a further quarter turn is added. For
            // a level pair where rightEye lies 200 px left of leftEye, atan2 gives pi, the method
            // returns 3pi/2 and lastAngle becomes 2pi, a full turn.
            lastAngle = (float) (calcRotationAngleInDegrees(leftEye, rightEye) + Math.PI / 2);
            lastScaleX = (float) width / (float) stickerEyes.getWidth();
            lastScaleY = (float) height / (float) stickerEyes.getHeight();
            addImage(stickerEyes, TYPE_EYES, face_number);
        }
    }

    /**
     * Centers the nose sticker on the nose landmark and scales it evenly so its width matches the
     * face width: a 300-px face and a 500-px bitmap give 0.6 on both axes, so aspectNose plays no
     * part. The angle follows the eyes only when both were found, otherwise it stays 0 from
     * restartLastValues.
     */
    private void addNose(int face_number) {
        if (stickerNose != null && nose != null) {
            restartLastValues();
            BaseFace face = mFaces.get(face_number);
            if (face.getWidth() != null) {
                lookAtLastValues = true;

                lastX = (nose.x + nose.x) / 2 + deltaX;
                lastY = (nose.y + nose.y) / 2 + deltaY;

                lastScaleX = (float) face.getWidth() / (float) stickerNose.getWidth();
                lastScaleY = (float) face.getWidth() / (float) stickerNose.getWidth();

                if (leftEye != null && rightEye != null) {
                    lastAngle = (float) (calcRotationAngleInDegrees(leftEye, rightEye) + Math.PI / 2);
                }
                addImage(stickerNose, TYPE_NOSE, face_number);
            }
        }
    }

    /**
     * Sizes the sticker so the mouth-corner distance is 36% of its width: corners 90 px apart give
     * about 250 px, and with aspectLips 2.5 about 100 px of height.
     */
    private void addLips(int face_number) {
        if (stickerLips != null && rightLips != null && leftLips != null) {
            restartLastValues();
            lookAtLastValues = true;

            float mwidth = distance(leftLips.x, leftLips.y, rightLips.x, rightLips.y);
            distace = (int) mwidth;
            int width = (int) (mwidth / 0.36f);
            int height = (int) (width / aspectLips);
            lastAngle = (float) (calcRotationAngleInDegrees(leftLips, rightLips) + Math.PI / 2);
            lastScaleX = (float) width / (float) stickerLips.getWidth();
            lastScaleY = (float) height / (float) stickerLips.getHeight();

            lastX = (leftLips.x + rightLips.x) / 2 + deltaX;
            // The center is pushed below the midpoint of the corners by 29.5% of the sticker
            // height, about 29 px for a 100-px-high sticker.
            lastY = (leftLips.y + rightLips.y) / 2 + deltaY + height * 0.295f;
            addImage(stickerLips, TYPE_LIPS, face_number);
        }
    }

    /**
     * Scales the head sticker to 1.6 times the face width (face width / 0.625) and puts its bottom
     * edge on the line one third down the face box. A face at left 100, top 200, 250 wide and 300
     * high gives centerX 225 and that line at 300; a 400x400 sticker then has its center at y 100,
     * before the offsets.
     */
    private void addHead(int face_number) {
        if (stickerHead == null) {
            return;
        }

        BaseFace face = mFaces.get(face_number);
        if (face.getFaceRect() == null || face.getWidth() == null || face.getHeight() == null) {
            return;
        }

        restartLastValues();

        lookAtLastValues = true;
        float centerX = face.getFaceRect().left + face.getWidth() / 2;
        float centerY = face.getFaceRect().top + face.getHeight() / 3;

        float maxX = face.getFaceRect().left + face.getWidth();
        float maxY = face.getFaceRect().top + face.getHeight();

        int width = (int) (face.getWidth() / 0.625f);
        int height = (int) (width / aspectHead);

        lastX = centerX + deltaX;
        lastY = centerY - height / 2 + deltaY;

        if (leftEye != null && rightEye != null) {
            lastAngle = (float) (calcRotationAngleInDegrees(leftEye, rightEye) + Math.PI / 2);
        }
        lastScaleX = (float) width / (float) stickerHead.getWidth();
        lastScaleY = (float) height / (float) stickerHead.getHeight();

        addImage(stickerHead, TYPE_HEAD, face_number);
    }

    /**
     * Rereads the landmark points of one face and adds its stickers in the order eyes, nose, head,
     * lips, so the lips are drawn over the head and the head over the eyes and nose. mFaces must
     * be set and face_number in range; each add* skips itself when its landmarks or bitmap are
     * missing.
     */
    public void addStickersForFace(int face_number) {
        BaseFace face = mFaces.get(face_number);
        leftEye = null;
        rightEye = null;
        nose = null;
        leftLips = null;
        rightLips = null;
        if (face.getLandmark() != null) {
            leftEye = getLandmarkPosition(face, BaseFaceLandmarkType.FACE_RIGHT_EYE);
            rightEye = getLandmarkPosition(face, BaseFaceLandmarkType.FACE_LEFT_EYE);
            nose = getLandmarkPosition(face, BaseFaceLandmarkType.FACE_NOSE_BASE);
            leftLips = getLandmarkPosition(face, BaseFaceLandmarkType.FACE_RIGHT_MOUTH);
            rightLips = getLandmarkPosition(face, BaseFaceLandmarkType.FACE_LEFT_MOUTH);

            addEyes(face_number);
            addNose(face_number);
            addHead(face_number);
            addLips(face_number);
            // Clearing the flag keeps a later Img.load elsewhere from picking up the last
            // sticker's placement.
            lookAtLastValues = false;
        }
    }

    /**
     * Neutral placement of origin, scale 1 and angle 0; the add* methods start from it so values
     * from an earlier sticker do not carry over.
     */
    private void restartLastValues() {
        lastX = 0;
        lastY = 0;
        lastScaleX = 1;
        lastScaleY = 1;
        lastAngle = 0;
    }

    /**
     * Despite the name, returns radians in [0, 2pi): the angle of the vector from centerPt to
     * targetPt plus a quarter turn, wrapped into range. A target 10 px straight above gives -pi/2
     * + pi/2 = 0; one 10 px to the right gives pi/2.
     */
    public float calcRotationAngleInDegrees(PointF centerPt, PointF targetPt) {
        float theta = (float) (Math.atan2(
                targetPt.y - centerPt.y,
                targetPt.x - centerPt.x));
        theta = (float) (theta + Math.PI / 2);
        if (theta < 0) {
            theta = (float) (theta + 2 * Math.PI);
        }
        return theta;
    }

    /**
     * Euclidean distance truncated to whole pixels.
     */
    private int distance(float x0, float y0, float x1, float y1) {
        return (int) Math.sqrt((float) Math.pow(x0 - x1, 2) + (float) Math.pow(y0 - y1, 2));
    }


    /**
     * Scale that would fit mBitmap into the canvas; as mBitmap was already fitted to the view,
     * this is about 1 when the canvas matches the view.
     */
    public double getFitScale(Canvas canvas) {


        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();

        int bmWidth = mBitmap.getWidth();
        int bmHeight = mBitmap.getHeight();

        double scale = Math.min((double) canvasWidth / (double) bmWidth,
                (double) canvasHeight / (double) bmHeight);

        Rect destRect = new Rect(0, 0, (int) (bmWidth * scale), (int) (bmHeight * scale));

        return scale;
    }

    /**
     * Returns null for an empty list. With the photo center at (500, 400), a face centered at
     * (450, 380) scores 50 + 20 = 70 and beats one at (520, 300), which scores 20 + 100 = 120.
     */
    private BaseFace getCenterFace() {
        BaseFace targetFace = null;
        for (int i = 0; i < mFaces.size(); i++) {
            BaseFace face = mFaces.get(i);
            if (targetFace == null) {
                targetFace = face;
            } else {
                if (face == null || face.getFaceRect() == null || targetFace.getFaceRect() == null || face.getWidth() == null || face.getHeight() == null || targetFace.getHeight() == null || targetFace.getWidth() == null) {
                    continue;
                }

                float faceCenterX = face.getFaceRect().left + face.getWidth() / 2;
                float faceCenterY = face.getFaceRect().top + face.getHeight() / 2;


                float targetFaceCenterX = targetFace.getFaceRect().left + targetFace.getWidth() / 2;
                float targetFaceCenterY = targetFace.getFaceRect().top + targetFace.getHeight() / 2;


                float imageCenterX = mBitmap.getWidth() / 2f;
                float imageCenterY = mBitmap.getHeight() / 2f;

                // Faces are compared by the sum of the horizontal and vertical distances from
                // their centers to the center of the picture they were found in. A tie keeps the
                // earlier face. The first face is taken without the null checks that the other
                // faces get.
                float distanceToCheck = 0;
                distanceToCheck += Math.abs(faceCenterX - imageCenterX);
                distanceToCheck += Math.abs(faceCenterY - imageCenterY);

                float distanceToCompare = 0;
                distanceToCompare += Math.abs(targetFaceCenterX - imageCenterX);
                distanceToCompare += Math.abs(targetFaceCenterY - imageCenterY);

                if (distanceToCheck < distanceToCompare) {
                    targetFace = face;
                }
            }
        }
        return targetFace;
    }

    private void handleDetectedFaces(Canvas canvas, double scale) {
        // This runs once per view: the constructors set facesPending and the end of this block
        // clears it. Only the face chosen by getCenterFace is kept, so afterwards mFaces holds at
        // most one face and the changeSticker* loops see only that face.
        if (facesPending == true) {
            BaseFace targetFace = getCenterFace();

            mFaces.clear();
            if (targetFace != null) {
                mFaces.add(targetFace);
            }

            for (int i = 0; i < mFaces.size(); i++) {
                addStickersForFace(i);
            }

            if (mFaces.size() == 0) {
                {
                    // context is cast to Activity, so this view must be built with an Activity
                    // context for the dialog to show.
                    Activity activity = (Activity) context;
                    String message = context.getString(R.string.recoqnitionFailed);

                    CustomDialogOk customDialog = new CustomDialogOk(activity, message);
                    customDialog.show();
                }

            }
            facesPending = false;
        }
    }

    /**
     * Draws in three layers: the centered photo; then, on the first draw after detection, the
     * stickers for the central face are added; last, every image in list order.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mBitmap != null) {
            // This is the offset that centers the photo in the view. For example, a 1080x1920
            // canvas and a 1080x1440 mBitmap give deltaY 240. The add* methods add these offsets
            // to landmark coordinates, so they must be set before handleDetectedFaces runs below.
            deltaX = (int) ((canvas.getWidth() - mBitmap.getWidth()) * 0.5f);
            deltaY = (int) ((canvas.getHeight() - mBitmap.getHeight()) * 0.5f);

            canvas.drawBitmap(mBitmap, deltaX, deltaY, mPaint);
        }

        if (mBitmap != null && mFaces != null) {
            double scale = getFitScale(canvas);
            handleDetectedFaces(canvas, scale);
        }

        if (images != null) {
            int numImages = images.size();
            for (int i = 0; i < numImages; i++) {
                images.get(i).draw(canvas);
            }
        }

    }

    // Cycle through the UI modes when the trackball is clicked
    public void trackballClicked() {
        // (UIMode + 1) % 3 moves 1 to 2, 2 to 0 and 0 to 1. Mode 0 sets neither flag, so gestures
        // scale both axes together without rotating; mode 2 scales each axis separately without
        // rotating; mode 1 scales evenly and rotates.
        UIMode = (UIMode + 1) % (UI_MODE_ANISOTROPIC_SCALE + 1);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touch handling is delegated; the controller calls back into the
        // MultiTouchObjectCanvas methods below.
        return multiTouchController.onTouchEvent(event);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs only while the static firstCanvasInit is true, so the bitmap keeps the first size
        // seen and is not rebuilt on later size changes.
        if (firstCanvasInit) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(bitmap);

            firstCanvasInit = false;
        }
    }

    // --------------------------------------------------------------------
    // ----------------- Multi-Touch methods ------------------------------
    // --------------------------------------------------------------------

    @Override
    public Img getDraggableObjectAtPoint(MultiTouchController.PointInfo touchPoint) {

        // Walks from the topmost image down and returns the first whose non-transparent pixels lie
        // under the touch, so clear parts of a sticker let touches reach the one below; null when
        // none is hit.
        int numImages = images.size();
        float x = touchPoint.getX();
        float y = touchPoint.getY();

        for (int i = numImages - 1; i >= 0; i--) {

            Img im = images.get(i);

            if (im.containsPoint(x, y)) {
                return im;
            }
        }
        return null;
    }

    public boolean isImageSelected() {
        return isImageSelected;
    }

    /**
     * Finds the image by currentImageId; null when nothing is selected or that image was removed.
     */
    public Img getSelectedImage() {
        for (Img image : images) {
            if (image.id == currentImageId) {
                return image;
            }
        }
        return null;
    }

    /**
     * Selects the topmost image, notifies the listener and copies its state into the last* values.
     * Removing and re-adding the last element leaves the order unchanged.
     */
    public Img selectLastImage() {
        int position = images.size() - 1;

        if (position >= 0) {
            Img im = images.get(position);

            currentImageId = im.id;
            if (listener != null) {
                listener.onSelectImage(currentImageId, im.resourceType);
            }
            images.remove(im);
            images.add(im); // bring the selected image to the top

            lastX = im.getCenterX();
            lastY = im.getCenterY();
            lastScaleX = im.getScaleX();
            lastScaleY = im.getScaleY();
            lastAngle = im.getAngle();
            isImageSelected = true;
            return im;
        } else {
            return null;
        }
    }

    /**
     * Selects the topmost image of the given type and moves it to the end of the list, so it is
     * drawn and hit-tested first; returns null, leaving the selection as it was, when no image has
     * that type.
     */
    public Img selectLastImageByType(int resourceType) {
        for (int position = images.size() - 1; position >= 0; position--) {
            Img im = images.get(position);

            if (im.resourceType == resourceType) {
                currentImageId = im.id;
                if (listener != null) {
                    listener.onSelectImage(currentImageId, im.resourceType);
                }

                images.remove(im);
                images.add(im); // bring the selected image to the top

                lastX = im.getCenterX();
                lastY = im.getCenterY();
                lastScaleX = im.getScaleX();
                lastScaleY = im.getScaleY();
                lastAngle = im.getAngle();
                isImageSelected = true;
                return im;
            }
        }

        return null;
    }


    /**
     * Called for a touch on img, which is null when the touch hit nothing; a null img leaves the
     * current selection as it is. A hit image goes to the top and its state becomes the last*
     * values that setPos falls back to.
     */
    @Override
    public void selectObject(Img img, MultiTouchController.PointInfo touchPoint) {
        currTouchPoint.set(touchPoint);

        if (img != null) {
            currentImageId = img.id;
            if (listener != null) {
                listener.onSelectImage(currentImageId, img.resourceType);
            }
            images.remove(img);
            images.add(img); // bring the selected image to the top

            lastX = img.getCenterX();
            lastY = img.getCenterY();
            lastScaleX = img.getScaleX();
            lastScaleY = img.getScaleY();
            lastAngle = img.getAngle();
            isImageSelected = true;
        }

        invalidate();
    }

    public Img getLastImage() {
        if (images.size() > 0) {
            return images.get(images.size() - 1);
        }
        return null;
    }

    /**
     * Topmost image of the type, without selecting it or changing the order.
     */
    public Img getLastImageByType(int resourceType) {
        for (int position = images.size() - 1; position >= 0; position--) {
            if (images.get(position).resourceType == resourceType) {
                return images.get(position);
            }
        }

        return null;
    }

    /**
     * Unloads before removing, which recycles the image's bitmap, possibly one of the shared
     * static stickers.
     */
    public void removeLastImage() {
        if (images != null && images.size() > 0) {
            images.get(images.size() - 1).unload();
            images.remove(images.size() - 1);
            invalidate();
        }
    }

    /**
     * Matches by identity from the top down and removes only the first match; it does not
     * invalidate, so the caller must redraw.
     */
    public void removeImage(Img image) {
        int position;

        for (position = images.size() - 1; position >= 0; position--) {
            if (images.get(position) == image) {
                images.get(position).unload();
                images.remove(position);
                return;
            }
        }
    }

    /**
     * Unloads and removes every image, from the topmost down.
     */
    public void removeAllImages() {
        int position;

        if (images != null) {
            // Walking from the end keeps the indices still to visit valid while elements are
            // removed.
            for (position = images.size() - 1; position >= 0; position--) {
                images.get(position).unload();
                images.remove(position);
            }
        }
    }

    /**
     * Removes the topmost image of the type and redraws. Lips images are removed without unload,
     * so their bitmap is not recycled here; other types are unloaded first, which can recycle the
     * shared static sticker.
     */
    public void removeLastImageByType(int resourceType) {
        for (int position = images.size() - 1; position >= 0; position--) {
            if (images.get(position).resourceType == resourceType) {
                if (resourceType != TYPE_LIPS) {
                    images.get(position).unload();
                }
                images.remove(position);
                invalidate();
                return;
            }
        }

    }

    @Override
    public void getPositionAndScale(Img img, MultiTouchController.PositionAndScale objPosAndScaleOut) {
        // Reports center, mean and per-axis scales and angle, with flags derived from UIMode that
        // tell the controller which of these a gesture may change.
        objPosAndScaleOut.set(
                img.getCenterX(),
                img.getCenterY(),
                (UIMode & UI_MODE_ANISOTROPIC_SCALE) == 0,
                (img.getScaleX() + img.getScaleY()) / 2,
                (UIMode & UI_MODE_ANISOTROPIC_SCALE) != 0,
                img.getScaleX(), // note:従来のサイズを基準とした相対値。 絶対値が欲しいときはgetWidth(),getHeightをつかう事
                img.getScaleY(),
                (UIMode & UI_MODE_ROTATE) != 0,
                img.getAngle());
    }

    /**
     * Applies a gesture through Img.setPos and redraws only when it was accepted; a rejected move
     * has already been reverted to the last* values.
     */
    @Override
    public boolean setPositionAndScale(Img img, MultiTouchController.PositionAndScale newImgPosAndScale, MultiTouchController.PointInfo touchPoint) {
        boolean ok;
        currTouchPoint.set(touchPoint);
        ok = img.setPos(newImgPosAndScale);
        if (ok)
            invalidate();
        return ok;
    }


    /**
     * Adds an image decoded from a drawable resource, which Img.load sizes to cover the face box
     * scaled by dist. The new image has resourceType 0 and the BaseFace as characteristic.
     */
    public void addImage(int id, float dist, BaseFace face) {
        this.images.add(new Img(++nextImageID, "", id, context.getResources(), face, dist));
        int position = this.images.size() - 1;
        this.images.get(position).load(context.getResources());

        invalidate();
    }


    /**
     * Adds an image decoded from a drawable resource at the density-based size, placed from the
     * last* values when lookAtLastValues is set or else at the center of myWidth by myHeight.
     */
    public void addImage(int id, int resourceType, Object characteristic) {
        this.images.add(new Img(++nextImageID, "", id, context.getResources(), resourceType, characteristic));
        int position = this.images.size() - 1;
        this.images.get(position).load(context.getResources());

        invalidate();
    }

    /**
     * Adds an image that holds the given bitmap itself, with no decoding, so it shares that Bitmap
     * with the caller; resourceId 0 marks this form. Always returns true.
     */
    public boolean addImage(Bitmap bitmap, int resourceType, Object characteristic) {
        this.images.add(new Img(++nextImageID, bitmap, 0, context.getResources(), resourceType, characteristic));
        int position = this.images.size() - 1;
        this.images.get(position).load(bitmap);

        invalidate();
        return true;
    }

    /**
     * Adds an image decoded from a file path; resourceId -1 marks file images.
     */
    public void addImage(String fileName, int resourceType, Object characteristic) {
        this.images.add(new Img(++nextImageID, fileName, -1, context.getResources(), resourceType, characteristic));
        int position = this.images.size() - 1;
        this.images.get(position).load(fileName);

        invalidate();
    }

    /**
     * Removes the image with the selected id, if any, and clears the selection; when none matches,
     * nothing changes.
     */
    public void removeSelected() {
        for (int position = 0; position < images.size(); ++position) {
            if (currentImageId == images.get(position).id) {
                images.get(position).unload();
                images.remove(position);
                nothingSelected();
                break;
            }
        }
    }

    @Override
    public void nothingSelected() {
        // Clears the selection and tells the listener with (-1, -1).
        currentImageId = -1;
        if (listener != null) {
            listener.onSelectImage(-1, -1);
        }
        isImageSelected = false;
        invalidate();
    }

    /**
     * Inner, non-static class: each image reads the view's scale, myWidth, myHeight, UIMode,
     * firstInit and lookAtLastValues and writes its last* values. Its state is a center, per-axis
     * scales, an angle in radians and the unrotated box minX..maxX from the last accepted setPos;
     * draw rotates that box about its center.
     */
    public class Img {
        private int id;
        private int resourceId;
        public int displayWidth;
        public int displayHeight;
        public String path;
        public Bitmap nativeBitmap;
        public Bitmap b;
        /**
         * Each load overload does its work only once; later calls return without change.
         */
        private boolean firstLoad;
        public int resourceType;
        /**
         * Intrinsic drawable size, set by load; setPos multiplies it by the scales to get the box.
         */
        public int width;
        public int height;
        public float centerX;
        public float centerY;
        public float scaleX;
        public float scaleY;
        public int filterPosition;
        /**
         * Face index as an Integer for sticker images, the BaseFace for the face form; unload sets
         * it to null.
         */
        public Object characteristic;
        public boolean flipX, flipY;
        public Matrix mMatrix = new Matrix();

        public boolean isFlipY() {
            return flipY;
        }

        public boolean isFlipX() {
            return flipX;
        }

        public float angle;
        public float minX;
        public float minY;
        public float maxX;
        public float maxY;

        public Img(int id, Bitmap b, int resourceId, Resources resources, int resourceType, Object characteristic) {
            this.firstLoad = true;

            this.filterPosition = 38;
            this.mMatrix = new Matrix();
            this.flipX = false;
            this.flipY = false;
            this.nativeBitmap = null;
            this.id = id;
            this.b = b;
            this.resourceId = resourceId;
            this.resourceType = resourceType;
            this.characteristic = characteristic;
            getMetrics(resources);
        }

        public Img(int id, String fileName, int resourceId, Resources resources, int resourceType, Object characteristic) {
            this.firstLoad = true;

            this.filterPosition = 38;
            this.mMatrix = new Matrix();
            this.flipX = false;
            this.flipY = false;
            this.nativeBitmap = null;
            this.id = id;
            this.path = fileName;
            this.resourceId = resourceId;
            this.resourceType = resourceType;
            this.characteristic = characteristic;
            getMetrics(resources);
        }

        /**
         * Face form, used by addImage(int, float, BaseFace): face and dist let load(Resources) fit
         * the sticker to the face box, and resourceType stays 0.
         */
        public Img(int id, String fileName, int resourceId, Resources resources, BaseFace face, float dist) {
            this.firstLoad = true;

            nativeBitmap = null;
            this.filterPosition = -1;

            this.id = id;
            this.path = fileName;
            this.resourceId = resourceId;
            this.characteristic = face;

            this.face = face;
            myScale = dist;
            getMetrics(resources);
        }

        /**
         * Fills displayWidth and displayHeight for the current orientation: with 1080x1920 metrics
         * in landscape the width is 1920 and the height 1080, in portrait the reverse.
         */
        private void getMetrics(Resources resources) {
            DisplayMetrics metrics = resources.getDisplayMetrics();

            displayWidth = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.max(metrics.widthPixels, metrics.heightPixels) : Math.min(metrics.widthPixels, metrics.heightPixels);
            displayHeight = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.min(metrics.widthPixels, metrics.heightPixels) : Math.max(metrics.widthPixels, metrics.heightPixels);
        }

        public Drawable drawable;
        BaseFace face;
        /**
         * Factor applied to face-box coordinates in load(Resources), passed in as dist.
         */
        float myScale;

        /**
         * Decodes a resource id above 0 at about 250 times the view's density factor, otherwise
         * the file at path at about 125 times; with scale 3 that requests 750 or 375 px, the +
         * 0.5f rounding to the nearest pixel. Those lines use the view's scale, since the local
         * scale below is declared after them.
         */
        public void load(Resources resources) {
            if (firstLoad) {
                getMetrics(resources);

                if (resourceId > 0) {
                    b = ImageHelper.decodeSampledBitmapFromResource(resources, resourceId, (int) ((250 * scale) + 0.5f), (int) ((250 * scale) + 0.5f));
                    if (path != null) {
                        b = ExifUtil.rotateBitmap(path, b);
                    }
                } else {
                    b = ImageHelper.decodeSampledBitmapFromFile(path, (int) ((125 * scale) + 0.5f), (int) ((125 * scale) + 0.5f));
                    if (path != null) {
                        b = ExifUtil.rotateBitmap(path, b);
                    }


                }

                drawable = new BitmapDrawable(getResources(), b);
                width = drawable.getIntrinsicWidth();
                height = drawable.getIntrinsicHeight();
                float myX = myWidth / 2;
                float myY = myHeight / 2;

                float scale = 1.0f;

                // With a face, the sticker covers the face box scaled by myScale: a 200x300 box
                // over a 100x100 drawable gives ratios 2 and 3, so scale 3, centered on the box.
                if (face != null && face.getFaceRect() != null && face.getWidth() != null && face.getHeight() != null) {

                    float min_x = face.getFaceRect().left * myScale;
                    float min_y = face.getFaceRect().top * myScale;

                    float max_x = (face.getFaceRect().left + face.getWidth()) * myScale;
                    float max_y = (face.getFaceRect().top + face.getHeight()) * myScale;

                    float myScaleX = (max_x - min_x) / width;
                    float myScaleY = (max_y - min_y) / height;
                    scale = Math.max(myScaleX, myScaleY);

                    myX = (min_x + max_x) / 2;
                    myY = (min_y + max_y) / 2;
                }


                firstLoad = false;
                // Three placements: with firstInit and the flag, the last center with this scale
                // and angle 0; with the flag alone, every last value; otherwise the default or
                // face center with this scale. The flag is cleared after use so the next image
                // does not inherit it.
                if (firstInit && lookAtLastValues) {
                    setPos(lastX, lastY, scale, scale, 0);
                    lookAtLastValues = false;
                } else if (lookAtLastValues) {
                    setPos(lastX, lastY, lastScaleX, lastScaleY, lastAngle);
                    lookAtLastValues = false;
                } else {
                    setPos(myX, myY, scale, scale, 0);
                }

            }

        }

        /**
         * Uses the given bitmap as it is; placement comes from the last values when the flag is
         * set, else the center of myWidth by myHeight at scale 1.
         */
        public void load(Bitmap bitmap) {
            if (firstLoad) {
                this.b = bitmap;
                drawable = new BitmapDrawable(getResources(), b);

                width = drawable.getIntrinsicWidth();
                height = drawable.getIntrinsicHeight();

                float myX = myWidth / 2;
                float myY = myHeight / 2;
                firstLoad = false;
                if (lookAtLastValues) {
                    setPos(lastX, lastY, lastScaleX, lastScaleY, lastAngle);
                    lookAtLastValues = false;
                } else {
                    setPos(myX, myY, 1, 1, 0);
                }

            }

        }

        /**
         * Decodes the file at about 125 times the density factor; unlike load(Resources), it does
         * not pass the bitmap through ExifUtil.
         */
        public void load(String fileName) {

            if (firstLoad) {

                b = ImageHelper.decodeSampledBitmapFromFile(fileName, (int) ((125 * scale) + 0.5f), (int) ((125 * scale) + 0.5f));

                drawable = new BitmapDrawable(getResources(), b);

                width = drawable.getIntrinsicWidth();
                height = drawable.getIntrinsicHeight();
                float myX = myWidth / 2;
                float myY = myHeight / 2;
                firstLoad = false;
                if (lookAtLastValues) {
                    setPos(lastX, lastY, lastScaleX, lastScaleY, lastAngle);
                    lookAtLastValues = false;
                } else {
                    setPos(myX, myY, 1, 1, 0);
                }
            }
        }

        /**
         * Recycles both bitmaps. When b came from a static sticker field, that shared bitmap is
         * recycled too.
         */
        public void unload() {
            drawable = null;
            if (b != null) {
                b.recycle();
                b = null;
            }
            if (nativeBitmap != null) {
                nativeBitmap.recycle();
                nativeBitmap = null;
            }

            characteristic = null;
            System.gc();
        }

        /**
         * In anisotropic mode each axis takes its own gesture scale, otherwise both take the
         * single uniform scale.
         */
        public boolean setPos(MultiTouchController.PositionAndScale newPosAndScale) {
            return setPos(
                    newPosAndScale.getXOff(),
                    newPosAndScale.getYOff(),
                    (UIMode & UI_MODE_ANISOTROPIC_SCALE) != 0 ? newPosAndScale.getScaleX() : newPosAndScale.getScale(),
                    (UIMode & UI_MODE_ANISOTROPIC_SCALE) != 0 ? newPosAndScale.getScaleY() : newPosAndScale.getScale(),
                    newPosAndScale.getAngle());
        }

        /**
         * Computes the box from half the intrinsic size times each scale: width 500, scaleX 0.8
         * and center 540 give 340..740. Unless firstInit, a move is rejected and the image reset
         * to the shared last* values when less than SCREEN_MARGIN of the box would stay on screen
         * or a scale leaves 0.1..4; the box keeps its old bounds then.
         */
        public boolean setPos(float centerX, float centerY, float scaleX, float scaleY, float angle) {

            float ws = (this.width / 2) * scaleX;
            float hs = (this.height / 2) * scaleY;
            float mMinX = centerX - ws;
            float mMinY = centerY - hs;
            float mMaxX = centerX + ws;
            float mMaxY = centerY + hs;

            float screenWidth = myWidth;
            float screenHeight = myHeight;

            // With screenWidth 1080 and margin 98, a box starting at x 990 lies past 982 and is
            // rejected.
            if (!firstInit && (
                    (mMinX > screenWidth - SCREEN_MARGIN) ||
                            (mMaxX < SCREEN_MARGIN) ||
                            (mMinY > screenHeight - SCREEN_MARGIN) ||
                            (mMaxY < SCREEN_MARGIN))
            ) {
                this.centerX = lastX;
                this.centerY = lastY;
                this.scaleX = lastScaleX;
                this.scaleY = lastScaleY;
                this.angle = lastAngle;
                return false;
            }
            if (scaleX > 4 && !firstInit || scaleY > 4 && !firstInit || scaleX < 0.1 && !firstInit || scaleY < 0.1 && !firstInit) {
                this.centerX = lastX;
                this.centerY = lastY;
                this.scaleX = lastScaleX;
                this.scaleY = lastScaleY;
                this.angle = lastAngle;
                return false;
            }

            // Accepted values become the new last* values, which the next rejected move falls back
            // to, for this or any other image.
            lastX = centerX;
            lastY = centerY;

            lastScaleX = scaleX;
            lastScaleY = scaleY;
            lastAngle = angle;

            this.centerX = centerX;
            this.centerY = centerY;
            // Only the stored scaleX and scaleY are clamped to 0.1..3; the box and last* values
            // above use the scales as passed.
            this.scaleX = scaleX > 3 ? 3 : scaleX;
            this.scaleY = scaleY > 3 ? 3 : scaleY;

            this.scaleX = this.scaleX < 0.1F ? 0.1F : this.scaleX;
            this.scaleY = this.scaleY < 0.1F ? 0.1F : this.scaleY;

            this.angle = angle;

            this.minX = mMinX;
            this.minY = mMinY;
            this.maxX = mMaxX;
            this.maxY = mMaxY;

            return true;
        }


        /**
         * Undoes the sticker's rotation on the touch point by mapping it through the inverse of a
         * rotation about the box center, then tests it against the unrotated box. Copying keeps
         * the caller's array unchanged.
         */
        public boolean pointInRotatedRect(float[] mpoint, RectF mrect, float mdegrees) {

            Matrix mmatrix = new Matrix();
            float[] mpoints = Arrays.copyOf(mpoint, 2);


            mmatrix.setRotate(mdegrees, mrect.centerX(), mrect.centerY());
            Matrix inverse = new Matrix();

            if (!mmatrix.invert(inverse))
                return false;
            else inverse.mapPoints(mpoints);

            return inclusiveContains(mrect, mpoints[0], mpoints[1]);
        }


        /**
         * Tests the box with its edges included, then maps the point to a bitmap pixel by dividing
         * its offset from the box corner by the scale, and counts a hit only where that pixel's
         * alpha is above 0. With left 340, x 540 and scaleX 0.8 the column is 250.
         */
        public boolean inclusiveContains(RectF rect, float x, float y) {


            if (x > rect.right || x < rect.left ||
                    y > rect.bottom || y < rect.top) return false;


            int mx = (int) ((x - rect.left) / scaleX);
            int my = (int) ((y - rect.top) / (scaleY));

            int pix = b.getPixel(mx, my);
            int alpha = (pix >>> 24) & 0xff;

            if (alpha > 0)
                return true;

            return false;

        }

        public boolean containsPoint(float x, float y) {

            float[] point = {x, y};
            // Converts the stored radians to the degrees Matrix expects: an angle of pi/2 gives
            // 90.
            float degrees = (float) ((angle * 180) / Math.PI);

            RectF mrect = new RectF(minX, minY, maxX, maxY);

            if (pointInRotatedRect(point, mrect, degrees))
                return true;
            else return false;
        }

        /**
         * Sets the drawable to the unrotated box and rotates the canvas about the box center by
         * the angle in degrees; save and restore keep the rotation from reaching the next image. A
         * null drawable, as after unload, is only logged.
         */
        public void draw(Canvas canvas) {
            if (drawable != null) {
                canvas.save();

                float px = (maxX + minX) / 2.0f;
                float py = (maxY + minY) / 2.0f;

                drawable.setBounds((int) minX, (int) minY, (int) maxX, (int) maxY);

                canvas.translate(px, py);
                canvas.rotate(180 * angle / (float) Math.PI);
                canvas.translate(-px, -py);

                drawable.draw(canvas);
                canvas.restore();
            } else {
                Log.v("testLog", "drawable null");
            }
        }

        public Drawable getDrawable() {
            return drawable;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public float getCenterX() {
            return centerX;
        }

        public float getCenterY() {
            return centerY;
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

        /**
         * The box getters return the unrotated bounds from the last accepted setPos.
         */
        public float getMinX() {
            return minX;
        }

        public float getMaxX() {
            return maxX;
        }

        public float getMinY() {
            return minY;
        }

        public float getMaxY() {
            return maxY;
        }

    }

}
