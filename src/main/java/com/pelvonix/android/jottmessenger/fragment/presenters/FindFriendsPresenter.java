/*
 * Drives the find-friends screen. A chosen option type is mapped to the matching view screen, and
 * accepting a suggestion adds that user as a contact. The add marks the suggestion locally and
 * calls the network. On either reply it stores the contact, tells the parent through a Bundle with
 * holder value 31, and posts a SuggestionsUpdate on the event bus.
 */
package com.pelvonix.android.jottmessenger.fragment.presenters;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.adapter.FindFriendsOptionsAdapter;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.PendingMessageManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.fragment.contracts.FindFriendsContract;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.model.SuggestionsUpdate;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

public class FindFriendsPresenter implements FindFriendsContract.PresenterListener {
    /**
     * Instance of view to be controlled
     **/
    @NonNull
    private final FindFriendsContract.View mFindFriendView;

    /**
     * Instance of listener for interaction with parent
     **/
    private FragmentInteractionListener mListener;

    public FindFriendsPresenter(@NonNull FindFriendsContract.View findFriendsView, @NonNull FragmentInteractionListener listener) {
        this.mFindFriendView = findFriendsView;
        this.mListener = listener;
    }

    @Override
    public void launchOption(FindFriendsOptionsAdapter.FindFriendsType findFriendsType) {
        // Each option type has one view method. A type not listed among these cases falls through,
        // and nothing is shown.
        switch (findFriendsType) {
            case AT_SCHOOL:
                mFindFriendView.showSchoolView();
                break;
            case CONNECT_YOUR_SCHOOL:
                mFindFriendView.showConnectSchoolView();
                break;
            case ADD_FROM_CONTACTS:
                mFindFriendView.showAddFromContactsView();
                break;
            case SUGGESTION:
                mFindFriendView.showSuggestions();
                break;
            case NEARBY_ON_AIRCHAT:
                mFindFriendView.showNearByAirchatView();
                break;
            case ADD_BY_USERNAME:
                mFindFriendView.showAddByUsername();
                break;
        }
    }

    @Override
    public void addSuggestion(final String userId) {
        // The suggestion is marked as added, stored as the ordinal of ADD, before the request is
        // made. The local state therefore changes even if the call later fails.
        UserManager.getInstance().setSuggestionAction(userId, User.SuggestionAction.ADD.ordinal());
        ManagerFactory.getSharedContext().getNetworkCallManager().addContact(userId, new JLResponseManagerListener<SimpleStatusResponse>() {

            @Override
            public void onResponse(SimpleStatusResponse data) {
                // The contact row is built from the user already stored locally under userId, not
                // from the response body.
                UserManager.getInstance().insertOrUpdateContact(UserManager.getInstance().selectUserWithId(userId));
                addedSuggestedContact(userId);
                ManagerFactory.getSharedContext().getEventBusManager().post(new SuggestionsUpdate());
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed add is recorded in PendingMessageManager and then handled exactly like
                // a success. The parent and the event bus see the same result on both paths.
                PendingMessageManager.getInstance().addContact(userId);
                UserManager.getInstance().insertOrUpdateContact(UserManager.getInstance().selectUserWithId(userId));
                addedSuggestedContact(userId);
                ManagerFactory.getSharedContext().getEventBusManager().post(new SuggestionsUpdate());
            }

            @Override
            public SimpleStatusResponse parseResponse(String responseString) {
                return JottContextWrapper.readValue(responseString, SimpleStatusResponse.class);
            }
        });
    }

    @Override
    public void addedSuggestedContact(String contactUserId) {
        // Unlike the chat console's contact message, this Bundle carries only user_id, with no
        // notification flag. Nothing is sent when no listener is set.
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 31);
            bundle.putInt("action_code", 161);
            bundle.putString("user_id", contactUserId);
            mListener.onFragmentInteraction(bundle);
        }
    }
}
