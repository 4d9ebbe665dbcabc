/*
 * Shows a group's members in a RecyclerView, one row per GroupUser in the NewGroup passed in, with
 * avatar, display name, owner label and inactive marker. Taps on the avatar or the row become
 * Bundles tagged by an "action" string and go to the AdapterInteractionListener. In change-owner
 * mode, a non-owner row offers a confirm dialog that calls groupUpdate. On an "updated" status the
 * adapter fetches the group again, stores it in GroupManager and reports "finish_fragment" with
 * the new owner's name.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.listeners.AdapterInteractionListener;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.GroupManager;
import com.pelvonix.android.jottmessenger.db.GroupParticipantsManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.model.Group;
import com.pelvonix.android.jottmessenger.model.GroupUser;
import com.pelvonix.android.jottmessenger.model.NewGroup;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.response.GroupUpdateResponse;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class MembersListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Position of the row last long-pressed, set by the long-click listener in fill and readable
     * by callers afterwards; stays 0 until a press happens.
     */
    public int currentIndex = 0;


    /**
     * View type constants; onCreateViewHolder builds the same holder for either value, so rows
     * look alike whatever type is passed.
     */
    private static final int TYPE_GROUP_OWNNER = 0;
    private static final int TYPE_GROUP_MEMBER = 1;

    /**
     * Loaded from GroupManager at construction; the row count and binding read mGroup.users
     * instead.
     */
    private List<User> mUsers;
    private LayoutInflater mInflater = null;

    private NewGroup mGroup;
    private String mGroupId;
    private Activity mActivity;
    /**
     * True when this screen lets the user hand ownership to another member; it decides the owner
     * label's text, color and click action in fill.
     */
    private boolean mIsChangeGroupOwner;
    private AdapterInteractionListener mlistener;

    /**
     * groupId keys the GroupManager lookup and the ownership update request; group supplies the
     * row list and ownerUserId.
     */
    public MembersListAdapter(Activity activity, String groupId, NewGroup group, boolean changeGroupOwner, AdapterInteractionListener listener) {
        mActivity = activity;
        mGroupId = groupId;
        mGroup = group;
        mlistener = listener;
        mUsers = GroupManager.getInstance().getGroupUsers(mGroupId);

        mIsChangeGroupOwner = changeGroupOwner;

        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v;
        RecyclerView.ViewHolder vh;

        // Both branches inflate view_group_member_list_item into a GroupMemberViewHolder, so the
        // view type does not change the row.
        switch (viewType) {
            case TYPE_GROUP_OWNNER:
                v = mInflater.inflate(R.layout.view_group_member_list_item, parent, false);
                vh = new GroupMemberViewHolder(v);
                break;
            default:
                v = mInflater.inflate(R.layout.view_group_member_list_item, parent, false);
                vh = new GroupMemberViewHolder(v);
                break;
            }

        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        // The cast holds because onCreateViewHolder only returns GroupMemberViewHolder instances.
        GroupMemberViewHolder groupMemberViewHolder = (GroupMemberViewHolder) viewHolder;
        fill(groupMemberViewHolder, position);

    }

    /**
     * Sets every view state a row can change, because holders are recycled; the listeners capture
     * this binding's position and user.
     */
    private void fill(GroupMemberViewHolder holder, final int position) {

        final GroupUser user = getUser(position);

        // A null entry leaves the holder untouched, so it keeps whatever the previous binding set.
        if (user != null) {
            // Full user record from the local store; it may be null, and then the name text is not
            // set.
            final User userWithAttributes = UserManager.getInstance().getUserByIdWithAll(user.userId);

            Log.d("groupMembers", "user image url:" + user.profile);

            holder.mContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    currentIndex = position;

                    // Returning false leaves the long press unconsumed, so other long-click
                    // handling still runs after the position is recorded.
                    return false;
                }
            });

            if (!TextUtil.isEmptyOrNull(user.profile)) {
                // The image loads through the shared image loader, and the tint decision is made
                // only once a resource is ready.
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(mActivity, user.profile, holder.memberImage, new RequestListener() {
                    @Override
                    public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {

                        if (GroupParticipantsManager.getInstance().isInactive(user.userId)) {
                            // A semi-transparent light grey filter dims the avatar of members that
                            // GroupParticipantsManager reports as inactive; the else branch clears
                            // a tint left from a recycled row.
                            holder.memberImage.setColorFilter(Color.argb(200, 200, 200, 200));
                        } else {
                            holder.memberImage.setColorFilter(null);
                        }

                        // Returning false lets Glide go on and set the loaded resource into the
                        // target view.
                        return false;
                    }
                });
            } else {
                // Cancelling any pending load stops an earlier row's image from landing in this
                // recycled view, and then the drawable and tint are cleared.
                Glide.clear(holder.memberImage);
                holder.memberImage.setImageDrawable(null);
                holder.memberImage.setColorFilter(null);
            }


            holder.memberImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mlistener != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("action", "view_profile");
                        User user2;
                        // The record is looked up again at click time, so the bundle carries what
                        // is stored at that moment; it may be null.
                        user2 = UserManager.getInstance().getUserByIdWithAll(user.userId);
                        bundle.putSerializable("user", user2);
                        mlistener.onAdaptertInteraction(bundle);
                    }
                }
            });

            if (userWithAttributes != null) {
                holder.memberName.setText(userWithAttributes.getProperName());
            }

            Log.d("groupMembers", "user id:" + user.userId + " my id:" + mGroup.ownerUserId);
            holder.mContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mlistener != null) {

                        User fullUser = UserManager.getInstance().getUserByIdWithAll(user.userId);

                        // Falls back to a User holding only the id, so the chat action always
                        // receives a non-null user.
                        if (fullUser == null) {
                            fullUser = new User();
                            fullUser.userId = user.userId;
                            fullUser.name = null;
                        }

                        Bundle bundle = new Bundle();
                        bundle.putString("action", "chat");
                        bundle.putSerializable("user", fullUser);
                        mlistener.onAdaptertInteraction(bundle);
                    }
                }
            });


            if (mIsChangeGroupOwner) {
                holder.groupOwner.setVisibility(View.VISIBLE);
                // The owner match ignores case. The owner row gets a grey label with no click
                // action; the null listener removes one that a recycled row may still hold.
                if (user.userId.equalsIgnoreCase(mGroup.ownerUserId)) {
                    holder.groupOwner.setText(R.string.group_owner);
                    holder.groupOwner.setTextColor(mActivity.getResources().getColor(R.color.bg_light_gray));
                    holder.groupOwner.setOnClickListener(null);
                } else {
                    holder.groupOwner.setText(R.string.make_group_owner);
                    holder.groupOwner.setTextColor(mActivity.getResources().getColor(R.color.text_light_purple));
                    // Ownership changes only after the user confirms in the dialog; cancelling
                    // does nothing.
                    holder.groupOwner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DialogUtil.showGroupSettingDialog(mActivity, new DialogUtil.ConfirmListener() {
                                        @Override
                                        public void didConfirm() {
                                            changeGroupOwner(user);

                                        }

                                        @Override
                                        public void didCancel() {

                                        }
                                    }, R.string.group_setting_are_you_sure, R.string.group_setting_change_ownership,
                                    R.string.yes, R.string.no);

                        }
                    });

                }
            } else if (user.userId.equalsIgnoreCase(mGroup.ownerUserId)) {
                // Outside change mode, the owner label is shown only on the owner's row.
                holder.groupOwner.setVisibility(View.VISIBLE);
            } else {
                holder.groupOwner.setVisibility(View.GONE);
            }
            // set user as inactive

            if (GroupParticipantsManager.getInstance().isInactive(user.userId)) {
                holder.inactive.setVisibility(View.VISIBLE);
            } else {
                holder.inactive.setVisibility(View.GONE);
            }
            // The remove button is hidden on every bound row.
            holder.removeMember.setVisibility(View.GONE);
        }
    }

    /**
     * Sends a group update that names this user as the new owner of mGroupId; the other arguments
     * are passed as null.
     */
    private void changeGroupOwner(final GroupUser user) {

        ManagerFactory.getSharedContext().getNetworkCallManager().groupUpdate(null, mGroupId, user.userId, null, new JLResponseManagerListener<GroupUpdateResponse>() {
            @Override
            public GroupUpdateResponse parseResponse(String response) {
                return JottContextWrapper.readValue(response, GroupUpdateResponse.class);
            }

            @Override
            public void onResponse(GroupUpdateResponse response) {

                // Only a status of exactly "updated" continues. The ids for the follow-up call
                // come from the response's group, not from the adapter's fields.
                if (response.status.equals("updated")) {


                    getGroupDataAndSendMQTTMessage(response.group.groupId, response.group.ownerUserId);



                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
    }

    @Override
    public int getItemCount() {
        // The row count follows mGroup.users, the same list that getUser and removeUser use, so
        // the three stay in step.
        return mGroup.users.size();
    }


    /**
     * Fetches the group by id and caches it in GroupManager, then reports the named user's name to
     * the listener; userID is the owner id from the update response.
     */
    private void getGroupDataAndSendMQTTMessage(final String groupID, final String userID) {


        ManagerFactory.getSharedContext().getNetworkCallManager().getGroupData(groupID, new JLResponseManagerListener<Group>() {
            @Override
            public Group parseResponse(String response) {
                Log.d("gggg", "getFirstNameFromUserID(String groupID, String userID:" + response);
                return JottContextWrapper.readValue(response, Group.class);
            }

            @Override
            public void onResponse(Group response) {
                GroupManager.getInstance().addGroup(response);
                // Both values stay empty strings if no member matches userID, and with several
                // matches the last one wins. Example: users [A, B] with userID B gives B's id and
                // name.
                String tempName = "";
                String tempUserid = "";
                for (int i = 0; i < response.users.size(); i++) {
                    if (response.users.get(i).userId.equals(userID)) {
                        tempUserid = response.users.get(i).userId;
                        tempName = response.users.get(i).name;
                    }
                }


                if (mlistener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "finish_fragment");
                    bundle.putString("group_id_tag", groupID);
                    bundle.putString("update_group_owner_name", tempName);
                    // This key carries the matched user id, not a first name.
                    bundle.putString("update_group_owner_first_name", tempUserid);
                    mlistener.onAdaptertInteraction(bundle);
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }

        });
    }

    /**
     * There is no bounds check, so position must lie within mGroup.users.
     */
    public GroupUser getUser(int position) {
        return mGroup.users.get(position);
    }

    /**
     * Changes the list without notifying the RecyclerView, so the caller has to call a notify
     * method afterwards for the rows to update.
     */
    public void removeUser(int position) {
        mGroup.users.remove(position);
    }


    /**
     * initView fills these fields from the ids in view_group_member_list_item.
     */
    public static class GroupMemberViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView memberImage;
        public TextView memberName;
        public ImageView removeMember;
        public TextView inactive;
        public TextView groupOwner;
        public LinearLayout mContainer;

        public GroupMemberViewHolder(View v) {
            super(v);
            initView(v, this);
        }
    }

    /**
     * Static so the holder constructor can bind its views; a field is null if the layout lacks the
     * id, and the casts assume the layout's view classes.
     */
    public static void initView(final View convertView, GroupMemberViewHolder holder) {
        holder.memberImage = (CircleImageView) convertView.findViewById(R.id.group_member_image);
        holder.memberName = (TextView) convertView.findViewById(R.id.group_member_name);
        holder.removeMember = (ImageView) convertView.findViewById(R.id.remove_group_member);
        holder.inactive = (TextView) convertView.findViewById(R.id.inactive);
        holder.groupOwner = (TextView) convertView.findViewById(R.id.group_owner_name);
        holder.mContainer = (LinearLayout) convertView.findViewById(R.id.front);
    }
}
