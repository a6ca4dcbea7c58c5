/*
 * Checks that ConcatAdapter counts only visible child ItemAdapters and takes each parent
 * position's view type from the child that owns it. It also checks that creating and binding reach
 * that child's listener.
 */
package com.melranex.shouter.util;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.melranex.shouter.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ConcatAdapterTest {
    @Rule
    public final Host.Device device = new Host.Device();

    @Test
    public void parentPositionsMapToTheChildThatHoldsThem() {
        List<String> created = new ArrayList<>();
        ItemAdapter header = new ItemAdapter(Host.app(), true, 4, 7040).setListener(new ItemAdapter.ItemListener() {
            @Override
            public void onItemCreated(int index, RecyclerView.ViewHolder holder) {
                created.add("created " + index);
            }

            @Override
            public void onItemBound(int index, RecyclerView.ViewHolder holder) {
                created.add("bound " + index);
            }
        });
        ItemAdapter footer = new ItemAdapter(Host.app(), false, 5, 7020);
        ConcatAdapter adapter = new ConcatAdapter((parent, type) -> new BoundViewHolder(new View(Host.app())));
        adapter.addAdapter(header);
        adapter.addAdapter(footer);
        // Only the header counts, since the footer was built with false and adds nothing until it
        // is made visible.
        assertEquals(1, adapter.getItemCount());
        footer.setVisible(true);
        assertEquals(2, adapter.getItemCount());
        // With both children visible, parent position 1 is the footer's only item, so its type is
        // the footer's 7020.
        assertEquals(7020, adapter.getItemViewType(1));
        // A position past the last item gives -1 rather than throwing.
        assertEquals(-1, adapter.getItemViewType(2));

        // Creating by type 7040 reaches the header's listener, which reports index 4.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(Host.app()), 7040);
        adapter.onBindViewHolder(holder, 0);
        // Binding twice records two "bound" entries but no second "created", so creation and
        // binding are tracked apart.
        adapter.onBindViewHolder(holder, 0);
        assertEquals(java.util.Arrays.asList("created 4", "bound 4", "bound 4"), created);
    }
}
