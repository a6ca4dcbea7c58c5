/*
 * Shows a dialog that pitches the pro package: a fixed title, an image, and a bullet list built
 * from the buy reasons. Choosing to buy sends the user to the pro package's store page. The static
 * helpers are also called outside the dialog, so the pro notification shows the same title and
 * reasons text.
 */
package com.melranex.shouter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class BuyProDialog extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * String resource ids of the selling points, in display order. ProNotifications reads this
     * array too, so adding an id here changes both the dialog and the notification.
     */
    public static final int[] buyReasons = new int[]{R.string.buy_reason_1, R.string.buy_reason_2
            , R.string.buy_reason_3, R.string.buy_reason_4, R.string.buy_reason_5};

    public static String getProTitle(Context context) {
        return "Get Shouter Pro";
    }

    /**
     * Appends one "• " line per reason, each ending in a newline, so five ids give five bullet
     * lines with a trailing newline.
     */
    public static CharSequence buildReasonsText(Context context) {
        StringBuilder msg = new StringBuilder();
        for (int id : buyReasons) {
            msg.append("• ").append(context.getString(id)).append("\n");
        }
        return msg;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                R.style.SimpleDialogTheme);
        builder.setTitle(getProTitle(activity));

        View view = View.inflate(activity, R.layout.dialog_buy, null);
        ImageView imageView = view.findViewById(R.id.image);
        imageView.setImageResource(R.mipmap.ic_launcher_pro);

        TextView tvTitle = view.findViewById(R.id.title);
        tvTitle.setText(R.string.dialog_why_buy);

        TextView tvPoints = view.findViewById(R.id.points);
        tvPoints.setText(buildReasonsText(activity));

        builder.setView(view);

        // The fragment is the click listener for both buttons, so onClick below tells them apart
        // by the button constant.
        builder.setPositiveButton(R.string.sfc_buy, this);
        builder.setNeutralButton(R.string.sfc_later, this);

        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // The store intent already carries FLAG_ACTIVITY_NEW_TASK from playStoreIntent.
                startActivity(ShouterUtils.playStoreIntent("com.melranex.proshouter"));
                break;
            case DialogInterface.BUTTON_NEUTRAL:
            case DialogInterface.BUTTON_NEGATIVE:
                dismiss();
                break;
        }
    }
}
