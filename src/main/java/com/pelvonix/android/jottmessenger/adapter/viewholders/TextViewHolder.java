/*
 * Holds a row's text view and progress view, each looked up once by id; either is null if the
 * layout lacks that id.
 */
package com.pelvonix.android.jottmessenger.adapter.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelvonix.android.jottmessenger.R;

public class TextViewHolder extends RecyclerView.ViewHolder{

    public TextView text;
    /**
     * Typed as View so that any progress widget fits.
     */
    public View progressBar;

    public TextViewHolder(View itemView) {
        super(itemView);
        text = (TextView) itemView.findViewById(R.id.text_view);
        progressBar = itemView.findViewById(R.id.progress_bar);
    }
}
