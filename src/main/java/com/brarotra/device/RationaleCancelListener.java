/*
 * Handles the Cancel button of the storage-permission rationale by dismissing the dialog it was
 * built with; no permission request follows.
 */
package com.brarotra.device;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Cancel handler of the rationale dialog. It closes the dialog and requests nothing.
 */
class RationaleCancelListener implements DialogInterface.OnClickListener {

    /**
     * The dialog to dismiss, handed in by StoragePermissionRequest when it builds the dialog.
     */
    private final AlertDialog alertDialog;

    RationaleCancelListener(AlertDialog alertDialog)
    {
        this.alertDialog = alertDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        alertDialog.dismiss();
    }
}
