/*
 * Shows a two-button confirmation dialog and sends each way of closing it to one of two optional
 * callbacks, passing null as the result. showConfirm builds the dialog and keeps the shown
 * instance in a field. The three static handlers hold the null checks, so each listener lambda
 * stays one line.
 */
package com.melranex.shouter.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.melranex.shouter.util.ResultCallback;

public class ConfirmDialog {
    private static final String TAG = "n";
    private Dialog dialog;
    private final Context context;

    public ConfirmDialog(Context context) {
        this.context = context;
    }

    /**
     * Runs for the negative button. The dialog and the button index are ignored.
     */
    private static void onNegativeClick(ResultCallback onNegative, DialogInterface dialogInterface, int i) {
        if (onNegative != null) {
            onNegative.onResult(null);
        }
    }

    /**
     * Cancelling, such as a back press, lands here and not in onNegativeClick, so a cancel runs no
     * callback unless cancelNegative is set.
     */
    private static void onCancel(boolean cancelNegative, ResultCallback onNegative, DialogInterface dialogInterface) {
        if (cancelNegative && onNegative != null) {
            onNegative.onResult(null);
        }
    }

    private static void onPositiveClick(ResultCallback onPositive, DialogInterface dialogInterface, int i) {
        if (onPositive != null) {
            onPositive.onResult(null);
        }
    }

    /**
     * Cancelling calls onNegative only when cancelNegative is true. Each callback receives null,
     * and either callback may be null.
     */
    public void showConfirm(CharSequence title, CharSequence message, CharSequence negativeText, CharSequence positiveText, ResultCallback onNegative, ResultCallback onPositive, boolean cancelNegative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, (dialogInterface, i) -> onPositiveClick(onPositive, dialogInterface, i));
        builder.setNegativeButton(negativeText, (dialogInterface, i) -> onNegativeClick(onNegative, dialogInterface, i));
        builder.setOnCancelListener(dialogInterface -> onCancel(cancelNegative, onNegative, dialogInterface));
        builder.setCancelable(true);
        // show() both creates and displays the dialog. A later call overwrites the stored
        // reference.
        dialog = builder.show();
    }
}
