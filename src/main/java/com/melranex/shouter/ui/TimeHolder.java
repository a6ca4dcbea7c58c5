/*
 * Holds the check box and time label of one list row, found by id once when the holder is built.
 */
package com.melranex.shouter.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melranex.shouter.R;

public class TimeHolder extends RecyclerView.ViewHolder {

    CheckBox checkBox;
    TextView timeText;

    public TimeHolder(View itemView) {
        super(itemView);
        checkBox = itemView.findViewById(R.id.checkbox);
        timeText = itemView.findViewById(R.id.time);
    }
}
