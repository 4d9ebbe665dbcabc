/*
 * Lists friend suggestions that mix app users (Suggestion, type 0) and phone contacts
 * (SingleDeviceContact, type 1) in a single row layout. Binding works out the kind of each item
 * and shows its picture, its name and an add or invite action. An already-selected item shows a
 * chat bubble for an app user or a check mark for a contact. Taps are reported to the
 * AdapterInteractionListener as a Bundle with an action_code and the item's position under
 * invite_suggestion; only removal also changes the list itself. No rows appear until
 * setAllSuggestions is called, because the count is 0 while the list is null.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.listeners.AdapterInteractionListener;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.model.ContactSuggestionType;
import com.pelvonix.android.jottmessenger.model.SingleDeviceContact;
import com.pelvonix.android.jottmessenger.model.Suggestion;
import com.pelvonix.android.jottmessenger.util.ContactsUtil;
import com.ixsatro.android.commonlibrary.views.JLTextView;
import com.ixsatro.android.commonlibrary.views.ProfileCenterCountDownImage;

import java.io.InputStream;
import java.util.ArrayList;

import org.droidparts.util.IOUtils;

public class FriendSuggestionRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String LOGTAG = "FriendSuggRecyclrAdptr";
    private ArrayList<ContactSuggestionType> mAllSuggestions;
    private AdapterInteractionListener mAdapterListener;
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    public FriendSuggestionRecyclerAdapter(Context ctx,AdapterInteractionListener adapterListener){
        mContext=ctx;
        mAdapterListener=adapterListener;
        mLayoutInflater=LayoutInflater.from(ctx);
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v= mLayoutInflater.inflate(R.layout.view_item_suggestion,parent,false);
        FriendsSuggestionViewHolder mViewHolder=new FriendsSuggestionViewHolder(v);
        return mViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FriendsSuggestionViewHolder friendsSuggestionViewHolder=(FriendsSuggestionViewHolder)holder;
        updateSuggestionHolderView(friendsSuggestionViewHolder,position);
    }

    @Override
    public int getItemCount() {
        return mAllSuggestions==null?0:mAllSuggestions.size();
    }

    /**
     * Caches the row's views. The right-hand divider is made visible here, so every row shows it
     * whatever the layout's default.
     */
    public class FriendsSuggestionViewHolder extends RecyclerView.ViewHolder {
        protected ProfileCenterCountDownImage image;
        protected JLTextView title;
        protected JLTextView body;
        protected ImageView rightImageCheckMark;
        protected ImageView rightImageRemoveSuggestion;
        protected ImageView chatBubbleImage;
        protected JLTextView rightTextAddInvite;
        protected View horizontalDivider;
        protected RelativeLayout container;
        protected LinearLayout textContainer;
        protected boolean alreadyInvited;

        public FriendsSuggestionViewHolder(View itemView) {
            super(itemView);
            image = (ProfileCenterCountDownImage) itemView.findViewById(R.id.search_image);
            title = (JLTextView) itemView.findViewById(R.id.search_title);
            rightImageCheckMark = (ImageView) itemView.findViewById(R.id.search_right_image);
            rightImageRemoveSuggestion = (ImageView) itemView.findViewById(R.id.search_right_image2);
            chatBubbleImage = (ImageView) itemView.findViewById(R.id.chat_bubble_image);
            rightTextAddInvite = (JLTextView) itemView.findViewById(R.id.search_right_text);
            horizontalDivider = itemView.findViewById(R.id.search_divider);
            container = (RelativeLayout) itemView.findViewById(R.id.search_container);
            textContainer = (LinearLayout) itemView.findViewById(R.id.text_container);
            View rightDivider = itemView.findViewById(R.id.search_right_divider);
            rightDivider.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Binds item index. The two locals tell the item's kind apart: for types 0 and 1 exactly one
     * of jottUserSuggesion and deviceContactSuggestion is non-null, and every later branch tests
     * them. Each listener captures index at bind time, which stays correct because a removal
     * rebinds all rows.
     */
    private void updateSuggestionHolderView(final FriendsSuggestionViewHolder holder, final int index) {

        ContactSuggestionType deviceContactSuggestion = mAllSuggestions.get(index);
        Suggestion jottUserSuggesion = null;
        // type 0 is a Jott user suggestion, type 1 a device contact
        if (deviceContactSuggestion.getSuggestionType() == 0){
            jottUserSuggesion = (Suggestion) deviceContactSuggestion;
        }
        // Setting the reference to null for an app user lets the rest of the method test it
        // instead of the type.
        if (deviceContactSuggestion.getSuggestionType() == 1){
            deviceContactSuggestion = (SingleDeviceContact)deviceContactSuggestion;
        } else {
            deviceContactSuggestion = null;
        }

        // selected is the stored added or invited state; it decides which of the action text, chat
        // bubble and check mark are shown.
        holder.alreadyInvited = (jottUserSuggesion != null) ? jottUserSuggesion.selected : ((SingleDeviceContact) deviceContactSuggestion).selected;

        if (holder.image != null) {
            if (deviceContactSuggestion != null){
                // A contact's photo is read from the device contacts by recordId, and a contact
                // without a photo gets the default image. The finally block closes the stream even
                // if decoding throws.
                InputStream photoStream = ContactsUtil.getContactPhotoUri(((SingleDeviceContact) deviceContactSuggestion).recordId);
                if (photoStream != null) {
                    try {
                        holder.image.setImageBitmap(BitmapFactory.decodeStream(photoStream));
                    } finally {
                        IOUtils.silentlyClose(photoStream);
                    }
                } else {
                    holder.image.setImageResource(R.drawable.default_profile_image);
                }
            } else {
                // App users load their profile picture through the shared image loader, and only
                // their picture opens the profile.
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(mContext, jottUserSuggesion.profile, holder.image);
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i(LOGTAG, "vieWHolder::onClick(): view == profileImg");
                        viewProfile(index);
                    }
                });
            }

        }
        if (holder.title != null) {
            holder.title.setText((jottUserSuggesion != null) ? jottUserSuggesion.name : ((SingleDeviceContact) deviceContactSuggestion).name);
        }

        // The chat bubble shows only for app users already added. Its listener is set on every row
        // but can only fire while the bubble is visible.
        holder.chatBubbleImage.setVisibility((jottUserSuggesion != null && holder.alreadyInvited) ? View.VISIBLE : View.GONE);
        holder.chatBubbleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(LOGTAG, "chatBubbleImage::onClick() called");
                startChat(index);
            }
        });

        // The check mark shows only for contacts already invited.
        holder.rightImageCheckMark.setVisibility((deviceContactSuggestion != null && holder.alreadyInvited) ? View.VISIBLE : View.GONE);

        if (holder.rightTextAddInvite != null){
            holder.rightTextAddInvite.setVisibility((holder.alreadyInvited)?View.GONE:View.VISIBLE);
            // The label reads add for app users and invite for contacts.
            holder.rightTextAddInvite.setText(mContext.getString((jottUserSuggesion != null) ? R.string.add : R.string.invite));
            final Suggestion suggestion = jottUserSuggesion;
            final ContactSuggestionType deviceContactSuggestion1 = deviceContactSuggestion;
            // The tap reports the action, then updates the row and sets the item's selected flag
            // in place without notifying the adapter, so a later rebind shows the same state.
            holder.rightTextAddInvite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(LOGTAG, "rightTextAddInvite::onClick() called");
                    addInviteSuggestion(index);
                    holder.rightTextAddInvite.setVisibility(View.GONE);
                    if (suggestion != null) {
                        suggestion.selected = true;
                        holder.rightImageCheckMark.setVisibility(View.GONE);
                        holder.chatBubbleImage.setVisibility(View.VISIBLE);
                    } else {
                        ((SingleDeviceContact) deviceContactSuggestion1).selected = true;
                        holder.rightImageCheckMark.setVisibility(View.VISIBLE);
                    }
                }
            });

        }
        if (holder.rightImageRemoveSuggestion != null){
            holder.rightImageRemoveSuggestion.setVisibility(View.VISIBLE);
            holder.rightImageRemoveSuggestion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener is told first, so the index it receives still refers to the
                    // list before removal. The full notifyDataSetChanged then rebinds every row,
                    // so the captured indices match the shorter list.
                    removeSuggestion(index);
                    mAllSuggestions.remove(index);
                    notifyDataSetChanged();
                }
            });
        }
    }


    /**
     * Keeps the caller's list itself. Taps set selected flags on its items and removal deletes
     * from it, so the caller sees these changes.
     */
    public void setAllSuggestions(ArrayList<ContactSuggestionType> allFriendsSuggestions) {
        mAllSuggestions = allFriendsSuggestions;
        if (mAllSuggestions != null && mAllSuggestions.size() == 0){
        }
        notifyDataSetChanged();
    }

    /**
     * These four helpers differ only in action_code: 202 for add or invite, 203 for remove, 144
     * for chat and 110 for profile.
     */
    private void addInviteSuggestion(int index){
        Bundle bundle = new Bundle();
        bundle.putInt("invite_suggestion", index);
        bundle.putInt("action_code", 202);
        mAdapterListener.onAdaptertInteraction(bundle);
    }

    private void removeSuggestion(int index){
        Bundle bundle = new Bundle();
        bundle.putInt("invite_suggestion", index);
        bundle.putInt("action_code", 203);
        mAdapterListener.onAdaptertInteraction(bundle);
    }

    private void startChat(int index){
        Bundle bundle = new Bundle();
        bundle.putInt("invite_suggestion", index);
        bundle.putInt("action_code", 144);
        mAdapterListener.onAdaptertInteraction(bundle);
    }

    private void viewProfile(int index) {
        Bundle bundle = new Bundle();
        bundle.putInt("invite_suggestion", index);
        bundle.putInt("action_code", 110);
        mAdapterListener.onAdaptertInteraction(bundle);
    }

}
