/*
 * Shows the installed apps as a checkable, filterable list and reports each check change to a
 * background service. The app list is copied from the hosting AppSelectionActivity, which also
 * supplies the label and icon lookups. The selected package names arrive through setItems: they
 * are gathered on a worker thread and applied on the handler's thread. Filtering always starts
 * again from a fresh copy of the installed apps, so clearing the query restores every row.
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

import com.melranex.shouter.service.ShouterIntentService;
import com.melranex.shouter.util.CollapsibleAdapter;
import com.melranex.shouter.util.Mapper;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

class AppListAdapter extends CollapsibleAdapter<AppViewHolder> implements Filterable {

	private Mapper<String, ApplicationInfo> packageInfoLookup;
	private Mapper<ApplicationInfo, String> labelProvider;
	private Mapper<ApplicationInfo, Drawable> iconProvider;
	private LayoutInflater inflater;
	private PackageManager packageManager;
	private List<ApplicationInfo> apps;
	/**
	 * Package names shown as checked. setSelectedPackages replaces the whole list, and toggling a
	 * box does not change it.
	 */
	private List<String> selectedPackages = new ArrayList<>();
	private Handler handler;
	private AppFilter appFilter;
	private CompoundButton.OnCheckedChangeListener checkedChangeListener =
		(button, checked) -> onItemChecked(button, checked);
	private View.OnClickListener clickListener = (view) -> toggleCheck(view);

	/**
	 * The context must be an AppSelectionActivity, whose lookup caches are shared rather than
	 * rebuilt. The Handler binds to the looper of the constructing thread, which is where
	 * selection updates are later applied.
	 */
	AppListAdapter(Context context) {
		super(context, true);
		inflater = LayoutInflater.from(context);
		packageManager = context.getPackageManager();
		handler = new Handler();
		AppSelectionActivity activity = (AppSelectionActivity) context;
		packageInfoLookup = activity.appInfoByPackage;
		labelProvider = activity.labelCache;
		iconProvider =  activity.iconCache;
		appFilter = new AppFilter();
		apps = loadApps();
	}

	private ApplicationInfo getApp(int index) {
		return (apps == null) ? null : apps.get(index);
	}

	/**
	 * Row clicks reach this through the holder stored as the row's tag in onBindViewHolder.
	 * Toggling the box fires onItemChecked just like a direct tap.
	 */
	private static void toggleCheck(View rootView) {
		AppViewHolder itemHolder = (AppViewHolder) rootView.getTag();
		itemHolder.checkBox.toggle();
	}

	private void onItemChecked(CompoundButton button, boolean checked) {

		// The box's tag is the adapter position set at bind time, so this indexes the list as
		// currently shown, which may be filtered.
		ApplicationInfo info = getApp((Integer) button.getTag());
		String packageName = info.packageName;
		sendSelectionService(packageName, checked);
	}

	private void sendSelectionService(String packageName, boolean selected) {

		// Each change becomes one service intent carrying the package and its new state.
		Intent intent = ShouterIntentService.createAppListIntent(context, packageName,
			selected, true);
		context.startService(intent);
	}

	private void updateItems(List<PackageShoutLoader.PackageEntry> loadedPackages) {

		// Runs on the worker thread started by setItems. Only the package names are kept, and the
		// swap is posted so the adapter changes on the handler's thread.
		List<String> packages = new ArrayList<>(loadedPackages.size());
		for(PackageShoutLoader.PackageEntry entry : loadedPackages) {
			packages.add(entry.packageName);
		}
		handler.post(() -> {
			setSelectedPackages(packages);
		});
	}

	private void setSelectedPackages(List<String> packages) {

		// Clearing and refilling keeps the same list object that onBindViewHolder reads.
		selectedPackages.clear();
		selectedPackages.addAll(packages);
		notifyDataSetChanged();
	}

	private List<ApplicationInfo> loadApps() {
		// Returns a new list on every call, so filtering can remove entries without touching the
		// activity's list.
		return new ArrayList<>(((AppSelectionActivity) context).getInstalledApps());
	}

	//region OverrideIntermediate
	@Override public void cleanUp() {
		// Do nothing
	}

	@Override
	public void onBindViewHolder(AppViewHolder h, int position) {
		//Register tag and listeners with view
		h.itemView.setTag(h);
		h.itemView.setOnClickListener(clickListener);

		//Populate view with appInfo
		ApplicationInfo appInfo = apps.get(position);
		h.labelView.setText(labelProvider.apply(appInfo));
		h.iconView.setImageDrawable(iconProvider.apply(appInfo));
		// The listener is detached while the recycled box is set to the stored state. Otherwise
		// binding would fire onItemChecked and send a service intent for a change the user never
		// made.
		h.checkBox.setOnCheckedChangeListener(null);
		h.checkBox.setChecked(selectedPackages.contains(appInfo.packageName));
		h.checkBox.setOnCheckedChangeListener(checkedChangeListener);
		// The position is re-tagged on every bind, so a recycled box always points at its current
		// row.
		h.checkBox.setTag(position);
	}

	void setItems(List<PackageShoutLoader.PackageEntry> items) {

		Runnable loading = () -> updateItems(items);
		new Thread(loading).start();
	}

	@Override
	public int getItemCount() {

		// Zero until the list exists.
		return apps == null ? 0 : apps.size();
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions, so they shift when the filter changes the list.
		return position;
	}

	@Override public int getItemViewType(int position) {
		// Returns the same value for every position, so all rows share one view type and any
		// recycled holder fits any row.
		return 7060;
	}

	void reload() {
		apps = loadApps();
		notifyDataSetChanged();
	}

	//endregion

	//region filtering

	@Override
	public Filter getFilter() {
		return appFilter;
	}

	//endregion

	// region AppFilter
	class AppFilter extends Filter {

		@Override protected FilterResults performFiltering(CharSequence prefix) {

			// The query is trimmed and lower-cased. A null query stays null and, like an empty
			// one, keeps every app.
			String clean = prefix == null ? null : prefix.toString().trim().toLowerCase();
			FilterResults results = new FilterResults();
			boolean includeAll = apps == null || clean == null || clean.length() == 0;

			if(includeAll) {
				results.values = loadApps();
			} else {
				//region Filter
				List<ApplicationInfo> apps = loadApps();
				for(ListIterator<ApplicationInfo> iter = apps.listIterator(); iter.hasNext();){
					ApplicationInfo info = iter.next();
					String label = labelProvider.apply(info);

					// Queries under three characters match only at the start of the package name
					// or label; longer ones match anywhere. For example, "ma" keeps an app
					// labelled Maps but not Gmail, while "mai" keeps both.
					boolean include = clean.length() < 3 ?
						(info.packageName.toLowerCase().startsWith(clean) ||
							label.toLowerCase().startsWith(clean)) :
						(info.packageName.toLowerCase().contains(clean) ||
							label.toLowerCase().contains(clean));

					if(!include) {
						iter.remove();
					}
				}
				results.values = apps;
				//endregion
			}

			return results;
		}

		@Override protected void publishResults(CharSequence pref, FilterResults result) {
			if(result != null) {
				//Replace items with results
				apps.clear();
				// The filtered list replaces the field. performFiltering runs off the UI thread,
				// so the adapter's list changes only here, on the UI thread.
				apps = (List<ApplicationInfo>) result.values;
				notifyDataSetChanged(); //Refresh recycler view
			}
		}
	}
	//endregion
}
