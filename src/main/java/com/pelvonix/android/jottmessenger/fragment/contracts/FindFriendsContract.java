/*
 * Declares the find-friends contract: the view has one show method for each way of finding
 * friends, and the presenter launches an option of FindFriendsOptionsAdapter.FindFriendsType or
 * adds a suggestion by user id.
 */
package com.pelvonix.android.jottmessenger.fragment.contracts;

import com.pelvonix.android.jottmessenger.adapter.FindFriendsOptionsAdapter;

public class FindFriendsContract {

    public interface View{

        void showAddFromContactsView();

        void showNearByAirchatView();

        void showSchoolView();

        void refreshView();

        void showAddByUsername();

        void showSuggestions();

        void showConnectSchoolView();
    }

    public interface PresenterListener{

        void launchOption(FindFriendsOptionsAdapter.FindFriendsType option);
        void addSuggestion(String userId);

        void addedSuggestedContact(String userId);
    }
}
