/*
 * Shows a school directory of users in a RecyclerView, first filled from the local UserManager and
 * then refreshed by a network call that merges new users, drops removed ones and stores a lock
 * manifest. A SquadListPresenter, created in init, drives view state back through the
 * SquadListContract.View callbacks: lock overlay, black shim and search results. Search text and
 * adapter actions (add contact, open user) flow from this fragment to the presenter or the network
 * layer. init has to run from onActivityCreated because it looks views up through getView().
 * onResume schedules a delayed swiper launch guarded by a static flag that is cleared on detach.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.SquadRecyclerViewAdapter;
import com.pelvonix.android.jottmessenger.adapter.listeners.AdapterInteractionListener;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.PendingMessageManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.eventbus.event.UpdateMascotEvent;
import com.pelvonix.android.jottmessenger.fragment.base.JottFragment;
import com.pelvonix.android.jottmessenger.fragment.contracts.SquadListContract;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.fragment.presenters.SquadListPresenter;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.request.UpdateSchoolDirectoryRequest;
import com.pelvonix.android.jottmessenger.model.response.SchoolDirectoryResponse;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.pelvonix.android.jottmessenger.mqtt.MQTTUtil;
import com.pelvonix.android.jottmessenger.util.MiscUtil;
import com.pelvonix.android.jottmessenger.util.NetworkUtil;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import java.util.ArrayList;

/**
 * The fragment serves as its own adapter listener, text watcher and global layout listener; its
 * onGlobalLayout body is empty.
 */
public class SquadListFragment extends JottFragment implements SquadListContract.View, AdapterInteractionListener, TextWatcher, ViewTreeObserver.OnGlobalLayoutListener {

    private RecyclerView mRecyclerView;
    private SquadRecyclerViewAdapter mAdapter;
    /**
     * Created lazily in handleSearch, and only when a search returns no users.
     */
    private LinearLayoutManager mLinearLayoutManager;
    private RelativeLayout mContainer;
    private LinearLayout mBuildSquadContainer;
    private TextView mBuildSquadMsg;
    private Button mBuildSquadButton;
    /**
     * An item-touch listener that swallows all touches; it is added to block the list while an
     * overlay is shown.
     */
    private RecyclerViewDisabler mDisabler;
    /**
     * Records whether showBlackShimView added mDisabler, so that the shim methods add and remove
     * it only once each.
     */
    private boolean mFreezeRecyclerView = false;
    private View mSearchBackground;
    private View mHorizontalDivider;
    private FragmentInteractionListener mListener;
    private SquadListContract.PresenterListener mPresenter;
    private Handler mHandler;

    /**
     * Static, so it is shared by every instance. Once the swiper has launched it stays true until
     * some fragment detaches, and later onResume calls skip scheduling.
     */
    private static boolean mHasTriggered = false;


    /**
     * Posted by onResume with a 2000 ms delay and removed in onPause. Leaving the screen within
     * two seconds cancels the launch, and the next resume schedules it again.
     */
    private Runnable mStartSwiper = new Runnable() {
        public void run() {
            mPresenter.launchSwiperWithRules();
            mHasTriggered = true;
        }
    };

    public static SquadListFragment newInstance() {
        SquadListFragment fragment = new SquadListFragment();
        return fragment;
    }

    public SquadListFragment() {
        // Required empty public constructor
    }

    /**
     * The host must implement FragmentInteractionListener, otherwise the cast failure is rethrown
     * with a message. init passes mListener to the presenter, so it must be set before
     * onActivityCreated.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (FragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ActualDirectoryFragment.Listener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_actual_directory, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Called here rather than in onCreateView because init uses getView(), which only returns
        // the view after onCreateView has returned.
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // mHandler exists only after init, so a resume before init posts nothing.
        if( mHandler != null && mStartSwiper != null && !mHasTriggered ) {
            mHandler.postDelayed(mStartSwiper, 2000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if( mHandler != null && mStartSwiper != null ) {
            mHandler.removeCallbacks(mStartSwiper);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the static flag lets the next attached instance schedule the swiper again.
        mHasTriggered = false;
    }

    /**
     * Sends the school id with an empty user id list and merges the reply into the local store.
     * Errors are ignored, so the list keeps what the database already gave.
     */
    private void queryUsers() {
        Log.d("newNetworkCall","SquadListFragment queryUsers:");
        UpdateSchoolDirectoryRequest updateSchoolDirectoryRequest = new UpdateSchoolDirectoryRequest();
        updateSchoolDirectoryRequest.schoolId = UserPrefs.getInstance().getUserSchool().schoolId;
        updateSchoolDirectoryRequest.userIds = new ArrayList();

        ManagerFactory.getSharedContext().getNetworkCallManager().updateSchoolDirectory(null, updateSchoolDirectoryRequest, new JLResponseManagerListener<SchoolDirectoryResponse>() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }

            @Override
            public void onResponse(SchoolDirectoryResponse success) {
                Log.d("newNetworkCall","updateSchoolDirectory Response:");
                // The server's user objects would overwrite the stored nickname, so each one
                // copies the database nickname before insertOrUpdate.
                for (User user : success.newUsers) {
                    // lets keep the userNickName by setting to the database value
                    user.userNickName = UserManager.getInstance().getUserByIdWithAll(user.userId).userNickName;
                }
                UserManager.getInstance().insertOrUpdate(success.newUsers);

                for (String userId : success.removeUserIds) {
                    UserManager.getInstance().removeUserFromSchool(userId);
                }

                // Re-reads the directory from the database with an empty query, so the list shows
                // the merged result rather than just the response.
                ArrayList<User> users = UserManager.getInstance().searchUserForDirectory("", true);

                if (mAdapter != null) mAdapter.addUsers(users, false);

                // showSchoolLockView later reads its message and button text from this manifest
                // through UserPrefs.
                UserPrefs.getInstance().saveLockManifest(success.lockManifest);
            }

            @Override
            public SchoolDirectoryResponse parseResponse(String responseString) {
                return JottContextWrapper.readValue(responseString, SchoolDirectoryResponse.class);
            }
        });
    }

    /**
     * The order matters. The presenter comes first, then the adapter is built with local users so
     * the list shows at once. queryUsers can start before the RecyclerView is wired, because its
     * asynchronous reply only touches mAdapter, which already exists.
     */
    private void init() {

        mHandler = new Handler();

        mPresenter = new SquadListPresenter(this, mListener, UserManager.getInstance());
        ArrayList<User> users = UserManager.getInstance().searchUserForDirectory("", true);

        mContainer = (RelativeLayout) getView().findViewById(R.id.directory_container);

        mAdapter = new SquadRecyclerViewAdapter(getActivity(), users, this);

        queryUsers();

        mRecyclerView = (RecyclerView) getView().findViewById(R.id.directory_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);

        mBuildSquadContainer = (LinearLayout) getView().findViewById(R.id.build_squard_container);
        mBuildSquadMsg = (TextView) getView().findViewById(R.id.build_squard_msg);
        mBuildSquadButton = (Button) getView().findViewById(R.id.build_squard_button);
        // Stays hidden until the presenter calls showSchoolLockView or showBlackShimView.
        mBuildSquadContainer.setVisibility(View.GONE);

        mDisabler = new RecyclerViewDisabler();

        // A local manager, separate from mLinearLayoutManager.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        mSearchBackground = getView().findViewById(R.id.directory_background_view);
        mHorizontalDivider = getView().findViewById(R.id.directory_horizontal_divider);
        // Tapping the dimmed search background hides it and asks the presenter to restore the
        // normal menu.
        mSearchBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtil.setGone(true, mSearchBackground);
                mPresenter.restoreMenu();
            }
        });
        ViewTreeObserver viewTreeObserver = mContainer.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(this);
    }

    /**
     * An event-bus handler that only asks the adapter to refresh the current user's own entry.
     */
    public void onEvent(UpdateMascotEvent event) {
        if (mAdapter != null) mAdapter.updateSelf();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    /**
     * Non-empty text posts the search to a main-thread Handler, so it runs after the current
     * callback. For example, deleting the last character "a" leaves length 0, which reloads the
     * full directory with addUsers(users, true) and restores the menu.
     */
    @Override
    public void onTextChanged(final CharSequence s, int start, int before, int count) {
        if (s.length() > 0) {
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    handleSearch(s.toString());
                }
            };
            handler.post(runnable);
        } else {
            ArrayList<User> users = UserManager.getInstance().searchUserForDirectory("", true);
            if (mAdapter != null) mAdapter.addUsers(users, true);
            if (mPresenter != null) mPresenter.restoreMenu();
        }
    }

    @Override
    public void afterTextChanged(Editable s) { }

    /**
     * Zero matches switches a GridLayoutManager back to the linear one; a grid is left alone only
     * when results exist. For example, "zz" with no match gives an empty list in linear layout.
     * Any match switches the menu to search mode instead.
     */
    private void handleSearch(String query) {
        ArrayList<User> users = UserManager.getInstance().searchUserForDirectory(query, false);

        if(users.size() == 0) {
            if(mLinearLayoutManager == null) mLinearLayoutManager = new LinearLayoutManager(getActivity());

            if (mRecyclerView != null && mRecyclerView.getLayoutManager() instanceof GridLayoutManager) {
                mRecyclerView.setLayoutManager(mLinearLayoutManager);
            }
        } else {
            mPresenter.changeMenuToSearch();
        }

        if (mAdapter != null) mAdapter.addUsers(users, true);
        ViewUtil.setGone(true, mSearchBackground);
    }

    @Override
    public void onGlobalLayout() {

    }

    /**
     * Action code 151 adds the user as a contact and 153 opens the user through the presenter. A
     * null bundle or any other code does nothing.
     */
    @Override
    public void onAdaptertInteraction(Bundle bundle) {
        if (null != bundle) {

            switch (bundle.getInt("action_code")) {
                case 151:
                    final User mUser = (User) bundle.getSerializable("user");
                    // Both paths store the contact locally, notify over MQTT and resync contacts.
                    // On error the add is also queued in PendingMessageManager, while on success
                    // MiscUtil.updateUser refreshes the user instead.
                    ManagerFactory.getSharedContext().getNetworkCallManager().addContact(mUser.userId, new JLResponseManagerListener<SimpleStatusResponse>() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            PendingMessageManager.getInstance().addContact(mUser.userId);
                            UserManager.getInstance().insertOrUpdateContact(mUser);
                            MQTTUtil.notifyAddedContact(mUser.userId, false);
                            mPresenter.syncContacts();
                        }

                        @Override
                        public void onResponse(SimpleStatusResponse data) {
                            UserManager.getInstance().insertOrUpdateContact(mUser);
                            MiscUtil.updateUser(mUser.userId);
                            MQTTUtil.notifyAddedContact(mUser.userId, false);
                            mPresenter.syncContacts();
                        }

                        @Override
                        public SimpleStatusResponse parseResponse(String responseString) {
                            return JottContextWrapper.readValue(responseString, SimpleStatusResponse.class);
                        }
                    });
                    break;
                case 153:
                    mPresenter.clickUser((User)bundle.getSerializable("user"));
                    break;
            }
        }
    }

    /**
     * Null or empty ids are ignored so the adapter is never asked to look one up.
     */
    @Override
    public void updateViewIndicator(String userId) {
        if (mAdapter != null && !TextUtil.isEmptyOrNull(userId)) {
            mAdapter.updateUser(userId);
        }
    }

    /**
     * Shows the overlay with the manifest title and subtitle joined by a space, plus a button that
     * launches the swiper. The disabler is added without setting mFreezeRecyclerView, so
     * disableBlackShimView will not remove it; disableSchoolLocked does.
     */
    @Override
    public void showSchoolLockView() {

        if (getActivity() != null && mBuildSquadContainer != null && mBuildSquadButton != null) {
            mBuildSquadContainer.setVisibility(View.VISIBLE);
            mBuildSquadContainer.requestDisallowInterceptTouchEvent(false);
            mBuildSquadMsg.setVisibility(View.VISIBLE);
            mBuildSquadButton.setVisibility(View.VISIBLE);
            mBuildSquadMsg.setText(UserPrefs.getInstance().getLockManifestTitle2() + " " + UserPrefs.getInstance().getLockManifestSubTitle2());
            mBuildSquadButton.setText(UserPrefs.getInstance().getLockManifestSquadBtn());
            mBuildSquadButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mPresenter.launchSwiper();
                }
            });
        }

        if (mRecyclerView != null) {
            mRecyclerView.addOnItemTouchListener(mDisabler);
        }
    }

    /**
     * Shows the same overlay but hides the message and button. The flag stops the disabler from
     * being added a second time on repeated calls.
     */
    @Override
    public void showBlackShimView() {

        if (getActivity() != null && mBuildSquadContainer != null && mBuildSquadButton != null) {
            mBuildSquadContainer.setVisibility(View.VISIBLE);
            mBuildSquadContainer.requestDisallowInterceptTouchEvent(false);
            mBuildSquadMsg.setVisibility(View.GONE);
            mBuildSquadButton.setVisibility(View.GONE);
        }

        if (mRecyclerView != null && !mFreezeRecyclerView) {
            mRecyclerView.addOnItemTouchListener(mDisabler);
            mFreezeRecyclerView = true;
        }
    }

    /**
     * Only removes the disabler when the shim added it, matching showBlackShimView.
     */
    @Override
    public void disableBlackShimView() {

        if (mBuildSquadContainer != null) {
            mBuildSquadContainer.setVisibility(View.GONE);
        }

        if (mRecyclerView != null && mFreezeRecyclerView) {
            mRecyclerView.removeOnItemTouchListener(mDisabler);
            mFreezeRecyclerView = false;
        }
    }

    /**
     * Removes the disabler whatever the flag says. The search result views call it so that results
     * stay tappable.
     */
    public void disableSchoolLocked() {
        if (mBuildSquadContainer != null) {
            mBuildSquadContainer.setVisibility(View.GONE);
        }

        if (mRecyclerView != null) {
            mRecyclerView.removeOnItemTouchListener(mDisabler);
        }
    }

    /**
     * Posted to the main thread. When online it refetches from the server, and when offline it
     * reloads the local directory. Nothing happens before init has created mAdapter.
     */
    private void refreshData() {
        Log.d("SquadPage", "refresh data called");
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null) {
                    if (NetworkUtil.isConnected()) {
                        queryUsers();
                    } else {
                        ArrayList<User> users = UserManager.getInstance().searchUserForDirectory("", true);
                        mAdapter.addUsers(users, false);
                    }
                }
            }
        };
        handler.post(runnable);
    }

    @Override
    public void refreshPage() {
        refreshData();
    }

    @Override
    public void updateUser(String userId) {
        if (mAdapter != null) mAdapter.updateUserWithUserId(userId);
    }

    @Override
    public void showSearchView() {
        if (getActivity() != null) {
            ViewUtil.setGone(false, mSearchBackground, mHorizontalDivider);
            // SHOW_FORCED opens the soft keyboard so the user can type the search right away.
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * Resets the search through the presenter with an empty query, then hides the background and
     * divider.
     */
    @Override
    public void resetViews() {
        if (mPresenter != null) {
            mPresenter.startSearch("");
            ViewUtil.setGone(true, mSearchBackground, mHorizontalDivider);
        }
    }

    /**
     * Switches the menu to search and unlocks the list before showing the matches with
     * addUsers(users, true).
     */
    @Override
    public void showSearchResultView(ArrayList<User> users) {
        if (mPresenter != null) {
            mPresenter.changeMenuToSearch();
        }
        disableSchoolLocked();
        if (mAdapter != null) mAdapter.addUsers(users, true);
        ViewUtil.setGone(true, mSearchBackground);
    }

    /**
     * Unlike showSearchResultView, it leaves the menu as it is.
     */
    @Override
    public void showSearchNoResultView(ArrayList<User> users) {
        if (mAdapter != null) mAdapter.addUsers(users, true);
        disableSchoolLocked();
        ViewUtil.setGone(true, mSearchBackground);
    }

    /**
     * Passes false to addUsers, as the non-search reloads do, and returns the menu to normal.
     */
    @Override
    public void showSearchWithoutInputResultView(ArrayList<User> users) {
        if (mAdapter != null) mAdapter.addUsers(users, false);
        if (mPresenter != null) mPresenter.restoreMenu();
    }

    /**
     * Relies on init having created mPresenter.
     */
    public void startSearch(CharSequence search) {
        mPresenter.startSearch(search);
    }

    /**
     * Because onInterceptTouchEvent returns true, the RecyclerView routes every event to the empty
     * onTouchEvent. Both scrolling and item taps stop while this listener is attached.
     */
    public class RecyclerViewDisabler implements RecyclerView.OnItemTouchListener {

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            return true;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }
}
