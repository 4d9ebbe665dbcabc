/*
 * Runs a username search for the add-friend screen. The typed name goes to the network search
 * unless it is the signed-in user's own name, and a found user is tagged with contact status
 * before the view shows it. While the request runs, show and hide progress requests go to the
 * parent as Bundles through FragmentInteractionUtil with holder value 36. Taps to view a result's
 * profile or add it as a contact are forwarded the same way.
 */
package com.pelvonix.android.jottmessenger.fragment.presenters;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.fragment.contracts.AddFriendByUserNameContract;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.request.UsernameSearchRequest;
import com.pelvonix.android.jottmessenger.model.response.UsernameSearchResponse;
import com.pelvonix.android.jottmessenger.util.FragmentInteractionUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

public class AddFriendByUserNamePresenter implements AddFriendByUserNameContract.PresenterListener{
    /**
     * Instance of view
     **/
    @NonNull
    private final AddFriendByUserNameContract.View mSearchByUserNameView;

    /**
     * Instance of listener for interaction with parent
     **/
    @NonNull
    private FragmentInteractionListener mListener;

    public AddFriendByUserNamePresenter(@NonNull AddFriendByUserNameContract.View addFriendByUserNameView, @NonNull FragmentInteractionListener listener) {
        this.mSearchByUserNameView = addFriendByUserNameView;
        this.mListener = listener;
    }

    /**
     * Search by username network api call
     */
    @Override
    public void searchByUsername(final String userName) {
        // A search for one's own name is answered locally with no network call. String.equals
        // makes the match exact and case-sensitive, and it requires userName to be non-null.
        if (userName.equals(UserPrefs.getInstance().getUser().userName)) {
            mSearchByUserNameView.showSearchResultSelf();
            return;
        }

        UsernameSearchRequest usernameSearchRequest = new UsernameSearchRequest();
        usernameSearchRequest.username = userName;
        //call parent to show progress dialog
        showProgressDialog();
        // The show-progress request goes out before the call so that either callback below can
        // close it. Each path hides it exactly once.
        ManagerFactory.getSharedContext().getNetworkCallManager().searchByUsername(null, usernameSearchRequest,
                new JLResponseManagerListener<UsernameSearchResponse>() {
                    @Override
                    public void onResponse(UsernameSearchResponse data) {
                        //call parent to hide progress dialog
                        hideProgressDialog();
                        // A null body and a body without a user are both treated as no match and
                        // reported with the name that was searched.
                        if (data != null && data.user != null) {
                            // The flag is only ever set to true here. A non-contact keeps whatever
                            // value the parsed user carried.
                            if (UserManager.getInstance().isUserAContact(data.user.userId)) {
                                data.user.isUserContact = true;
                            }
                            // Every found user gets escapeVerification set, whether or not they
                            // are already a contact.
                            data.user.escapeVerification = true;
                            mSearchByUserNameView.showSearchResultView(data.user);
                        } else
                            mSearchByUserNameView.showSearchResultNoUserFound(userName);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //call parent to hide progress dialog
                        hideProgressDialog();
                        mSearchByUserNameView.showErrorView(error);
                    }

                    // Turns the raw response text into a UsernameSearchResponse through
                    // JottContextWrapper.readValue before onResponse receives it.
                    @Override
                    public UsernameSearchResponse parseResponse(String responseString) {
                        return JottContextWrapper.readValue(responseString, UsernameSearchResponse.class);
                    }
                });
    }

    @Override
    public void viewUserProfile(User user) {
        // Viewing a profile and adding a contact differ only in the action code handed to
        // userRelatedInteraction. Both use holder 36.
        FragmentInteractionUtil.userRelatedInteraction(user, 110, mListener, 36);
    }

    @Override
    public void addContact(User user) {
        FragmentInteractionUtil.userRelatedInteraction(user, 151,
                mListener, 36);
    }

    /**
     * Both dialog helpers skip silently when no listener is set. Each builds a Bundle with only
     * action_code, and parseToActivity adds the routing through FragmentInteractionUtil.
     */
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

    private void parseToActivity(Bundle bundle) {
        FragmentInteractionUtil.parseToActivity(bundle, mListener, 36);
    }
}
