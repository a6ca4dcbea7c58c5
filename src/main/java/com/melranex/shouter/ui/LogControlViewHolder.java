/*
 * A log list row with a checkbox and an enable action that flip the master history preference. The
 * checkbox starts in the state passed to the constructor.
 */
package com.melranex.shouter.ui;

import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.melranex.shouter.R;
import com.melranex.shouter.util.BoundViewHolder;

public class LogControlViewHolder extends BoundViewHolder {
    private final CheckBox checkBox;

    public LogControlViewHolder(LayoutInflater inflater, ViewGroup parent, boolean checked) {
        super(inflater.inflate(R.layout.listitem_log_control, parent, false));

        checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
        checkBox.setChecked(checked);

        // The click handler sits on the action view, not on the checkbox itself.
        itemView.findViewById(R.id.action_enable).setOnClickListener(this::toggleMasterHistory);
    }

    private void toggleMasterHistory(View v) {
        // The box is flipped first and its new state is then written, so the stored preference
        // matches the box; apply saves in the background.
        checkBox.setChecked(!checkBox.isChecked());
        PreferenceManager.getDefaultSharedPreferences(v.getContext())
                .edit()
                .putBoolean(v.getResources().getString(R.string.pk_master_history), checkBox.isChecked())
                .apply();
    }
}
