/*
 * Feeds a RecyclerView of story tiles whose first row is a live-camera item and whose remaining
 * rows each show one ProfileStoryDataBundle, so adapter position p maps to data index p - 1.
 * Binding a story tile sets its tint by whether the story is new, the owner's name, an expiry
 * countdown and the image, then attaches a tap handler. Taps on either kind of row reach the
 * AdapterInteractionListener as a Bundle carrying an action_code. The data list is held by
 * reference; the update methods change its entries in place and refresh just the affected row.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.listeners.AdapterInteractionListener;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.model.ProfileStoryDataBundle;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.view.JLTextureView;
import com.ixsatro.android.commonlibrary.views.JLTextView;
import com.ixsatro.android.commonlibrary.views.ProfileCenterCountDownImage;
import com.ixsatro.android.commonlibrary.views.RoundedRelativeLayout;
import com.ixsatro.android.commonlibrary.views.ScaledImageView;

import java.io.Serializable;
import java.util.List;

public class StorySlidingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Only position 0 uses the live-cam type.
     */
    private final int TYPE_NORMAL = 0;
    private final int TYPE_LIVE_CAM = 1;
    private Context mContext;
    /**
     * Kept by reference, so the caller and the update methods below share the same entries.
     */
    private List<ProfileStoryDataBundle> mData;
    private AdapterInteractionListener mListener;

    public StorySlidingAdapter(Context context, List<ProfileStoryDataBundle> data) {
        mContext = context;
        mData = data;
    }


    /**
     * May be set after binding, because the click handlers read mListener only when tapped.
     */
    public void setListener(AdapterInteractionListener listener){
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both layouts use StoryHolder, whose fields stay null for views the inflated layout
        // lacks.
        StoryHolder holder = null;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        switch (viewType) {
            case TYPE_NORMAL:
                holder = new StoryHolder(inflater.inflate(R.layout.view_item_sliding_profile_story, parent, false));
                break;
            case TYPE_LIVE_CAM:
                holder = new StoryHolder(inflater.inflate(R.layout.view_item_live_cam, parent, false));
                break;
            default:
                holder = new StoryHolder(inflater.inflate(R.layout.view_item_sliding_profile_story, parent, false));
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder1, final int position) {
        // Positions 1 to mData.size() are stories; any other non-zero position binds nothing.
        if (position <= mData.size() && position > 0) { // if it's out of index error
            handleNormalStory((StoryHolder) holder1, position);
        } else if (position == 0) {
            handleLiveCam((StoryHolder) holder1);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? TYPE_LIVE_CAM : TYPE_NORMAL;
    }

    @Override
    public int getItemCount() {
        // One extra row for the live cam at position 0; three stories give four rows.
        return mData.size() + 1;
    }

    /**
     * Replaces the list reference and redraws all rows.
     */
    public void setData(List<ProfileStoryDataBundle> data) {
        mData = data;
        notifyDataSetChanged();
    }

    /**
     * Copies only the new-story flag and media into the first entry with the same user ID; other
     * fields and later duplicates are untouched. A null argument or no match does nothing.
     */
    public void updateSingleStory(ProfileStoryDataBundle data){
        if(data != null){
            for (int i = 0; i < mData.size(); i++) {
                if (mData.get(i).user.userId.equals(data.user.userId)) {
                    mData.get(i).hasNewStory = data.hasNewStory;
                    mData.get(i).media = data.media;
                    // adapter position 0 is the live cam item
                    notifyItemChanged(i + 1);
                    break;
                }
            }
        }
    }

    /**
     * Swaps in the new User object for the first matching entry and refreshes that tile, so the
     * name and profile image rebind.
     */
    public void updateUserContent(User user){
        if(user != null){
            for (int i = 0; i < mData.size(); i++) {
                if (mData.get(i).user.userId.equals(user.userId)) {
                    mData.get(i).user = user;
                    notifyItemChanged(i + 1);
                    break;
                }
            }
        }
    }

    /**
     * A tile with no image view or no media is not bound at all, so a recycled holder keeps what
     * it showed before. Each helper receives the data index, position - 1.
     */
    private void handleNormalStory(final StoryHolder holder, final int position) {
        if (holder.image != null && mData.get(position-1).media != null) {
            handleWhiteShim(holder, position-1);
            handleName(holder, position-1);
            handleTimeCounter(holder,position-1);
            loadImage(holder, position-1);
            handleStoryClick(holder,position-1);
        }
    }


    private void handleWhiteShim(final StoryHolder holder,int position){
        Log.d("shimmTest","position :"+position+"// hasNewStory:"+mData.get(position).hasNewStory);
        /*if flag is yes the remove the white shimm if not add the white shimm*/
        if (holder.image != null)       {

            // A new story shows unfiltered; a seen one gets a half-white overlay drawn over the
            // image by SRC_ATOP.
            if(mData.get(position).hasNewStory){
                holder.image.setColorFilter(null);
            }else {
                holder.image.setColorFilter(ContextCompat.getColor(mContext, R.color.white_50),
                        PorterDuff.Mode.SRC_ATOP);
            }
        }
    }


    private void handleName(final StoryHolder holder,int position){

        // The current user's own story gets an empty name, with the ID comparison ignoring case;
        // the gradient is shown either way.
        if (holder.profileName != null && mData.get(position).user != null
                && !mData.get(position).user.userId.equalsIgnoreCase(UserPrefs.getInstance().getUserId())) {
            holder.profileName.setText(mData.get(position).user.getProperName());
            holder.bottomGradient.setVisibility(View.VISIBLE);
        } else {
            holder.profileName.setText("");
            holder.bottomGradient.setVisibility(View.VISIBLE);
        }

    }


    private void handleTimeCounter(final StoryHolder holder,int position){
        if(holder.timeCounter != null){
            // Permanent media hides the countdown but keeps its space (INVISIBLE); other media
            // count down to their expiration.
            if(mData.get(position).media.permanent == 1 ){
                holder.timeCounter.setVisibility(View.INVISIBLE);
            }else {
                holder.timeCounter.setVisibility(View.VISIBLE);
                holder.timeCounter.showCountDown(TimeUtil.getExpiration(mData.get(position).media.expiration));
            }
        }
    }


    private void handleStoryClick(final StoryHolder holder,final int position){
        if(holder.image != null ) {
             // Replaces any listener left from a previous bind with one for this data index.
             holder.image.setOnClickListener(getOnStoryClickListener(position));
        }
    }

    private View.OnClickListener getOnStoryClickListener(final int position){

        // Action code 179 opens a story; the entry is read from mData at tap time, so later
        // in-place updates to it are included.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("action_code", 179);
                    bundle.putSerializable("profile_story_data_bundle", (Serializable) mData.get(position));
                    mListener.onAdaptertInteraction(bundle);
                }
            }
        };
    }

    private void handleLiveCam(final StoryHolder holder) {
        // Both the add-story label and the camera preview trigger the same camera action.
        if (holder.addStoryView != null) {
            holder.addStoryView.setOnClickListener(getLaunchCameraClickListener(holder));
        }
        if (holder.surfaceView != null) {
            holder.surfaceView.setOnClickListener(getLaunchCameraClickListener(holder));
        }
    }

    private View.OnClickListener getLaunchCameraClickListener(final StoryHolder holder) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    Bundle bundle = new Bundle();
                    // Action code 180 asks the listener to launch the camera; the bundle carries
                    // nothing else.
                    bundle.putInt("action_code", 180);
                    mListener.onAdaptertInteraction(bundle);
                }
            }
        };
    }

    /**
     * Loads the story image: the local file if there is one, otherwise the
     * story media or the user's profile image.
     */
    private void loadImage(StoryHolder holder, int position) {
        String mUrl;
        Log.d("loadImageTest","loadImage media:"+mData.get(position).media);
        // A story of any non-image content type without a local file falls back to the owner's
        // profile picture.
        if (!TextUtils.isEmpty(mData.get(position).media.localPath)) {
            mUrl = mData.get(position).media.localPath;
        } else if ("image".equals(mData.get(position).media.contentType)) {
            mUrl = TextUtil.getProfileMedia(mData.get(position).media.mediaId);
        } else {
            mUrl = mData.get(position).user.profileImageUrl;
        }
        Log.d("loadImageTest","loadImage mUrl:"+mUrl);
        // Nothing loads without a context; the loader call casts mContext to Activity, so the
        // adapter must be built with an Activity.
        if (mContext != null) {
            holder.image.setVisibility(View.VISIBLE);
            // load the image into the story view
            ManagerFactory.getSharedContext().getImageLoaderManager().loadImage((Activity) mContext, mUrl, holder.image);
        }
    }

    /**
     * Refreshes every tile whose user matches without changing any data, so those tiles rebind
     * from their current entries. Entries with no user are skipped, and a null list does nothing.
     */
    public void updateUser(String userId) {
        Log.d("updateMediaViewed","called userId:"+userId);
        if (mData != null) {
            for (int i = 0; i < mData.size(); i++) {
                if (mData.get(i).user != null && userId.equals(mData.get(i).user.userId)) {
                    notifyItemChanged(i + 1);
                }
            }
        }
    }




    /**
     * One holder serves both layouts: findViewById gives null for views missing from the inflated
     * layout, so each bind helper null-checks the views it uses.
     */
    public class StoryHolder extends RecyclerView.ViewHolder {
        protected JLTextureView surfaceView;
        protected JLTextView addStoryView;
        protected JLTextView profileName;
        protected ProfileCenterCountDownImage timeCounter;
        protected RoundedRelativeLayout container;
        protected View bottomGradient;
        protected ScaledImageView image;

        public StoryHolder(View itemView) {
            super(itemView);
            surfaceView = (JLTextureView) itemView.findViewById(R.id.item_live_cam_surfaceView);
            addStoryView = (JLTextView) itemView.findViewById(R.id.item_live_cam_add_story_view);
            profileName=(JLTextView)itemView.findViewById(R.id.item_story_name_text);
            timeCounter=(ProfileCenterCountDownImage)itemView.findViewById(R.id.item_story_time_counter);
            container=(RoundedRelativeLayout)itemView.findViewById(R.id.story_container);
            bottomGradient = itemView.findViewById(R.id.item_story_bottom_gradient);
            image = (ScaledImageView) itemView.findViewById(R.id.item_story_image);
        }

        /**
         * Releases the camera held by the live-cam preview; holders without a preview do nothing.
         */
        public void onPauseClean(){
            if(surfaceView != null){
                surfaceView.releaseCamera();
            }
        }
    }
}
