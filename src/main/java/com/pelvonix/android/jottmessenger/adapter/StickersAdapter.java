/*
 * Lays out a list of sticker packs as one flat RecyclerView list, where each pack contributes its
 * stickers, then one text row, then one divider row. Every position lookup walks the packs in
 * order and adds each pack's block size to a running offset until the position falls inside a
 * block. Packs are given first through setPacks, and their stickers are filled in later by
 * addStickers. The text row shows a progress bar until its pack has stickers. Sticker taps are
 * forwarded to the optional Listener.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.viewholders.DividerViewHolder;
import com.pelvonix.android.jottmessenger.adapter.viewholders.SquareImageViewHolder;
import com.pelvonix.android.jottmessenger.adapter.viewholders.TextViewHolder;
import com.pelvonix.android.jottmessenger.model.Sticker;
import com.pelvonix.android.jottmessenger.model.StickerPack;
import com.pelvonix.android.jottmessenger.util.CameraUtil;
import com.pelvonix.android.jottmessenger.util.ViewUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StickersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final static int TYPE_STICKER = 0;
    public final static int TYPE_TEXT = 1;
    public final static int TYPE_DIVIDER = 2;
    /**
     * Holds the list passed to setPacks itself; each pack's stickers list must not be null, since
     * every position walk reads its size.
     */
    private List<StickerPack> packs = new ArrayList<>();

    private Context context;
    /**
     * Null when built with the one-argument constructor; sticker taps are then ignored.
     */
    private Listener mListener;

    public StickersAdapter(Context context, Listener listener) {
        this.context = context;
        mListener = listener;
    }

    public StickersAdapter(Context context) {
        this(context, null);
    }

    /**
     * Replaces the whole list and redraws every row; stickers may arrive later through
     * addStickers.
     */
    public void setPacks(List<StickerPack> packs) {
        this.packs = packs;
        notifyDataSetChanged();
    }

    /**
     * Sorts the given list in place, then makes it the sticker list of the first pack whose packId
     * matches. If none matches, no pack changes, but the list is still sorted and a full refresh
     * still runs.
     */
    public void addStickers(List<Sticker> stickers, String packId) {
        Collections.sort(stickers); //sort them so they show up in order top-to-bottom
        for (StickerPack pack: packs) {
            if (pack.packId.equals(packId)) {
                pack.stickers = stickers;
                break;
            }
        }
        notifyDataSetChanged();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Unknown view types fall back to the sticker layout.
        switch (viewType) {
            case TYPE_STICKER:
                holder = new SquareImageViewHolder(LayoutInflater.from(context).inflate(R.layout.view_square_image_holder, parent, false));
                break;
            case TYPE_TEXT:
                holder = new TextViewHolder(LayoutInflater.from(context).inflate(R.layout.view_text_holder, parent, false));
                break;
            case TYPE_DIVIDER:
                holder = new DividerViewHolder(LayoutInflater.from(context).inflate(R.layout.view_divider_holder, parent, false));
                break;
            default:
                holder = new SquareImageViewHolder(LayoutInflater.from(context).inflate(R.layout.view_square_image_holder, parent, false));
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        //which pack are we concerned with?
        int totalItemsTraversed = 0;
        StickerPack currentStickerPack = null;
        // Finds the pack whose block of stickers plus text and divider contains position;
        // totalItemsTraversed ends as that block's first position. E.g. with packs of 3 and 5
        // stickers, position 7 skips the first block (3 + 2 = 5) and lands in the second at offset
        // 2.
        for (StickerPack pack: packs) {
            if ((position - totalItemsTraversed) < (pack.stickers.size() + 2)) { //+2 accounts for divider & text view
                currentStickerPack = pack;
                break;
            } else {
                totalItemsTraversed += (pack.stickers.size() + 2);
            }
        }

        switch (getItemViewType(position)) {
            case TYPE_STICKER:
                SquareImageViewHolder stickerViewHolder = (SquareImageViewHolder) holder;
                // Offset inside the pack; only sticker rows reach here, so it is below the pack's
                // sticker count.
                final int stickerPosition = position - totalItemsTraversed;
                final Sticker sticker = currentStickerPack.stickers.get(stickerPosition);
                // The sticker is captured at bind time; taps always report isSelected as false.
                stickerViewHolder.squareImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onClickSticker(sticker, false);
                        }
                    }
                });
                String filePath = sticker.getUnarchiveFilePath();
                // Target size is a third of the screen width less 20dp, so about three stickers
                // fit per row; the bitmap is decoded from the unpacked file during binding.
                int width = ViewUtil.getDeviceWidth() / 3 - CameraUtil.dpToPx(context, 20);
                Bitmap bitmap = CameraUtil.getScaledBitmapFromFilePath(filePath, width, width);
                stickerViewHolder.squareImage.setImageBitmap(bitmap);
                break;
            case TYPE_TEXT:
                TextViewHolder textViewHolder = (TextViewHolder) holder;
                // A pack with no stickers yet counts as still loading: the attribution text is
                // hidden and the progress bar shown.
                boolean isStickersLoaded = currentStickerPack != null && currentStickerPack.stickers != null && currentStickerPack.stickers.size() != 0;
                ViewUtil.setGone(!isStickersLoaded, textViewHolder.text);
                ViewUtil.setGone(isStickersLoaded, textViewHolder.progressBar);
                if (isStickersLoaded) {
                    textViewHolder.text.setText(currentStickerPack.attribution);
                }
                break;
            case TYPE_DIVIDER:
                //do nothing
                break;
        }
    }

    @Override
    public int getItemCount() {
        // The last pack has no divider, so n packs give n - 1 dividers. With packs of 3 and 5
        // stickers: 1 + 2 + 8 = 11 rows.
        int numOfDividers = packs.size() > 0 ? packs.size() - 1 : 0; //num of divider views
        int numOfDescriptionTexts = packs.size(); //num of text views
        int numberOfStickers = 0;
        for (StickerPack pack: packs) {
            numberOfStickers += pack.stickers.size();
        }

        return numOfDividers + numOfDescriptionTexts + numberOfStickers;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = TYPE_STICKER;
        int totalItemCount = 0;

        // Within each pack's block, offsets 0 to size-1 are stickers, offset size is the text row
        // and size+1 the divider. With packs of 3 and 5 stickers, position 3 is text, 4 a divider
        // and 5 the second pack's first sticker. Positions past every block stay TYPE_STICKER.
        for (int packIndex = 0; packIndex < packs.size(); packIndex++) {
            StickerPack currentStickerPack = packs.get(packIndex);
            if ((position - totalItemCount) < currentStickerPack.stickers.size()) {
                viewType = TYPE_STICKER;
                break;
            } else if ((position - totalItemCount) == currentStickerPack.stickers.size()) {
                viewType = TYPE_TEXT;
                break;
            } else if ((position - totalItemCount) == (currentStickerPack.stickers.size() + 1)) {
                viewType = TYPE_DIVIDER;
                break;
            } else {
                totalItemCount += currentStickerPack.stickers.size() + 1 + 1;
            }
        }

        return viewType;
    }

    /**
     * Returns the first row of the pack's block. When down is true it moves four rows into the
     * block, provided the pack has at least four stickers and the list reaches that far. E.g. the
     * second pack after a 3-sticker pack gives 5, or 9 with down. An unknown packId gives the
     * total of all blocks.
     */
    public int getPositionOfStickerPack(String packId, boolean down) {
        int position = 0;
        int numOfPreviewItems = down ? 4 : 0;
        for (StickerPack pack : packs) {
            if (pack.packId.equals(packId)) {
                if (pack.stickers.size() >= numOfPreviewItems && getItemCount() > position + numOfPreviewItems) {
                    position += numOfPreviewItems;
                }
                break;
            } else {
                position += pack.stickers.size() + 2;
            }
        }
        return position;
    }

    /**
     * Returns the pack's start plus the sticker's index, e.g. index 2 in the second pack after a
     * 3-sticker pack gives 5 + 2 = 7. If the pack holds no such sticker, its offset is reset and
     * the scan continues, so a miss returns the sum of all blocks.
     */
    public int getPositionOfSticker(String packId, String stickerId) {
        int position = 0, stickerOffset = 0;
        for (StickerPack pack: packs) {
            if (pack.packId.equals(packId)) {
                for (Sticker sticker: pack.stickers) {
                    if (sticker.stickerId.equals(stickerId)) {
                        position += stickerOffset;
                        return position;
                    } else {
                        stickerOffset++;
                    }
                }
                stickerOffset = 0;
            }
            position += pack.stickers.size() + 2;
        }
        position += stickerOffset;
        return position;
    }

    /**
     * Returns the pack whose block contains position, or null when position is past every block.
     */
    public StickerPack getStickerPackAtPosition(int position) {
        int totalItemsTraversed = 0;
        StickerPack currentStickerPack = null;
        for (StickerPack pack: packs) {
            if (position < totalItemsTraversed + (pack.stickers.size() + 2)) { //we know its our pack
                currentStickerPack = pack;
                break;
            } else {
                totalItemsTraversed += pack.stickers.size() + 2;
            }
        }

        return currentStickerPack;
    }

    public interface Listener {
        void onClickSticker(Sticker sticker, boolean isSelected);
    }
}
