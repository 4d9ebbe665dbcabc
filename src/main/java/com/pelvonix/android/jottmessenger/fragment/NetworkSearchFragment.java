/*
 * Lets the user pick a country and a region, then type a school name to search the server for
 * matching networks. It also shows the user's current or previous school with a Leave or Rejoin
 * action. initViews loads the supported countries from DefaultPrefs and selects one.
 * didSelectCountry resets the region, clears the search text and asks the server for that
 * country's regions through getRegions. Typing at least three non-blank characters calls
 * searchSchools. That checks that both a country and a region are set, then searchNetwork sends
 * the name, region code and age-based levels, and the response decides whether the results list,
 * the empty view or the skip footer is visible. The country and state fields are shared by every
 * step, and dobString decides whether the current-school view appears. The chosen network,
 * birthday checks, suggestions and leave/rejoin actions are passed to the host activity through
 * Listener.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.NetworkListAdapter;
import com.pelvonix.android.jottmessenger.adapter.SelectableCountryListAdapter;
import com.pelvonix.android.jottmessenger.adapter.SelectableRegionListAdapter;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.model.Country;
import com.pelvonix.android.jottmessenger.model.Region;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.model.request.NetworkSearchRequest;
import com.pelvonix.android.jottmessenger.model.response.NetworksResponse;
import com.pelvonix.android.jottmessenger.model.response.SupportedRegionsResponse;
import com.pelvonix.android.jottmessenger.util.DefaultPrefs;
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

import org.droidparts.util.L;

/**
 * Acts as the click listener, the region, country and network adapter listener, and the text
 * watcher for the search field, so all user input comes back to this one object.
 */
public class NetworkSearchFragment extends JLFragment implements View.OnClickListener,
        SelectableRegionListAdapter.Listener, SelectableCountryListAdapter.Listener,
        NetworkListAdapter.Listener, TextWatcher {

    /** Bundle Keys */
    private static final String ARG_DOB = "argDob";

    /** Objects */
    private ImageButton backButton;

    private RelativeLayout stateContainer;
    private RelativeLayout countryContainer;
    private TextView stateLabel;
    private TextView stateTextDefault;
    private TextView stateText;
    private ListView statesListView;
    private TextView countryTextDefault;
    private TextView countryText;
    private ListView countriesListView;
    private EditText searchET;
    private ProgressBar progressBar;
    private TextView listTitle;
    private ListView networksListView;
    private View emptyView;
    /**
     * A view from the fragment's own layout (view_skip). It is separate from the footer inflated
     * in initViews and added to the networks list.
     */
    private View footerView;

    /**
     * textCheckBirthday and suggestNetwork come from the list footer, while the fields ending in 1
     * come from the fragment layout. onClick treats each pair the same way.
     */
    private TextView textCheckBirthday;
    private TextView suggestNetwork;
    private TextView textCheckBirthday1;
    private TextView suggestNetwork1;


    private Listener listener;
    private NetworkListAdapter networksAdapter;
    private SelectableRegionListAdapter statesAdapter;
    private SelectableCountryListAdapter countriesAdapter;
    /**
     * Replaced in initViews by the supported countries read from DefaultPrefs.
     */
    private List<Country> countries = new ArrayList<>();
    /**
     * Kept from onCreateView so initViews can inflate the list footer.
     */
    private LayoutInflater inflater;

    //Store selected state and country
    private Region state;
    /**
     * The current selections. state is reset to null every time a country is selected, and both
     * must be set before a search or a suggestion is sent.
     */
    private Country country;

    //Dialogs
    private Dialog progressDialog;

    /*
      Current School Views
     */
    private View currentSchoolView;
    private TextView currentSchoolName;
    private TextView currentSchoolLocation;
    private TextView leaveOrRejoin;

    /**
     * Stays null when newInstance received no dob. A non-null value hides the current-school view
     * and is used to compute the age sent with searches.
     */
    private String dobString = null;


    /**
     * Hides the soft keyboard shortly after the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (searchET != null) {
            searchET.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The runnable fires 100 ms later, when the fragment may already have been
                    // detached; without this check getActivity() would be null.
                    if (getActivity() != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
                    }
                }
            }, 100);
        }
    }

    /*************************************************************************************************
     * Initializations
     *************************************************************************************************/
    public static NetworkSearchFragment newInstance(String dob) {
        // The dob string goes into the arguments under ARG_DOB and is read back in
        // onActivityCreated.
        NetworkSearchFragment fragment = new NetworkSearchFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_DOB, dob);
        fragment.setArguments(bundle);
        return fragment;
    }

    public NetworkSearchFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored so initViews can inflate the footer layout later.
        this.inflater = inflater;
        return inflater.inflate(R.layout.fragment_network_search, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The hosting activity must implement Listener; otherwise attaching fails with a
            // descriptive ClassCastException.
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() +
                    " must implement NetworkSearchFragment.Listener");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments() != null) {
            // Stays null when the argument is absent.
            dobString = getArguments().getString(ARG_DOB, null);
        }

        // Must run before showCurrentSchoolView, which uses the current-school views that
        // initViews finds.
        initViews();

        //show the current school view only when no dob was passed
        showCurrentSchoolView(dobString != null ? false : true);

    }

    private void initViews() {
        // Created once here. getRegions shows it and passes it to the network call manager with
        // each regions request.
        progressDialog = DialogUtil.getProgressDialog(getActivity());
        stateTextDefault = (TextView) getView().findViewById(R.id.text_state_default);
        stateText = (TextView) getView().findViewById(R.id.text_state);
        stateContainer = (RelativeLayout) getView().findViewById(R.id.state_container);
        stateLabel = (TextView) getView().findViewById(R.id.state_label);
        statesListView = (ListView) getView().findViewById(R.id.states_listview);
        countryTextDefault = (TextView) getView().findViewById(R.id.text_country_default);
        countryText = (TextView) getView().findViewById(R.id.text_country);
        countryContainer = (RelativeLayout) getView().findViewById(R.id.country_container);
        countriesListView = (ListView) getView().findViewById(R.id.countries_listview);
        searchET = (EditText) getView().findViewById(R.id.search_et);
        progressBar = (ProgressBar) getView().findViewById(R.id.progress_bar);
        listTitle = (TextView) getView().findViewById(R.id.text_list_title);
        networksListView = (ListView) getView().findViewById(R.id.networks_listview);
        emptyView = getView().findViewById(R.id.view_empty);
        footerView = getView().findViewById(R.id.view_skip);
        // The same ids also exist in the footer layout. Here they are found in the fragment's own
        // view; the footer copies are found on the inflated footer below.
        textCheckBirthday1 = (TextView) getView().findViewById(R.id.text_check_birthday);
        suggestNetwork1 = (TextView) getView().findViewById(R.id.text_suggest_network);

        networksAdapter = new NetworkListAdapter(getActivity());
        statesAdapter = new SelectableRegionListAdapter(getActivity(), this);

        //footer
        View footer = inflater.inflate(R.layout.view_suggestions_list_footer, null);
        //text_check_birthday
         textCheckBirthday = (TextView) footer.findViewById(R.id.text_check_birthday);
        textCheckBirthday.setOnClickListener(this);
        textCheckBirthday1.setOnClickListener(this);
        //text_suggest_network
         suggestNetwork = (TextView) footer.findViewById(R.id.text_suggest_network);

        backButton = (ImageButton) getView().findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        stateContainer.setOnClickListener(this);

        // Returning true consumes the touch, so the search field cannot be used until a country
        // and a region are chosen. Because of ||, checkRegionEmpty runs only when a country is
        // set, and each check shows its own error hint and list.
        searchET.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return checkCountryEmpty() || checkRegionEmpty();
            }
        });

        // Registered before didSelectCountry is first called below, so clearing the text there
        // already triggers onTextChanged.
        searchET.addTextChangedListener(this);

        networksAdapter.setListener(this);

        networksListView.setAdapter(networksAdapter);
        statesListView.setAdapter(statesAdapter);

        // The footer holds the check-birthday and suggest-network links shown at the end of the
        // results.
        networksListView.addFooterView(footer);

        // Starting state: results list, both footers and the check-birthday links hidden, and the
        // empty view shown.
        ViewUtil.setGone(true, textCheckBirthday, textCheckBirthday1, networksListView, footerView);
        ViewUtil.setGone(false, emptyView);

        suggestNetwork.setOnClickListener(this);
        suggestNetwork1.setOnClickListener(this);

        //Current User School View
        currentSchoolView = getView().findViewById(R.id.view_current_school);
        // These views are filled by setCurrentOrPreviousSchool and toggled by
        // showCurrentSchoolView.
        currentSchoolName = (TextView) getView().findViewById(R.id.text_school_name);
        currentSchoolLocation = (TextView) getView().findViewById(R.id.text_school_location);
        leaveOrRejoin = (TextView) getView().findViewById(R.id.text_leave_or_rejoin);
        leaveOrRejoin.setOnClickListener(this);

        DefaultPrefs defaultPrefs = DefaultPrefs.getInstance();
        countries = defaultPrefs.getAllSupportedCountries();
        // With several countries, the country row becomes clickable and the default is the
        // supported country matching the device's country code. With a single country it is
        // selected directly, and the row gets no click listener.
        if (countries.size() > 1) {
            countryContainer.setOnClickListener(this);
            countriesAdapter = new SelectableCountryListAdapter(getActivity(), countries, this);
            // didSelectCountry also clears the search text and starts the regions request for this
            // country.
            didSelectCountry(defaultPrefs.getSupportedCountryWithCode(MiscUtil.getCountryCode()));
            countriesListView.setAdapter(countriesAdapter);
        } else {
            didSelectCountry(countries.get(0));
        }

        if (state != null) {
            didSelectRegion(state);
        }
    }

    /*************************************************************************************************
     * Click listeners
     *************************************************************************************************/
    @Override
    public void onClick(View v) {

        if (v == backButton) {
            if (listener != null) {
                listener.onBackButtonPressed();
            }
        } else if (v == countryContainer) {
            // Opening the country list closes the state list, so at most one picker is visible at
            // a time.
            ViewUtil.setGone(false, countriesListView);
            ViewUtil.setGone(true, statesListView);
            searchET.clearFocus();
        } else if (v == stateContainer) {
            // The state list opens only once a country is chosen. Otherwise checkCountryEmpty
            // shows its error and the country list instead.
            if (!checkCountryEmpty()) {
                ViewUtil.setGone(false, statesListView);
                ViewUtil.setGone(true, countriesListView);
                searchET.clearFocus();
            }
        } else if (v == textCheckBirthday || v == textCheckBirthday1) {
            L.i("clicking textCheckBday");
            listener.didClickCheckBirthday(this);
        } else if (v == suggestNetwork || v == suggestNetwork1) {
            L.d("clicking");
            // A suggestion needs both a country and a region. Without them the click is only
            // logged.
            if (country != null && state != null) {
                listener.didSelectSuggestNetwork(country, state, searchET.getText().toString().trim());
            } else {
                L.i((country == null) ? "country == null" : "state == null");
                L.i((state == null) ? "state == null" : "state not null");
            }
        } else if (v == leaveOrRejoin) {
            if (leaveOrRejoin != null && leaveOrRejoin.getText() != null) {
                // The action is chosen by comparing the button text with the Leave and Rejoin
                // strings that setCurrentOrPreviousSchool wrote into it.
                if (leaveOrRejoin.getText().equals(MiscUtil.loadString(R.string.leave))) {
                    listener.didClickLeaveSchool();
                } else if (leaveOrRejoin.getText().equals(MiscUtil.loadString(R.string.rejoin))){
                    // The previous school is read from UserPrefs once for the dialog message and
                    // again when the user confirms.
                    DialogUtil.showCustomConfirmDialog(getString(R.string.rejoin_school_confirm_msg, UserPrefs.getInstance().getPreviousUserSchool().name),
                            getActivity(), new DialogUtil.ConfirmListener() {
                                @Override
                                public void didConfirm() {
                                    listener.didClickRejoinSchool(UserPrefs.getInstance().getPreviousUserSchool());
                                }

                                @Override
                                public void didCancel() {

                                }
                            }, R.string.yes, R.string.no);
                }
            }
        }
    }

    /*************************************************************************************************
     * List Responses
     *************************************************************************************************/
    @Override
    public void didSelectCountry(Country selectedCountry) {
        // Choosing a country closes its list, clears any region selection and earlier results, and
        // shows the chosen name in place of the default hint.
        ViewUtil.setGone(true, countriesListView);

        country = selectedCountry;
        if (statesAdapter != null) {
            statesAdapter.clearSelection();
        }
        networksAdapter.clear();
        ViewUtil.setGone(true, countryTextDefault);
        ViewUtil.setGone(false, countryText);
        countryText.setText(selectedCountry.name);
        // Clearing the text calls onTextChanged with an empty string, which resets the list views
        // and the current-school view.
        searchET.setText("");
        state = null;
        // Regions are always refetched, so the state list matches the new country.
        getRegions();
    }

    @Override
    public void didSelectRegion(Region selectedRegion) {
        // Choosing a region closes the list, clears earlier results and shows the region name.
        ViewUtil.setGone(true, statesListView);
        networksAdapter.clear();
        state = selectedRegion;
        stateTextDefault.setVisibility(View.GONE);
        stateText.setVisibility(View.VISIBLE);
        stateText.setText(state.name);

        //Search schools if needed
        if (searchET.getText().toString().trim().length() >= 3)
            searchSchools(searchET.getText().toString().trim());
    }

    /**
     * Passes the tapped network straight to the host activity.
     */
    @Override
    public void onNetworkSelected(School network) {
        if (listener != null) {
            listener.didSelectNetwork(network);
        }
    }

    /*************************************************************************************************
     * Server calls
     *************************************************************************************************/
    private void getRegions() {
        // The dialog is shown before the request starts and is passed to the call manager with it.
        progressDialog.show();
        ManagerFactory.getSharedContext().getNetworkCallManager().
                getSupportedRegions(progressDialog, country.countryCode,
                        new JLResponseManagerListener<SupportedRegionsResponse>() {
                    @Override
                    public void onResponse(SupportedRegionsResponse success) {
                        // Regions from the response go into the states adapter, and the label
                        // takes the text the server sends. A failed request leaves both as they
                        // were.
                        statesAdapter.addSupportedRegionsResponse(success);
                        stateLabel.setText(success.text);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }

                    @Override
                    public SupportedRegionsResponse parseResponse(String responseString) {
                        return JottContextWrapper.readValue(responseString, SupportedRegionsResponse.class);
                    }
                });
    }


    /*************************************************************************************************
     * Text Watcher Methods
     *************************************************************************************************/
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The trimmed length decides the action. For example, " ab " trims to length 2 and does
        // nothing, so earlier results stay; "abc" searches; an empty or blank field resets the
        // views.
        String text = s.toString().trim();
        if (text.length() >= 3) {
            //TODO display it
            searchSchools(text);
        } else if (text.length() == 0) {
            progressBar.setVisibility(View.GONE);
            // Passes the adapter an empty list, then shows the empty view in place of the results
            // and the skip footer.
            networksAdapter.add(new ArrayList<School>());
            networksListView.setVisibility(View.GONE);
            ViewUtil.setGone(true, footerView);
            emptyView.setVisibility(View.VISIBLE);
            showCurrentSchoolView(dobString != null ? false : true);

        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Sets an error hint and opens the country list when no country is chosen; when one is chosen,
     * it hides the list. Returns whether the country is missing.
     */
    private boolean checkCountryEmpty() {
        boolean empty = false;
        if (country == null) {
            countryTextDefault.setError("Select a country");
            empty = true;
        }
        ViewUtil.setGone(!empty, countriesListView);
        return empty;
    }

    /*
        Checks if state is empty
        if it is, shows an error hint and the states list
     */
    private boolean checkRegionEmpty() {
        // The hint is the first loaded region's name, or "Select a state" while the list is empty.
        // The states list is shown only while no region is chosen.
        boolean empty = false;
        if (state == null) {
            stateTextDefault.setError(statesAdapter.getCount() > 0 ? statesAdapter.getItem(0).name : "Select a state");
            empty = true;
        }
        ViewUtil.setGone(!empty, statesListView);
        return empty;
    }

    /*************************************************************************************************
     * Get Networks
     *************************************************************************************************/
    private void searchSchools(String name) {
        // Because of &&, the region is checked only once a country is set. While a search runs,
        // the current-school view is hidden and only the progress bar is visible.
        if (!checkCountryEmpty() && !checkRegionEmpty()) {
            showCurrentSchoolView(false);
            progressBar.setVisibility(View.VISIBLE);
            networksListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            footerView.setVisibility(View.GONE);
            searchNetwork(name);
        }
    }

    private void searchNetwork(String name) {
        NetworkSearchRequest request = new NetworkSearchRequest();
        request.name = name;
        // Sends an empty region code when no region is set.
        request.state = (state != null) ? state.code : "";
        // The levels come from the age computed from dobString, which is null when no dob was
        // given.
        request.setLevels(TimeUtil.getAge(dobString));
        ManagerFactory.getSharedContext().getNetworkCallManager().searchNetworks(request, new JLResponseManagerListener<NetworksResponse>() {
            @Override
            public void onResponse(NetworksResponse success) {
                Log.d("newNetworkCall", "success");
                progressBar.setVisibility(View.GONE);
                // Both zero-result branches give the same views: the skip footer is shown and the
                // results list stays hidden. Any results show the list instead.
                networksAdapter.add(success.networks);
                if (dobString != null && success.networks.size() == 0) {
                    Log.d("newNetworkCall", "success with dob , but no school");
                    emptyView.setVisibility(View.GONE);
                    footerView.setVisibility(View.VISIBLE);
                } else if (success.networks.size() == 0 ){
                    Log.d("newNetworkCall", "success with no school");
                    emptyView.setVisibility(View.GONE);
                    footerView.setVisibility(View.VISIBLE);
                } else {
                    Log.d("newNetworkCall", "success with dob , and school");
                    emptyView.setVisibility(View.GONE);
                    footerView.setVisibility(View.GONE);
                    networksListView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("newNetworkCall", "fail");
                //TODO error situation
                networksAdapter.add(new ArrayList<School>());
                progressBar.setVisibility(View.GONE);
                networksListView.setVisibility(View.GONE);
                footerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            }

            @Override
            public NetworksResponse parseResponse(String responseString) {
                return JottContextWrapper.readValue(responseString, NetworksResponse.class);
            }
        });
    }

    /*************************************************************************************************
     * Current or previous school methods
     *************************************************************************************************/
    private void setCurrentOrPreviousSchool() {
        //if user already belongs to a school
        if (!TextUtil.isEmptyOrNull(UserPrefs.getInstance().getUser().schoolId) &&
                !UserPrefs.getInstance().getUser().schoolId.equals("0")) {
            //set current school name
            School userSchool = UserPrefs.getInstance().getUserSchool();
            // A current school exists when the user's schoolId is non-empty and not "0". It takes
            // priority and the button reads Leave. Otherwise a stored previous school with a
            // non-empty schoolId is shown with Rejoin.
            currentSchoolName.setText(userSchool.name);
            //set current school location
            currentSchoolLocation.setText(userSchool.city + ", " + userSchool.state);
            //set button text as LEAVE
            leaveOrRejoin.setText(getString(R.string.leave));
            //if user had a previous school and it is stored in memory
        } else if (!ViewUtil.isEmpty(UserPrefs.getInstance().getPreviousUserSchool().schoolId)) {
            //set previous school name
            School prevSchool = UserPrefs.getInstance().getPreviousUserSchool();
            currentSchoolName.setText(prevSchool.name);
            //set previous school location
            currentSchoolLocation.setText(prevSchool.city + ", " + prevSchool.state);
            //set button text as REJOIN
            leaveOrRejoin.setText(getString(R.string.rejoin));
            //nothing to show.
        } else {
            // With neither a current nor a previous school, the view is hidden again even though
            // showCurrentSchoolView(true) had just shown it.
            showCurrentSchoolView(false);
        }
    }

    /*
        show or hide current school view
     */
    private void showCurrentSchoolView(boolean show) {
        // Showing the view also refills it, so the school and the Leave/Rejoin text reflect
        // UserPrefs at that moment.
        if (show) {
            ViewUtil.setGone(false, currentSchoolView);
            setCurrentOrPreviousSchool();
        } else {
            ViewUtil.setGone(true, currentSchoolView);
        }
    }


    /*************************************************************************************************
     * Listener
     *************************************************************************************************/
    public interface Listener {
        /**
         * Implemented by the host activity. The fragment calls these methods for back presses,
         * chosen networks, birthday checks, network suggestions and leave or rejoin actions.
         */
        void onBackButtonPressed();
        void didSelectNetwork(School network);
        void didClickCheckBirthday(Fragment fragment);
        void didSelectSuggestNetwork(Country country, Region region, String text);
        void didClickRejoinSchool(School school);
        void didClickLeaveSchool();
    }
}
