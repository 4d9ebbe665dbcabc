/*
 * Caches the child views of one gallery item: a square thumbnail, a video marker, a divider and
 * action controls for albums, edit and send. Each is looked up once when the holder is created, so
 * binding code can use the fields directly.
 */
package com.pelvonix.android.jottmessenger.adapter.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvonix.android.jottmessenger.R;

public class GalleryItemViewHolder extends SquareImageViewHolder{

    public LinearLayout functionsContainer;

    public ImageView albumsButton;

    public TextView sendButton;

    public TextView editButton;

    public ImageView squareImage;

    public ImageView videoImage;

    public View divider;

    public GalleryItemViewHolder(View itemView) {

        super(itemView);
        // A missing id leaves its field null, and an id that belongs to a different widget type
        // throws ClassCastException here.
        functionsContainer = (LinearLayout)itemView.findViewById(R.id.container_functions);
        albumsButton = (ImageView)itemView.findViewById(R.id.btn_albums);
        editButton = (TextView)itemView.findViewById(R.id.btn_edit);
        sendButton = (TextView)itemView.findViewById(R.id.btn_send);
        videoImage = (ImageView)itemView.findViewById(R.id.view_gallery_video_icon);
        squareImage = (ImageView) itemView.findViewById(R.id.image_square);
        divider = itemView.findViewById(R.id.view_gallery_divider);
    }
}
