/*
 * Base activity that offers a one-time first-focus hook, a banner loader controlled by a string
 * flag, a drawable lookup by name and a single-slot permission flow. checkPermision stores the
 * permission, request code, messages and listener in fields, then either reports success at once
 * or asks the system. onRequestPermissionsResult reads those fields back, so only the latest
 * request is tracked and a result with any other code is ignored. On denial it shows a dialog that
 * can retry, open the app's settings page, or report the denial to the listener, and
 * onActivityResult rechecks the permission after the return from settings.
 */
package com.zallalin.live.stickers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.library.ads.AdsHelper;

@SuppressLint("Registered")
public class MasterActivity extends AppCompatActivity {

    private String permission;
    private int permissionCode;
    private String message;
    private String settingsMessage;

    /**
     * Listener of the most recent checkPermision call; each new call overwrites it.
     */
    IPermissionInterface permissionListener;

    /**
     * True from onCreate until the first focus change, so onFirstInit runs once per activity
     * instance.
     */
    boolean firstInit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.firstInit = true;
    }

    protected void onFirstInit() {
    }

    protected void onRequestedPermission() {
    }

    protected void onDeniedPermission() {
    }

    /**
     * onFirstInit runs on the first focus change after onCreate, whether focus was gained or lost,
     * because hasFocus is not checked.
     */
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (this.firstInit) {
            onFirstInit();
            this.firstInit = false;
        }
    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Loads a banner into layout only when the flag equals "ON", ignoring case; any other value,
     * including an empty one, leaves the layout untouched.
     */
    public void initAdMobBanner(RelativeLayout layout, String on) {
        if (on.equalsIgnoreCase("ON")) {
            AdsHelper.Companion.getInstance().loadBanner(layout, null);
        }
    }

    /**
     * Returns the drawable resource id for a name, or 0 when no drawable has that name.
     */
    public int getRes(String file_name) {
        return getResources().getIdentifier(file_name, "drawable", getPackageName());
    }
    /**
     * Empty message strings fall back to the storage texts. If the permission is already granted,
     * onRequestedPermission and permissionAllowed run synchronously inside this call; otherwise
     * the system dialog is shown and the answer arrives in onRequestPermissionsResult.
     */
    public void checkPermision(String permission, int permissionCode, String message, String settingsMessage, IPermissionInterface permissionListener) {

        this.permissionListener = permissionListener;
        this.permission = permission;
        this.permissionCode = permissionCode;
        this.message = message;
        this.settingsMessage = settingsMessage;

        if(message.equals(""))
            this.message = getString(R.string.permission_storage);

        if(settingsMessage.equals(""))
            this.settingsMessage = getString(R.string.no_storage_permission);

        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, permissionCode);
        } else {
            onRequestedPermission();
            if (permissionListener != null)
                permissionListener.permissionAllowed();
        }
    }

    /**
     * Only the first grant result is read, matching the single permission requested. An empty
     * result array does nothing, so neither listener method is called.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == permissionCode) {

                    onRequestedPermission();

                    if (permissionListener != null)
                        permissionListener.permissionAllowed();
                }
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                if (requestCode == permissionCode) {

                    // True when the user denied without asking not to be asked again, so a retry
                    // can still show the system dialog; otherwise only the settings page can grant
                    // the permission.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(MasterActivity.this);
                        builder.setTitle(getString(R.string.permission_denied));
                        builder.setMessage(message);

                        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Asks again with the same code, so the answer comes back through
                                // this method.
                                ActivityCompat.requestPermissions(MasterActivity.this, new String[]{permission}, permissionCode);
                            }
                        });

                        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onDeniedPermission();
                                if (permissionListener != null)
                                    permissionListener.permissionDenied();
                            }
                        });

                        builder.show();

                    } else {

                        AlertDialog.Builder builder = new AlertDialog.Builder(MasterActivity.this);
                        builder.setTitle(getString(R.string.permission_denied));
                        builder.setMessage(settingsMessage);

                        builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                // Reusing the request code lets onActivityResult recognise the
                                // return from settings.
                                startActivityForResult(intent, permissionCode);
                            }
                        });

                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onDeniedPermission();
                                if (permissionListener != null)
                                    permissionListener.permissionDenied();
                            }
                        });
                        builder.show();
                    }
                }
            }
        }
    }

    /**
     * After the return from settings, only the onRequestedPermission hook runs, and only if the
     * permission is now granted; permissionAllowed is not called on this path.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == this.permissionCode) {
            if (ContextCompat.checkSelfPermission(this, this.permission) == PackageManager.PERMISSION_GRANTED) {
                onRequestedPermission();
            }
        }
    }

    /**
     * Callbacks for checkPermision: permissionAllowed on a grant, and permissionDenied when the
     * user declines in either denial dialog.
     */
    public interface IPermissionInterface {
        void permissionAllowed();

        void permissionDenied();
    }
}
