/*
 * List header row holding a heading, an extra text and an action view, each looked up once from
 * the inflated header layout.
 */
package com.melranex.shouter.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melranex.shouter.R;
import com.melranex.shouter.util.BoundViewHolder;

public class HeaderHolder extends BoundViewHolder {
    public final View actionView;
    public final TextView extraText;
    public final TextView headingText;

    protected HeaderHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        // Passing false leaves the view unattached, so the parent list can add it itself.
        super(layoutInflater.inflate(R.layout.listitem_header, viewGroup, false));
        actionView = itemView.findViewById(R.id.header_action_view);
        headingText = (TextView) itemView.findViewById(R.id.text_heading);
        extraText = (TextView) itemView.findViewById(R.id.text_extra);
    }
}
