/*
 * Shows users as a row of round avatars with names, used to pick members, and lets a tap toggle
 * each user's selected flag. setUser swaps in the list to show. Each bind loads the avatar, sets
 * margins by position and draws the selected state from User.selected. A tap sends the user to the
 * AdapterInteractionListener in a Bundle and, when checks are enabled, also flips the flag
 * locally. selectUser and unSelectUser set the flag from outside by posting the work to a Handler
 * and then redrawing.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.listeners.AdapterInteractionListener;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.ixsatro.android.commonlibrary.views.GroupCircleImageView;
import com.ixsatro.android.commonlibrary.views.JLTextView;

import java.util.ArrayList;
import java.util.List;

public class CreateGroupRecentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private List<User> mData = new ArrayList<>();
    private AdapterInteractionListener mListener;
    /**
     * When false, taps still notify the listener but don't change the selected state.
     */
    private boolean mShouldDisplayCheck = true;

    public CreateGroupRecentListAdapter(final Context context, final AdapterInteractionListener listener, boolean shouldShowCheck) {
        mContext = context;
        mListener = listener;
        mShouldDisplayCheck = shouldShowCheck;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new RecentHolder(LayoutInflater.from(mContext).inflate(R.layout.view_select_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The User objects are the caller's own, so toggling selected changes them in place.
        final User user = mData.get(position);
        user.getProperName().trim().split(" ");
        if (((RecentHolder) holder).image != null) {
            initMargin(((RecentHolder) holder), position);
            if (!TextUtil.isEmptyOrNull(user.profileImageUrl)) {
                // Casts the context to Activity, so the adapter must be built with an Activity
                // context.
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage((Activity) mContext, user.profileImageUrl, ((RecentHolder) holder).image);
            } else {
                ((RecentHolder) holder).image.setImageDrawable(null);
            }
            ((RecentHolder) holder).image.showSelected(user.selected);
            ((RecentHolder) holder).image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        Bundle bundle = new Bundle();
                        // Puts the whole User in the bundle under the key "recent_user".
                        bundle.putSerializable("recent_user", user);
                        mListener.onAdaptertInteraction(bundle);
                    }

                    if (mShouldDisplayCheck){
                        // Flips the flag and redraws only this image, not the whole list.
                        user.selected = !user.selected;
                        ((RecentHolder) holder).image.showSelected(user.selected);
                    }
                }
            });
        }

        if (((RecentHolder) holder).text != null) {
            // Shows the nickname when one is set, otherwise the name.
            if (TextUtil.isEmptyOrNull(user.userNickName)) {
                ((RecentHolder) holder).text.setText(user.name);
            } else {
                ((RecentHolder) holder).text.setText(user.userNickName);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    private void initMargin(RecentHolder holder, int currentPosition){
        // Every item gets a 15dp top and bottom margin and half of that on its inner sides, with a
        // full 15dp on the outer side of the first and last items. For example, if 15dp is 45px, a
        // middle item gets 22, 45, 22 and 45 for left, top, right and bottom. A single item counts
        // as first, so it gets a full left margin and a half right margin.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.container.getLayoutParams();
        int fullMargin = (int) TextUtil.dpToPixel(15.0F, mContext);
        int halfMargin = fullMargin / 2;
        if (currentPosition != 0 && currentPosition != mData.size() - 1) {
            params.setMargins(halfMargin, fullMargin, halfMargin, fullMargin);
        } else if (currentPosition == 0) {
            params.setMargins(fullMargin, fullMargin, halfMargin, fullMargin);
        } else {
            params.setMargins(halfMargin, fullMargin, fullMargin, fullMargin);
        }
        holder.container.setLayoutParams(params);
    }


    public void setUser(List<User> users) {
        Log.d("groupChatReady", "users size :" + users.size());
        // Keeps the caller's list itself, not a copy.
        mData = users;
        notifyDataSetChanged();
    }

    public void unSelectUser(final Object user) {
        // new Handler() binds to the calling thread's Looper, so this method must be called on a
        // thread that has one, such as the main thread. The update then runs on a later pass of
        // that loop, not right away.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (User mUser : mData) {
                    // Matches by equals, so every User equal to the argument is changed.
                    if (mUser.equals(user)) {
                        mUser.selected = false;
                    }
                }
                notifyDataSetChanged();
            }
        };
        handler.post(runnable);
    }

    public void selectUser(final User user) {
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                for (User mUser : mData) {
                    if (mUser.equals(user)) {
                        mUser.selected = true;
                    }
                }
                notifyDataSetChanged();
            }
        };
        handler.post(runnable);
    }



    public class RecentHolder extends RecyclerView.ViewHolder {
        protected GroupCircleImageView image;
        protected JLTextView text;
        protected LinearLayout container;

        public RecentHolder(final View itemView) {
            super(itemView);
            image = (GroupCircleImageView) itemView.findViewById(R.id.select_image);
            text = (JLTextView) itemView.findViewById(R.id.select_text);
            container = (LinearLayout) itemView.findViewById(R.id.select_container);
        }
    }
}
