/*
 * Handles the OK button of the storage-permission rationale. It dismisses its dialog first and
 * then asks the system for WRITE_EXTERNAL_STORAGE through the stored activity. The result of that
 * request arrives in that activity.
 */
package com.brarotra.device;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;

/**
 * OK handler of the rationale dialog. It closes the dialog and then requests the storage
 * permission.
 */
class RationaleOkListener implements DialogInterface.OnClickListener {

    /**
     * Both fields are set once in the constructor; the activity is the one the permission request
     * is made on.
     */
    private final AlertDialog alertDialog;
    private final Activity activity;

    RationaleOkListener(AlertDialog alertDialog, Activity activity)
    {
        this.alertDialog = alertDialog;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        alertDialog.dismiss();
        // Uses the same request code, 1111, as the direct request, so both paths report their
        // result under one code.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1111);
    }
}
