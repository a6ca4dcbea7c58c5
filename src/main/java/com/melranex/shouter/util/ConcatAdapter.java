/*
 * Presents several child RecyclerView adapters as one list, laid end to end in the order they were
 * added. For binding, ids and view types, a combined position is resolved by walking the children
 * and subtracting each child's item count until the position falls inside one. One shared factory
 * creates every view holder. Each child gets a ChildObserver that turns its change, insert and
 * remove events into notifications at the shifted combined positions. cleanUp unregisters those
 * observers and empties the list.
 */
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
    /**
     * Creates the holders for all children, whatever child a view type came from.
     */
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
        // With stable ids on, RecyclerView identifies rows by getItemId, which forwards the owning
        // child's id unchanged.
        setHasStableIds(true);
    }

    private void attachObserver(RecyclerView.Adapter adapter) {
        // Detaching first leaves a single observer registered for this adapter even if it is
        // attached again.
        detachObserver(adapter);
        ChildObserver observer = new ChildObserver(adapter);
        // Keyed by the adapter's hashCode, the same key detachObserver uses to find the observer
        // again.
        observers.put(adapter.hashCode(), observer);
        adapter.registerAdapterDataObserver(observer);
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
        // Detachable children are cleaned up before their observers are removed, and the list is
        // cleared only after the loop, because the loop iterates it.
        for (RecyclerView.Adapter adapter : adapters) {
            if (adapter instanceof Detachable) {
                ((Detachable) adapter).cleanUp();
            }
            detachObserver(adapter);
        }

        adapters.clear();
    }


    public void addAdapter(RecyclerView.Adapter adapter) {
        adapters.add(adapter);
        attachObserver(adapter);
    }

    /**
     * Shifts a child's range by the item counts of all children before it. For example, with
     * children of 2 and 3 items, a change at position 0 of the second child becomes combined
     * position 2. An adapter that is not in the list causes a full refresh.
     */
    public final void onChildRangeChanged(RecyclerView.Adapter adapter, int positionStart, int itemCount) {
        // translate this to parents positions.
        int index = adapters.indexOf(adapter);
        if (index != -1) {
            int offset = 0;
            for (int i = 0; i < index; i++) {
                offset += adapters.get(i).getItemCount();
            }
            notifyItemRangeChanged(positionStart + offset, itemCount);
        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Example: with children of 1, 4 and 2 items, position 3 is not below 1, so 2 remains; 2
        // is below 4, so the second child binds its own position 2.
        int accumulator = position; // accumulate positions between adapters.
        for (RecyclerView.Adapter currentAdapter : adapters) {
            int step = currentAdapter.getItemCount();
            if (accumulator < step) {
                if (holder instanceof BoundViewHolder && currentAdapter instanceof CollapsibleAdapter) {
                    BoundViewHolder boundHolder = (BoundViewHolder) holder;
                    // The flag stays true for the holder's life, so the first-bind hook runs once
                    // per holder, even when RecyclerView rebinds that holder for other rows.
                    if (!boundHolder.bound) {
                        ((CollapsibleAdapter) currentAdapter).onViewHolderBound(boundHolder);
                        boundHolder.bound = true;
                    }
                }
                // The child receives its local position, not the combined one.
                currentAdapter.onBindViewHolder(holder, accumulator);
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
    public long getItemId(int position) {
        int accumulator = position;
        for (RecyclerView.Adapter currentAdapter : adapters) {
            int step = currentAdapter.getItemCount();
            if (accumulator < step) {
                return currentAdapter.getItemId(accumulator);
            }
            accumulator -= step;
        }
        // A position past the combined count gets id 0.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        int accumulator = position;
        for (RecyclerView.Adapter currentAdapter : adapters) {
            int step = currentAdapter.getItemCount();
            if (accumulator < step) {
                return currentAdapter.getItemViewType(accumulator);
            }
            accumulator -= step;
        }
        // A position past every child gets view type -1.
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types reach the factory unchanged, so it must handle every type any child returns.
        return factory.createViewHolder(parent, viewType);
    }

    public final void onChildRangeInserted(RecyclerView.Adapter adapter, int positionStart, int itemCount) {
        // translate this to parents positions.
        int index = adapters.indexOf(adapter);
        // The offset counts only earlier children, so it is the same before and after this child's
        // own count changed.
        if (index != -1) {
            int offset = 0;
            for (int i = 0; i < index; i++) {
                offset += adapters.get(i).getItemCount();
            }
            notifyItemRangeInserted(positionStart + offset, itemCount);
        } else {
            notifyDataSetChanged();
        }
    }

    public final void onChildRangeRemoved(RecyclerView.Adapter adapter, int positionStart, int itemCount) {
        // translate this to parents positions.
        int index = adapters.indexOf(adapter);
        // As with inserts, only earlier children make up the offset, so the removal maps correctly
        // after the child has shrunk.
        if (index != -1) {
            int offset = 0;
            for (int i = 0; i < index; i++) {
                offset += adapters.get(i).getItemCount();
            }
            notifyItemRangeRemoved(positionStart + offset, itemCount);
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Factory which is called to create view holders lazily.
     */
    public interface ViewHolderFactory {
        RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType);
    }

    /**
     * Holds its child so that the parent can look up the child's index and offset for each event.
     */
    private class ChildObserver extends RecyclerView.AdapterDataObserver {
        RecyclerView.Adapter adapter;

        public ChildObserver(RecyclerView.Adapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onChanged() {
            // A whole-child change has no range, so the entire combined list refreshes.
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            onChildRangeChanged(this.adapter, positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            // A move inside a child throws IllegalAccessError, so children must not report moves.
            throw new IllegalAccessError("Not implemented  onItemRangeMoved");
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            onChildRangeInserted(this.adapter, positionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            onChildRangeRemoved(this.adapter, positionStart, itemCount);
        }
    }

}
