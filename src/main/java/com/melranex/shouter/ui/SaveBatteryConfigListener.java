package com.melranex.shouter.ui;

import android.content.DialogInterface;
import android.widget.CheckedTextView;
import android.widget.EditText;

import com.melranex.shouter.database.BatteryShoutSource;

/**
 * Dialog button handler that holds the dialog's views and passes them, along with the pressed
 * button, to BatteryPreferenceFragment.saveBatteryConfig.
 */
public final class SaveBatteryConfigListener implements DialogInterface.OnClickListener {
    private final BatteryPreferenceFragment fragment;
    private final BatteryShoutSource config;
    private final CheckedTextView checkBox1;
    private final EditText editText1;
    private final CheckedTextView checkBox2;
    private final EditText editText2;
    private final CheckedTextView checkBox3;
    private final EditText editText3;
    private final CheckedTextView checkBox4;
    private final EditText editText4;
    private final CheckedTextView checkBox5;
    private final EditText editText5;
    private final EditText editText6;

    public SaveBatteryConfigListener(BatteryPreferenceFragment fragment, BatteryShoutSource config, CheckedTextView checkBox1, EditText editText1, CheckedTextView checkBox2, EditText editText2, CheckedTextView checkBox3, EditText editText3, CheckedTextView checkBox4, EditText editText4, CheckedTextView checkBox5, EditText editText5, EditText editText6) {
        this.fragment = fragment;
        this.config = config;
        this.checkBox1 = checkBox1;
        this.editText1 = editText1;
        this.checkBox2 = checkBox2;
        this.editText2 = editText2;
        this.checkBox3 = checkBox3;
        this.editText3 = editText3;
        this.checkBox4 = checkBox4;
        this.editText4 = editText4;
        this.checkBox5 = checkBox5;
        this.editText5 = editText5;
        this.editText6 = editText6;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The argument order must match saveBatteryConfig's parameters. The five checkbox and text
        // pairs go in sequence, and editText6 has no checkbox of its own.
        fragment.saveBatteryConfig(config, checkBox1, editText1, checkBox2, editText2, checkBox3, editText3, checkBox4, editText4, checkBox5, editText5, editText6, dialog, which);
    }
}
