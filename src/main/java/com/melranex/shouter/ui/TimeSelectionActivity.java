/*
 * Grid of checkable time slots that split one day into equal intervals, letting the user pick
 * which slots are active. The caller supplies the interval in minutes and a time-format choice,
 * and both are restored from saved state when the activity is recreated. The inner adapter loads
 * the stored selection for that interval from TimePrefs and tracks checked slot indexes in a set.
 * Its save() runs in onStop and writes null when every slot is selected. A menu item alternates
 * between selecting the first half of the slots and selecting all of them.
 */
package com.melranex.shouter.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.melranex.shouter.R;
import com.melranex.shouter.database.AppSettings;
import com.melranex.shouter.database.TimePrefs;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Time picker which presents all items in a grid.
 */
public class TimeSelectionActivity extends android.support.v7.app.AppCompatActivity {
    LayoutInflater inflater;
    Context context;
    // These come from caller
    int intervalMinutes;
    // Parameters
    private int timeFormat;
    // State
    int screenWidth;
    private TimeSlotAdapter adapter;
    RecyclerView recyclerView;

    /**
     * The interval arrives as text and is parsed here, so a non-numeric value throws
     * NumberFormatException; it is stored as the "intmul" extra.
     */
    public static Intent createIntent(Context context, String intervalMinutes, int formatId){
        Intent intent = new Intent(context, TimeSelectionActivity.class);
        intent.putExtra("intmul", Integer.parseInt(intervalMinutes));
        intent.putExtra("formatId", formatId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load params
        if(savedInstanceState == null){
            // On first launch the intent extras supply the parameters; on recreation the saved
            // bundle does. Missing keys default to 60 minutes and format 0.
            savedInstanceState = getIntent().getExtras();
        }
        intervalMinutes = savedInstanceState.getInt("intmul", 60);
        timeFormat = savedInstanceState.getInt("formatId", 0);
        // State
        context = this;
        // Must be set before the adapter is created, because the adapter's itemSize field reads it
        // during construction.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        setContentView(R.layout.activity_recyclerview);

        inflater = LayoutInflater.from(context);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        // Four columns, matching the screenWidth / 4 box size.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
        adapter = new TimeSlotAdapter();
        recyclerView.setAdapter(adapter);

        android.support.v7.app.ActionBar bar = getSupportActionBar();
        if(bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keep the caller's params when the activity is recreated
        outState.putInt("intmul", intervalMinutes);
        outState.putInt("formatId", timeFormat);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Toggles between selecting half and selecting all
        MenuItem menuItem = menu.add(0, 0, 0, R.string.sfc_preset);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            // Starts at 1, so the first tap selects half, the next selects all, and the two then
            // alternate.
            int step = 1;

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (step == 0) {
                    // Select all
                    adapter.selectAll();
                } else if (step == 1) {
                    // Select half
                    adapter.selectHalf();
                }
                step++;
                if (step > 1)
                    step = 0;
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        // Saves before the activity stops, so the selection is stored whenever the screen leaves
        // the foreground.
        adapter.save();
        super.onStop();
    }

    private class TimeSlotAdapter extends RecyclerView.Adapter implements CompoundButton.OnCheckedChangeListener {
        long startMillis;
        long slotDuration;
        int slotCount;
        HashSet<Integer> selectedSlots = new HashSet<>();
        /**
         * Integer division; for example, a 1080-pixel-wide screen gives 270-pixel boxes.
         */
        final int itemSize = screenWidth / 4;
        final SimpleDateFormat sdf;
        private final TimePrefs slotStore;

        /**
         * startMillis is today's local midnight; slot n starts at midnight plus n times the slot
         * duration.
         */
        TimeSlotAdapter() {
            // Midnight: 00:00:00
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            startMillis = cal.getTimeInMillis();
            // Format 0 gives 12-hour time with AM/PM; any other value gives 24-hour time.
            sdf = new SimpleDateFormat(timeFormat == 0 ? "h:mm aa" : "HH:mm", Locale.getDefault());

            slotStore = AppSettings.from(context).getTimePrefs();
            // This call must come before the selection is loaded, because it clears selectedSlots
            // and sets the slotCount that selectAll loops over. For example, 60 minutes gives
            // 3,600,000 ms.
            setSlotDuration(intervalMinutes * 60 * 1000);
            Set<Integer> set = slotStore.getTimeSlots(intervalMinutes);
            // Nothing stored means every slot counts as selected, matching save(), which stores
            // null for a full selection.
            if (set == null || set.size() == 0) {
                selectAll();
            } else {
                for (int value : set) {
                    selectedSlots.add(value);
                }
            }
        }

        private Date timeAt(int itemPosition) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(startMillis + itemPosition * slotDuration);
            return cal.getTime();
        }

        public TimeHolder createTimeBox(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.rc_time_box, parent, false);
            v.setLayoutParams(new ViewGroup.LayoutParams(itemSize, itemSize));
            TimeHolder vh = new TimeHolder(v);
            vh.itemView.setTag(vh);
            // The check box ignores direct taps, so boxClickListener is the only way to toggle it,
            // and onCheckedChanged then updates the set.
            vh.checkBox.setClickable(false);
            vh.itemView.setOnClickListener(boxClickListener);
            return vh;
        }

        /**
         * List box clicked: select the check box
         */
        private View.OnClickListener boxClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimeHolder th = (TimeHolder) v.getTag();
                // Refuses to uncheck the last checked slot, so at least one slot always stays
                // selected through taps.
                if (selectedSlots.size() == 1 && th.checkBox.isChecked()) {
                    Toast.makeText(context, "At least one should be selected", Toast.LENGTH_SHORT).show();
                } else {
                    th.checkBox.setChecked(!th.checkBox.isChecked());
                }
            }
        };

        void selectAll() {
            for (int i = 0; i < slotCount; i++) {
                selectedSlots.add(i);
            }
            notifyDataSetChanged();
        }

        public void setSlotDuration(long slotDuration) {
            selectedSlots.clear();
            this.slotDuration = slotDuration;
            // The day is 86,400,000 ms: 60 minutes gives 24 slots and 15 minutes gives 96. An
            // interval that does not divide the day drops the remainder; 7 minutes gives 205
            // slots.
            slotCount = (int) (86400000L / slotDuration);
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindTimeBox((TimeHolder) holder, position);
        }

        public void bindTimeBox(TimeHolder holder, int position) {
            Date date = timeAt(position);
            holder.timeText.setText(sdf.format(date));
            holder.checkBox.setTag(position);
            // The listener is detached first, so setting the checked state of a recycled holder
            // does not fire onCheckedChanged and write this binding into the set.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(selectedSlots.contains(position));
            holder.checkBox.setOnCheckedChangeListener(this);
        }

        @Override
        public int getItemCount() {
            return slotCount;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createTimeBox(parent, viewType);
        }

        void selectHalf() {
            selectedSlots.clear();
            // Selects the first slotCount / 2 slots from midnight: 24 hourly slots select 0 to 11,
            // and 205 slots select 0 to 101.
            for (int i = 0; i < slotCount / 2; i++) {
                selectedSlots.add(i);
            }
            notifyDataSetChanged();
        }

        void save() {
            // Storing null when every slot is checked lets the constructor treat the absence of
            // stored data as "all selected".
            slotStore.setTimeSlots(intervalMinutes, selectedSlots.size() == getItemCount() ? null : selectedSlots);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
            if (checked) {
                // The tag is the slot position set in bindTimeBox; removing it goes through equals
                // on the Integer value.
                selectedSlots.add((Integer) buttonView.getTag());
            } else {
                selectedSlots.remove(buttonView.getTag());
            }
        }
    }
}
