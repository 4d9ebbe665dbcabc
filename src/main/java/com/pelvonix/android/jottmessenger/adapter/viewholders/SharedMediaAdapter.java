/*
 * Lists a chat's shared media messages as image rows in a RecyclerView and reports taps to the
 * host through AdapterInteractionListener. The list comes from MessageManager at construction and
 * on each refreshData call, which triggers a full rebind. Every row uses one layout and one holder
 * type. Binding picks an image loader from the message type and image source, then attaches a
 * click handler that carries the message.
 */
package com.pelvonix.android.jottmessenger.adapter.viewholders;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.listeners.AdapterInteractionListener;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.MessageManager;
import com.pelvonix.android.jottmessenger.model.Chat;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.util.GlideCallback;
import com.pelvonix.android.jottmessenger.util.ViewUtil;

import java.io.File;
import java.util.List;

public class SharedMediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType. onCreateViewHolder inflates the same layout for
     * both, so the codes only keep picture and video rows in separate recycling pools.
     */
    private final static int TYPE_PICTURE = 0;
    private final static int TYPE_VIDEO = 1;

    private LayoutInflater mInflater = null;
    private Chat mChat;
    private List<Message> mMessages;

    private AdapterInteractionListener mlistener;
    private Activity mActivity;

    public SharedMediaAdapter(Activity activity, Chat chat, AdapterInteractionListener listener) {
        this.mChat = chat;
        this.mlistener = listener;
        this.mActivity = activity;
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Loading here means mMessages is set before the RecyclerView first calls getItemCount or
        // binds a row.
        refreshData();
    }

    /**
     * Replaces the whole list with a fresh query for this chat and signals a full data change, so
     * every visible row is rebound from the new list.
     */
    public void refreshData() {
        Log.d("sharedMedia", "refreshData");
        mMessages = MessageManager.getInstance().getChatSharedMessageList(mChat);
        Log.d("sharedMedia", "refreshData:" + mMessages.size());
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The cast holds because onCreateViewHolder only ever creates GroupSharedMediaViewHolder.
        final Message message = mMessages.get(position);
        fill((GroupSharedMediaViewHolder) holder, message, position);

    }

    private void fill(GroupSharedMediaViewHolder holder, final Message message, int position) {

        Log.d("sharedMedia", "fill message type:" + Integer.toString(message.type));
        // Only these five message types get an image and a click handler.
        if (message != null && (message.type == 7
                                || message.type == 18
                                || message.type == 6
                                || message.type == 17
                                || message.type == 25)) {
            displayImage(holder, message);
            // Each bind replaces the previous click listener. The anonymous class captures this
            // row's message, and the host receives it in a Bundle under "message" with action
            // "clicked_media".
            holder.sharedMedia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "clicked_media");
                    bundle.putSerializable("message", message);
                    mlistener.onAdaptertInteraction(bundle);
                }
            });

        }

    }

    /**
     * Picks a loader by checking three cases in order: a type 18 video with an existing local
     * file, then any http image, then a local file path. For example, a type 18 message whose
     * image is an http URL fails the first test and is loaded through the http branch with a
     * GlideCallback.
     */
    private void displayImage(GroupSharedMediaViewHolder holder, Message message) {
        Log.d("sharedMedia", "display Image Type:" + Integer.toString(message.type));
        if (message.type == 18 && ViewUtil.isNotEmpty(message.image) && new File(message.image).exists())
            ManagerFactory.getSharedContext().getImageLoaderManager().loadVideoThumbNailImage(mActivity, message.image, holder.sharedMedia);

        else if (ViewUtil.isNotEmpty(message.image) && message.image.startsWith("http")) {
            Log.d("stickerLoading", "Image Type:" + Integer.toString(message.type));
            // Type 7 loads without a callback, and every other http-hosted type gets a
            // GlideCallback built from the message.
            if (message.type == 7) {
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(mActivity, message.image, holder.sharedMedia);
            } else {
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(mActivity, message.image, holder.sharedMedia, new GlideCallback(message));
            }

        } else {
            // Reached for empty paths, non-http paths, and type 18 files that don't exist on disk.
            Log.d("stickerLoading", "Image Type loading local direct:");
            ManagerFactory.getSharedContext().getImageLoaderManager().loadImageFromFile(mActivity, message.image, holder.sharedMedia);

        }

    }


    @Override
    public int getItemCount() {

        return mMessages.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        GroupSharedMediaViewHolder viewHolder;
        // Both known types and any unexpected value inflate the same shared media layout, so every
        // holder this adapter creates is a GroupSharedMediaViewHolder.
        switch (viewType) {
            case TYPE_PICTURE:
            case TYPE_VIDEO:
                viewHolder = new GroupSharedMediaViewHolder(mInflater.inflate(R.layout.view_group_shared_media_item, parent, false));
                break;
            default:
                viewHolder = new GroupSharedMediaViewHolder(mInflater.inflate(R.layout.view_group_shared_media_item, parent, false));
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        Log.d("sharedMedia", "getItemViewType: position :" + mMessages.get(position).type);
        // Only type 18 maps to TYPE_VIDEO. Types 7 and 25 and every other type map to
        // TYPE_PICTURE.
        return mMessages.get(position).type == 7 || mMessages.get(position).type == 25 ?
                TYPE_PICTURE : mMessages.get(position).type == 18 ? TYPE_VIDEO : TYPE_PICTURE;
    }

    public static void initView(View convertView, GroupSharedMediaViewHolder holder) {
        holder.sharedMedia = (ImageView) convertView.findViewById(R.id.shared_media);

    }

    public static class GroupSharedMediaViewHolder extends RecyclerView.ViewHolder {

        public ImageView sharedMedia;

        public GroupSharedMediaViewHolder(View v) {
            super(v);
            initView(v, this);
        }

    }
}
