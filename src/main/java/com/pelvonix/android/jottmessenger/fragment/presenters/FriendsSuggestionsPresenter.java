/*
 * Loads friend suggestions (Jott users and device contacts) through FriendsSuggestionsManager and
 * keeps the combined list it gets back. It then acts on one item of that list, picked by position:
 * start a chat, view a profile, add or invite it, or ignore it. getInviteSuggestions must run, and
 * its callback must arrive, before any Bundle-based action, because those actions index
 * mAllSuggestions, which is null until then. Each add or ignore changes local state first, then
 * calls the network. On completion it posts SuggestionsUpdate on the event bus so subscribers can
 * reload.
 */
package com.pelvonix.android.jottmessenger.fragment.presenters;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.DeviceContactManager;
import com.pelvonix.android.jottmessenger.db.PendingMessageManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.fragment.contracts.FriendsSuggestionsContract;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.model.ContactSuggestionType;
import com.pelvonix.android.jottmessenger.model.DeviceContact;
import com.pelvonix.android.jottmessenger.model.SingleDeviceContact;
import com.pelvonix.android.jottmessenger.model.Suggestion;
import com.pelvonix.android.jottmessenger.model.SuggestionsUpdate;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.pelvonix.android.jottmessenger.util.FragmentInteractionUtil;
import com.pelvonix.android.jottmessenger.util.FriendsSuggestionsManager;
import com.pelvonix.android.jottmessenger.util.FriendsSuggestionsManagerBase;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import java.util.ArrayList;
import java.util.List;

public class FriendsSuggestionsPresenter
        implements FriendsSuggestionsContract.PresenterListener, FriendsSuggestionsManagerBase.AllSuggestionsCallbacks {


    @NonNull
    private final FriendsSuggestionsContract.View mFriendsSuggestionsView;

    @NonNull
    private FragmentInteractionListener mListener;

    /**
     * Combined list from the last suggestions response, and the only list the Bundle positions
     * index into. An item of type 0 is cast to Suggestion and one of type 1 to
     * SingleDeviceContact.
     */
    private ArrayList<ContactSuggestionType> mAllSuggestions;

    public FriendsSuggestionsPresenter(@NonNull FriendsSuggestionsContract.View friendsSuggestionsView, @NonNull FragmentInteractionListener listener) {
        mFriendsSuggestionsView = friendsSuggestionsView;
        mListener = listener;
    }

    /**
     * FriendsSuggestionsManagerBase.AllSuggestionsCallbacks
     **/
    @Override
    public void allFriendsSuggestionsResponse(VolleyError error, ArrayList<Suggestion> jottUserSuggestions, ArrayList<SingleDeviceContact> deviceContacts, ArrayList<ContactSuggestionType> allSuggestions) {
        // Dismisses the dialog shown by getInviteSuggestions whether or not error is set.
        mFriendsSuggestionsView.hideProgressDialog();
        //save all suggestion var
        this.mAllSuggestions = allSuggestions;
        mFriendsSuggestionsView.updateSuggestionsData(error, jottUserSuggestions, deviceContacts,allSuggestions);
    }

    @Override
    public void onVolleyError(VolleyError volleyError) {

    }


    /**
     * PresenterListener
     **/
    @Override
    public void getInviteSuggestions () {
        // Stays visible until allFriendsSuggestionsResponse hides it.
        mFriendsSuggestionsView.showProgressDialog();
        FriendsSuggestionsManager.getAllSuggestions(this);
    }

    @Override
    public void startChat(Bundle bundle) {
        // Bundle.getInt returns 0 when the key is absent, so a missing key selects the first item.
        int position = bundle.getInt("invite_suggestion");
        // Requires the chosen item to be a Jott user suggestion (type 0); a device contact here
        // fails the cast with ClassCastException.
        Suggestion jottUserSuggesion = (Suggestion) mAllSuggestions.get(position);
        User user = UserManager.getInstance().getUserByIdWithAll(jottUserSuggesion.userId);
        // Same call as viewUserProfile except for the 144 code, which distinguishes this action
        // from the 110 one.
        FragmentInteractionUtil.userRelatedInteraction(user, 144, mListener, 37);
    }

    @Override
    public void addOrInviteSuggestion(Bundle bundle) {
        int position = bundle.getInt("invite_suggestion");
        final ContactSuggestionType item = mAllSuggestions.get(position);
        // type 0: Jott user suggestion, type 1: device contact suggestion
        Suggestion jottUserSuggesion = item.getSuggestionType() == 0 ? (Suggestion)item : null;
        SingleDeviceContact deviceContactSuggestion = item.getSuggestionType() == 1 ? (SingleDeviceContact)item : null;

        // Only a type 1 item takes the invite branch; every other item is handled as a Jott user
        // and added by id.
        if(deviceContactSuggestion == null){
            addJottUserSuggestion(jottUserSuggesion.userId);
        }else{
            // inviteContacts takes a list, so the single contact is wrapped in a one-element list
            // of DeviceContact.
            List<DeviceContact> contactList = new ArrayList<>();
            contactList.add(new DeviceContact(deviceContactSuggestion));
            ManagerFactory.getSharedContext().getNetworkCallManager()
                    .inviteContacts(mFriendsSuggestionsView.getProgressDialog(),
                        contactList, "invite",
                        new JLResponseManagerListener<SimpleStatusResponse>() {
                            @Override
                            public void onResponse(SimpleStatusResponse response) {
                                Log.i("FriendsSuggstnsPrsntr", "Invite device contact: success");
                                // Only on success is the contact marked ignored locally and
                                // SuggestionsUpdate posted; subscribers then reload without it.
                                DeviceContactManager.getInstance().ignoreContact(deviceContactSuggestion);
                                ManagerFactory.getSharedContext().getEventBusManager().post(new SuggestionsUpdate());
                            }
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On failure nothing changes locally and no update is posted, so
                                // the contact keeps its place in the list.
                                Log.e("FriendsSuggstnsPrsntr", "Invite device contact: Network error: " + error.getMessage());

                            }

                            @Override
                            public SimpleStatusResponse parseResponse(String response) {
                                // No parsed object is produced; onResponse above never reads its
                                // argument.
                                return null;
                            }

                        });

        }
    }

    @Override
    public void removeSuggestion(Bundle bundle) {
        int position = bundle.getInt("invite_suggestion");
        ContactSuggestionType item = mAllSuggestions.get(position);
        Suggestion jottUserSuggesion = item.getSuggestionType() == 0 ? (Suggestion)item : null;
        SingleDeviceContact deviceContactSuggestion = item.getSuggestionType() == 1 ? (SingleDeviceContact)item : null;

        // A type 0 item ignores the Jott user by id; anything else is treated as a device contact.
        if(jottUserSuggesion != null){
            ignoreJottUserSuggestion(jottUserSuggesion.userId);
        }else{
            ignoreInviteSuggestion(deviceContactSuggestion);
        }
    }

    @Override
    public void viewUserProfile(Bundle bundle) {
        int position = bundle.getInt("invite_suggestion");
        ContactSuggestionType item = mAllSuggestions.get(position);
        // As in startChat, the item must be a type 0 Suggestion for this cast to succeed.
        String userId = ((Suggestion)item).userId;
        User user = UserManager.getInstance().getUserByIdWithAll(userId);
        FragmentInteractionUtil.userRelatedInteraction(user, 110, mListener, 37);
    }

    /**
     * Writes IGNORE locally before the request, so the local state changes whatever the network
     * result. On success it posts SuggestionsUpdate. On error it records the ignore with
     * PendingMessageManager and still posts the update, so subscribers refresh in both cases.
     */
    private void ignoreJottUserSuggestion(final String userId){
        UserManager userManager = UserManager.getInstance();
        // The enum's ordinal is what gets stored, so reordering SuggestionAction constants changes
        // the meaning of stored values.
        userManager.setSuggestionAction(userId, User.SuggestionAction.IGNORE.ordinal());

        ManagerFactory.getSharedContext().getNetworkCallManager()
                .ignoreSuggestion(userId, new JLResponseManagerListener<SimpleStatusResponse>() {
            @Override
            public void onResponse(SimpleStatusResponse response) {
                ManagerFactory.getSharedContext().getEventBusManager().post(new SuggestionsUpdate());
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                PendingMessageManager.getInstance().ignoreSuggestion(userId);
                ManagerFactory.getSharedContext().getEventBusManager().post(new SuggestionsUpdate());
            }

            @Override
            public SimpleStatusResponse parseResponse(String response) {
                // The raw body is mapped onto SimpleStatusResponse through
                // JottContextWrapper.readValue.
                return JottContextWrapper.readValue(response, SimpleStatusResponse.class);
            }
        });
    }

    private void ignoreInviteSuggestion(SingleDeviceContact contact){
        DeviceContactManager deviceContactManager = DeviceContactManager.getInstance();
        deviceContactManager.ignoreContact(contact);

        // Email wins over phone. A contact with both sends its email; one with only a phone sends
        // the phone.
        String contactId = null;
        if ( contact.email != null )
            contactId = contact.email;
        else if ( contact.phone != null )
            contactId = contact.phone;

        // With neither email nor phone, the contact is only ignored locally and no
        // SuggestionsUpdate is posted.
        if ( contactId != null) {
            ManagerFactory.getSharedContext().getNetworkCallManager()
                    .ignoreInviteSuggestion(contactId, new JLResponseManagerListener<SimpleStatusResponse>() {
                @Override
                public void onResponse(SimpleStatusResponse response) {
                    ManagerFactory.getSharedContext().getEventBusManager().post(new SuggestionsUpdate());
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Unlike the Jott user path, an error records nothing pending; it only posts
                    // the update.
                    ManagerFactory.getSharedContext().getEventBusManager().post(new SuggestionsUpdate());
                }

                @Override
                public SimpleStatusResponse parseResponse(String response) {
                    return JottContextWrapper.readValue(response, SimpleStatusResponse.class);
                }
            });
        }
    }

    private void addJottUserSuggestion(final String userId){
        // First sends an ignore, which writes IGNORE locally. The ADD written next overwrites it,
        // so the final local action is ADD. Two requests go out, and each posts its own
        // SuggestionsUpdate.
        ignoreJottUserSuggestion(userId);

        UserManager userManager = UserManager.getInstance();
        userManager.setSuggestionAction(userId, User.SuggestionAction.ADD.ordinal());

        ManagerFactory.getSharedContext().getNetworkCallManager()
                .addContact(userId, new JLResponseManagerListener<SimpleStatusResponse> () {

            @Override
            public void onResponse(SimpleStatusResponse response) {
                Log.d("FriendsSuggstnsPrsntr", "add Suggestion result:" + response);

                // Copies the stored user row into the contacts via insertOrUpdateContact, then
                // tells the listener and posts the update.
                UserManager.getInstance().insertOrUpdateContact(UserManager.getInstance().selectUserWithId(userId));

                addedSuggestedContact(userId);
                ManagerFactory.getSharedContext().getEventBusManager().post(new SuggestionsUpdate());
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the add is recorded with PendingMessageManager, and the same local
                // insert and notifications run as on success, so the user still appears added.
                PendingMessageManager.getInstance().addContact(userId);
                UserManager.getInstance().insertOrUpdateContact(UserManager.getInstance().selectUserWithId(userId));

                addedSuggestedContact(userId);
                ManagerFactory.getSharedContext().getEventBusManager().post(new SuggestionsUpdate());
            }

            @Override
            public SimpleStatusResponse parseResponse(String response) {
                return JottContextWrapper.readValue(response, SimpleStatusResponse.class);
            }
        });
    }

    /**
     * Sends action code 161 with the user's id under "user_id" to the listener through
     * FragmentInteractionUtil; it does nothing when mListener is null.
     */
    private void addedSuggestedContact(String userId) {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("action_code", 161);
            bundle.putString("user_id", userId);
            FragmentInteractionUtil.userRelatedInteraction(bundle, mListener, 37);
        }
    }
}
