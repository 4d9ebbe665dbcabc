/*
 * Shows the signed-in user's profile screen: name, handle, status, school line, and profile and
 * cover pictures, all filled from the shared user preferences. The host activity must implement
 * both the nested Listener and FragmentInteractionListener. Taps on the pictures and the school
 * line are passed to the host, and the host also calls the public update methods. A status edit is
 * saved when a global-layout pass finds the keyboard closed and the text differs from the stored
 * status. Chosen pictures are shown at once and uploaded on a background task: success stores the
 * returned filename, while failure queues the file path as a pending message that setViews later
 * reads back for display.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.api.Querist;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.PendingMessageManager;
import com.pelvonix.android.jottmessenger.db.SchoolManager;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.request.UserUpdateRequest;
import com.pelvonix.android.jottmessenger.model.response.LoginResponse;
import com.pelvonix.android.jottmessenger.model.response.RejoinSchoolResponse;
import com.pelvonix.android.jottmessenger.util.CameraUtil;
import com.pelvonix.android.jottmessenger.util.DefaultPrefs;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.pelvonix.android.jottmessenger.view.SlidingRelativeLayout;
import com.ixsatro.android.commonlibrary.base.JLFragment;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;
import com.ixsatro.android.commonlibrary.views.JLEditText;
import com.ixsatro.android.commonlibrary.views.JLTextView;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.droidparts.util.L;
import org.json.JSONObject;

/**
 * Acts as the click listener for the views wired in initViews. It is also the container's
 * global-layout listener from onResume until onPause or onStop.
 */
public class ProfileFragment extends JLFragment implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Argument key read in onActivityCreated. When it is true, onDestroy sends the host an extra
     * interaction bundle.
     */
    private final static String KEY_DIRECTORY = "keyDirectory";

    private final String TAG = ProfileFragment.class.getSimpleName();

    /**
     * Root layout whose height, compared with the root view's height, tells onGlobalLayout whether
     * the soft keyboard is showing.
     */
    private SlidingRelativeLayout mContainer;
    private ScrollView mScrollView;

    //fragment listener
    private Listener listener;
    /**
     * Holds the same activity as listener, cast to a second interface; onAttach requires both
     * casts to succeed.
     */
    private FragmentInteractionListener mListener;

    private TextView userName;
    private EditText fullName;
    private EditText userStatus;
    private TextView userNetwork;
    private ImageView userProfileImage;
    private JLTextView mChangeSchool;
    private TextView changeHeaderTV;
    private ImageView coverImage;
    private View mHorizontalDivider;
    private JLEditText joinYourSchoolButton;

    /**
     * Public so the host can set the chosen file before calling updateCoverPicture or
     * updateProfilePicture. It is cleared only after a successful upload, so a failed upload can
     * still queue its path.
     */
    public File newCoverPictureFile;
    public File newProfilePictureFile;
    /**
     * Both values are assigned at the end of setViews and then used as decode bounds for cover
     * bitmaps.
     */
    private int screenWidth;
    private int coverHeight;

    private boolean mIsLaunchedForDirectory;
    /**
     * True while a status update request is in flight. onGlobalLayout can fire many times per
     * keyboard change, and this flag keeps it from sending overlapping requests.
     */
    private boolean mInUpdating=false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (Listener) activity;
            mListener = (FragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ProfileFragment.Listener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_profile, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initViews must run before setViews, because setViews reads the view fields that
        // initViews fills from getView().
        if (isAdded()) {
            // Without arguments, for example when the fragment is built directly instead of
            // through getInstance, the directory flag stays false.
            if (getArguments() != null) {
                mIsLaunchedForDirectory = getArguments().getBoolean(KEY_DIRECTORY, false);
            }
            initViews();
            setViews();
        }
    }

    /**
     * Stores the directory flag in the arguments bundle, which the framework keeps when it
     * re-creates the fragment.
     */
    public static ProfileFragment getInstance(boolean forDirectory) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_DIRECTORY, forDirectory);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d("ProfileFragment", "onResume");

        if (userStatus != null) {
            // Runs 100 ms later rather than at once. The activity check keeps the runnable from
            // touching a fragment that has since been detached.
            userStatus.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(userStatus.getWindowToken(), 0);
                    }
                }
            }, 100);
        }

        // Paired with the removals in onPause and onStop, so status saving is only triggered while
        // the fragment is resumed.
        if (mContainer != null) {
            mContainer.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Matches the clicked view by identity against the fields set in initViews. A tap on the
        // cover or on the change-header text leads to the same callback.
        if (v == userProfileImage) {
            listener.didClickProfileImage();
        } else if (v == coverImage || v == changeHeaderTV) {
            listener.didClickCoverImage();
        } else if (v == mChangeSchool) {
            listener.didClickEditProfile();
        }
    }

    private void initViews() {
        mContainer = (SlidingRelativeLayout) getView().findViewById(R.id.user_profile_container);
        mScrollView = (ScrollView) getView().findViewById(R.id.userProfileContent);
        mChangeSchool = (JLTextView) getView().findViewById(R.id.tv_changeSchool);
        mHorizontalDivider = getView().findViewById(R.id.horizontalDivider);
        fullName = (EditText) getView().findViewById(R.id.tv_fullname);
        // The full name is disabled and has no background, so it reads as plain text; only the
        // status field is editable here.
        fullName.setEnabled(false);
        fullName.setBackgroundResource(0);
        userName = (TextView) getView().findViewById(R.id.tv_username);
        userStatus = (EditText) getView().findViewById(R.id.et_status);
        // Sets up the status field as a wrapping, unlimited-line field with a Done action and no
        // suggestions.
        userStatus.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        userStatus.setMaxLines(Integer.MAX_VALUE);
        userStatus.setHorizontallyScrolling(false);
        userStatus.setImeOptions(EditorInfo.IME_ACTION_DONE);
        userNetwork = (TextView) getView().findViewById(R.id.tv_network);
        userProfileImage = (ImageView) getView().findViewById(R.id.profile_img);
        coverImage = (ImageView) getView().findViewById(R.id.cover_img);
        changeHeaderTV = (TextView) getView().findViewById(R.id.text_change_header);
        joinYourSchoolButton = (JLEditText) getView().findViewById(R.id.btn_join_your_school);
        // Hidden here, and nothing else in this class makes it visible.
        joinYourSchoolButton.setVisibility(View.GONE);

        mChangeSchool.setOnClickListener(this);
        userNetwork.setOnClickListener(this);
        userProfileImage.setOnClickListener(this);
        coverImage.setOnClickListener(this);
        changeHeaderTV.setOnClickListener(this);
    }

    private void setViews() {
        if (isAdded()) {

            UserPrefs userPrefs = UserPrefs.getInstance();
            DefaultPrefs defaultPrefs = DefaultPrefs.getInstance();
            // The change-header hint appears only if it has not been shown before, both image URLs
            // are non-empty and the two differ. The flag is set on the next line either way, so
            // later calls never show the hint, even when the conditions failed this time.
            if (!userPrefs.getDidShowChangeHeader() &&
                    !ViewUtil.isEmpty(userPrefs.getUser().profileImageUrl) &&
                    !ViewUtil.isEmpty(userPrefs.getUser().coverImageUrl) &&
                    !userPrefs.getUser().profileImageUrl.equals(userPrefs.getUser().coverImageUrl)) {
                changeHeaderTV.setVisibility(View.VISIBLE);
            }
            userPrefs.setDidShowChangeHeader();

            fullName.setText(userPrefs.getUser().name);
            L.d("setViews: "+ userPrefs.getUser());
            userName.setText("@" + userPrefs.getUser().userName);

            String gender ="";
            if (gender.equals("m")) {
                userName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_boy_white, 0, 0, 0);
            } else if (gender.equals("f")) {
                userName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_girl_white, 0, 0, 0);
            } else {
                userName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            userStatus.setText(userPrefs.getUser().status);

            // With no school name, a join prompt appears only when TimeUtil gives an age under 24
            // and the country is supported. For example, age 19 in a supported country shows the
            // italic gray prompt, while age 30 hides the prompt, the network label and the
            // divider. With a school set, its name is shown in regular font.
            if (ViewUtil.isEmpty(userPrefs.getUserSchool().name)) {
                if (TimeUtil.getAge(userPrefs.getUser().birthday) < 24 && defaultPrefs.isCountrySupported()) {
                    mChangeSchool.setVisibility(View.VISIBLE);
                    mChangeSchool.setTypeface(null, Typeface.ITALIC);
                    mChangeSchool.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_light_gray));
                    mChangeSchool.setText(getString(R.string.tap_to_join_your_school));
                    userNetwork.setVisibility(View.VISIBLE);
                    mHorizontalDivider.setVisibility(View.VISIBLE);
                } else {
                    mHorizontalDivider.setVisibility(View.GONE);
                    mChangeSchool.setVisibility(View.GONE);
                    userNetwork.setVisibility(View.GONE);
                }
            } else {
                mChangeSchool.setVisibility(View.VISIBLE);
                mChangeSchool.setFont("fonts/ProximaNova-Regular.otf");
                mChangeSchool.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_edit_text_profile));
                userNetwork.setVisibility(View.VISIBLE);
                mHorizontalDivider.setVisibility(View.VISIBLE);
                mChangeSchool.setText(userPrefs.getUserSchool().name);
            }

            // A pending profile-picture message, queued after a failed upload, takes priority over
            // the server URL, so the locally chosen picture is still shown. If decoding returns
            // null, the view keeps its current image.
            if (PendingMessageManager.getInstance().getUpdateProfilePicPendingMessage() != null) {
                // The bounds are twice 80 dp per side. If dpToPx returns 160, the file is decoded
                // to fit about 320 by 320.
                int dim = CameraUtil.dpToPx(getActivity(), 80);
                Bitmap bmProfileImage = CameraUtil.decodeSampledBitmapFromFile(PendingMessageManager.getInstance().getUpdateProfilePicPendingMessage().image, dim * 2, dim * 2);
                if (bmProfileImage != null)
                    userProfileImage.setImageBitmap(bmProfileImage);
            } else if (!ViewUtil.isEmpty(userPrefs.getUser().profileImageUrl)) {
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(getActivity(), userPrefs.getUser().profileImageUrl, userProfileImage);
            }

            // The cover is chosen in order: the pending cover file, then the cover URL, then the
            // profile URL.
            if (PendingMessageManager.getInstance().getUpdateCoverPicPendingMessage() != null) {
                Bitmap bmCoverImage = CameraUtil.decodeSampledBitmapFromFile(PendingMessageManager.getInstance().getUpdateCoverPicPendingMessage().image, screenWidth, coverHeight);
                if (bmCoverImage != null)
                    coverImage.setImageBitmap(bmCoverImage);

            } else if (!ViewUtil.isEmpty(userPrefs.getUser().coverImageUrl)) {
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(getActivity(), userPrefs.getUser().coverImageUrl, coverImage);
            } else if (ViewUtil.isNotEmpty(userPrefs.getUser().profileImageUrl)) {
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(getActivity(), userPrefs.getUser().profileImageUrl, coverImage);
            }

            // The cover height is fixed at three quarters of the device width; for example, 1080
            // px wide gives 810 px high. The stored width and height bound later cover decodes.
            screenWidth = ViewUtil.getDeviceWidth();
            ViewGroup.LayoutParams coverImageLayoutParams = coverImage.getLayoutParams();
            coverImageLayoutParams.height = screenWidth * 3 / 4;
            coverHeight = screenWidth * 3 / 4;
            coverImage.setLayoutParams(coverImageLayoutParams);
        }
    }

    /**
     * Called after the host sets newProfilePictureFile. It shows a decoded preview immediately,
     * then starts the upload. It does nothing if the file is null or the fragment is not added.
     */
    public void updateProfilePicture() {
        if (isAdded() && newProfilePictureFile != null) {
            L.i("uploading profile pic");
            int dim = CameraUtil.dpToPx(getActivity(), 80);
            Bitmap bmProfileImage = CameraUtil.decodeSampledBitmapFromFile(newProfilePictureFile.getAbsolutePath(), dim * 2, dim * 2);
            if (bmProfileImage != null)
                userProfileImage.setImageBitmap(bmProfileImage);
            uploadProfilePicture();
        }
    }

    /**
     * Re-applies the has-school styling from setViews, using the school name currently stored in
     * UserPrefs.
     */
    public void updateSchoolName() {
        if (isAdded()) {
            mChangeSchool.setVisibility(View.VISIBLE);
            mChangeSchool.setFont("fonts/ProximaNova-Regular.otf");
            mChangeSchool.setTextColor(ContextCompat.getColor(getActivity(), R.color.text_edit_text_profile));
            userNetwork.setVisibility(View.VISIBLE);
            mHorizontalDivider.setVisibility(View.VISIBLE);
            mChangeSchool.setText(UserPrefs.getInstance().getUserSchool().name);
        }
    }

    /**
     * Besides previewing and uploading, this hides the change-header hint once a new cover is
     * chosen. It requires both views to be initialised.
     */
    public void updateCoverPicture() {
        if (isAdded() && newCoverPictureFile != null) {
            if (coverImage != null && changeHeaderTV != null) {
                L.i("uploading cover pic");
                Bitmap bmCoverImage = CameraUtil.decodeSampledBitmapFromFile(newCoverPictureFile.getAbsolutePath(), screenWidth, coverHeight);
                if (bmCoverImage != null)
                    coverImage.setImageBitmap(bmCoverImage);
                uploadCoverPicture();
                changeHeaderTV.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sends the edited status along with the stored name and username, with empty password fields.
     * On success the returned user is saved, which makes the stored status equal the field, so
     * onGlobalLayout stops seeing a difference. On error only the flag is cleared and the stored
     * status is unchanged, so a later layout pass with the keyboard closed sends again.
     */
    private void updateUserProfile() {
        mInUpdating=true;
        User user = UserPrefs.getInstance().getUser();
        final UserUpdateRequest userUpdateRequest = new UserUpdateRequest();
        userUpdateRequest.name = user.name;
        userUpdateRequest.username = user.userName;
        userUpdateRequest.status = userStatus.getText().toString();
        userUpdateRequest.oldPassword = "";
        userUpdateRequest.password = "";
        ManagerFactory.getSharedContext().getNetworkCallManager().userUpdate(null, userUpdateRequest,
                new JLResponseManagerListener<LoginResponse>() {

                    @Override
                    public void onResponse(LoginResponse success) {
                        mInUpdating=false;
                        if (success != null && success.user != null) {
                            UserPrefs.getInstance().saveUserInfo(success.user);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mInUpdating=false;
                    }

                    @Override
                    public LoginResponse parseResponse(String json) {
                        return JottContextWrapper.readValue(json, LoginResponse.class);
                    }
                });
    }

    /**
     * Sets any given bitmaps first. Files are then handed to the image loader for the same views,
     * so when both are given for one view, the file load is issued after the bitmap is set.
     */
    public void updatePhotos(Bitmap profilePhoto, Bitmap coverPhoto, File profileFile, File coverFile) {
        if (isAdded()) {
            if (profilePhoto != null && userProfileImage != null) {
                userProfileImage.setImageBitmap(profilePhoto);
            }

            if (coverPhoto != null && coverImage != null) {
                coverImage.setImageBitmap(coverPhoto);
            }

            if (profileFile != null && userProfileImage != null) {
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(getActivity(), profileFile.getAbsolutePath(), userProfileImage);
            }

            if (coverFile != null && coverImage != null) {
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(getActivity(), coverFile.getAbsolutePath(), coverImage);
            }
        }
    }

    /**
     * Unregisters the layout listener so status saves are not triggered while paused. onStop
     * removes it again, which covers a stop that is not preceded by this call.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d("ProfileFragment", "onResume");
        if (mContainer != null) {
            mContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    /**
     * The fileKey value, profile or cover, also decides which preference and which file field
     * onPostExecute updates. doInBackground ignores the string passed to execute.
     */
    private void uploadProfilePicture() {

        UploadPictureFile uploadFile = new UploadPictureFile("user/profileUpload", newProfilePictureFile, "profile");
        uploadFile.execute("");
    }

    private void uploadCoverPicture() {
        UploadPictureFile uploadFile = new UploadPictureFile("user/coverUpload", newCoverPictureFile, "cover");
        uploadFile.execute("");
    }

    /**
     * Only logs. onShow, by contrast, re-runs setViews to reload everything from preferences.
     */
    public void onHide() {
        L.d("ProfileFragment onHide()");
    }

    public void onShow() {
        L.d("ProfileFragment onShow()");
        setViews();
    }

    /**
     * A null school or a blank name hides the network label, the school text and the divider; the
     * divider is changed only when it is non-null. For a named school, the divider visibility is
     * left as it was.
     */
    public void changeSchool(School school) {
        if (isAdded() && userNetwork != null && mChangeSchool != null) {
            if (school != null && !TextUtil.isEmptyOrNull(school.name)) {
                userNetwork.setVisibility(View.VISIBLE);
                mChangeSchool.setVisibility(View.VISIBLE);
                mChangeSchool.setText(school.name);
            } else if (mHorizontalDivider != null) {
                userNetwork.setVisibility(View.GONE);
                mChangeSchool.setVisibility(View.GONE);
                mHorizontalDivider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the text exactly as given. setViews, by contrast, prefixes the stored username with an
     * @.
     */
    public void updateUserName(String userNmae) {
        if (userName != null) {
            userName.setText(userNmae);
        }
    }

    /**
     * Sends the host a bundle with fixed holder and action codes. It is called after a rejoined
     * school has been saved.
     */
    private void updateMascot() {
        if (mListener != null) {
            Bundle arguments = new Bundle();
            arguments.putInt("fragment_holder", 21);
            arguments.putInt("action_code", 158);
            mListener.onFragmentInteraction(arguments);
        }
    }

    /**
     * Shows the school name immediately, but asks the server only when the stored school id is the
     * string 0. The response's schools are saved locally. The chosen school is the last one whose
     * id matches the previous school, or else the only school when exactly one came back. The
     * previous school is cleared after every handled response; errors are ignored, so it is kept
     * then.
     */
    public void rejoinSchool(School rejoinSchool) {
        if (isAdded() && userNetwork != null && mChangeSchool != null) {
            userNetwork.setVisibility(View.VISIBLE);
            mChangeSchool.setText(rejoinSchool.name);
            if (UserPrefs.getInstance().getUser().schoolId.equals("0")) {
                ManagerFactory.getSharedContext().getNetworkCallManager().rejoinSchool(null, new JLResponseManagerListener<RejoinSchoolResponse>() {
                    @Override
                    public void onResponse(RejoinSchoolResponse success) {
                        // Nothing is saved or chosen when the list is missing or empty, but the
                        // previous school is still cleared below.
                        if (success.schools != null && success.schools.size() > 0) {
                            UserPrefs.getInstance().saveUserConfirmed(0);
                            SchoolManager schoolManager = SchoolManager.getInstance();
                            schoolManager.insertOrUpdate(success.schools);
                            School userSchool = null;
                            for (School school : success.schools) {
                                if (school.schoolId.equals(UserPrefs.getInstance().getPreviousUserSchool().schoolId))
                                    userSchool = school;
                            }

                            if (userSchool == null && success.schools.size() == 1) {
                                userSchool = success.schools.get(0);
                            }
                            // The school is saved and the host notified only when a school was
                            // chosen and the listener is set.
                            if (userSchool != null) {
                                if (listener != null) {
                                    UserPrefs.getInstance().saveUserSchool(userSchool);
                                    UserPrefs.getInstance().saveUserSchoolId(userSchool.schoolId);
                                    updateMascot();
                                    listener.notifySuggestionsOnSchoolChange(userSchool);
                                }
                            }
                        }
                        UserPrefs.getInstance().clearPreviousUserSchool();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }

                    @Override
                    public RejoinSchoolResponse parseResponse(String json) {
                        return JottContextWrapper.readValue(json, RejoinSchoolResponse.class);
                    }
                });
            }

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mContainer != null) {
            mContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }
    }

    /**
     * When launched for the directory, tells the host on destroy, using the same holder code as
     * updateMascot with a different action code.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mIsLaunchedForDirectory && mListener != null) {
            Bundle arguments = new Bundle();
            arguments.putInt("fragment_holder", 21);
            arguments.putInt("action_code", 163);
            mListener.onFragmentInteraction(arguments);
        }
    }

    /**
     * The gap between the root view and the container grows when the keyboard takes space. The gap
     * is compared with 200 dp: if that converts to 600 px, a 100 px gap counts as closed and a 900
     * px gap counts as open.
     */
    @Override
    public void onGlobalLayout() {
        int heightDiff = mContainer.getRootView().getHeight() - mContainer.getHeight();
        // a small height difference means the soft keyboard has been closed
        if (isAdded() && getActivity() != null && heightDiff < TextUtil.dpToPixel(200.0F, getActivity())) {
            String statusText = userStatus.getText().toString();
            // Saves only when the text differs from the stored status. The keyboard is hidden and
            // focus cleared before the request, and the in-flight flag prevents a second request.
            if (!statusText.equals(UserPrefs.getInstance().getUser().status)) {
                ViewUtil.hideKeyboard(userStatus);
                Log.d("directoryTest", "onGlobalLayout called mInputdating:" + mInUpdating);
                if (!mInUpdating ) {
                    userStatus.clearFocus();
                    updateUserProfile();
                }
            }
        }
    }

    /**
     * Posts the file through Querist on a background thread and returns the response body.
     * onPostExecute then runs on the main thread and reads a filename field from that body as
     * JSON.
     */
    private class UploadPictureFile extends AsyncTask<String, HttpResponse, String> {

        private String url;
        private File file;
        private String fileKey;

        public UploadPictureFile(String url, File file, String fileKey) {
            this.url = url;
            this.file = file;
            this.fileKey = fileKey;
        }

        @Override
        protected String doInBackground(String... params) {
            // A null result tells onPostExecute the upload failed. Any exception during the
            // request or while reading the body leaves it null.
            String result = null;
            try {
                HttpResponse executeData = Querist.pictureUpload(url, file, fileKey, null, null);
                HttpEntity res = executeData.getEntity();
                result = EntityUtils.toString(res);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String res) {
            // A body that is not JSON or has no filename throws inside this try. It is only
            // printed, so the picture is neither saved as a URL nor queued.
            if (res != null) {
                try {
                    Log.d("res", res);
                    JSONObject json = new JSONObject(res);
                    String fileName = json.getString("filename");
                    if (fileKey.equals("profile")) {
                        UserPrefs.getInstance().saveProfileImageUrl(fileName);
                        newProfilePictureFile = null;
                    } else if (fileKey.equals("cover")) {
                        UserPrefs.getInstance().saveCoverImageUrl(fileName);
                        newCoverPictureFile = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // upload failed: queue the picture as a pending message
                if (fileKey.equals("cover")) {
                    // The queued path comes from the fragment's current file field, not from the
                    // task's own file, so it reflects whatever that field holds when the task
                    // finishes.
                    if (newCoverPictureFile != null)
                        PendingMessageManager.getInstance().updateCoverPic(newCoverPictureFile.getAbsolutePath());
                }
                if (fileKey.equals("profile")) {
                    if (newProfilePictureFile != null)
                        PendingMessageManager.getInstance().updateProfilePic(newProfilePictureFile.getAbsolutePath());
                }
            }
        }
    }

    //parent activity listener
    public interface Listener {
        /**
         * Implemented by the host activity. onClick uses the three click callbacks, and
         * rejoinSchool calls notifySuggestionsOnSchoolChange once a school has been saved.
         */
        void notifySuggestionsOnSchoolChange(School school);

        void didClickProfileImage();

        void didClickCoverImage();

        void didClickEditProfile();

        void didClickProfileSettings();

        void didClickChangeSchool();
    }
}
