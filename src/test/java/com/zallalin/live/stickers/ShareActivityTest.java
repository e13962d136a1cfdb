/*
 * Tests ShareActivity, which saves the finished bitmap held in Constants.finishBitmap into the
 * media store and sends it to another app. Saving on Android 10 and later writes a row with a
 * relative path under Pictures and IS_PENDING cleared. Before Android 10, it first asks for the
 * write permission and stores a full file path in DATA. FakeMediaStore records the rows it is
 * given, and the save's background work is awaited by watching the progress bar. Native graphics
 * mode lets the saved JPEG be decoded to real sizes, and SDK_INT, which some tests lower, is reset
 * after each test.
 */
package com.zallalin.live.stickers;

import static com.zallalin.live.stickers.Host.answerPermissionRequest;
import static com.zallalin.live.stickers.Host.click;
import static com.zallalin.live.stickers.Host.forgetStarted;
import static com.zallalin.live.stickers.Host.openNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;

import com.zallalin.live.stickers.helpers.Constants;

import java.io.InputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Saving the finished picture to the gallery, and sending it to an app. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareActivityTest {
    /**
     * Read when each test's instance is made, before the test changes the field.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restoreSdk() {
        // SDK_INT is a static field, so without this reset a lowered value could carry into later
        // tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /** Runs the main looper until the view is gone (the save's background work has ended). */
    private static void awaitGone(View view) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s: real sleeps let the background save go on, and
        // idle runs what it posts back. If the view never goes, the loop just ends and the
        // assertions after it fail.
        for (int i = 0; i < 500 && view.getVisibility() != View.GONE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The bitmap is put in place before the activity is built, so it is there when the screen
     * starts; null stands for no picture.
     */
    private static ActivityController<ShareActivity> shareScreen(Bitmap finished) {
        Constants.getInstance().finishBitmap = finished;
        return Robolectric.buildActivity(ShareActivity.class).setup();
    }

    @Test
    public void saveWritesTheFinishedPictureIntoTheAppsAlbum() throws Exception {
        FakeMediaStore store = FakeMediaStore.install();
        // A 300 x 400 face picture is taken through the editor, so the finished bitmap is the
        // editor's real output.
        EditorActivity editor = EditorActivityTest.openEditor(store, Pictures.face(300, 400, new RectF(90, 110, 210, 270)));
        click(editor.findViewById(R.id.done));
        ShareActivity share = openNext(editor, ShareActivity.class).get();
        // Cleared, so the counts below see only the rows written by this screen.
        store.rows.clear();
        View progress = share.findViewById(R.id.progressBar);

        click(share.findViewById(R.id.gallery));
        // The progress bar appears as soon as the click runs, before the background work ends.
        assertEquals(View.VISIBLE, progress.getVisibility());
        awaitGone(progress);

        assertEquals(1, store.rows.size());
        ContentValues row = store.rows.get(0);
        assertEquals("Pictures/" + share.getString(R.string.app_name), row.getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        assertTrue(row.getAsString(MediaStore.Images.Media.DISPLAY_NAME).endsWith(".jpg"));
        // IS_PENDING 0 means the row is finished and visible to other apps.
        assertEquals(0, (int) row.getAsInteger(MediaStore.Images.Media.IS_PENDING));
        // The saved JPEG must keep the finished bitmap's width and height.
        Bitmap saved = BitmapFactory.decodeFile(store.file(1).getPath());
        assertEquals(Constants.getInstance().finishBitmap.getWidth(), saved.getWidth());
        assertEquals(Constants.getInstance().finishBitmap.getHeight(), saved.getHeight());

        // A second save adds a second row; it does not replace the first.
        click(share.findViewById(R.id.gallery));
        awaitGone(progress);
        assertEquals(2, store.rows.size());
    }

    @Test
    public void withoutAPictureSavingFailsAndWritesNothing() {
        FakeMediaStore store = FakeMediaStore.install();
        ShareActivity share = shareScreen(null).get();

        click(share.findViewById(R.id.gallery));

        // With no picture, the progress bar never shows and no row is written.
        assertEquals(View.GONE, share.findViewById(R.id.progressBar).getVisibility());
        assertTrue(store.rows.isEmpty());
    }

    @Test
    public void beforeAndroid10SavingAsksForStorageThenSavesIntoThePublicAlbum() throws Exception {
        FakeMediaStore store = FakeMediaStore.install();
        // Android 9, so the screen takes the older path: it asks for the write permission before
        // saving.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        ShareActivity share = shareScreen(Pictures.noFace(60, 80)).get();

        click(share.findViewById(R.id.gallery));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(share).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissionRequest(share, PackageManager.PERMISSION_GRANTED);
        awaitGone(share.findViewById(R.id.progressBar));

        // On this path the row holds the file's full path, which must end in the app's album
        // folder and the display name.
        String path = store.rows.get(0).getAsString(MediaStore.Images.Media.DATA);
        assertTrue(path, path.endsWith("Pictures/" + share.getString(R.string.app_name) + "/"
                + store.rows.get(0).getAsString(MediaStore.Images.Media.DISPLAY_NAME)));
        // The file is the 60 x 80 picture given to the screen.
        assertEquals(60, BitmapFactory.decodeFile(path).getWidth());
    }

    @Test
    public void aDeniedStoragePermissionLeadsToItsDialogs() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        ShareActivity share = shareScreen(Pictures.noFace(60, 80)).get();
        click(share.findViewById(R.id.gallery));
        // With the rationale flag set, a denial leads to the permission_storage dialog.
        shadowOf(share.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        answerPermissionRequest(share, PackageManager.PERMISSION_DENIED);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(share.getString(R.string.permission_storage), shadowOf(dialog).getMessage().toString());
        // No leaves the screen's buttons working: saving asks again.
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        // After no, a new tap on the save button asks for the permission again.
        click(share.findViewById(R.id.gallery));
        answerPermissionRequest(share, PackageManager.PERMISSION_DENIED);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Yes asks again at once, with the storage request code, and leaves that request pending
        // for the next answer.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(Constants.REQUEST_EXTERNAL_STORAGE_CODE, shadowOf(share).getLastRequestedPermission().requestCode);

        // Now the system would not show a rationale, so the next denial leads to the
        // no_storage_permission dialog.
        shadowOf(share.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        answerPermissionRequest(share, PackageManager.PERMISSION_DENIED);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(share.getString(R.string.no_storage_permission), shadowOf(dialog).getMessage().toString());
        // Clears the started intents, so the next one started for a result is the settings screen.
        forgetStarted(share);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent settings = shadowOf(share).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.fromParts("package", share.getPackageName(), null), settings.getData());
    }

    @Test
    public void sendGoesToTheChosenAppOnlyWhenInstalledOneAtATime() throws Exception {
        // Only this package is installed, so only its button may start a share; the other package
        // checked below is missing.
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(instagram);
        Bitmap finished = Pictures.noFace(60, 80);
        ActivityController<ShareActivity> controller = shareScreen(finished);
        ShareActivity share = controller.get();

        click(share.findViewById(R.id.instagram));
        // The send must be ACTION_SEND for a JPEG, aimed at the installed package, with the
        // message and the app's store page in its text.
        Intent send = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.instagram.android", send.getPackage());
        assertEquals("image/jpeg", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(share.getString(R.string.message)));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + share.getPackageName()));
        // The picture is passed as a content Uri that this app's resolver can open; it decodes to
        // the 60-pixel-wide picture.
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", picture.getScheme());
        try (InputStream in = share.getContentResolver().openInputStream(picture)) {
            assertEquals(60, BitmapFactory.decodeStream(in).getWidth());
        }

        // One action at a time: until the user returns from the share, taps do nothing.
        click(share.findViewById(R.id.facebook));
        // The tap on another button started nothing, because a send is still in progress.
        assertNull(shadowOf(share).getNextStartedActivity());
        // Pausing and resuming stands for the user coming back from the share, which lets taps
        // work again.
        controller.pause().resume();

        click(share.findViewById(R.id.twitter));
        // For a package that is not installed nothing starts, and a toast names the missing
        // package.
        assertNull(shadowOf(share).getNextStartedActivity());
        assertEquals(share.getString(R.string.app_not_installed, "com.twitter.android"), ShadowToast.getTextOfLatestToast());
        click(share.findViewById(R.id.back));
        // The back button finishes the screen.
        assertTrue(share.isFinishing());
    }
}
