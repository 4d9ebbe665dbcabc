/*
 * Declares the squad list contract: the presenter handles search, contact sync, user clicks and
 * swiper launches, while the view switches between search result states, refreshes one user or the
 * whole page, and toggles the shim and lock views.
 */
package com.pelvonix.android.jottmessenger.fragment.contracts;

import com.pelvonix.android.jottmessenger.model.User;

import java.util.ArrayList;

public class SquadListContract {

    public interface PresenterListener{
        void changeMenuToSearch();
        void syncContacts();
        void clickUser(User clickedUser);

        void launchSwiper();

        void launchSwiperWithRules();

        void startSearch(CharSequence query);

        void restoreMenu();
    }

    public interface View{
        void showSearchResultView(ArrayList<User> users);
        void showSearchWithoutInputResultView(ArrayList<User> users);
        /**
         * Even the no-result state receives a user list.
         */
        void showSearchNoResultView(ArrayList<User> users);
        void showSearchView();
        void resetViews();
        void updateUser(String userId);
        void refreshPage();
        void showSchoolLockView();
        void showBlackShimView();
        void disableBlackShimView();
        void updateViewIndicator(String text);
    }
}
