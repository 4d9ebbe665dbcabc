/*
 * Bare RecyclerView holder for a divider row; it caches no child views.
 */
package com.pelvonix.android.jottmessenger.adapter.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerViewHolder extends RecyclerView.ViewHolder{

    public DividerViewHolder(View itemView) {
        super(itemView);
    }
}
