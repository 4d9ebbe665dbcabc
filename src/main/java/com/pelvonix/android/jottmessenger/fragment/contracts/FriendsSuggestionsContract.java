/*
 * Declares the suggestions screen contract. Every presenter action except getInviteSuggestions
 * receives its data packed in a Bundle. The view manages a progress dialog and receives refreshed
 * suggestion data.
 */
package com.pelvonix.android.jottmessenger.fragment.contracts;

import android.app.Dialog;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.model.ContactSuggestionType;
import com.pelvonix.android.jottmessenger.model.SingleDeviceContact;
import com.pelvonix.android.jottmessenger.model.Suggestion;

import java.util.ArrayList;

public class FriendsSuggestionsContract {

    public interface PresenterListener{
        void addOrInviteSuggestion(Bundle bundle);
        void removeSuggestion(Bundle bundle);
        void startChat(Bundle bundle);
        void viewUserProfile(Bundle bundle);
        void getInviteSuggestions();
    }

    public interface View {

        Dialog getProgressDialog();

        void showProgressDialog();

        /**
         * Takes the VolleyError together with the three lists in a single call, so the same method
         * handles both a failed load and a successful one.
         */
        void updateSuggestionsData(VolleyError error, ArrayList<Suggestion> list,
                                   ArrayList<SingleDeviceContact> contactSuggestions,
                                   ArrayList<ContactSuggestionType> contactSuggestionTypes);


        void hideProgressDialog();
    }
}
