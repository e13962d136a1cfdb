/*
 * Tests the camera screen under Robolectric with native graphics, mostly by reading colours from
 * screenshots. Pictures.bounds returns the box of one sticker colour, or null when that colour is
 * absent. faceOnScreen maps the picture's face box into window coordinates so the two can be
 * compared. Some tests go through the start screen via openCamera, with the picture path passed in
 * the camera.picture property. Others build CameraActivity directly, or drive FaceGraphic,
 * GraphicOverlay, CameraPreview and the face tracker on their own. The tests read and change
 * static Constants fields, so Host.defaultStickers runs before each one.
 */
package com.zallalin.live.stickers;

import static com.zallalin.live.stickers.Host.answerPermissionRequest;
import static com.zallalin.live.stickers.Host.click;
import static com.zallalin.live.stickers.Host.idleFor;
import static com.zallalin.live.stickers.Host.openNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.bribeno.BaseCameraPreview;
import com.bribeno.FaceGraphic;
import com.bribeno.GraphicOverlay;
import com.bribeno.models.BaseFace;
import com.bribeno.models.BaseFaceLandmark;
import com.bribeno.models.BaseFaceLandmarkType;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.face.Face;
import com.selvotia.camera.CameraPreview;
import com.zallalin.live.stickers.helpers.Constants;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;

/** Live stickers on the camera picture, and the capture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {
    /**
     * Colours the assertions look for in screenshots. A sticker counts as drawn only where pixels
     * of its colour are found.
     */
    private static final int HEAD_1 = Color.RED;
    private static final int HEAD_2 = Color.rgb(255, 160, 0);
    private static final int EYES_1 = Color.BLUE;
    /** The face of the test pictures, left of the middle of a 240 x 320 picture. */
    private static final RectF FACE = new RectF(55, 120, 145, 250);

    @Before
    public void defaultStickers() {
        Host.defaultStickers();
    }

    @After
    public void forgetPicture() {
        System.clearProperty("camera.picture");
    }

    /** The camera screen, opened from the start screen with the camera allowed. */
    private CameraActivity openCamera(Bitmap picture) throws Exception {
        // PNG is lossless, so the picture's colours reach the screen unchanged for the pixel
        // checks.
        File file = Pictures.write(picture, Bitmap.CompressFormat.PNG);
        System.setProperty("camera.picture", file.getPath());
        // Granting CAMERA beforehand means no permission dialog interrupts the flow from the start
        // screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Twelve simulated seconds let the start screen finish loading before its camera button is
        // clicked.
        idleFor(12000);
        click(start.findViewById(R.id.cameraBtn));
        CameraActivity camera = openNext(start, CameraActivity.class).get();
        // The system creates the preview's surface, and the display draws the screen.
        BaseCameraPreview preview = camera.findViewById(R.id.preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview.getSurfaceView()).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Pictures.screenshot(camera.getWindow().getDecorView());
        idleFor(500);
        return camera;
    }

    /** What the display shows after two more frames (the face graphic sets its stickers every other frame). */
    private static Bitmap screen(CameraActivity camera) {
        // 17 ms is about one frame at 60 Hz. The first screenshot is discarded and only the second
        // is returned.
        idleFor(17);
        Pictures.screenshot(camera.getWindow().getDecorView());
        idleFor(17);
        return Pictures.screenshot(camera.getWindow().getDecorView());
    }

    /** The face of the picture on the screen, as the overlay maps it (mirrored for the front camera). */
    private static RectF faceOnScreen(CameraActivity camera) {
        GraphicOverlay overlay = camera.findViewById(R.id.faceOverlay);
        int[] at = new int[2];
        overlay.getLocationInWindow(at);
        float sx = overlay.getWidthScaleFactor();
        float sy = overlay.getHeightScaleFactor();
        // Facing 1 mirrors the box, so the face's right edge becomes its left. For example, with
        // an overlay 1080 wide and sx 4.5, FACE.right 145 gives 1080 - 652.5 = 427.5.
        float left = overlay.getFacing() == 1 ? overlay.getWidth() - FACE.right * sx : FACE.left * sx;
        return new RectF(at[0] + left, at[1] + FACE.top * sy, at[0] + left + FACE.width() * sx, at[1] + FACE.bottom * sy);
    }

    private static void swipe(View view, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        // Only DOWN and UP are sent, 100 ms apart and both at y 200, so the horizontal distance
        // alone decides the swipe. Going from 300 to 100 is 200 pixels to the left.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 200, 0));
    }

    @Test
    public void aTrackedFaceGetsTheChosenStickersWhichButtonsAndSwipesChange() throws Exception {
        CameraActivity camera = openCamera(Pictures.face(240, 320, FACE));

        // The head sticker stands on the upper third of the face, mirrored like the front camera.
        RectF face = faceOnScreen(camera);
        Rect head = Pictures.bounds(screen(camera), HEAD_1);
        assertNotNull(head);
        // The head's bottom edge must lie below the face top and no lower than a third of the face
        // height, with 2 pixels of slack for rounding.
        assertTrue(head.bottom <= face.top + face.height() / 3 + 2 && head.bottom > face.top);
        assertEquals(face.centerX(), head.exactCenterX(), 3);
        // The face centre lying right of the screen middle proves the mirroring, because FACE lies
        // left of the middle in the picture.
        assertTrue(face.centerX() > camera.getWindow().getDecorView().getWidth() / 2f);

        for (int id : new int[]{R.id.heads_btn, R.id.eyes_btn, R.id.noses_btn, R.id.lips_btn}) {
            assertTrue(camera.findViewById(id).isShown());
        }
        assertEquals(Constants.HEAD, Constants.MODE);
        // Full alpha marks the active category. The inactive buttons drop to 0.5, as the eyes
        // check below shows.
        assertEquals(1f, camera.findViewById(R.id.heads_btn).getAlpha(), 0f);

        click(camera.findViewById(R.id.next_btn));
        // Index 0 draws no head sticker. Next wraps from 2 to 0, and prev wraps from 0 back to 2.
        assertEquals(2, Constants.INDEX_HEAD);
        assertNotNull(Pictures.bounds(screen(camera), HEAD_2));
        click(camera.findViewById(R.id.next_btn));
        assertEquals(0, Constants.INDEX_HEAD);
        Bitmap noHead = screen(camera);
        assertNull(Pictures.bounds(noHead, HEAD_1));
        assertNull(Pictures.bounds(noHead, HEAD_2));
        click(camera.findViewById(R.id.prev_btn));
        assertEquals(2, Constants.INDEX_HEAD);

        // A swipe wider than a quarter of the overlay goes to the next (to the left) or previous one.
        View overlay = camera.findViewById(R.id.faceOverlay);
        // A 200-pixel move to the left counts as next, so index 2 wraps to 0. The move to the
        // right goes back to 2.
        swipe(overlay, 300, 100);
        assertEquals(0, Constants.INDEX_HEAD);
        swipe(overlay, 100, 300);
        assertEquals(2, Constants.INDEX_HEAD);
        // A 50-pixel move is too short to count, so the index stays at 2.
        swipe(overlay, 150, 100);
        assertEquals(2, Constants.INDEX_HEAD);

        click(camera.findViewById(R.id.eyes_btn));
        assertEquals(Constants.EYES, Constants.MODE);
        assertEquals(1f, camera.findViewById(R.id.eyes_btn).getAlpha(), 0f);
        assertEquals(0.5f, camera.findViewById(R.id.heads_btn).getAlpha(), 0f);
        click(camera.findViewById(R.id.next_btn));
        // The eyes index is kept apart from the heads index. Next in eyes mode sets INDEX_EYES to
        // 1, and the HEAD_2 sticker is still found after the face returns.
        assertEquals(1, Constants.INDEX_EYES);
        Rect eyes = Pictures.bounds(screen(camera), EYES_1);
        assertNotNull(eyes);
        // The eyes sticker's centre lies in the upper half of the face box.
        assertTrue(eyes.centerY() > face.top && eyes.centerY() < face.centerY());

        // The face is lost and found again: the chosen stickers stay on it.
        camera.onFaceRemove();
        // Calls the listener methods directly, in the order a lost and found face would produce
        // them.
        camera.onFaceAdded();
        Bitmap again = screen(camera);
        assertNotNull(Pictures.bounds(again, EYES_1));
        assertNotNull(Pictures.bounds(again, HEAD_2));
    }

    @Test
    public void theOverlayDrawsOnlyTheFaceNearestItsCentre() {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        GraphicOverlay overlay = camera.findViewById(R.id.faceOverlay);
        // x and y are the overlay's centre. One box sits in the top-left corner, and the other is
        // 40 x 40 and centred on x and y.
        float x = overlay.width / 2, y = overlay.height / 2;
        for (RectF box : new RectF[]{new RectF(0, 0, 40, 40), new RectF(x - 20, y - 20, x + 20, y + 20)}) {
            FaceGraphic graphic = new FaceGraphic(camera, 1, 0, 0);
            graphic.setWidthScaleFactor(1);
            graphic.setHeightScaleFactor(1);
            // Each face has only its right eye. That is still enough for a head sticker, as the
            // assertion below needs.
            graphic.updateFace(face(box, false), null, null, null, null, null);
            overlay.add(graphic);
        }
        Bitmap drawn = Bitmap.createBitmap((int) overlay.width, (int) overlay.height, Bitmap.Config.ARGB_8888);

        overlay.draw(new Canvas(drawn));

        // The HEAD_1 box can be centred on x only if the corner face is not drawn. Drawing it as
        // well would stretch the box toward 0 and pull its centre left.
        assertEquals(x, Pictures.bounds(drawn, HEAD_1).exactCenterX(), 2);
    }

    @Test
    public void swapTurnsToTheOtherCameraAndRestartsIt() throws Exception {
        CameraActivity camera = openCamera(Pictures.face(240, 320, FACE));
        // The starting camera is read first, so the test holds whichever camera opened. A swap
        // turns 1 into 2 and 2 into 1.
        int before = Constants.CURRENT_CAMERA;

        click(camera.findViewById(R.id.cameraSwap));
        // Draws a frame and idles, as openCamera does after the preview starts.
        Pictures.screenshot(camera.getWindow().getDecorView());
        idleFor(500);

        assertEquals(before == 1 ? 2 : 1, Constants.CURRENT_CAMERA);
        // The back camera is not mirrored: the face, and its head sticker, stay on the left.
        Rect head = Pictures.bounds(screen(camera), HEAD_1);
        assertNotNull(head);
        // Unmirrored, the head stays left of the screen middle, where FACE lies in the picture.
        assertTrue(head.exactCenterX() < camera.getWindow().getDecorView().getWidth() / 2f);
        assertEquals(faceOnScreen(camera).centerX(), head.exactCenterX(), 3);
    }

    @Test
    public void aPictureWithoutSkinGetsNoStickers() throws Exception {
        // A picture with no skin colour gives no tracked face, so no head sticker appears.
        CameraActivity camera = openCamera(Pictures.noFace(240, 320));

        assertNull(Pictures.bounds(screen(camera), HEAD_1));
    }

    @Test
    public void withoutTheCameraPermissionADialogExplainsOkClosesAndReopeningAsksAgain() {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();

        answerPermissionRequest(camera, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(camera.getString(R.string.no_camera_permission), shadowOf(dialog).getMessage().toString());
        // OK closes the dialog, after which the screen is finishing.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        assertTrue(camera.isFinishing());
        // Opened again after that denial, the screen asks again.
        shadowOf(camera.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // The rationale flag makes CAMERA read as denied once before, not denied for good. No
        // assertion follows, because answering the request is the check that the new screen asked
        // again.
        answerPermissionRequest(Robolectric.buildActivity(CameraActivity.class).setup().get(), PackageManager.PERMISSION_DENIED);
    }

    @Test
    public void captureKeepsTheMirroredPictureAndOpensTheEditor() throws Exception {
        Bitmap picture = Pictures.face(240, 320, FACE);
        CameraActivity camera = openCamera(picture);

        click(camera.findViewById(R.id.capture));
        // 300 ms let the capture's posted work finish before Constants is read.
        idleFor(300);

        Bitmap captured = Constants.getInstance().captureBitmap;
        assertEquals(240, captured.getWidth());
        assertEquals(320, captured.getHeight());
        // The front camera's picture is mirrored: the face is now right of the middle.
        assertTrue(Pictures.near(Pictures.SKIN, captured.getPixel(239 - 80, 185), 8));
        // Row 185 lies inside FACE, and column 80 lies inside its span of 55 to 145. After
        // mirroring, the skin shows at 239 - 80 = 159 and the background at 80, within a tolerance
        // of 8.
        assertTrue(Pictures.near(Pictures.BACKGROUND, captured.getPixel(80, 185), 8));
        assertEquals(EditorActivity.class.getName(),
                shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
        // Starting the editor also finishes the camera screen.
        assertTrue(camera.isFinishing());
    }

    @Test
    public void onlyTheFirstVolumeDownTakesAPicture() throws Exception {
        CameraActivity camera = openCamera(Pictures.face(240, 320, FACE));

        camera.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // The second press comes before the 300 ms idle, while the first capture is still pending.
        camera.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        idleFor(300);

        assertNotNull(Constants.getInstance().captureBitmap);
        Intent editor = shadowOf(camera).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        // A null second intent proves that the editor was started only once.
        assertNull(shadowOf(camera).getNextStartedActivity());
    }

    @Test
    public void aCategoryWithOneStickerOrNoneHasNoButton() throws Exception {
        // Set before the activity is built, so the screen sees a single nose sticker when it sets
        // up its buttons.
        Constants.COUNT_NOSE = 1;
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();

        assertEquals(View.GONE, camera.findViewById(R.id.noses_btn).getVisibility());
        // Lips keep their count from Host.defaultStickers, so their button stays visible.
        assertEquals(View.VISIBLE, camera.findViewById(R.id.lips_btn).getVisibility());
    }

    /** Records what the camera preview tells its listener about faces. */
    private static class FaceEvents implements BaseCameraPreview.BaseCameraPreviewListener {
        /**
         * Events are kept as strings in arrival order, so a whole sequence can be compared with a
         * single equals check.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void captureFinish(Bitmap bmp) {
        }

        @Override
        public void onCameraInfoReady(int min, int max, int cameraFace) {
        }

        @Override
        public void onFaceUpdate(BaseFace face) {
            // Records the face id and its landmark count. The faces in the tracker test carry no
            // landmarks, so the count is 0.
            events.add("update " + face.getId() + " " + face.getLandmark().size());
        }

        @Override
        public void onFaceAdded() {
            events.add("added");
        }

        @Override
        public void onFaceRemove() {
            events.add("remove");
        }
    }

    @Test
    public void trackedFacesAreAddedUpdatedThenRemovedWhileMissingAndWhenGone() {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        CameraPreview preview = camera.findViewById(R.id.preview);
        FaceEvents listener = new FaceEvents();
        preview.setListener(listener);
        // The MultiProcessor creates one tracker per face id from the preview's
        // GraphicFaceTrackerFactory, then feeds each frame's detections to it.
        MultiProcessor<Face> processor = new MultiProcessor.Builder<>(preview.new GraphicFaceTrackerFactory()).build();
        SparseArray<Face> one = new SparseArray<>();
        one.put(7, new Face(7, new PointF(10, 10), 50, 60, Collections.emptyList()));

        // The first frame has a new id, which gives added and then update. The second frame gives
        // one more update.
        processor.receiveDetections(new Detector.Detections<>(one));
        processor.receiveDetections(new Detector.Detections<>(one));
        for (int i = 0; i < 4; i++) {
            processor.receiveDetections(new Detector.Detections<>(new SparseArray<>()));
        }
        // A fifth empty frame adds no event, because the tracker for face 7 has already finished.
        processor.receiveDetections(new Detector.Detections<>(new SparseArray<>()));

        // Missing for three frames, then done: the overlay is told to remove the face each time.
        assertEquals(List.of("added", "update 7 0", "update 7 0", "remove", "remove", "remove", "remove"),
                listener.events);
    }

    /**
     * Builds a face from a box, with eye landmarks at fixed fractions of it: the right eye at 70 %
     * across and 40 % down, and the left eye at 30 %, 40 % only when withLeftEye is true. For
     * example, box (40, 100, 130, 220) puts the left eye at 40 + 0.3 × 90 = 67 and 100 + 0.4 × 120
     * = 148.
     */
    private static BaseFace face(RectF box, boolean withLeftEye) {
        BaseFace face = new BaseFace();
        face.setWidth(box.width());
        face.setHeight(box.height());
        face.setFaceRect(box);
        face.setLandmark(new ArrayList<>());
        float[][] at = {{0.3f, 0.4f}, {0.7f, 0.4f}};
        BaseFaceLandmarkType[] types = {BaseFaceLandmarkType.FACE_LEFT_EYE, BaseFaceLandmarkType.FACE_RIGHT_EYE};
        // Starting at 1 skips the left eye.
        for (int i = withLeftEye ? 0 : 1; i < 2; i++) {
            BaseFaceLandmark landmark = new BaseFaceLandmark();
            landmark.setType(types[i]);
            landmark.setPosition(new PointF(box.left + at[i][0] * box.width(), box.top + at[i][1] * box.height()));
            face.getLandmark().add(landmark);
        }
        return face;
    }

    @Test
    public void aMissingLandmarkIsPlacedByItsLastProportionsOfTheFaceBox() {
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // Camera info with facing 2, which translateXMirrorsTheFrontCameraOnly shows is not
        // mirrored, so the screen offsets keep their direction.
        camera.onCameraInfoReady(240, 320, 2);
        // Draws the screen once before any face event arrives.
        Pictures.screenshot(camera.getWindow().getDecorView());
        camera.onFaceAdded();
        click(camera.findViewById(R.id.eyes_btn));
        click(camera.findViewById(R.id.next_btn));

        // Never seen: no left eye, so no eyes sticker.
        camera.onFaceUpdate(face(new RectF(40, 100, 130, 220), false));
        assertNull(Pictures.bounds(screen(camera), EYES_1));

        camera.onFaceUpdate(face(new RectF(40, 100, 130, 220), true));
        Rect seen = Pictures.bounds(screen(camera), EYES_1);
        // The box moves 30 pixels right at the same size and loses its left eye. The left eye it
        // had, at x 67, would now be at 70 + 27 = 97. So the sticker should shift 30 times the
        // width scale and stay at the same height.
        camera.onFaceUpdate(face(new RectF(70, 100, 160, 220), false));
        Rect rebuilt = Pictures.bounds(screen(camera), EYES_1);

        GraphicOverlay overlay = camera.findViewById(R.id.faceOverlay);
        assertEquals(seen.exactCenterX() + 30 * overlay.getWidthScaleFactor(), rebuilt.exactCenterX(), 2);
        assertEquals(seen.exactCenterY(), rebuilt.exactCenterY(), 1);
    }

    @Test
    public void rotationAngleIsTheDirectionPlusNinetyDegrees() {
        FaceGraphic graphic = new FaceGraphic(RuntimeEnvironment.getApplication(), 0, 0, 0);
        PointF centre = new PointF(0, 0);

        // Expected values are the direction from the centre plus 90 degrees, kept within 0 to 360.
        // So (10, 0) is 0 + 90 = 90 and (0, 10) is 90 + 90 = 180. (-10, -10) is -135 + 90 = -45,
        // reported as 315, and (-10, 0) is 180 + 90 = 270.
        assertEquals(90f, graphic.calcRotationAngleInDegrees(centre, new PointF(10, 0)), 0.001f);
        assertEquals(180f, graphic.calcRotationAngleInDegrees(centre, new PointF(0, 10)), 0.001f);
        assertEquals(315f, graphic.calcRotationAngleInDegrees(centre, new PointF(-10, -10)), 0.001f);
        assertEquals(270f, graphic.calcRotationAngleInDegrees(centre, new PointF(-10, 0)), 0.001f);
    }

    @Test
    public void translateXMirrorsTheFrontCameraOnly() {
        FaceGraphic graphic = new FaceGraphic(RuntimeEnvironment.getApplication(), 0, 0, 0);
        graphic.setWidthScaleFactor(2);
        graphic.setOverlayWidth(1080);

        graphic.setFaceing(android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Front camera: 1080 - 100 × 2 = 880. Facing 2: 100 × 2 = 200, with no mirroring.
        assertEquals(880f, graphic.translateX(100), 0f);
        graphic.setFaceing(2);
        assertEquals(200f, graphic.translateX(100), 0f);
    }

    @Test
    public void thePreviewCoversItsViewAndCropsEvenly() {
        CameraPreview preview = new CameraPreview(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());

        // Both surfaces are 3:4 and scaled to cover the view, with the excess split evenly. In a
        // 1080 x 1920 view the surface is 1440 x 1920, so 180 is cut on each side. In a 1080 x
        // 1200 view it is 1080 x 1440, so 120 is cut at the top and at the bottom.
        preview.layout(0, 0, 1080, 1920);
        View surface = preview.getSurfaceView();
        assertEquals(new Rect(-180, 0, 1260, 1920),
                new Rect(surface.getLeft(), surface.getTop(), surface.getRight(), surface.getBottom()));

        preview.layout(0, 0, 1080, 1200);
        assertEquals(new Rect(0, -120, 1080, 1320),
                new Rect(surface.getLeft(), surface.getTop(), surface.getRight(), surface.getBottom()));
    }
}
