/*
 * Backs a tab strip with one more tab than there are packs, showing pack i at position i+1. The
 * selected tab index is held here and drawn with a light gray background. Any change to the packs
 * or the selection redraws every tab.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.model.StickerPack;
import com.ixsatro.android.commonlibrary.networks.JLHost;

import java.util.ArrayList;
import java.util.List;

/** The sticker pack tabs: position 0 is the recent stickers tab, then one tab per pack. */
public class StickerPacksAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Starts empty, so only the recent tab shows before setPacks.
     */
    private List<StickerPack> mPacks = new ArrayList<>();
    private int mSelectedPosition = 0;

    public StickerPacksAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * packs must not be null, or getCount throws; the list is kept by reference.
     */
    public void setPacks(List<StickerPack> packs) {
        mPacks = packs;
        notifyDataSetChanged();
    }

    public void setSelected(int position) {
        mSelectedPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Maps a pack id to its tab, so the pack at list index 2 becomes position 3. With no match the
     * selection stays; a pack with a null packId throws.
     */
    public void setSelectedPack(String packId) {
        for (int i = 0; i < mPacks.size(); i++) {
            if (mPacks.get(i).packId.equals(packId)) {
                setSelected(i + 1);
                break;
            }
        }
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    @Override
    public int getCount() {
        return mPacks.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Null for the recent tab, otherwise the pack shifted back by one.
        return position > 0 ? mPacks.get(position - 1) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses recycled views; the image and background are both reset below, so nothing carries
        // over from the old position.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.view_sticker_pack_item, parent, false);
        }
        ImageView image = (ImageView) convertView.findViewById(R.id.image_sticker_pack);
        if (position == 0) {
            image.setImageResource(R.drawable.ic_sticker_recent);
        } else {
            // JLHost.url turns the thumbnail path into a full address before loading.
            ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(mContext, JLHost.url(mPacks.get(position - 1).getThumbnailUrl()), image);
        }
        convertView.setBackgroundResource(position == mSelectedPosition ? R.color.light_gray : R.color.transparent);
        return convertView;
    }
}
