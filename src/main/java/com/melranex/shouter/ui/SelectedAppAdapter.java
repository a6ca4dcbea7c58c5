/*
 * Lists the selected apps as rows with an icon, label, checkbox and delete button, filters them by
 * a search query and reports changes to ShouterIntentService through intents. setApps replaces
 * both the full list and the shown list. AppFilter copies the full list on the Filter worker
 * thread, and publishResults swaps in the shown list on the UI thread. Icons, labels and
 * ApplicationInfo come from mappers owned by the host AppSelectionActivity. An empty list shows
 * one placeholder row, and setVisible(false) hides every row.
 */
package com.melranex.shouter.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;

import com.melranex.shouter.R;
import com.melranex.shouter.service.ShouterIntentService;
import com.melranex.shouter.ui.PackageShoutLoader.PackageEntry;
import com.melranex.shouter.util.CollapsibleAdapter;
import com.melranex.shouter.util.Mapper;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class SelectedAppAdapter extends CollapsibleAdapter<SelectedAppViewHolder> implements Filterable {

    private LayoutInflater inflater;
    private PackageManager packageManager;
    private Handler handler;

    /**
     * The list the rows are drawn from; after an empty query it is the same object as allApps, not
     * a copy.
     */
    private List<PackageEntry> filteredApps = new ArrayList<>();
    private final List<PackageEntry> allApps = new ArrayList<>();
    /**
     * When false, getItemCount reports zero rows whatever the lists hold.
     */
    private boolean showing = true;

    private Mapper<String, ApplicationInfo> appInfoLookup;
    private Mapper<ApplicationInfo, String> labelLookup;
    private Mapper<ApplicationInfo, Drawable> iconLookup;

    public SelectedAppAdapter(Context context) {
        super(context, true);
        inflater = LayoutInflater.from(context);
        packageManager = context.getPackageManager();
        handler = new Handler();
        AppSelectionActivity activity = (AppSelectionActivity) context;
        appInfoLookup = activity.appInfoByPackage;
        labelLookup = activity.labelCache;
        iconLookup = activity.iconCache;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row reports the same view type, including the placeholder row.
        return 7050;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so a row's id changes whenever filtering reorders or removes
        // entries.
        return position;
    }

    @Override
    public void cleanUp() {
    }

    @Override
    public void onBindViewHolder(SelectedAppViewHolder holder, int position) {
        holder.deleteButton.setOnClickListener(deleteClickListener);
        PackageEntry packageEntry = getItem(position);
        // getItem returns null for the placeholder row shown when filteredApps is empty, so the
        // icon, checkbox and delete button are hidden and only the message text remains.
        if (packageEntry == null) {
            holder.imageView.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.GONE);
            holder.textView.setText(context.getString(R.string.desc_T_app_selected_for_shout, context.getString(R.string.sfc_no)));
        } else {
            holder.imageView.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.VISIBLE);
            ApplicationInfo info = appInfoLookup.apply(packageEntry.packageName);
            holder.imageView.setImageDrawable(iconLookup.apply(info));
            // The listener is detached before setChecked so that rebinding a recycled holder does
            // not fire checkedListener and start a service intent for a change the user never
            // made.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(packageEntry.shout);
            holder.checkBox.setOnCheckedChangeListener(checkedListener);
            holder.textView.setText(labelLookup.apply(info));
            // The position stored here is read back by both the delete and checkbox handlers to
            // find the entry.
            holder.deleteButton.setTag(position);
        }
    }

    @Override
    public int getItemCount() {
        if (!showing) {
            return 0;
        }
        // Example: 3 matching entries give 3 rows, 0 entries give 1 placeholder row, and a hidden
        // adapter gives 0.
        return filteredApps != null && (filteredApps.size() > 0) ? filteredApps.size() : 1;
    }

    public void setApps(List<PackageEntry> apps) {
        // The filter copies allApps on its own thread, so both lists change under its lock.
        synchronized (allApps) {
            allApps.clear();
            allApps.addAll(apps);
            // Refilling filteredApps with the full list means rows show everything until the next
            // filter pass narrows it.
            if (filteredApps == null) {
                filteredApps = new ArrayList<>(apps);
            } else {
                filteredApps.clear();
                filteredApps.addAll(apps);
            }
        }
        // The notification is sent after the lock is released, so bind calls do not run while the
        // filter thread is held out.
        notifyDataSetChanged();
    }

    public PackageEntry getItem(int position) {
        // Any failure, such as an out-of-range position or a null list, yields null, which
        // onBindViewHolder renders as the placeholder.
        try {
            return filteredApps.get(position);
        } catch (Exception ignored) {
        }
        return null;
    }

    @Override
    public void setVisible(boolean visible) {
        showing = visible;
        notifyDataSetChanged();
    }

    View.OnClickListener deleteClickListener = view -> SelectedAppAdapter.this.onDeleteClick(view);

    private void onDeleteClick(View view) {
        // Delete sends false for both flags; the checkbox handler sends true together with its
        // checked state.
        updateSelection(getItem((int) view.getTag()).packageName, false, false);
    }

    CompoundButton.OnCheckedChangeListener checkedListener = (buttonView, isChecked) ->
            SelectedAppAdapter.this.onItemChecked(buttonView, isChecked);

    private void onItemChecked(CompoundButton buttonView, boolean isChecked) {
        // This relies on the checkbox's direct parent also containing the delete button, whose tag
        // holds the row position.
        View view = (View) buttonView.getParent();
        View deleteButton = view.findViewById(R.id.delete);
        updateSelection(getItem((int) deleteButton.getTag()).packageName, true, isChecked);
    }


    private void updateSelection(String packageName, boolean addGroup, boolean doAdd) {
        Intent intent = ShouterIntentService.createAppListIntent(context, packageName, addGroup, doAdd);
        context.startService(intent);
    }

    AppFilter filter = new AppFilter();

    @Override
    public Filter getFilter() {
        return filter;
    }

    class AppFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // A null or blank constraint becomes null or empty and falls into the unfiltered
            // branch.
            String query = constraint == null ? null : constraint.toString().trim().toLowerCase();
            FilterResults results = new FilterResults();
            if (query == null || query.length() == 0) {
                // The full list itself is returned, so later calls to setApps change the shown
                // rows too.
                results.values = allApps;
            } else {
                List<PackageEntry> filteredList;
                synchronized (allApps) {
                    // The copy is taken under the same lock as setApps, so a concurrent
                    // replacement cannot change it while it is copied; matching then works on the
                    // private copy.
                    filteredList = new ArrayList<>(allApps);
                }
                ListIterator<PackageEntry> iterator = filteredList.listIterator();
                while (iterator.hasNext()) {
                    PackageEntry pkg = iterator.next();
                    ApplicationInfo info = appInfoLookup.apply(pkg.packageName);
                    String label = labelLookup.apply(info);
                    // Short queries match by prefix, longer ones anywhere in package name or label
                    if (query.length() < 3) {
                        // Example: "ma" keeps an app labelled "Maps" but drops one labelled
                        // "Gmail", while "mai" is long enough to match "Gmail" by substring.
                        if (!pkg.packageName.toLowerCase().startsWith(query) && !label.toLowerCase().startsWith(query)) {
                            iterator.remove();
                        }
                    } else {
                        if (!pkg.packageName.toLowerCase().contains(query) && !label.toLowerCase().contains(query)) {
                            iterator.remove();
                        }
                    }
                }
                results.values = filteredList;
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results != null) {
                // This runs on the UI thread, so the list is swapped and redrawn there; the cast
                // is unchecked because FilterResults stores an Object.
                filteredApps = (List<PackageEntry>) results.values;
                notifyDataSetChanged();
            }
        }
    }

}
