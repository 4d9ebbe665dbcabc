/*
 * Binds a list of User to avatar-and-name cells; each tap hands the listener a Bundle carrying
 * action code 144 and the tapped User. The list is kept as passed, and its size drives
 * getItemCount.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.listeners.AdapterInteractionListener;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.model.User;
import com.ixsatro.android.commonlibrary.views.GroupCircleImageView;
import com.ixsatro.android.commonlibrary.views.JLTextView;

import java.util.ArrayList;

/**
 * The strip of recently chatted users at the top of "start a chat": a tap starts the chat with that user.
 */
public class StartChatRecentUserAdapter extends RecyclerView.Adapter<StartChatRecentUserAdapter.RecentHolder> {
    private Context mContext;
    /**
     * Held by reference; changes the caller makes to it show only after this adapter is notified.
     */
    private ArrayList<User> mData;
    private AdapterInteractionListener mListener;

    public StartChatRecentUserAdapter(Context context, ArrayList<User> recentUsers, AdapterInteractionListener listener) {
        mContext = context;
        mData = recentUsers;
        mListener = listener;
    }

    @Override
    public RecentHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecentHolder(LayoutInflater.from(mContext).inflate(R.layout.view_select_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecentHolder holder, int position) {
        final User user = mData.get(position);
        // The avatar address goes straight to the shared image loader with no empty check.
        ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(mContext, user.profileImageUrl, holder.image);
        holder.text.setText(user.getProperName());
        // Attached to the whole cell and replaced at every bind, so a recycled cell always reports
        // its current user.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener the tap is swallowed.
                if (mListener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("action_code", 144);
                    // The User travels as a Serializable inside the Bundle.
                    bundle.putSerializable("user", user);
                    mListener.onAdaptertInteraction(bundle);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public class RecentHolder extends RecyclerView.ViewHolder {
        protected GroupCircleImageView image;
        protected JLTextView text;

        public RecentHolder(View itemView) {
            super(itemView);
            image = (GroupCircleImageView) itemView.findViewById(R.id.select_image);
            text = (JLTextView) itemView.findViewById(R.id.select_text);
        }
    }
}
