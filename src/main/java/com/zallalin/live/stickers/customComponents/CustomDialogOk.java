package com.zallalin.live.stickers.customComponents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zallalin.live.stickers.R;

/**
 * A dialog with a message and an OK button that closes it.
 */
public class CustomDialogOk extends AlertDialog {

    public CustomDialogOk(Activity activity, String message) {
        super(activity);
        setMessage(message);
        setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.ok),
                (dialog, which) -> dismiss());
    }
}
