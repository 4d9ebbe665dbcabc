/*
 * Shows a vertical list of ways to find friends as FindFriendsOptionsData rows, and turns taps on
 * those rows into navigation requests for the host activity. init builds the presenter, the
 * adapter and the RecyclerView once the activity exists. It also starts a suggestions fetch whose
 * callback stores the result in mSuggestions and rebuilds the rows. Between onStart and onStop the
 * fragment listens on the shared event bus and fetches suggestions again whenever a
 * SuggestionsUpdate arrives. Adapter taps go to the presenter, which calls back into the show
 * methods; each of those packs a holder code and an action code into a Bundle for the listener.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.FindFriendsOptionsAdapter;
import com.pelvonix.android.jottmessenger.adapter.listeners.AdapterInteractionListener;
import com.pelvonix.android.jottmessenger.airchat.AirchatUtil;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.eventbus.event.UpdateMascotEvent;
import com.pelvonix.android.jottmessenger.fragment.base.JottFragment;
import com.pelvonix.android.jottmessenger.fragment.contracts.FindFriendsContract;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.fragment.presenters.FindFriendsPresenter;
import com.pelvonix.android.jottmessenger.model.FindFriendsOptionsData;
import com.pelvonix.android.jottmessenger.model.Suggestion;
import com.pelvonix.android.jottmessenger.model.SuggestionsUpdate;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.util.DefaultPrefs;
import com.pelvonix.android.jottmessenger.util.FriendsSuggestionsManager;
import com.pelvonix.android.jottmessenger.util.FriendsSuggestionsManagerBase;
import com.pelvonix.android.jottmessenger.util.MiscUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class FindFriendsFragment extends JottFragment implements FindFriendsContract.View, AdapterInteractionListener, FriendsSuggestionsManagerBase.JottUserSuggestionsCallbacks {
    /**
     * Event bus observer. onStop disposes it, and a DisposableObserver can be subscribed only
     * once, so onStart builds a new one when this is null or disposed.
     */
    private DisposableObserver<? super Object> mMainBusSubscriber;
    private RecyclerView mOptionsContainer;
    private FragmentInteractionListener mListener;
    private FindFriendsContract.PresenterListener mPresenter;
    private FindFriendsOptionsAdapter mAdapter;
    /**
     * Latest suggestions. It starts empty, so getOptions can count zero before the first fetch
     * returns. The fetch callback replaces the whole list rather than changing it in place.
     */
    private ArrayList<Suggestion> mSuggestions = new ArrayList<>();

    public static FindFriendsFragment newInstance() {
        FindFriendsFragment fragment = new FindFriendsFragment();
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement FragmentInteractionListener; navigation requests
            // from the show methods go through it.
            mListener = (FragmentInteractionListener) activity;
        } catch (ClassCastException castException) {
            // Rethrows with the activity's description so the crash names the activity that lacks
            // the interface.
            throw new ClassCastException(activity.toString() +
                    " must implement FindFriendsFragment.Listener");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_find_friends, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init runs here rather than in onCreateView because it needs getView() and getActivity(),
        // and the presenter it builds needs mListener from onAttach.
        init();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("NewEventSubscriber", "Find Friend subscribe observer");
        // Runs on every start. After a stop the old observer is disposed, so a fresh one is
        // created before subscribing again.
        if (mMainBusSubscriber == null || mMainBusSubscriber.isDisposed()) {
            initSubscriber();
        }
        // Events are observed on the main thread, so onNext and the refreshView call it makes run
        // on the UI thread.
        ManagerFactory.getSharedContext().getEventBusManager().getObservable().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mMainBusSubscriber);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the rows on every resume so the counts pick up changes made while the fragment
        // was away: school directory size, suggestions and connected AirChat nodes. mAdapter
        // already exists because init runs in onActivityCreated, which comes earlier in the
        // lifecycle.
        mAdapter.setData(getOptions());
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("NewEventSubscriber", "Find Friend Unsubscribe observer");
        // Stops event delivery while the fragment is stopped; the next onStart subscribes a new
        // observer.
        mMainBusSubscriber.dispose();
    }

    @Override
    public void showSchoolView() {
        // The show methods all follow the same pattern: holder code 31 plus a method-specific
        // action code, sent to the activity, which decides what to open. Nothing is sent if no
        // listener is set.
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 31);
            bundle.putInt("action_code", 166);
            mListener.onFragmentInteraction(bundle);
        }
    }

    @Override
    public void showConnectSchoolView() {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 31);
            bundle.putInt("action_code", 14);
            mListener.onFragmentInteraction(bundle);
        }
    }

    @Override
    public void showAddFromContactsView() {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 31);
            bundle.putInt("action_code", 181);
            mListener.onFragmentInteraction(bundle);
        }
    }

    @Override
    public void showNearByAirchatView() {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 31);
            bundle.putInt("action_code", 198);
            mListener.onFragmentInteraction(bundle);
        }
    }

    @Override
    public void showAddByUsername() {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 31);
            bundle.putInt("action_code", 199);
            mListener.onFragmentInteraction(bundle);
        }
    }

    @Override
    public void showSuggestions() {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 31);
            bundle.putInt("action_code", 201);
            mListener.onFragmentInteraction(bundle);
        }
    }

    @Override
    public void refreshView() {
        // Fetches suggestions again; the result arrives in jottUserSuggestionsResponse, which
        // rebuilds the rows.
        FriendsSuggestionsManager.getJottUserSuggestions(this);
    }

    @Override
    public void onAdaptertInteraction(Bundle bundle) {
        // A null bundle is ignored. An action code that matches no case also has no effect.
        if (bundle != null) {
            int actionCode = bundle.getInt("action_code");
            switch (actionCode) {
                case 161:
                    String userId = bundle.getString("user_id");
                    mPresenter.addSuggestion(userId);
                    break;
                case 197:
                    // The option is read with the generic get and cast, so the adapter must store
                    // a FindFriendsType under "find_friends_option".
                    FindFriendsOptionsAdapter.FindFriendsType type = (FindFriendsOptionsAdapter.FindFriendsType) bundle.get("find_friends_option");
                    mPresenter.launchOption(type);
                    break;
            }
        }
    }

    public void onEvent(UpdateMascotEvent event){
    }

    /**
     * Row order: an optional school row, then address book, suggestions, an optional nearby
     * AirChat row, add by username, a title row, and finally a row that carries the suggestions
     * list. With the school tab and AirChat both off this gives 5 rows; with both on, 7.
     */
    private ArrayList<FindFriendsOptionsData> getOptions() {
        ArrayList<FindFriendsOptionsData> data = new ArrayList<>();
        if (MiscUtil.shouldDisplaySchoolTab()) {
            // The school row's count is the size of a directory search with an empty query, so it
            // counts every user that search returns.
            ArrayList<User> users = UserManager.getInstance().searchUserForDirectory("", true);
            data.add(new FindFriendsOptionsData(FindFriendsOptionsAdapter.FindFriendsType.AT_SCHOOL, UserPrefs.getInstance().getUserSchool().name,
                    users.size(), R.drawable.directory, FindFriendsOptionsAdapter.DataViewType.OPTION));
        }
        data.add(new FindFriendsOptionsData
                (FindFriendsOptionsAdapter.FindFriendsType.ADD_FROM_CONTACTS, ManagerFactory.getSharedContext().
                        getAndroidContext().getString(R.string.address_book), 0, R.drawable.address_book, FindFriendsOptionsAdapter.DataViewType.OPTION));
        data.add(new FindFriendsOptionsData
                (FindFriendsOptionsAdapter.FindFriendsType.SUGGESTION, ManagerFactory.getSharedContext().
                        getAndroidContext().getString(R.string.friend_suggestions), mSuggestions.size(), R.drawable.ic_add, FindFriendsOptionsAdapter.DataViewType.OPTION));
        // The AirChat row appears only when the user has not hidden AirChat and it is enabled in
        // the default prefs.
        if (!UserPrefs.getInstance().isAirChatHidden() && DefaultPrefs.getInstance().isAirChatEnabled()) {
            // A null node list from AirchatUtil is shown as a count of 0.
            data.add(new FindFriendsOptionsData
                    (FindFriendsOptionsAdapter.FindFriendsType.NEARBY_ON_AIRCHAT, ManagerFactory.getSharedContext().
                            getAndroidContext().getString(R.string.nearby_airchat), AirchatUtil.getAllConnectedNodes() != null ? AirchatUtil.getAllConnectedNodes().size() : 0, R.drawable.icon_airchat_list, FindFriendsOptionsAdapter.DataViewType.OPTION));
        }

        data.add(new FindFriendsOptionsData
                (FindFriendsOptionsAdapter.FindFriendsType.ADD_BY_USERNAME, ManagerFactory.getSharedContext().
                        getAndroidContext().getString(R.string.add_by_username), 0, R.drawable.search_icon_gray, FindFriendsOptionsAdapter.DataViewType.OPTION));

        // The last two rows reuse the ADD_BY_USERNAME type; their DataViewType values, TITLE and
        // SUGGESTION, are what set them apart.
        data.add(new FindFriendsOptionsData
                (FindFriendsOptionsAdapter.FindFriendsType.ADD_BY_USERNAME, "", 0, R.drawable.search_icon_gray, FindFriendsOptionsAdapter.DataViewType.TITLE));

        // The row holds the mSuggestions list current at build time. A new fetch replaces the
        // field, not this list, so the rows must be rebuilt to show new data.
        data.add(new FindFriendsOptionsData
                (FindFriendsOptionsAdapter.FindFriendsType.ADD_BY_USERNAME, "", 0, R.drawable.search_icon_gray, FindFriendsOptionsAdapter.DataViewType.SUGGESTION, mSuggestions));

        return data;
    }

    private void init() {
        // The fetch starts before mAdapter exists. If the response comes back first, the callback
        // only stores the list, and getOptions below then uses it.
        FriendsSuggestionsManager.getJottUserSuggestions(this);
        // mListener was set in onAttach, which always comes before onActivityCreated, so the
        // presenter gets the host activity.
        mPresenter = new FindFriendsPresenter(this, mListener);
        ArrayList<FindFriendsOptionsData> users = getOptions();
        mAdapter = new FindFriendsOptionsAdapter(getActivity(), users, this);
        mOptionsContainer = (RecyclerView) getView().findViewById(R.id.find_friends_recycler_view);
        // Fixed size means changes to the row list do not resize the RecyclerView itself.
        mOptionsContainer.setHasFixedSize(true);
        mOptionsContainer.setAdapter(mAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // The divider takes the layout manager's orientation, so dividers are drawn between
        // vertical rows.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mOptionsContainer.getContext(),
                linearLayoutManager.getOrientation());
        mOptionsContainer.addItemDecoration(dividerItemDecoration);
        mOptionsContainer.setLayoutManager(linearLayoutManager);

    }

    @Override
    public void jottUserSuggestionsResponse(ArrayList<Suggestion> suggestions) {
        mSuggestions = suggestions;
        // mAdapter is null only while init has not yet run; in that case the stored list is used
        // when init builds the rows.
        if(mAdapter!=null){
            mAdapter.setData(getOptions());
        }
    }
    @Override
    public void onVolleyError(VolleyError error) {
        // A failed fetch is only logged. The rows keep whatever suggestion count they last showed.
        Log.e("FindFriendsFragment", "getJottUserSuggestions(): Net fetch failed: ErrorMsg:" + error.getMessage());
    }

    private void initSubscriber() {
        mMainBusSubscriber = new DisposableObserver<Object>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Object o) {
                Log.d("NewEventSubscriber", "Find Friends onNext:" + o.getClass().getName());

                // Every event is logged, but only a SuggestionsUpdate triggers a new fetch.
                if (o instanceof SuggestionsUpdate) {
                    refreshView();
                }
            }
        };
    }

}
