/*
 * Base RecyclerView adapter whose rows are shown or hidden as one block, and whose view holders
 * come from a factory that must be set before RecyclerView first asks for a holder. setVisible
 * expects getItemCount to follow the visible flag, as ItemAdapter's does. It turns a flip of that
 * flag into an insert or remove notification for every row, starting at position zero. cleanUp and
 * onViewHolderBound are empty hooks for subclasses.
 */
package com.melranex.shouter.util;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public abstract class CollapsibleAdapter<T extends BoundViewHolder> extends RecyclerView.Adapter<T> implements Detachable {
    protected boolean visible = false;
    protected Context context;
    private ConcatAdapter.ViewHolderFactory factory;

    public CollapsibleAdapter(Context context, boolean show) {
        this.context = context;
        visible = show;
    }

    /**
     * The factory's holder is cast to T without a check, and a factory that was never set makes
     * this throw NullPointerException.
     */
    public T newViewHolder(ViewGroup parent, int viewType) {
        return (T) factory.createViewHolder(parent, viewType);
    }

    @Override
    public void cleanUp() {

    }

    public void setViewHolderFactory(ConcatAdapter.ViewHolderFactory factory) {
        this.factory = factory;
    }

    public void onViewHolderBound(T holder) {

    }

    @Override
    public T onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    public void setVisible(boolean show) {
        if (show != this.visible) {
            int oldCount = -1;

            // When hiding, the count is read while the flag still says visible; when showing, it
            // is read after the flag is set. So both cases use the visible count: for an
            // ItemAdapter that is 1, giving removed(0, 1) or inserted(0, 1).
            if (!show) {
                oldCount = getItemCount();
            }
            this.visible = show;
            if (this.visible) {
                oldCount = getItemCount();
            }
            if (oldCount != -1) {
                if (this.visible) {
                    notifyItemRangeInserted(0, oldCount);
                } else {
                    notifyItemRangeRemoved(0, oldCount);
                }
            } else {
                notifyDataSetChanged();
            }
        }
    }
}
