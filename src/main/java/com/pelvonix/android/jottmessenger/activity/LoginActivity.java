/*
 * Runs the login and sign-up flow as a stack of fragments in one container, with a Mode value
 * naming the current screen. Fragment callbacks land here. They store what the user entered in
 * Icepick-saved fields and call showFragment, which records the mode, builds a transaction and,
 * except for home, replaces the container and pushes a back-stack entry named by the screen's tag.
 * onBackStackChanged maps the top entry's tag back to a mode and styles the top bar through
 * setTopNavBarMode. A successful login writes the response into local managers and preferences,
 * may refresh a locked school's directory, and then opens the chat activity and finishes.
 */
package com.pelvonix.android.jottmessenger.activity;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.api.callback.DefaultCallback;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.ChatManager;
import com.pelvonix.android.jottmessenger.db.GroupManager;
import com.pelvonix.android.jottmessenger.db.ProfileMediaManager;
import com.pelvonix.android.jottmessenger.db.SchoolManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.db.UserVerificationManager;
import com.pelvonix.android.jottmessenger.fragment.AreYouStudentFragment;
import com.pelvonix.android.jottmessenger.fragment.CapturePhotoFragment;
import com.pelvonix.android.jottmessenger.fragment.CreateProfileFragment;
import com.pelvonix.android.jottmessenger.fragment.ForgotPasswordFragment;
import com.pelvonix.android.jottmessenger.fragment.HomeFragment;
import com.pelvonix.android.jottmessenger.fragment.IGSignInFragment;
import com.pelvonix.android.jottmessenger.fragment.LoginFragment;
import com.pelvonix.android.jottmessenger.fragment.NetworkSearchFragment;
import com.pelvonix.android.jottmessenger.fragment.NetworksNearByFragment;
import com.pelvonix.android.jottmessenger.fragment.PhoneEmailVerificationFragment;
import com.pelvonix.android.jottmessenger.fragment.SignUpDOBFragment;
import com.pelvonix.android.jottmessenger.fragment.SignUpEmailOrPhoneFragment;
import com.pelvonix.android.jottmessenger.fragment.SuggestSchoolFragment;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.model.APIError;
import com.pelvonix.android.jottmessenger.model.Country;
import com.pelvonix.android.jottmessenger.model.ProfileMedia;
import com.pelvonix.android.jottmessenger.model.ProfileMediaData;
import com.pelvonix.android.jottmessenger.model.Region;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.request.UpdateSchoolDirectoryRequest;
import com.pelvonix.android.jottmessenger.model.request.UserEnsureRequest;
import com.pelvonix.android.jottmessenger.model.response.EnsureResponse;
import com.pelvonix.android.jottmessenger.model.response.LoginResponse;
import com.pelvonix.android.jottmessenger.model.response.ProfileFriendsAndClassMatesStories;
import com.pelvonix.android.jottmessenger.model.response.SchoolDirectoryResponse;
import com.pelvonix.android.jottmessenger.model.response.SuggestedSchool;
import com.pelvonix.android.jottmessenger.model.response.SupportedCountriesResponse;
import com.pelvonix.android.jottmessenger.util.DefaultPrefs;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.pelvonix.android.jottmessenger.view.TopNavBar;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import icepick.Icepick;
import icepick.Icicle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.danlew.android.joda.JodaTimeAndroid;

import org.droidparts.util.L;

/**
 * Acts as the listener for every fragment it hosts and for the top bar, so each screen reports
 * user actions here and this activity alone decides which screen comes next and what data it
 * carries.
 */
public class LoginActivity extends JottActivity implements TopNavBar.Listener, FragmentManager.OnBackStackChangedListener,
                                                           HomeFragment.Listener, LoginFragment.Listener, IGSignInFragment.Listener, ForgotPasswordFragment.Listener,
                                                           SignUpEmailOrPhoneFragment.Listener, SignUpDOBFragment.Listener, CapturePhotoFragment.Listener,
                                                           CreateProfileFragment.Listener, PhoneEmailVerificationFragment.Listener,

                                                           NetworkSearchFragment.Listener, NetworksNearByFragment.Listener, SuggestSchoolFragment.Listener, View.OnClickListener,FragmentInteractionListener {

    private static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Builds the launch intent, carrying homePage as an int extra under EXTRA_HOME_PAGE.
     */
    public static Intent getIntent(Context context, int homePage) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(EXTRA_HOME_PAGE, homePage);
        return intent;
    }

    private static final String EXTRA_HOME_PAGE = "extraHomePage";
    /**
     * Each tag is used both as the fragment tag and as the back-stack entry name, and
     * onBackPressed and onBackStackChanged compare entry names against these constants, so a
     * screen's tag must stay the same in all three places.
     */
    private static final String TAG_HOME = "home";
    private static final String TAG_IG_SIGN_IN = "iGSignIn";
    private static final String TAG_LOGIN = "login";
    private static final String TAG_RECOVER_PASSWORD = "recoverPassword";
    private static final String TAG_SIGN_UP_EMAIL_OR_PHONE = "signUpEmailOrPhone";
    private static final String TAG_VERIFICATION = "verification";
    private static final String TAG_SIGN_UP_DOB = "signUpDob";
    private static final String TAG_NETWORK_SEARCH = "networkSearch";
    private static final String TAG_NETWORK_SUGGEST = "networkSuggest";
    private static final String TAG_NETWORK_NEARBY = "networkNearby";
    private static final String TAG_CAPTURE_PHOTO = "capturePhoto";
    private static final String TAG_CREATE_PROFILE = "createProfile";
    private static final String TAG_ARE_YOU_STUDENT = "areyoustudent";



    /**
     * Each value is one screen of the flow. showFragment builds a fragment for every value except
     * NETWORK_SUGGEST, which didSelectSuggestNetwork adds as an overlay instead.
     */
    enum Mode {
        HOME,
        IG_SIGNIN,
        LOGIN,
        RECOVER_PASSWORD,
        SIGN_UP_PHONE_OR_EMAIL,
        VERIFICATION,
        SIGN_UP_DOB,
        NETWORK_NEARBY,
        NETWORK_SEARCH,
        ARE_YOU_STUDENT,
        NETWORK_SUGGEST,
        PROFILE_PICTURE,
        CREATE_PROFILE
    }

    private RelativeLayout mContainer;
    private TopNavBar topNavBar;
    /**
     * Holds the transaction being built. showFragment and a few handlers open it with
     * beginTransaction, and replaceFragment then fills and commits it, so replaceFragment must run
     * only after a fresh beginTransaction.
     */
    private FragmentTransaction fragmentTransaction;
    private Dialog progressDialog;
    private View fragmentContainer;

    @Icicle
    private String signUpPhone = "";
    @Icicle
    private String signUpEmail = "";
    @Icicle
    private boolean isPhoneInput = true;
    @Icicle
    private String signUpDOB = "";
    @Icicle
    private String verificationHash = "";
    @Icicle
    private String userId = "";
    /**
     * Set by onPhotoTaken or onPhotoSelected, passed to CreateProfileFragment, and re-applied to
     * it by onBackStackChanged whenever the create-profile entry comes back to the top.
     */
    @Icicle
    private File signUpPictureFile = null;
    /**
     * A snapshot of the create-profile inputs, taken in onChangeProfilePicture and onBackPressed
     * before that screen goes away, and handed back through persistData when a new
     * CreateProfileFragment is built.
     */
    @Icicle
    private String username = null;
    @Icicle
    private String birthday = null;
    @Icicle
    private String password = null;
    /**
     * Written only by doneVerification and read by the nearby-networks screens and by
     * onSubmitPhoneOrEmail's size check; it stays null until verification has completed.
     */
    @Icicle
    private java.util.List<SuggestedSchool> suggestedSchools = null;

    // MODE contains the current mode of activity
    @Icicle
    private Mode mode = Mode.HOME;

    // this stores all the necessary information to determined
    // will skip into the verification flow or not
    @Icicle
    private boolean isValidatedInputPhone = false;
    /**
     * Together with isValidatedInputPhone, this holds the last submitted contact: the phone number
     * when the phone was used, otherwise the email.
     */
    @Icicle
    private String validatedData = "";


    // this stores the last verified input, compared against the validated one
    // to decide whether verification can be skipped
    @Icicle
    private boolean isVerifiedInputPhone = false;
    /**
     * Copied from the validated pair only in doneVerification. shouldVerify compares the two
     * pairs, so resubmitting the same contact that was already verified skips the verification
     * screen.
     */
    @Icicle
    private String verifiedData = "";
    // this stores the selected school in the suggest school and student is allow to join flow
    @Icicle
    private School selectedSchool = null;
    /**
     * Set by the String overload of didSelectNetwork, while selectedSchool is set by the School
     * overload; both are passed to CreateProfileFragment, and setting one leaves the other
     * unchanged.
     */
    @Icicle
    private String selectedSchoolId = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Initialises Joda-Time for Android before any screen is shown.
        JodaTimeAndroid.init(getApplicationContext());


        mContainer = (RelativeLayout) findViewById(R.id.login_container);
        progressDialog = DialogUtil.getProgressDialog(this);
        topNavBar = (TopNavBar) findViewById(R.id.top_nav_bar);
        fragmentContainer = findViewById(R.id.fragment_container);
        topNavBar.setListener(this);
        // Registers for back-stack changes so the mode field and the top bar follow every push and
        // pop, including pops made by the system back key.
        getFragmentManager().addOnBackStackChangedListener(this);

        Icepick.restoreInstanceState(this, savedInstanceState);
        // On recreation the fragment manager restores the fragment stack itself, so the first
        // screen is built only on a fresh start; building it again would add a second home
        // fragment, because home is added rather than replaced.
        if (savedInstanceState == null) {
            showFragment(mode);
        }
        // The top bar starts hidden. Home has no back-stack entry, so onBackStackChanged styles
        // the bar only once a screen has been pushed.
        ViewUtil.setGone(true, topNavBar);

        mContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Only the Instagram sign-in screen reacts. It hides its message while the soft
                // keyboard takes up space and shows it again when the keyboard closes.
                if (mode == Mode.IG_SIGNIN && getFragmentManager().findFragmentById(R.id.fragment_container) instanceof IGSignInFragment) {
                    // The gap between root view and container height serves as the keyboard
                    // height. For example, a root of 1920 px and a container of 1200 px give 720
                    // px; at density 3, 100 dp is 300 px, so 720 > 300 and the message is hidden.
                    int heightDiff = mContainer.getRootView().getHeight() - mContainer.getHeight();
                    if (heightDiff > TextUtil.dpToPixel(100.0f, LoginActivity.this)) { // if more than 100dp, its probably a keyboard...
                        ((IGSignInFragment) getFragmentManager().findFragmentById(R.id.fragment_container)).setMessageVisibility(false);
                    } else {
                        ((IGSignInFragment) getFragmentManager().findFragmentById(R.id.fragment_container)).setMessageVisibility(true);
                    }
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Icepick writes the @Icicle fields before the superclass saves the fragment state into
        // the same Bundle.
        Icepick.saveInstanceState(this, savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * All calls in this class go through this overload, so pop animations are always on.
     */
    private void showFragment(Mode mode) {
        showFragment(mode, true);
    }

    private void showFragment(Mode mode_, boolean addPopAnimations) {
        // The mode is stored before the transaction is built, so the layout listener and the
        // top-bar buttons see the new screen even before the commit runs.
        mode = mode_;
        if (ViewUtil.isKeyboardActive(this) || ViewUtil.isKeyboardShowed(topNavBar)) {
            ViewUtil.hideKeyboard(topNavBar);
        }
        fragmentTransaction = getFragmentManager().beginTransaction();
        // Home and the suggest overlay get no custom slide animations. When addPopAnimations is
        // false, 0 is passed for the pop animations, so going back from that screen does not
        // animate.
        if (mode != Mode.HOME && mode != Mode.NETWORK_SUGGEST) {
            fragmentTransaction.setCustomAnimations(R.animator.slide_in_right_login, R.animator.slide_out_left_login, (addPopAnimations ? R.animator.slide_in_left_login : 0), (addPopAnimations ? R.animator.slide_out_right_login : 0));
        }

        switch (mode) {
            case HOME:
                HomeFragment homeFragment = new HomeFragment();
                // Home is added, not replaced, and is not put on the back stack. A back-stack
                // count of 0 therefore means home is showing, and onBackPressed then hands the key
                // to the superclass.
                fragmentTransaction.add(R.id.fragment_container, homeFragment, TAG_HOME).commit();
                break;
            case IG_SIGNIN:
                IGSignInFragment iGSignInFragment = new IGSignInFragment();
                replaceFragment(iGSignInFragment, TAG_IG_SIGN_IN);
                break;
            case LOGIN:
                // The shared preference manager is opened before the login screen is created; the
                // sign-up screen does the same below.
                ManagerFactory.getSharedContext().getSharedPreferenceManager().open();
                LoginFragment loginFragment = new LoginFragment();
                replaceFragment(loginFragment, TAG_LOGIN);
                break;
            case RECOVER_PASSWORD:
                ForgotPasswordFragment forgotPasswordFragment = new ForgotPasswordFragment();
                replaceFragment(forgotPasswordFragment, TAG_RECOVER_PASSWORD);
                break;
            case SIGN_UP_PHONE_OR_EMAIL:
                ManagerFactory.getSharedContext().getSharedPreferenceManager().open();
                SignUpEmailOrPhoneFragment signUpEmailOrPhoneFragment = new SignUpEmailOrPhoneFragment();
                // The sign-up screen is pre-filled with the values onBackPressed saved when the
                // user last left it, so going back and forth keeps what was typed.
                signUpEmailOrPhoneFragment.setData(signUpEmail, signUpPhone, isPhoneInput);
                replaceFragment(signUpEmailOrPhoneFragment, TAG_SIGN_UP_EMAIL_OR_PHONE);
                break;
            case VERIFICATION:
                // The verification screen receives the phone or the email, whichever isPhoneInput
                // says was submitted, along with that flag.
                PhoneEmailVerificationFragment phoneEmailVerificationFragment = PhoneEmailVerificationFragment.newInstance(isPhoneInput ? signUpPhone : signUpEmail, isPhoneInput);
                replaceFragment(phoneEmailVerificationFragment, TAG_VERIFICATION);
                break;
            case SIGN_UP_DOB:
                SignUpDOBFragment signUpDOBFragment = new SignUpDOBFragment();
                signUpDOBFragment.setData(signUpDOB);
                replaceFragment(signUpDOBFragment, TAG_SIGN_UP_DOB);
                break;
            case NETWORK_NEARBY:
                NetworksNearByFragment networksNearByFragment = NetworksNearByFragment.newInstance(signUpDOB,false);
                networksNearByFragment.setSuggestedSchools(suggestedSchools);
                replaceFragment(networksNearByFragment,TAG_NETWORK_NEARBY);
                break;
            case NETWORK_SEARCH:
                NetworkSearchFragment networkSearchFragment = NetworkSearchFragment.newInstance(signUpDOB);
                replaceFragment(networkSearchFragment,TAG_NETWORK_SEARCH);

                break;
            case PROFILE_PICTURE:
                CapturePhotoFragment capturePhotoFragment = new CapturePhotoFragment();
                Bundle bundle = new Bundle();
                // The photo screen gets the showTopMargin argument set to false.
                bundle.putBoolean("showTopMargin", false);
                capturePhotoFragment.setArguments(bundle);
                replaceFragment(capturePhotoFragment, TAG_CAPTURE_PHOTO);
                break;
            case CREATE_PROFILE:
                CreateProfileFragment createProfileFragment = new CreateProfileFragment();
                // The create-profile screen receives everything gathered so far. persistData then
                // puts back the name, birthday and password saved before the user left for the
                // photo screen.
                createProfileFragment.setData(signUpPhone, signUpEmail, signUpDOB, signUpPictureFile, selectedSchool, verificationHash,selectedSchoolId);
                createProfileFragment.persistData(username,birthday,password);
                replaceFragment(createProfileFragment, TAG_CREATE_PROFILE);
                break;
            case ARE_YOU_STUDENT:
                AreYouStudentFragment areYouStudentFragment = new AreYouStudentFragment();
                replaceFragment(areYouStudentFragment, TAG_ARE_YOU_STUDENT);
                break;
            default:
                break;
        }
    }

    /**
     * The entry name equals the fragment tag, so onBackStackChanged and onBackPressed can tell
     * which screen is on top from the entry name alone.
     */
    private void replaceFragment(Fragment fragment, String tag) {
        fragmentTransaction.replace(R.id.fragment_container, fragment, tag);
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.commit();
    }

    /**
     * Opens its own transaction and removes the fragment without touching the back stack.
     */
    private void removeFragment(Fragment fragment) {
        fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.remove(fragment).commit();
    }


    @Override
    public void didClickSignInWithIG() {
        showFragment(Mode.IG_SIGNIN);
    }

    @Override
    public void didClickSignUp() {
        showFragment(Mode.SIGN_UP_PHONE_OR_EMAIL);
    }

    @Override
    public void didClickLogin() {
        showFragment(Mode.LOGIN);
    }

    @Override
    public void onLoginError() {
        progressDialog.dismiss();
    }

    @Override
    public void onLoginProgress() {
        progressDialog.show();
    }

    /**
     * Does nothing if the response or its user is null. Otherwise it saves the user and token,
     * caches nearby schools, groups, verification links, profile media and schools, then takes one
     * of several paths that all end in openChatActivity.
     */
    @Override
    public void onLogin(final LoginResponse loginResponse_) {
        Log.d("zzzz", "final LoginResponse loginResponse:" + loginResponse_);
        if (loginResponse_ != null && loginResponse_.user != null) {
            Log.d("zzzz", "final LoginResponse loginResponse user:"+loginResponse_.user);
            //get current userName
            if (!loginResponse_.user.userName.equals(UserPrefs.getInstance().getUserName())) {

            }

            UserPrefs.getInstance().saveUser(loginResponse_.user);
            UserPrefs.getInstance().saveToken(loginResponse_.token);

            // Each list is written only when it is present and non-empty, so a response without a
            // list leaves the stored data for it unchanged.
            if (loginResponse_.nearbySchools != null && loginResponse_.nearbySchools.size() > 0) {
                Log.d("zzzz", "final LoginResponse loginResponse nearby school size:" + loginResponse_.nearbySchools.size());
                SchoolManager schoolManager = SchoolManager.getInstance();
                schoolManager.insertOrUpdateNearBySchools(loginResponse_.nearbySchools);
            }

            if (loginResponse_.groups != null && loginResponse_.groups.size() > 0) {
                Log.d("zzzz", "final LoginResponse loginResponse group size:" + loginResponse_.groups.size());
                ChatManager chatManager = ChatManager.getInstance();
                chatManager.insertGroupChat(loginResponse_.groups);
                GroupManager.getInstance().addGroup(loginResponse_.groups);
            }

            if (loginResponse_.confirmedByList != null && loginResponse_.confirmedByList.size() > 0) {
                Log.d("zzzz", "final LoginResponse loginResponse confirmedBy size:" + loginResponse_.confirmedByList.size());

                // confirmedByList holds users marked as having verified this user, while
                // confirmedList below holds users this user verified.
                for (String userId : loginResponse_.confirmedByList) {
                    UserVerificationManager.getInstance().setUserVerifiedMe(userId);
                }
            }

            if (loginResponse_.confirmedList != null && loginResponse_.confirmedList.size() > 0) {
                Log.d("zzzz", "final LoginResponse loginResponse confirmed size:" + loginResponse_.confirmedList.size());
                for (String userId : loginResponse_.confirmedList) {
                    UserVerificationManager.getInstance().setIVerifiedUser(userId);
                }
            }


            if(loginResponse_.profiles != null && loginResponse_.profiles.size() > 0) {
                // Each media item gets its profile's userId as ownerId before conversion. A
                // non-empty pre value becomes the local path of the stored media.
                for(ProfileFriendsAndClassMatesStories userStories : loginResponse_.profiles) {
                    List<ProfileMediaData> medias = userStories.media;
                    for (ProfileMediaData media : medias) {
                        media.ownerId = userStories.userId;
                        ProfileMedia mediaData = new ProfileMedia(media);
                        if(!TextUtils.isEmpty(media.pre)){
                            mediaData.localPath = media.pre;
                        }
                        ProfileMediaManager.getInstance().addProfileMedia(mediaData);
                    }
                }
            }

            if (loginResponse_.schools != null && loginResponse_.schools.size() > 0) {
                Log.d("zzzz", "final LoginResponse loginResponse school size:"+loginResponse_.schools.size());
                SchoolManager schoolManager = SchoolManager.getInstance();
                schoolManager.insertOrUpdate(loginResponse_.schools);


                // A school id that is empty or equal to "0" counts as no school, and the flow goes
                // straight to the chat.
                if (!ViewUtil.isEmpty(loginResponse_.user.schoolId) && !loginResponse_.user.schoolId.equals("0")) {
                    // The school is read back from the local store just updated above, so it is
                    // null only when the user's schoolId is not among the stored schools.
                    School school = schoolManager.selectSchoolWithId(loginResponse_.user.schoolId);

                    if (school != null) {
                        // Copies the profile from the matching school in the response onto the
                        // stored record. The loop does not stop at the first match, so the last
                        // match wins.
                        for (School realSchool : loginResponse_.schools) {
                            if (realSchool.schoolId.equals(school.schoolId)) {
                                school.profile = realSchool.profile;
                            }
                        }

                        Log.d("mascotTest", "LoginActivity updateView :");

                        UserPrefs.getInstance().saveUserSchool(school);
                    }
                    final School finalSchool = school;
                    if (finalSchool == null) {
                        openChatActivity(loginResponse_);
                        return;
                    }
                    UpdateSchoolDirectoryRequest updateSchoolDirectoryRequest = new UpdateSchoolDirectoryRequest();
                    updateSchoolDirectoryRequest.schoolId = finalSchool.schoolId;
                    updateSchoolDirectoryRequest.userIds = new ArrayList<String>();
                    // The directory is refreshed only when locked equals 1. Success and error both
                    // continue to openChatActivity, so a failed refresh never holds up the login.
                    if (finalSchool.locked == 1) {

                        ManagerFactory.getSharedContext().getNetworkCallManager().updateSchoolDirectory(
                                null, updateSchoolDirectoryRequest, new JLResponseManagerListener<SchoolDirectoryResponse>() {
                                    @Override
                                    public void onResponse(SchoolDirectoryResponse success) {
                                        // Adds the users the directory reports as new and detaches
                                        // each removed user id from the school before the chat
                                        // opens.
                                        UserManager.getInstance().insertOrUpdate(success.newUsers);
                                        for (String userId : success.removeUserIds) {
                                            UserManager.getInstance().removeUserFromSchool(userId);
                                        }

                                        openChatActivity(loginResponse_);
                                    }

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        openChatActivity(loginResponse_);
                                    }


                                    @Override
                                    public SchoolDirectoryResponse parseResponse(String responseString) {
                                        // Parses the raw body into the response type through the
                                        // shared JSON reader.
                                        return JottContextWrapper.readValue(responseString, SchoolDirectoryResponse.class);
                                    }
                                }
                        );

                    } else {
                        openChatActivity(loginResponse_);
                    }
                } else {
                    openChatActivity(loginResponse_);
                }
            } else {
                openChatActivity(loginResponse_);
            }

        }
    }

    /**
     * Stores the logged-in user, dismisses the progress dialog, and starts UpdateDB. It then
     * starts the chat activity and finishes right away, so the contact and block-list writes may
     * still be running when the chat screen opens.
     */
    private void openChatActivity(LoginResponse loginResponse_) {
        Log.d("zzzz", "final LoginResponse openChatActivty:" + loginResponse_.contacts.size());
        ArrayList<User> users = new ArrayList<User>();
        users.add(loginResponse_.user);
        Log.d("zzzz", "final LoginResponse insert user:");
        UserManager.getInstance().insertOrUpdate(users);



        progressDialog.dismiss();

        UpdateDB updateDB = new UpdateDB(loginResponse_);
        updateDB.execute();

        Intent intent = new Intent(LoginActivity.this, NewChatActivity.class);
        intent.putExtra("extraLogin", true);
        startActivity(intent);

        finish();
    }


    /**
     * Holds the login response and writes its contacts, block list and blocked-by list to the user
     * store on a background thread; nothing runs afterwards on the main thread.
     */
    public class UpdateDB extends AsyncTask<Void,Void,Void> {
        private LoginResponse mLoginResponse;

        public UpdateDB(LoginResponse loginResponse) {
            mLoginResponse = loginResponse;
        }

        @Override
        protected Void doInBackground(Void... params) {
            UserManager.getInstance().insertOrUpdateContacts(mLoginResponse.contacts);
            UserManager.getInstance().setBlockList(mLoginResponse.blockList);
            UserManager.getInstance().setBlockedByList(mLoginResponse.blockedByList);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }
    }


    @Override
    public void didClickForgotPassword() {
        showFragment(Mode.RECOVER_PASSWORD);
    }

    /**
     * Pops the Instagram screen before pushing the sign-up screen, so going back from sign-up
     * skips the Instagram screen.
     */
    @Override
    public void didLinkIG() {
        getFragmentManager().popBackStack();
        showFragment(Mode.SIGN_UP_PHONE_OR_EMAIL);
    }

    @Override
    public void onError(APIError error) {
        DefaultCallback.onError(this, error);
    }

    /**
     * Saves the create-profile inputs before that screen is replaced by the photo screen. Taking
     * or picking a photo then builds a new CreateProfileFragment, which gets these values back
     * through persistData.
     */
    @Override
    public void onChangeProfilePicture() {
        CreateProfileFragment fragment = (CreateProfileFragment)getFragmentManager().findFragmentByTag(TAG_CREATE_PROFILE);


        username = fragment.getUsername();
        birthday = fragment.getBirthday();
        password = fragment.getPassword();
        showFragment(Mode.PROFILE_PICTURE);
    }

    @Override
    public void onRecoverPassword() {
        // Goes back to the previous screen once the password recovery is done.
        onBackPressed();
    }

    @Override
    public boolean shouldValidate(String phoneOrEmail_, boolean isPhoneInput_) {
        // Returns true when the input type or value differs from the last submission. For example,
        // a last submission of phone 5551234 followed by an email gives a different type, so the
        // result is true.
        if ((isValidatedInputPhone != isPhoneInput_) || !(phoneOrEmail_.equals(validatedData))) {
            return true;
        } else {
            return false;
        }
    }

    private boolean shouldVerify() {
        // Returns true unless the verified pair matches the validated pair exactly. Verifying
        // phone 5551234 and then submitting phone 5551234 again gives false, so verification is
        // skipped.
        if ((isVerifiedInputPhone != isValidatedInputPhone) || !(verifiedData.equals(validatedData))) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onSubmitPhoneOrEmail(String phone_, String email_) {
        signUpPhone = phone_;
        signUpEmail = email_;
        isPhoneInput = email_.length() == 0 ? true : false;

        isValidatedInputPhone = isPhoneInput;
        validatedData = isPhoneInput ? signUpPhone : signUpEmail;

        // On the first submit the verified pair is false/"" while the validated pair is either
        // phone/any or email/non-empty, so verification always runs first. The else branch is
        // reached only after doneVerification, the only writer of suggestedSchools.
        if (shouldVerify()) {
            showFragment(Mode.VERIFICATION);
        } else {
            DefaultPrefs prefs = DefaultPrefs.getInstance();
            // Same branching as doneVerification: in a supported country an empty suggestion list
            // leads to the are-you-student screen and a non-empty one to nearby networks;
            // otherwise the flow skips schools and goes to the profile picture.
            if (prefs.isCountrySupported()) {
                if (suggestedSchools.size() == 0) {
                    showFragment(Mode.ARE_YOU_STUDENT);
                } else {
                    showFragment(Mode.NETWORK_NEARBY);
                }
            } else {
                showFragment(Mode.PROFILE_PICTURE);
            }
        }
    }

    @Override
    public void doneVerification(String verificationHash_, String userId_, String key_, boolean isPhoneInput, List<SuggestedSchool> suggestedSchools_) {
        verificationHash = verificationHash_;
        userId = userId_;
        // Marks the submitted contact as verified, so a later submit of the same type and value
        // passes shouldVerify and skips this screen.
        verifiedData = validatedData;
        isVerifiedInputPhone = isValidatedInputPhone;
        suggestedSchools = suggestedSchools_;
        DefaultPrefs prefs = DefaultPrefs.getInstance();
        if (prefs.isCountrySupported()) {
            if (suggestedSchools_.size() == 0) {
                showFragment(Mode.ARE_YOU_STUDENT);
            } else {
                showFragment(Mode.NETWORK_NEARBY);
            }
        } else {
            showFragment(Mode.PROFILE_PICTURE);
        }
    }

    @Override
    public void onSubmitDOB(String s, boolean isAgeAllow) {

        // Sends the email, phone and birthday in an ensure request, and picks the next screen once
        // the response arrives.
        signUpDOB = s;
        UserEnsureRequest userEnsureRequest = new UserEnsureRequest();
        userEnsureRequest.email = signUpEmail;
        userEnsureRequest.phone = signUpPhone;
        userEnsureRequest.birthday = signUpDOB;
        progressDialog.show();
        ManagerFactory.getSharedContext().getNetworkCallManager().userEnsure(progressDialog,
                userEnsureRequest, new JLResponseManagerListener<EnsureResponse>() {
                    @Override
                    public void onResponse(EnsureResponse success) {
                        Log.d("newNetworkCall", "countries:" + success.countries.toString());
                        DefaultPrefs prefs = DefaultPrefs.getInstance();
                        // Stores the supported-country list from the response before
                        // isCountrySupported reads it. A user aged 24 or more (for example 30) is
                        // asked whether they are a student; anyone younger goes straight to nearby
                        // networks.
                        prefs.setSupportedCountries(success.countries);
                        if (prefs.isCountrySupported()) {
                            if (signUpDOB != null && TimeUtil.getAge(signUpDOB) >= 24) {
                                showFragment(Mode.ARE_YOU_STUDENT);
                                // Styles the bar right away, ahead of onBackStackChanged, which
                                // styles it again once the commit has run.
                                setTopNavBarMode(Mode.ARE_YOU_STUDENT);
                            } else {
                                showFragment(Mode.NETWORK_NEARBY);
                            }


                        } else {
                            showFragment(Mode.PROFILE_PICTURE);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }


                    @Override
                    public EnsureResponse parseResponse(String responseString) {
                        return JottContextWrapper.readValue(responseString, EnsureResponse.class);
                    }
                });

    }

    /**
     * Fetches only the supported-country list and then applies the same age and country branching
     * as onSubmitDOB.
     */
    private void updateCountryList() {
        progressDialog.show();
        ManagerFactory.getSharedContext().getNetworkCallManager().getSupportedCountries(progressDialog, new JLResponseManagerListener<SupportedCountriesResponse>() {
            @Override
            public void onResponse(SupportedCountriesResponse success) {
                DefaultPrefs prefs = DefaultPrefs.getInstance();
                prefs.setSupportedCountries(success.countries);
                if (prefs.isCountrySupported()) {
                    if (signUpDOB != null && TimeUtil.getAge(signUpDOB) >= 24) {
                        showFragment(Mode.ARE_YOU_STUDENT);
                        setTopNavBarMode(Mode.ARE_YOU_STUDENT);
                    } else {
                        showFragment(Mode.NETWORK_NEARBY);
                    }
                } else {
                    showFragment(Mode.PROFILE_PICTURE);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }

            @Override
            public SupportedCountriesResponse parseResponse(String responseString) {
                return JottContextWrapper.readValue(responseString, SupportedCountriesResponse.class);
            }
        });
    }

    @Override
    public void startOver() {
        showFragment(Mode.SIGN_UP_PHONE_OR_EMAIL);
    }

    @Override
    public void didSelectNetwork(School school) {
        // Stores the chosen school object, which may be null when called from
        // doneSendingSchoolSuggestion, and moves on to the profile picture.
        selectedSchool = school;
        showFragment(Mode.PROFILE_PICTURE);
    }

    @Override
    public void didSelectNetwork(String schoolId_) {
        selectedSchoolId = schoolId_;
        showFragment(Mode.PROFILE_PICTURE);
    }

    @Override
    public void didClickLeaveSchool() {
        // this is not being used in this activity
    }

    @Override
    public void didClickRejoinSchool(School school) {
        // this is not being used in this activity
    }

    /**
     * From the nearby list one pop goes back. From search, two pops remove the search screen and
     * the screen beneath it.
     */
    @Override
    public void didClickCheckBirthday(Fragment fragment) {
        if(fragment instanceof NetworksNearByFragment){
            onBackPressed();
        }else if(fragment instanceof NetworkSearchFragment){
            onBackPressed();
            onBackPressed();
        }
    }

    @Override
    public void didClickSearchNetwork() {
        showFragment(Mode.NETWORK_SEARCH);
    }

    @Override
    public void didSelectSuggestNetwork(Country country, Region state, String name_) {
        L.i("helloe helleoo");
        // Adds the suggest screen on top of the current one, with an add rather than a replace, so
        // the screen below stays in place. It slides in from the bottom and only the pop-exit
        // animation is set.
        fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.animator.slide_in_from_bottom, 0, 0, R.animator.slide_out_to_bottom);
        // The contact passed along is the phone or the email, whichever was submitted.
        SuggestSchoolFragment fragment = SuggestSchoolFragment.newInstance(country.countryCode, state.code, name_, isPhoneInput ? signUpPhone : signUpEmail);
        fragmentTransaction.add(R.id.fragment_container, fragment, TAG_NETWORK_SUGGEST).addToBackStack(TAG_NETWORK_SUGGEST).commit();
    }

    @Override
    public void doneSendingSchoolSuggestion(SuggestSchoolFragment fragment) {
        // Removes the overlay in a plain transaction and then continues with a null school, so the
        // flow moves on to the profile picture.
        fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.remove(fragment).commit();
        School school = null;
        didSelectNetwork(school);
    }

    @Override
    public void onCreateProfile() {
        // Profile creation finishes the sign-up: the chat activity opens with the flag set to
        // true, and this activity closes.
        Intent intent = NewChatActivity.getIntent(this, true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onPhotoTaken(CapturePhotoFragment fragment, File pictureFile, Bitmap bitmap) {
        // Taking and picking a photo lead to the same place: the file is kept and a new
        // create-profile screen is pushed.
        signUpPictureFile = pictureFile;
        showFragment(Mode.CREATE_PROFILE);
    }

    @Override
    public void onPhotoSelected(CapturePhotoFragment fragment, File pictureFile) {
        signUpPictureFile = pictureFile;
        showFragment(Mode.CREATE_PROFILE);
    }

    /**
     * Before popping, saves the inputs of the top screen if it is create-profile or sign-up, so
     * they can be refilled later. The pop runs immediately, which lets callers such as
     * onFailedAgeCheck chain two calls, each seeing the updated stack.
     */
    @Override
    public void onBackPressed() {
        int backStackEntryCount = getFragmentManager().getBackStackEntryCount();
        if (backStackEntryCount > 0) {
            String tag = getFragmentManager().getBackStackEntryAt(backStackEntryCount - 1).getName();
            if (tag.equals(TAG_CREATE_PROFILE)) { // get data on CreateProfileFragment if user press back
                CreateProfileFragment fragment = (CreateProfileFragment) getFragmentManager().findFragmentByTag(tag);
                username = fragment.getUsername();
                birthday = fragment.getBirthday();
                password = fragment.getPassword();
                // The create-profile birthday also replaces the sign-up date of birth, so an edit
                // made there carries back to the earlier screens.
                signUpDOB = fragment.getBirthday();
            } else if (tag.equals(TAG_SIGN_UP_EMAIL_OR_PHONE)) {
                SignUpEmailOrPhoneFragment fragment = (SignUpEmailOrPhoneFragment) getFragmentManager().findFragmentByTag(tag);
                signUpEmail = fragment.getEmail();
                signUpPhone = fragment.getPhone();
                isPhoneInput = fragment.isPhoneInput();
            }
            getFragmentManager().popBackStackImmediate();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Keeps the mode in step with the top entry after every push or pop, since a pop does not go
     * through showFragment. An empty stack means home is showing, and the bar is hidden.
     */
    @Override
    public void onBackStackChanged() {
        int backStackEntryCount = getFragmentManager().getBackStackEntryCount();
        if (backStackEntryCount > 0) {

            String tag = getFragmentManager().getBackStackEntryAt(backStackEntryCount - 1).getName();
            if (tag.equals(TAG_IG_SIGN_IN)) {
                mode = Mode.IG_SIGNIN;

            } else if (tag.equals(TAG_LOGIN)) {
                mode = Mode.LOGIN;

            } else if (tag.equals(TAG_RECOVER_PASSWORD)) {
                mode = Mode.RECOVER_PASSWORD;

            } else if (tag.equals(TAG_SIGN_UP_EMAIL_OR_PHONE)) {
                mode = Mode.SIGN_UP_PHONE_OR_EMAIL;

            } else if (tag.equals(TAG_VERIFICATION)) {
                mode = Mode.VERIFICATION;

            } else if (tag.equals(TAG_SIGN_UP_DOB)) {
                mode = Mode.SIGN_UP_DOB;

            } else if (tag.equals(TAG_NETWORK_NEARBY)) {
                mode = Mode.NETWORK_NEARBY;

            } else if (tag.equals(TAG_NETWORK_SEARCH)) {
                mode = Mode.NETWORK_SEARCH;

            } else if (tag.equals(TAG_NETWORK_SUGGEST)) {
                mode = Mode.NETWORK_SUGGEST;

            } else if (tag.equals(TAG_CAPTURE_PHOTO)) {
                mode = Mode.PROFILE_PICTURE;

            } else if (tag.equals(TAG_ARE_YOU_STUDENT)) {
                mode = Mode.ARE_YOU_STUDENT;

            } else if (tag.equals(TAG_CREATE_PROFILE)) {
                mode = Mode.CREATE_PROFILE;
                // The restored create-profile screen gets the current picture file again, which
                // may have changed while the photo screen was on top.
                CreateProfileFragment fragment = (CreateProfileFragment) getFragmentManager().findFragmentByTag(tag);
                fragment.setProfileImage(signUpPictureFile);
            }
            setTopNavBarMode(mode);
        } else {
            topNavBar.setVisibility(false);
        }
    }

    /**
     * Sets the bar's mode and title for each screen and hides it on home, the network lists and
     * the suggest overlay. The back button is turned off only on home and the suggest overlay.
     */
    public void setTopNavBarMode(Mode mode_) {
        Log.d("newNetworkCall", "setTopNavBarMode:" + mode_.name());
        switch (mode_) {
            case HOME:
                topNavBar.setVisibility(false);
                break;
            case IG_SIGNIN:
                topNavBar.setMode(TopNavBar.Mode.TITLE);
                topNavBar.setTitle(getString(R.string.ig_sign_in));
                break;
            case LOGIN:
                topNavBar.setMode(TopNavBar.Mode.TITLE);
                topNavBar.setTitle("JOTT");
                break;
            case RECOVER_PASSWORD:
                topNavBar.setMode(TopNavBar.Mode.TITLE);
                topNavBar.setTitle("JOTT");
                break;
            case SIGN_UP_PHONE_OR_EMAIL:
                topNavBar.setMode(TopNavBar.Mode.TITLE);
                topNavBar.setTitle(getString(R.string.register));
                break;
            case VERIFICATION:
                topNavBar.setMode(TopNavBar.Mode.TITLE);
                topNavBar.setTitle(getString(R.string.verify));
                break;
            case SIGN_UP_DOB:
                topNavBar.setMode(TopNavBar.Mode.TITLE);
                topNavBar.setTitle("JOTT");
                break;
            case NETWORK_NEARBY:
                topNavBar.setVisibility(false);
                break;
            case NETWORK_SEARCH:
                topNavBar.setVisibility(false);
                break;
            case PROFILE_PICTURE:
                topNavBar.setTitle(getString(R.string.take_profile_picture));
                topNavBar.setRightButtonImageResource(R.drawable.btn_switch_camera);
                topNavBar.setMode(TopNavBar.Mode.PHOTO_CAPTURE);
                break;
            case CREATE_PROFILE:
                topNavBar.setMode(TopNavBar.Mode.TITLE);
                topNavBar.setTitle(getString(R.string.create_profile));
                break;
            case ARE_YOU_STUDENT:
                topNavBar.setMode(TopNavBar.Mode.TITLE);
                topNavBar.setTitle(getString(R.string.connect_school));
                break;
            case NETWORK_SUGGEST:
                topNavBar.setVisibility(false);
                break;
            default:
                break;
        }

        if (mode_ == Mode.HOME || mode_ == Mode.NETWORK_SUGGEST) {
            topNavBar.enableBackButton(false);
        } else {
            topNavBar.enableBackButton(true);
        }
    }

    @Override
    public void didClickNavBarRightButton() {
        // The right button only does something on the photo screen, where it switches the camera;
        // on every other screen it is ignored.
        switch (mode) {
            case PROFILE_PICTURE:
                CapturePhotoFragment capturePhotoFragment = (CapturePhotoFragment) getFragmentManager().findFragmentByTag(TAG_CAPTURE_PHOTO);
                capturePhotoFragment.switchCamera();
                break;
            default:break;
        }
    }

    @Override
    public void onBackButtonPressed() {
        // Closes the keyboard before going back, so it does not stay open over the previous
        // screen.
        if (ViewUtil.isKeyboardActive(this)) {
            ViewUtil.hideKeyboard(getWindow().getDecorView());
        }
        onBackPressed();
    }

    @Override
    public void onFailedAgeCheck() {
        // Two immediate pops remove the current screen and the one beneath it.
        onBackPressed();
        onBackPressed();
    }

    /**
     * Overrides the superclass logout so that it does nothing while the login flow is showing.
     */
    @Override
    protected void doLogout() {
        // Do absolutely nothing.
    }

    @Override
    public void onClick(View v) {
        ViewUtil.setGone(false, fragmentContainer);
    }

    @Override
    public void onFragmentInteraction(Bundle args) {
        // Routes by the int under fragment_holder. Null args and any value without a case are
        // ignored. A missing key reads as 0, which also falls to default. For example, 23 goes to
        // the are-you-student handler.
        if (args != null) {
            int fragmentHolder = args.getInt("fragment_holder");
            switch (fragmentHolder) {
                case 14:
                    handleNetWorkNearByFragmentInteraction(args);
                    break;
                case 23:
                    handleAreYouStudentFragmentInteraction(args);
                    break;
                case 24:
                    handleCreateProfileFragmentInteraction(args);
                 break;
                default:
                    break;
            }
        }
    }

    private void handleAreYouStudentFragmentInteraction(Bundle bundle) {
        Log.d("newNetworkCall", "onFragmentInteraction: Are you student");
        // The flags are checked in order back, no, yes, and the first one that is true wins. No
        // leads to the profile picture and yes to nearby networks.
        if (bundle.getBoolean("back_pressed")) {
            Log.d("newNetworkCall", "onFragmentInteraction: Are you student- onbackPress");
            this.onBackPressed();
        } else if (bundle.getBoolean("no_pressed")) {
            Log.d("newNetworkCall", "onFragmentInteraction: Are you student- NoPress");
            showFragment(Mode.PROFILE_PICTURE);
        } else if (bundle.getBoolean("yes_pressed")) {
            Log.d("newNetworkCall", "onFragmentInteraction: Are you student- YesPress");
            showFragment(Mode.NETWORK_NEARBY);
        }
    }

    private void handleCreateProfileFragmentInteraction(Bundle bundle) {
        Log.d("newNetworkCall", "onFragmentInteraction: Create Profile Fragment");
        // Pushes a new nearby list marked setDoNotGoToMainFlow above create-profile. It sets the
        // mode by hand and uses a fresh transaction without custom animations, because
        // showFragment is not used here.
        if (bundle.getBoolean("adjust_school_pressed")) {
            Log.d("newNetworkCall", "onFragmentInteraction: Are you student- YesPress");
            mode = Mode.NETWORK_NEARBY;
            fragmentTransaction = getFragmentManager().beginTransaction();
            NetworksNearByFragment networksNearByFragment = NetworksNearByFragment.newInstance(signUpDOB,false);
            networksNearByFragment.setSuggestedSchools(suggestedSchools);
            networksNearByFragment.setDoNotGoToMainFlow();
            replaceFragment(networksNearByFragment, TAG_NETWORK_NEARBY);

        } else if (bundle.getBoolean("force_log_out")) {
            // Each onBackPressed pops immediately, so the count drops by one per pass, and the
            // loop ends with only home left.
            int backStackEntryCount = getFragmentManager().getBackStackEntryCount();
            while (backStackEntryCount > 0) {
                Log.d("newNetworkCall", "backStackEntryCount:" + backStackEntryCount);
                this.onBackPressed();
                backStackEntryCount = getFragmentManager().getBackStackEntryCount();
            }
            // Clears the typed sign-up data. The verified contact pair is kept, so resubmitting
            // the same contact skips verification.
            signUpEmail = "";
            signUpPhone = "";
            username = "";
            birthday = "";
            password = "";
            signUpDOB = "";
            Log.d("newNetworkCall", "set TopVisibility:false");
            mode = Mode.HOME;
            // Hides the bar after a 250 ms delay posted on the bar's view queue rather than at
            // once.
            topNavBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    topNavBar.setVisibility(false);
                }}, 250);
            Log.d("newNetworkCall", "mode:"+mode.name());
        }
    }

    private void handleNetWorkNearByFragmentInteraction(Bundle bundle) {
        Log.d("newNetworkCall", "onFragmentInteraction: handleNetWorkNearByFragmentInteraction");
        if (bundle != null) {
            int actionCode = bundle.getInt("action_code");
            // Only action code 140 is handled. If profile_back_to_create is true and the lookup
            // returns a fragment, the chosen school goes to the existing create-profile screen
            // before going back; otherwise the school goes through didSelectNetwork on to the
            // profile picture.
            switch (actionCode) {
                case 140:
                    boolean profileBackToCreate = bundle.getBoolean("profile_back_to_create");
                    if (profileBackToCreate) {
                        CreateProfileFragment fragment = (CreateProfileFragment)getFragment(TAG_CREATE_PROFILE);
                        if (fragment != null) {
                            fragment.updateSchool((School) bundle.getSerializable("profile_update_school"));
                        }
                        onBackPressed();
                    } else {
                        School school = (School) bundle.getSerializable("profile_update_school");
                        didSelectNetwork(school);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
