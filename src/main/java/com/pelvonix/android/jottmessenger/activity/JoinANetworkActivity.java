/*
 * Lets the user join a school network, optionally after first asking whether they are a student,
 * then sends the choice to the server and moves on to the chat screen. When the intent extra is
 * true the confirmation view is shown first; otherwise, or after the student button, the
 * nearby-networks fragment is added to the container, and a search fragment can be pushed over it
 * on the back stack. Picking a school sends a user update carrying the new school id; on success
 * the returned user and the school are saved locally, then the locally known user ids for that
 * school are uploaded and any new users returned are stored. A null school, the not-a-student
 * button, and every request outcome end in goToChatActivity, which also finishes this activity.
 */
package com.pelvonix.android.jottmessenger.activity;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.api.Querist;
import com.pelvonix.android.jottmessenger.api.callback.Callback;
import com.pelvonix.android.jottmessenger.api.callback.DefaultCallback;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.fragment.NetworkSearchFragment;
import com.pelvonix.android.jottmessenger.fragment.NetworksNearByFragment;
import com.pelvonix.android.jottmessenger.model.Country;
import com.pelvonix.android.jottmessenger.model.Region;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.request.UpdateSchoolDirectoryRequest;
import com.pelvonix.android.jottmessenger.model.request.UserUpdateRequest;
import com.pelvonix.android.jottmessenger.model.response.ErrorMessageResponse;
import com.pelvonix.android.jottmessenger.model.response.LoginResponse;
import com.pelvonix.android.jottmessenger.model.response.SchoolDirectoryResponse;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;

public class JoinANetworkActivity extends JottActivity implements View.OnClickListener,
        NetworksNearByFragment.Listener, NetworkSearchFragment.Listener{

    /**
     * Read with a default of false in initViews, so an intent built without this extra skips the
     * student question.
     */
    private static final String EXTRA_STUDENT_CONFIRMATION = "extraStudentConfirmation";

    private View studentConfirmationView;
    private Button notStudentBtn;
    private Button studentBtn;
    private View fragmentContainer;

    private FragmentTransaction fragmentTransaction;
    private Dialog progressDialog;

    /**
     * Passing true makes the screen ask whether the user is a student before listing networks.
     */
    public static Intent getIntent(Context context, boolean studentConfirmation){
        Intent joinANetworkIntent = new Intent(context, JoinANetworkActivity.class);
        joinANetworkIntent.putExtra(EXTRA_STUDENT_CONFIRMATION, studentConfirmation);
        return joinANetworkIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join_a_network);
        initViews();
    }

    /**
     * The progress dialog is created here once and shared by both requests started from
     * didSelectNetwork.
     */
    private void initViews(){

        progressDialog = DialogUtil.getProgressDialog(this);

        studentConfirmationView = findViewById(R.id.view_student_confirmation);
        fragmentContainer = findViewById(R.id.fragment_container);

        if(getIntent().getBooleanExtra(EXTRA_STUDENT_CONFIRMATION, false)){
            studentConfirmationView.setVisibility(View.VISIBLE);
            fragmentContainer.setVisibility(View.GONE);

            // The buttons are only looked up in this branch, so they stay null otherwise; onClick
            // compares by reference, and a null field never matches the clicked view.
            notStudentBtn = (Button) findViewById(R.id.btn_not_student);
            notStudentBtn.setOnClickListener(this);

            studentBtn = (Button) findViewById(R.id.btn_student);
            studentBtn.setOnClickListener(this);
        }

        else {
            initNetworksNearbyView();
        }
    }

    @Override
    public void onClick(View v) {
        if(v == notStudentBtn){
            goToChatActivity();
        }

        else if(v == studentBtn){
            initNetworksNearbyView();
        }
    }

    /**
     * Reached both from initViews and from the student button, so the confirmation view is hidden
     * here in both cases.
     */
    private void initNetworksNearbyView(){
        studentConfirmationView.setVisibility(View.GONE);
        fragmentContainer.setVisibility(View.VISIBLE);

        // If a fragment is already in the container, for example one the fragment manager restored
        // after recreation, adding another would stack a second list on top of it.
        if(getFragmentManager().findFragmentById(R.id.fragment_container) != null){
            return;
        }

        fragmentTransaction = getFragmentManager().beginTransaction();

        NetworksNearByFragment networksNearByFragment =
                new NetworksNearByFragment();

        fragmentTransaction.add(R.id.fragment_container, networksNearByFragment);
        fragmentTransaction.commit();
    }

    /**
     * finish() removes this screen, so going back from the chat does not return here.
     */
    private void goToChatActivity(){
        Intent chatActivityIntent = NewChatActivity.getIntent(JoinANetworkActivity.this, true);
        startActivity(chatActivityIntent);
        finish();
    }

    @Override
    public void didSelectNetwork(final School school) {

        // A null school means no network was chosen, so the user goes straight to chat without any
        // request.
        if(school != null) {
            // The dialog stays open across both requests and is dismissed only in their failure or
            // final success callbacks.
            progressDialog.show();

            // Profile fields are filled from the stored user so the request carries them alongside
            // the new school id.
            UserUpdateRequest userUpdateRequest = new UserUpdateRequest();
            User user = UserPrefs.getInstance().getUser();
            userUpdateRequest.name = user.name;
            userUpdateRequest.gender = user.gender;
            userUpdateRequest.status = user.status;
            userUpdateRequest.schoolId = school.schoolId;
            Querist.userUpdate(userUpdateRequest, new DefaultCallback<LoginResponse>(this) {
                @Override
                public void onSuccess(LoginResponse success) {
                    super.onSuccess(success);
                    // The user and school are saved before the directory request starts, so they
                    // stay stored even if that second request fails.
                    UserPrefs.getInstance().saveUser(success.user);
                    UserPrefs.getInstance().saveUserSchool(school);
                    updateSchoolDirectory(school);
                }

                @Override
                public void onFailure(ErrorMessageResponse errorResponse) {
                    super.onFailure(errorResponse);
                    progressDialog.dismiss();
                    goToChatActivity();
                }
            });
        }
        else {
            goToChatActivity();
        }
    }

    /**
     * Sends the ids already stored locally for this school; the users in the response's newUsers
     * are merged into local storage with insertOrUpdate before moving on.
     */
    private void updateSchoolDirectory(School school){
        UpdateSchoolDirectoryRequest updateSchoolDirectoryRequest = new UpdateSchoolDirectoryRequest();
        updateSchoolDirectoryRequest.schoolId = school.schoolId;
        updateSchoolDirectoryRequest.userIds = UserManager.getInstance().getUserIdsFromASchool(school.schoolId);
        Querist.updateSchoolDirectory(updateSchoolDirectoryRequest, new Callback<SchoolDirectoryResponse>() {
            @Override
            public void onSuccess(SchoolDirectoryResponse success) {
                progressDialog.dismiss();
                UserManager.getInstance().insertOrUpdate(success.newUsers);
                goToChatActivity();
            }

            @Override
            public void onFailure(ErrorMessageResponse errorResponse) {
                progressDialog.dismiss();
                goToChatActivity();
            }
        });
    }

    @Override
    public void didSelectNetwork(String networkId) {
        // this is not being used in this activity
    }

    /**
     * The fragment's back button goes through normal back handling, which pops the search fragment
     * off the back stack when one is shown.
     */
    @Override
    public void onBackButtonPressed() {
        onBackPressed();
    }

    @Override
    protected void doLogout() {
        // empty
    }

    /**
     * Replaces the nearby list with the search fragment; addToBackStack(null) lets back restore
     * the list, and the four animations are for enter, exit, pop enter and pop exit.
     */
    @Override
    public void didClickSearchNetwork() {
        fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.slide_in_right,
                R.animator.slide_out_left, R.animator.slide_in_left, R.animator.slide_out_right);

        NetworkSearchFragment networkSearchFragment =
                NetworkSearchFragment.newInstance("05/25/1999");

        // Flushes earlier commits, such as the nearby fragment's add, before this replace is
        // queued.
        getFragmentManager().executePendingTransactions();
        fragmentTransaction.replace(R.id.fragment_container, networkSearchFragment)
                .addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void didClickCheckBirthday(Fragment fragment) {

    }

    @Override
    public void didClickLeaveSchool() {

    }

    @Override
    public void didSelectSuggestNetwork(Country selectedCountry, Region selectedRegion, String suggetedName) {

    }

    @Override
    public void didClickRejoinSchool(School school) {

    }
}
