/*
 * Builds the view holder for each view type of a ConcatAdapter. A view type is split into a base
 * group (the value with its last digit zeroed) and a variant digit. Only the 7030 group reads the
 * variant. Both 7010 and 7080 give LogViewHolder.
 */
package com.melranex.shouter.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melranex.shouter.util.ConcatAdapter;
import com.melranex.shouter.util.Detachable;

public class ViewHolderFactory implements Detachable, ConcatAdapter.ViewHolderFactory {

    private final Context context;
    private LayoutInflater inflater;

    public ViewHolderFactory(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public void cleanUp() {
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        // View types are grouped by tens; the last digit selects a variant within the group
        int baseDigit = (viewType / 10) * 10;
        // For example, 7031 gives base 7030 and item type 1, so a LogControlViewHolder is built
        // with true, while 7030 passes false.
        int itemType = viewType % 10;

        if (baseDigit == 7010) {
            return new LogViewHolder(inflater, parent);
        }
        else if (baseDigit == 7020) {
            return new TextViewHolder(inflater, parent);
        }
        else if (baseDigit == 7030) {
            return new LogControlViewHolder(inflater, parent, itemType == 1);
        }
        else if (baseDigit == 7040) {
            return new HeaderHolder(inflater, parent);
        }
        else if (baseDigit == 7050) {
            return new SelectedAppViewHolder(inflater, parent);
        }
        else if (baseDigit == 7060) {
            return new AppViewHolder(inflater, parent);
        }
        else if (baseDigit == 7070) {
            // This group serves HourAdapter's single view type 7070.
            return new SilentHourHolder(inflater, parent);
        }
        else if (baseDigit == 7080) {
            return new LogViewHolder(inflater, parent);
        }
        else if (baseDigit == 7100) {
            return new ContactViewHolder(inflater, parent);
        }
        else if (baseDigit == 7090) {
            return new ReminderControlViewHolder(inflater, parent);
        }
        else if (baseDigit == 7110) {
            return new BlacklistViewHolder(inflater, parent);
        }

        // Any value outside the listed groups ends here, including negatives: -7075 gives base
        // -7070.
        throw new IllegalArgumentException("undefined " + viewType);
    }
}
