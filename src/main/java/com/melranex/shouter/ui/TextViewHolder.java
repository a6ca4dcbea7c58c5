/*
 * Holds a plain, centred TextView built in code rather than inflated, filling the list width and
 * wrapping its height.
 */
package com.melranex.shouter.ui;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melranex.shouter.util.BoundViewHolder;

public class TextViewHolder extends BoundViewHolder {
    public final TextView textView;

    public TextViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        // The inflater is used only for its context.
        super(new TextView(layoutInflater.getContext()));
        textView = (TextView) itemView;
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setGravity(Gravity.CENTER);
    }
}
