package com.melranex.shouter.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melranex.shouter.util.BoundViewHolder;

public class TextViewHolder extends BoundViewHolder {
    public final TextView textView;

    public TextViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        super(new TextView(layoutInflater.getContext()));
        textView = (TextView) itemView;
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving full width and text height. 17 is
        // Gravity.CENTER.
        textView.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
        textView.setGravity(17);
    }
}
