/*
 * Shows up to nine recent stickers in a RecyclerView, or a single placeholder text row when the
 * sticker list is empty. getItemCount clamps the count to between 1 and 9. getItemViewType picks
 * the text type only for position 0 of an empty list. onCreateViewHolder and onBindViewHolder use
 * that type to choose the layout and the binding. Tapping a sticker reports it to the Listener
 * with isRecent set to true.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.model.Sticker;
import com.pelvonix.android.jottmessenger.util.CameraUtil;

import java.util.ArrayList;
import java.util.List;

import org.droidparts.util.L;

/**
 * Since in some cases we want to show text instead of image in this recycler
 * view, a view type is used to differentiate between images and text
 * (like in the case where there are no recent stickers chosen by a user)
 */
public class RecentStickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_STICKER = 0;
    public static final int TYPE_TEXT = 1;
    public interface Listener {
        void onClickSticker(Sticker sticker, boolean isRecent);
    }
    /**
     * May be null, in which case sticker taps are ignored.
     */
    private Listener mListener;
    private Context context;
    private List<Sticker> mStickers;
    /**
     * Replaces the list reference without notifying, so the caller must call notifyDataSetChanged
     * for the RecyclerView to show the change.
     */
    public void setStickers(List<Sticker> stickers) {
        mStickers = stickers;
    }
    public RecentStickerAdapter(Context context, Listener listener) {
        this.context = context;
        this.mListener = listener;
        // Starts empty, so getItemCount shows the placeholder row until setStickers is called.
        mStickers = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case TYPE_STICKER:
                holder = new StickerViewHolder(LayoutInflater.from(context).inflate(R.layout.view_square_image_holder, parent, false));
                break;
            case TYPE_TEXT:
                holder = new TextViewHolder(LayoutInflater.from(context).inflate(R.layout.view_text_no_recent_stickers, parent, false));
                break;
            // Any unknown view type falls back to the text placeholder layout.
            default:
                holder = new TextViewHolder(LayoutInflater.from(context).inflate(R.layout.view_text_no_recent_stickers, parent, false));
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        switch (getItemViewType(position)) {
            case TYPE_STICKER:
                final StickerViewHolder stickerViewHolder = (StickerViewHolder) holder;


                // Position is below mStickers.size() here, because the sticker type is used only
                // for a non-empty list and the count is capped at its size.
                final Sticker sticker = mStickers.get(position);
                stickerViewHolder.stickerImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            mListener.onClickSticker(sticker, true);
                        }
                    }
                });
                //the sticker is already unarchived so set the drawable
                Bitmap bitmap = CameraUtil.getBitmapFromFilePath(sticker.getUnarchiveFilePath(), null);
                stickerViewHolder.stickerImage.setImageBitmap(bitmap);


                break;

            case TYPE_TEXT:
                // Nothing is bound for the placeholder row.
                break;
        }


    }

    @Override
    public int getItemCount() {

        int count = mStickers.size();
        L.i("recent sticker count = " + count);
        // Worked values: 0 stickers give 1 (the placeholder), 5 give 5 and 12 give 9, so only the
        // first nine stickers are shown.
        if (count < 1) {
            count = 1;
        } else if (count > 9) {
            count = 9;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the text type only at position 0 of an empty list, matching the count of 1 that
        // getItemCount returns then.
        return (position == 0 && mStickers.size() == 0 ? TYPE_TEXT : TYPE_STICKER);
    }

    /**
     * Holds the square ImageView found in the inflated sticker layout.
     */
    class StickerViewHolder extends RecyclerView.ViewHolder {

        public ImageView stickerImage;

        public StickerViewHolder(View itemView) {
            super(itemView);
            stickerImage = (ImageView) itemView.findViewById(R.id.image_square);
        }

    }

    /**
     * Has no fields, since nothing is bound for the placeholder row.
     */
    class TextViewHolder extends RecyclerView.ViewHolder {

        public TextViewHolder(View itemView) {
            super(itemView);
        }

    }
}
