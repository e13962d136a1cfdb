/*
 * Saves a bitmap to storage on a background thread. On releases before Android Q it first asks for
 * write-storage permission. save keeps the bitmap and either starts a SaveTask at once or requests
 * permission. The hosting activity must pass its permission result to onRequestPermissionsResult,
 * which starts the task when permission is granted or shows a dialog when it is denied. Start,
 * finish and failure go to an ISaveHelperInterface listener, which is taken from the activity or
 * set later.
 */
package com.zallalin.live.stickers.helpers.save;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zallalin.live.stickers.R;
import com.zallalin.live.stickers.helpers.Constants;
import com.zallalin.live.stickers.helpers.SavePictureHelper;

public class SaveHelper {
    private Activity mActivity;
    private Bitmap bmp;
    private ISaveHelperInterface mISaveHelperInterface;

    /**
     * The listener is picked up automatically only when the activity implements the interface.
     * Otherwise setISaveHelperInterface must be called, or every callback is skipped.
     */
    public SaveHelper(Activity mActivity) {
        this.mActivity = mActivity;
        if (mActivity instanceof ISaveHelperInterface) {
            setISaveHelperInterface((ISaveHelperInterface) mActivity);
        }
    }

    public void save(Bitmap bmp) {
        // Stored in the field because the permission path resumes later, in
        // onRequestPermissionsResult, and SaveTask reads the bitmap from here.
        this.bmp = bmp;
        if (bmp != null) {
            // From Q on, no permission is requested and saving goes ahead directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveAs();
            } else {
                int permissionCheck = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    // The request is asynchronous. Its answer reaches the activity's callback,
                    // which must forward it here with request code 102.
                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constants.REQUEST_EXTERNAL_STORAGE_CODE);
                } else {
                    saveAs();
                }
            }
        } else {
            reportSaveFailed();
        }
    }

    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array is ignored: nothing is saved and saveFailed is not called. Only
        // the first entry is checked, matching the single permission requested.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == Constants.REQUEST_EXTERNAL_STORAGE_CODE) {
                    saveAs();
                }
            } else {
                if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    if (requestCode == Constants.REQUEST_EXTERNAL_STORAGE_CODE) {
                        // True when the user denied but can still be asked, so the dialog offers
                        // to request again. When it is false after a denial, the system prompt
                        // would not appear, so the other branch sends the user to settings.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            builder.setTitle(mActivity.getString(R.string.permission_denied));
                            builder.setMessage(mActivity.getString(R.string.permission_storage));
                            builder.setPositiveButton(mActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The repeated request comes back through this same method.
                                    ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            Constants.REQUEST_EXTERNAL_STORAGE_CODE);
                                }
                            });
                            builder.setNegativeButton(mActivity.getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Not saved: the caller's buttons work again.
                                    reportSaveFailed();
                                }
                            });
                            builder.show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            builder.setTitle(mActivity.getString(R.string.permission_denied));
                            builder.setMessage(mActivity.getString(R.string.no_storage_permission));
                            builder.setPositiveButton(mActivity.getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens this app's details screen in system settings, found
                                    // through a "package:" URI built from the package name.
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", mActivity.getPackageName(), null);
                                    intent.setData(uri);
                                    mActivity.startActivityForResult(intent, Constants.REQUEST_EXTERNAL_STORAGE_CODE);
                                }
                            });
                            builder.setNegativeButton(mActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Not saved: the caller's buttons work again.
                                    reportSaveFailed();
                                }
                            });
                            builder.show();
                        }
                    }
                }
            }
        }
    }

    private void reportSaveFailed() {
        if (mISaveHelperInterface != null) {
            mISaveHelperInterface.saveFailed();
        }
    }

    public void setISaveHelperInterface(ISaveHelperInterface mISaveHelperInterface) {
        this.mISaveHelperInterface = mISaveHelperInterface;
    }

    /**
     * onPreExecute and onPostExecute run on the main thread, and doInBackground runs on a worker
     * thread.
     */
    public class SaveTask extends AsyncTask<Void, Void, Boolean> {
        // Taken when the task is made, so a later save does not replace this task's picture.
        private final Bitmap bmp = SaveHelper.this.bmp;

        @Override
        protected Boolean doInBackground(Void... params) {
            // The picture is named by the current time in milliseconds and tagged with the app
            // name. Because true is always returned, saveFinish follows any background run that
            // returns normally.
            SavePictureHelper.INSTANCE.saveImage(mActivity, String.valueOf(System.currentTimeMillis()), mActivity.getString(R.string.app_name), bmp);
            return true;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mISaveHelperInterface != null) {
                mISaveHelperInterface.saveStart();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (mISaveHelperInterface != null) {
                mISaveHelperInterface.saveFinish();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task is reported as a failure, because AsyncTask skips onPostExecute
            // after cancellation.
            reportSaveFailed();
        }


    }

    private void saveAs() {
        // A new task is made for each save because an AsyncTask instance can execute only once.
        // The thread-pool executor lets saves run side by side instead of waiting in the default
        // serial queue.
        SaveTask task = new SaveTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * The listener is called on the main thread: saveStart before the background work, saveFinish
     * after it, and saveFailed for a null bitmap, a declined dialog or a cancelled task.
     */
    public interface ISaveHelperInterface {
        void saveStart();

        void saveFinish();

        void saveFailed();
    }
}
