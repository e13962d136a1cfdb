/*
 * Runs a live camera screen that draws face stickers over the detected face and hands a captured
 * photo to EditorActivity. Sticker choice lives in static Constants fields: MODE picks the
 * category (head, eyes, nose or lips), an INDEX field per category picks the sticker, and COUNT
 * fields give how many exist. Camera start and permission handling feed the preview, whose
 * callbacks report camera info, then face added, update and remove, in which the FaceGraphic is
 * built, positioned and attached to the overlay. Buttons, overlay gestures and the volume-down key
 * change stickers or trigger a capture, and captureFinish copies the bitmap and opens the editor.
 */
package com.zallalin.live.stickers;

import static com.bribeno.FaceConstantsKt.CAMERA_BACK;
import static com.bribeno.FaceConstantsKt.CAMERA_FRONT;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import com.bribeno.BaseCameraPreview;
import com.bribeno.FaceGraphic;
import com.bribeno.GraphicOverlay;
import com.bribeno.models.BaseFace;
import com.bribeno.models.BaseFaceLandmark;
import com.bribeno.models.BaseFaceLandmarkType;
import com.selvotia.camera.CameraPreview;
import com.library.ads.AdsHelper;
import com.zallalin.live.stickers.helpers.Constants;

import java.io.IOException;
import java.util.HashMap;
import java.util.Random;

public class CameraActivity extends MasterActivity implements GraphicOverlay.IGraphicOverlayInterface , BaseCameraPreview.BaseCameraPreviewListener , View.OnClickListener {
    private CameraPreview mPreview;
    private GraphicOverlay mGraphicOverlay;
    private FaceGraphic mFaceGraphic;
    private ImageView back , cameraSwap ,capture , nextBtn , prevBtn , nosesBtn , eyes , heads , lips;

    boolean lockChanges;
    boolean pictureTaken = false;


    /**
     * Request code sent with the camera permission request and matched in
     * onRequestPermissionsResult to tell this request apart from others.
     */
    private static final int RC_HANDLE_CAMERA_PERM = 2;
    /**
     * Lets the volume-down key take a picture once; it is cleared on the first press and nothing
     * in this class sets it back to true.
     */
    boolean enableVolumeDown = true;

    /**
     * Each landmark's last seen position as a fraction of the face rectangle's width and height,
     * used to place landmarks missing from a later frame; nothing in this class clears it, so
     * values carry over between faces.
     */
    private final HashMap<BaseFaceLandmarkType, PointF> mPreviousProportions = new HashMap<>();

    private void findViews(){
        mPreview = findViewById(R.id.preview);
        mGraphicOverlay = findViewById(R.id.faceOverlay);
        // Sizes the overlay from the application's WIDTH and HEIGHT values.
        mGraphicOverlay.width = UIApplication.WIDTH;
        mGraphicOverlay.height = UIApplication.HEIGHT;
        back = findViewById(R.id.back);
        cameraSwap = findViewById(R.id.cameraSwap);
        capture = findViewById(R.id.capture);
        nextBtn = findViewById(R.id.next_btn);
        prevBtn = findViewById(R.id.prev_btn);
        nosesBtn = findViewById(R.id.noses_btn);
        eyes = findViewById(R.id.eyes_btn);
        heads = findViewById(R.id.heads_btn);
        lips = findViewById(R.id.lips_btn);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_camera);
        findViews();
        mGraphicOverlay.setListener(this);
        mPreview.setListener(this);
        // Only creates the camera when permission is already held; otherwise creation waits for
        // onRequestPermissionsResult, and onResume starts the preview.
        initCamera();
        initClickListeners();
        setDrawable();

    }

    /**
     * Shows a category button only when that category has more than one sticker, since with one or
     * none there is nothing to switch; hidden buttons also never become the starting mode in
     * onFirstInit.
     */
    private void setDrawable(){
        if(Constants.COUNT_HEAD > 1) {
            heads.setImageResource(getRes("head_btn"));
        }else{
            heads.setVisibility(View.GONE);
        }

        if(Constants.COUNT_EYES > 1){
            eyes.setImageResource(getRes("eyes_btn"));
        }else{
            eyes.setVisibility(View.GONE);
        }

        if(Constants.COUNT_NOSE > 1){
            nosesBtn.setImageResource(getRes("noses_btn"));
        }else{
            nosesBtn.setVisibility(View.GONE);
        }

        if(Constants.COUNT_LIPS > 1) {
            lips.setImageResource(getRes("lips_btn"));
        }else{
            lips.setVisibility(View.GONE);
        }

    }



    private void initCamera(){
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);


        if (rc != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
            return;
        }else{
            mPreview.createCamera(getApplicationContext());
        }

    }




    @Override
    protected void onFirstInit() {
        super.onFirstInit();
        clearAllModes();
        // Picks the first category, in the order head, eyes, nose, lips, that has more than one
        // sticker; if none does, MODE keeps its previous value and all four buttons stay dimmed.
        if(Constants.COUNT_HEAD > 1) {
            Constants.MODE = Constants.HEAD;
            heads.setAlpha(1.0f);
        }else if(Constants.COUNT_EYES > 1){
            Constants.MODE = Constants.EYES;
            eyes.setAlpha(1.0f);
        }else if(Constants.COUNT_NOSE > 1){
            Constants.MODE = Constants.NOSE;
            nosesBtn.setAlpha(1.0f);
        }else if(Constants.COUNT_LIPS > 1){
            Constants.MODE = Constants.LIPS;
            lips.setAlpha(1.0f);
        }
    }

    private void takePicture(){
        mPreview.onTakePictureClicked();
    }

    private void initClickListeners(){
        back.setOnClickListener(v->{ onBackPressed(); });
        capture.setOnClickListener(v->takePicture());
        cameraSwap.setOnClickListener((View v) -> swapCameras());
        prevBtn.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        eyes.setOnClickListener(this);
        nosesBtn.setOnClickListener(this);
        heads.setOnClickListener(this);
        lips.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
            switch (v.getId()){
                case R.id.prev_btn:
                    changeStickerByIndex(-1);
                    // Random.nextInt(100) draws 0 to 99, so a frequency of 30 shows the
                    // interstitial on 30 of every 100 draws, and only when the ad is already
                    // loaded.
                    if(getResources().getInteger(R.integer.clickInterstitialFrequency)>(new Random()).nextInt(100)
                            && AdsHelper.Companion.getInstance().isAdLoaded("clickInterstitial")){
                        AdsHelper.Companion.getInstance().showAd("clickInterstitial" , null);
                    }
                    break;
                case R.id.next_btn:
                    changeStickerByIndex(1);
                    if(getResources().getInteger(R.integer.clickInterstitialFrequency)>(new Random()).nextInt(100)
                            && AdsHelper.Companion.getInstance().isAdLoaded("clickInterstitial")){
                        AdsHelper.Companion.getInstance().showAd("clickInterstitial" , null);
                    }
                    break;
                case R.id.eyes_btn:
                    clearAllModes();
                    Constants.MODE = Constants.EYES;
                    eyes.setAlpha(1.0f);
                    break;
                case R.id.heads_btn:
                    clearAllModes();
                    Constants.MODE = Constants.HEAD;
                    heads.setAlpha(1.0f);
                    break;
                case R.id.lips_btn:
                    clearAllModes();
                    Constants.MODE = Constants.LIPS;
                    lips.setAlpha(1.0f);
                    break;
                case R.id.noses_btn:
                    clearAllModes();
                    Constants.MODE = Constants.NOSE;
                    nosesBtn.setAlpha(1.0f);
                    break;

            }
    }

    /**
     * Dims every category button to half alpha; callers then raise the selected one to full alpha,
     * so exactly one looks active.
     */
    private void clearAllModes(){
        eyes.setAlpha(0.5f);
        nosesBtn.setAlpha(0.5f);
        heads.setAlpha(0.5f);
        lips.setAlpha(0.5f);
    }


    /**
     * Moves the active category's index by step and wraps it into 0..COUNT-1, then applies the
     * sticker. For example, with COUNT_HEAD 5, index 0 and step -1 gives -1, wrapped to 4; index 4
     * and step 1 gives 5, wrapped to 0. Does nothing before a face has been added, because
     * mFaceGraphic is still null.
     */
    private void changeStickerByIndex(int step){
        if(mFaceGraphic != null) {
            switch (Constants.MODE) {
                case Constants.HEAD:
                    Constants.INDEX_HEAD += step;

                    if (Constants.INDEX_HEAD < 0){
                        Constants.INDEX_HEAD=Constants.COUNT_HEAD - 1 ;
                    }
                    if (Constants.INDEX_HEAD >= Constants.COUNT_HEAD){
                        Constants.INDEX_HEAD = 0;
                    }

                    mFaceGraphic.setStickerHead(this, Constants.INDEX_HEAD);
                    break;
                case Constants.NOSE:
                    Constants.INDEX_NOSE += step;

                    if (Constants.INDEX_NOSE < 0){
                        Constants.INDEX_NOSE=Constants.COUNT_NOSE - 1 ;
                    }
                    if (Constants.INDEX_NOSE >= Constants.COUNT_NOSE){
                        Constants.INDEX_NOSE = 0;
                    }

                    mFaceGraphic.setStickerNose(this,Constants.INDEX_NOSE);
                    break;
                case Constants.EYES:
                    Constants.INDEX_EYES += step;

                    if (Constants.INDEX_EYES < 0){
                        Constants.INDEX_EYES=Constants.COUNT_EYES - 1 ;
                    }
                    if (Constants.INDEX_EYES >= Constants.COUNT_EYES){
                        Constants.INDEX_EYES = 0;
                    }

                    mFaceGraphic.setStickerEyes(this,Constants.INDEX_EYES);
                    break;
                case Constants.LIPS:
                    Constants.INDEX_LIPS += step;

                    if (Constants.INDEX_LIPS < 0){
                        Constants.INDEX_LIPS=Constants.COUNT_LIPS - 1 ;
                    }
                    if (Constants.INDEX_LIPS >= Constants.COUNT_LIPS){
                        Constants.INDEX_LIPS = 0;
                    }

                    mFaceGraphic.setStickerLips(this,Constants.INDEX_LIPS);
                    break;
            }
        }

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The first press takes a picture; later presses are ignored while enableVolumeDown stays
        // false.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {

            if (enableVolumeDown) {
                enableVolumeDown = false;
                mPreview.onTakePictureClicked();
                lockChanges = true;
            }

        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();

        }
        // Returns true for every key, so volume up and other keys are consumed here and skip the
        // default handling.
        return true;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void requestCameraPermission() {
        Log.w("FACE", "Camera permission is not granted. Requesting permission");
        final String[] permissions = new String[]{Manifest.permission.CAMERA};
        // Also after one denial: the system still asks again, and a second denial is explained.
        ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
    }

    @Override
    public void onResume() {
        super.onResume();
        startCameraSource();

    }


    @Override
    public void onPause() {
        super.onPause();
        mPreview.stop();
        pictureTaken = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPreview != null) {
            mPreview.release();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty grantResults array means the request was interrupted, and it is handled like a
        // denial.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
           mPreview.createCamera(getApplicationContext());
        }else{
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The only choice in the dialog closes the screen and stops overlay callbacks
                    // to this activity.
                    finish();
                    removeMeFromObserver();
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("")
                    .setMessage(R.string.no_camera_permission)
                    .setPositiveButton(R.string.ok, listener);
            builder.show();
        }

    }

    private void swapCameras(){
        // Toggles between the front and the back camera
        if(Constants.CURRENT_CAMERA != CAMERA_FRONT){
            Constants.CURRENT_CAMERA = CAMERA_FRONT;
        }else{
            Constants.CURRENT_CAMERA = CAMERA_BACK;
        }

        // The old camera is stopped and released before the new type is set and created, then
        // started again so the preview resumes on the other camera.
        mPreview.stop();
        mPreview.release();
        mPreview.setCameraType(Constants.CURRENT_CAMERA);
        mPreview.createCamera(getApplicationContext());
        startCameraSource();

    }



    /**
     * If start fails with IOException the preview is released, leaving no camera running until a
     * later swap or resume.
     */
    private void startCameraSource() {
        try {
            mPreview.start();
        } catch (IOException e) {
            Log.e("FACE", "Unable to start camera source.", e);
            mPreview.release();
        }
    }

    /**
     * Detaches this activity from the overlay's callbacks; both exit paths that call finish() call
     * it first.
     */
    public void removeMeFromObserver(){
       mGraphicOverlay.removeFromObserver(this);
    }

    @Override
    public void capture() {
        lockChanges = true;
        takePicture();
    }

    /**
     * The overlay's left swipe moves to the next sticker, its right swipe to the previous one.
     */
    @Override
    public void swapToLeft() {
        changeStickerByIndex(1);
    }

    @Override
    public void swapToRight() {
        changeStickerByIndex(-1);
    }

    @Override
    public void captureFinish(Bitmap bitmap) {
        // Bitmap.copy with true makes a separate mutable bitmap, which is stored on the Constants
        // instance for EditorActivity to read after this screen finishes.
        Constants.getInstance().captureBitmap = bitmap.copy(bitmap.getConfig(), true);
        blinkAndOpenNextActivity();
    }

    public void blinkAndOpenNextActivity() {
        // With CycleInterpolator(1) the alpha runs one sine cycle over 100 ms, dipping toward 0.5
        // and ending back at 1, which gives a flash before leaving.
        ObjectAnimator animator = ObjectAnimator.ofFloat(mPreview, View.ALPHA, 1f, .5f);
        animator.setInterpolator(new CycleInterpolator(1));
        animator.setDuration(100);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Waits 150 ms after the flash on the main thread, then opens the editor, detaches
                // from the overlay and finishes this activity.
                new Handler(Looper.getMainLooper()).postDelayed(()-> {
                    Intent intent = new Intent(CameraActivity.this, EditorActivity.class);
                    startActivity(intent);
                    removeMeFromObserver();
                    finish();
                }, 150);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    @Override
    public void onCameraInfoReady(int imageWidth, int imageHeight, int facing) {
        // Passes the new frame size and facing to the overlay and clears it so graphics drawn for
        // the previous camera setup are not kept.
        if (mGraphicOverlay != null) {
            mGraphicOverlay.setCameraInfo(imageWidth, imageHeight, facing);
           mGraphicOverlay.clear();
        }
    }

    @Override
    public void onFaceUpdate(BaseFace face) {
        mGraphicOverlay.add(mFaceGraphic);
        updatePreviousProportions(face);
        PointF leftEye = getLandmarkPosition(face, BaseFaceLandmarkType.FACE_LEFT_EYE);
        PointF rightEye = getLandmarkPosition(face, BaseFaceLandmarkType.FACE_RIGHT_EYE);
        PointF noseBase = getLandmarkPosition(face, BaseFaceLandmarkType.FACE_NOSE_BASE);
        PointF leftMouth = getLandmarkPosition(face, BaseFaceLandmarkType.FACE_LEFT_MOUTH);
        PointF rightMouth = getLandmarkPosition(face, BaseFaceLandmarkType.FACE_RIGHT_MOUTH);

        mFaceGraphic.updateFace(face, leftEye, rightEye, noseBase, leftMouth, rightMouth);
    }

    @Override
    public void onFaceRemove() {
        mGraphicOverlay.remove(mFaceGraphic);
    }
    /**
     * Converts each landmark position into a fraction of the face rectangle. For example, with
     * rectangle left 100, top 200, width 200, height 250, a left eye at (160, 275) is stored as
     * (0.3, 0.3). Landmarks with a null position are skipped, and a null width or height ends the
     * loop at the first landmark that has a position.
     */
    private void updatePreviousProportions(BaseFace face) {
        if(face != null){
            if(face.getLandmark() != null && face.getFaceRect() != null){
                for (BaseFaceLandmark landmark : face.getLandmark()) {
                    if(landmark.getPosition() != null){
                        PointF position = landmark.getPosition();
                        if(face.getWidth() != null && face.getHeight() != null) {
                            float xProp = (position.x - face.getFaceRect().left) / face.getWidth();
                            float yProp = (position.y - face.getFaceRect().top) / face.getHeight();
                            mPreviousProportions.put(landmark.getType(), new PointF(xProp, yProp));
                        }else{
                            return;
                        }
                    }
                }
            }else{
                return;
            }
        }else{
            return;
        }

    }

    /**
     * A landmark of the requested type in the current frame is returned as is, even if its
     * position is null. Otherwise the stored fraction is scaled onto the current rectangle: (0.3,
     * 0.3) with left 120, top 210, width 180, height 240 gives (174, 282). Returns null when no
     * fraction is stored or the face size or rectangle is missing.
     */
    private PointF getLandmarkPosition(BaseFace face, BaseFaceLandmarkType landmarkId) {

        if (face.getLandmark() != null) {
            for (BaseFaceLandmark landmark : face.getLandmark()) {
                if (landmark.getType() == landmarkId) {
                    return landmark.getPosition();
                }
            }
        }

        PointF prop = mPreviousProportions.get(landmarkId);
        if (prop == null) {
            return null;
        }

        if(face.getWidth() != null && face.getHeight() != null && face.getFaceRect() != null) {
            float x = face.getFaceRect().left + prop.x * face.getWidth();
            float y = face.getFaceRect().top + prop.y * face.getHeight();
            return new PointF(x, y);
        }else{
           return null;
        }
    }

    @Override
    public void onFaceAdded() {


        // A new graphic is built for each added face, taking the overlay's scale factors, facing
        // and width as they are at this moment.
        mFaceGraphic = new FaceGraphic(getApplicationContext(), Constants.INDEX_HEAD, Constants.INDEX_NOSE , Constants.INDEX_LIPS);
        mFaceGraphic.setWidthScaleFactor(mGraphicOverlay.getWidthScaleFactor());
        mFaceGraphic.setHeightScaleFactor(mGraphicOverlay.getHeightScaleFactor());
        mFaceGraphic.setFaceing(mGraphicOverlay.getFacing());
        mFaceGraphic.setOverlayWidth(mGraphicOverlay.getWidth());
        if(mFaceGraphic != null){
            // Applies each category that has more than one sticker, so the chosen stickers stay.
            if(Constants.COUNT_HEAD > 1){
                mFaceGraphic.setStickerHead(this,Constants.INDEX_HEAD);
            }
            if(Constants.COUNT_EYES > 1){
                mFaceGraphic.setStickerEyes(this,Constants.INDEX_EYES);
            }
            if(Constants.COUNT_NOSE > 1){
                mFaceGraphic.setStickerNose(this,Constants.INDEX_NOSE);
            }
            if(Constants.COUNT_LIPS > 1){
                mFaceGraphic.setStickerLips(this,Constants.INDEX_LIPS);
            }

        }

    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }
}
