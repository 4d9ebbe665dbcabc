/*
 * Lists schools near the device's location so the user can pick one, and shows the user's current
 * or previous school with a leave or rejoin action. The host activity must implement both Listener
 * and FragmentInteractionListener. After onActivityCreated binds the views and adapter, onResume
 * starts getNearbySchools when the list is empty. That method checks location, polls for a
 * position fix and requests nearby networks, then appends any suggested schools. When no location
 * or no results are found, onLocationNotAvailable hands the user to network search and stops
 * onResume from fetching again. Selections, and leave or rejoin in force-select mode, go to the
 * host as Bundles carrying fragment_holder and action_code.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.NetworkListAdapter;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.model.request.NetworksNearbyRequest;
import com.pelvonix.android.jottmessenger.model.response.NetworksResponse;
import com.pelvonix.android.jottmessenger.model.response.SuggestedSchool;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.MiscUtil;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.base.JLFragment;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own confirm listener for the location prompt, click listener for every clickable
 * view, and selection listener for the network list adapter.
 */
public class NetworksNearByFragment extends JLFragment implements DialogUtil.ConfirmListener, View.OnClickListener, NetworkListAdapter.Listener {
    private static final String ARG_DOB = "argDob";

    private Listener listener;

    /**
     * Starts true and is cleared the first time getNearbySchools finds location unavailable, so
     * later calls fall back instead of prompting again.
     */
    private boolean promptLocationServicesEnable = true;

    /**
     * Incremented on each retry while the location reads as (0, 0). It starts at 1 and stops at 5,
     * so there are four retries 2 seconds apart after the first attempt, then the fallback. It is
     * not reset between calls.
     */
    private long retryCount = 1;

    private NetworkListAdapter networksAdapter;

    /**
     * Date of birth from the arguments; non-null adds the birthday header and is used for the age
     * sent with the request.
     */
    private String dobString = null;

    private RelativeLayout listContainer;

    private ListView networksListView;

    private ImageButton searchBtn;

    private ProgressBar progressBar;

    private Button searchNetworkBtn;

    private ImageButton backButton;

    private TextView currentSchoolLocation, currentSchoolName, leaveOrRejoin, listTitle;

    private View currentSchoolView;

    private TextView textCheckBirthday;

    /**
     * Set by setSchoolAndPreviousSchool; read only when mFromProfileActivity is true.
     */
    private School mPreviousSchool, mSchool;

    private boolean mFromProfileActivity;

    /**
     * Chooses the action codes sent to mListener on selection and on leave or rejoin.
     */
    private boolean mForceSelect;
    private FragmentInteractionListener mListener;

    private static final String KEY_FORCE_SELECT = "key_force_select";

    /**
     * Set by onLocationNotAvailable so that onResume does not start another lookup.
     */
    private boolean doNotTryOnResume;

    /**
     * Sent with a selection as the profile_back_to_create flag.
     */
    private boolean doNotGoBackToWholeFlow;

    /**
     * Callbacks the host activity must provide; onAttach casts the activity to this type.
     */
    public interface Listener {
        void didClickLeaveSchool();

        void didClickRejoinSchool(School school);

        void onBackButtonPressed();

        void didClickSearchNetwork();

        void didSelectNetwork(School networkId);

        void didSelectNetwork(String networkId);

        void didClickCheckBirthday(Fragment fragment);
    }

    /**
     * Only ALL is passed to the nearby-networks call.
     */
    public enum SCHOOL_LEVELS {
        ALL,
        BELOW_16,
        ABOVE_16
    }

    /**
     * Appended to the adapter after each successful nearby response; null means nothing is
     * appended.
     */
    private List<SuggestedSchool> suggestedSchools;

    /**
     * Both values travel in the arguments Bundle and are read back in onActivityCreated; dob may
     * be null.
     */
    public static NetworksNearByFragment newInstance(String dob, boolean forceSelect) {
        NetworksNearByFragment fragment = new NetworksNearByFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DOB, dob);
        args.putBoolean(KEY_FORCE_SELECT, forceSelect);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the activity lacks either interface, the cast throws and attaching fails with a
        // ClassCastException.
        try {
            listener = (Listener) activity;
            mListener = (FragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
            throw new ClassCastException(activity.toString() + " must implement NetworksNearByFragment.Listener");
        }
    }

    /**
     * Must be called before onActivityCreated to affect the current-school panel, because that
     * panel is filled only there.
     */
    public void setSchoolAndPreviousSchool(School currentSchool, School previousSchool) {
        mSchool = currentSchool;
        mPreviousSchool = previousSchool;
        mFromProfileActivity = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_networks_nearby, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            dobString = getArguments().getString(ARG_DOB, null);
            mForceSelect = getArguments().getBoolean(KEY_FORCE_SELECT, false);
        }
        initViews();
        // The current-school panel is shown only when a date of birth was passed; otherwise it and
        // the list title are hidden.
        showCurrentSchoolView(!TextUtils.isEmpty(dobString));
        // Created after initViews because networksListView must already be bound, and initViews
        // adds any header before the adapter is set here.
        networksAdapter = new NetworkListAdapter(getActivity());
        networksAdapter.setListener(this);

        networksListView.setAdapter(networksAdapter);
    }

    public void setSuggestedSchools(List<SuggestedSchool> schools) {
        suggestedSchools = schools;
    }

    public void setDoNotGoToMainFlow() {
        doNotGoBackToWholeFlow = true;
    }

    /**
     * Needs getView() to be non-null, so it runs from onActivityCreated after onCreateView has
     * inflated the layout.
     */
    private void initViews() {
        searchBtn = (ImageButton) getView().findViewById(R.id.btn_search);
        searchBtn.setOnClickListener(this);
        progressBar = (ProgressBar) getView().findViewById(R.id.progress_bar);
        searchNetworkBtn = (Button) getView().findViewById(R.id.btn_search_for_network);
        searchNetworkBtn.setOnClickListener(this);
        listContainer = (RelativeLayout) getView().findViewById(R.id.list_container);
        networksListView = (ListView) getView().findViewById(R.id.networks_listview);

        TextView textSuggestNetwork = (TextView) getView().findViewById(R.id.text_suggest_network);
        View emptyView = getView().findViewById(R.id.view_empty);
        // The list shows view_empty whenever the adapter has no rows.
        networksListView.setEmptyView(emptyView);
        backButton = (ImageButton) getView().findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        ViewUtil.setGone(true, textSuggestNetwork);

        // The birthday-check header exists only with a date of birth, so textCheckBirthday stays
        // null otherwise.
        if (dobString != null) {
            View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.view_suggestions_list_footer, null);
            textCheckBirthday = (TextView) headerView.findViewById(R.id.text_check_birthday);
            textCheckBirthday.setOnClickListener(this);
            TextView textSuggest = (TextView) headerView.findViewById(R.id.text_suggest_network);
            ViewUtil.setGone(true, textSuggest);
            networksListView.addHeaderView(headerView);
        }

        listTitle = (TextView) getView().findViewById(R.id.text_list_title);

        currentSchoolView = getView().findViewById(R.id.view_current_school);
        currentSchoolName = (TextView) getView().findViewById(R.id.text_school_name);
        currentSchoolLocation = (TextView) getView().findViewById(R.id.text_school_location);

        leaveOrRejoin = (TextView) getView().findViewById(R.id.text_leave_or_rejoin);
        leaveOrRejoin.setOnClickListener(this);
    }

    @Override
    public void didConfirm() {
        // Opens the system location settings. On return, onResume retries the lookup if the list
        // is still empty and no fallback has happened.
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @Override
    public void didCancel() {
        // Declining the location prompt falls straight back to network search.
        onLocationNotAvailable();
    }

    private void getNearbySchools() {

        boolean locationAvailable = MiscUtil.isLocationAvailableOrPrompt(getActivity(), this, promptLocationServicesEnable);

        // On the first call with location off, the flag is cleared and nothing else happens here.
        // The next step comes from this fragment's didConfirm or didCancel, since this fragment is
        // passed to the check as its listener, or from a later call, which then falls back.
        if (promptLocationServicesEnable && !locationAvailable) {
            promptLocationServicesEnable = false;
        } else {
            if (locationAvailable) {
                double[] latLong = MiscUtil.getCurrentLocation();
                // A position of exactly (0, 0) is treated as no fix yet.
                if (latLong[0] == 0.0 && latLong[1] == 0.0) {
                    if (retryCount < 5) {
                        retryCount++;

                        // Re-runs this whole method after 2000 ms, including the
                        // location-availability check.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                getNearbySchools();
                            }
                        }, 2000);

                    } else {
                        onLocationNotAvailable();
                    }

                } else {
                    NetworksNearbyRequest networksNearbyRequest = new NetworksNearbyRequest();
                    // The age for the level filter comes from the passed date of birth, else from
                    // the stored user's birthday.
                    if (dobString != null) {
                        networksNearbyRequest.setLevels(TimeUtil.getAge(dobString));
                    } else {
                        networksNearbyRequest.setLevels(TimeUtil.getAge(UserPrefs.getInstance().getUser().birthday));
                    }
                    networksNearbyRequest.latitude = latLong[0];
                    networksNearbyRequest.longitude = latLong[1];
                    ManagerFactory.getSharedContext().getNetworkCallManager().getNearbyNetworks(networksNearbyRequest, NetworksNearByFragment.SCHOOL_LEVELS.ALL, new JLResponseManagerListener<NetworksResponse>() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Skips the UI work when the fragment is no longer attached to an
                            // activity.
                            if (getActivity() != null) {
                                onLocationNotAvailable();
                            }
                        }

                        @Override
                        public void onResponse(NetworksResponse networksResponse) {
                            if (getActivity() != null) {
                                networksAdapter.add(networksResponse.networks);
                                if (suggestedSchools != null) {
                                    for (SuggestedSchool sschool : suggestedSchools) {
                                        School school = new School();
                                        // networkId must hold a decimal number; parseLong throws
                                        // NumberFormatException otherwise.
                                        school.id = Long.parseLong(sschool.networkId);
                                        school.schoolId = sschool.schoolId;
                                        school.name = sschool.name;
                                        school.city = sschool.city;
                                        school.state = sschool.state;
                                        school.levels = sschool.levels;
                                        school.locked = sschool.locked;
                                        networksAdapter.add(school);
                                    }
                                }
                                ViewUtil.setGone(true, progressBar, searchNetworkBtn);
                                ViewUtil.setGone(false, listContainer);
                                // An empty network list still triggers the fallback, even when
                                // suggested schools were added.
                                if (networksResponse.networks.size() == 0) {
                                    onLocationNotAvailable();
                                }
                            }
                        }

                        @Override
                        public NetworksResponse parseResponse(String response) {
                            // Converts the raw response body into a NetworksResponse.
                            return JottContextWrapper.readValue(response, NetworksResponse.class);
                        }
                    });
                }
            } else {
                onLocationNotAvailable();
            }
        }
    }

    /**
     * Shared fallback for location off, no fix after the retries, a failed request and an empty
     * result.
     */
    private void onLocationNotAvailable() {
        doNotTryOnResume = true;
        listener.didClickSearchNetwork();
        // Passes an empty list to the adapter as a no-results update, then reveals the list
        // container.
        networksAdapter.add(new ArrayList<School>());
        ViewUtil.setGone(true, progressBar, searchNetworkBtn);
        ViewUtil.setGone(false, listContainer);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetches only when the list is empty and no fallback has run. Otherwise, with a date of
        // birth, the list is shown and the progress bar and search button are hidden.
        if (networksAdapter.getCount() == 0 && !doNotTryOnResume)

            getNearbySchools();

        else if (dobString != null) {
            ViewUtil.setGone(true, progressBar, searchNetworkBtn);
            ViewUtil.setGone(false, listContainer);
        }
    }

    /**
     * Asks the host to carry out a leave in force-select mode, sending the same fragment_holder
     * with its own action_code. Does nothing when no interaction listener is attached.
     */
    private void mascotLeave() {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 14);
            bundle.putInt("action_code", 159);
            mListener.onFragmentInteraction(bundle);
        }
    }

    /**
     * Same as mascotLeave, but with the rejoin action_code.
     */
    private void mascotRejoin() {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 14);
            bundle.putInt("action_code", 160);
            mListener.onFragmentInteraction(bundle);
        }
    }

    @Override
    public void onClick(View v) {
        // Ignores every click until onAttach has set the host listener.
        if (listener != null) {
            if (v == backButton) {
                listener.onBackButtonPressed();

            } else if (v == textCheckBirthday) {
                listener.didClickCheckBirthday(this);

            } else if (v == searchBtn || v == searchNetworkBtn) {
                listener.didClickSearchNetwork();

            } else if (v == leaveOrRejoin) {
                // The action is chosen by comparing the label text, which
                // setCurrentOrPreviousSchool sets to either the leave or the rejoin string.
                if (leaveOrRejoin.getText().equals(getString(R.string.leave))) {
                    if (mForceSelect) {
                        mascotLeave();
                    } else {
                        listener.didClickLeaveSchool();
                    }
                } else if (leaveOrRejoin.getText().equals(getString(R.string.rejoin))) {
                    // The confirm message and the rejoined school both come from the stored
                    // previous school, not from mPreviousSchool.
                    DialogUtil.showCustomConfirmDialog(getString(R.string.rejoin_school_confirm_msg,
                            UserPrefs.getInstance().getPreviousUserSchool().name), getActivity(), new DialogUtil.ConfirmListener() {

                        @Override
                        public void didConfirm() {
                            if (mForceSelect) {
                                mascotRejoin();
                            } else {
                                listener.didClickRejoinSchool(UserPrefs.getInstance().getPreviousUserSchool());
                            }
                        }

                        @Override
                        public void didCancel() {
                        }
                    }, R.string.yes, R.string.no);
                }
            }
        }
    }

    /**
     * Sends the chosen school to the host as a serialized object and as its id string. The
     * action_code depends on mForceSelect, and profile_back_to_create mirrors
     * doNotGoBackToWholeFlow.
     */
    @Override
    public void onNetworkSelected(School school) {
        Log.d("newNetworkCall", "onNetworkSelected:" + mListener);
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 14);
            if (mForceSelect) {
                bundle.putInt("action_code", 157);
            } else {
                bundle.putInt("action_code", 140);
            }
            bundle.putSerializable("profile_update_school", school);
            bundle.putString("profile_update_school_id", Long.toString(school.id));
            if (doNotGoBackToWholeFlow) {
                bundle.putBoolean("profile_back_to_create", true);
            } else {
                bundle.putBoolean("profile_back_to_create", false);
            }
            mListener.onFragmentInteraction(bundle);
        }
    }

    /**
     * Chooses which school to show. With data from the profile, it checks mSchool, then
     * mPreviousSchool. Otherwise it checks the stored user's school, then the stored previous
     * school. A current school gets the leave label and a previous one gets rejoin; if neither
     * exists, the panel is hidden.
     */
    private void setCurrentOrPreviousSchool() {
        if (mFromProfileActivity) {
            // A schoolId of "0" or an empty one counts as having no current school. For example,
            // schoolId "0" falls through to the previous-school branch.
            if ((mSchool != null) && (!"0".equals(mSchool.schoolId)) && (!ViewUtil.isEmpty(mSchool.schoolId))) {
                School currentSchool = mSchool;
                currentSchoolName.setText(currentSchool.name);
                currentSchoolLocation.setText(currentSchool.city + ", " + currentSchool.state);
                leaveOrRejoin.setText(getString(R.string.leave));
                ViewUtil.setGone(false, listTitle);

            } else if ((mPreviousSchool != null) && (!ViewUtil.isEmpty(mPreviousSchool.schoolId))) {
                School previousSchool = mPreviousSchool;
                currentSchoolName.setText(previousSchool.name);
                currentSchoolLocation.setText(previousSchool.city + ", " + previousSchool.state);
                leaveOrRejoin.setText(getString(R.string.rejoin));
                ViewUtil.setGone(false, listTitle);

            } else {
                showCurrentSchoolView(false);
            }

        } else if ((!"0".equals(UserPrefs.getInstance().getUser().schoolId))
                && !TextUtil.isEmptyOrNull(UserPrefs.getInstance().getUser().schoolId)) {
            School currentSchool = UserPrefs.getInstance().getUserSchool();
            currentSchoolName.setText(currentSchool.name);
            currentSchoolLocation.setText(currentSchool.city + ", " + currentSchool.state);
            leaveOrRejoin.setText(getString(R.string.leave));
            ViewUtil.setGone(false, listTitle);

        } else if (!ViewUtil.isEmpty(UserPrefs.getInstance().getPreviousUserSchool().schoolId)) {
            School previousSchool = UserPrefs.getInstance().getPreviousUserSchool();
            currentSchoolName.setText(previousSchool.name);
            currentSchoolLocation.setText(previousSchool.city + ", " + previousSchool.state);
            leaveOrRejoin.setText(getString(R.string.rejoin));
            ViewUtil.setGone(false, listTitle);

        } else {
            showCurrentSchoolView(false);
        }
    }

    /**
     * True fills the panel through setCurrentOrPreviousSchool, which may itself call back here
     * with false; false hides both the panel and the list title.
     */
    private void showCurrentSchoolView(boolean show) {
        if (show) {
            setCurrentOrPreviousSchool();
        } else {
            ViewUtil.setGone(true, currentSchoolView, listTitle);
        }

    }

}
