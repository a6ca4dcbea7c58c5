/*
 * A collapsible RecyclerView adapter over a list of NumberEntry rows. For each row it binds the
 * name, the nickname, the numbers joined by newlines, a checkbox and an edit button. Nickname and
 * checked state are asked of a Listener, and checkbox and edit events are reported back to it.
 * Each row's position is stored as a view tag so that two listeners shared by all rows can map an
 * event back to its entry. Item ids come from contactId.
 */
package com.melranex.shouter.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import com.melranex.shouter.database.NumberEntry;
import com.melranex.shouter.util.CollapsibleAdapter;

import java.util.List;

public class ContactAdapter extends CollapsibleAdapter<ContactViewHolder> {

    private List<NumberEntry> contacts;
    /**
     * Shared by every bind and cleared at the start of each one, so it is used only from the
     * thread that binds rows.
     */
    private final StringBuilder numbersBuilder = new StringBuilder();

    public interface Listener {
        String getNickname(NumberEntry entry);

        boolean isChecked(NumberEntry entry);

        void onContactChecked(NumberEntry entry, boolean isChecked);

        void onContactClick(NumberEntry entry);
    }

    /**
     * Reads the row position from the tag set in onBindViewHolder and forwards the change to the
     * Listener.
     */
    private final CompoundButton.OnCheckedChangeListener checkedListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int position = (Integer) buttonView.getTag();
                    NumberEntry entry = getContact(position);
                    listener.onContactChecked(entry, isChecked);
                }
            };

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            NumberEntry entry = getContact(position);
            listener.onContactClick(entry);
        }
    };

    /**
     * There is no bounds or null check, so contacts must be set before positions are queried.
     */
    private NumberEntry getContact(int position) {
        return contacts.get(position);
    }

    private Listener listener;

    public ContactAdapter(Context context, boolean isCollapseMode, Listener listener)  {
        super(context, isCollapseMode);
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports the same view type, so all rows share one holder kind.
        return 7100;
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        NumberEntry contact = getContact(position);
        holder.nameView.setText(contact.name);
        String nickname = listener.getNickname(contact);
        Log.d("nickname", "bind " + nickname);
        // A null or empty nickname shows the placeholder text instead.
        holder.nicknameView.setText(
                TextUtils.isEmpty(nickname) ? "--Nickname not set--" : nickname);
        // For numbers ["111", "222"] the builder holds "111\n222"; no numbers gives empty text.
        numbersBuilder.setLength(0);
        for (String number : contact.numbers) {
            if (numbersBuilder.length() != 0) {
                numbersBuilder.append("\n");
            }
            numbersBuilder.append(number);
        }
        holder.numberView.setText(numbersBuilder);
        // The listener is removed before setChecked, so restoring a recycled holder's state does
        // not report a change for the newly bound entry.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(listener.isChecked(contact));
        holder.checkBox.setOnCheckedChangeListener(checkedListener);
        holder.checkBox.setTag(position);
        holder.editButton.setTag(position);
        holder.editButton.setOnClickListener(clickListener);
    }

    /**
     * Replaces the list reference and refreshes every row; null gives a count of zero.
     */
    public void setContacts(List<NumberEntry> list){
        contacts = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return contacts == null ? 0 : contacts.size();
    }

    @Override
    public long getItemId(int position) {
        // The id comes from contactId, so positions must stay within the current list.
        return getContact(position).contactId;
    }
}
