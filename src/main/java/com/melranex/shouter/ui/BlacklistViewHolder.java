/*
 * Provides a list row built from the log-control layout that shows a fixed, centred blacklist
 * message with its checkbox hidden.
 */
package com.melranex.shouter.ui;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melranex.shouter.R;
import com.melranex.shouter.util.BoundViewHolder;
import com.melranex.shouter.util.ResultCallback;

public class BlacklistViewHolder extends BoundViewHolder {

    private final TextView titleView;
    private final CheckBox checkBox;
    /**
     * Set only through setCallback; nothing in this class reads it.
     */
    private ResultCallback<Boolean> callback;

    public BlacklistViewHolder(LayoutInflater inflater, ViewGroup container) {
        super(inflater.inflate(R.layout.listitem_log_control, container, false));
        titleView = (TextView) itemView.findViewById(R.id.title);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(R.string.message_comman_blacklist);
        checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
        // GONE rather than INVISIBLE, so the hidden checkbox takes no space and the centred title
        // can use the full row.
        checkBox.setVisibility(View.GONE);
    }

    @Deprecated
    public void setCallback(ResultCallback<Boolean> callback) {
        this.callback = callback;
    }
}
