package com.brarotra.device;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Cancel handler of the rationale dialog. It closes the dialog and requests nothing.
 */
class DeviceUtils$1$1 implements DialogInterface.OnClickListener {

    private final AlertDialog alertDialog;

    DeviceUtils$1$1(DeviceUtils$1 owner, AlertDialog alertDialog)
    {
        this.alertDialog = alertDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        alertDialog.dismiss();
    }
}
