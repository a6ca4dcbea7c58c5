/*
 * Dialog fragment that asks the user to install a companion app. It builds an AlertDialog around a
 * custom view holding an icon, a heading and a bulleted list of reasons, with Install and Later
 * buttons. Both buttons route to onClick: Install launches the store intent from
 * ShouterUtils.playStoreIntent for that package, and Later dismisses the dialog.
 */
package com.melranex.shouter.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melranex.shouter.R;
import com.melranex.shouter.ShouterUtils;

/**
 * Represents a dialog for Placebook
 */
public class PlacebookInstallDialog extends android.support.v4.app.DialogFragment implements DialogInterface.OnClickListener {
    /**
     * The order of this array is the order in which the bullets appear.
     */
    public static final int[] pbReasonIds = {R.string.pb_reason_1, R.string.pb_reason_2, R.string.pb_reason_3, R.string.pb_reason_4, R.string.pb_reason_5};

    /**
     * Gives one line per reason, each starting with a bullet and a space and ending in a newline,
     * so the five ids produce five lines. The StringBuilder itself is returned as the
     * CharSequence.
     */
    public static CharSequence buildReasonText(Context context) {
        StringBuilder sb = new StringBuilder();
        for (int resId : pbReasonIds) {
            sb.append("\u2022 ").append(context.getString(resId)).append("\n");
        }
        return sb;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity context = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.SimpleDialogTheme);
        builder.setTitle(R.string.placebook_required);
        View dialogView = View.inflate(context, R.layout.dialog_buy, null);
        ((ImageView) dialogView.findViewById(R.id.image)).setImageResource(R.drawable.ic_launcher_pb);
        ((TextView) dialogView.findViewById(R.id.title)).setText(R.string.why_install);
        ((TextView) dialogView.findViewById(R.id.points)).setText(buildReasonText(context));

        builder.setView(dialogView);
        builder.setPositiveButton(R.string.sfc_install, this);
        builder.setNeutralButton(R.string.sfc_later, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case Dialog.BUTTON_NEUTRAL:
            case Dialog.BUTTON_NEGATIVE:
                dismiss();
                break;
            case Dialog.BUTTON_POSITIVE:
                // Only starts the store intent; the AlertDialog's own button handling closes the
                // dialog after a positive press.
                startActivity(ShouterUtils.playStoreIntent("com.melranex.places"));
                break;
        }
    }
}
