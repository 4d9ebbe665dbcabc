/*
 * Shows groups as grid tiles in a RecyclerView and keeps each tile's mute flag and unread count in
 * step with the local chat and message stores. The constructor, both updateGroup forms, addGroup
 * and updateGroupCount all run readChat, which overwrites a group's mute and unReadCount from its
 * Chat when one exists. The update methods find a row by groupId with a linear scan. They then
 * change the Group in place or swap it, and tell the RecyclerView which row changed. A tap packs
 * an action into a Bundle for the FragmentInteractionListener.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.ChatManager;
import com.pelvonix.android.jottmessenger.db.MessageManager;
import com.pelvonix.android.jottmessenger.fragment.NewGroupEntryFragment;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.model.Chat;
import com.pelvonix.android.jottmessenger.model.Group;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.views.JLTextView;

import java.util.List;

public class NewGroupGridAdapter extends RecyclerView.Adapter<NewGroupGridAdapter.GroupHolder> {

    private Activity mActivity;
    private List<Group> mGroups;
    private FragmentInteractionListener mListener;
    /**
     * Fixed at construction; in NO_GROUP mode every row is drawn as the create-group tile,
     * whatever Group sits at its position.
     */
    private NewGroupEntryFragment.Mode mMode;

    /**
     * The listener may be null, in which case taps do nothing. groups must be non-null and is kept
     * by reference, so later add and remove calls change the caller's list too.
     */
    public NewGroupGridAdapter(Activity activity, List<Group> groups, FragmentInteractionListener listener, NewGroupEntryFragment.Mode mode) {
        mActivity = activity;
        mListener = listener;
        mMode = mode;
        updateGroup(groups);
    }

    public NewGroupEntryFragment.Mode getMode() {
        return mMode;
    }

    @Override
    public GroupHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new GroupHolder(LayoutInflater.from(mActivity).inflate(R.layout.view_new_group_grid_item, parent, false));
    }

    @Override
    public void onBindViewHolder(GroupHolder holder, int position) {
        final Group group = mGroups.get(position);
        if (mMode == NewGroupEntryFragment.Mode.NO_GROUP) {
            holder.name.setText(R.string.create_group);
            holder.image.setImageResource(R.drawable.ic_create_group);
            ViewUtil.setGone(true, holder.status, holder.unread);
        } else {
            // A null or blank name falls back to the group's default name.
            holder.name.setText(TextUtil.isEmptyOrNull(group.name) ? group.getDefaultName() : group.name);
            if (TextUtil.isEmptyOrNull(group.cover)) {
                holder.image.setImageResource(R.drawable.ic_group_default);
            } else {
                // A non-empty cover is handed to the shared image loader as an image address; no
                // cover gives the stock group icon.
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(mActivity, group.cover, holder.image);
            }
            holder.status.setText(R.string.muted);
            // Any non-zero mute shows the muted label, and 0 hides it.
            ViewUtil.setGone(group.mute == 0, holder.status);
            holder.unread.setText(String.valueOf(group.unReadCount));
            // The badge is hidden at zero; a count of 3 shows "3".
            ViewUtil.setGone(group.unReadCount == 0, holder.unread);
        }
        // The listener is set on each bind and replaces the one from the holder's previous group
        // when it is recycled.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener == null) {
                    return;
                }
                Bundle bundle = new Bundle();
                // These numbers are codes the listener reads back: the holder is set to 7, and the
                // action to 192 for creating or 185 for opening.
                bundle.putInt("fragment_holder", 7);
                if (mMode == NewGroupEntryFragment.Mode.NO_GROUP) {
                    bundle.putInt("action_code", 192);
                } else {
                    Chat chat = ChatManager.getInstance().getChatById(group.groupId);
                    bundle.putInt("action_code", 185);
                    // Falls back to a Chat built from the Group when the store has none for this
                    // groupId.
                    bundle.putSerializable("chat", chat != null ? chat : new Chat(group));
                }
                mListener.onFragmentInteraction(bundle);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mGroups.size();
    }

    /**
     * Replaces the whole list, refreshes every group from the stores, then redraws all rows; a
     * null list throws at the loop.
     */
    public void updateGroup(List<Group> groups) {
        mGroups = groups;
        for (Group group : mGroups) {
            readChat(group);
        }
        notifyDataSetChanged();
    }

    /**
     * Inserts or replaces by groupId. An unknown group goes to the top through addGroup, which
     * runs readChat a second time, and a known one replaces the old entry. group must not be null.
     */
    public void updateGroup(Group group) {
        int index = indexOf(group.groupId);
        readChat(group);
        if (index < 0) {
            addGroup(group);
        } else {
            mGroups.set(index, group);
            notifyItemChanged(index);
        }
    }

    /**
     * Ignores null and any group whose id is already listed, so ids stay unique. A null groupId
     * never matches, so such groups can be added more than once. New groups go to position 0.
     */
    public void addGroup(Group group) {
        if (group == null || indexOf(group.groupId) >= 0) {
            return;
        }
        readChat(group);
        mGroups.add(0, group);
        notifyItemInserted(0);
    }

    public void deleteGroup(String groupId) {
        int index = indexOf(groupId);
        if (index >= 0) {
            mGroups.remove(index);
            notifyItemRemoved(index);
        }
    }

    /**
     * Only the stored count changes and no row notify is sent, so the badge shows 0 when the row
     * is next bound.
     */
    public void updateReadGroup(String groupId) {
        int index = indexOf(groupId);
        if (index >= 0) {
            mGroups.get(index).unReadCount = 0;
        }
    }

    /**
     * Recounts the unread messages for one group and redraws its tile.
     */
    public void updateGroupCount(String groupId) {
        int index = indexOf(groupId);
        if (index >= 0) {
            readChat(mGroups.get(index));
            notifyItemChanged(index);
        }
    }

    public void updateGroupMute(String groupId, long mute) {
        int index = indexOf(groupId);
        if (index >= 0) {
            mGroups.get(index).mute = mute;
            notifyItemChanged(index);
        }
    }

    /**
     * Swaps in a fresh Group but carries over state the new object lacks. The unread count comes
     * from the old entry. Mute becomes 0 when unmuted, or the old value raised to at least 1 when
     * muted, e.g. old 0 gives 1 and old 5 stays 5. Unknown ids are ignored.
     */
    public void updateGroupName(Group group, boolean muted) {
        if (group == null) {
            return;
        }
        int index = indexOf(group.groupId);
        if (index >= 0) {
            group.mute = muted ? Math.max(mGroups.get(index).mute, 1) : 0;
            group.unReadCount = mGroups.get(index).unReadCount;
            mGroups.set(index, group);
            notifyItemChanged(index);
        }
    }

    public void updateGroupName(String groupId, String newName) {
        int index = indexOf(groupId);
        if (index >= 0) {
            mGroups.get(index).name = newName;
            notifyItemChanged(index);
        }
    }

    public void updateGroupCover(String groupId, String cover) {
        int index = indexOf(groupId);
        if (index >= 0) {
            mGroups.get(index).cover = cover;
            notifyItemChanged(index);
        }
    }

    /**
     * The owner is not drawn on the tile, so no redraw is requested.
     */
    public void updateGroupOwner(String groupId, String uid) {
        int index = indexOf(groupId);
        if (index >= 0) {
            mGroups.get(index).ownerUserId = uid;
        }
    }

    /**
     * Returns the first match, or -1 when absent; a null id always gives -1.
     */
    private int indexOf(String groupId) {
        for (int i = 0; i < mGroups.size(); i++) {
            if (groupId != null && groupId.equals(mGroups.get(i).groupId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Leaves the group unchanged when groupId is null or no Chat exists. Otherwise mute is copied
     * from the chat, and the unread count excludes timed messages.
     */
    private void readChat(Group group) {
        Chat chat = group.groupId == null ? null : ChatManager.getInstance().getChatById(group.groupId);
        if (chat != null) {
            group.mute = chat.muted;
            group.unReadCount = MessageManager.getInstance().getUnreadMessageCountExcludingTimedMessages(chat.id);
        }
    }

    /**
     * Views are looked up once per holder, so binding does no findViewById.
     */
    public class GroupHolder extends RecyclerView.ViewHolder {
        protected LinearLayout container;
        protected ImageView image;
        protected JLTextView name, status, unread;

        public GroupHolder(View itemView) {
            super(itemView);
            container = (LinearLayout) itemView.findViewById(R.id.item_group_container);
            image = (ImageView) itemView.findViewById(R.id.item_group_image);
            name = (JLTextView) itemView.findViewById(R.id.item_group_name);
            status = (JLTextView) itemView.findViewById(R.id.item_group_mute_time);
            unread = (JLTextView) itemView.findViewById(R.id.item_group_unread_count);
        }
    }
}
