/*
 * Checks the overlay LoaderHelper puts over the activity's content: it shows the given bitmap,
 * fills a progress bar as the clock advances over the given duration, then removes itself and
 * calls its listener exactly once. The test moves time in 16 ms steps with the choreographer
 * paused, so the overlay's animation sees frames only as the clock advances.
 */
package com.zallalin.live.stickers;

import static com.zallalin.live.stickers.Host.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.library.utils.LoaderHelper;
import com.zallalin.application.basemodule.utils.LoaderBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/** The loader overlay. */
@RunWith(RobolectricTestRunner.class)
public class LoaderHelperTest {

    /** Runs the main looper frame by frame for the given time. */
    private static void frames(long millis) {
        // Each step is about one 60 Hz frame; a time that is not a multiple of 16 rounds up, e.g.
        // 1500 ms runs 94 steps, 1504 ms in all.
        for (long t = 0; t < millis; t += 16) {
            idleFor(16);
        }
    }

    @Test
    public void theOverlayShowsTheImageFillsItsBarThenGoesAndTellsItsListenerOnce() {
        // The display's frames come with the clock, as on a device, instead of running ahead of it.
        ShadowChoreographer.setPaused(true);
        // setup() runs create, start and resume, so the content view exists before the overlay is
        // added to it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = activity.findViewById(android.R.id.content);
        // The overlay is expected as the last child, so this count is both the index it will take
        // and the count the root must return to.
        int children = root.getChildCount();
        Bitmap image = Pictures.noFace(40, 40);
        // A one-element array, because a lambda can only capture effectively final locals but may
        // change an array's contents.
        int[] finished = {0};

        new LoaderHelper(activity, root, image, 3000, LoaderBase.ProgressType.MIX, () -> finished[0]++).showLoader();
        ViewGroup overlay = (ViewGroup) root.getChildAt(children);
        ImageView shown = (ImageView) overlay.getChildAt(0);
        ProgressBar bar = (ProgressBar) overlay.getChildAt(1);
        assertSame(image, ((BitmapDrawable) shown.getDrawable()).getBitmap());

        // About 1504 of 3000 ms have passed, so the bar should be half full; the 0.05 tolerance
        // absorbs the 16 ms steps.
        frames(1500);
        assertEquals(0.5, bar.getProgress() / (double) bar.getMax(), 0.05);
        assertEquals(children + 1, root.getChildCount());
        assertEquals(0, finished[0]);

        // 1504 + 1600 = 3104 ms, past the 3000 ms duration, so the overlay must be gone and the
        // listener called.
        frames(1600);
        assertEquals(children, root.getChildCount());
        assertEquals(1, finished[0]);
        // Another 3 s proves the listener is not called a second time, and the detached bar stays
        // at or near full.
        frames(3000);
        assertEquals(1, finished[0]);
        assertTrue(bar.getProgress() >= bar.getMax() * 0.95);
    }
}
