/*
 * Second step of creating a group: the user picks a photo and types a name, then submits to the
 * server with the people chosen earlier. Selected users and device contacts arrive in the fragment
 * arguments, and the host activity is told the total count through FragmentInteractionListener
 * bundles tagged "fragment_holder" 5 plus an "action_code". The draft picture and name sit in
 * static fields, so they outlive a rebuilt view and are restored by init. Taking a photo is handed
 * to the host, and gallery picks go through a crop activity. A successful create stores the group
 * locally and either uploads the picture or reports the new group to the host.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.android.camera.CropImageIntentBuilder;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.ChatManager;
import com.pelvonix.android.jottmessenger.db.GroupManager;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.model.Chat;
import com.pelvonix.android.jottmessenger.model.DeviceContact;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.response.GroupResponse;
import com.pelvonix.android.jottmessenger.util.CameraUtil;
import com.pelvonix.android.jottmessenger.util.ChatImageUtil;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.GroupPictureUpload;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.base.JLFragment;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;
import com.ixsatro.android.commonlibrary.views.JLButton;
import com.ixsatro.android.commonlibrary.views.JLEditText;
import com.ixsatro.android.commonlibrary.views.JLTextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements the image chooser callbacks so the dialog opened from the circle image can call back
 * into this fragment.
 */
public class NewGroupTakingPhotoAndNameFragment extends JLFragment implements DialogUtil.ImageChooserDialogListener {

    private FragmentInteractionListener mListener;
    /**
     * Replaced in onActivityCreated by the argument lists, which may be null when the arguments
     * lack those keys.
     */
    private ArrayList<User> mSelectedUsers = new ArrayList<>();
    private ArrayList<DeviceContact> mSelectedContacts = new ArrayList<>();

    private JLButton mSubmitButton;
    private JLEditText mEditText;
    private JLTextView mNewGroupTitle;
    private CircleImageView mCircleImageView;
    private UserPrefs mUserPrefs;
    /**
     * Not assigned anywhere in this class. uploadGroupPicture and the create-success path read
     * whatever has been assigned to it from outside.
     */
    public File circleImageFile;

    private static final int REQUEST_LOAD_PICTURE_FROM_GALLERY = 1;
    private static final int REQUEST_CROP_PICTURE = 2;
    public static final String KEY_CHAT = "keyChat";

    /**
     * Static, so the draft picture and name are shared by every instance and survive the fragment
     * being recreated. cleanUp clears them after a successful create.
     */
    public static Bitmap mGroupBitmap = null;
    public static String mGroupName = "";

    /**
     * Guards the submit button so that a second tap cannot start another create request while one
     * is still pending.
     */
    private boolean mProgress = false;
    private Dialog mProgressDialog;
    /**
     * Set when the gallery result arrives and read again when the crop result arrives, so it must
     * be kept between the two activity results.
     */
    private File mOutputMediaFile;
    private Chat mChat;


    public NewGroupTakingPhotoAndNameFragment() {

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("NewGroupTakingPhoto", "onResume");
        if (mEditText != null) {
            // Hiding the keyboard is posted with a 100 ms delay. The activity is checked again
            // inside the runnable because the fragment may have been detached by the time it runs.
            mEditText.postDelayed(new Runnable() {
                public void run() {
                    if (getActivity() != null) {
                        InputMethodManager imm = (InputMethodManager)getActivity().
                                getSystemService(getActivity().INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                    }
                }
            }, 100);
        }
    }
   @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
       try {
           // The cast fails with ClassCastException if the activity does not implement the
           // listener. The progress dialog is built here so that createGroup can show it later.
           mListener = (FragmentInteractionListener) activity;
           mProgressDialog = DialogUtil.getProgressDialog(activity);
       } catch (ClassCastException e) {
           throw new ClassCastException(activity.toString()
                   + " must implement ReportUserFragment.Listener");
       }
    }

    /**
     * The chat is stored in the arguments under KEY_CHAT and read back in onActivityCreated.
     */
    public static NewGroupTakingPhotoAndNameFragment getInstance(Chat chat) {
        NewGroupTakingPhotoAndNameFragment fragment = new NewGroupTakingPhotoAndNameFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY_CHAT, chat);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mUserPrefs = UserPrefs.getInstance();

        if (getArguments() != null) {
            // These unchecked casts assume the arguments were filled by the caller under these
            // exact keys.
            mSelectedUsers = (ArrayList<User>) getArguments().getSerializable("selected_users");
            mSelectedContacts = (ArrayList<DeviceContact>) getArguments().getSerializable("selected_contacts");
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 5);
            bundle.putInt("action_code", 109);
            // Tells the host the total group size, selected people plus the current user, before
            // the title is set. For example, 2 contacts and 3 users send "6".
            bundle.putString("update_selected_user_count", Integer.toString(getTotalSelectedPeopleSize()));
            mListener.onFragmentInteraction(bundle);

            mChat = (Chat) getArguments().getSerializable(KEY_CHAT);

            // The view is normally inflated before onActivityCreated, but the null check keeps a
            // missing title view from crashing.
            if (mNewGroupTitle != null) {
                mNewGroupTitle.setText("Start a group with "+ getTotalSelectedPeopleSize()+" friends");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_take_photo_and_name, container, false);
        init(view);
        return view;

    }

    private void init(View view) {
        mSubmitButton = (JLButton) view.findViewById(R.id.create_group_submitButton);
        mEditText = (JLEditText) view.findViewById(R.id.create_group_editText);
        mNewGroupTitle = (JLTextView) view.findViewById(R.id.create_group_title);
        mCircleImageView = (CircleImageView) view.findViewById(R.id.create_group_circleImage);
        //get current saved image if there is any
        if (mGroupBitmap != null) {
            mCircleImageView.setImageBitmap(mGroupBitmap);
        }
        if(!TextUtil.isEmptyOrNull(mGroupName)){
            mEditText.setText(mGroupName);
        }

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
               // Each edit is copied into the static draft name so it survives recreation of the
               // view.
               mGroupName = s.toString();
            }
        });
        registerForContextMenu(mCircleImageView);
        mCircleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogUtil.getImageChooserDialog(getActivity(), NewGroupTakingPhotoAndNameFragment.this).show();
            }
        });

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before createGroup runs and is cleared only in onResponse or
                // onErrorResponse.
                if (!mProgress) {
                    updateProgress(true);
                    createGroup();
                }
            }
        });

    }

    @Override
    public void onTakePhotoClicked() {
        launchCamera();
    }

    @Override
    public void onChooseExistingClicked() {
        openGallery();
    }

    /**
     * Returns the number of people in the group including the current user. A null list counts as
     * zero, so the result is at least 1. Users with blockedBy set are still counted here.
     */
    public int getTotalSelectedPeopleSize() {
        int size = 0;
        //contacts
        if (mSelectedContacts != null) {
            size += mSelectedContacts.size();
        }
        //users
        if (mSelectedUsers != null) {
            size += mSelectedUsers.size();
        }
        //+ myself
        size += 1;

        return size;
    }

    private void createGroup() {
        ArrayList<User> usersNotBlockingMe = new ArrayList<>();
        StringBuilder userId = new StringBuilder();
        for (User user: mSelectedUsers) {
            if (!user.blockedBy) {
                usersNotBlockingMe.add(user);
                userId.append(user.userName).append(" ");
            }
        }

        mProgressDialog.show();

        // The group name is the current text of the field. The full user and contact lists are
        // passed to the request, which receives the progress dialog as well.
        ManagerFactory.getSharedContext().getNetworkCallManager().createGroupNew(mProgressDialog, mEditText.getText().toString(), mSelectedUsers, mSelectedContacts, new JLResponseManagerListener<GroupResponse>() {
            @Override
            public void onResponse(GroupResponse data) {
                Log.d("zzzz", "data.group.cover"+data.group.cover+"groupsize():"+GroupManager.getInstance().getGroups().size());
                updateProgress(false);
                // The relay id is taken from the group id, and recentTime is stamped with the
                // current GMT time before the group is stored in GroupManager and its chat is
                // inserted.
                data.group.relayId = data.group.groupId;
                data.group.recentTime = TimeUtil.getCurrentGMTTime();
                GroupManager.getInstance().addGroup(data.group);
                ChatManager.getInstance().insertGroupChat(data.group, false, null);
                // Receives the complete selected-user list for the new group id.
                ChatManager.getInstance().unJoinBlockingUsers(data.group.groupId, mSelectedUsers);

                Log.d("zzzz", "groupsize(): after insert" + GroupManager.getInstance().getGroups().size());
                Log.d("zzzz", "group recent time:" + GroupManager.getInstance().getGroup(data.group.groupId).recentTime);
                //upload picture, if exists and notify
                if (circleImageFile != null) {
                    data.group.cover = circleImageFile.getAbsolutePath();
                    new GroupPictureUpload(data.group, circleImageFile, "cover", true, mListener).execute();
                    cleanUp();
                }
                else {
                    //callback
                    Bundle bundle = new Bundle();
                    bundle.putInt("fragment_holder", 5);
                    bundle.putInt("action_code", 111);
                    bundle.putSerializable("group_create", data.group);
                    mListener.onFragmentInteraction(bundle);
                    cleanUp();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("zzzz", "error "+error.toString());
                updateProgress(false);
                // The progress flag is reset before the toast so the user can tap submit again
                // after a failure.
                Toast.makeText(getActivity(), "Network issue, try again later", Toast.LENGTH_LONG).show();
            }

            @Override
            public GroupResponse parseResponse(String response) {
                Log.d("zzzz", "parseResponse:"+response);
                return JottContextWrapper.readValue(response, GroupResponse.class);
            }
        });
    }

    /**
     * Resets only the static draft fields. circleImageFile and mOutputMediaFile keep their values.
     */
    private void cleanUp() {
        mGroupBitmap = null;
        mGroupName ="";
    }

    private void updateProgress(boolean progress) {
        Log.d("zzzz", "update Progress to: " + progress);
        mProgress = progress;
    }

    /**
     * The camera is not started here. The host is asked to handle it through action code 105.
     */
    private void launchCamera() {
        Bundle bundle = new Bundle();
        bundle.putInt("fragment_holder", 5);
        bundle.putInt("action_code", 105);
        mListener.onFragmentInteraction(bundle);
    }

    private void openGallery() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, REQUEST_LOAD_PICTURE_FROM_GALLERY);
    }

    /**
     * Gallery and crop results are chained. A gallery pick starts a crop into mOutputMediaFile,
     * and the crop result passes that file to the host as Gson JSON under action code 107. A
     * cancelled result does nothing, and any exception along the way shows an error toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == REQUEST_LOAD_PICTURE_FROM_GALLERY && data != null) { //load from gallery, crop picture
                     mOutputMediaFile =ChatImageUtil.getOutputMediaFileFromPicturesFolder();
                     //crop image, Make it into a square photo
                    int imageSize = Math.min(ViewUtil.getDeviceWidth(), ViewUtil.getDeviceHeight());
                    CropImageIntentBuilder cropImageIntentBuilder = new CropImageIntentBuilder(imageSize, imageSize, Uri.fromFile(mOutputMediaFile));
                    cropImageIntentBuilder.setSourceImage(data.getData());
                    //set quality
                    cropImageIntentBuilder.setOutputQuality(50);
                    //launch cropping intent
                    startActivityForResult(cropImageIntentBuilder.getIntent(getActivity()), REQUEST_CROP_PICTURE);
                } else if (requestCode == REQUEST_CROP_PICTURE) { //after cropping, pass the file on
                    Bundle bundle = new Bundle();
                    bundle.putInt("fragment_holder", 5);
                    bundle.putInt("action_code", 107);
                    bundle.putString("choosing_group_picture", new Gson().toJson(mOutputMediaFile));
                    mListener.onFragmentInteraction(bundle);
                }

            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), getString(R.string.error_opening_picture), Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Decodes a sample of the picture file sized for a 75x75 target and stores it in the static
     * bitmap, so init can restore it later. Nothing happens until both the image view and the file
     * exist.
     */
    public void uploadGroupPicture() {
        if (mCircleImageView != null && circleImageFile != null) {
            //set it so we can use it later
            mGroupBitmap = CameraUtil.decodeSampledBitmapFromFile(circleImageFile.getAbsolutePath(), 75, 75);
            //set the circle image
            if (mGroupBitmap != null) {
                mCircleImageView.setImageBitmap(mGroupBitmap);
            }
        }
    }





}
