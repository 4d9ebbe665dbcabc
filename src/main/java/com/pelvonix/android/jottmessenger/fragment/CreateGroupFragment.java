/*
 * Lets the user pick contacts and then either create a new group or add the picked users to an
 * existing chat, depending on whether a Chat was passed in the arguments. The list comes from
 * UserManager: the full contact list when the search box is empty, and search results while text
 * is typed. Adapter callbacks toggle entries in selectedUsers, which lives across searches so that
 * each new list can show the earlier picks as selected. Done checks the size limits and then makes
 * one of two network calls. The host activity, which must implement Listener, receives the
 * outcome.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.UserListAdapter;
import com.pelvonix.android.jottmessenger.adapter.listeners.AdapterInteractionListener;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.ChatManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.model.Chat;
import com.pelvonix.android.jottmessenger.model.Group;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.response.AddUsersToAGroupResponse;
import com.pelvonix.android.jottmessenger.model.response.GroupResponse;
import com.pelvonix.android.jottmessenger.util.CroutonUtil;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.ixsatro.android.commonlibrary.base.JLFragment;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;
import com.ixsatro.android.commonlibrary.views.JLClearableEditText;

import java.util.ArrayList;
import java.util.Iterator;

public class CreateGroupFragment extends JLFragment implements TextWatcher, View.OnClickListener, UserListAdapter.Listener, AdapterInteractionListener {

    public static final String KEY_CHAT = "keyChat";

    public interface Listener {
        void onUsersAddedToGroup(String chatId, String relayId, ArrayList<User> users);
        void onGroupCreated(Group group);
        void viewUserProfile(User user);
    }

    private Listener listener;

    private TextView titleText;
    private Dialog progressDialog;
    private TextView doneTV;
    private JLClearableEditText userNameET;
    private ListView usersListView;
    private TextView textNoUser;
    private UserListAdapter adapter;
    private UserManager userManager;
    private ArrayList<User> selectedUsers = new ArrayList<>();
    private Chat chat;

    /**
     * A null chat puts the fragment in create-new-group mode; a non-null chat switches it to
     * add-members mode.
     */
    public static CreateGroupFragment getInstance(Chat chat) {
        CreateGroupFragment createGroupFragment = new CreateGroupFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable(KEY_CHAT, chat);
        createGroupFragment.setArguments(arguments);
        return createGroupFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_group, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
        userManager = UserManager.getInstance();
        adapter = new UserListAdapter(getActivity(), true, this);
        adapter.setListener(this);
        usersListView.setAdapter(adapter);

        chat = (Chat) getArguments().getSerializable(KEY_CHAT);
        if (chat != null) {
            titleText.setText(getString(R.string.add_to_group));
        }
        // The first load always passes a null filter, so the screen opens on the unfiltered
        // contact list.
        getUsers(null);
    }

    private void initViews() {
        titleText = (TextView) getView().findViewById(R.id.text_nav_bar_title);
        progressDialog = DialogUtil.getProgressDialog(getActivity());
        doneTV = (TextView) getView().findViewById(R.id.tv_done);
        doneTV.setOnClickListener(this);
        userNameET = (JLClearableEditText) getView().findViewById(R.id.et_username);
        userNameET.addTextChangedListener(this);
        usersListView = (ListView) getView().findViewById(R.id.users_listview);
        textNoUser = (TextView) getView().findViewById(R.id.text_no_user);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Clearing the text reloads with a null filter rather than an empty string, so the full
        // contact list comes back instead of a search for "".
        textNoUser.setVisibility(View.GONE);
        if (s.length() > 0) {
            getUsers(s.toString());
        } else {
            getUsers(null);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onClick(View v) {
        if (v == doneTV) {
            onClickDone();
        }
    }

    /**
     * A new group needs at least two picks; add mode has no minimum. Example: with no chat and one
     * pick, the minimum-users message is shown. In add mode with 98 members and 3 picks, 98 + 3 =
     * 101 > 100, so the maximum message is shown and nothing is sent. The size check runs in both
     * modes, while the member-count check runs only when a chat exists.
     */
    public void onClickDone() {
        if (selectedUsers.size() >= 2 || chat != null) {
            if (selectedUsers.size() > 100 || chat != null && chat.users != null && chat.users.size() + selectedUsers.size() > 100) {
                CroutonUtil.showCustomCrouton(getActivity(), null, getString(R.string.group_max_users_msg), null, null, null);
                return;
            } else if (chat == null) {
                ArrayList<User> users = new ArrayList<>();
                final StringBuilder userNames = new StringBuilder();
                // Users with blockedBy set are left out of the request and out of the name string.
                // The names end with a trailing space, for example "ann bob ".
                for (User u : selectedUsers) {
                    if (!u.blockedBy) {
                        users.add(u);
                        userNames.append(u.userName).append(" ");
                    }
                }
                ManagerFactory.getSharedContext().getNetworkCallManager().createGroup(progressDialog, users, new JLResponseManagerListener<GroupResponse>() {
                    @Override
                    public void onResponse(GroupResponse data) {
                        if (data.group != null) {
                            ChatManager.getInstance().insertGroupChat(data.group, true, userNames.toString());

                            // This is given the full selectedUsers list, including the blocked
                            // users that were left out of the request.
                            ChatManager.getInstance().unJoinBlockingUsers(data.group.groupId, selectedUsers);

                            if (listener != null) {
                                listener.onGroupCreated(data.group);
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error.getMessage() != null) {
                            CroutonUtil.showCrouton(getActivity(), error.getMessage());
                        }
                    }

                    @Override
                    public GroupResponse parseResponse(String responseString) {
                        return JottContextWrapper.readValue(responseString, GroupResponse.class);
                    }
                });
            } else {
                // If nothing was picked in add mode, no request is made and the listener gets the
                // chat ids with an empty list.
                if (selectedUsers.size() > 0) {
                    ArrayList<String> users = new ArrayList<>();
                    for (User u : selectedUsers) {
                        users.add(u.userId);
                    }
                    ManagerFactory.getSharedContext().getNetworkCallManager().addUsers(progressDialog, chat.chatId, users, null, new JLResponseManagerListener<AddUsersToAGroupResponse>() {
                        @Override
                        public void onResponse(AddUsersToAGroupResponse data) {
                            if (listener != null) {
                                listener.onUsersAddedToGroup(chat.chatId, chat.relayId, selectedUsers);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (error.getMessage() != null) {
                                CroutonUtil.showCrouton(getActivity(), error.getMessage());
                            }
                        }

                        @Override
                        public AddUsersToAGroupResponse parseResponse(String responseString) {
                            Log.d("zzzz", "addUsers:" + responseString);
                            return JottContextWrapper.readValue(responseString, AddUsersToAGroupResponse.class);
                        }
                    });
                } else {
                    if (listener != null) {
                        listener.onUsersAddedToGroup(chat.chatId, chat.relayId, selectedUsers);
                    }
                }
            }
        } else {
            CroutonUtil.showCustomCrouton(getActivity(), null, getString(R.string.group_min_users_msg), null, null, null);
        }
    }

    @Override
    public void onUserSelected(User user) {
        Iterator<User> iterator = selectedUsers.iterator();
        while (iterator.hasNext()) {
            User u = iterator.next();
            if (u.userId.equals(user.userId)) {
                iterator.remove();
                return;
            }
        }

        selectedUsers.add(user);
    }

    @Override
    public void onUserProfileClicked(User user) {
        if (listener != null) {
            listener.viewUserProfile(user);
        }
    }

    @Override
    public void onAdaptertInteraction(Bundle bundle) {

    }

    /**
     * Sets each user's selected flag from selectedUsers.contains, which relies on User's equals
     * and not on userId. This keeps the checkmarks right after the list is reloaded.
     */
    private void setUsers(ArrayList<User> users, String filterText) {
        Log.d("kkkk","CreateGroupFragment setUsers(ArrayList<User> users, String name)"+users.size());
        if (users != null && users.size() > 0) {
            for (User u : users) {
                if (selectedUsers.contains(u)) {
                    u.selected = true;
                } else {
                    u.selected = false;
                }
            }
            adapter.add(users);

            textNoUser.setVisibility(View.GONE);
            usersListView.setVisibility(View.VISIBLE);
        } else {
            // A null or empty result clears the adapter and shows the no-results text, which
            // includes the search text when there is one.
            adapter.clear();

            textNoUser.setVisibility(View.VISIBLE);
            usersListView.setVisibility(View.GONE);
            if (filterText != null) {
                textNoUser.setText(getString(R.string.no_results_format, filterText));
            } else {
                textNoUser.setText(getString(R.string.no_results));
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement Listener; any other host fails here at attach time
            // with a descriptive ClassCastException.
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement CreateGroupFragment.Listener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Picks one of four UserManager queries, depending on whether filterText is null and whether a
     * chat exists, then hands the result to setUsers.
     */
    private void getUsers(String filterText) {
        Log.d("kkkk","CreateGroupFragment getUsers(String name) + (name == null)"+(filterText==null));
        ArrayList<User> users;
        if (filterText == null) {
            if (chat == null) {
                users = userManager.getUsersFromContacts();
            } else {
                users = userManager.getUsersFromContacts(chat.chatId);
                // mark the current group members (except me) as already in group and put them first
                if (chat.users != null) {
                    // Each member is inserted at index 0, so the members end up in reverse order
                    // at the top of the list. Example: chat.users [A, B, me] gives [B, A,
                    // contacts...]. Null users, users with a null id, and the signed-in user are
                    // skipped.
                    for (User user : chat.users) {
                        if (user != null && user.userId != null && !user.userId.equals(UserPrefs.getInstance().getUser().userId)) {
                            user.alreadyInGroup = true;
                            users.add(0, user);
                        }
                    }
                }
            }
        } else {
            if (chat == null) {
                users = userManager.searchUsersFromMySchoolAndContacts(filterText);
            } else {
                users = userManager.searchUsersFromMySchoolAndContacts(filterText, chat.chatId);
            }
        }

        setUsers(users, filterText);
    }
}
