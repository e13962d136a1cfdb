/*
 * Drives MainActivity under Robolectric: the loading layer that hides the buttons for several
 * seconds, the privacy-policy link, the storage permission flow behind the gallery button, and the
 * counting of sticker drawables. The permission tests click the gallery button, answer the pending
 * request through Host, then read the dialog the activity shows from ShadowAlertDialog. Whether
 * the system would show a rationale decides the dialog: with it, yes asks again; without it, yes
 * opens the app's settings. In both, no leaves the gallery button able to ask again.
 */
package com.zallalin.live.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zallalin.live.stickers.Host.REQUEST_PERMISSIONS;
import static com.zallalin.live.stickers.Host.answerPermissionRequest;
import static com.zallalin.live.stickers.Host.click;
import static com.zallalin.live.stickers.Host.forgetStarted;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.zallalin.live.stickers.helpers.Constants;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start screen and the permission flow behind its buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity startScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 12 s is past the loading layer, which the first test finds still visible at 5 s and gone
        // at 12 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        return activity;
    }

    @Test
    public void startLoadsThenShowsTheButtonsAndOpensThePrivacyPolicy() {
        // The app start counted two placeholders per category, plus index 0 for "no sticker".
        assertEquals(3, Constants.COUNT_HEAD);
        assertEquals(3, Constants.COUNT_EYES);
        assertEquals(3, Constants.COUNT_NOSE);
        assertEquals(3, Constants.COUNT_LIPS);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View loading = activity.findViewById(R.id.clRoot);
        // At 5 s the loading layer must still cover the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, loading.getVisibility());

        // 5 + 7 = 12 s in all; by then the layer is gone and faded to alpha 0, and both buttons
        // are shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(0f, loading.getAlpha(), 0f);
        assertTrue(activity.findViewById(R.id.cameraBtn).isShown());
        assertTrue(activity.findViewById(R.id.galleryBtn).isShown());

        // No looper run is needed here: the ACTION_VIEW intent is recorded as soon as the click
        // starts it.
        activity.findViewById(R.id.privacyPolicyTextView).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.privacyPolicyUrl)), view.getData());
    }

    @Test
    public void cameraButtonOpensTheCameraWhenGranted() {
        // Granting camera before the screen starts means the click goes straight to CameraActivity
        // with no permission request in between.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = startScreen();

        activity.findViewById(R.id.cameraBtn).performClick();

        assertEquals(CameraActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The user denies the pending storage request; returns the dialog the app shows then. */
    private AlertDialog deny(MainActivity activity, boolean systemWillAsk) {
        // Checks which permission the gallery click asked for before answering it.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // This flag decides which dialog the denial leads to: true gives the permission_storage
        // message, false the no_storage_permission one.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.READ_EXTERNAL_STORAGE, systemWillAsk);
        answerPermissionRequest(activity, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** A click on the view makes a new request for the storage permission. */
    private void assertAsksAgain(MainActivity activity, View view) {
        // Drops earlier started intents, so the peek below sees only what this click starts.
        forgetStarted(activity);
        click(view);
        assertEquals(REQUEST_PERMISSIONS, shadowOf(activity).peekNextStartedActivity().getAction());
        // The new request must carry request code 122, so a result for it is handled like the
        // first one.
        assertEquals(122, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void deniedWithRationaleAsksAgainOnYesAndReenablesOnNo() {
        MainActivity activity = startScreen();
        click(activity.findViewById(R.id.galleryBtn));

        AlertDialog dialog = deny(activity, true);
        assertEquals(activity.getString(R.string.permission_storage), shadowOf(dialog).getMessage().toString());
        // Yes on the rationale dialog asks again right away.
        assertAsksAgain(activity, dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        // A second denial checks the other button: no closes the dialog, and the gallery button
        // then asks again.
        dialog = deny(activity, true);
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertAsksAgain(activity, activity.findViewById(R.id.galleryBtn));
    }

    @Test
    public void deniedForGoodReenablesOnCancelOrOpensTheSettings() {
        MainActivity activity = startScreen();
        click(activity.findViewById(R.id.galleryBtn));

        AlertDialog dialog = deny(activity, false);
        assertEquals(activity.getString(R.string.no_storage_permission), shadowOf(dialog).getMessage().toString());
        // Cancel on the no-storage dialog also leaves the gallery button able to ask again.
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertAsksAgain(activity, activity.findViewById(R.id.galleryBtn));

        dialog = deny(activity, false);
        // Clears the intents started so far, so the next one started for a result is the settings
        // screen.
        forgetStarted(activity);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", activity.getPackageName(), null), settings.getData());
    }

    @Test
    public void permissionResultsOfOtherRequestsOrEmptyOnesChangeNothing() {
        MainActivity activity = startScreen();
        // Without a grant the click starts a camera permission request; forgetStarted drops it so
        // the nulls below see only what the results start.
        activity.findViewById(R.id.cameraBtn).performClick();
        forgetStarted(activity);

        // A result with no grant values, then a granted result under an unrelated code 7: neither
        // may start a screen or show a dialog.
        activity.onRequestPermissionsResult(121, new String[]{Manifest.permission.CAMERA}, new int[0]);
        activity.onRequestPermissionsResult(7, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void countMyDrawablesCountsNumberedStickersOnlyAndDoesNotAddUp() {
        // Called twice: the counts must be set afresh on each call, not added to, so they stay at
        // 2.
        Constants.getInstance().countMyDrawables();
        Constants.getInstance().countMyDrawables();

        // head_btn, eyes_btn and noses_btn are not stickers; mouth_N counts for the lips.
        assertEquals(2, Constants.COUNT_HEAD);
        assertEquals(2, Constants.COUNT_EYES);
        assertEquals(2, Constants.COUNT_NOSE);
        assertEquals(2, Constants.COUNT_LIPS);
        // head_btn does exist as a drawable, so it is left out of the count by its name and not
        // because it is missing.
        assertFalse(RuntimeEnvironment.getApplication().getResources()
                .getIdentifier("head_btn", "drawable", RuntimeEnvironment.getApplication().getPackageName()) == 0);
    }
}
