/*
 * RecyclerView holder that looks up the item's square image once at construction, giving
 * subclasses and adapters a shared image field to bind.
 */
package com.pelvonix.android.jottmessenger.adapter.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.pelvonix.android.jottmessenger.R;

public class SquareImageViewHolder extends RecyclerView.ViewHolder{

    public ImageView squareImage;

    public SquareImageViewHolder(View itemView) {
        super(itemView);
        squareImage = (ImageView) itemView.findViewById(R.id.image_square);
    }
}
