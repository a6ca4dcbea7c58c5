/*
 * Shows a list of installed-app package entries in a RecyclerView and keeps it in step with the
 * hosting AppSelectionActivity. onViewCreated builds the adapter and registers two callbacks with
 * the activity, and onDestroyView removes them again. Search text pushed by the activity goes to
 * the adapter's filter. A delivered package list replaces the adapter's items, while a null
 * delivery makes the adapter reload instead. The host must be an AppSelectionActivity, because the
 * stored context is cast to that type.
 */
package com.melranex.shouter.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melranex.shouter.R;
import com.melranex.shouter.util.ResultCallback;

import java.util.List;

/**
 * Lists apps.
 */

public class AppListFragment extends android.support.v4.app.Fragment {

    private RecyclerView recyclerView;
    private Context context;
    private AppListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_recyclerview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The hosting activity doubles as the context; the casts below throw ClassCastException if
        // the fragment is placed in any other activity type.
        context = getActivity();
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new AppListAdapter(context);
        adapter.setViewHolderFactory(new ViewHolderFactory(context));
        recyclerView.setAdapter(adapter);

        ((AppSelectionActivity) context).addAppListener(appsListener);
        ((AppSelectionActivity) context).addSearchListener(filterListener);
    }

    @Override
    public void onDestroyView() {
        // Removes the same listener instances that were added in onViewCreated, so the activity
        // stops calling into an adapter whose view is gone.
        super.onDestroyView();
        ((AppSelectionActivity) context).removeSearchListener(filterListener);
        ((AppSelectionActivity) context).removeAppListener(appsListener);
    }

    /**
     * Set query filter
     */
    private final ResultCallback<String> filterListener = new ResultCallback<String>() {
        public void onFilterChanged(String q) {
            // The query goes to the adapter's Filter, which filters off the calling thread and
            // publishes results back to the list.
            adapter.getFilter().filter(q);
        }

        @Override
        public void onResult(String item) {
            onFilterChanged(item);
        }
    };
    /**
     * Packages loaded listener
     */
    private final ResultCallback<List<PackageShoutLoader.PackageEntry>> appsListener = new ResultCallback<List<PackageShoutLoader.PackageEntry>>() {
        public void onAppsLoaded(List<PackageShoutLoader.PackageEntry> q) {
            // A null list is treated as "no new data" and makes the adapter reload, rather than
            // clearing the list.
            if (q != null) {
                adapter.setItems(q);
            } else {
                adapter.reload();
            }
        }

        @Override
        public void onResult(List<PackageShoutLoader.PackageEntry> item) {
            onAppsLoaded(item);
        }
    };
}
