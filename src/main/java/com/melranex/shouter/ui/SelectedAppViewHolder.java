/*
 * Holds the views of one selected-app row, inflated from adapter_appselected and looked up by id
 * once, so SelectedAppAdapter can set the icon, label, checkbox and delete button on each bind
 * without searching again. The fields and constructor are package-private.
 */
package com.melranex.shouter.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melranex.shouter.R;
import com.melranex.shouter.util.BoundViewHolder;

public class SelectedAppViewHolder extends BoundViewHolder {

    ImageView imageView;
    TextView textView;
    ImageButton deleteButton;
    CheckBox checkBox;

    SelectedAppViewHolder(LayoutInflater inflater, ViewGroup container) {
        super(inflater.inflate(R.layout.adapter_appselected, container, false));

        imageView = (ImageView) itemView.findViewById(R.id.image);
        textView = (TextView) itemView.findViewById(R.id.text);
        deleteButton = (ImageButton) itemView.findViewById(R.id.delete);
        checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
    }

}
