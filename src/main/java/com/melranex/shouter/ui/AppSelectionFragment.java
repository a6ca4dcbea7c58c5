/*
 * Shows the selected apps in a RecyclerView, with a header row above them, using data from the
 * host activity. onViewCreated builds a combined adapter from a header ItemAdapter and a
 * SelectedAppAdapter. It then registers two callbacks on the activity: app lists go to the adapter
 * and set the header's visibility, and search text goes to the adapter's filter. onDestroyView
 * removes both registrations and cleans up the adapters, so the two lifecycle methods must stay
 * paired.
 */
package com.melranex.shouter.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melranex.shouter.R;
import com.melranex.shouter.ui.PackageShoutLoader.PackageEntry;
import com.melranex.shouter.util.ConcatAdapter;
import com.melranex.shouter.util.ItemAdapter;
import com.melranex.shouter.util.ResultCallback;

import java.util.List;

public class AppSelectionFragment extends Fragment {

    private Context context;
    private RecyclerView recyclerView;
    private ViewHolderFactory appSource;
    private SelectedAppAdapter selectedAdapter;
    private ItemAdapter header;
    private ConcatAdapter adapter;

    private ResultCallback<String> queryListener = new ResultCallback<String>() {
        @Override
        public void onResult(String query) {
            // Filtering runs on the Filter's worker thread and results are published back on the
            // UI thread, so typing does not block the list.
            selectedAdapter.getFilter().filter(query);
        }
    };

    private ItemAdapter.ItemListener<HeaderHolder> headerListener = new ItemAdapter.ItemListener<HeaderHolder>() {
        @Override
        public void onItemBound(int position, HeaderHolder holder) {
            // The text is set on every bind, so a recycled header holder always shows this title.
            holder.extraText.setText(getString(R.string.title_read_notification));
        }

        @Override
        public void onItemCreated(int position, HeaderHolder holder) {

        }
    };

    private ResultCallback<List<PackageEntry>> appsListener = new ResultCallback<List<PackageEntry>>() {

        @Override
        public void onResult(List<PackageEntry> apps) {
            // A null list leaves the current rows as they are; an empty list hides the header
            // while the app adapter still shows its single placeholder row.
            if (apps != null) {
                selectedAdapter.setApps(apps);
                header.setVisible(apps.size() > 0);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_recyclerview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host must be an AppSelectionActivity; the casts below and in SelectedAppAdapter
        // throw ClassCastException otherwise.
        context = getActivity();
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        appSource = new ViewHolderFactory(context);
        adapter = new ConcatAdapter(appSource);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        header = new ItemAdapter(context, true, 1, 7040).setListener(headerListener);
        selectedAdapter = new SelectedAppAdapter(context);
        // The header is added before the app adapter, and that is the order in which the two are
        // combined.
        adapter.addAdapter(header);
        adapter.addAdapter(selectedAdapter);
        recyclerView.setAdapter(adapter);

        ((AppSelectionActivity) context).addAppListener(appsListener);
        ((AppSelectionActivity) context).addSearchListener(queryListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter.cleanUp();
        ((AppSelectionActivity) context).removeAppListener(appsListener);
        ((AppSelectionActivity) context).removeSearchListener(queryListener);
        if (appSource != null) {
            appSource.cleanUp();
        }
    }
}
