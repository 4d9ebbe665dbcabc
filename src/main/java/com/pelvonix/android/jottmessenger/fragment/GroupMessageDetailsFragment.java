/*
 * Shows the per-user detail entries of a single group message under a header that holds the
 * sender's picture and name and the date and time it was received. The message passed to
 * getInstance is used only for its guid. The stored copy is reloaded and drives everything, and
 * nothing is listed if that copy is no longer stored. A tap on a user in the list goes through the
 * adapter to the hosting activity's Listener.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.GroupMessageDetailsListAdapter;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.GroupParticipantsManager;
import com.pelvonix.android.jottmessenger.db.MessageDetailsManager;
import com.pelvonix.android.jottmessenger.db.MessageManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.model.MessageDetail;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.base.JLFragment;

import java.util.ArrayList;
import java.util.Iterator;

public class GroupMessageDetailsFragment extends JLFragment implements GroupMessageDetailsListAdapter.Listener {

    /**
     * Arguments key for the serialized Message that getInstance stores.
     */
    public static final String KEY_MESSAGE = "keyMessage";

    private ListView listView;
    private View headerView;
    private GroupMessageDetailsListAdapter adapter;
    private Message message;
    private Listener listener;
    private MessageDetailsManager messageDetailsManager;
    private UserManager userManager;

    public static GroupMessageDetailsFragment getInstance(Message message) {
        GroupMessageDetailsFragment fragment = new GroupMessageDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_MESSAGE, message);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent because it is added to the ListView as a header, not into the
        // fragment layout.
        headerView = inflater.inflate(R.layout.view_group_msg_detail, null, false);
        return inflater.inflate(R.layout.fragment_group_message_details, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        userManager = UserManager.getInstance();
        messageDetailsManager = MessageDetailsManager.getInstance();
        Log.d("GroupMessageDetailTest","GroupMessageDetailsFragment onActivityCreated caee");
        listView = (ListView) getView().findViewById(R.id.list_view);
        if (getArguments() != null) {
            message = (Message) getArguments().getSerializable(KEY_MESSAGE);

            // Replaces the deserialized argument with the stored copy so the header and details
            // show the current database state; this yields null if the guid is not stored.
            message = MessageManager.getInstance().getMessageByGuid(message.messageGuid);
            if(message != null) {
                // The sender is loaded from the user table when the stored message lacks it, so
                // the header can show a name and image.
                if (message.user == null)
                    message.user = userManager.selectUserWithId(message.senderUserId);
                // Adds the header before setAdapter is called, since older ListView versions
                // reject addHeaderView once an adapter is set.
                setHeaderView();

                adapter = new GroupMessageDetailsListAdapter(getActivity(), this);
                listView.setAdapter(adapter);

                ArrayList<MessageDetail> details = messageDetailsManager.getDetails(message.messageGuid);

                // Iterator.remove allows deleting entries during the loop. The current user's own
                // entry is dropped unless it is hearted, and entries of inactive participants are
                // always dropped. Each kept entry gets its User loaded for display. Example:
                // entries for me (not hearted), active A and inactive B leave only A.
                Iterator<MessageDetail> iterator = details.iterator();
                while (iterator.hasNext()) {
                    MessageDetail detail = iterator.next();
                    if((detail.userId.equals(UserPrefs.getInstance().getUser().userId) && !detail.isHearted) || GroupParticipantsManager.getInstance().isInactive( detail.userId)){
                        iterator.remove();
                    }else {
                        detail.user = userManager.selectUserWithId(detail.userId);
                    }

                }

                adapter.add(details);
            }
        }
        // Hides the soft keyboard when the screen opens.
        ViewUtil.hideKeyboard(listView);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The hosting activity must implement Listener, or attaching fails with a
            // ClassCastException.
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement GroupMessageDetailsFragment.Listener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment stops referencing the activity after detaching; viewUserProfile
        // only has a listener between attach and detach.
        listener = null;
    }

    @Override
    public void viewUserProfile(User user) {
        // Forwards a profile request from the adapter to the activity.
        listener.viewUserProfile(user);
    }

    private void setHeaderView() {
        if (message != null) {
            if (message.user != null) {
                // The image is loaded only when ViewUtil.isEmpty reports a non-empty url; the name
                // is set regardless.
                if (!ViewUtil.isEmpty(message.user.profileImageUrl)) {
                    ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(GroupMessageDetailsFragment.this, message.user.profileImageUrl, (ImageView) headerView.findViewById(R.id.user_image1));
                }
                ((TextView) headerView.findViewById(R.id.text_user_name1)).setText(message.user.name);
            }

            ((TextView) headerView.findViewById(R.id.text_date)).setText(TimeUtil.getMessageDetailsDate(message.receivedTime));
            ((TextView) headerView.findViewById(R.id.text_time)).setText(TimeUtil.getMessageDetailsTime(message.receivedTime));

            listView.addHeaderView(headerView);

        }
    }

    /**
     * Implemented by the hosting activity and checked in onAttach.
     */
    public interface Listener {
        void viewUserProfile(User user);
    }
}
