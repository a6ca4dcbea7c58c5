/*
 * List row for one silent hour, with a heading and seven day checkboxes from Monday to Sunday.
 * Each box is tagged with its Calendar day number, so a shared check listener can tell which day
 * changed. setDaysChecked fills the boxes from per-day hour lists indexed by that same number. The
 * heading and the toggle share one click listener.
 */
package com.melranex.shouter.ui;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melranex.shouter.R;
import com.melranex.shouter.util.BoundViewHolder;

import java.util.ArrayList;

public class SilentHourHolder extends BoundViewHolder {
    /**
     * Monday comes first. The loop reads this many children from the days container, so it needs
     * at least seven.
     */
    private static final String[] DAY_LABELS = new String[]{"M", "T", "W", "T", "F", "S", "S"};
    public final CheckBox[] dayChecks;
    public final TextView headingText;

    private final View toggleView;


    public SilentHourHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        super(layoutInflater.inflate(R.layout.listitem_silent_hour, viewGroup, false));
        TextView textView;
        headingText = (TextView) itemView.findViewById(R.id.text_heading);
        toggleView = itemView.findViewById(R.id.toggle);
        LinearLayout linearLayout = (LinearLayout) itemView.findViewById(R.id.days_container);
        dayChecks = new CheckBox[DAY_LABELS.length];
        View view = null;
        for (int i = 0; i < DAY_LABELS.length; i++) {
            view = linearLayout.getChildAt(i);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
            // Tags hold Calendar day numbers: Monday is 2, Sunday wraps to 1
            int day = i + 2;
            if (day > 7) {
                day = 1;
            }
            checkBox.setTag(Integer.valueOf(day));
            dayChecks[i] = checkBox;
            ((TextView) view.findViewById(R.id.text)).setText(DAY_LABELS[i]);
        }
        // After the loop, view is the seventh child, Sunday. It is null only if there are no
        // labels.
        if (view != null) {
            textView = (TextView) view.findViewById(R.id.text);
            // Sunday label in red
            textView.setTextColor(Color.RED);
        }

    }

    public void setClickListener(View.OnClickListener onClickListener) {
        // Either view may be absent from the layout, so each is checked before use.
        if (toggleView != null) {
            toggleView.setOnClickListener(onClickListener);
        }
        if (headingText != null) {
            headingText.setOnClickListener(onClickListener);
        }
    }

    public void setDayCheckListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        for (CheckBox checkBox : dayChecks) {
            checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
        }
    }

    /**
     * hoursByDay is indexed by Calendar day number, 1 to 7, so it needs at least eight entries
     * and index 0 is never read. Box 6, Sunday, reads index 1. Each box is checked when the hour is
     * in that day's list.
     */
    public void setDaysChecked(ArrayList<Integer>[] hoursByDay, int hour) {
        // Each index read matches the tag of the box it sets.
        dayChecks[0].setChecked(hoursByDay[2].contains(hour));
        dayChecks[1].setChecked(hoursByDay[3].contains(hour));
        dayChecks[2].setChecked(hoursByDay[4].contains(hour));
        dayChecks[3].setChecked(hoursByDay[5].contains(hour));
        dayChecks[4].setChecked(hoursByDay[6].contains(hour));
        dayChecks[5].setChecked(hoursByDay[7].contains(hour));
        dayChecks[6].setChecked(hoursByDay[1].contains(hour));
    }
}
