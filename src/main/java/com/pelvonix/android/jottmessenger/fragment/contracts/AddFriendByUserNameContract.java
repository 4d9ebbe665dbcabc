/*
 * Declares the username search contract: PresenterListener takes search, profile and add-contact
 * requests, and View shows the user's own result, a found user, no match, no result or a Volley
 * error.
 */
package com.pelvonix.android.jottmessenger.fragment.contracts;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.model.User;

public class AddFriendByUserNameContract {

    public interface PresenterListener{
        void searchByUsername(String username);
        void viewUserProfile(User user);
        void addContact(User user);
    }

    public interface View{
        void showSearchResultSelf();
        void showSearchResultView(User user);
        void showSearchResultNoUserFound(String username);
        void showSearchResultNoView();
        void showErrorView(VolleyError volleyError);
    }
}
