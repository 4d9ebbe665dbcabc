/*
 * Screen for editing the stored user's full name, username, birthday, school, profile picture and
 * cover picture, seeded from UserPrefs and saved through the shared network call manager. Edits
 * wait in fields (newSchoolId, dobString, rejoinSchool, mNewSchool*, and the two new picture
 * files) until Save runs checkAndUpdateUserProfile. That method either goes straight to picture
 * uploads, or runs updateUserProfile, then an optional rejoin call, then updateUserData and
 * updateData, and ends in checkAndUploadImage. Pictures are picked from the gallery and cropped
 * here, or requested from the host through action bundles, and the profile picture uploads before
 * the cover. The host activity must implement both Listener and FragmentInteractionListener, and
 * it drives the fragment through the public change, leave, rejoin, birthday, show and hide
 * methods.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.camera.CropImageIntentBuilder;
import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.api.Querist;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.PendingMessageManager;
import com.pelvonix.android.jottmessenger.db.SchoolManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.model.APIError;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.request.UpdateSchoolDirectoryRequest;
import com.pelvonix.android.jottmessenger.model.request.UserUpdateRequest;
import com.pelvonix.android.jottmessenger.model.response.LoginResponse;
import com.pelvonix.android.jottmessenger.model.response.RejoinSchoolResponse;
import com.pelvonix.android.jottmessenger.model.response.SchoolDirectoryResponse;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.pelvonix.android.jottmessenger.util.CameraUtil;
import com.pelvonix.android.jottmessenger.util.ChatImageUtil;
import com.pelvonix.android.jottmessenger.util.CroutonUtil;
import com.pelvonix.android.jottmessenger.util.DefaultPrefs;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.DirectoryUtil;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ValidationUtil;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.pelvonix.android.jottmessenger.util.strings.FullNameFilter;
import com.ixsatro.android.commonlibrary.base.JLFragment;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import java.io.File;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.droidparts.util.L;
import org.json.JSONObject;

/**
 * Acts as its own click, focus and text listener, so each callback below tells its sources apart
 * by comparing the view against the stored fields.
 */
public class EditProfileFragment extends JLFragment implements View.OnClickListener, View.OnFocusChangeListener, TextWatcher {

    /**
     * Same host activity as listener, cast to the other interface; receives Bundles keyed
     * "fragment_holder" (always 2 here) and "action_code".
     */
    private FragmentInteractionListener mListener;
    /**
     * Host callbacks for cancel, school and birthday pickers, save completion, errors and
     * school-change notifications; onAttach sets it together with mListener.
     */
    private Listener listener;
    private View editProfileContent;
    private EditText fullName, userName;
    private ImageView profileImage, coverImage;
    private TextView cancelBtn, saveBtn;
    private TextView network;
    private View networkLayout;
    private TextView networkLegend;
    private LinearLayout profileLayout, coverLayout;
    private Dialog progressDialog;
    /**
     * Crop destination created in onActivityResult; after a successful crop it becomes the new
     * profile or cover file, and it is later sent to the host in the action 132 bundle.
     */
    private File outputMediaFile;
    /**
     * School the user will have after saving; seeded with the stored school id so an untouched
     * school compares equal, and set to null by leaveSchool to request leaving.
     */
    private String newSchoolId;
    /**
     * True when the chosen school is the one saved as the previous school, which sends the save
     * through the rejoin call instead of a plain school id change.
     */
    private boolean rejoinSchool;
    private TextView birthdayText;
    private View birthdayLayout;
    /**
     * Birthday picked but not yet saved; null means no birthday change, so setViews and
     * changeBirthday reset it whenever the shown date equals the stored one.
     */
    private String dobString;
    private static final int REQUEST_LOAD_PICTURE_FROM_GALLERY = 1;
    private static final int REQUEST_CROP_PICTURE = 2;
    /**
     * View ids of the two image layouts, recorded when their context menus open; both menu items
     * carry the layout's id, so the id says which picture the choice is for.
     */
    private int mChangeCoverID, mChangeProfileID;
    /**
     * Tells the crop result and the upload-finished bundle whether the cover (true) or the profile
     * picture (false) is being edited.
     */
    private boolean mEditingCover;
    /**
     * Set by failed validation and cleared by any text edit or a successful server username check;
     * while true, onClick ignores Save.
     */
    private boolean isError = false;
    /**
     * Name, level and profile of a school picked through changeSchool, used for the age-fit check
     * and the change-birthday dialog; mNewSchoolName stays null until a school is picked.
     */
    private String mNewSchoolName;
    private String mNewSchoolLevel;
    private String mNewSchoolProfile;

    @Override
    public void onAttach(Activity activity) {
        // Both casts share one try block, so the thrown message names only Listener even when the
        // FragmentInteractionListener cast is the one that fails.
        super.onAttach(activity);
        try {
            listener = (Listener) activity;
            mListener = (FragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement EditProfileFragment.Listener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_profile, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: setViews writes into the views and sets the filter that initViews looks
        // up first.
        initViews();
        setViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        L.i("onResume");
        // Hides the keyboard about 100 ms after resume, once the window token is available; the
        // null checks cover a resume before onActivityCreated has found the views.
        if(fullName != null) {
            fullName.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The fragment may be detached by the time the delayed runnable runs, so
                    // getActivity is checked before asking for the input method service.
                    if(getActivity() != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(fullName.getWindowToken(), 0);
                    }
                }
            }, 100);
        }

        if(userName != null) {
            userName.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(getActivity() != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(userName.getWindowToken(), 0);
                    }
                }
            }, 100);
        }
    }

    private void initViews() {
        // Starting from the stored school id lets checkAndUpdateUserProfile treat an untouched
        // school as unchanged.
        newSchoolId = UserPrefs.getInstance().getUser().schoolId;
        fullName = (EditText) getView().findViewById(R.id.et_fullname);
        userName = (EditText) getView().findViewById(R.id.et_username);
        profileImage = (ImageView) getView().findViewById(R.id.profile_img);
        profileLayout = (LinearLayout) getView().findViewById(R.id.layout_profile_img);
        coverImage = (ImageView) getView().findViewById(R.id.cover_img);
        coverLayout = (LinearLayout) getView().findViewById(R.id.layout_cover_img);
        network = (TextView) getView().findViewById(R.id.tv_network);
        networkLayout = getView().findViewById(R.id.layout_network);
        networkLegend = (TextView) getView().findViewById(R.id.tv_network_legend);
        birthdayLayout = getView().findViewById(R.id.layout_birthday);
        birthdayText = (TextView) getView().findViewById(R.id.text_birthday);
        saveBtn = (TextView) getView().findViewById(R.id.btn_save);
        cancelBtn = (TextView) getView().findViewById(R.id.btn_cancel);
        editProfileContent = getView().findViewById(R.id.editProfileContent);
        progressDialog = DialogUtil.getProgressDialog(getActivity());
        saveBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        network.setOnClickListener(this);
        profileLayout.setOnClickListener(this);
        coverLayout.setOnClickListener(this);
        // Both image layouts get context menus; onClick opens them on a plain tap, so a tap and a
        // long press show the same two choices.
        registerForContextMenu(coverLayout);
        registerForContextMenu(profileLayout);
        birthdayLayout.setOnClickListener(this);
        fullName.setOnFocusChangeListener(this);
        userName.setOnFocusChangeListener(this);
        editProfileContent.setOnClickListener(this);
        fullName.addTextChangedListener(this);
        userName.addTextChangedListener(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Records which layout opened the menu; until a layout's menu has opened, its id field
        // stays 0.
        if(v == coverLayout) {
            mChangeCoverID = v.getId();
        } else if (v == profileLayout) {
            mChangeProfileID = v.getId();
        }
        // Both items use the layout's view id as item id, so onContextItemSelected uses the title
        // to pick the action and the id to pick the picture.
        menu.add(Menu.NONE, v.getId(), Menu.NONE, getString(R.string.take_new_photo));
        menu.add(Menu.NONE, v.getId(), Menu.NONE, getString(R.string.choose_existing));

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // With no interaction listener, the selection is still consumed (true) but nothing
        // happens.
        if (mListener == null)
            return true;
        if (item.getTitle().equals(getString(R.string.take_new_photo))) {
            Bundle bundle = new Bundle();
            // Taking a new photo goes to the host: action 129 for the cover layout, 130 for the
            // profile layout; the result returns through fields the host sets, not through
            // onActivityResult.
            bundle.putInt("fragment_holder", 2);
            if(item.getItemId() == mChangeCoverID) {
                bundle.putInt("action_code", 129);
                mListener.onFragmentInteraction(bundle);
            } else if(item.getItemId() == mChangeProfileID) {
                bundle.putInt("action_code", 130);
                mListener.onFragmentInteraction(bundle);
            }

        } else if (item.getTitle().equals(getString(R.string.choose_existing))) {
            Intent galleryIntent;

            // Must be set before the gallery opens, because the crop result later reads it to
            // decide which picture the file belongs to.
            if(item.getItemId() == mChangeCoverID) {
                mEditingCover = true;
            } else if(item.getItemId() == mChangeProfileID) {
                mEditingCover = false;
            }

            galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(galleryIntent, REQUEST_LOAD_PICTURE_FROM_GALLERY);
        } else {
            // Items this fragment did not add are passed on as not handled.
            return false;
        }
        return true;
    }

    private void setViews() {
        UserPrefs userPrefs = UserPrefs.getInstance();
        DefaultPrefs defaultPrefs = DefaultPrefs.getInstance();

        // Filters are cleared before setting the stored name so FullNameFilter cannot alter or
        // reject it, then put back to guard what the user types.
        fullName.setFilters(new InputFilter[]{});
        fullName.setText(userPrefs.getUser().name);
        fullName.setFilters(new InputFilter[]{new FullNameFilter(fullName)});
        userName.setText(userPrefs.getUser().userName);

        // A picture that failed to upload and is waiting in PendingMessageManager is shown in
        // place of the server URL.
        if (PendingMessageManager.getInstance().getUpdateProfilePicPendingMessage() != null) {
            // Decodes at twice an 80 dp radius; for example at 2 px per dp the radius is 160 px
            // and the bitmap is sampled for 320 by 320.
            int radius = CameraUtil.dpToPx(getActivity(), 80);
            Bitmap bitmap = CameraUtil.decodeSampledBitmapFromFile(PendingMessageManager.getInstance().getUpdateProfilePicPendingMessage().image, radius * 2, radius * 2);
            if (bitmap != null) {
                profileImage.setImageBitmap(bitmap);
            }
        } else if (!ViewUtil.isEmpty(userPrefs.getUser().profileImageUrl)) {
            ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(this, userPrefs.getUser().profileImageUrl, profileImage);
        }

        if (PendingMessageManager.getInstance().getUpdateCoverPicPendingMessage() != null) {
            // The pending cover is decoded for a 75 by 75 target, much smaller than the profile
            // preview.
            Bitmap bitmap = CameraUtil.decodeSampledBitmapFromFile(PendingMessageManager.getInstance().getUpdateCoverPicPendingMessage().image, 75, 75);
            if (bitmap != null) {
                coverImage.setImageBitmap(bitmap);
            }
        } else if (!ViewUtil.isEmpty(userPrefs.getUser().coverImageUrl)) {
            ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(this, userPrefs.getUser().coverImageUrl, coverImage);
        } else if (ViewUtil.isNotEmpty(userPrefs.getUser().profileImageUrl)) {
            ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(this, userPrefs.getUser().profileImageUrl, coverImage);
        }
        if (userPrefs.getUser().birthday != null) {
            birthdayText.setText("(" + TimeUtil.getDateInMMDDYYYY(userPrefs.getUser().birthday) + ")");
            // The shown birthday is the stored one, so any unsaved pick is dropped; when the
            // stored birthday is null, dobString is left as it was.
            dobString = null;
        }
        // The school row and its legend are shown only for supported countries; otherwise both are
        // hidden.
        if (defaultPrefs.isCountrySupported()) {
            ViewUtil.setGone(false, networkLayout, networkLegend);
            if (ViewUtil.isEmpty(userPrefs.getUserSchool().name)) {
                network.setText(getString(R.string.add_a_school));
            } else {
                network.setText(userPrefs.getUserSchool().name);
            }
        } else {
            ViewUtil.setGone(true, networkLegend, networkLayout);
        }
    }


    @Override
    public void onClick(View v) {
        // Save does nothing while a validation error stands; isError clears on the next text edit
        // or on a successful server username check.
        if (v == saveBtn && !isError) {
            checkAndUpdateUserProfile(true);
        } else if (v == cancelBtn) {
            listener.didClickCancel();
        } else if (v == network) {
            listener.didClickChangeSchool();
        } else if (v == coverLayout) {
            coverLayout.showContextMenu();
        } else if (v == profileLayout) {
            profileLayout.showContextMenu();
        } else if(v == birthdayLayout) {
            listener.didClickChangeBirthday();
        }

    }

    /**
     * Keeps the picked school's name, level and profile for the age check in
     * checkAndUpdateUserProfile; nothing is sent until Save.
     */
    public void changeSchool(School school) {
        Log.d("editProfileTest","EditProfileFragment changeSchool called:school.name:"+school.name+"school.levels:"+school.levels);
        rejoinSchool = false;
        // Picking the school stored as the previous one makes the save a rejoin; for example,
        // leaving school A and then choosing A again sets rejoinSchool.
        if (UserPrefs.getInstance().getPreviousUserSchool() != null && school.schoolId != null
                && school.schoolId.equals(UserPrefs.getInstance().getPreviousUserSchool().schoolId)) {
            rejoinSchool = true;
        }
        newSchoolId = school.schoolId;
        mNewSchoolLevel = school.levels;
        mNewSchoolName = school.name;
        mNewSchoolProfile = school.profile;
        network.setText(school.name);
    }

    public void leaveSchool() {
        // A null newSchoolId fails the "no updates" test on Save, and updateData then makes the
        // leave-school call.
        newSchoolId = null;
        rejoinSchool = false;
        network.setText(getString(R.string.add_a_school));
    }

    /**
     * Unlike changeSchool, this does not set the mNewSchool fields, so the age check on Save does
     * not show its dialog.
     */
    public void rejoinSchool(School school) {
        rejoinSchool = true;
        newSchoolId = school.schoolId;
        network.setText(school.name);
    }

    /**
     * A date equal to the stored birthday counts as no change; otherwise it is shown at once, and
     * when isAgeAllow is false the save starts right away with the progress dialog dismissed
     * instead of shown.
     */
    public void changeBirthday(String dob, boolean isAgeAllow) {
        if(dob.equals(UserPrefs.getInstance().getUser().birthday)) {
            dobString = null;
        } else {
            dobString = dob;
            birthdayText.setText("(" + TimeUtil.getDateInMMDDYYYY(dob) + ")");
            if(!isAgeAllow) {
                checkAndUpdateUserProfile(isAgeAllow);
            }

        }

    }

    /**
     * Resets the fields to the stored values and drops pictures that were picked but not uploaded;
     * dobString, rejoinSchool and the mNewSchool fields are left as they are.
     */
    public void onHide() {
        L.d("EditProfileFragment onHide()");
        UserPrefs userPrefs = UserPrefs.getInstance();

        // network is null until initViews has run, so there are no views to reset yet.
        if(network != null) {
            newSchoolId = userPrefs.getUser().schoolId;
            if (ViewUtil.isEmpty(userPrefs.getUserSchool().name)) {
                network.setText(getString(R.string.add_a_school));
            } else {
                network.setText(userPrefs.getUserSchool().name);
            }
            fullName.setText(userPrefs.getUser().name);
            userName.setText(userPrefs.getUserName());

            if (!ViewUtil.isEmpty(userPrefs.getUser().profileImageUrl)) {
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(this, userPrefs.getUser().profileImageUrl, profileImage);
            }

            if (!ViewUtil.isEmpty(userPrefs.getUser().coverImageUrl)) {
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(this, userPrefs.getUser().coverImageUrl, coverImage);
            }

            newProfilePictureFile = null;
            newCoverPictureFile = null;
        }
    }

    /**
     * Reloads every field from preferences, including pending pictures and the stored birthday.
     */
    public void onShow() {
        L.d("EditProfileFragment onShow()");
        setViews();
    }

    /**
     * Preview only, with no upload; newProfilePictureFile must already be set.
     */
    public void updateProfilePictureOnly() {
        ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(getActivity(), newProfilePictureFile.getAbsolutePath(), profileImage);
    }

    public void updateCoverPictureOnly(){
        ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(getActivity(), newCoverPictureFile.getAbsolutePath(), coverImage);
    }

    /**
     * Starts the upload, then after 1 s shows the local file if the fragment is still attached and
     * the file is still set; a successful upload clears the file, so after a fast upload the
     * preview is skipped.
     */
    public void updateProfilePicture() {
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if(isAdded() && newProfilePictureFile !=null){
                    ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(getActivity(), newProfilePictureFile.getAbsolutePath(), profileImage);
                }
            }
        };
        uploadProfilePicture();

        handler.postDelayed(runnable, 1000);
    }

    /**
     * Same as updateProfilePicture but for the cover; here the upload starts before the handler is
     * created, which does not change the 1 s delay.
     */
    public void updateCoverPicture() {
        uploadCoverPicture();
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if(isAdded() && newCoverPictureFile !=null) {
                    ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(getActivity(), newCoverPictureFile.getAbsolutePath(), coverImage);
                }
            }
        };
        handler.postDelayed(runnable, 1000);
    }

    /**
     * Non-null means a picture was picked or cropped but not yet uploaded; set by onActivityResult
     * or by the host, cleared by a successful upload or onHide.
     */
    public File newProfilePictureFile;
    public File newCoverPictureFile;

    private void uploadProfilePicture() {
        // The endpoint path and form key go to the task; the key also tells onPostExecute which
        // preference to save, and the "" argument is never read.
        new UploadPictureFile("user/profileUpload",newProfilePictureFile, "profile").execute("");
    }

    private void uploadCoverPicture() {
        new UploadPictureFile("user/coverUpload",newCoverPictureFile, "cover").execute("");
    }


    private enum Validate {
        USER_NAME, FULL_NAME
    }

    /**
     * USER_NAME passes a local check before the server check; FULL_NAME is checked only locally
     * and sets isError either way.
     */
    private void validate(Validate type, String val) {
        String alertmsg;
        switch (type) {
            case USER_NAME:
                alertmsg = ValidationUtil.getValidationStatus(ValidationUtil.Type.USER_NAME, val);
                // A local pass removes the failure icon but leaves isError alone; it is cleared by
                // the server answer or by the next edit.
                if (alertmsg == null) {
                    userName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_username, 0, 0, 0);
                    validateUserNameWithAPI(val);
                } else {
                    CroutonUtil.showCrouton(getActivity(), alertmsg, R.id.editProfileContent);
                    userName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_username, 0, R.drawable.btn_failure, 0);
                    isError = true;
                }
                break;
            case FULL_NAME:
                alertmsg = ValidationUtil.getValidationStatus(ValidationUtil.Type.FULL_NAME, val);
                if (alertmsg != null) {
                    fullName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_profile_dark, 0, R.drawable.btn_failure, 0);
                    CroutonUtil.showCrouton(getActivity(), alertmsg, R.id.editProfileContent);
                    isError = true;
                } else {
                    fullName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_profile_dark, 0, 0, 0);
                    isError = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the progress dialog and hands it to the call manager with the request; only a success
     * clears isError.
     */
    private void validateUserNameWithAPI(String userNameString) {
        if (progressDialog != null) {
            progressDialog.show();
        }
        ManagerFactory.getSharedContext().getNetworkCallManager().userNameCheck(progressDialog, userNameString, new JLResponseManagerListener<SimpleStatusResponse>() {

            @Override
            public void onResponse(SimpleStatusResponse data) {
                isError = false;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed server check reports to the host with no APIError, and isError is not
                // changed.
                listener.onError(null);
                L.d("Generic Msg 2131296540");
            }

            @Override
            public SimpleStatusResponse parseResponse(String response) {
                return JottContextWrapper.readValue(response, SimpleStatusResponse.class);
            }
        });
    }

    public void checkAndUpdateUserProfile(boolean isAgeAllow) {
        // Detached fragments do nothing, since the code below needs the activity for dialogs and
        // strings.
        if(!isAdded()) return;
        // Counts as "no updates" only when the school is set and unchanged, name and username
        // match the stored values exactly (untrimmed), and there is no birthday change; a left
        // school (newSchoolId null) always goes to the update branch.
        if (newSchoolId != null && (newSchoolId == null || newSchoolId.equals(UserPrefs.getInstance().getUser().schoolId))
                && fullName.getText().toString().equals(UserPrefs.getInstance().getUser().name)
                && userName.getText().toString().equals(UserPrefs.getInstance().getUser().userName)
                && (dobString == null || dobString.equals(UserPrefs.getInstance().getUser().birthday))) { // no updates
            // With no profile changes, only pending pictures remain; with none of those the save
            // ends at once.
            if (newProfilePictureFile == null && newCoverPictureFile == null) {
                listener.onProfileSaved();
            } else {
                progressDialog.show();
                checkAndUploadImage();
            }
        }  else {
            // Shows progress for a normal save; changeBirthday calls with isAgeAllow false, which
            // dismisses the dialog instead.
            if(isAgeAllow && progressDialog !=null) {
                progressDialog.show();
            } else if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Log.d("editProfileTest","EditProfileFra checkAndUPdateUserProfile mNewSchoolName != null:"+(mNewSchoolName != null));
            // Only a school picked with changeSchool is checked; if the birthday does not fit its
            // level, a dialog asks for a new birthday and confirming sends action 162 to the host.
            if(!DirectoryUtil.isUserAgeFit(mNewSchoolLevel, dobString) && mNewSchoolName != null) {// change birthday
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                DialogUtil.showChangBirthdayDialog(getActivity(), mNewSchoolName, mNewSchoolProfile, mNewSchoolLevel, dobString, new DialogUtil.ConfirmListener() {
                    @Override
                    public void didConfirm() {
                        if (mListener != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("fragment_holder", 2);
                            bundle.putInt("action_code", 162);
                            mListener.onFragmentInteraction(bundle);
                        }
                    }

                    @Override
                    public void didCancel() {}
                });
            } else { // update user profile
                updateUserProfile();
            }
        }
    }

    /**
     * Gallery pick, then crop into a new file, then the crop result is kept as the pending profile
     * or cover picture; any exception, for example while creating the file, only shows a toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == REQUEST_LOAD_PICTURE_FROM_GALLERY && data != null) {
                    outputMediaFile = ChatImageUtil.getOutputMediaFileFromPicturesFolder();
                    // The crop is square with a side equal to the shorter screen side; for example
                    // 1080 by 1920 gives 1080 by 1080.
                    int length = Math.min(ViewUtil.getDeviceWidth(), ViewUtil.getDeviceHeight());
                    CropImageIntentBuilder cropIntentBuilder = new CropImageIntentBuilder(length, length,  Uri.fromFile(outputMediaFile));
                    cropIntentBuilder.setSourceImage(data.getData());
                    startActivityForResult(cropIntentBuilder.getIntent(getActivity()), REQUEST_CROP_PICTURE);

                } else if (requestCode == REQUEST_CROP_PICTURE && mListener != null) {
                    if(mEditingCover) {
                        newCoverPictureFile = outputMediaFile;
                        updateCoverPictureOnly();
                    } else {
                        newProfilePictureFile = outputMediaFile;
                        updateProfilePictureOnly();
                    }
                }
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), getString(R.string.error_opening_picture), Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Builds the update from the fields as shown, keeps the stored status, and sends empty
     * password fields; the birthday is included only when changed.
     */
    private void updateUserProfile() {
        User user = UserPrefs.getInstance().getUser();
        final UserUpdateRequest updateRequest = new UserUpdateRequest();
        updateRequest.name = fullName.getText().toString();
        updateRequest.username = userName.getText().toString();
        updateRequest.status = user.status;
        updateRequest.oldPassword = "";
        updateRequest.password = "";
        if(dobString != null) {
            updateRequest.birthday = dobString;
        }
        // A rejoin keeps the stored school id in the request, because the rejoin call below
        // changes the school.
        if (newSchoolId != null && !newSchoolId.equals(user.schoolId) && !rejoinSchool) {
            updateRequest.schoolId = newSchoolId;
        } else {
            updateRequest.schoolId = user.schoolId;
        }
        if (rejoinSchool) {
            ManagerFactory.getSharedContext().getNetworkCallManager().rejoinSchool(progressDialog, new JLResponseManagerListener<RejoinSchoolResponse>() {
                @Override
                public void onResponse(RejoinSchoolResponse data) {
                    // Picks the returned school whose id matches the saved previous school, or the
                    // only school when exactly one comes back; with several and no match, the
                    // stored school is not changed.
                    if (data.schools != null && data.schools.size() > 0) {
                        UserPrefs.getInstance().saveUserConfirmed(data.confirmed);
                        SchoolManager.getInstance().insertOrUpdate(data.schools);
                        School temp = null;
                        for (School school : data.schools) {
                            if (school.schoolId.equals(UserPrefs.getInstance().getPreviousUserSchool().schoolId)) {
                                temp = school;
                            }
                        }
                        if (temp == null && data.schools.size() == 1) {
                            temp = data.schools.get(0);
                        }
                        if (temp != null) {
                            UserPrefs.getInstance().saveUserSchool(temp);
                            UserPrefs.getInstance().saveUserSchoolId(temp.schoolId);
                            listener.notifySuggestionsOnSchoolChange(temp);
                        }
                    }
                    // The previous school is cleared after any rejoin answer, and the update
                    // continues even when the rejoin call fails.
                    UserPrefs.getInstance().clearPreviousUserSchool();
                    updateUserData(updateRequest);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    updateUserData(updateRequest);
                }

                @Override
                public RejoinSchoolResponse parseResponse(String responseString) {
                    return JottContextWrapper.readValue(responseString, RejoinSchoolResponse.class);
                }
            });

        } else {
            updateUserData(updateRequest);
        }
    }

    /**
     * Asks the host for action 158 after the user's school has changed or been cleared.
     */
    private void updateMascot() {
        if (mListener != null) {
            Bundle b = new Bundle();
            b.putInt("fragment_holder", 2);
            b.putInt("action_code", 158);
            mListener.onFragmentInteraction(b);
        }
    }

    /**
     * Sends the profile update, then settles the school change and ends in checkAndUploadImage;
     * user is read before the call so the school check compares against the school held before
     * this save.
     */
    private void updateData(final UserUpdateRequest updateRequest) {
        final User user = UserPrefs.getInstance().getUser();
        Log.d("updateSchoolTest","EditProfileFragment updateUserData called");
        ManagerFactory.getSharedContext().getNetworkCallManager().userUpdate(progressDialog, updateRequest, new JLResponseManagerListener<LoginResponse>() {

            @Override
            public void onResponse(LoginResponse data) {
                Log.d("EditProfile:userUpdate","result:"+data);
                // A "deleted" status stops all handling, so no user info is saved and no pictures
                // are uploaded; data.status must not be null here.
                if ("deleted".equals(data.status.toLowerCase())) {
                    return;
                }
                if (isAdded()) {
                    // The lowercased status is compared with the "updated" string resource; on a
                    // match the host gets action 100 with the new username.
                    if (getString(R.string.updated).equals(data.status.toLowerCase())) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("fragment_holder", 2);
                        bundle.putInt("action_code", 100);
                        bundle.putString("user_name", updateRequest.username);
                        if (mListener != null)
                            mListener.onFragmentInteraction(bundle);
                    }
                }
                if (data.user != null) {
                    UserPrefs.getInstance().saveUserInfo(data.user);
                }
                // Three outcomes: a new, different school is saved and announced; a null school
                // triggers the leave call; otherwise only the pictures are uploaded.
                if (newSchoolId != null && !newSchoolId.equals(user.schoolId)) {
                    UserPrefs.getInstance().clearPreviousUserSchool();
                    School school = null;
                    if (data.schools != null && data.schools.size() > 0) {
                        SchoolManager.getInstance().insertOrUpdate(data.schools);
                        // The saved school is the returned one whose id matches the returned
                        // user's school id; with no match, no school is saved or announced, but
                        // pictures are still uploaded.
                        if (data.user != null && !ViewUtil.isEmpty(data.user.schoolId)) {
                            for (School item : data.schools) {
                                if (item.schoolId.equals(data.user.schoolId)) {
                                    school = item;
                                }
                            }
                        }
                        if (school != null) {
                            listener.notifyContactsOnSchoolChange(school);
                            listener.notifySuggestionsOnSchoolChange(school);

                            UpdateSchoolDirectoryRequest updateSchoolDirectoryRequest = new UpdateSchoolDirectoryRequest();
                            updateSchoolDirectoryRequest.schoolId = school.schoolId;
                            updateSchoolDirectoryRequest.userIds = UserManager.getInstance().getUserIdsFromASchool(school.schoolId);
                            // Only when the school's locked field equals 1, the known member ids
                            // are sent so the server can return new users and ids to remove;
                            // errors are ignored.
                            if (school.locked == 1) {
                                ManagerFactory.getSharedContext().getNetworkCallManager().updateSchoolDirectory(null, updateSchoolDirectoryRequest, new JLResponseManagerListener<SchoolDirectoryResponse>() {
                                    @Override
                                    public void onResponse(SchoolDirectoryResponse data) {
                                        UserManager.getInstance().insertOrUpdate(data.newUsers);
                                        for (String id : data.removeUserIds) {
                                            UserManager.getInstance().removeUserFromSchool(id);
                                        }
                                    }

                                    @Override
                                    public void onErrorResponse(VolleyError error) {

                                    }

                                    @Override
                                    public SchoolDirectoryResponse parseResponse(String response) {
                                        return JottContextWrapper.readValue(response, SchoolDirectoryResponse.class);
                                    }
                                });
                            }

                            UserPrefs.getInstance().saveUserSchool(school);
                            UserPrefs.getInstance().saveUserSchoolId(school.schoolId);
                            updateMascot();
                        }
                    }
                    checkAndUploadImage();
                } else if (newSchoolId == null) {

                    ManagerFactory.getSharedContext().getNetworkCallManager().leaveSchool(new JLResponseManagerListener<SimpleStatusResponse>() {
                        @Override
                        public void onResponse(SimpleStatusResponse data) {
                            DirectoryUtil.removeHasSentVerification();
                            // The school being left is saved as the previous school, which makes
                            // picking it again later a rejoin; the school id is stored as "0".
                            School previousSchool = UserPrefs.getInstance().getUserSchool();  //Save the oldschool as the previous user school
                            UserPrefs.getInstance().savePreviousUserSchool(previousSchool);
                            UserPrefs.getInstance().clearUserSchool();
                            UserPrefs.getInstance().saveUserConfirmed(0);
                            UserPrefs.getInstance().saveUserSchoolId("0");
                            listener.notifySuggestionsOnSchoolChange(null);
                            updateMascot();
                            checkAndUploadImage();
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On failure the pending birthday is dropped and the pictures are not
                            // uploaded.
                            CroutonUtil.showCrouton(getActivity(), error.getMessage(), R.id.editProfileContent);
                            dobString=null;
                        }

                        @Override
                        public SimpleStatusResponse parseResponse(String response) {
                            return null;
                        }
                    });
                } else {
                    checkAndUploadImage();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed update puts the stored birthday back on screen; dobString itself is not
                // reset here.
                if (UserPrefs.getInstance().getUser().birthday != null) {
                    birthdayText.setText("(" + TimeUtil.getDateInMMDDYYYY(UserPrefs.getInstance().getUser().birthday) + ")");
                }
            }

            @Override
            public LoginResponse parseResponse(String responseString) {
                return JottContextWrapper.readValue(responseString, LoginResponse.class);
            }
        });
    }


    /**
     * With a changed birthday for a user aged thirteen or older, the age fit is checked against
     * mNewSchoolLevel and the birthday is saved in a first update before updateData; otherwise it
     * goes straight to updateData.
     */
    private void updateUserData(final UserUpdateRequest updateRequest) {
        if(dobString != null) {
            if(!TimeUtil.isUserUnderThirteen(dobString)) {
                if(!DirectoryUtil.isUserAgeFit(mNewSchoolLevel, dobString)) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Falls back to the stored school's name and profile when no school was picked
                    // with changeSchool.
                    DialogUtil.showChangBirthdayDialog(getActivity(),
                            mNewSchoolName == null? UserPrefs.getInstance().getUserSchool().name : mNewSchoolName,
                            mNewSchoolProfile == null? UserPrefs.getInstance().getUserSchool().profile : mNewSchoolProfile,
                            mNewSchoolLevel, dobString, new DialogUtil.ConfirmListener() {
                        @Override
                        public void didConfirm() {
                            if (mListener != null) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("fragment_holder", 2);
                                bundle.putInt("action_code", 162);
                                mListener.onFragmentInteraction(bundle);
                            }
                        }

                        @Override
                        public void didCancel() {}
                    });
                } else {
                    Log.d("editProfileTest","EditProfileFrag updateUserData updateRequest before:"+updateRequest.toString());
                    // The first request keeps the current school so only the birthday and names
                    // change; the school change is sent in the second update.
                    updateRequest.schoolId = UserPrefs.getInstance().getUserSchool().schoolId;
                    Log.d("editProfileTest","EditProfileFrag updateUserData updateRequest after:"+updateRequest.toString());
                    ManagerFactory.getSharedContext().getNetworkCallManager().userUpdate(progressDialog, updateRequest, new JLResponseManagerListener<LoginResponse>() {
                        @Override
                        public void onResponse(LoginResponse data) {
                            if (data.user != null) {
                                UserPrefs.getInstance().saveUserInfo(data.user);
                            }
                            if (UserPrefs.getInstance().getUser().birthday != null) {
                                birthdayText.setText("(" + TimeUtil.getDateInMMDDYYYY(UserPrefs.getInstance().getUser().birthday) + ")");
                            }
                            Log.d("editProfileTest","data.user.schoolId:"+(data.user != null && data.user.schoolId.equals("0")));
                            // A returned school id of "0" means the user no longer has a school,
                            // so the stored school is cleared just as after leaving one.
                            if(data.user != null && data.user.schoolId.equals("0")) {
                                UserPrefs.getInstance().clearUserSchool();
                                UserPrefs.getInstance().saveUserSchoolId("0");
                                Log.d("editProfileTest","UserPrefs.getInstance().getUserSchool().schoolId:"+UserPrefs.getInstance().getUserSchool().schoolId);
                                UserPrefs.getInstance().saveUserConfirmed(0);
                                listener.notifySuggestionsOnSchoolChange(null);
                                updateMascot();
                            }
                            // Puts the target school back, so updateData's checks and second
                            // request use newSchoolId, which may be null to leave.
                            updateRequest.schoolId = newSchoolId;
                            Log.d("editProfileTest","EditProfileFrag updateUserData updateRequest second update:"+updateRequest.toString());
                            updateData(updateRequest);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (UserPrefs.getInstance().getUser().birthday != null) {
                                birthdayText.setText("(" + TimeUtil.getDateInMMDDYYYY(UserPrefs.getInstance().getUser().birthday) + ")");
                            }
                        }

                        @Override
                        public LoginResponse parseResponse(String responseString) {
                            Log.d("editProfileTest","EditProfileFra userUpdate parseResponse:"+responseString);
                            return JottContextWrapper.readValue(responseString, LoginResponse.class);
                        }
                    });
                }
            } else {
                updateData(updateRequest);
            }
        } else {
            updateData(updateRequest);
        }

    }

    /**
     * Dismisses progress first; uploads the profile picture when set, otherwise the cover, and a
     * cover waiting behind the profile is chained from onPostExecute.
     */
    private void checkAndUploadImage() {
        progressDialog.dismiss();
        if (newProfilePictureFile == null && newCoverPictureFile == null) {
            listener.onProfileSaved();
        } else {
            if (newProfilePictureFile != null) {
                uploadProfilePicture();
            } else if (newCoverPictureFile != null) {
                uploadCoverPicture();
            }
        }

    }

    /**
     * Uploads one picture file off the main thread, then on the main thread saves the returned
     * filename and either chains the cover upload or finishes the save.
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
        protected String doInBackground(String... strings) {
            // Any failure, including a missing response, leaves the result null, which
            // onPostExecute treats as a failed upload.
            String responseString = null;
            try {
                HttpResponse res = Querist.pictureUpload(url, file, fileKey, null,null);
                HttpEntity resEntity = res.getEntity();
                responseString = EntityUtils.toString(resEntity);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return responseString;

        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                try {
                    Log.d("res", result);
                    // Reads the "filename" field from the JSON body; a parse failure ends in the
                    // catch below with the file still set.
                    String filename = new JSONObject(result).getString("filename");
                    if (fileKey.equals("profile")) {
                        UserPrefs.getInstance().saveProfileImageUrl(filename);
                        newProfilePictureFile = null;
                    } else if (fileKey.equals("cover")) {
                        UserPrefs.getInstance().saveCoverImageUrl(filename);
                        newCoverPictureFile = null;
                    }
                    // After a profile upload, a waiting cover is uploaded next; the save finishes
                    // only once no cover remains.
                    if (newCoverPictureFile != null) {
                        uploadCoverPicture();
                    } else {
                        progressDialog.dismiss();
                        listener.onProfileSaved();
                        // When a crop from this screen produced the file, the host also gets
                        // action 132 with the file and which picture it was.
                        if(outputMediaFile != null && mListener != null) {
                            Bundle b = new Bundle();
                            b.putInt("fragment_holder", 2);
                            b.putInt("action_code", 132);
                            b.putSerializable("action",outputMediaFile);
                            b.putBoolean("is_edit_cover",mEditingCover);
                            mListener.onFragmentInteraction(b);
                        }

                    }
                } catch (Exception e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                }
            } else {
                // Upload failed: keep the picture as a pending update
                if(fileKey.equals("cover") && newCoverPictureFile != null) {
                    // The failed picture is kept in PendingMessageManager, and setViews shows it
                    // from there instead of the server URL.
                    PendingMessageManager.getInstance().updateCoverPic(newCoverPictureFile.getAbsolutePath());
                }
                if(fileKey.equals("profile") && newProfilePictureFile != null) {
                    PendingMessageManager.getInstance().updateProfilePic(newProfilePictureFile.getAbsolutePath());
                }
                progressDialog.dismiss();
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focusing the full name asks for confirmation when a change is allowed, and moves focus
        // away when it is not; cancelling also moves focus away.
        if (hasFocus) {
            if (v == fullName) {
                if (UserPrefs.getInstance().canChangeFullName()) {
                    String msg = getString(R.string.update_name_confirm_msg);
                    DialogUtil.showCustomConfirmDialog(msg, getActivity(), new DialogUtil.ConfirmListener() {
                        @Override
                        public void didConfirm() {

                        }

                        @Override
                        public void didCancel() {
                            editProfileContent.requestFocus();
                        }
                    }, R.string.yes, R.string.no);
                } else {
                    CroutonUtil.showCrouton(getActivity(), getString(R.string.cannot_change_fullname), R.id.editProfileContent);
                    editProfileContent.requestFocus();
                }

            } else if (v == editProfileContent) {
                ViewUtil.hideKeyboard(editProfileContent);

            }

        } else {
            // On blur, a field is validated only when its text differs from the stored value;
            // validation uses the trimmed text, but the comparison does not.
            if (v == fullName && !fullName.getText().toString().equals(UserPrefs.getInstance().getUser().name)) {
                validate(Validate.FULL_NAME, fullName.getText().toString().trim());
            } else if (v == userName && !userName.getText().toString().equals(UserPrefs.getInstance().getUser().userName)) {
                validate(Validate.USER_NAME, userName.getText().toString().trim());
            }
        }

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    /**
     * Any edit clears the error so Save works again; the field is checked again when it loses
     * focus.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        isError = false;
    }

    /**
     * Host callbacks, checked in onAttach; the two notify methods receive the newly set school, or
     * null after leaving one.
     */
    public interface Listener {
        void didClickCancel();

        void didClickChangeSchool();

        void onProfileSaved();

        void onError(APIError info);

        void didClickEditCoverImage();

        void didClickEditProfileImage();

        void didClickChangeBirthday();

        void notifyContactsOnSchoolChange(School school);
        void notifySuggestionsOnSchoolChange(School school);
    }

}
