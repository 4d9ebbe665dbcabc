/*
 * Shows one row per recipient of a group message, with that user's picture, name and a status
 * icon. A row whose MessageDetail has no user yet is drawn blank and starts a network fetch for
 * that user. When the user arrives, every entry with the same user id gets it and the list
 * redraws, so getView and getUserData both work on the shared items list. Tapping a picture passes
 * the user to the Listener to view the profile.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.model.MessageDetail;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.response.UserDataResponse;
import com.pelvonix.android.jottmessenger.util.MiscUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import java.util.ArrayList;

public class GroupMessageDetailsListAdapter extends BaseAdapter {

    /**
     * The add method replaces this list as a whole, and getUserData's callback writes fetched
     * users straight into these entries.
     */
    private ArrayList<MessageDetail> items = new ArrayList<>();
    private LayoutInflater mInflater;
    private Context ctx;
    private UserManager userManager;
    private User currentUser;
    /**
     * Indexed by MessageDetail.messageStatus, so only values 0 to 3 have an icon, and indices 0
     * and 1 share the delivered drawable.
     */
    public static int[] MESSAGE_STATUS_IMAGES = new int[] {
            R.drawable.ic_msg_delivered,
            R.drawable.ic_msg_delivered,
            R.drawable.ic_msg_received,
            R.drawable.ic_msg_pending
    };
    private Listener mListener;

    public GroupMessageDetailsListAdapter(final Context context, Listener listener) {
        ctx = context;
        this.mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mListener = listener;
        this.userManager = UserManager.getInstance();
        // Read once here, so the click check in getView compares against the user who was logged
        // in when the adapter was built.
        this.currentUser = UserPrefs.getInstance().getUser();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder viewHolder;
        // Child views are looked up once per inflated row and cached in its tag, so a reused
        // convertView skips the findViewById calls.
        if (convertView == null) {
            viewHolder = new Holder();
            convertView = mInflater.inflate(R.layout.view_message_details_list_item, parent, false);
            viewHolder.userImage = (ImageView) convertView.findViewById(R.id.single_user_image);
            viewHolder.userName = (TextView) convertView.findViewById(R.id.text_user_name);
            viewHolder.userSchool = (TextView) convertView.findViewById(R.id.text_school_name);
            viewHolder.msgStatus = (ImageView) convertView.findViewById(R.id.image_msg_status);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (Holder) convertView.getTag();
        }
        final MessageDetail messageDetail = items.get(position);

        // Text, image and click listener are cleared because a reused convertView may still show a
        // previous row's user.
        if (messageDetail.user == null) {
            viewHolder.userName.setText(null);
            viewHolder.userImage.setImageDrawable(null);
            viewHolder.userImage.setOnClickListener(null);
            // The row stays blank until the fetch completes, and each bind of a row without a user
            // starts another request.
            getUserData(messageDetail.userId);
        } else {
            if (!ViewUtil.isEmpty(messageDetail.user.profileImageUrl)) {
                // The cast requires the context given to the constructor to be an Activity.
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage((Activity) ctx,
                        messageDetail.user.profileImageUrl, viewHolder.userImage);
            } else {
                viewHolder.userImage.setImageDrawable(null);
            }
            viewHolder.userName.setText(messageDetail.user.name);

            viewHolder.userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A profile opens only for a user who is a contact and is not the current
                    // user, otherwise the tap does nothing.
                    if (userManager.isUserAContact(messageDetail.userId) &&
                            !currentUser.userId.equals(messageDetail.userId)) {
                        mListener.viewUserProfile(messageDetail.user);
                    }
                }
            });
        }
        // A hearted message shows the heart icon whatever its status is.
        viewHolder.msgStatus.setImageResource(messageDetail.isHearted ?
                R.drawable.btn_heart_active : MESSAGE_STATUS_IMAGES[messageDetail.messageStatus]);

        return convertView;
    }

    /**
     * Replaces the whole list with the given one instead of appending, and keeps a reference to
     * the caller's list.
     */
    public void add(ArrayList<MessageDetail> messageDetails) {
        items = messageDetails;
        notifyDataSetChanged();
    }

    private class Holder {
        public ImageView userImage;
        public TextView userName;
        public TextView userSchool;
        public ImageView msgStatus;
    }

    /**
     * parseResponse turns the raw response text into a UserDataResponse through
     * JottContextWrapper.readValue, and onResponse then merges that user into the rows.
     */
    private void getUserData(final String userId) {

        ManagerFactory.getSharedContext().getNetworkCallManager().getUserData(null, userId,
                new JLResponseManagerListener<UserDataResponse>() {
                    @Override
                    public void onResponse(UserDataResponse success) {
                        Log.d("newNetworkCall", "getUserData Response:");
                        // The fetched user is stored through MiscUtil, then set on every item with
                        // the same userId, so one response fills all rows for that user.
                        MiscUtil.saveUserData(success);
                        for (MessageDetail item : items) {
                            if (item.userId.equals(success.user.userId)) {
                                item.user = success.user;
                                notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure only a log line is written, and the row stays blank until it
                        // is bound again.
                        Log.d("newNetworkCall", "getUserData Error Response:" + error.toString());
                    }

                    @Override
                    public UserDataResponse parseResponse(String response) {
                        return JottContextWrapper.readValue(response, UserDataResponse.class);
                    }
                }
        );
    }

    public interface Listener {
        void viewUserProfile(User user);
    }
}
