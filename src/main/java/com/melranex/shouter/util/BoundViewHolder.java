/*
 * RecyclerView view holder with a public flag, false at construction, that ConcatAdapter sets to
 * true once it has run a CollapsibleAdapter's first-bind hook for this holder.
 */
package com.melranex.shouter.util;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class BoundViewHolder extends RecyclerView.ViewHolder {
    public boolean bound;

    public BoundViewHolder(View view) {
        super(view);
        this.bound = false;
    }
}
