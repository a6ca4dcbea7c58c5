/*
 * Adapter with at most one row: one item of a fixed view type while visible, none while hidden. It
 * reports to an optional listener, under its fixed index, both the first bind of each holder
 * (through ConcatAdapter's one-time hook) and every bind, and it keeps the holder it last saw.
 */
package com.melranex.shouter.util;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

public class ItemAdapter extends CollapsibleAdapter<BoundViewHolder> {
    private final int index, viewType;
    private ItemListener listener;
    private RecyclerView.ViewHolder boundHolder;

    /**
     * @param context  Context
     * @param visible  visible flag
     * @param index    value reported to the listener
     * @param viewType view type
     */
    public ItemAdapter(Context context, boolean visible, int index, int viewType) {
        super(context, visible);
        this.index = index;
        this.viewType = viewType;

    }

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public ItemAdapter setListener(ItemListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onViewHolderBound(BoundViewHolder holder) {
        this.boundHolder = holder;
        if (listener != null) {
            listener.onItemCreated(index, holder);
        }
    }

    @Override
    public void onBindViewHolder(BoundViewHolder holder, int position) {
        this.boundHolder = holder;

        if (listener != null) {
            listener.onItemBound(index, holder);
        }
    }

    @Override
    public int getItemCount() {
        return visible ? 1 : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The same type for any position, since there is at most one row.
        return this.viewType;
    }

    public interface ItemListener<V extends RecyclerView.ViewHolder> {
        void onItemCreated(int index, V holder);

        void onItemBound(int index, V holder);
    }
}
