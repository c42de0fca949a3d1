package com.client.pedius.restyle;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import android.util.Log;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.client.pedius.R;

/**
 * Explains why permissions are needed and, on OK, asks for them through the fragment, so the
 * answer arrives in that fragment's onRequestPermissionsResult under requestCode. Creating it
 * shows the explanation.
 */
public class BottomSheetDialogCreator {

    public BottomSheetDialogCreator(final Fragment fragment, Activity activity, Context context, int iconRes, int titleRes,
                                    int messageRes, final String[] permissions, final int requestCode) {
        Log.d("BottomSheetDialogCreator", "explaining permissions for request " + requestCode);
        new AlertDialog.Builder(activity)
                .setIcon(iconRes)
                .setTitle(context.getString(titleRes))
                .setMessage(context.getString(messageRes))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fragment.requestPermissions(permissions, requestCode);
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
