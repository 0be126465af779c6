/*
 * Decides how storage permission is asked for. When Android reports that a rationale is due, it
 * builds a themed dialog whose buttons are handled by RationaleOkListener and
 * RationaleCancelListener. Otherwise it asks for WRITE_EXTERNAL_STORAGE directly, with the same
 * request code the OK button uses.
 */
package com.brarotra.device;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

/**
 * Runs on the UI thread to request storage permission. When the system says a rationale should be
 * shown, an explanation dialog with OK and Cancel comes first.
 */
class StoragePermissionRequest implements Runnable
{

    /**
     * The activity that provides the dialog's context, the resources and the permission request.
     */
    private final Activity activity;

    StoragePermissionRequest(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        String packageName = activity.getPackageName();
        // Android returns true here only after the user has already denied the permission once
        // without choosing not to be asked again. On a first request this is false, so the system
        // prompt appears straight away.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            // The Material alert theme exists only from API 21, so older devices get the
            // DeviceDefault dialog theme.
            int style = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Material_Dialog_Alert : android.R.style.Theme_DeviceDefault_Dialog;
            AlertDialog.Builder innerBuilder = new AlertDialog.Builder(activity, style);
            final AlertDialog alertDialog = innerBuilder.create();
            // The message is looked up by the resource name "need_save_perm" in the app's own
            // package.
            innerBuilder.setMessage(activity.getResources().getIdentifier("need_save_perm", "string", packageName));
            // Both listeners receive the dialog created above from the builder.
            innerBuilder.setNegativeButton(android.R.string.cancel, new RationaleCancelListener(alertDialog));
            innerBuilder.setPositiveButton(android.R.string.ok, new RationaleOkListener(alertDialog, activity));
            innerBuilder.show();
        }
        else
        {
            // Request code 1111 is shared with RationaleOkListener.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1111);
        }
    }
}
