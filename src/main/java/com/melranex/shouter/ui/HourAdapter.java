/*
 * Shows 24 hour rows of silent-hour settings, each with per-day check boxes, and turns taps into
 * silencer intents for ShouterIntentService instead of writing data itself. Data comes in through
 * setBuckets, and rows appear only once setVisible(true) has enabled the adapter and buckets are
 * set. onBindViewHolder tags each row and its heading, so the listeners can recover the hour
 * later; the day comes from the check box's own tag.
 */
package com.melranex.shouter.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;

import com.melranex.shouter.database.ShouterContract;
import com.melranex.shouter.service.ShouterIntentService;
import com.melranex.shouter.util.CollapsibleAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

public class HourAdapter extends CollapsibleAdapter<SilentHourHolder> {

    LayoutInflater inflater;
    Calendar calendar;
    /**
     * Used with the shared calendar in formatHour. For example, hour 13 formats as 01:00 PM in an
     * English locale.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());

    ArrayList<Integer>[] buckets = null;

    boolean enabled = false;

    public HourAdapter(Context context) {
        super(context, true);
        inflater = LayoutInflater.from(context);
        calendar = Calendar.getInstance();
        // Minutes and seconds are zeroed once here, so formatHour only needs to set the hour.
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
    }

    /**
     * onBindViewHolder tags the item view with its holder, so the view passed in must sit inside a
     * bound row; the loop has no other exit.
     */
    private SilentHourHolder holderOf(View v) {
        while (!(v.getTag() instanceof SilentHourHolder)) {
            v = (View) v.getParent();
        }
        return (SilentHourHolder) v.getTag();
    }

    CompoundButton.OnCheckedChangeListener checkListener = (cb, b) -> onCheckChanged(cb, b);
    View.OnClickListener clickListener = v -> onHourClick(v);

    private void onCheckChanged(CompoundButton checkBox, boolean set) {
        SilentHourHolder holder = holderOf(checkBox);
        int hour = (int) holder.headingText.getTag();
        int day = (int) checkBox.getTag();

        context.startService(ShouterIntentService.createSilencerIntent(context, hour, day, set));
    }

    private void onHourClick(View v) {
        SilentHourHolder holder = holderOf(v);
        int hour = (int) holder.headingText.getTag();

        // Clear the hour if it is already set for every day, otherwise set it for all days
        int selectedCount = 0;
        // Only the number of rows stored for this hour matters here; the projected column is never
        // read.
        Cursor cursor = context.getContentResolver().query(
                ShouterContract.SilentHours.SILENT_HOURS_URI, new String[]{ "day" },
                "hour = ?", new String[]{"" + hour}, null);
        if (cursor != null) {
            selectedCount = cursor.getCount();
        }
        if (cursor != null) {
            cursor.close();
        }

        // Seven stored rows for hour 9 give a count of 7, so set is false and the hour is cleared.
        // A null cursor leaves the count at 0, so the hour is set.
        context.startService(ShouterIntentService.createSilencerIntent(context, hour, 0, selectedCount < 7));
    }

    public String formatHour(int hr) {
        calendar.set(Calendar.HOUR_OF_DAY, hr);
        return timeFormat.format(calendar.getTime());
    }

    @Override
    public void onBindViewHolder(SilentHourHolder holder, int position) {
        holder.itemView.setTag(holder);
        holder.setClickListener(clickListener);
        // Removing the listener first keeps setDaysChecked from firing onCheckChanged and sending
        // intents during a redraw.
        holder.setDayCheckListener(null);
        holder.setDaysChecked(buckets, position);
        holder.setDayCheckListener(checkListener);
        holder.headingText.setText(formatHour(position));
        // The position doubles as the hour, 0 to 23, which both handlers read back from this tag.
        holder.headingText.setTag(position);
    }

    public void setBuckets(ArrayList<Integer>[] data) {
        if (Arrays.equals(buckets, data)) return;

        buckets = null;
        buckets = data;
        if (enabled) notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (enabled && buckets != null) ? 24 : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void setVisible(boolean visible) {
        if (enabled != visible) {
            enabled = visible;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int i) {
        // ViewHolderFactory maps this type to SilentHourHolder.
        return 7070;
    }
}
