/*
 * Keeps direct references to the name, nickname, number, checkbox and edit views of a contact row
 * inflated from listitem_contacts, which ContactAdapter fills on each bind.
 */
package com.melranex.shouter.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melranex.shouter.R;
import com.melranex.shouter.util.BoundViewHolder;

public class ContactViewHolder extends BoundViewHolder {

    public final TextView nameView;
    public final TextView nicknameView;
    public final TextView numberView;
    public final CheckBox checkBox;
    public final View editButton;

    public ContactViewHolder(LayoutInflater inflater, ViewGroup container) {
        // Inflated with attachToRoot false, so the container is used only for layout parameters
        // and the row itself is not attached to it.
        super(inflater.inflate(R.layout.listitem_contacts, container, false));
        nameView = (TextView) itemView.findViewById(R.id.name);
        nicknameView = (TextView) itemView.findViewById(R.id.nickname);
        numberView = (TextView) itemView.findViewById(R.id.number);
        checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
        // Kept as a plain View because only its tag and click listener are set.
        editButton = itemView.findViewById(R.id.action_edit);
    }
}
