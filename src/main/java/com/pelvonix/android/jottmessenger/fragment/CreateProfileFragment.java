/*
 * Drives the last sign-up step: the user enters a name, then a password, then a birthday, and each
 * accepted step reveals the next before a create-user request is sent. Focus, click and
 * editor-action callbacks all use currentFocusedView and ViewUtil.setGone to decide which inputs
 * and check buttons are visible. setData and persistData store values from the host activity, and
 * initViews restores them into the views. After a successful create response the user, token and
 * school data are saved, the school directory may be refreshed, the messaging connection starts,
 * and an optional profile picture is uploaded before the host is told through
 * Listener.onCreateProfile.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.activity.WebViewActivity;
import com.pelvonix.android.jottmessenger.api.Querist;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.ChatManager;
import com.pelvonix.android.jottmessenger.db.DBOpenHelper;
import com.pelvonix.android.jottmessenger.db.GroupManager;
import com.pelvonix.android.jottmessenger.db.SocialManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.model.APIError;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.model.SocialItem;
import com.pelvonix.android.jottmessenger.model.request.UpdateSchoolDirectoryRequest;
import com.pelvonix.android.jottmessenger.model.request.UserCreateRequest;
import com.pelvonix.android.jottmessenger.model.response.SchoolDirectoryResponse;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.pelvonix.android.jottmessenger.model.response.UserCreateResponse;
import com.pelvonix.android.jottmessenger.mqtt.MQTTCallbackHandler;
import com.pelvonix.android.jottmessenger.thirdparty.instagram.InstagramSession;
import com.pelvonix.android.jottmessenger.util.CameraUtil;
import com.pelvonix.android.jottmessenger.util.CroutonUtil;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.DirectoryUtil;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ValidationUtil;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.pelvonix.android.jottmessenger.util.strings.UserNameFilter;
import com.ixsatro.android.commonlibrary.base.JLFragment;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.joda.time.LocalDate;
import org.json.JSONObject;

/**
 * Registered as the click, focus, text and editor-action listener for its own views, so each
 * callback below first checks which view fired.
 */
public class CreateProfileFragment extends JLFragment implements View.OnClickListener, View.OnFocusChangeListener, TextWatcher, TextView.OnEditorActionListener {

    /**
     * Ages below this fail isMinimumAgeMet; ages of 6 or less get a different dialog from ages 7
     * to 12.
     */
    private static final int MINIMUM_AGE = 13;
    private ImageView profileImage;
    private EditText userNameET;
    private EditText passwordET;
    private ImageButton checkUserName, checkPassword;
    private Button finishButton;
    private TextView termsAndServicesText;
    private Listener listener;
    /**
     * Sign-up values stored by setData and copied into the create request; a non-empty schoolId
     * here overrides the id taken from school.
     */
    private String phone, email, schoolId;
    /**
     * Not read or written anywhere in this class; setData stores its date-of-birth argument in
     * mDOBString instead.
     */
    private String dOB;
    /**
     * Sent unchanged as the kh field of the create request.
     */
    private String kh;
    /**
     * Built in initViews and shown while the username check and the create flow run; userCreated
     * dismisses it only if it is still showing.
     */
    private Dialog progressDialog;
    /**
     * Optional picture from the host; when set it is previewed in initViews and uploaded after the
     * account is created.
     */
    private File pictureFile;
    private School school;

    /**
     * Read from the stored InstagramSession in initViews; a non-empty token is sent with hasIg
     * "1", otherwise an empty token and "0".
     */
    private String iGAccessToken, iGProfileImagePath, iGFullName;
    /**
     * Restored by persistData so a rebuilt view can refill the username and password fields.
     */
    private String username = null;
    private String birthday = null;
    private String password = null;
    /**
     * Birthday as year-month-day with two-digit month and day, or empty when unset; initViews
     * fills it with today's date if still empty.
     */
    private String mDOBString = "";

    private DatePicker mDatePicker;
    private ImageButton mBirthdayButton;
    private EditText mBirthday;
    /**
     * Records which step the user is on (name, password or birthday) so setButtonsEnable knows
     * which check button to update.
     */
    private EditText currentFocusedView;

    /**
     * The same activity as listener, cast to a second interface; used to ask the host to change
     * screens via a Bundle.
     */
    private FragmentInteractionListener mListener;

    /**
     * Bound to the main looper so the debounced birthday update runs on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("newNetworkCall", "CreateProfile-onCreateView:");
        return inflater.inflate(R.layout.fragment_create_profile, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.d("newNetworkCall", "CreateProfile-onActivityCreated:");
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here rather than in onCreateView because initViews reads getView().
        initViews();
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d("newNetworkCall", "CreateProfile-onAttach:");
        super.onAttach(activity);
        try {
            // Both casts must succeed, so the host activity has to implement Listener and
            // FragmentInteractionListener or attaching fails with a ClassCastException.
            listener = (Listener) activity;
            mListener = (FragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ChatMessageFragment.Listener");
        }
    }

    /**
     * Binds all views and listeners, then restores any saved name, password, picture and birthday
     * and picks which step to show first.
     */
    private void initViews() {
        Log.d("newNetworkCall", "CreateProfile-initViews:");
        progressDialog = DialogUtil.getProgressDialog(getActivity());
        profileImage = (ImageView) getView().findViewById(R.id.profile_image);
        profileImage.setOnClickListener(this);
        userNameET = (EditText) getView().findViewById(R.id.et_username);
        userNameET.setOnFocusChangeListener(this);
        userNameET.addTextChangedListener(this);
        userNameET.setOnEditorActionListener(this);
        passwordET = (EditText) getView().findViewById(R.id.et_password);
        passwordET.setOnFocusChangeListener(this);
        passwordET.addTextChangedListener(this);
        passwordET.setOnEditorActionListener(this);

        checkUserName = (ImageButton) getView().findViewById(R.id.btn_check_user_name);
        checkUserName.setOnClickListener(this);
        checkPassword = (ImageButton) getView().findViewById(R.id.btn_check_password);
        checkPassword.setOnClickListener(this);

        finishButton = (Button) getView().findViewById(R.id.btn_finish);
        finishButton.setOnClickListener(this);
        termsAndServicesText = (TextView) getView().findViewById(R.id.text_terms);

        // Makes the tail of the terms string, from character index 31 to its end, grey and
        // tappable; the tap opens the terms page in WebViewActivity.
        SpannableString string = new SpannableString(getString(R.string.terms));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent intent = WebViewActivity.getIntent(getActivity(), "http://messenger-app.example/privacyandterms/");
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Keeps the clickable text without the default link underline.
                ds.setUnderlineText(false);
            }
        };
        string.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_gray)), 31, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(clickableSpan, 31, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsAndServicesText.setText(string);
        // LinkMovementMethod is needed for the ClickableSpan to receive taps.
        termsAndServicesText.setMovementMethod(LinkMovementMethod.getInstance());

        InstagramSession instagramSession = new InstagramSession(getActivity());
        iGAccessToken = instagramSession.getAccessToken();
        iGFullName = instagramSession.getName();
        iGProfileImagePath = instagramSession.getProfilePicture();

        // The preview is decoded at twice the 150dp picture size; the sampled decode can return
        // null, in which case the default image stays.
        if (pictureFile != null) {
            int pictureSize = CameraUtil.dpToPx(getActivity(), 150);
            Bitmap bitmap = CameraUtil.decodeSampledBitmapFromFile(pictureFile.getAbsolutePath(), pictureSize * 2, pictureSize * 2);
            if (bitmap != null) {
                profileImage.setImageBitmap(bitmap);
            }
        }

        Log.d("newNetworkCall", "CreateProfile-initViews:username:" + username);
        Log.d("newNetworkCall", "CreateProfile-initViews:usernameET:" + userNameET.getText().toString());

        // Values stored by persistData are put back and the cursor placed at the end of the text.
        if (username != null) {
            userNameET.setText(username);
            userNameET.setSelection(username.length());
        }

        userNameET.setFilters(new InputFilter[]{new UserNameFilter()});

        if (password != null) {
            passwordET.setText(password);
            passwordET.setSelection(password.length());
        }
        mDatePicker = (DatePicker) getView().findViewById(R.id.view_date_picker);
        // Blocks the picker's child fields from taking focus.
        mDatePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

        mBirthdayButton = (ImageButton) getView().findViewById(R.id.btn_check_birthdy);
        mBirthday = (EditText) getView().findViewById(R.id.et_birthday);
        // The birthday field is display only; taps reach onClick, which opens the birthday step
        // instead of a keyboard.
        mBirthday.setFocusable(false);
        Calendar c = Calendar.getInstance();

        // With no stored birthday the picker starts at today and mDOBString gets today's date,
        // e.g. month index 2 and day 7 give month "03" and day "07", but the birthday text stays
        // empty.
        if (mDOBString.length() == 0) {
            mDatePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE), dateChangeListener);
            mDOBString = c.get(Calendar.YEAR) + "-" +
                         (getFormattedVal(c.get(Calendar.MONTH) + 1)) + "-" +
                         (getFormattedVal(c.get(Calendar.DATE)));
        } else {
            // Parses the stored string back into numbers; the month is reduced by one because
            // Calendar and DatePicker count months from zero, so "03" becomes index 2, shown as
            // "March".
            String[] dob = mDOBString.split("-");
            int year = Integer.valueOf(dob[0]);
            int month = Integer.valueOf(dob[1]) - 1;
            int date = Integer.valueOf(dob[2]);
            c.set(year, month, date);
            mDatePicker.init(year, month, date, dateChangeListener);
            mBirthday.setText(c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " + date + ", " + year);
            mBirthdayButton.setEnabled(true);
        }

        Log.d("newNetworkCall", "CreateProfile-initViews:birthday:" + mBirthday.getText().toString());

        mBirthdayButton.setOnClickListener(this);
        mBirthday.setOnClickListener(this);
        passwordET.setOnClickListener(this);

        // A filled birthday text means the earlier steps were done, so all fields and the picker
        // are shown with the birthday focused; otherwise the form starts at the username field.
        if (!TextUtils.isEmpty(mBirthday.getText().toString())) {
            ViewUtil.setGone(true, checkPassword, checkUserName);
            ViewUtil.setGone(false, userNameET, passwordET, mBirthday, mBirthdayButton, mDatePicker);
            mBirthday.requestFocus();
            currentFocusedView = mBirthday;
        } else {
            // The short delay lets the view finish laying out before focus is taken and the
            // keyboard opened.
            userNameET.postDelayed(new Runnable() {
                @Override
                public void run() {
                    userNameET.requestFocus();
                    ViewUtil.showKeyboard(userNameET);
                }
            }, 100);
        }
    }

    /**
     * Each picker change starts a 500 ms timer; a later change within that time replaces it, so
     * the text and mDOBString are updated only once scrolling settles.
     */
    private DatePicker.OnDateChangedListener dateChangeListener = new DatePicker.OnDateChangedListener() {
        @Override
        public void onDateChanged(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {

            // Debounced: only the last change within 500 ms updates the birthday text
            final Runnable updateTask = new Runnable() {
                @Override
                public void run() {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(year, monthOfYear, dayOfMonth);
                    Date today = Calendar.getInstance().getTime();
                    // A date that is not before the current moment is reset to today, both in the
                    // calendar and on the picker itself.
                    if (!calendar.getTime().before(today)){
                        calendar.setTime(today);
                        view.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                    }

                    // The month name comes from the calendar, while the day and year come from the
                    // listener arguments.
                    mBirthday.setText(calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US) + " " + dayOfMonth + ", " + year);
                    mDOBString = year + "-" +
                                 (getFormattedVal(monthOfYear + 1)) + "-" +
                                 (getFormattedVal(dayOfMonth));
                }
            };

            mBirthdayButton.setEnabled(true);
            ViewUtil.setGone(false, mBirthdayButton);
            // Removes every pending callback on this handler, which cancels the previous update
            // task.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(updateTask, 500);
        }
    };

    /**
     * Pads a number to at least two digits: 3 gives "03", 12 stays "12".
     */
    private String getFormattedVal(final int val) {
        String formattedMonth =  String.valueOf(val);
        if (formattedMonth.length() < 2) {
            formattedMonth = "0" + formattedMonth;
        }
        return formattedMonth;
    }

    /**
     * Asks the host to let the user choose a different school; called when the user cancels the
     * age and school mismatch dialog.
     */
    private void onAdjustSchoolButton() {
        if(mListener != null) {
            Bundle bundle = new Bundle();
            // Same holder value 24 as onForceLogout; only the boolean flag tells the two requests
            // apart.
            bundle.putInt("fragment_holder", 24);
            bundle.putBoolean("adjust_school_pressed", true);
            mListener.onFragmentInteraction(bundle);
        }
    }

    /**
     * Asks the host to log the user out; called from both buttons of the too-young dialog.
     */
    private void onForceLogout() {
        if(mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 24);
            bundle.putBoolean("force_log_out", true);
            mListener.onFragmentInteraction(bundle);
        }
    }

    /**
     * Computes the age from the picker's current values, adding one to the zero-based month for
     * LocalDate. For example age 5 shows the invalid-date dialog and returns false, age 12 shows
     * the not-qualified dialog, whose buttons force a logout, and returns false, and age 13
     * returns true with no dialog.
     */
    private boolean isMinimumAgeMet() {
        int age = TimeUtil.getAge(new LocalDate(mDatePicker.getYear(), (mDatePicker.getMonth() + 1), mDatePicker.getDayOfMonth()));
        boolean isAgeMet = true;
        if (age < MINIMUM_AGE) {
            isAgeMet = false;
            if (age <= 6) {
                DialogUtil.showMessageDialog(getActivity().getString(R.string.dob_not_valid), getActivity(), new DialogUtil.ConfirmListener() {
                    @Override
                    public void didConfirm() {}

                    @Override
                    public void didCancel() {}
                });

            } else {
                DialogUtil.showMessageDialog(getActivity().getString(R.string.dob_do_not_qualify_msg), getActivity(), new DialogUtil.ConfirmListener() {
                    @Override
                    public void didConfirm() { onForceLogout(); }

                    @Override
                    public void didCancel() { onForceLogout(); }
                });
            }
        }
        return isAgeMet;
    }

    /**
     * Runs when the birthday check button is pressed and decides whether the finish button can be
     * shown.
     */
    private void validateBirtday() {
        // Rebuilt from the picker so the value is current even if the debounced update has not yet
        // run.
        mDOBString = mDatePicker.getYear() + "-" + getFormattedVal(mDatePicker.getMonth() + 1) + "-" + getFormattedVal(mDatePicker.getDayOfMonth());
        final int age = TimeUtil.getAge(new LocalDate(mDatePicker.getYear(), (mDatePicker.getMonth() + 1), mDatePicker.getDayOfMonth()));

        if (isMinimumAgeMet()) {
            // With a school, the age must fit DirectoryUtil.isUserAgeMatch for its levels; on a
            // mismatch a dialog is shown whose cancel button sends the user to pick another
            // school, and the finish button stays hidden.
            if (school != null) {
                Log.d("newNetworkCall", "validateBirtday:age:" + age);
                if (DirectoryUtil.isUserAgeMatch(school.levels, age)) {
                    ViewUtil.setGone(true, mDatePicker, mBirthdayButton);
                    ViewUtil.setGone(false, finishButton, termsAndServicesText);
                } else {
                    DialogUtil.ageSchoolMismatchDialog(school.name, school.levels, age, getActivity(), new DialogUtil.ConfirmListener() {
                        @Override
                        public void didConfirm() {

                        }

                        @Override
                        public void didCancel() {
                            onAdjustSchoolButton();
                        }
                    });
                }
            } else {
                ViewUtil.setGone(true, mDatePicker, mBirthdayButton);
                ViewUtil.setGone(false, finishButton, termsAndServicesText);
            }
        }
    }

    /**
     * Called by the host after a new school is chosen; focusing the birthday lets the user run the
     * birthday check again against the new school.
     */
    public void updateSchool(final School _school) {
        Log.d("newNetworkCall", "updateSchool:");
        school = _school;
        Log.d("newNetworkCall", "updateSchool:" + school);
        mBirthday.requestFocus();
    }

    @Override
    public void onClick(View v) {
        Log.d("newNetworkCall", "onClick:");
        // Dispatches on the clicked view: check buttons run their step's validation, the finish
        // button creates the profile, and taps on the birthday or password field switch the
        // visible step.
        if (v == finishButton) {
            createProfile();
        } else if (v == checkUserName) {
            // The username check button validates the text with the FULL_NAME rules.
            validate(Validate.FULL_NAME, userNameET.getText().toString().trim());
        } else if (v == mBirthdayButton) {
            validateBirtday();
        } else if (v == checkPassword) {
            validate(Validate.PASSWORD, passwordET.getText().toString().trim());
        } else if (v == profileImage) {
            if (listener != null) {
                listener.onChangeProfilePicture();
            }
        } else if (v == mBirthday) {
            // Tapping the birthday hides the check buttons, finish button and terms so the
            // birthday step can be run again.
            ViewUtil.setGone(true, checkPassword, checkUserName, finishButton, termsAndServicesText);
            ViewUtil.setGone(false, userNameET, passwordET, mBirthday, mBirthdayButton, mDatePicker);
            mBirthday.requestFocus();
            currentFocusedView = mBirthday;
        } else if (v == passwordET) {
            currentFocusedView = passwordET;
            ViewUtil.setGone(true, checkUserName, finishButton, termsAndServicesText, mBirthdayButton, mBirthday, mDatePicker);
            ViewUtil.setGone(false, checkPassword);
        }
    }

    /**
     * Validates one step and, when ValidationUtil returns no message, reveals the next step; any
     * message is shown as an alert instead.
     */
    private void validate(Validate validate, String value) {
        Log.d("newNetworkCall", "validate:");
        switch (validate) {
            case USER_NAME:
                String alertMsg = ValidationUtil.getValidationStatus(ValidationUtil.Type.USER_NAME, value);
                if (alertMsg == null) {
                    // USER_NAME is the only case that also checks the name with the server before
                    // moving on.
                    validateUserNameWithAPI(value);
                } else {
                    setAlertMsg(alertMsg);
                }
                break;
            case FULL_NAME:
                alertMsg = ValidationUtil.getValidationStatus(ValidationUtil.Type.FULL_NAME, value);
                if (alertMsg == null) {
                    ViewUtil.setGone(false, passwordET, checkPassword);
                    passwordET.requestFocus();
                } else {
                    setAlertMsg(alertMsg);
                }
                break;
            case PASSWORD:
                // The password is compared with the trimmed username ignoring case, so "Alex" and
                // "alex" count as the same and are rejected before other rules run.
                if (value.equalsIgnoreCase(userNameET.getText().toString().trim())) {
                    setAlertMsg(getString(R.string.password_cannot_match_username));
                    return;
                }

                alertMsg = ValidationUtil.getValidationStatus(ValidationUtil.Type.PASSWORD, value);
                if (alertMsg == null) {
                    ViewUtil.hideKeyboard(passwordET);
                    // On a first pass the birthday text is empty, so only the picker and birthday
                    // field are added; on a later pass the whole form is shown again.
                    if (TextUtils.isEmpty(mBirthday.getText().toString())) {
                        ViewUtil.setGone(true, checkPassword);
                        ViewUtil.setGone(false, mDatePicker, mBirthday);
                    } else {
                        ViewUtil.setGone(true, checkPassword, checkUserName);
                        ViewUtil.setGone(false, userNameET, passwordET, mBirthday, mBirthdayButton, mDatePicker);
                    }
                    mBirthdayButton.requestFocus();
                } else {
                    setAlertMsg(alertMsg);
                }
                break;
        }
    }

    /**
     * Asks the server whether the name can be used; a successful response moves the user on to the
     * password step.
     */
    private void validateUserNameWithAPI(String userName) {
        progressDialog.show();
        ManagerFactory.getSharedContext().getNetworkCallManager()
                .userNameCheck(progressDialog, userName, new JLResponseManagerListener<SimpleStatusResponse>() {
                    @Override
                    public void onResponse(SimpleStatusResponse data) {
                        ViewUtil.setGone(false, passwordET, checkPassword);
                        passwordET.requestFocus();
                        // Delays the keyboard briefly so it opens after passwordET has taken
                        // focus.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ViewUtil.showKeyboard(passwordET);
                            }
                        }, 100);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors without a message show nothing.
                        if (error.getMessage() != null) {
                            CroutonUtil.showCrouton(getActivity(), error.getMessage());
                        }
                    }

                    @Override
                    public SimpleStatusResponse parseResponse(String responseString) {
                        return JottContextWrapper.readValue(responseString, SimpleStatusResponse.class);
                    }
                });
    }

    /**
     * Uploads pictureFile under the form key "profile"; the task calls userCreated when done,
     * whatever the result.
     */
    private void uploadProfilePicture() {
        new UploadPictureFile("user/profileUpload", pictureFile, "profile").execute("");
    }

    /**
     * Linear search returning the first school with an equal schoolId, or null if none matches.
     */
    private School findSchool(String schoolId, List<School> schools) {
        for (School matchSchool : schools) {
            if (matchSchool.schoolId.equals(schoolId)) {
                return matchSchool;
            }
        }
        return null;
    }

    /**
     * Sends the collected sign-up data; passes null instead of the progress dialog, so this class
     * dismisses the dialog itself on every path.
     */
    private void createProfile() {
        progressDialog.show();
        UserCreateRequest userCreateRequest = new UserCreateRequest();
        userCreateRequest.phone = phone;
        userCreateRequest.email = email;
        userCreateRequest.birthday = mDOBString;
        userCreateRequest.name = userNameET.getText().toString().trim();
        userCreateRequest.password = passwordET.getText().toString().trim();
        userCreateRequest.accessToken = (!ViewUtil.isEmpty(iGAccessToken)) ? iGAccessToken : "";
        userCreateRequest.hasIg = (!ViewUtil.isEmpty(iGAccessToken)) ? "1" : "0";
        userCreateRequest.status = "";
        userCreateRequest.kh = kh;
        if (school != null) userCreateRequest.schoolId = school.schoolId;
        // The explicit schoolId from setData wins over the school object's id when it is
        // non-empty.
        if (!TextUtils.isEmpty(schoolId)) userCreateRequest.schoolId = schoolId;

        ManagerFactory.getSharedContext().getNetworkCallManager().userCreate(null, userCreateRequest, new JLResponseManagerListener<UserCreateResponse>() {
            @Override
            public void onResponse(UserCreateResponse userCreateResponse) {
                // A response without a user is treated as a failure: the dialog closes and the
                // host is told with a null error.
                if (userCreateResponse == null || userCreateResponse.user == null) {
                    progressDialog.dismiss();
                    listener.onError(null);
                } else {
                    // The local database name is set from the new username before the user table
                    // is cleared and refilled.
                    DBOpenHelper.setDbName(userCreateResponse.user.userName);
                    UserManager.getInstance().delete().execute();
                    UserPrefs.getInstance().saveDeviceLastSuggestTime("");
                    UserPrefs.getInstance().saveUser(userCreateResponse.user);
                    Log.d("signupTest", "after save sharedpref:" + UserPrefs.getInstance().getUserId());
                    UserPrefs.getInstance().saveToken(userCreateResponse.token);
                    UserPrefs.getInstance().saveMqttServiceTimeout(userCreateResponse.mqttServiceTimeout);
                    // The chosen school is looked up in the server's school list; only a school
                    // found there is saved and has its directory refreshed, otherwise creation
                    // completes directly.
                    if (school != null && school.schoolId != null) {
                        School _school = findSchool(CreateProfileFragment.this.school.schoolId, userCreateResponse.schools);
                        if (_school != null) {
                            UserPrefs.getInstance().saveUserSchool(_school);
                            updateSchoolDirectory(_school);
                        } else {
                            completeUserCreation();
                        }
                    } else {
                        completeUserCreation();
                    }
                    // Contacts and groups are stored only when present and non-empty; each group
                    // goes to both the chat and group managers.
                    if (userCreateResponse.contacts != null && userCreateResponse.contacts.size() > 0) {
                        UserManager.getInstance().insertOrUpdate(userCreateResponse.contacts);
                    }
                    if (userCreateResponse.groups != null && userCreateResponse.groups.size() > 0) {
                        ChatManager.getInstance().insertGroupChat(userCreateResponse.groups);
                        GroupManager.getInstance().addGroup(userCreateResponse.groups);
                    }
                    if (userCreateResponse.profileManifest.size() > 0) {
                        // Each profile manifest entry is wrapped in a SocialItem and added to the
                        // social store.
                        for (int i = 0; i < userCreateResponse.profileManifest.size(); i++) {
                            SocialItem social = new SocialItem(userCreateResponse.profileManifest.get(i));
                            SocialManager.getInstance().addSocial(social);
                        }
                    }
                    UserPrefs.getInstance().saveLastSuggestTime(userCreateResponse.lastSuggestTime);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error only the dialog is closed; the host is not notified and the
                // form stays as it was.
                progressDialog.dismiss();
            }

            @Override
            public UserCreateResponse parseResponse(String responseString) {
                Log.d("signupTest", "responseString received");
                return JottContextWrapper.readValue(responseString, UserCreateResponse.class);
            }
        });
    }

    /**
     * For a locked school, sends the ids of users already stored for that school and stores the
     * new users and lock manifest from the reply; an unlocked school skips the request.
     */
    private void updateSchoolDirectory(School school) {
        final UpdateSchoolDirectoryRequest updateSchoolDirectoryRequest = new UpdateSchoolDirectoryRequest();
        updateSchoolDirectoryRequest.schoolId = school.schoolId;
        updateSchoolDirectoryRequest.userIds = UserManager.getInstance().getUserIdsFromASchool(school.schoolId);

        if (school.locked == 1) {
            ManagerFactory.getSharedContext().getNetworkCallManager()
                    .updateSchoolDirectory(progressDialog, updateSchoolDirectoryRequest, new JLResponseManagerListener<SchoolDirectoryResponse>() {
                        @Override
                        public void onResponse(SchoolDirectoryResponse success) {
                            UserManager.getInstance().insertOrUpdate(success.newUsers);
                            UserPrefs.getInstance().saveLockManifest(success.lockManifest);
                            completeUserCreation();
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // A failed directory update still completes account creation.
                            completeUserCreation();
                        }

                        @Override
                        public SchoolDirectoryResponse parseResponse(String responseString) {
                            return JottContextWrapper.readValue(responseString, SchoolDirectoryResponse.class);
                        }
                    });
        } else {
            completeUserCreation();
        }
    }

    /**
     * Starts the messaging connection, then either uploads the picture, which calls userCreated
     * when it finishes, or calls userCreated at once.
     */
    private void completeUserCreation() {
        ManagerFactory.getSharedContext().getHydraManager().connect(MQTTCallbackHandler.getInstance());
        if (pictureFile != null) {
            uploadProfilePicture();
        } else {
            userCreated();
        }
    }

    private void userCreated() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        listener.onCreateProfile();
    }

    /**
     * Clears any showing alerts first so only the newest message is visible.
     */
    private void setAlertMsg(String msg) {
        CroutonUtil.cancelAllCroutons();
        CroutonUtil.showCrouton(getActivity(), msg, R.id.crouton_container);
    }

    /**
     * Focusing the username or password field hides every other step's controls and shows only
     * that field's check button; losing focus changes no visibility but still refreshes button
     * states.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        Log.d("newNetworkCall", "onFocusChange:");
        if (hasFocus) {
            if (v == userNameET) {
                Log.d("newNetworkCall", "onFocusChange: userName");
                currentFocusedView = userNameET;
                ViewUtil.setGone(true, passwordET, checkPassword, finishButton, termsAndServicesText, mDatePicker, mBirthday, mBirthdayButton);
                ViewUtil.setGone(false, checkUserName);
            } else if (v == passwordET) {
                Log.d("newNetworkCall", "onFocusChange: password");
                currentFocusedView = passwordET;
                ViewUtil.setGone(true, checkUserName, finishButton, termsAndServicesText, mBirthdayButton, mBirthday, mDatePicker);
                ViewUtil.setGone(false, checkPassword);
            }
        }
        setButtonsEnable();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        setButtonsEnable();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Stores sign-up data from the host; an empty date of birth makes the host start over, but
     * only if the fragment is already attached, since listener is set in onAttach.
     */
    public void setData(String phone, String email, String dOB, File pictureFile, School school, String kh, String schoolId) {
        Log.d("newNetworkCall", "setData: phone:" + phone + " doB:" + dOB);
        if (school != null) {
            Log.d("newNetworkCall", "setData: school:" + school.name);
        }
        this.phone = phone;
        this.email = email;
        this.mDOBString = dOB;
        this.pictureFile = pictureFile;
        this.school = school;
        this.kh = kh;
        this.schoolId = schoolId;
        if (TextUtils.isEmpty(dOB) && listener != null) {
            listener.startOver();
        }
    }

    public void setProfileImage(File pictureFile) {
        this.pictureFile = pictureFile;
    }

    /**
     * Kept so initViews can refill the fields after the view is rebuilt.
     */
    public void persistData(String username, String birthday, String password) {
        Log.d("newNetworkCall", "persistData: username:" + username + " birthday:" + birthday);
        this.username = username;
        this.birthday = birthday;
        this.password = password;
    }

    /**
     * Returns the trimmed name, or null when it is blank.
     */
    public String getUsername() {
        return (userNameET.getText().toString().trim().length() == 0) ? null : userNameET.getText().toString().trim();
    }

    /**
     * Returns mDOBString as it stands, which may still be today's date filled in by initViews.
     */
    public String getBirthday() {
        return mDOBString;
    }

    /**
     * Returns the trimmed password, or null when it is blank.
     */
    public String getPassword() {
        return (passwordET.getText().toString().trim().length() == 0) ? null : passwordET.getText().toString().trim();
    }

    /**
     * Updates only the check button of the current step: the username check needs at least 4
     * trimmed characters ("abc" disables it, "abcd" enables it), the birthday button needs a
     * birthday text of at least 4 characters, and the password check is always enabled.
     */
    private void setButtonsEnable() {
        Log.d("newNetworkCall", "setButtonsEnable:");
        if (currentFocusedView == userNameET) {
            Log.d("newNetworkCall", "setButtonsEnable:userName");
            checkUserName.setEnabled(userNameET.getText().toString().trim().length() < 4 ? false : true);
        } else if (currentFocusedView == mBirthday) {
            Log.d("newNetworkCall", "setButtonsEnable:Birthday");
            if (mBirthday != null) {
                mBirthdayButton.setEnabled(mBirthday.getText().toString().trim().length() >= 4);
                ViewUtil.setGone(false, userNameET, passwordET, mBirthdayButton);
            }
            // While on the birthday step the finish button and terms are hidden until
            // validateBirtday passes.
            ViewUtil.setGone(true, finishButton, termsAndServicesText);
        } else if (currentFocusedView == passwordET) {
            Log.d("newNetworkCall", "setButtonsEnable:password");
            checkPassword.setEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Lets the keyboard's next and done keys press the matching check button, but only when that
     * button is enabled.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        Log.d("newNetworkCall", "onEditorAction:");
        boolean handled = true;
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (v == userNameET && checkUserName.isEnabled()) {
                checkUserName.performClick();
            } else if (v == mBirthday && mBirthdayButton.isEnabled()) {
                mBirthdayButton.performClick();
            }
        } else if (actionId == EditorInfo.IME_ACTION_DONE && v == passwordET) {
            if (checkPassword.isEnabled()) {
                checkPassword.performClick();
            }
        } else {
            // Only actions other than NEXT, or DONE on the password field, are left for the system
            // to handle; a NEXT on any field is always consumed.
            handled = false;
        }
        return handled;
    }

    /**
     * Implemented by the host activity; onError receives null from this class when the create
     * response has no user.
     */
    public interface Listener {
        void onChangeProfilePicture();

        void onCreateProfile();

        void onError(APIError error);

        void startOver();
    }

    private enum Validate {
        USER_NAME, FULL_NAME, PASSWORD
    }

    /**
     * Uploads a file off the main thread and reports back on the main thread through
     * onPostExecute.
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
            // Any failure during the upload or while reading the body leaves the result null.
            String result = null;
            try {
                HttpResponse httpResponse = Querist.pictureUpload(url, file, fileKey, null, null);
                HttpEntity entity = httpResponse.getEntity();
                result = EntityUtils.toString(entity);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String res) {
            // The JSON "filename" value is saved as both the profile and cover image URL; a null
            // result or a parse failure saves nothing.
            if (res != null) {
                try {
                    Log.d("res", res);
                    JSONObject profileImage = new JSONObject(res);
                    String pictureUrl = profileImage.getString("filename");
                    UserPrefs.getInstance().saveProfileImageUrl(pictureUrl);
                    UserPrefs.getInstance().saveCoverImageUrl(pictureUrl);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Runs on every path so the sign-up flow finishes even if the picture upload failed.
            userCreated();
        }
    }
}
