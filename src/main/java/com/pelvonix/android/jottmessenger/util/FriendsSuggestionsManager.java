/*
 * Builds friend suggestion lists from app-user suggestions and device contacts for one of three
 * callback types. Each static entry point makes a new manager with its callback and starts the
 * matching fetch in the base class. consolidateSuggestions merges the two lists into
 * mAllSuggestions, adding one contact after every fifth user suggestion and the remaining contacts
 * at the end.
 */
package com.pelvonix.android.jottmessenger.util;

import com.pelvonix.android.jottmessenger.model.ContactSuggestionType;
import com.pelvonix.android.jottmessenger.model.SingleDeviceContact;
import com.pelvonix.android.jottmessenger.model.Suggestion;

import java.util.ArrayList;

public class FriendsSuggestionsManager extends FriendsSuggestionsManagerBase {


    /*
     * static methods for creating the manager and getting all info
     */

    public static void getAllSuggestions(AllSuggestionsCallbacks callbacks) {
        FriendsSuggestionsManager instance = new FriendsSuggestionsManager(callbacks);
        instance.mNeedAllTypes = true;
        instance.getAllSuggestions();
    }

    public static void getJottUserSuggestions(JottUserSuggestionsCallbacks callbacks) {
        FriendsSuggestionsManager manager = new FriendsSuggestionsManager(callbacks);
        boolean needAllTypes = false;
        manager.getJottUserSuggestionsOrBoth(needAllTypes);
    }

    public static void getDeviceContactSuggestions(DeviceContactSuggestionsCallbacks callbacks) {
        FriendsSuggestionsManager manager = new FriendsSuggestionsManager(callbacks);
        boolean needAllTypes = false;
        boolean shouldGrabAllDeviceContacts = false;
        manager.getDeviceContactSuggestions(needAllTypes, shouldGrabAllDeviceContacts);
    }

    /*
     * public constructors.
     */

    public FriendsSuggestionsManager(AllSuggestionsCallbacks callbacks) {
        // Only this constructor marks that all suggestion types are needed.
        super();
        mAllSuggestionsCallbacks = callbacks;
        mNeedAllTypes = true;
    }

    public FriendsSuggestionsManager(JottUserSuggestionsCallbacks callbacks) {
        super();
        mJottUserSuggestionsCallbacks = callbacks;
    }

    public FriendsSuggestionsManager(DeviceContactSuggestionsCallbacks callbacks) {
        super();
        mDeviceContactSuggestionsCallbacks = callbacks;
    }


    /*
     * private constructor
     */
    private FriendsSuggestionsManager() {
        super();
    }


    @Override
    protected void consolidateSuggestions(ArrayList<Suggestion> jottUserSuggestions, ArrayList<SingleDeviceContact> contactSuggestions) {

        mAllSuggestions = new ArrayList<>();

        // 5:1 ratio between suggestions and the invite list; leftover invites go at the end
        int i = 0;
        int j = 0;
        int suggestionsRatio = 5;
        while (jottUserSuggestions != null && i < jottUserSuggestions.size()) {

            mAllSuggestions.add(jottUserSuggestions.get(i));

            i++;
            // i was incremented just above, so the check fires after the 5th, 10th and later
            // multiples of 5 items.
            if (i % suggestionsRatio == 0) {
                if (contactSuggestions != null && j < contactSuggestions.size()) {
                    mAllSuggestions.add(contactSuggestions.get(j++));
                }
            }
        }

        while (contactSuggestions != null && j < contactSuggestions.size()) {
            mAllSuggestions.add(contactSuggestions.get(j++));
        }

    }

    /**
     * Plain concatenation with no interleaving, user suggestions first; it also replaces
     * mAllSuggestions and returns that same list.
     */
    private ArrayList<ContactSuggestionType> combineAllSuggestions(ArrayList<Suggestion> jottUserSuggestions, ArrayList<SingleDeviceContact> contactSuggestions) {

        mAllSuggestions = new ArrayList<>();

        if (jottUserSuggestions != null) {
            mAllSuggestions.addAll(jottUserSuggestions);
        }


        if (contactSuggestions != null) {
            mAllSuggestions.addAll(contactSuggestions);
        }


        return mAllSuggestions;
    }

}
