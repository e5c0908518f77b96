/*
 * Builds a one-button alert dialog fragment that asks the user to donate; tapping OK dismisses the
 * fragment, which also takes down the dialog it made.
 */
package com.obdenex.imagekitchenforandroid.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Invites the user to donate; its only button closes it.
 */
public class DonateDialog extends DialogFragment {

    /**
     * The fragment manager needs a public no-argument constructor to recreate the fragment, for
     * example after rotation.
     */
    public DonateDialog() {}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Donate");
        builder.setMessage("If this app helps you, please consider a donation to support its development.");
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing through the fragment rather than the dialog also removes the fragment
                // from its manager.
                DonateDialog.this.dismiss();
            }
        });
        return builder.create();
    }
}
