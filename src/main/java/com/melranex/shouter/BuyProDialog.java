package com.melranex.shouter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.f;
import android.support.v4.app.h;
import android.support.v7.app.b;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class BuyProDialog extends f implements DialogInterface.OnClickListener {

    /**
     * Order here is the display order in both the dialog and the pro notification.
     */
    public static final int[] buyReasons = new int[]{R.string.buy_reason_1, R.string.buy_reason_2
            , R.string.buy_reason_3, R.string.buy_reason_4, R.string.buy_reason_5};

    public static String getProTitle(Context context) {
        return "Get Shouter Pro";
    }

    /**
     * Every reason gets a bullet and a trailing newline, including the last.
     */
    public static CharSequence buildReasonsText(Context context) {
        StringBuilder msg = new StringBuilder();
        for (int id : buyReasons) {
            msg.append("• ").append(context.getString(id)).append("\n");
        }
        return msg;
    }

    @Override
    public Dialog c(Bundle savedInstanceState) {
        h activity = o();
        // Both buttons below pass this as their listener, so their clicks arrive in onClick.
        b.a builder = new b.a(activity,
                R.style.SimpleDialogTheme);
        builder.a(getProTitle(activity));

        View inflate = View.inflate(activity, R.layout.dialog_buy, null);
        ImageView imageView = inflate.findViewById(R.id.image);
        imageView.setImageResource(R.mipmap.ic_launcher_pro);

        TextView tvTitle = inflate.findViewById(R.id.title);
        tvTitle.setText(R.string.dialog_why_buy);

        TextView tvPoints = inflate.findViewById(R.id.points);
        tvPoints.setText(buildReasonsText(activity));

        builder.b(inflate);

        builder.a(R.string.sfc_buy, this);
        builder.c(R.string.sfc_later, this);

        return builder.b();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Opens the Play Store page of the pro package.
                a(ShouterUtils.playStoreIntent("com.melranex.proshouter"));
                break;
            // Neutral and negative share one branch.
            case DialogInterface.BUTTON_NEUTRAL:
            case DialogInterface.BUTTON_NEGATIVE:
                c();
                break;
        }
    }
}
