/*
 * Shows the user's profile as an editable list in a RecyclerView and passes edits on to the
 * hosting activity or to ProfileEventManager. The rows come from the fragment arguments: one media
 * row, one photo-and-name row, then one row per social item. The adapter reports taps as bundles
 * with an action code. The fragment either handles a code itself (keyboard, birthday picker) or
 * forwards it to the activity tagged with fragment_holder 25. Birthday edits use an inline
 * DatePicker, photos upload in an AsyncTask, and school changes go through an age check and then
 * either a rejoin call or a user update. onAttach must set the listener and onActivityCreated must
 * read the arguments before init, which needs the view inflated by onCreateView.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.EditProfileContainerAdapter;
import com.pelvonix.android.jottmessenger.adapter.listeners.AdapterInteractionListener;
import com.pelvonix.android.jottmessenger.api.Querist;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.PendingMessageManager;
import com.pelvonix.android.jottmessenger.fragment.base.JottFragment;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.model.ProfileItem;
import com.pelvonix.android.jottmessenger.model.ProfileMedia;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.model.SocialItem;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.mqtt.ControlMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.Payload;
import com.pelvonix.android.jottmessenger.model.request.UserUpdateRequest;
import com.pelvonix.android.jottmessenger.model.response.LoginResponse;
import com.pelvonix.android.jottmessenger.model.response.RejoinSchoolResponse;
import com.pelvonix.android.jottmessenger.util.CroutonUtil;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.DirectoryUtil;
import com.pelvonix.android.jottmessenger.util.EditProfileDividerDecoration;
import com.pelvonix.android.jottmessenger.util.ProfileEventManager;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;
import com.ixsatro.android.commonlibrary.views.JLTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.joda.time.LocalDate;
import org.json.JSONObject;

public class NewEditProfileFragment extends JottFragment implements AdapterInteractionListener, ViewTreeObserver.OnGlobalLayoutListener, DialogUtil.ConfirmListener {
    private RecyclerView mParentRecyclerView;
    private EditProfileContainerAdapter mParentAdapter;
    private LinearLayoutManager mParentLayoutManager;
    /**
     * Row index of the birthday item being edited in the inline picker, or -1 when no picker
     * session has started. showDatePicker sets it, and updateBirthday and restoreDate act only
     * when it is not -1.
     */
    private int mSelectPosition = -1;
    private DatePicker mDatePicker;
    private FragmentInteractionListener mListener;
    private List<ProfileMedia> mMedias;
    private Dialog progressDialog;
    private ArrayList<SocialItem> mSocialItems;
    /**
     * Decides whether a birthday tap opens the confirm dialog and picker, or only shows a "cannot
     * edit" crouton. It starts from the arguments and overrideData can replace it.
     */
    private boolean mCanUpdateBirthday;
    /**
     * Social id of a row to scroll to when the list first opens. An empty or null value means no
     * scrolling.
     */
    private String mTargetItemSocialId;
    private User mUser;
    /**
     * Holds the picked file while the upload runs. A successful upload clears it. A null server
     * result passes its path to PendingMessageManager.
     */
    private File newProfilePictureFile;
    /**
     * School the user belonged to before. Picking this school again sends a rejoin request instead
     * of a user update, and a successful rejoin sets this to null.
     */
    private School mPreviousSchool;
    private School mSchool;
    /**
     * Set on each updateSchool call to choose between the rejoin request and the plain user
     * update.
     */
    private boolean rejoinSchool;
    private LinearLayout mDatePickerTopLayout;
    private JLTextView mDatePickerDoneButton, mDatePickerCancelButton;
    private RelativeLayout mContainer;
    private RecyclerView mHabitRecyclerView;
    /**
     * Compared with TimeUtil.getAge of the newly picked birthday. An age below this opens a
     * message dialog whose confirm and cancel both run sendLogoutToProfileActivity.
     */
    private static final int MINIMUM_AGE = 13;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_edit_profile, container, false);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (FragmentInteractionListener) activity;
        } catch(ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ChatMessageFragment.Listener");
        }
        
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getArguments() != null) {
            mMedias = (List<ProfileMedia>) getArguments().getSerializable("profile_media");
            mSocialItems = (ArrayList<SocialItem>) getArguments().getSerializable("social_item");
            mCanUpdateBirthday = getArguments().getBoolean("can_update_birthday");
            mTargetItemSocialId = getArguments().getString("social_id");
            mUser = (User) getArguments().getSerializable("user");
            Log.d("RefactorTest", "NewEditProfileFragment mUser==null" + (mUser == null));
            mPreviousSchool = (School) getArguments().getSerializable("previous_school");
            mSchool = (School) getArguments().getSerializable("school");
            Log.d("mTargetSocialId", "mTargetItemSocialId:" + mTargetItemSocialId);
            
        }
        init();
    }
    
    /**
     * Looks up the views and wires the adapter, layout manager, divider and picker buttons. It
     * calls getView(), so it can only run after onCreateView has returned the inflated layout.
     */
    private void init() {
        Log.d("NewEditProfile", "init");
        mContainer = (RelativeLayout) getView().findViewById(R.id.new_edit_profile_container);
        mParentRecyclerView = (RecyclerView) getView().findViewById(R.id.new_edit_profile_recycler_view);
        mParentAdapter = new EditProfileContainerAdapter(getActivity(), generateItem(), mUser, mMedias, mSocialItems, true, mTargetItemSocialId, mSchool, mPreviousSchool);
        mParentAdapter.setListener(this);
        mDatePicker = (DatePicker) getView().findViewById(R.id.new_edit_profile_date_picker);
        // Keeps the picker's child views from taking focus.
        mDatePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        mDatePickerTopLayout = (LinearLayout) getView().findViewById(R.id.new_edit_profile_date_picker_top);
        
        mDatePickerDoneButton = (JLTextView) getView().findViewById(R.id.done_button);
        mDatePickerDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateBirthday();
            }
        });
        
        mDatePickerCancelButton = (JLTextView) getView().findViewById(R.id.cancel_button);
        mDatePickerCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restoreDate();
            }
        });
        mParentLayoutManager = new LinearLayoutManager(getActivity());
        mParentRecyclerView.setLayoutManager(mParentLayoutManager);
        mParentRecyclerView.setAdapter(mParentAdapter);
        mParentRecyclerView.addItemDecoration(new EditProfileDividerDecoration(getActivity()));
        // Scroll to the item matching the targeted social id
        if(!TextUtil.isEmptyOrNull(mTargetItemSocialId)) {
            for(int i = 0; i < mParentAdapter.getData().size(); i++) {
                if(mTargetItemSocialId.equals(mParentAdapter.getData().get(i).socialId)) {
                    mParentLayoutManager.scrollToPosition(i);
                }
            }
        }
        // Created last. uploadPhoto and the network calls check it for null, so they skip showing
        // or dismissing it when it is missing.
        progressDialog = DialogUtil.getProgressDialog(getActivity());
    }
    
    /**
     * Builds the row list in a fixed layout: index 0 is media, index 1 is photo and name, and
     * social item k sits at index k + 2. Three social items give five rows. refreshNameAndPhoto
     * relies on the photo row being at index 1.
     */
    private List<ProfileItem> generateItem() {
        List<ProfileItem> result = new ArrayList<ProfileItem>();
        result.add(new ProfileItem("", "", ProfileItem.ITEM_TYPE.MEDIA, ProfileItem.ITEM_MODE.EDIT));
        result.add(new ProfileItem("", mUser.name, ProfileItem.ITEM_TYPE.PHOTO_NAME, ProfileItem.ITEM_MODE.EDIT));
        for(int i = 0; i < mSocialItems.size(); i++) {
            result.add(new ProfileItem(mSocialItems.get(i).socialId, ProfileItem.ITEM_TYPE.REGULAR_ITEM, ProfileItem.ITEM_MODE.EDIT));
        }
        return result;
    }
    
    public EditProfileContainerAdapter getParentAdapter() {
        return mParentAdapter;
    }
    
    /**
     * Cancel handler. It hides the picker and rewrites the selected row's body from
     * mUser.birthday, which undoes the live preview that the onDateChanged runnable wrote into the
     * row.
     */
    private void restoreDate() {
        mDatePickerTopLayout.setVisibility(View.GONE);
        mDatePicker.setVisibility(View.GONE);
        if(mParentAdapter != null && mSelectPosition != -1) {
            if(mParentLayoutManager != null) {
                mParentLayoutManager.scrollToPosition(mSelectPosition);
            }
            mParentAdapter.getData().get(mSelectPosition).body = TimeUtil.getDataInProfileMMDDYYYY(mUser.birthday);
            mParentAdapter.notifyItemChanged(mSelectPosition);
        }
        
    }
    
    /**
     * Lets the activity refresh one field in the adapter. It does nothing until init has created
     * the adapter.
     */
    public void refreshData(String updateField) {
        if(mParentAdapter != null) {
            mParentAdapter.updateItem(updateField);
        }
    }
    
    /**
     * canUpdateBirthday is stored even when the adapter is still null, so a later birthday tap
     * sees the new permission.
     */
    public void overrideData(String socialId, String value, School school, School previousSchool, User user, boolean canUpdateBirthday) {
        if(mParentAdapter != null) {
            mParentAdapter.overrideData(socialId, value, school, previousSchool, user);
        }
        mCanUpdateBirthday = canUpdateBirthday;
    }
    
    @Override
    public void onResume() {
        // Registers onGlobalLayout on each resume, but only once init has found the container.
        super.onResume();
        if(mContainer != null) {
            mContainer.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
    }
    
    /**
     * Done handler. It sends the picked date to ProfileEventManager under the selected row's
     * social id, and only then checks the minimum age.
     */
    private void updateBirthday() {
        if(mSelectPosition != -1) {
            mDatePickerTopLayout.setVisibility(View.GONE);
            mDatePicker.setVisibility(View.GONE);
            if(mParentAdapter != null && mParentLayoutManager != null) {
                mParentLayoutManager.scrollToPosition(mSelectPosition);
            }
            // DatePicker months run from 0 to 11, so the month gets 1 added and then zero-padded.
            // Year 2005, month index 2, day 7 gives "2005-03-07".
            String value = (mDatePicker.getYear() + "-" + getFormattedVal((mDatePicker.getMonth() + 1)) + "-" + getFormattedVal(mDatePicker.getDayOfMonth()));
            String socialId = mParentAdapter.getData().get(mSelectPosition).socialId;
            Log.d("updateTest", "updateBirthday value:" + value);
            ProfileEventManager.updateSocial(ManagerFactory.getSharedContext().getAndroidContext(), socialId, value);
            // Joda LocalDate takes months from 1 to 12, so the same +1 applies here.
            if(TimeUtil.getAge(new LocalDate(mDatePicker.getYear(), mDatePicker.getMonth() + 1, mDatePicker.getDayOfMonth())) < MINIMUM_AGE) {
                DialogUtil.showMessageDialog(getActivity().getString(R.string.dob_do_not_qualify_msg), getActivity(), this);
            }
        }
    }
    
    public void onEvent(ControlMessage message) {
        Log.d("NewEditProfile", "control Message is raised");
        Payload payload = message.payload;
    }
    
    /**
     * Adds fragment_holder 25 to the caller's bundle so the activity can tell where it came from,
     * then hands it over. It does nothing when mListener is null.
     */
    private void parseToParentActivity(Bundle bundle) {
        if(mListener != null) {
            bundle.putInt("fragment_holder", 25);
            mListener.onFragmentInteraction(bundle);
        }
    }
    
    @Override
    public void onAdaptertInteraction(final Bundle bundle) {
        if(bundle != null) {
            switch( bundle.getInt("action_code")) {
            case 167:
            case 169:
            case 170:
            case 171:
                parseToParentActivity(bundle);
                break;
            case 174:
                showSoftwareKeyboard();
                break;
            case 172:
                // getActivity() is checked first because the dialog and crouton both need a live
                // activity. The bundle is final so the confirm callback can later read its "date"
                // (yyyy-MM-dd) and "item_change_position".
                if(getActivity() != null) {
                    Log.d("test", "SHOW_DATE called mCanUpdateBirthday:" + mCanUpdateBirthday);
                    if(mCanUpdateBirthday) {
                        String message = getString(R.string.update_birthday_confirm_msg);
                        DialogUtil.showCustomConfirmDialog(message, getActivity(), new DialogUtil.ConfirmListener() {
                            @Override
                            public void didConfirm() {
                                showDatePicker(bundle.getString("date"), bundle.getInt("item_change_position"));
                            }
                            
                            @Override
                            public void didCancel() {
                            }
                        }, R.string.yes, R.string.no);
                    } else {
                        CroutonUtil.showCrouton(getActivity(), getString(R.string.msg_cannot_edit_bday));
                    }
                }
                break;
            case 188:
                parseToParentActivity(bundle);
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * Sends action code 137 to the activity through parseToParentActivity, so it also carries
     * fragment_holder 25.
     */
    private void sendLogoutToProfileActivity() {
        Bundle bundle = new Bundle();
        bundle.putInt("action_code", 137);
        parseToParentActivity(bundle);
    }
    
    private void showSoftwareKeyboard() {
        if(getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the keyboard's state, so if the keyboard is already showing
            // this call hides it.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }
    
    /**
     * Shows the inline picker for one row and records that row in mSelectPosition for the Done and
     * Cancel buttons. DOBString must have three numeric parts joined by dashes. Anything else
     * throws while it is being split or parsed.
     */
    private void showDatePicker(String DOBString, final int itemPosition) {
        mDatePicker.setVisibility(View.VISIBLE);
        mDatePickerTopLayout.setVisibility(View.VISIBLE);
        mSelectPosition = itemPosition;
        if(mParentAdapter != null && mParentLayoutManager != null) {
            mParentLayoutManager.scrollToPosition(itemPosition);
        }
        String[] dob = DOBString.split("-");
        int year = Integer.valueOf(dob[0]);
        // The stored month is 1-based and DatePicker wants 0-based. "1999-12-31" initialises the
        // picker to year 1999, month index 11, day 31.
        int month = Integer.valueOf(dob[1]) - 1;
        int day = Integer.valueOf(dob[2]);
        final Handler handler = new Handler(Looper.getMainLooper());
        // Each date change posts its own runnable 500 ms later on the main looper, and none are
        // cancelled. A quick run of changes therefore updates the row once per change, in order.
        mDatePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                
                Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    String DOBString = year + "-" + getFormattedVal(monthOfYear + 1) + "-" + getFormattedVal(dayOfMonth);
                    // The row list may have changed during the delay, so the saved position is
                    // checked against the current size before it is used.
                    if(mParentAdapter != null && mParentAdapter.getData() != null && itemPosition < mParentAdapter.getData().size()) {
                        overrideData(mParentAdapter.getData().get(itemPosition).socialId, DOBString, mSchool, mPreviousSchool, mUser, mCanUpdateBirthday);
                        // overrideData sends the yyyy-MM-dd value through the adapter, while body
                        // gets the display form from TimeUtil, so the row shows the new date
                        // before Done is pressed.
                        mParentAdapter.getData().get(itemPosition).body = TimeUtil.getDataInProfileMMDDYYYY(DOBString);
                        Log.d("updateBirthdayTest", "from datepicker:" + mParentAdapter.getData().get(itemPosition).body);
                        mParentAdapter.notifyItemChanged(itemPosition);
                    }
                }
                };
                handler.postDelayed(runnable, 500);
            }
        });
    }
    
    /**
     * Left-pads to two digits and is used for both months and days. 3 gives "03"; 12 stays "12".
     */
    private String getFormattedVal(int val) {
        String formattedMonth = String.valueOf(val);
        if(formattedMonth.length() < 2) {
            formattedMonth = "0" + formattedMonth;
        }
        return formattedMonth;
    }
    
    /**
     * Starts the upload only while the fragment is attached. The file is kept in
     * newProfilePictureFile so a failed request can be queued later.
     */
    public void uploadPhoto(Bitmap bitmap, File file) {
        if(isAdded()) {
            if(progressDialog != null) {
                progressDialog.show();
            }
            newProfilePictureFile = file;
            UploadPictureFile task = new UploadPictureFile("user/profileUpload", file, "profile");
            // doInBackground ignores its parameters, so the empty string only satisfies execute's
            // signature.
            task.execute("");
        }
    }
    
    /**
     * Posts the file with Querist.pictureUpload off the main thread and returns the response body
     * as a string. Any exception, including a failed request, becomes a null result, which
     * onPostExecute treats as "queue for later".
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
            String s = null;
            try {
                
                HttpResponse httpResponse = Querist.pictureUpload(url, file, fileKey, null, null);
                HttpEntity entity = httpResponse.getEntity();
                s = EntityUtils.toString(entity);
                
            } catch(Exception e) {
                e.printStackTrace();
            }
            return s;
        }
        
        @Override
        protected void onPostExecute(String res) {
            // A non-null body must be JSON with a "filename" field. For the "profile" key that
            // name is published through ProfileEventManager. Both the success and the
            // parse-failure branches dismiss the progress dialog.
            if(res != null) {
                try {
                    Log.d("res", res);
                    JSONObject jObj = new JSONObject(res);
                    String pictureUrl = jObj.getString("filename");
                    if(fileKey.equals("profile")) {
                        Log.d("test", "onPostExecute pictureUrl:" + pictureUrl);
                        if(getActivity() != null) {
                            ProfileEventManager.updateProfileImageUrl(getActivity(), pictureUrl);
                        }
                        newProfilePictureFile = null;
                    }
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } catch(Exception e) {
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    e.printStackTrace();
                }
            } else {
                // Only a null result reaches this branch. A body that arrived but could not be
                // parsed is not queued.
                if(fileKey.equals("profile") && newProfilePictureFile != null) {
                    PendingMessageManager.getInstance().updateProfilePic(newProfilePictureFile.getAbsolutePath());
                }
                if(progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    }
    
    /**
     * Index 1 is the photo-and-name row built by generateItem. The count check makes sure that row
     * exists before it is updated and redrawn.
     */
    public void refreshNameAndPhoto(String profileImageUrl) {
        if(mParentAdapter != null && mParentAdapter.getItemCount() > 1) {
            Log.d("refreshTest", "uploadPhoto refresh position 1 called");
            mParentAdapter.updateUserProfile(profileImageUrl);
            mParentAdapter.notifyItemChanged(1);
        }
    }
    
    public void removeData(String mediaId) {
        if(mParentAdapter != null) {
            mParentAdapter.removeMedia(mediaId);
        }
    }
    
    @Override
    public void didConfirm() {
        sendLogoutToProfileActivity();
    }
    
    @Override
    public void didCancel() {
        sendLogoutToProfileActivity();
    }
    
    /**
     * Chooses between two requests. Picking mPreviousSchool again sends a rejoin request.
     * Otherwise a user update is sent that carries the new school id only if it differs from the
     * current one, and falls back to mUser.schoolId otherwise. With current school A and previous
     * school C, picking B sends a user update with B, and picking C sends a rejoin.
     */
    private void updateSchool(final School school, final int position) {
        rejoinSchool = false;
        if(mPreviousSchool != null && mPreviousSchool.schoolId.equals(school.schoolId)) {
            rejoinSchool = true;
        }
        UserUpdateRequest userUpdateRequest = new UserUpdateRequest();
        if(school.schoolId != null && !school.schoolId.equals(mUser.schoolId) && !rejoinSchool) {
            userUpdateRequest.schoolId = school.schoolId;
        } else {
            userUpdateRequest.schoolId = mUser.schoolId;
        }
        Log.d("neweditProfileTest", "rejoin:" + rejoinSchool);
        if(rejoinSchool) {
            ManagerFactory.getSharedContext().getNetworkCallManager().rejoinSchool(progressDialog, new JLResponseManagerListener<RejoinSchoolResponse>() {
                @Override
                public void onResponse(RejoinSchoolResponse success) {
                    // Prefers the returned school whose id matches mPreviousSchool, and takes a
                    // single returned school when there is no match. mPreviousSchool must still be
                    // set during the loop, because it is nulled only after the match is made.
                    if(success.schools != null && success.schools.size() > 0) {
                        mUser.confirmed = success.confirmed;
                        School school = null;
                        for(School s : success.schools) {
                            if(s.schoolId.equals(mPreviousSchool.schoolId)) {
                                school = s;
                            }
                        }
                        if(school == null && success.schools.size() == 1) {
                            school = success.schools.get(0);
                        }
                        if(school != null) {
                            mSchool = school;
                        }
                        mPreviousSchool = null;
                        if(getActivity() != null) {
                            ProfileEventManager.rejoinSchool(getActivity(), school, success.confirmed);
                            // Pushes the new school into the adapter under social id "3", with
                            // mPreviousSchool now null.
                            overrideData("3", mSchool.schoolId, mSchool, mPreviousSchool, mUser, mCanUpdateBirthday);
                        }
                        
                    }
                }
                
                @Override
                public void onErrorResponse(VolleyError error) {
                }
                
                @Override
                public RejoinSchoolResponse parseResponse(String responseString) {
                    Log.d("neweditProfileTest", "responseString:" + responseString);
                    return JottContextWrapper.readValue(responseString, RejoinSchoolResponse.class);
                }
            });
        } else {
            ManagerFactory.getSharedContext().getNetworkCallManager().userUpdate(progressDialog, userUpdateRequest, new JLResponseManagerListener<LoginResponse>() {
                @Override
                public void onResponse(LoginResponse data) {
                    // Only a status of "updated" saves the school and replaces mUser. Any other
                    // status leaves the local state unchanged.
                    if(data.status.equals("updated")) {
                        if(getActivity() != null) {
                            ProfileEventManager.saveSchool(getActivity(), data.user, school);
                        }
                        if(data.user != null) {
                            mUser = data.user;
                        }
                    }
                }
                
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("schoolTest", "error message:" + error.getMessage());
                    if(getActivity() != null) {
                        CroutonUtil.showCustomCrouton(getActivity(), null, error.getMessage(), null, null, null);
                        // Redraws the row that started the change so it goes back to its previous
                        // value, but only when the position is inside the current list.
                        if(mParentAdapter != null && mParentAdapter.getItemCount() > position && position >= 0) {
                            mParentAdapter.notifyItemChanged(position);
                        }
                    }
                }
                
                @Override
                public LoginResponse parseResponse(String responseString) {
                    Log.d("neweditProfileTest", "responseString not rejoin:" + responseString);
                    return JottContextWrapper.readValue(responseString, LoginResponse.class);
                }
            });
        }
    }
    
    /**
     * Entry point for a school picked in the list. If the user's birthday does not fit the
     * school's levels, it shows a dialog instead of sending any request. Otherwise it calls
     * updateSchool.
     */
    public void changeSchool(final School school, final int position) {
        Log.d("neweditProfileTest", "EditProfileFragment changeSchool called:school.name:" + school.name + "school.levels:" + school.levels);
        if(mUser != null && !DirectoryUtil.isUserAgeFit(school.levels, mUser.birthday) && getActivity() != null) {
            if(progressDialog != null) {
                progressDialog.dismiss();
            }
            DialogUtil.showChangBirthdayDialog(getActivity(), mUser.name, school.profile, school.levels, mUser.birthday, new DialogUtil.ConfirmListener() {
                @Override
                public void didConfirm() {
                    if(mListener != null) {
                        // This bundle is sent straight to the listener with fragment_holder 2 and
                        // action 162. Going through parseToParentActivity would overwrite the
                        // holder with 25.
                        Bundle bundle = new Bundle();
                        bundle.putInt("fragment_holder", 2);
                        bundle.putInt("action_code", 162);
                        mListener.onFragmentInteraction(bundle);
                    }
                }
                
                @Override
                public void didCancel() {
                }
            });
        } else {
            updateSchool(school, position);
        }
    }
    
    @Override
    public void onGlobalLayout() {
        // The difference grows when the container is shorter than the root view. Under 200 dp, and
        // only while the fragment is attached, this branch is taken, and it only writes a log
        // line.
        int heightDiff = mContainer.getRootView().getHeight() - mContainer.getHeight();
        if(isAdded() && getActivity() != null && heightDiff < TextUtil.dpToPixel(200, getActivity())) {
            Log.d("updateTest", "onGlobalLayout() try to remove the focus");
        }
    }
}
