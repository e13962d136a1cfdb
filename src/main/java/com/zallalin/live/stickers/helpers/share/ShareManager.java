/*
 * Shares one picture with one chosen app. initShareManager stores the activity, the bitmap and the
 * texts, and resets the started flag. shareViaSocialNetworks then checks that the package is
 * installed, writes the bitmap to the cache, wraps it in a FileProvider Uri and starts ACTION_SEND
 * aimed at that package. Failures are reported at once through finished. Success is reported only
 * later, from onResume, after startActivity has set shareStarted. All of this state lives in one
 * shared instance, so a new init replaces the share before it.
 */
package com.zallalin.live.stickers.helpers.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.zallalin.live.stickers.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Sends the finished picture to one app with ACTION_SEND. The picture goes as a JPEG in the cache
 * folder "share/", handed out as a content Uri by the app's FileProvider. The result reaches the
 * activity when it implements IShareTaskStatus: a failure at once, a started share when the
 * activity resumes after it.
 */
public class ShareManager {
    private static ShareManager ourInstance = null;

    private Activity activity;
    private Bitmap bitmap;
    private String link;
    private String message;
    private String title;
    private IShareTaskStatus listener;
    private boolean shareStarted = false;

    public static ShareManager getInstance() {
        // The instance is created on the first call and kept in the static field afterwards, so
        // every caller shares the same fields.
        if (ourInstance == null)
            ourInstance = new ShareManager();
        return ourInstance;
    }

    private ShareManager() {
    }

    public void initShareManager(Activity activity, Bitmap bitmap, String link, String message, String title) {
        this.activity = activity;
        this.bitmap = bitmap;
        this.link = link;
        this.message = message;
        this.title = title;
        // Only an activity that implements IShareTaskStatus hears results. For any other activity,
        // finished does nothing.
        this.listener = activity instanceof IShareTaskStatus ? (IShareTaskStatus) activity : null;
        this.shareStarted = false;
    }

    public void shareViaSocialNetworks(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed.
            // This makes it the install check, done before any file is written.
            activity.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            finished(false, activity.getString(R.string.app_not_installed, packageName));
            return;
        }

        Uri uri;
        try {
            File folder = new File(activity.getCacheDir(), "share");
            folder.mkdirs();
            // The file name is fixed, so each share overwrites the previous picture.
            File file = new File(folder, "picture.jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        } catch (IOException e) {
            finished(false, activity.getString(R.string.share_failed));
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.setPackage(packageName);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, message + " " + link);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // Lets the receiving app read the content Uri, which it could not open otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
            // Set only after startActivity returns, so onResume reports success only for a share
            // that was actually launched.
            shareStarted = true;
        } catch (ActivityNotFoundException e) {
            finished(false, activity.getString(R.string.share_failed));
        }
    }

    /**
     * Called when the activity resumes: a share started before it has ended.
     */
    public void onResume() {
        if (shareStarted) {
            // Cleared before reporting, so a later resume does not report the same share a second
            // time.
            shareStarted = false;
            finished(true, null);
        }
    }

    private void finished(boolean status, String error) {
        if (listener != null)
            listener.onShareTaskFinished(status, error);
    }

    public interface IShareTaskStatus {
        void onShareTaskFinished(boolean status, String error);
    }
}
