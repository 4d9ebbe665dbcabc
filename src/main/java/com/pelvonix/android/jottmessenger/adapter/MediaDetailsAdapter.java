/*
 * Lists the users who took a screenshot of or hearted a profile media item, one row per user, with
 * icons showing which of the two they did. The constructor builds a lookup from user id to user.
 * It also builds an ordered id list: screenshot ids first, then heart ids not already in it, so
 * someone who did both appears once. Each bind looks up the user for its id, sets icon visibility,
 * name and picture, and makes the picture open that user's profile.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.model.response.ProfileMediaDetailsResponse;
import com.pelvonix.android.jottmessenger.model.response.ProfileMediaDetailsResponse.ProfileMediaDetailUser;
import com.pelvonix.android.jottmessenger.util.ProfileEventManager;
import com.ixsatro.android.commonlibrary.views.JLTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private ProfileMediaDetailsResponse mDetails;
    private LayoutInflater mInflater;
    /**
     * Maps userId to user details from the response. A repeated id keeps its last entry.
     */
    private HashMap<String, ProfileMediaDetailUser> mUserTable;
    /**
     * Row order. For example, screenshots [a, b] and hearts [b, c] give [a, b, c]. Repeats inside
     * screenshots are kept.
     */
    private ArrayList<String> mAllUsers;

    public MediaDetailsAdapter(Activity context, ProfileMediaDetailsResponse details) {
        mDetails = details;
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mUserTable = new HashMap<String, ProfileMediaDetailUser>();
        mAllUsers = new ArrayList<String>();

        // When details are non-null, users, screenshots and hearts are iterated directly, so all
        // three must be non-null here.
        if (mDetails != null) {
            for (ProfileMediaDetailsResponse.ProfileMediaDetailUser user : mDetails.users)
                mUserTable.put(user.userId, user);

            for (String user : mDetails.screenshots)
                mAllUsers.add(user);

            for (String user : mDetails.hearts) {
                // contains scans the list, so this step grows with the product of the two list
                // sizes.
                if (!mAllUsers.contains(user))
                    mAllUsers.add(user);
            }

        }
    }

    @Override
    public int getItemCount() {
        return mAllUsers.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Every row uses the same layout, so there is one view type.
        MediaItemHolder h = new MediaItemHolder(mInflater.inflate(R.layout.media_detail_item, parent, false));
        return h;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        MediaItemHolder h = (MediaItemHolder) holder;
        handleViewHolder(h, position);
    }

    private void handleViewHolder(MediaItemHolder holder, int position) {

        // Skips any position past the end of the id list.
        if (mAllUsers.size() > position) {
            final String userId = mAllUsers.get(position);
            ProfileMediaDetailUser user = mUserTable.get(userId);

            // An id with no entry in users skips all binding, so the row keeps whatever it last
            // showed.
            if (user != null) {
                if (holder.ScreenShot != null) {
                    if (mDetails.screenshots != null && mDetails.screenshots.contains(userId)) {
                        holder.ScreenShot.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE rather than GONE keeps the icon's space.
                        holder.ScreenShot.setVisibility(View.INVISIBLE);
                    }
                }

                if (holder.Heart != null) {
                    if (mDetails.hearts != null && mDetails.hearts.contains(userId)) {
                        holder.Heart.setVisibility(View.VISIBLE);
                    } else {
                        holder.Heart.setVisibility(View.INVISIBLE);
                    }
                }

                if (holder.Name != null) {
                    holder.Name.setText(user.name);
                }

                if (holder.UserImageView != null) {
                    // Loads the user's profile picture URL into the round image.
                    ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(mContext, user.profile, holder.UserImageView);

                    holder.UserImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // userId is captured per bind, so each row opens the profile of the
                            // user it was last bound to.
                            launchProfile(userId);
                        }
                    });
                }
            }
        }
    }

    private void launchProfile(String userId) {
        ProfileEventManager.viewUserProfile(mContext, userId);
    }

    /**
     * Passes through to the default, which ignores payloads and calls the two-argument
     * onBindViewHolder, so partial updates rebind the whole row.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
    }

    /**
     * Looks up its views once per inflated row. The name view is cast to JLTextView, so
     * media_item_name in the layout must be that class.
     */
    public class MediaItemHolder extends RecyclerView.ViewHolder {
        protected TextView Name;
        protected ImageView ScreenShot;
        protected ImageView Heart;
        protected CircleImageView UserImageView;

        public MediaItemHolder(View itemView) {
            super(itemView);
            Name = (JLTextView) itemView.findViewById(R.id.media_item_name);
            Heart = (ImageView) itemView.findViewById(R.id.media_item_heart);
            ScreenShot = (ImageView) itemView.findViewById(R.id.media_item_screenshot);

            UserImageView = (CircleImageView) itemView.findViewById(R.id.media_detail_user_profile);
        }
    }
}
