/*
 * Drives the sticker editor under Robolectric with native graphics, reaching it as a user would:
 * openEditor adds a picture to FakeMediaStore, opens the gallery, taps its first tile and waits
 * for the progress bar to go before a test reads the StickersArea. The tests check sticker
 * geometry against faceInArea, drawn pixels from Pictures.draw, and the static fields of Constants
 * that the editor's buttons change. The last three tests build a StickersArea directly and call
 * setPos, containsPoint and calcRotationAngleInDegrees without any activity.
 */
package com.zallalin.live.stickers;

import static com.zallalin.live.stickers.Host.click;
import static com.zallalin.live.stickers.Host.idleFor;
import static com.zallalin.live.stickers.Host.openNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.zallalin.live.stickers.customComponents.StickersArea;
import com.zallalin.live.stickers.helpers.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The editor finds the face, places the stickers, lets them be moved, finishes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorActivityTest {
    /**
     * Expected colour at the centre of the head sticker the editor shows at first; HEAD_2 is the
     * colour after one press of next, when INDEX_HEAD is 2.
     */
    private static final int HEAD_1 = Color.RED;
    private static final int HEAD_2 = Color.rgb(255, 160, 0);
    /** The face of the 300 x 400 test picture. */
    private static final RectF FACE = new RectF(90, 110, 210, 270);

    @Before
    public void defaultStickers() {
        // Constants.MODE and the sticker indices are static and outlive a test, and several tests
        // assert exact index values, so they need a known starting point.
        Host.defaultStickers();
    }

    /** The editor, opened through the gallery with the picture, once its face detection has ended. */
    static EditorActivity openEditor(FakeMediaStore store, Bitmap picture) throws Exception {
        // With one row in the store the photo is the newest, so it is item 0 of the grid, which
        // query lists newest first.
        store.add(picture);
        GalleryActivity gallery = GalleryActivityTest.openGallery();
        GridView grid = gallery.findViewById(R.id.gridGallery);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        // awaitStart returns once the gallery has started another screen, or after about 500
        // rounds of 10 ms.
        GalleryActivityTest.awaitStart(gallery);
        // Yields the EditorActivity that the gallery's tap started.
        EditorActivity editor = openNext(gallery, EditorActivity.class).get();
        View progress = editor.findViewById(R.id.progressBar);
        // The bar still shows right after the editor opens, so face detection is still running
        // when this returns.
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Polls in up to 500 rounds of a 10 ms sleep plus idleFor(10), stopping as soon as the bar
        // hides; if it never hides, the check below fails.
        for (int i = 0; i < 500 && progress.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            idleFor(10);
        }
        assertEquals(View.GONE, progress.getVisibility());
        return editor;
    }

    /** The face of the test picture in the stickers area, where the editor fits and centres it. */
    private static RectF faceInArea(StickersArea area) {
        // The editor fits the 300 x 400 picture by the smaller ratio and centres it, with integer
        // margins. Example: a 600 x 400 area gives scale min(2, 1) = 1, dx = 150 and dy = 0, so
        // the face becomes (240, 110, 360, 270).
        float scale = Math.min(area.getWidth() / 300f, area.getHeight() / 400f);
        int dx = (area.getWidth() - (int) (300 * scale)) / 2;
        int dy = (area.getHeight() - (int) (400 * scale)) / 2;
        return new RectF(FACE.left * scale + dx, FACE.top * scale + dy, FACE.right * scale + dx, FACE.bottom * scale + dy);
    }

    /**
     * Returns the first sticker of the type. It throws AssertionError, so a missing sticker fails
     * the test with the type in the message.
     */
    private static StickersArea.Img sticker(StickersArea area, int type) {
        for (StickersArea.Img img : area.images) {
            if (img.resourceType == type) {
                return img;
            }
        }
        throw new AssertionError("no sticker of type " + type);
    }

    /** A touch event with one pointer per x, y pair. */
    private static void touch(View view, int action, float... xy) {
        // Takes the pointer count from the pairs, so an odd trailing value is ignored; the
        // pointers get ids 0, 1, … in argument order.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and the precisions are 1, so coordinates
        // pass through unscaled; dispatchTouchEvent sends the event through the view's normal
        // touch path.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * A second finger coming down: ACTION_POINTER_DOWN (5) with pointer index 1 in the index bits,
     * which start at bit 8, giving 5 | 256 = 261.
     */
    private static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    @Test
    public void theFaceGetsTheStickersOfTheCurrentIndices() throws Exception {
        // Index 1 is set in every category before the editor opens, so detection places one
        // sticker of each.
        Constants.INDEX_EYES = 1;
        Constants.INDEX_NOSE = 1;
        Constants.INDEX_LIPS = 1;
        EditorActivity editor = openEditor(FakeMediaStore.install(), Pictures.face(300, 400, FACE));
        StickersArea area = editor.findViewById(R.id.stickersArea);

        Bitmap screen = Pictures.draw(area);
        RectF face = faceInArea(area);
        // One sticker for each of head, eyes, nose and lips.
        assertEquals(4, area.images.size());
        StickersArea.Img head = sticker(area, StickersArea.TYPE_HEAD);
        assertEquals(face.centerX(), head.centerX, 2);
        // The head's bottom edge lies a third of the way down the face. At scale 1 the face is 110
        // to 270, so maxY is about 110 + 160 / 3 ≈ 163.
        assertEquals(face.top + face.height() / 3, head.maxY, 3);
        StickersArea.Img eyes = sticker(area, StickersArea.TYPE_EYES);
        assertEquals(face.centerX(), eyes.centerX, 2);
        // The 0.97 scales the whole y value, not just the offset: at scale 1, (110 + 0.4 · 160) ·
        // 0.97 ≈ 168.8.
        assertEquals((face.top + 0.4f * face.height()) * 0.97f, eyes.centerY, 3);
        StickersArea.Img nose = sticker(area, StickersArea.TYPE_NOSE);
        assertEquals(face.top + 0.62f * face.height(), nose.centerY, 2);
        // The nose sticker is stretched to exactly the face's width.
        assertEquals(face.width(), nose.maxX - nose.minX, 3);
        StickersArea.Img lips = sticker(area, StickersArea.TYPE_LIPS);
        // The lips are only bounded: below 78 % of the face and above its bottom.
        assertTrue(lips.centerY > face.top + 0.78f * face.height() && lips.centerY < face.bottom);

        // The rendered head, found by its colour, must match the model's centre and bottom edge.
        Rect drawnHead = Pictures.bounds(screen, HEAD_1);
        assertEquals(face.centerX(), drawnHead.exactCenterX(), 3);
        assertEquals(head.maxY, drawnHead.bottom, 4);
        // The picture is fitted to the area's height and centred across it.
        int left = (int) (face.left - FACE.left * face.height() / FACE.height());
        // The right margin equals the left margin, so the picture is centred across the width.
        assertEquals(area.getWidth() - left, left + (int) (300 * face.height() / FACE.height()), 2);
        // Just inside the edge the picture's background shows; just outside it does not.
        assertTrue(Pictures.near(Pictures.BACKGROUND, screen.getPixel(left + 2, 2), 8));
        assertFalse(Pictures.near(Pictures.BACKGROUND, screen.getPixel(left - 2, 2), 8));

        area.removeAllImages();
        assertTrue(area.images.isEmpty());
    }

    @Test
    public void withoutAFaceRecognitionFailsAndNextPlacesOneStickerAtTheCentre() throws Exception {
        // Pictures.noFace gives the detector nothing to find.
        EditorActivity editor = openEditor(FakeMediaStore.install(), Pictures.noFace(300, 400));
        StickersArea area = editor.findViewById(R.id.stickersArea);
        Pictures.draw(area);

        // The editor reports the failure in an AlertDialog, the latest one shown.
        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.recoqnitionFailed),
                shadowOf((android.app.AlertDialog) dialog).getMessage().toString());
        click(((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(dialog.isShowing());
        // After a failed recognition nothing is placed.
        assertTrue(area.images.isEmpty());

        // Pressing next moves INDEX_HEAD to 2 and, with no face to place it on, puts a single
        // sticker at the area's centre.
        click(editor.findViewById(R.id.next));
        assertEquals(2, Constants.INDEX_HEAD);
        assertEquals(1, area.images.size());
        assertEquals(area.getWidth() / 2, area.images.get(0).centerX, 1);
        assertEquals(area.getHeight() / 2, area.images.get(0).centerY, 1);
    }

    @Test
    public void buttonsAndTouchesChooseMoveScaleAndTurnTheStickers() throws Exception {
        EditorActivity editor = openEditor(FakeMediaStore.install(), Pictures.face(300, 400, FACE));
        StickersArea area = editor.findViewById(R.id.stickersArea);
        Pictures.draw(area);
        StickersArea.Img head = sticker(area, StickersArea.TYPE_HEAD);

        // The chosen category's button is at full alpha and the others are dimmed to 0.5.
        click(editor.findViewById(R.id.eyesBtn));
        assertEquals(Constants.EYES, Constants.MODE);
        assertEquals(1f, editor.findViewById(R.id.eyesBtn).getAlpha(), 0f);
        assertEquals(0.5f, editor.findViewById(R.id.headBtn).getAlpha(), 0f);
        // A transparent corner of the head sticker picks nothing.
        touch(area, MotionEvent.ACTION_DOWN, head.minX + 3, head.minY + 3);
        touch(area, MotionEvent.ACTION_UP, head.minX + 3, head.minY + 3);
        assertEquals(Constants.EYES, Constants.MODE);
        // Touching the sticker chooses its category.
        float x = head.centerX, y = head.centerY;
        touch(area, MotionEvent.ACTION_DOWN, x, y);
        touch(area, MotionEvent.ACTION_UP, x, y);
        assertEquals(Constants.HEAD, Constants.MODE);
        assertEquals(1f, editor.findViewById(R.id.headBtn).getAlpha(), 0f);

        click(editor.findViewById(R.id.next));
        assertEquals(2, Constants.INDEX_HEAD);
        // Next changes the bitmap of the same Img object, so the reference held by the test sees
        // the new head.
        assertEquals(HEAD_2, head.b.getPixel(head.b.getWidth() / 2, head.b.getHeight() / 2));
        click(editor.findViewById(R.id.next));
        // From index 2 next wraps to 0, and prev wraps back to 2.
        assertEquals(0, Constants.INDEX_HEAD);
        click(editor.findViewById(R.id.prev));
        assertEquals(2, Constants.INDEX_HEAD);
        // Cycling leaves one sticker, the head object the test holds, so the drags below act on
        // it.
        assertEquals(1, area.images.size());

        // One finger drags it by the finger's move.
        touch(area, MotionEvent.ACTION_DOWN, x, y);
        // The centre moves by the finger's offset of (20, 10).
        touch(area, MotionEvent.ACTION_MOVE, x + 20, y + 10);
        touch(area, MotionEvent.ACTION_UP, x + 20, y + 10);
        assertEquals(x + 20, head.centerX, 0.01f);
        assertEquals(y + 10, head.centerY, 0.01f);
        // A move that would leave too little of it on the screen is refused.
        touch(area, MotionEvent.ACTION_DOWN, x + 20, y + 10);
        // Moving 1020 to the left would leave too little on screen; setPos refuses it and the
        // centre stays.
        touch(area, MotionEvent.ACTION_MOVE, x - 1000, y + 10);
        touch(area, MotionEvent.ACTION_UP, x - 1000, y + 10);
        assertEquals(x + 20, head.centerX, 0.01f);

        // Two fingers spreading to twice their span double its scale; turning them turns it.
        x = head.centerX;
        y = head.centerY;
        float scale = head.scaleX, angle = head.angle;
        // The fingers start 40 apart across the centre; spreading them to 80 apart doubles the
        // scale on both axes.
        touch(area, MotionEvent.ACTION_DOWN, x - 20, y);
        touch(area, SECOND_DOWN, x - 20, y, x + 20, y);
        touch(area, MotionEvent.ACTION_MOVE, x - 40, y, x + 40, y);
        assertEquals(2 * scale, head.scaleX, 0.01f);
        assertEquals(2 * scale, head.scaleY, 0.01f);
        // The span stays 80 but turns from horizontal to vertical: scale is unchanged, the angle
        // grows by π/2, and the centre stays because the fingers' midpoint is still (x, y).
        touch(area, MotionEvent.ACTION_MOVE, x, y - 40, x, y + 40);
        assertEquals(angle + Math.PI / 2, head.angle, 0.001f);
        assertEquals(x, head.centerX, 0.01f);
        assertEquals(y, head.centerY, 0.01f);
    }

    @Test
    public void doneRendersTheAreaAndSharesCancelAndBackClose() throws Exception {
        EditorActivity editor = openEditor(FakeMediaStore.install(), Pictures.face(300, 400, FACE));
        StickersArea area = editor.findViewById(R.id.stickersArea);
        Pictures.draw(area);
        StickersArea.Img head = sticker(area, StickersArea.TYPE_HEAD);

        // Done draws the area into finishBitmap at the area's own size and starts ShareActivity.
        click(editor.findViewById(R.id.done));
        Bitmap finished = Constants.getInstance().finishBitmap;
        assertEquals(area.getWidth(), finished.getWidth());
        assertEquals(area.getHeight(), finished.getHeight());
        // The head shown at first, colour HEAD_1, lies at the head centre in the finished picture.
        assertEquals(HEAD_1, finished.getPixel((int) head.centerX, (int) head.centerY));
        assertEquals(0.5f, editor.findViewById(R.id.headBtn).getAlpha(), 0f);
        assertNotNull(openNext(editor, ShareActivity.class));

        click(editor.findViewById(R.id.cancel));
        assertTrue(editor.isFinishing());
        // This editor is built directly with no picture, only to show that back finishes it.
        EditorActivity other = Robolectric.buildActivity(EditorActivity.class).setup().get();
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    /** A fully opaque 100 x 40 sticker in a 320 x 370 area, at its centre. */
    private static StickersArea.Img solidSticker() {
        // setWidth and setHeight size the area without layout. The sticker is fully opaque, so
        // containsPoint depends only on its box.
        StickersArea area = new StickersArea(RuntimeEnvironment.getApplication());
        area.setWidth(320);
        area.setHeight(370);
        Bitmap solid = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
        solid.eraseColor(Color.GREEN);
        area.addImage(solid, StickersArea.TYPE_NOSE, 0);
        return area.images.get(0);
    }

    @Test
    public void setPosRefusesMovesOffTheScreenAndScalesOutOfRange() {
        StickersArea.Img img = solidSticker();

        // The area is 320 wide and the sticker 100. At x = -40 its box is -90 to 10, and at x =
        // 360 it is 310 to 410; each leaves 10 px on screen and is refused. Scales of 4.5 and 0.05
        // are refused as well.
        assertFalse(img.setPos(-40, 185, 1, 1, 0));
        assertFalse(img.setPos(360, 185, 1, 1, 0));
        assertFalse(img.setPos(160, 185, 4.5f, 4.5f, 0));
        assertFalse(img.setPos(160, 185, 0.05f, 1, 0));
        // Refused calls leave the centre where addImage put it, at half of 320.
        assertEquals(160, img.centerX, 0f);
        // At scale 2 the box is 200 x 80 around (100, 100), so 0 to 200 by 60 to 140.
        assertTrue(img.setPos(100, 100, 2, 2, 0));
        assertEquals(new RectF(0, 60, 200, 140), new RectF(img.minX, img.minY, img.maxX, img.maxY));
    }

    @Test
    public void aTurnedStickerContainsThePointsOfItsTurnedBox() {
        StickersArea.Img img = solidSticker();

        // A quarter turn makes the 100 x 40 box 40 wide and 100 tall around (160, 185).
        img.setPos(160, 185, 1, 1, (float) (Math.PI / 2));

        // 45 below the centre is inside the turned half-height of 50; 45 to the right is outside
        // the turned half-width of 20.
        assertTrue(img.containsPoint(160, 185 + 45));
        assertFalse(img.containsPoint(160 + 45, 185));
    }

    @Test
    public void stickerAnglesAreInRadiansFromTheDirectionPlusAQuarterTurn() {
        StickersArea area = new StickersArea(RuntimeEnvironment.getApplication());
        PointF centre = new PointF(0, 0);

        // The result is atan2(dy, dx) + π/2, in radians, in screen coordinates where y grows
        // downwards. (10, 0) gives 0 + π/2; (0, 10) gives π/2 + π/2 = π; (-10, -10) gives -3π/4 +
        // π/2 = -π/4, which becomes 7π/4 after adding 2π.
        assertEquals(Math.PI / 2, area.calcRotationAngleInDegrees(centre, new PointF(10, 0)), 0.0001);
        assertEquals(Math.PI, area.calcRotationAngleInDegrees(centre, new PointF(0, 10)), 0.0001);
        assertEquals(7 * Math.PI / 4, area.calcRotationAngleInDegrees(centre, new PointF(-10, -10)), 0.0001);
    }
}
