package com.zallalin.live.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.zallalin.live.stickers.helpers.Constants;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** What Android does around the app in the tests: the user's clicks, the system, the clock. */
final class Host {
    static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private Host() {
    }

    /** The sticker indices a new install starts with: head 1, no eyes, nose or lips. */
    static void defaultStickers() {
        Constants.INDEX_HEAD = 1;
        Constants.INDEX_EYES = 0;
        Constants.INDEX_NOSE = 0;
        Constants.INDEX_LIPS = 0;
    }

    /** Runs the main looper for the given time. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Clicks the view and runs what the click posted (dialog buttons post their action). */
    static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Forgets the activities the activity started so far (a permission request starts one too). */
    static void forgetStarted(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
    }

    /** Answers the activity's pending permission request as the system's dialog would. */
    static void answerPermissionRequest(Activity activity, int grantResult) {
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
            assertNotNull("no permission request", request);
        } while (!REQUEST_PERMISSIONS.equals(request.intent.getAction()));
        Intent result = new Intent()
                .putExtra(NAMES, request.intent.getStringArrayExtra(NAMES))
                .putExtra(RESULTS, new int[]{grantResult});
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the screen that the activity started last, as Android would, checking its class: its
     * window is shown and gets the focus.
     */
    static <T extends Activity> ActivityController<T> openNext(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
