/*
 * Tests the photo picker end to end and the helpers it uses. openGallery reaches GalleryActivity
 * from MainActivity with storage reading granted, and awaitStart polls the main looper until the
 * activity has started another screen; EditorActivityTest reuses both. halves and setOrientation
 * build JPEGs whose colour layout shows any turn or flip. The remaining tests call ExifUtil,
 * AsyncHelper and ImageHelper.calculateInSampleSize directly.
 */
package com.zallalin.live.stickers;

import static com.zallalin.live.stickers.Host.click;
import static com.zallalin.live.stickers.Host.idleFor;
import static com.zallalin.live.stickers.Host.openNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.bribeno.ImageHelper;
import com.zallalin.live.stickers.helpers.Constants;
import com.zallalin.live.stickers.helpers.ExifUtil;
import com.zallalin.live.stickers.helpers.async.AsyncHelper;
import com.zallalin.live.stickers.helpers.async.IOnAsyncTaskListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Picking a photo from the device's gallery, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryActivityTest {

    /** A picture, red on its left half and blue on its right. */
    static Bitmap halves(int width, int height) {
        // The whole picture is filled blue first, then the red rectangle covers x from 0 to width
        // / 2.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(bitmap).drawRect(0, 0, width / 2f, height, red);
        return bitmap;
    }

    static void setOrientation(File jpeg, int orientation) throws Exception {
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        // Writes the orientation tag back into the JPEG in place.
        exif.saveAttributes();
    }

    /** Runs the main looper until the activity has started another screen (its background work ends). */
    static void awaitStart(android.app.Activity activity) throws InterruptedException {
        // The peek leaves the started intent in place, so a later getNextStartedActivity still
        // returns it. If nothing starts in about 500 rounds of 10 ms, this returns without
        // failing.
        for (int i = 0; i < 500 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The gallery, opened from the start screen with the storage permission granted. */
    static GalleryActivity openGallery() {
        // The permission is granted before the start screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(12000);
        click(start.findViewById(R.id.galleryBtn));
        return openNext(start, GalleryActivity.class).get();
    }

    @Test
    public void aTappedPhotoIsDecodedTurnedAndOpenedInTheEditorOnce() throws Exception {
        FakeMediaStore store = FakeMediaStore.install();
        // The turned photo is added first and the plain one second, so the plain one is newest and
        // comes first in the grid.
        long turned = store.add(halves(1600, 1200));
        setOrientation(store.file(turned), ExifInterface.ORIENTATION_ROTATE_90);
        long plain = store.add(halves(800, 600));
        GalleryActivity gallery = openGallery();

        GridView grid = gallery.findViewById(R.id.gridGallery);
        // Four columns, two photos, and both tiles are laid out as children.
        assertEquals(4, grid.getNumColumns());
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(plain, grid.getAdapter().getItemId(0));
        assertEquals(turned, grid.getAdapter().getItemId(1));
        assertEquals(2, grid.getChildCount());

        grid.performItemClick(grid.getChildAt(1), 1, turned);
        // The progress bar shows while the photo is decoded in the background.
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.progressBar).getVisibility());
        awaitStart(gallery);

        // Sampled by 2 towards 500 x 500, then turned a quarter.
        Bitmap picture = Constants.getInstance().captureBitmap;
        // 1600 x 1200 halved is 800 x 600, and the quarter turn swaps it to 600 x 800.
        assertEquals(600, picture.getWidth());
        assertEquals(800, picture.getHeight());
        assertEquals(EditorActivity.class.getName(),
                shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
        // The gallery finishes once the editor has been started.
        assertTrue(gallery.isFinishing());

        // A second tap after that starts nothing and leaves captureBitmap as the same object.
        grid.performItemClick(grid.getChildAt(0), 0, plain);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(gallery).getNextStartedActivity());
        assertSame(picture, Constants.getInstance().captureBitmap);
    }

    @Test
    public void exifOrientationTurnsOrFlipsThePicture() throws Exception {
        File file = File.createTempFile("exif", ".jpg");
        // Each case gives the orientation, the expected colour at the top-left, and the expected
        // colour at the bottom-right.
        int[][] cases = {
                // orientation, then the colours at the top-left and bottom-right after turning
                {ExifInterface.ORIENTATION_ROTATE_90, Color.RED, Color.BLUE},
                {ExifInterface.ORIENTATION_ROTATE_180, Color.BLUE, Color.RED},
                {ExifInterface.ORIENTATION_ROTATE_270, Color.BLUE, Color.RED},
                {ExifInterface.ORIENTATION_FLIP_HORIZONTAL, Color.BLUE, Color.RED},
                {ExifInterface.ORIENTATION_TRANSPOSE, Color.RED, Color.BLUE},
        };
        for (int[] c : cases) {
            // The JPEG is written again in each round, so each round starts from an untagged 40 x
            // 20 picture.
            try (OutputStream out = new FileOutputStream(file)) {
                halves(40, 20).compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            setOrientation(file, c[0]);
            Bitmap turned = ExifUtil.rotateBitmap(file.getPath(), BitmapFactory.decodeFile(file.getPath()));
            // Turns of 90 and 270 degrees and a transpose swap the sides, making the width 20; a
            // 180 turn and a horizontal flip keep it at 40.
            boolean quarter = c[0] != ExifInterface.ORIENTATION_ROTATE_180 && c[0] != ExifInterface.ORIENTATION_FLIP_HORIZONTAL;
            assertEquals("orientation " + c[0], quarter ? 20 : 40, turned.getWidth());
            // JPEG compression shifts colours, so pixels are compared with a tolerance of 40, one
            // or two pixels in from the corners.
            assertTrue("orientation " + c[0], Pictures.near(c[1], turned.getPixel(1, 1), 40));
            assertTrue("orientation " + c[0], Pictures.near(c[2], turned.getPixel(turned.getWidth() - 2, turned.getHeight() - 2), 40));
        }
    }

    @Test
    public void withoutOrientationOrAReadableSourceThePictureStaysAsGiven() throws Exception {
        File file = Pictures.write(halves(40, 20), Bitmap.CompressFormat.JPEG);
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());

        // A picture with no orientation tag comes back as the same instance, and so does one whose
        // path or Uri cannot be read.
        assertSame(bitmap, ExifUtil.rotateBitmap(file.getPath(), bitmap));
        assertSame(bitmap, ExifUtil.rotateBitmap(file.getPath() + ".missing", bitmap));
        assertSame(bitmap, ExifUtil.rotateBitmap(RuntimeEnvironment.getApplication(),
                Uri.fromFile(new File(file.getPath() + ".missing")), bitmap));
    }

    @Test
    public void asyncHelperStartsHereWorksInTheBackgroundAndFinishesOnTheMainThread() throws Exception {
        List<String> steps = new ArrayList<>();
        Thread caller = Thread.currentThread();
        // Constructing the helper starts the task; no further call is made.
        new AsyncHelper(new IOnAsyncTaskListener() {
            @Override
            public void onStart() {
                steps.add("start " + (Thread.currentThread() == caller));
            }

            @Override
            public void inProgress() {
                steps.add("work " + (Thread.currentThread() == caller));
            }

            @Override
            public void onFinish() {
                steps.add("finish " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        });
        // Waits for all three callbacks, polling the main looper up to 500 times, since onFinish
        // runs there.
        for (int i = 0; i < 500 && steps.size() < 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // onStart runs on the calling thread, inProgress on another thread, and onFinish on the
        // main looper.
        assertEquals(List.of("start true", "work false", "finish true"), steps);
    }

    @Test
    public void sampleSizeHalvesWhileBothHalvesStillExceedTheRequest() {
        // Starting from 1, the sample size doubles while half the width and half the height,
        // divided by it, both stay above the request. For 2400 x 2400 and 500, half is 1200: 1200
        // leads to 2, 600 leads to 4, and 300 stops, giving 4.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 2400;
        options.outHeight = 2400;
        assertEquals(4, ImageHelper.calculateInSampleSize(options, 500, 500));
        options.outWidth = 1000;
        options.outHeight = 3000;
        // Half the width is 500, which does not exceed 500, so the size stays 1 although the
        // height is large.
        assertEquals(1, ImageHelper.calculateInSampleSize(options, 500, 500));
        options.outWidth = 400;
        // A 400 wide picture is already below the requested 500 width, so the size stays 1.
        assertEquals(1, ImageHelper.calculateInSampleSize(options, 500, 5000));
    }
}
