/*
 * Inflates a log list row and keeps its title, time and delete views in public final fields, so a
 * list adapter can bind them without looking them up again.
 */
package com.melranex.shouter.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melranex.shouter.R;
import com.melranex.shouter.util.BoundViewHolder;

public class LogViewHolder extends BoundViewHolder  {
    public final TextView titleView;
    public final TextView timeView;
    public final ImageView deleteButton;

    public LogViewHolder(LayoutInflater inflater, ViewGroup parent ) {
        super(inflater.inflate(R.layout.listitem_log, parent, false));

        titleView = (TextView) itemView.findViewById(R.id.title);
        timeView = (TextView) itemView.findViewById(R.id.time);
        deleteButton = (ImageView) itemView.findViewById(R.id.action_delete);
    }
}
