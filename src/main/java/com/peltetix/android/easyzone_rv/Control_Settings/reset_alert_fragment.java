/*
 * Shows a plain alert dialog with a single OK button that only dismisses it.
 */
package com.peltetix.android.easyzone_rv.Control_Settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class reset_alert_fragment extends DialogFragment {
    /**
     * This is also the dialog's message text, read when the dialog is built, so changing this
     * static field beforehand changes the message shown.
     */
    public static String TAG = "PurchaseConfirmationDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Build the dialog
        return new AlertDialog.Builder(requireContext())
                .setMessage(TAG)
                .setPositiveButton("OK", (dialog, which) -> {
                })
                .create();
    }

}
