/*
 * Shows the user's contacts and lets them switch, within the same views, to a list of school
 * networks, one school's members, or a username search. Contacts come from the network call
 * manager, are written to the UserManager store by the UpdateDB background task, and are read back
 * into NewContactListAdapter by refreshLocally; initSchool stores and shows school directories the
 * same way. The hosting activity must implement the nested Listener, which onAttach enforces, and
 * receives chat, profile, block and counter callbacks. Other navigation goes out as Bundles of
 * integer codes to an optional FragmentInteractionListener. Views are looked up in
 * onActivityCreated, so most methods expect it to have run first.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.ContactListNetworkAdapter;
import com.pelvonix.android.jottmessenger.adapter.NewContactListAdapter;
import com.pelvonix.android.jottmessenger.adapter.UserListAdapter;
import com.pelvonix.android.jottmessenger.adapter.listeners.AdapterInteractionListener;
import com.pelvonix.android.jottmessenger.airchat.AirchatUtil;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.PendingMessageManager;
import com.pelvonix.android.jottmessenger.db.SchoolManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.db.UserTouchManager;
import com.pelvonix.android.jottmessenger.db.UserVerificationManager;
import com.pelvonix.android.jottmessenger.fragment.base.JottFragment;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.model.ProfileMediaUpdate;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.mqtt.ConvertToJott;
import com.pelvonix.android.jottmessenger.model.request.UpdateSchoolDirectoryRequest;
import com.pelvonix.android.jottmessenger.model.request.UserUpdateRequest;
import com.pelvonix.android.jottmessenger.model.request.UsernameSearchRequest;
import com.pelvonix.android.jottmessenger.model.response.LoginResponse;
import com.pelvonix.android.jottmessenger.model.response.RejoinSchoolResponse;
import com.pelvonix.android.jottmessenger.model.response.SchoolDirectoryResponse;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.pelvonix.android.jottmessenger.model.response.UserContactsResponse;
import com.pelvonix.android.jottmessenger.model.response.UsernameSearchResponse;
import com.pelvonix.android.jottmessenger.mqtt.MQTTUtil;
import com.pelvonix.android.jottmessenger.util.CroutonUtil;
import com.pelvonix.android.jottmessenger.util.DefaultPrefs;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.DirectoryUtil;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;
import com.ixsatro.android.commonlibrary.views.JLClearableEditText;
import com.ixsatro.android.commonlibrary.views.JLListView;
import com.ixsatro.android.commonlibrary.views.JLSwipeRefreshLayout;
import com.ixsatro.android.commonlibrary.views.JLTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.droidparts.util.L;

/**
 * Acts as the click handler, text watcher and callback target for all three adapters, so every UI
 * event comes back into this one object. onActivityCreated builds the adapters with this instance
 * as their listener.
 */
public class ContactsFragment extends JottFragment implements View.OnClickListener, NewContactListAdapter.Listener,
        ContactListNetworkAdapter.Listener, UserListAdapter.Listener, TextWatcher, AdapterInteractionListener {
    /**
     * Obtained in onActivityCreated and used by setNetworks to store the schools it is given
     * before showing them.
     */
    private SchoolManager schoolManager;
    private ViewGroup mViewGroup;
    private RecyclerView mRecyclerView;
    /**
     * Holds the user's contacts, but initSchool also replaces its contents with one school's
     * members, so what it shows depends on the last call to setContacts.
     */
    private NewContactListAdapter contactsListAdapter;
    /**
     * Main list; its single footer is either an invite row or an empty-state view, chosen by
     * addFooterView.
     */
    private JLListView swipeListView;
    /**
     * Wraps the contacts list. While it is refreshing, didSelectContact and didClickProfile ignore
     * taps, and startRefreshing(false) and stopRefreshing(false) switch it on and off.
     */
    private JLSwipeRefreshLayout swipeRefreshLayout;
    /**
     * Shared by two modes: it shows the school networks adapter after setNetworks and the search
     * results adapter after afterTextChanged or the search field's touch handler, whichever set it
     * last.
     */
    private JLListView networkListView;
    /**
     * Refresh layout for the network list; onContactListNetworkItemSelected ignores taps while it
     * is refreshing.
     */
    private JLSwipeRefreshLayout normalRefreshLayout;
    /**
     * One dialog shared by removal, school sync, username search and profile updates, so one
     * request can hide it while another is still running.
     */
    private Dialog progressDialog;
    private Button backButton;
    private TextView titleText;
    private Button hideSearchButton;
    private JLClearableEditText editContactsSearchText;
    private TextView searchUsernameText;
    private LinearLayout searchUserLayout;
    /**
     * Suggestion counter. setSuggestionsProcessed keeps it from going below zero, and
     * addSuggestion raises it to at least one.
     */
    private int total;
    /**
     * Host activity, cast in onAttach and cleared in onDetach.
     */
    private Listener mListener;
    private UserManager userManager;
    private ContactListNetworkAdapter contactListNetworkAdapter;
    /**
     * Whatever view is currently the footer of swipeListView; onClick compares against it to spot
     * a tap on the invite row.
     */
    private View inviteJottButton;
    private JLTextView mAddFriendsButton;
    /**
     * When false, a non-forced initContacts reloads from the local store instead of asking the
     * server.
     */
    private boolean canGetContacts;
    /**
     * Its searchByUserName flag tells whether the current results came from the server username
     * search (true) or the local name search (false); startChat reads it.
     */
    private UserListAdapter searchUserListAdapter;
    private String mDOBString;
    /**
     * Optional. Every outgoing Bundle is null-checked against it, so nothing happens when no
     * listener was set.
     */
    private FragmentInteractionListener mFragmentInteractionListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mViewGroup = container;
        return inflater.inflate(R.layout.fragment_contacts, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (editContactsSearchText != null) {
            // Deferred by 100 ms, and getActivity() is checked again inside the runnable because
            // the fragment may have been detached before it runs.
            editContactsSearchText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editContactsSearchText.getWindowToken(), 0);
                    }
                }
            }, 100);
        }
    }

    /**
     * Only redraws rows; the adapter's contact data is left as it is.
     */
    public void onEvent(ProfileMediaUpdate event) {
        if (contactsListAdapter != null) {
            contactsListAdapter.notifyDataSetChanged();
        }
    }

    public void setFragmentInteractionListener(FragmentInteractionListener listener) {
        mFragmentInteractionListener = listener;
    }


    /**
     * Removes the existing footer before addFooterView, which only adds when none is present, so
     * the footer is rebuilt to match the adapter's current count instead of stacking a second one.
     */
    private synchronized void setFooterView() {
        if (swipeListView.getFooterViewsCount() > 0)
            swipeListView.removeFooterView(inviteJottButton);
        addFooterView();
    }

    /**
     * Picks the footer by contact count. With 3 contacts the invite layout is used and the whole
     * row is clickable; with 0 the empty-contacts layout is used, and only its text_add_friends
     * view reacts. Both lead to the same onClick branch. Does nothing if a footer already exists
     * or the fragment has no activity.
     */
    private void addFooterView() {
        if (getActivity() != null && swipeListView.getFooterViewsCount() == 0) {
            if (contactsListAdapter.getCount() > 0) {
                inviteJottButton = LayoutInflater.from(getActivity()).inflate(R.layout.view_invite_friends_jott, null);
                inviteJottButton.setOnClickListener(this);
            } else {
                inviteJottButton = LayoutInflater.from(getActivity()).inflate(R.layout.view_empty_contacts, null);
                mAddFriendsButton = (JLTextView) inviteJottButton.findViewById(R.id.text_add_friends);
                mAddFriendsButton.setOnClickListener(this);
                // On the empty-state view only the inner add-friends text should handle taps, so
                // the container gets no listener.
                inviteJottButton.setOnClickListener(null);
            }
            swipeListView.addFooterView(inviteJottButton);
        }
    }

    /**
     * Wires all views and listeners, then triggers the first load. It returns early when the
     * fragment is not added, and the other methods then find null view fields. The adapter is
     * created before setFooterView because the footer choice reads its count.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!isAdded() || getActivity() == null) {
            return;
        }
        this.schoolManager = SchoolManager.getInstance();
        searchUserLayout = (LinearLayout) getView().findViewById(R.id.layout_search_user);
        searchUsernameText = (TextView) getView().findViewById(R.id.text_search_username);
        hideSearchButton = (Button) getView().findViewById(R.id.btn_hide_search);
        editContactsSearchText = (JLClearableEditText) getView().findViewById(R.id.edit_contact_search);
        swipeListView = (JLListView) getView().findViewById(R.id.list_contacts);
        swipeRefreshLayout = (JLSwipeRefreshLayout) getView().findViewById(R.id.swipe_list_contacts);
        networkListView = (JLListView) getView().findViewById(R.id.list_networks);
        normalRefreshLayout = (JLSwipeRefreshLayout) getView().findViewById(R.id.swipe_list_networks);
        backButton = (Button) getView().findViewById(R.id.btn_back);
        titleText = (TextView) getView().findViewById(R.id.text_title);
        mRecyclerView = (RecyclerView) getView().findViewById(R.id.contacts_recycler_view);

        contactsListAdapter = new NewContactListAdapter(getActivity(), this, this);
        searchUserListAdapter = new UserListAdapter(getActivity(), this);
        searchUserListAdapter.setListener(this);
        progressDialog = DialogUtil.getProgressDialog(getActivity());
        swipeRefreshLayout.setColorSchemeResources(R.color.bg_light_blue);
        normalRefreshLayout.setColorSchemeResources(R.color.bg_light_blue);
        // Pulling down on the contacts list forces a server sync, bypassing canGetContacts and the
        // sync preference.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initContacts(true);
            }
        });
        // Clears the button's text transformation so the icon-font text set on the back button is
        // shown exactly as written rather than changed, for example to capitals.
        backButton.setTransformationMethod(null);
        TextUtil.setJottIconFont(backButton);
        hideSearchButton.setOnClickListener(this);
        searchUsernameText.setOnClickListener(this);
        backButton.setOnClickListener(this);
        editContactsSearchText.addTextChangedListener(this);
        editContactsSearchText.setOnClickListener(this);
        checkToShowMascot();
        // The footer is added before setAdapter, because on platform versions before API 19
        // ListView only accepts footers added before its adapter is set.
        setFooterView();
        swipeListView.setAdapter(contactsListAdapter);
        // Returns true, which consumes the touch, so the field's own touch handling does not run.
        // It enters search mode by hand, and the afterTextChanged call makes the results match
        // whatever text is already typed.
        editContactsSearchText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("searchResult", "onTouch");
                editContactsSearchText.requestFocus();
                ViewUtil.setKeyboardVisible(editContactsSearchText, true);
                normalRefreshLayout.setEnabled(false);
                swipeRefreshLayout.setEnabled(false);
                ViewUtil.setGone(false, searchUserLayout);
                networkListView.setAdapter(searchUserListAdapter);
                searchUserListAdapter.hideAddButton();
                afterTextChanged(editContactsSearchText.getEditableText());
                return true;
            }
        });
        // The AirChat counter is only set up when the user has not hidden AirChat.
        if (!UserPrefs.getInstance().isAirChatHidden())
            setAirchatButton();
        // Taps on the footer row must not reach getItem. With 5 contacts and no header, positions
        // 0 to 4 open a chat and position 5 is ignored; when the adapter reports a header,
        // position 5 is accepted too.
        swipeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("JLListView", "swipeListView setOnItemClickListener:" + position);
                if (contactsListAdapter != null &&
                        (position < contactsListAdapter.getCount() || (contactsListAdapter.isHeaderViewAdded() && position < (contactsListAdapter.getCount() + 1)))) {
                    User user = (User) contactsListAdapter.getItem(position);
                    didSelectContact(user);
                }
            }
        });
        // Pushes the stored suggestion counter to the host once the views exist.
        setSuggestionsTotal(total);
        // A long press on a contact opens the menu built in onCreateContextMenu.
        registerForContextMenu(swipeListView);
        // The first load is not forced, so canGetContacts and the sync preference decide whether
        // the server is called.
        initContacts();
    }


    /**
     * Inflates the unblock menu for a blocked contact and the normal menu otherwise, using the
     * pressed row's position as the adapter index.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        Log.d("New Arch", "onCreateContextMenu");
        super.onCreateContextMenu(menu, v, menuInfo);
        if (!isAdded() || getActivity() == null) {
            return;
        }
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        MenuInflater inflater = getActivity().getMenuInflater();
        if (contactsListAdapter != null) {
            User user = (User) contactsListAdapter.getItem(info.position);
            if (user.blocked) {
                inflater.inflate(R.menu.contact_list_unblock_menu, menu);
            } else {
                inflater.inflate(R.menu.contact_list_menu, menu);
            }
        }
    }

    /**
     * Context menu selections are offered to every fragment in the activity until one returns
     * true, so a fragment the user cannot see returns false and leaves the item to the visible
     * one.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (!isAdded() || !getUserVisibleHint() || getActivity() == null) return false;
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();

        if (contactsListAdapter == null || info == null)
            return false;

        final User user = (User) contactsListAdapter.getItem(info.position);

        switch (item.getItemId()) {
            // Removal needs confirmation; the row position is captured now and used by
            // didClickRemove after the server replies.
            case R.id.remove_contact:
                DialogUtil.showCustomConfirmDialog(getActivity().getString(R.string.remove_contact_confirm_msg, user.getProperName())
                        , getActivity()
                        , new DialogUtil.ConfirmListener() {
                    @Override
                    public void didConfirm() {
                        didClickRemove(user, info.position);
                    }

                    @Override
                    public void didCancel() {
                    }
                }, R.string.remove, R.string.cancel);

                return true;
            case R.id.block_contact:
                // Sends the inverse of the current flag: true for an unblocked contact and false
                // for a blocked one.
                didClickBlock(user.userId, !user.blocked);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Fails fast with a descriptive ClassCastException if the host does not implement Listener.
     * userManager is also set here, which is before onActivityCreated and initContacts use it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ContactsFragment.Listener");
        }
        userManager = UserManager.getInstance();
    }

    public void initContacts() {
        initContacts(false);
    }

    /**
     * Reloads every stored contact into the adapter. Used after UpdateDB has written server data,
     * so the list shows what is stored rather than the raw response.
     */
    private void refreshLocally() {
        if (contactsListAdapter != null) {
            contactsListAdapter.setContacts(userManager.getAllContacts());
            contactsListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A ConvertToJott event forces a server sync of contacts.
     */
    public void onEvent(ConvertToJott msgEvent) {
        Log.d("New Arch", "convertTOJott event received");
        initContacts(true);
    }

    /**
     * The userId only gates the call; every row is redrawn, not just that user's.
     */
    public void updateMediaViewed(String userId) {
        if (!TextUtil.isEmptyOrNull(userId) && contactsListAdapter != null) {
            contactsListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Three paths. If not forced, canGetContacts is false and the views exist, it reloads locally
     * and returns. If forced, or if UserPrefs allows a sync, it fetches from the server. Otherwise
     * it shows stored contacts. Before onActivityCreated swipeRefreshLayout is null, so a
     * non-forced call skips the first path even when canGetContacts is false.
     */
    public void initContacts(boolean forcedSync) {
        if (!isAdded()) return;
        //don't hit the network, just reload locally
        if (!forcedSync && !canGetContacts && swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
            refreshLocally();
            return;
            //check if we should hit the network
        } else if (forcedSync || UserPrefs.getInstance().canSyncContacts()) {
            // The response is handled when it arrives, so the notifyDataSetChanged at the end of
            // this method runs before the new data is present.
            ManagerFactory.getSharedContext().getNetworkCallManager().getUserContacts(new JLResponseManagerListener<UserContactsResponse>() {
                @Override
                public void onResponse(UserContactsResponse success) {
                    if (swipeRefreshLayout != null)
                        swipeRefreshLayout.setRefreshing(false);

                    // Writing to the store happens off the main thread; the list only changes when
                    // UpdateDB's onPostExecute calls refreshLocally.
                    new UpdateDB(success.users).execute();
                    showNoContactsMessage(success.users.size() >= 1 ? false : true);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (swipeRefreshLayout != null)
                        swipeRefreshLayout.setRefreshing(false);
                    // On failure the stored contacts are still shown, so the list fills without a
                    // connection.
                    if (contactsListAdapter != null)
                        contactsListAdapter.setContacts(userManager.getAllContacts());
                }

                @Override
                public UserContactsResponse parseResponse(String responseString) {
                    // Turns the raw response body into the typed response through
                    // JottContextWrapper.readValue; the other parseResponse methods in this file
                    // do the same for their own types.
                    return JottContextWrapper.readValue(responseString, UserContactsResponse.class);
                }
            });
            //already have local updated info, move on!
        } else {
            if (swipeRefreshLayout != null && contactsListAdapter != null) {
                swipeRefreshLayout.setRefreshing(false);
                contactsListAdapter.setContacts(userManager.getAllContacts());
            }
        }
        // Runs after the network and fallback paths alike; the early local path has already
        // notified through refreshLocally.
        if (contactsListAdapter != null)
            contactsListAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the schools, then switches to network mode: the contacts list and search field are
     * hidden, and the network list, title and back button are shown. A new adapter is built on
     * each call, so earlier network adapter state is dropped.
     */
    public void setNetworks(List<School> networks) {
        if (!isAdded() || getActivity() == null)
            return;
        schoolManager.insertOrUpdate(networks);
        ViewUtil.setGone(true, swipeListView, editContactsSearchText);
        ViewUtil.setGone(false, networkListView, searchUserLayout, titleText, backButton);
        titleText.setText(R.string.btn_networks);
        searchUserLayout.setBackgroundResource(R.color.white);
        contactListNetworkAdapter = new ContactListNetworkAdapter(getActivity(), networks);
        contactListNetworkAdapter.setListener(this);
        networkListView.setAdapter(contactListNetworkAdapter);
    }


    public void checkToShowMascot() {
    }

    @TargetApi(19)
    public void setAirchatButton() {
        if (DefaultPrefs.getInstance().isAirChatEnabled())
            updateAirChatUsersValue();

    }

    /**
     * Sends the number of connected AirChat nodes as text: 3 nodes give "3", while none or a null
     * set give an empty string.
     */
    public void updateAirChatUsersValue() {
        Set<String> nodes = AirchatUtil.getAllConnectedNodes();
        String result = "";

        if (nodes != null && nodes.size() > 0) {
            result = Integer.toString(nodes.size());
        }
        if (mListener != null)
            mListener.updateAirChatNo(result);
    }

    public void updateListAdapters() {
        if (contactsListAdapter != null)
            contactsListAdapter.notifyDataSetChanged();
        if (contactListNetworkAdapter != null)
            contactListNetworkAdapter.notifyDataSetChanged();

    }

    /**
     * Ignores taps while the network list is refreshing, and otherwise opens the school with the
     * progress dialog shown.
     */
    @Override
    public void onContactListNetworkItemSelected(final School school) {
        if (normalRefreshLayout.isRefreshing())
            return;
        initSchool(school, true);
    }

    /**
     * A locked school with school sync allowed gets a directory update: the request lists the user
     * ids already stored for that school, and the reply gives newUsers and removeUserIds. Any
     * other school is shown straight from the store. Each path ends by showing the members in
     * swipeListView with the school's name as title.
     */
    public void initSchool(final School school, final boolean showProgressDialog) {
        if (school == null) {
            startRefreshing(false);
            return;
        }
        if (showProgressDialog && isAdded()) {
            progressDialog.show();
        }
        // Turns on the contacts refresh spinner, which also blocks contact and profile taps until
        // stopRefreshing(false) runs.
        startRefreshing(false);
        if (UserPrefs.getInstance().canSyncSchools() && school.locked == 1) {
            UpdateSchoolDirectoryRequest updateSchoolDirectoryRequest = new UpdateSchoolDirectoryRequest();
            updateSchoolDirectoryRequest.schoolId = school.schoolId;
            updateSchoolDirectoryRequest.userIds = UserManager.getInstance().getUserIdsFromASchool(school.schoolId);
            if (school.locked == 1) {
                ManagerFactory.getSharedContext().getNetworkCallManager().updateSchoolDirectory(null, updateSchoolDirectoryRequest, new JLResponseManagerListener<SchoolDirectoryResponse>() {
                    @Override
                    public void onResponse(SchoolDirectoryResponse success) {
                        stopRefreshing(false);
                        if (showProgressDialog && isAdded()) {
                            progressDialog.hide();
                        }
                        ViewUtil.setGone(false, swipeListView);
                        ViewUtil.setGone(true, networkListView, searchUserLayout);
                        titleText.setText(school.name);
                        // The displayed list starts from the stored members, and new users are
                        // appended. With 2 stored members and 1 new user, the adapter gets 3 rows
                        // and the new user is written to the store.
                        ArrayList<User> users = userManager.getUsersFromSchool(school.schoolId);
                        if (success.newUsers.size() > 0) {
                            users.addAll(success.newUsers);
                            UserManager.getInstance().insertOrUpdate(success.newUsers);
                        }
                        // Removals from the reply only update the store; the list built above has
                        // already been read.
                        for (String userId : success.removeUserIds) {
                            UserManager.getInstance().removeUserFromSchool(userId);
                        }
                        if (contactsListAdapter != null) {
                            contactsListAdapter.setContacts(users);
                            contactsListAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        stopRefreshing(false);
                        if (showProgressDialog)
                            progressDialog.hide();
                    }

                    @Override
                    public SchoolDirectoryResponse parseResponse(String responseString) {
                        return JottContextWrapper.readValue(responseString, SchoolDirectoryResponse.class);
                    }
                });
            } else {
                stopRefreshing(false);
            }

        } else {
            stopRefreshing(false);
            if (showProgressDialog && isAdded()) {
                progressDialog.hide();
            }
            ViewUtil.setGone(false, swipeListView);
            ViewUtil.setGone(true, networkListView, searchUserLayout);
            titleText.setText(school.name);
            if (contactsListAdapter != null) {
                contactsListAdapter.setContacts(UserManager.getInstance().getUsersFromSchool(school.schoolId));
                contactsListAdapter.notifyDataSetChanged();
            }
        }
    }

    private void showNoContactsMessage(boolean show) {
    }


    /**
     * Updates the store first, then removes the row at the position captured when the menu opened.
     * On error only the dialog closes and the contact stays.
     */
    @Override
    public void didClickRemove(final User contact, final int position) {
        progressDialog.show();
        ManagerFactory.getSharedContext().getNetworkCallManager().removeContact(contact.userId, new JLResponseManagerListener<SimpleStatusResponse>() {
            @Override
            public void onResponse(SimpleStatusResponse data) {
                userManager.removeContactWithId(contact.userId);
                if (contactsListAdapter != null) {
                    contactsListAdapter.removeContactAt(position);
                    L.d("removed position " + position);
                    contactsListAdapter.notifyDataSetChanged();
                }
                progressDialog.cancel();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.cancel();
            }

            @Override
            public SimpleStatusResponse parseResponse(String responseString) {
                return JottContextWrapper.readValue(responseString, SimpleStatusResponse.class);
            }
        });

    }

    /**
     * Blocking is handled by the host activity.
     */
    @Override
    public void didClickBlock(String contactId, boolean block) {
        mListener.doBlockUser(contactId, block);
    }

    /**
     * Taps are ignored while the contacts list is refreshing.
     */
    @Override
    public void didSelectContact(User contact) {
        if (swipeRefreshLayout.isRefreshing())
            return;
        startChat(contact, false);
    }


    @Override
    public void didClickProfile(User contact, int position) {
        if (swipeRefreshLayout.isRefreshing())
            return;
        mListener.viewUserProfile(contact);
    }

    /**
     * The back button moves one level at a time. From a school's member list, which means the
     * network list is hidden, it returns to the network list. From the network list it returns to
     * plain contacts mode and reattaches the contacts adapter.
     */
    @Override
    public void onClick(View v) {
        if (!isAdded())
            return;
        if (v == backButton) {
            L.d("onBackPressed");
            if (contactsListAdapter != null)
                contactsListAdapter.closeOpenItems();
            if (!networkListView.isShown()) {
                L.d("networks");
                ViewUtil.setGone(true, swipeListView);
                ViewUtil.setGone(false, searchUserLayout, networkListView);
                titleText.setText(R.string.btn_networks);
            } else {
                L.d("normal");
                ViewUtil.setGone(true, searchUserLayout, backButton, titleText, networkListView);
                ViewUtil.setGone(false, swipeListView, editContactsSearchText);
                swipeListView.setAdapter(contactsListAdapter);
            }
        } else if (v == hideSearchButton) {
            // The search overlay only closes when the field is visible and empty; with text in it
            // this button does nothing.
            if (editContactsSearchText.getVisibility() == View.VISIBLE &&
                    editContactsSearchText.getText().length() < 1) {
                ViewUtil.setKeyboardVisible(editContactsSearchText, false);
                ViewUtil.setGone(true, searchUserLayout);
                normalRefreshLayout.setEnabled(true);
                swipeRefreshLayout.setEnabled(true);
            }
        } else if (v == searchUsernameText) {
            // Searching for one's own username never reaches the server; a message is shown and
            // the results are cleared.
            if (editContactsSearchText.getText().toString().trim().equals(UserPrefs.getInstance().getUser().userName)) {
                searchUsernameText.setText(R.string.current_user_id_search_msg);
                setNoUsernameFoundMessage();
            } else {
                UsernameSearchRequest request = new UsernameSearchRequest();
                request.username = editContactsSearchText.getText().toString().trim();
                progressDialog.show();
                ManagerFactory.getSharedContext().getNetworkCallManager().searchByUsername(progressDialog, request, new JLResponseManagerListener<UsernameSearchResponse>() {
                    @Override
                    public void onResponse(UsernameSearchResponse success) {
                        if (success != null && success.user != null) {
                            // Marks the results as coming from the server, which startChat uses to
                            // set searchedByUserId.
                            searchUserListAdapter.searchByUserName = true;
                            ViewUtil.setGone(true, searchUsernameText);
                            if (UserManager.getInstance().isUserAContact(success.user.userId)) {
                                success.user.isUserContact = true;
                            }
                            // escapeVerification lets startChat skip the verification dialog for a
                            // user found by exact username.
                            success.user.escapeVerification = true;
                            searchUserListAdapter.add(success.user);
                            searchUserListAdapter.showAddButton();
                        } else {
                            searchUsernameText.setText(getString(R.string.no_user_format, editContactsSearchText.getText().toString()));
                            setNoUsernameFoundMessage();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A crouton appears only when the error has a message and the fragment is
                        // still attached.
                        if (isAdded() && error.getMessage() != null && getActivity() != null) {
                            Log.d("searchByUserName Error", "error:" + error.getMessage());
                            CroutonUtil.showCrouton(getActivity(), error.getMessage());
                        }
                    }

                    @Override
                    public UsernameSearchResponse parseResponse(String responseString) {
                        return JottContextWrapper.readValue(responseString, UsernameSearchResponse.class);
                    }
                });
            }

        } else if (v.getId() == R.id.mascot_container) {
            if (mFragmentInteractionListener != null) {
                Bundle bundle = new Bundle();
                // Every Bundle sent to the FragmentInteractionListener in this file uses
                // fragment_holder 20 and differs only in action_code; this branch sends 156.
                bundle.putInt("fragment_holder", 20);
                bundle.putInt("action_code", 156);
                mFragmentInteractionListener.onFragmentInteraction(bundle);
            }
        } else if (v == mAddFriendsButton || v == inviteJottButton) {
            if (mFragmentInteractionListener != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("fragment_holder", 20);
                bundle.putInt("action_code", 161);
                mFragmentInteractionListener.onFragmentInteraction(bundle);
            }
        }
    }

    /**
     * Sends the school as a Serializable under profile_update_school with action_code 140.
     */
    private void updateSchool(School school) {
        if (mFragmentInteractionListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 20);
            bundle.putInt("action_code", 140);
            bundle.putSerializable("profile_update_school", school);
            mFragmentInteractionListener.onFragmentInteraction(bundle);
        }
    }


    /**
     * Sends action_code 158 and nothing else.
     */
    private void updateMascot() {
        if (mFragmentInteractionListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 20);
            bundle.putInt("action_code", 158);
            mFragmentInteractionListener.onFragmentInteraction(bundle);
        }
    }

    /**
     * Sends only the birthday. A returned user replaces the stored user info, and errors are
     * ignored.
     */
    public void updateDOB(String dOBString) {
        mDOBString = dOBString;
        final UserUpdateRequest userUpdateRequest = new UserUpdateRequest();
        userUpdateRequest.birthday = dOBString;
        ManagerFactory.getSharedContext().getNetworkCallManager().userUpdate(progressDialog, userUpdateRequest, new JLResponseManagerListener<LoginResponse>() {
            @Override
            public void onResponse(LoginResponse success) {
                if (success.user != null) {
                    UserPrefs.getInstance().saveUserInfo(success.user);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }

            @Override
            public LoginResponse parseResponse(String responseString) {
                return JottContextWrapper.readValue(responseString, LoginResponse.class);
            }
        });
    }


    /**
     * The flags are checked in order: rejoin, then leave, then an age check, then join. If both
     * rejoinSchool and leaveSchool are true, only the rejoin runs. The school parameter is only
     * read in the last two branches.
     */
    public void updateUserSchool(final School school, boolean leaveSchool, boolean rejoinSchool) {
        if (rejoinSchool) {
            ManagerFactory.getSharedContext().getNetworkCallManager().rejoinSchool(progressDialog, new JLResponseManagerListener<RejoinSchoolResponse>() {
                @Override
                public void onResponse(RejoinSchoolResponse success) {
                    if (success.schools != null && success.schools.size() > 0) {
                        UserPrefs.getInstance().saveUserConfirmed(success.confirmed);
                        SchoolManager schoolManager = SchoolManager.getInstance();
                        schoolManager.insertOrUpdate(success.schools);
                        School school = null;
                        // Keeps the last returned school whose id matches the saved previous
                        // school.
                        for (School s : success.schools) {
                            if (s.schoolId.equals(UserPrefs.getInstance().getPreviousUserSchool().schoolId)) {
                                school = s;
                            }
                        }
                        // If nothing matched but exactly one school came back, that school is
                        // used.
                        if (school == null && success.schools.size() == 1) {
                            school = success.schools.get(0);
                        }
                        if (school != null) {
                            UserPrefs.getInstance().saveUserSchool(school);
                            UserPrefs.getInstance().saveUserSchoolId(school.schoolId);
                            updateMascot();
                            updateSchool(school);
                        }
                    }
                    // The previous school is cleared after any successful reply, even one with no
                    // schools.
                    UserPrefs.getInstance().clearPreviousUserSchool();
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }

                @Override
                public RejoinSchoolResponse parseResponse(String responseString) {
                    return JottContextWrapper.readValue(responseString, RejoinSchoolResponse.class);
                }
            });
        } else if (leaveSchool) {
            ManagerFactory.getSharedContext().getNetworkCallManager().leaveSchool(new JLResponseManagerListener<SimpleStatusResponse>() {
                @Override
                public void onResponse(SimpleStatusResponse data) {
                    // The current school is saved as the previous one so a later rejoin can find
                    // it again.
                    School currentSchool = UserPrefs.getInstance().getUserSchool();
                    UserPrefs.getInstance().savePreviousUserSchool(currentSchool);
                    UserPrefs.getInstance().clearUserSchool();
                    UserPrefs.getInstance().saveUserConfirmed(0);
                    // "0" means no school; startChat and the join branch below compare against the
                    // same value.
                    UserPrefs.getInstance().saveUserSchoolId("0");
                    updateMascot();
                }

                @Override
                public void onErrorResponse(final VolleyError error) {
                    CroutonUtil.showCrouton(getActivity(), error.getMessage(), R.id.editProfileContent);
                }

                @Override
                public SimpleStatusResponse parseResponse(String responseString) {
                    return null;
                }
            });
        } else if (!DirectoryUtil.isUserAgeFit(school.levels, null)) {
            DialogUtil.showChangBirthdayDialog(getActivity(), school.name, school.profile, school.levels, null, new DialogUtil.ConfirmListener() {
                @Override
                public void didConfirm() {
                    if (mFragmentInteractionListener != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("fragment_holder", 20);
                        bundle.putInt("action_code", 162);
                        mFragmentInteractionListener.onFragmentInteraction(bundle);
                    }
                }

                @Override
                public void didCancel() {

                }
            });

        } else {
            // Join path: saves the returned schools, stops if the user's returned schoolId is
            // empty or "0", otherwise saves the school and notifies the listener. For a locked
            // school it also applies a directory update to the store, without refreshing any list.
            UserUpdateRequest userUpdateRequest = new UserUpdateRequest();
            userUpdateRequest.schoolId = school.schoolId;
            ManagerFactory.getSharedContext().getNetworkCallManager().userUpdate(progressDialog, userUpdateRequest, new JLResponseManagerListener<LoginResponse>() {
                @Override
                public void onResponse(LoginResponse success) {
                    if (success.schools != null && success.schools.size() > 0) {
                        SchoolManager schoolManager = SchoolManager.getInstance();
                        schoolManager.insertOrUpdate(success.schools);
                        if (ViewUtil.isEmpty(success.user.schoolId) || success.user.schoolId.equals("0"))
                            return;
                        School school = schoolManager.selectSchoolWithId(success.user.schoolId);
                        if (school != null) {
                            UserPrefs.getInstance().saveUserSchool(school);
                            updateMascot();
                            updateSchool(school);
                        }
                        if (school == null)
                            return;
                        final UpdateSchoolDirectoryRequest updateSchoolDirectoryRequest = new UpdateSchoolDirectoryRequest();
                        updateSchoolDirectoryRequest.schoolId = school.schoolId;
                        updateSchoolDirectoryRequest.userIds = UserManager.getInstance().getUserIdsFromASchool(school.schoolId);
                        if (school.locked == 1) {
                            ManagerFactory.getSharedContext().getNetworkCallManager().updateSchoolDirectory(null, updateSchoolDirectoryRequest, new JLResponseManagerListener<SchoolDirectoryResponse>() {
                                @Override
                                public void onResponse(SchoolDirectoryResponse success) {
                                    UserManager.getInstance().insertOrUpdate(success.newUsers);
                                    for (String userId : success.removeUserIds) {
                                        UserManager.getInstance().removeUserFromSchool(userId);
                                    }
                                }

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    if (getActivity() != null)
                                        CroutonUtil.showCrouton(getActivity(), error.getMessage());
                                }

                                @Override
                                public SchoolDirectoryResponse parseResponse(String responseString) {
                                    return JottContextWrapper.readValue(responseString, SchoolDirectoryResponse.class);
                                }
                            });
                        }
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }

                @Override
                public LoginResponse parseResponse(String responseString) {
                    return JottContextWrapper.readValue(responseString, LoginResponse.class);
                }
            });
        }
    }

    /**
     * false selects the contacts refresh layout and true the network one, the same mapping as
     * startRefreshing.
     */
    public void stopRefreshing(boolean normal) {
        if (!normal)
            swipeRefreshLayout.setRefreshing(false);
        else
            normalRefreshLayout.setRefreshing(false);
    }

    public void startRefreshing(boolean normal) {
        if (normal)
            normalRefreshLayout.setRefreshing(true);
        else
            swipeRefreshLayout.setRefreshing(true);
    }

    /**
     * Styles the prompt as a plain message: gray text, no forward arrow (afterTextChanged adds the
     * arrow), and no results.
     */
    private void setNoUsernameFoundMessage() {
        searchUsernameText.setTextColor(getResources().getColor(R.color.text_gray));
        searchUsernameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        searchUserListAdapter.clear();
    }

    /**
     * Stores the counter; the listener is given an empty string.
     */
    public void setSuggestionsTotal(int total) {
        this.total = total;
        String result = "";
        if (mListener != null)
            mListener.updateSuggestionNo(result);
    }

    /**
     * Decrements without going below zero: from 0 it reaches -1 and setSuggestionsTotal(0) resets
     * it to 0.
     */
    public void setSuggestionsProcessed() {
        total--;
        if (total < 0)
            setSuggestionsTotal(0);
        else
            setSuggestionsTotal(total);
    }

    /**
     * After this, the mListener checks in updateAirChatUsersValue and setSuggestionsTotal skip the
     * host.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Returns true when it handled back. With the back button visible it acts like tapping it.
     * With the search overlay open it closes the overlay and re-enables refresh, but leaves the
     * typed text. Otherwise it returns false so the host handles back.
     */
    public boolean onBackPressed() {
        if (backButton.getVisibility() == View.VISIBLE) {
            onClick(backButton);
            return true;
        } else if (searchUserLayout.getVisibility() == View.VISIBLE) {
            ViewUtil.setKeyboardVisible(editContactsSearchText, false);
            ViewUtil.setGone(true, searchUserLayout);
            normalRefreshLayout.setEnabled(true);
            swipeRefreshLayout.setEnabled(true);
            return true;
        }
        return false;
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        Log.d("searchResult", "afterTextChanged");
        if (isAdded()) {
            editContactsSearchText.requestFocus();
            ViewUtil.setKeyboardVisible(editContactsSearchText, true);
            normalRefreshLayout.setEnabled(false);
            swipeRefreshLayout.setEnabled(false);
            ViewUtil.setGone(false, searchUserLayout);
            networkListView.setAdapter(searchUserListAdapter);
            ViewUtil.setGone(ViewUtil.isNotEmpty(s.toString()), hideSearchButton);
            ViewUtil.setGone(ViewUtil.isEmpty(s.toString()), searchUsernameText, networkListView);
            searchUsernameText.setText(getResources().getString(R.string.hint_chat_search_username) + " '@"
                    + s.toString() + "'");
            searchUsernameText.setTextColor(getResources().getColor(R.color.text_gray_x));
            searchUsernameText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_forward, 0);
            searchUserLayout.setBackgroundResource(ViewUtil.isNotEmpty(s.toString()) ? R.color.white : R.color.bg_black_translucent_xx);
            if (s.length() > 0) {
                // Marks results as local, so a chat started from them gets searchedByUserId false.
                searchUserListAdapter.searchByUserName = false;
                ArrayList<User> users = userManager.searchUser(s.toString());
                if (users != null) {
                    searchUserListAdapter.add(users);
                    searchUserListAdapter.hideAddButton();
                } else {
                    searchUserListAdapter.clear();
                }
            } else {
                searchUserListAdapter.clear();
                ViewUtil.setGone(true, searchUserLayout);
                normalRefreshLayout.setEnabled(true);
                swipeRefreshLayout.setEnabled(true);
            }
        }
    }

    /**
     * Calls from the search results list pass true so startChat can set searchedByUserId.
     */
    @Override
    public void onUserSelected(User user) {
        startChat(user, true);
    }

    @Override
    public void onUserProfileClicked(User user) {
        mListener.viewUserProfile(user);

    }

    /**
     * Opens a chat unless the user must verify first. Example: my confirmed is 0, my school is
     * "12", the other user is in "12", has no escapeVerification and is not a contact, so the
     * dialog is shown. If any of these differs, for example the other user is already a contact,
     * the host opens the chat.
     */
    private void startChat(final User user, boolean isSearchUserList) {
        Log.d("onSwipeComplete", "My User:" + UserPrefs.getInstance().getUser());
        Log.d("onSwipeComplete", "The other User:" + user);
        Log.d("onSwipeComplete", "is USer a Contact:" + userManager.isUserAContact(user.userId));
        Log.d("onSwipeComplete", "did user touch me:" + UserTouchManager.getInstance().didUserTouchMe(user.userId));

        // unconfirmed users need verification before texting non-contact schoolmates
        if (isAdded()
                && UserPrefs.getInstance().getUser().confirmed != 1
                && user.schoolId != null
                && !"0".equals(UserPrefs.getInstance().getUser().schoolId)
                && user.schoolId.equals(UserPrefs.getInstance().getUser().schoolId)
                && !user.escapeVerification
                && !UserManager.getInstance().isUserAContact(user.userId)) {

            Log.d("onSwipeComplete", "show alert dialog ");

            // The first name is the text before the first space: a getProperName() of "Ann Lee"
            // gives "Ann".
            DialogUtil.showCustomConfirmDialog(getActivity().getString(R.string.need_to_verify_to_send_text
                    , user.getProperName().split(" ")[0], UserPrefs.getInstance().getUserSchool().name, user.getProperName().split(" ")[0])
                    , getActivity()
                    , new DialogUtil.ConfirmListener() {
                @Override
                public void didConfirm() {
                    // The verification request is recorded and sent only once per user, but the
                    // confirmation message is shown on every confirm.
                    if (!UserVerificationManager.getInstance().didIRequestUser(user.userId)) {
                        UserVerificationManager.getInstance().setIRequestedUser(user.userId, 0);
                        MQTTUtil.sendVerificationRequest(user.userId, UserPrefs.getInstance().getUserSchool().name, user.pushToken, user.blockedBy);
                    }
                    if (isAdded()) {
                        DialogUtil.showMessageDialog(getActivity().getString(R.string.verification_request_sent_format
                                , user.getProperName().split(" ")[0]), getActivity(), null);
                    }
                }

                @Override
                public void didCancel() {

                }
            }, R.string.yes, R.string.cancel);
        } else {
            // True only when the chat starts from the search list and the last search was the
            // server username search.
            user.searchedByUserId = searchUserListAdapter.searchByUserName && isSearchUserList;
            mListener.startChatWithUser(user);
        }
    }

    /**
     * Controls the first branch of initContacts(false).
     */
    public void setCanGetContacts(boolean canGet) {
        canGetContacts = canGet;
    }

    /**
     * Handles bundles from the adapters. 151 adds the contact carried under "user", and 165
     * rebuilds the footer so it matches the adapter's current count. Other codes and a null bundle
     * are ignored.
     */
    @Override
    public void onAdaptertInteraction(Bundle bundle) {
        if (bundle != null) {
            switch (bundle.getInt("action_code")) {
                case 151: {
                    final User mUser = (User) bundle.getSerializable("user");
                    ManagerFactory.getSharedContext().getNetworkCallManager().addContact(mUser.userId, new JLResponseManagerListener<SimpleStatusResponse>() {
                        @Override
                        public void onResponse(SimpleStatusResponse data) {
                            UserManager.getInstance().insertOrUpdateContact(mUser);
                            MQTTUtil.notifyAddedContact(mUser.userId, false);
                            initContacts();
                        }

                        // If the server call fails, the add is recorded in PendingMessageManager
                        // and the contact is still stored and announced locally, so the list looks
                        // the same as after a success.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            //Offline Mode UX
                            PendingMessageManager.getInstance().addContact(mUser.userId);
                            userManager.insertOrUpdateContact(mUser);
                            MQTTUtil.notifyAddedContact(mUser.userId, false);
                            initContacts();
                        }

                        @Override
                        public SimpleStatusResponse parseResponse(String responseString) {
                            return JottContextWrapper.readValue(responseString, SimpleStatusResponse.class);
                        }
                    });
                    break;
                }
                case 165: {
                    setFooterView();
                    break;
                }
            }
        }
    }


    /**
     * The API 19 check matches setAirchatButton's target, and a null default Bluetooth adapter
     * means the device has none.
     */
    public void onShow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && BluetoothAdapter.getDefaultAdapter() != null)
            setAirchatButton();
    }


    /**
     * The host activity must implement this; onAttach throws otherwise.
     */
    public interface Listener {
        void viewUserProfile(User contact);

        void startChatWithUser(User contact);

        void doBlockUser(String contactId, boolean block);

        void updateAirChatNo(String total);

        void updateSuggestionNo(String total);

        void doClickInviteFriendsToJottButton();
    }

    /**
     * Increments and raises non-positive results to one. After setSuggestionsTotal(-5), this gives
     * -4, which becomes 1.
     */
    public void addSuggestion() {
        total++;
        if (total <= 0) {
            total = 1;
            setSuggestionsTotal(1);
        } else {
            setSuggestionsTotal(total);
        }
    }

    /**
     * Returns to plain contacts mode, the same view state as the back button's second branch.
     */
    public void didChangeSchool(School school) {
        ViewUtil.setGone(true, searchUserLayout, backButton, titleText, networkListView);
        ViewUtil.setGone(false, swipeListView, editContactsSearchText);
        swipeListView.setAdapter(contactsListAdapter);
    }

    /**
     * Writes server contacts off the main thread, then reloads the adapter on the main thread in
     * onPostExecute.
     */
    public class UpdateDB extends AsyncTask<Void, Void, Void> {
        private List<User> mContacts;

        public UpdateDB(List<User> contacts) {
            mContacts = contacts;
        }

        @Override
        protected Void doInBackground(Void... params) {
            UserManager.getInstance().insertOrUpdateContacts(mContacts);
            // Recorded after the contacts are written, so the sync time is only set once the store
            // holds the new data.
            UserPrefs.getInstance().setLastSyncContactsTime();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            refreshLocally();
        }
    }


}
