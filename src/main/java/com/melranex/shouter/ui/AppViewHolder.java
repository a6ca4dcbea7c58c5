/*
 * Holds the icon, label and checkbox views of one app-selection row, found once so that binding
 * needs no lookups.
 */
package com.melranex.shouter.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melranex.shouter.R;
import com.melranex.shouter.util.BoundViewHolder;

public class AppViewHolder extends BoundViewHolder {

	ImageView iconView;
	TextView labelView;
	CheckBox checkBox;

	AppViewHolder(LayoutInflater inflater, ViewGroup parent) {
		// The parent only supplies layout params; the row is not attached here.
		super(inflater.inflate(R.layout.adapter_appselection, parent, false));
		iconView = ((ImageView) itemView.findViewById(R.id.image));
		labelView = ((TextView) itemView.findViewById(R.id.text));
		checkBox = ((CheckBox) itemView.findViewById(R.id.checkbox));
	}

}
