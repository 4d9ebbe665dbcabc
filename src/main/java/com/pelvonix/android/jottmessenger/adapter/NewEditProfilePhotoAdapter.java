/*
 * Binds a list of ProfileMedia items to RecyclerView rows and loads each image through the shared
 * image loader. Taps on a photo or its delete cross become Bundle messages for an
 * AdapterInteractionListener. removeData drops a row by its media id and animates the removal.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.listeners.AdapterInteractionListener;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.model.ProfileMedia;

import java.util.List;

/** The strip of the user's story photos in edit profile: a tap shows the photo (167), its cross deletes it (169). */
public class NewEditProfilePhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    /**
     * This is the list passed to the constructor, not a copy, so removals here also change the
     * caller's list.
     */
    private List<ProfileMedia> mData;
    /**
     * May be null, in which case taps do nothing.
     */
    private AdapterInteractionListener mListener;

    public NewEditProfilePhotoAdapter(Context context, List<ProfileMedia> data, AdapterInteractionListener listener) {
        mContext = context;
        mData = data;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(mContext).inflate(R.layout.view_item_edit_profile_photo, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ProfileMedia media = mData.get(position);
        Holder h = (Holder) holder;
        ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(mContext, media.getMediaUrl(), h.photo);
        // Listeners are set again on each bind because holders are recycled. The final media
        // captured here ties a tap to this row's item, not to whatever the holder showed before.
        h.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAction(167, media);
            }
        });
        h.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAction(169, media);
            }
        });
    }

    /**
     * Puts the code under "action_code" and the item's mediaId under "media_id", so the listener
     * can only tell actions apart by the code.
     */
    private void sendAction(int actionCode, ProfileMedia media) {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("action_code", actionCode);
            bundle.putString("media_id", media.mediaId);
            mListener.onAdaptertInteraction(bundle);
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Removes only the first item whose mediaId matches and notifies that position; an unknown id
     * changes nothing.
     */
    public void removeData(String mediaId) {
        for (int i = 0; i < mData.size(); i++) {
            if (mData.get(i).mediaId.equals(mediaId)) {
                mData.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    public class Holder extends RecyclerView.ViewHolder {

        protected ImageView photo;
        protected ImageView deleteButton;

        public Holder(View itemView) {
            super(itemView);
            photo = (ImageView) itemView.findViewById(R.id.edit_profile_photo);
            deleteButton = (ImageView) itemView.findViewById(R.id.edit_profile_photo_delete);
        }
    }
}
