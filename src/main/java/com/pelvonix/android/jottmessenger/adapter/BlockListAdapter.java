/*
 * Backs a list of blocked users, each row showing a name and an unblock button. The constructor
 * loads the list from the UserManager singleton through setBlockedUsers, and every later reload
 * takes that same path so the view is refreshed. A row for a partial user shows an empty name and
 * a button with no action while getView requests that user's data over the network. When the
 * response arrives, the data is saved and the whole list is reloaded from UserManager. Pressing
 * unblock on a complete row calls ProfileEventManager and then removes the user from the local
 * list.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.response.UserDataResponse;
import com.pelvonix.android.jottmessenger.util.MiscUtil;
import com.pelvonix.android.jottmessenger.util.ProfileEventManager;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import java.util.ArrayList;
import java.util.List;

public class BlockListAdapter extends BaseAdapter {
    private Context ctx;
    private List<User> blockedUsers;
    private Listener mListener;
    private UserManager userManager;

    public interface Listener {
        void didUnblockUser();
    }

    public BlockListAdapter(Context ctx, Listener listener) {
        this.ctx = ctx;
        this.mListener = listener;
        this.blockedUsers = new ArrayList<>();
        userManager = UserManager.getInstance();
        setBlockedUsers(userManager.getBlockedUsers());
    }

    /**
     * Keeps the given list reference rather than a copy, so later removeUser calls change that
     * same list.
     */
    public void setBlockedUsers(List<User> blockedUsers) {
        this.blockedUsers = blockedUsers;
        notifyDataSetChanged();
    }

    /**
     * Matches by userId ignoring case and removes only the first match; a user not in the list
     * leaves both the list and the view unchanged.
     */
    public void removeUser(User u) {
        for (int i = 0; i < blockedUsers.size(); i++) {
            if (u.userId.equalsIgnoreCase(blockedUsers.get(i).userId)) {
                blockedUsers.remove(i);
                notifyDataSetChanged();
                // Stopping here keeps the index loop from running on after remove has shifted the
                // later elements down.
                break;
            }
        }
    }

    @Override
    public int getCount() {
        return blockedUsers.size();
    }

    @Override
    public Object getItem(int i) {
        return blockedUsers.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids do not stay stable across removals.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        Holder holder;
        // A new row inflates the layout and caches its views in a Holder tag; a recycled row
        // reuses that Holder and skips findViewById.
        if (convertView == null) {
            holder = new Holder();
            convertView=LayoutInflater.from(ctx).inflate(R.layout.list_item_blocked, viewGroup, false);
            holder.nameText = (TextView) convertView.findViewById(R.id.text_name);
            holder.unblockButton = (Button) convertView.findViewById(R.id.btn_unblock);
            // Clearing the transformation method shows the button label as written, without the
            // all-caps transform a Button applies by default.
            holder.unblockButton.setTransformationMethod(null);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        final User user = (User) getItem(position);
        // A partial user has no name yet, so every bind of such a row starts a getUserData
        // request; a row that scrolls back into view before the data arrives requests it again.
        if (user.isPartial()) {
            holder.nameText.setText("");
            ManagerFactory.getSharedContext().getNetworkCallManager().getUserData(null,
                    user.userId, new JLResponseManagerListener<UserDataResponse>() {
                        @Override
                        public void onResponse(UserDataResponse success) {
                            Log.d("newNetworkCall", "getUserData Response:");
                            MiscUtil.saveUserData(success);
                            // Reloading from UserManager after the save rebinds every row, so
                            // users that are now complete get their names and a working button.
                            setBlockedUsers(userManager.getBlockedUsers());
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("newNetworkCall", "getUserData Error Response:" + error.toString());
                        }

                        @Override
                        public UserDataResponse parseResponse(String s) {
                            return JottContextWrapper.readValue(s, UserDataResponse.class);
                        }
                    });
            // Clears any listener left on a recycled row, so tapping the button of a user still
            // loading does nothing.
            holder.unblockButton.setOnClickListener(null);

        } else {
            holder.nameText.setText(user.name);
            holder.unblockButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProfileEventManager.unblockUser(ctx, user);
                    // Removal uses the user captured for this row rather than its position, so it
                    // still removes the right entry if positions have shifted before the tap.
                    removeUser(user);
                }
            });
        }
        return convertView;
    }

    private class Holder {
        public TextView nameText;
        public Button unblockButton;
    }
}
