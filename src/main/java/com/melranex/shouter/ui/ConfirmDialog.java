package com.melranex.shouter.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.melranex.shouter.util.ResultCallback;

/**
 * Builds a two-button confirmation dialog whose buttons and cancel action report to callbacks from
 * the caller.
 */
public class ConfirmDialog {
    private static final String TAG = "n";
    private Dialog dialog;
    private final Context context;

    public ConfirmDialog(Context context) {
        this.context = context;
    }

    private static void onNegativeClick(ResultCallback resultCallback, DialogInterface dialogInterface, int i) {
        if (resultCallback != null) {
            resultCallback.onResult(null);
        }
    }

    private static void onCancel(boolean z, ResultCallback resultCallback, DialogInterface dialogInterface) {
        if (z && resultCallback != null) {
            resultCallback.onResult(null);
        }
    }

    private static void onPositiveClick(ResultCallback resultCallback, DialogInterface dialogInterface, int i) {
        if (resultCallback != null) {
            resultCallback.onResult(null);
        }
    }

    /**
     * The fourth text is paired with resultCallback2 and the third with resultCallback. Cancelling
     * calls resultCallback only when z is true. Each callback receives null, and either callback
     * may be null.
     */
    public void showConfirm(CharSequence charSequence, CharSequence charSequence2, CharSequence charSequence3, CharSequence charSequence4, ResultCallback resultCallback, ResultCallback resultCallback2, boolean z) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(charSequence);
        builder.setMessage(charSequence2);
        builder.setPositiveButton(charSequence4, (dialogInterface, i) -> onPositiveClick(resultCallback2, dialogInterface, i));
        builder.setNegativeButton(charSequence3, (dialogInterface, i) -> onNegativeClick(resultCallback, dialogInterface, i));
        builder.setOnCancelListener(dialogInterface -> onCancel(z, resultCallback, dialogInterface));
        builder.setCancelable(true);
        dialog = builder.show();
    }
}
