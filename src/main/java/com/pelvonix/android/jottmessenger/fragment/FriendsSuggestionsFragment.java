/*
 * Shows friend suggestions in a list and leaves the data work to FriendsSuggestionsPresenter.
 * onAttach creates the presenter and the adapter. onActivityCreated finds the list and the
 * progress dialog, then asks the presenter for invite suggestions. The presenter shows and hides
 * the progress dialog through this view and delivers results to updateSuggestionsData, which
 * switches between the list and a no-results text. Row actions from the adapter go to presenter
 * methods according to their action code.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.FriendSuggestionRecyclerAdapter;
import com.pelvonix.android.jottmessenger.adapter.listeners.AdapterInteractionListener;
import com.pelvonix.android.jottmessenger.fragment.contracts.FriendsSuggestionsContract;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.fragment.presenters.FriendsSuggestionsPresenter;
import com.pelvonix.android.jottmessenger.model.ContactSuggestionType;
import com.pelvonix.android.jottmessenger.model.SingleDeviceContact;
import com.pelvonix.android.jottmessenger.model.Suggestion;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.ixsatro.android.commonlibrary.base.JLFragment;

import java.util.ArrayList;

public class FriendsSuggestionsFragment extends JLFragment implements AdapterInteractionListener,
        FragmentInteractionListener, FriendsSuggestionsContract.View {

    private static final String LOGTAG = "FriendsSuggestionsFrag";
    private Dialog progressDialog;

    /**
     * Created in onAttach, so it already exists when onActivityCreated asks it for suggestions.
     */
    private FriendsSuggestionsContract.PresenterListener mPresenter;

    private RecyclerView allSuggestionsView;
    private FriendSuggestionRecyclerAdapter suggestionListAdapter;



    public static FriendsSuggestionsFragment newInstance() {
        FriendsSuggestionsFragment fragment = new FriendsSuggestionsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_friends_suggestions, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        allSuggestionsView = (RecyclerView) getView()
                .findViewById(R.id.friends_suggestions_recycler_view);

        // The dialog is created before the request below, so the presenter can show it while
        // loading.
        progressDialog = DialogUtil.getProgressDialog(getActivity());

        mPresenter.getInviteSuggestions();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        FragmentInteractionListener listener;
        try {
            // Uses getActivity(), which returns the host once super.onAttach has run; the cast
            // fails if the host does not implement FragmentInteractionListener.
            listener = (FragmentInteractionListener) getActivity();
        } catch (ClassCastException castException) {
            throw new ClassCastException(getActivity().toString() +
                    " must implement FragmentInterAction.Listener");
        }
        mPresenter = new FriendsSuggestionsPresenter(this, listener);

        // The adapter sends row actions back to this fragment through onAdaptertInteraction.
        suggestionListAdapter = new FriendSuggestionRecyclerAdapter(activity, this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void showProgressDialog() {
        // Checking first avoids showing the dialog twice. progressDialog is created in
        // onActivityCreated, so neither this method nor hideProgressDialog can run before then.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void hideProgressDialog() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public Dialog getProgressDialog() {
        return progressDialog;
    }

    @Override
    public void updateSuggestionsData(VolleyError error,
            final ArrayList<Suggestion> existingFriends,
            final ArrayList<SingleDeviceContact> mNonExistingFriends,
            ArrayList<ContactSuggestionType> allFriendsSuggestions) {

        // If the view is already gone when results arrive, they are dropped.
        if (getView() == null) {
            return;
        }

        // With no suggestions the "no results" text is shown instead of the list
        if (allFriendsSuggestions == null || allFriendsSuggestions.size() == 0) {
            Log.i(LOGTAG, "updateSuggestionsData(): Got empty/no data");
            getView().findViewById(R.id.friends_suggestions_recycler_view)
                    .setVisibility(View.GONE);

            getView().findViewById(R.id.no_results_text)
                    .setVisibility(View.VISIBLE);
        } else {
            Log.i(LOGTAG, "updateSuggestionsData(): Got valid data");
            getView().findViewById(R.id.no_results_text)
                    .setVisibility(View.GONE);

            getView().findViewById(R.id.friends_suggestions_recycler_view)
                    .setVisibility(View.VISIBLE);

            // On each non-empty update the adapter gets the full list, and the layout manager and
            // adapter are set on the RecyclerView again.
            suggestionListAdapter.setAllSuggestions(allFriendsSuggestions);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

            allSuggestionsView.setLayoutManager(linearLayoutManager);
            allSuggestionsView.setAdapter(suggestionListAdapter);
        }
    }

    @Override
    public void onAdaptertInteraction(Bundle bundle) {
        // The action code chooses the presenter method. Each method receives the whole bundle, and
        // codes with no case are ignored.
        int interactionCode = bundle.getInt("action_code");
        switch (interactionCode) {
        case 110:
            mPresenter.viewUserProfile(bundle);
            break;

        case 144:
            mPresenter.startChat(bundle);
            break;

        case 202:
            mPresenter.addOrInviteSuggestion(bundle);
            break;

        case 203:
            mPresenter.removeSuggestion(bundle);
            break;
        }
    }

    @Override
    public void onFragmentInteraction(Bundle bundle) {
    }
}
