/*
 * Shows a contact list in a RecyclerView and relays user actions to the host activity. The adapter
 * is built from three lists: app users and device users from UserManager, and recent users from
 * RecentUserUtil. Every message to the activity passes through parseToActivity, which tags the
 * bundle with fragment_holder 30. Non-empty search text is filtered locally through
 * UserManager.searchUser. An adapter action with code 191 instead looks up an exact username over
 * the network, showing and hiding a progress dialog through action codes 186 and 187. The activity
 * pushes results back through the public methods.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.ChatSearchRecyclerViewAdapter;
import com.pelvonix.android.jottmessenger.adapter.listeners.AdapterInteractionListener;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.request.UsernameSearchRequest;
import com.pelvonix.android.jottmessenger.model.response.UsernameSearchResponse;
import com.pelvonix.android.jottmessenger.util.CroutonUtil;
import com.pelvonix.android.jottmessenger.util.RecentUserUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.ixsatro.android.commonlibrary.base.JLFragment;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;
import com.ixsatro.android.commonlibrary.views.JLSwipeRefreshLayout;

import java.util.ArrayList;

/**
 * The host activity must implement FragmentInteractionListener; onAttach enforces this with the
 * cast.
 */
public class ChatUserSearchFragment extends JLFragment implements AdapterInteractionListener {

    private FragmentInteractionListener mListener;
    private RecyclerView mRecyclerView;
    private ChatSearchRecyclerViewAdapter mAdapter;
    private JLSwipeRefreshLayout mSwipeRefreshLayout;

    public ChatUserSearchFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (FragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement FragmentInterAction.Listener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_search_user, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    private ArrayList<User> generateJottUsers() {
        return UserManager.getInstance().getAllJottUsers();
    }

    private ArrayList<User> generateDeviceUsers() {
        return UserManager.getInstance().getAllPseudoUsers();
    }

    private void initView() {
        // Skips setup when the fragment is no longer attached; mAdapter then stays null and the
        // public update methods do nothing.
        if (isAdded()) {
            // Initialize recycler element
            mRecyclerView = (RecyclerView) getView().findViewById(R.id.chat_search_recycler_view);
            mRecyclerView.setHasFixedSize(false);

            mSwipeRefreshLayout = (JLSwipeRefreshLayout) getView().findViewById(R.id.search_swipe_layout);
            mSwipeRefreshLayout.setColorSchemeResources(R.color.bg_light_blue);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh does not reload locally; it sends action code 193 to the
                    // activity. The spinner keeps running until dismissSwipeRefreshLayout is
                    // called.
                    initContacts();
                }
            });

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            mRecyclerView.setLayoutManager(linearLayoutManager);

            mAdapter = new ChatSearchRecyclerViewAdapter(getActivity(),
                    generateJottUsers(),
                    RecentUserUtil.getRecentUser(),
                    generateDeviceUsers(), this);

            mRecyclerView.setAdapter(mAdapter);
        }
    }

    /**
     * Re-reads all three lists; does nothing before initView has built the adapter or after
     * detaching.
     */
    public void refreshContacts() {
        if (isAdded() && mAdapter != null) {
            mAdapter.updateData(generateJottUsers(),
                    RecentUserUtil.getRecentUser(),
                    generateDeviceUsers());
        }
    }

    private void initContacts() {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("action_code", 193);
            parseToActivity(bundle);
        }
    }

    public void dismissSwipeRefreshLayout() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);

            mSwipeRefreshLayout.destroyDrawingCache();
            mSwipeRefreshLayout.clearAnimation();
        }
    }

    @Override
    public void onAdaptertInteraction(Bundle bundle) {
        if (bundle != null) {
            // Only code 191 is handled here, using the "user_name" string; every other code is
            // forwarded unchanged apart from the holder tag.
            switch (bundle.getInt("action_code")) {
                case 191:
                    searchUserName(bundle.getString("user_name"));
                    break;
                default:
                    parseToActivity(bundle);
                    break;
            }
        }
    }

    private void parseToActivity(Bundle bundle) {
        if (mListener != null) {
            // Added to every outgoing bundle, overwriting any fragment_holder value already there.
            bundle.putInt("fragment_holder", 30);
            mListener.onFragmentInteraction(bundle);
        }
    }

    public void updateUser(User fbUser) {
        if (mAdapter != null) {
            mAdapter.updateUser(fbUser);
        }
    }

    public void updateSearchResult(ArrayList<User> tempUserDB, String searchText) {
        if (mAdapter != null) {
            mAdapter.updateSearchResult(tempUserDB, searchText);
        }
    }

    /**
     * cs must not be null. An empty string restores the full lists instead of searching for "".
     */
    public void startSearch(CharSequence cs) {
        if (cs.length() > 0) {
            updateSearchResult(UserManager.getInstance().searchUser(cs.toString()), cs.toString());
        } else {
            refreshContacts();
        }
    }

    private void showProgressDialog() {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("action_code", 186);
            parseToActivity(bundle);
        }
    }

    private void hideProgressDialog() {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("action_code", 187);
            parseToActivity(bundle);
        }
    }

    private void updateUserNameSearch(User user) {
        if (mAdapter != null) {
            mAdapter.updateUserNameSearch(user);
        }
    }

    private void searchUserName(String userName) {
        // Searching for the signed-in user's own name shows that user without a network request.
        if (userName.equals(UserPrefs.getInstance().getUser().userName)) {
            updateUserNameSearch(UserPrefs.getInstance().getUser());
        } else {
            UsernameSearchRequest usernameSearchRequest = new UsernameSearchRequest();
            usernameSearchRequest.username = userName;

            // The dialog is hidden again in both onResponse and onErrorResponse.
            showProgressDialog();

            ManagerFactory.getSharedContext().getNetworkCallManager().searchByUsername(
                    null, usernameSearchRequest, new JLResponseManagerListener<UsernameSearchResponse>() {

                @Override
                public void onResponse(UsernameSearchResponse response) {
                    hideProgressDialog();

                    if (response != null && response.user != null) {
                        // Marks the result as a contact only when UserManager already knows its
                        // id; escapeVerification is set on every found user.
                        if (UserManager.getInstance().isUserAContact(response.user.userId)) {
                            response.user.isUserContact = true;
                        }

                        response.user.escapeVerification = true;
                        updateUserNameSearch(response.user);
                    } else {
                        // A null user tells the adapter that nothing was found.
                        updateUserNameSearch(null);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    hideProgressDialog();

                    // The error is shown only while the fragment is attached and the error carries
                    // a message.
                    if (isAdded() && error.getMessage() != null && getActivity() != null) {
                        CroutonUtil.showCrouton(getActivity(), error.getMessage());
                    }
                }

                @Override
                public UsernameSearchResponse parseResponse(String responseString) {
                    // Converts the raw response string into UsernameSearchResponse before
                    // onResponse receives it.
                    return JottContextWrapper.readValue(responseString, UsernameSearchResponse.class);
                }
            });
        }
    }
}
