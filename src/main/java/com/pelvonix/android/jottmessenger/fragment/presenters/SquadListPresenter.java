/*
 * Turns squad list UI actions into Bundles with "fragment_holder" 19 and an action code, and hands
 * them to the fragment listener. Each such method does nothing when the listener is null.
 * startSearch is the only method that reads data. It queries UserManager and then picks which view
 * method shows the result.
 */
package com.pelvonix.android.jottmessenger.fragment.presenters;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.fragment.contracts.SquadListContract;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.model.User;

import java.util.ArrayList;

public class SquadListPresenter
        implements SquadListContract.PresenterListener {


    @NonNull
    private final SquadListContract.View mSquadListView;

    /**
     * Not final; every method that uses it checks it for null before building a Bundle.
     */
    private FragmentInteractionListener mListener;

    private UserManager mManager;

    public SquadListPresenter(@NonNull SquadListContract.View squadlistView ,
                              @NonNull FragmentInteractionListener listener ,
                              @NonNull UserManager manager) {
        mSquadListView = squadlistView;
        mListener = listener;
        mManager = manager;
    }


    /**
     * PresenterListener
     **/

    @Override
    public void launchSwiper() {
        // launchSwiper and launchSwiperWithRules differ only in the action code, 166 versus 194.
        if (mListener != null) {
            Bundle bundle = new Bundle(  );
            bundle.putInt( "fragment_holder", 19);
            bundle.putInt( "action_code", 166 );
            mListener.onFragmentInteraction(bundle);
        }
    }

    @Override
    public void launchSwiperWithRules() {
        if (mListener != null) {
            Bundle bundle = new Bundle(  );
            bundle.putInt( "fragment_holder", 19);
            bundle.putInt( "action_code", 194 );
            mListener.onFragmentInteraction(bundle);
        }
    }

    @Override
    public void syncContacts() {
        if ( mListener != null ) {
            Bundle bundle = new Bundle(  );
            bundle.putInt( "fragment_holder", 19);
            bundle.putInt( "action_code", 149 );
            mListener.onFragmentInteraction(bundle);
        }
    }

    @Override
    public void restoreMenu() {
        if ( mListener != null ) {
            Bundle bundle = new Bundle(  );
            bundle.putInt( "fragment_holder", 19);
            bundle.putInt( "action_code", 154 );
            mListener.onFragmentInteraction( bundle );
        }
    }

    @Override
    public void changeMenuToSearch() {
        if ( mListener != null ) {
            Bundle bundle = new Bundle(  );
            bundle.putInt( "fragment_holder", 19);
            bundle.putInt( "action_code", 155 );
            mListener.onFragmentInteraction( bundle );
        }
    }

    @Override
    public void startSearch(CharSequence query) {
        // query must be non-null. Typing "a" searches "a" with flag false and shows the no-result
        // view when the list is empty, otherwise the result view. An empty query searches "" with
        // flag true.
        if ( query.length() > 0 ) {
            ArrayList<User> filteredUsers = mManager.searchUserForDirectory( query.toString(), false );
            // The empty list is still passed to the no-result view.
            if ( filteredUsers.size() == 0 )
                mSquadListView.showSearchNoResultView( filteredUsers );
            else
                mSquadListView.showSearchResultView( filteredUsers );
        } else {
            ArrayList<User> filteredUsers = mManager.searchUserForDirectory(""  , true );
            mSquadListView.showSearchWithoutInputResultView( filteredUsers );
        }
    }

    @Override
    public void clickUser(User user) {
        if(mListener != null) {
            Bundle bundle = new Bundle(  );
            bundle.putInt( "fragment_holder", 19);
            bundle.putInt( "action_code", 153 );
            // The whole User goes into the Bundle as a Serializable extra under "user", alongside
            // action code 153.
            bundle.putSerializable( "user", user );
            mListener.onFragmentInteraction(bundle);
        }
    }


}
