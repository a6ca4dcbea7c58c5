/*
 * Dialog button listener that captures the battery dialog's check boxes and text fields when it is
 * created. On any button press it passes them, together with the battery source, the dialog and
 * the pressed button, to BatteryPreferenceFragment.saveBatteryConfig. It holds no logic of its
 * own, so whether a given button saves anything is decided there.
 */
package com.melranex.shouter.ui;

import android.content.DialogInterface;
import android.widget.CheckedTextView;
import android.widget.EditText;

import com.melranex.shouter.database.BatteryShoutSource;

/**
 * Each instance is tied to one dialog's set of views; all fields are final and set only in the
 * constructor.
 */
public final class SaveBatteryConfigListener implements DialogInterface.OnClickListener {
    private final BatteryPreferenceFragment fragment;
    private final BatteryShoutSource config;
    private final CheckedTextView connectedCheckedView;
    private final EditText connectedEditTxt;
    private final CheckedTextView disconnectedCheckedView;
    private final EditText disconnectedEditTxt;
    private final CheckedTextView lowCheckedView;
    private final EditText lowEditTxt;
    private final CheckedTextView fullCheckedView;
    private final EditText fullEditTxt;
    private final CheckedTextView statCheckedView;
    private final EditText statPrefix;
    private final EditText statSuffix;

    /**
     * Keeps references to the views, not their values, so saveBatteryConfig sees whatever the user
     * has entered by the time a button is pressed.
     */
    public SaveBatteryConfigListener(BatteryPreferenceFragment fragment, BatteryShoutSource config, CheckedTextView connectedCheckedView, EditText connectedEditTxt, CheckedTextView disconnectedCheckedView, EditText disconnectedEditTxt, CheckedTextView lowCheckedView, EditText lowEditTxt, CheckedTextView fullCheckedView, EditText fullEditTxt, CheckedTextView statCheckedView, EditText statPrefix, EditText statSuffix) {
        this.fragment = fragment;
        this.config = config;
        this.connectedCheckedView = connectedCheckedView;
        this.connectedEditTxt = connectedEditTxt;
        this.disconnectedCheckedView = disconnectedCheckedView;
        this.disconnectedEditTxt = disconnectedEditTxt;
        this.lowCheckedView = lowCheckedView;
        this.lowEditTxt = lowEditTxt;
        this.fullCheckedView = fullCheckedView;
        this.fullEditTxt = fullEditTxt;
        this.statCheckedView = statCheckedView;
        this.statPrefix = statPrefix;
        this.statSuffix = statSuffix;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The argument order must match saveBatteryConfig's parameters. The five checkbox and text
        // pairs go in sequence, and statSuffix has no checkbox of its own.
        fragment.saveBatteryConfig(config, connectedCheckedView, connectedEditTxt, disconnectedCheckedView, disconnectedEditTxt, lowCheckedView, lowEditTxt, fullCheckedView, fullEditTxt, statCheckedView, statPrefix, statSuffix, dialog, which);
    }
}
