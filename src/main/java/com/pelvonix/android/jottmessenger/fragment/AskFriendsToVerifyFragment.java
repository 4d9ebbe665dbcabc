/*
 * Shows a searchable list of people the user can ask for verification requests that carry the
 * user's school name. The list holds same-school Jott users who are not device contacts, followed
 * by device contacts. onAttach creates the adapter and requires the host activity to implement
 * Listener, and onActivityCreated wires the views, attaches that adapter and loads the
 * suggestions. A tapped row (through the adapter's askFriend callback) or the add-all button hands
 * users to askFriends. askFriends sends an invite for each non-Jott contact, or an MQTT
 * verification request for each Jott user not yet verified, fetching that user's data first when
 * no push token is known.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.AskFriendsToVerifyListAdapter;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.DeviceContactManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.db.UserVerificationManager;
import com.pelvonix.android.jottmessenger.model.DeviceContact;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.pelvonix.android.jottmessenger.model.response.UserDataResponse;
import com.pelvonix.android.jottmessenger.mqtt.MQTTUtil;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.MiscUtil;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.base.JLFragment;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;
import com.ixsatro.android.commonlibrary.views.JLClearableEditText;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own search-text watcher, row-action listener for the adapter and click handler for
 * the add-all button.
 */
public class AskFriendsToVerifyFragment extends JLFragment implements TextWatcher, AskFriendsToVerifyListAdapter.Listener, View.OnClickListener {

    /**
     * Built in onAttach, which runs before onActivityCreated hands it to the list view, so it is
     * never null when set as the list's adapter.
     */
    private AskFriendsToVerifyListAdapter askFriendsToVerifyListAdapter;
    private ListView usersList;
    private JLClearableEditText editSearchText;
    private CircleImageView profileImage;
    /**
     * One dialog is shared by every network call that askFriends starts, and it is shown only when
     * not already showing, so overlapping calls reuse it.
     */
    private Dialog progressDialog;
    private Button addAllButton;
    private Listener listener;

    public static AskFriendsToVerifyFragment newInstance() {
        AskFriendsToVerifyFragment fragment = new AskFriendsToVerifyFragment();
        return fragment;
    }

    public AskFriendsToVerifyFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_invite_friends, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The layout's contact-sync panel is not used on this screen, so it is hidden.
        View syncContactsContainer = getView().findViewById(R.id.view_sync_contacts);
        syncContactsContainer.setVisibility(View.GONE);
        TextView headerText = (TextView) getView().findViewById(R.id.text_msg_header);
        headerText.setText(getString(R.string.can_you_verify_i_go_to_format, UserPrefs.getInstance().getUserSchool().name));
        ((TextView) getView().findViewById(R.id.text_heading)).setText(getString(R.string.ask_friends));
        addAllButton = (Button) getView().findViewById(R.id.btn_add_all);
        // Age comes from the stored birthday, and at 18 or under the bulk button is hidden. For
        // example, age 18 hides it and age 19 shows it with its click handler attached.
        if (TimeUtil.getAge(UserPrefs.getInstance().getUser().birthday) <= 18) {
            addAllButton.setVisibility(View.GONE);
        } else {
            // Clearing the transformation method drops the button's default text transformation,
            // such as all caps, so the label appears as written.
            addAllButton.setTransformationMethod(null);
            addAllButton.setOnClickListener(this);
        }
        usersList = (ListView) getView().findViewById(R.id.list_invites);
        editSearchText = (JLClearableEditText) getView().findViewById(R.id.edit_search_text);
        profileImage = (CircleImageView) getView().findViewById(R.id.profile_img);
        progressDialog = DialogUtil.getProgressDialog(getActivity());
        // Relies on onAttach having already created the adapter.
        usersList.setAdapter(askFriendsToVerifyListAdapter);
        editSearchText.addTextChangedListener(this);
        String profUrl = UserPrefs.getInstance().getUser().profileImageUrl;
        // The profile photo is requested only when a URL is present, which leaves the default
        // image otherwise.
        if (ViewUtil.isNotEmpty(profUrl))
            ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(this, profUrl, profileImage);
        // Suggestions come from local managers and are set on the adapter synchronously, before
        // any search text is entered.
        getAskSuggestions();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        askFriendsToVerifyListAdapter = new AskFriendsToVerifyListAdapter(activity, this);
        try {
            // Fails at attach time with a readable message if the host activity does not implement
            // Listener.
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement AskFriendsToVerifyFragment.Listener");
        }
    }

    @Override
    public void onClick(View v) {
        if (v == addAllButton) {
            // Every row is marked selected first, and then the full suggestion list is sent.
            // Nothing is sent when the list is empty.
            askFriendsToVerifyListAdapter.setAllSelected();
            if (askFriendsToVerifyListAdapter.getSuggestions().size() > 0)
                askFriends(askFriendsToVerifyListAdapter.getSuggestions());
        }
    }

    /**
     * Builds the rows in a fixed order: same-school Jott users first, each labelled "On Jott" on
     * the object the manager returned, then one User wrapped around each device contact. For
     * example, 2 school users and 3 contacts give 5 rows, and only the first two carry the label.
     */
    private void getAskSuggestions() {
        ArrayList<User> suggestions = new ArrayList<User>();

        ArrayList<DeviceContact> deviceContacts = DeviceContactManager.getInstance().getDeviceContacts();
        ArrayList<User> usersFromMySchoolWhoAreNotDeviceContacts = UserManager.getInstance().getUsersFromMySchoolWhoAreNotDeviceContacts();
        int i = 0;
        for (i = 0; i < usersFromMySchoolWhoAreNotDeviceContacts.size(); i++) {
            User user = usersFromMySchoolWhoAreNotDeviceContacts.get(i);
            user.typeText = "On Jott";
            suggestions.add(user);
        }
        for (i = 0; i < deviceContacts.size(); i++) {
            User user = new User(deviceContacts.get(i));
            suggestions.add(user);
        }
        askFriendsToVerifyListAdapter.setSuggestions(suggestions);
    }

    /**
     * Handles each user independently and starts one network call or MQTT message per user, so a
     * list of n users can start up to n requests.
     */
    private void askFriends(List<User> users) {
        // Any dialog left showing from earlier calls is closed before this batch starts.
        if (progressDialog.isShowing()) progressDialog.dismiss();
        for (int i = 0; i < users.size(); i++) {
            User user = users.get(i);
            // A non-Jott contact is rebuilt as a single-entry DeviceContact list for the invite
            // call.
            if (user.notAJottUser) {
                // Non-Jott contacts get an invite instead of a verification request
                ArrayList<DeviceContact> contacts = new ArrayList<>();
                DeviceContact deviceContact = new DeviceContact();
                deviceContact.recordId = user.recordId;
                deviceContact.name = user.name;
                // Phones take priority: when phones exist, emails are not copied. When neither
                // exists, the contact goes out with only its record id and name.
                if (user.phones != null && user.phones.size() > 0) {
                    deviceContact.phones = user.phones;
                } else if (user.emails != null && user.emails.size() > 0) {
                    deviceContact.emails = user.emails;
                }
                contacts.add(deviceContact);
                if (!progressDialog.isShowing()) progressDialog.show();
                // Each invite goes out as its own request with the type string "confirm", passing
                // the shared dialog to the call.
                ManagerFactory.getSharedContext().getNetworkCallManager().inviteContacts(progressDialog, contacts, "confirm", new JLResponseManagerListener<SimpleStatusResponse>() {
                    @Override
                    public void onResponse(SimpleStatusResponse data) {

                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }

                    @Override
                    public SimpleStatusResponse parseResponse(String responseString) {
                        return null;
                    }
                });
            } else {
                // Users this device has already verified are skipped, so no request goes to them.
                if (!UserVerificationManager.getInstance().didIVerifyUser(user.userId)) {
                    if (!ViewUtil.isEmpty(user.pushToken)) {
                        // The user is recorded as requested, with 0 passed as the second argument,
                        // before the request is published with the cached push token and blockedBy
                        // value.
                        UserVerificationManager.getInstance().setIRequestedUser(user.userId, 0);
                        MQTTUtil.sendVerificationRequest(user.userId, UserPrefs.getInstance().getUserSchool().name, user.pushToken, user.blockedBy);
                    } else {
                        // No push token known yet: fetch the user's data first, then send the request
                        if (!progressDialog.isShowing())
                            progressDialog.show();
                        // Without a cached token, the user's data is fetched first. On success it
                        // is saved, and the request uses the fetched user id, token and blockedBy
                        // instead of the list entry's values.
                        ManagerFactory.getSharedContext().getNetworkCallManager().getUserData(progressDialog, user.userId, new JLResponseManagerListener<UserDataResponse>() {
                            @Override
                            public void onResponse(UserDataResponse success) {
                                Log.d("newNetworkCall", "getUserData Response:");
                                MiscUtil.saveUserData(success);
                                UserVerificationManager.getInstance().setIRequestedUser(success.user.userId, 0);
                                MQTTUtil.sendVerificationRequest(success.user.userId, UserPrefs.getInstance().getUserSchool().name, success.user.pushToken, success.user.blockedBy);
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On failure only a log line is written, so no request is recorded
                                // or sent for that user.
                                Log.d("newNetworkCall", "getUserData Error Response:" + error.toString());
                            }

                            @Override
                            public UserDataResponse parseResponse(String responseString) {
                                // The raw response is mapped into UserDataResponse, and onResponse
                                // reads its nested user.
                                return JottContextWrapper.readValue(responseString, UserDataResponse.class);
                            }
                        });
                    }

                }
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The full current text, including an empty string after clearing, is passed to the
        // adapter as its filter word on every edit.
        String searchWord = s.toString();
        askFriendsToVerifyListAdapter.setSearchWord(searchWord);
    }

    @Override
    public void askFriend(User user) {
        List<User> users = new ArrayList<>();
        users.add(user);
        askFriends(users);
    }

    /**
     * Must be implemented by the host activity, as enforced by the cast in onAttach.
     */
    public interface Listener {
        public void didClickAskFriendsToVerifyDone();
    }
}
