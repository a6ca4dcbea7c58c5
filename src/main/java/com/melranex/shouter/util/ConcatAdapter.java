package com.melranex.shouter.util;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Combines multiple adapters into a single one
 */
public class ConcatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Detachable {
    protected ViewHolderFactory factory;
    /**
     * List of adapters that are combined to provide data for parent adapter
     */
    protected List<RecyclerView.Adapter> adapters = new ArrayList<>();
    /**
     * Observers for each adapter. Adapter need to be detached from this observer on cleanup.
     */
    private SparseArray<ChildObserver> observers = new SparseArray<>();

    public ConcatAdapter(ViewHolderFactory factory) {
        this.factory = factory;
        // Child ids pass through getItemId unchanged, so stable ids need ids that are unique
        // across all children.
        setHasStableIds(true);
    }

    private void attachObserver(RecyclerView.Adapter adapter) {
        // Any earlier observer under the same hash is removed first, so an adapter never gets two
        // observers.
        detachObserver(adapter);
        ChildObserver paramAdapterDataObserver = new ChildObserver(adapter);
        // Observers are keyed by the adapter's hashCode. Detaching looks them up the same way.
        observers.put(adapter.hashCode(), paramAdapterDataObserver);
        adapter.registerAdapterDataObserver(paramAdapterDataObserver);
    }

    private void detachObserver(RecyclerView.Adapter adapter) {
        int hashcode = adapter.hashCode();
        ChildObserver observer = observers.get(hashcode);
        if (observer != null) {
            adapter.unregisterAdapterDataObserver(observer);
            observers.remove(hashcode);
        }
    }

    @Override
    public void cleanUp() {
        // Children are cleaned up and unobserved before the list is emptied. After that the parent
        // reports zero items.
        for (RecyclerView.Adapter adapter : adapters) {
            if (adapter instanceof Detachable) {
                ((Detachable) adapter).cleanUp();
            }
            detachObserver(adapter);
        }

        adapters.clear();
    }


    public void addAdapter(RecyclerView.Adapter paramAdapter) {
        adapters.add(paramAdapter);
        attachObserver(paramAdapter);
    }

    /**
     * Example: with children of sizes 3 and 5, a change at position 1 of the second child is
     * position 4 in the parent. A child not in the list causes a full refresh.
     */
    public final void onChildRangeChanged(RecyclerView.Adapter paramAdapter, int paramInt1, int paramInt2) {
        // paramInt1 : child position. paramInt2 : length.
        // translate this to parents positions.
        int indx = adapters.indexOf(paramAdapter);
        if (indx != -1) {
            int offset = 0;
            for (int i = 0; i < indx; i++) {
                offset += adapters.get(i).getItemCount();
            }
            notifyItemRangeChanged(paramInt1 + offset, paramInt2);
        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder paramViewHolder, int paramInt) {
        // Walks the children in order, subtracting each child's count until the position falls
        // inside one. With sizes 2 and 4, parent position 3 binds position 1 of the second child.
        int accumulator = paramInt; // accumulate positions between adapters.
        for (RecyclerView.Adapter currentAdapter : adapters) {
            int step = currentAdapter.getItemCount();
            if (accumulator < step) {
                // The first bind of a BoundViewHolder through a CollapsibleAdapter calls
                // onViewHolderBound once. The bound flag then stays set for later rebinds of that
                // holder.
                if (paramViewHolder instanceof BoundViewHolder && currentAdapter instanceof CollapsibleAdapter) {
                    BoundViewHolder holder = (BoundViewHolder) paramViewHolder;
                    if (!holder.bound) {
                        ((CollapsibleAdapter) currentAdapter).onViewHolderBound(holder);
                        holder.bound = true;
                    }
                }
                currentAdapter.onBindViewHolder(paramViewHolder, accumulator);
                break;
            }
            accumulator -= step;
        }
    }

    @Override
    public int getItemCount() {
        // Concurrent modification of the adapter list while counting reports no items.
        try {
            int totalItems = 0;
            for (RecyclerView.Adapter currentAdapter : adapters) {
                totalItems += currentAdapter.getItemCount();

            }
            return totalItems;
        } catch (ConcurrentModificationException e) {
            return 0;
        }
    }

    @Override
    public long getItemId(int paramInt) {
        int accumulator = paramInt;
        for (RecyclerView.Adapter currentAdapter : adapters) {
            int step = currentAdapter.getItemCount();
            if (accumulator < step) {
                return currentAdapter.getItemId(accumulator);
            }
            accumulator -= step;
        }
        // Positions past the end get id 0.
        return 0;
    }

    @Override
    public int getItemViewType(int paramInt) {
        int accumulator = paramInt;
        for (RecyclerView.Adapter currentAdapter : adapters) {
            int step = currentAdapter.getItemCount();
            if (accumulator < step) {
                return currentAdapter.getItemViewType(accumulator);
            }
            accumulator -= step;
        }
        // Positions past the end report view type -1.
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup paramViewGroup, int paramInt) {
        // Every child's view types come from this one factory, so it must handle all of them.
        return factory.createViewHolder(paramViewGroup, paramInt);
    }

    /**
     * The position is shifted by the combined counts of the earlier children, as for range
     * changes.
     */
    public final void onChildRangeInserted(RecyclerView.Adapter paramAdapter, int paramInt1, int paramInt2) {
        // paramInt1 : child position. paramInt2 : length.
        // translate this to parents positions.
        int indx = adapters.indexOf(paramAdapter);
        if (indx != -1) {
            int offset = 0;
            for (int i = 0; i < indx; i++) {
                offset += adapters.get(i).getItemCount();
            }
            notifyItemRangeInserted(paramInt1 + offset, paramInt2);
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Runs after the child has already dropped the items, so the earlier children's counts still
     * give the right offset.
     */
    public final void onChildRangeRemoved(RecyclerView.Adapter paramAdapter, int paramInt1, int paramInt2) {
        // paramInt1 : child position. paramInt2 : length.
        // translate this to parents positions.
        int indx = adapters.indexOf(paramAdapter);
        if (indx != -1) {
            int offset = 0;
            for (int i = 0; i < indx; i++) {
                offset += adapters.get(i).getItemCount();
            }
            notifyItemRangeRemoved(paramInt1 + offset, paramInt2);
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Factory which is called to create view holders lazily.
     */
    public interface ViewHolderFactory {
        RecyclerView.ViewHolder createViewHolder(ViewGroup paramViewGroup, int paramInt);
    }

    /**
     * Relays one child's notifications to the parent, with positions translated by the child's
     * offset.
     */
    private class ChildObserver extends RecyclerView.AdapterDataObserver {
        RecyclerView.Adapter adapter;

        public ChildObserver(RecyclerView.Adapter paramAdapter) {
            this.adapter = paramAdapter;
        }

        @Override
        public void onChanged() {
            // A whole-list change in one child refreshes the whole parent.
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int paramInt1, int paramInt2) {
            onChildRangeChanged(this.adapter, paramInt1, paramInt2);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            throw new IllegalAccessError("Not implemented  onItemRangeMoved");
        }

        @Override
        public void onItemRangeInserted(int paramInt1, int paramInt2) {
            onChildRangeInserted(this.adapter, paramInt1, paramInt2);
        }

        @Override
        public void onItemRangeRemoved(int paramInt1, int paramInt2) {
            onChildRangeRemoved(this.adapter, paramInt1, paramInt2);
        }
    }

}
