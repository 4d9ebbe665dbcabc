/*
 * Shows one user's stories full screen in a view pager and, when that user is the signed-in user,
 * a profile list and a stack of screens above it for the story camera, story details, edit
 * profile, schools, settings and deactivation. Fragments, the list adapter and broadcasts report
 * actions as a bundle, a broadcast or an EventBus event, and this activity turns each into a
 * screen push or pop, a server call or a preference write. Whenever a screen is pushed with
 * pushScreen, the app bar mode goes on mModeStack, so the stack must follow the fragment back
 * stack for the app bar to match the screen on top. Stories from the camera are added to the pager
 * at once and uploaded, and the upload callbacks swap the local path for the server's media id.
 */
package com.pelvonix.android.jottmessenger.activity;

import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.android.volley.VolleyError;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;
import com.ixsatro.android.commonlibrary.services.UploadMediaTask;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.EditProfileContainerAdapter;
import com.pelvonix.android.jottmessenger.adapter.ProfileScreenSlidePagerAdapter;
import com.pelvonix.android.jottmessenger.adapter.listeners.AdapterInteractionListener;
import com.pelvonix.android.jottmessenger.airchat.AirchatService;
import com.pelvonix.android.jottmessenger.constants.FragmentTags;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.ProfileMediaManager;
import com.pelvonix.android.jottmessenger.db.SocialManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.eventbus.event.MediaUploadEvent;
import com.pelvonix.android.jottmessenger.fragment.CustomCameraFragment;
import com.pelvonix.android.jottmessenger.fragment.DeactivateAccountFragment;
import com.pelvonix.android.jottmessenger.fragment.MediaDetailsFragment;
import com.pelvonix.android.jottmessenger.fragment.NetworkSearchFragment;
import com.pelvonix.android.jottmessenger.fragment.NetworksNearByFragment;
import com.pelvonix.android.jottmessenger.fragment.NewEditProfileFragment;
import com.pelvonix.android.jottmessenger.fragment.SettingsFragment;
import com.pelvonix.android.jottmessenger.fragment.SuggestSchoolFragment;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.model.CompleteRefreshView;
import com.pelvonix.android.jottmessenger.model.Country;
import com.pelvonix.android.jottmessenger.model.LogoutEvent;
import com.pelvonix.android.jottmessenger.model.NextView;
import com.pelvonix.android.jottmessenger.model.ProfileItem;
import com.pelvonix.android.jottmessenger.model.ProfileMedia;
import com.pelvonix.android.jottmessenger.model.ProfileMediaUpdate;
import com.pelvonix.android.jottmessenger.model.Region;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.model.SocialItem;
import com.pelvonix.android.jottmessenger.model.SocialItemData;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.request.UserUpdateRequest;
import com.pelvonix.android.jottmessenger.model.response.LoginResponse;
import com.pelvonix.android.jottmessenger.model.response.ProfileMediaDetailsResponse;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.pelvonix.android.jottmessenger.model.response.UploadProfileMediaResponse;
import com.pelvonix.android.jottmessenger.model.response.UserDataResponse;
import com.pelvonix.android.jottmessenger.model.response.profileManifestResponse;
import com.pelvonix.android.jottmessenger.mqtt.MQTTUtil;
import com.pelvonix.android.jottmessenger.util.DefaultPrefs;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.FileUtil;
import com.pelvonix.android.jottmessenger.util.GetContacts;
import com.pelvonix.android.jottmessenger.util.MiscUtil;
import com.pelvonix.android.jottmessenger.util.ProfileEventManager;
import com.pelvonix.android.jottmessenger.util.ProfileUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.view.JLAppBar;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * A user's profile: their stories full screen in a pager (TopProfileFragment pages), with the details of a story and,
 * on the user's own profile, the story camera, their profile items, edit profile, settings and deactivation.
 */
public class ProfileActivity extends JottActivity implements FragmentInteractionListener, AdapterInteractionListener,
        SettingsFragment.Listener, ViewPager.OnPageChangeListener, UploadMediaTask.UploadMediaListener, NetworksNearByFragment.Listener,
        NetworkSearchFragment.Listener, SuggestSchoolFragment.Listener {

    /**
     * Intent extra keys, written only by getIntent and read back in extractIntentData.
     */
    private static final String EXTRA_USER_ID = "extraUserId";
    private static final String EXTRA_MEDIA_ID = "extraMediaId";
    private static final String EXTRA_OPEN_CAMERA = "extraOpenCamera";
    /**
     * Base address for UploadMediaTask story uploads, which uploadStory combines with the
     * "profile/mediaUpload" path.
     */
    private static final String STORY_UPLOAD_BASE_URL = "https://api.chatservice.example/v1/";
    /**
     * Media id of the placeholder page that initView adds for a user's own empty profile, so
     * addStory can find it and remove it.
     */
    private static final String LIVE_CAM = "live_cam";

    private JLAppBar mAppBar;
    private View mConfirmButton;
    private ViewPager mViewPager;
    private ProfileScreenSlidePagerAdapter mAdapter;
    private EditProfileContainerAdapter mProfileAdapter;
    private Dialog mProgressDialog;
    private User mUser;
    private String mMyId;
    private String mMediaId;
    /**
     * Read once in initData, which opens the story camera on launch when this is set.
     */
    private boolean mOpenCamera;
    /**
     * Set by openCamera and read by handleCameraInteraction, so a photo from the camera becomes
     * either a story or the new profile photo.
     */
    private boolean mCameraForProfilePhoto;
    /**
     * Position of the edit-profile item that opened the school screens, stored for action 171 and
     * passed back in didSelectNetwork when a school is chosen.
     */
    private int mSchoolItemPosition;
    /**
     * Social items of the signed-in user, filled in initView and refilled in place by
     * loadProfileManifest, then used for the profile list and the edit-profile arguments.
     */
    private ArrayList<SocialItem> mSocialItems = new ArrayList<>();
    /**
     * One app bar mode for each screen pushed with pushScreen; the top mode is the one shown, and
     * an empty stack means the plain profile mode.
     */
    private Stack<JLAppBar.Mode> mModeStack = new Stack<>();

    /**
     * Handles broadcasts that registerReceiver lets through. Image upload and school selection
     * match on the intent action itself, while every other branch matches on the "action" string
     * extra, so a broadcast with any accepted action can carry those.
     */
    private BroadcastReceiver mProfileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("action");
            Log.d("ProfileActivity", "profile event:" + intent.getAction() + " " + action);
            if ("profile_image_upload".equals(intent.getAction())) {
                updateProfileImage(intent.getStringExtra("url"));
            } else if ("profile_select_school".equals(intent.getAction()) || "profile_rejoin_school".equals(action)) {
                // A rejoin clears the stored previous school before the school is saved as the
                // current one.
                if ("profile_rejoin_school".equals(action)) {
                    UserPrefs.getInstance().clearPreviousUserSchool();
                }
                saveSchool((School) intent.getSerializableExtra("school"));
            } else if ("change_social_from_profile".equals(action)) {
                openEditProfile(intent.getStringExtra("social_id"));
            } else if ("profile_update_social".equals(action)) {
                updateSocial(intent.getStringExtra("social_id"), intent.getStringExtra("social_value"));
            } else if ("profile_view_media".equals(action)) {
                viewMedia((ProfileMedia) intent.getSerializableExtra("profile_media"));
            } else if ("profile_heart_event".equals(action) || "profile_unheart_event".equals(action)) {
                // Hearting and unhearting share a path: the local copy is updated first, and then
                // the owner is notified over MQTT with the matching heart or unheart call.
                ProfileMedia media = (ProfileMedia) intent.getSerializableExtra("profile_media");
                boolean heart = "profile_heart_event".equals(action);
                ProfileMediaManager.getInstance().heartProfileMedia(media, heart);
                if (heart) {
                    MQTTUtil.notifyProfileHeart(media);
                } else {
                    MQTTUtil.notifyProfileUnHeart(media);
                }
            } else if ("view_user_profile".equals(action)) {
                viewUserProfile(intent.getStringExtra("user"));
            }
        }
    };

    /** Another user's profile, a viewer of a story (whom the app may not have stored): their data is fetched and saved first. */
    private void viewUserProfile(final String userId) {
        // The new profile is opened only after the fetched user is saved, because the new
        // instance's extractIntentData looks the user up in the local database. When the response
        // or its user is null, nothing opens, and errors are only logged.
        ManagerFactory.getSharedContext().getNetworkCallManager().getUserData(null, userId, new JLResponseManagerListener<UserDataResponse>() {
            @Override
            public void onResponse(UserDataResponse response) {
                if (response != null && response.user != null) {
                    MiscUtil.saveUserData(response);
                    startActivity(getIntent(ProfileActivity.this, userId, null, false));
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("ProfileActivity", "getUserData error:" + error.toString());
            }

            @Override
            public UserDataResponse parseResponse(String response) {
                return JottContextWrapper.readValue(response, UserDataResponse.class);
            }
        });
    }

    /** The profile of this user at this story (or at the first one), with the story camera open if asked. */
    public static Intent getIntent(Context context, String userId, String mediaId, boolean openCamera) {
        // A null mediaId makes initData open at the first unseen story, and openCamera true makes
        // it open the story camera right away.
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra(EXTRA_USER_ID, userId);
        intent.putExtra(EXTRA_MEDIA_ID, mediaId);
        intent.putExtra(EXTRA_OPEN_CAMERA, openCamera);
        return intent;
    }

    /**
     * Compares the requested id with the signed-in id. The user's own profile comes from
     * preferences, and any other profile comes from the user database with all its data.
     */
    @Override
    public void extractIntentData() {
        mMyId = UserPrefs.getInstance().getUserId();
        String userId = getIntent().getStringExtra(EXTRA_USER_ID);
        mUser = mMyId.equals(userId) ? UserPrefs.getInstance().getUser() : UserManager.getInstance().getUserByIdWithAll(userId);
        mMediaId = getIntent().getStringExtra(EXTRA_MEDIA_ID);
        mOpenCamera = getIntent().getBooleanExtra(EXTRA_OPEN_CAMERA, false);
    }

    /**
     * Depends on extractIntentData having set both mMyId and mUser first.
     */
    private boolean isSelf() {
        return mMyId.equals(mUser.userId);
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_profile);
        mAppBar = (JLAppBar) findViewById(R.id.app_bar);
        // In PROFILE mode the navigation icon opens edit profile with no item selected; in any
        // other mode it acts as back.
        mAppBar.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAppBar.getMode() == JLAppBar.Mode.PROFILE) {
                    openEditProfile(null);
                } else {
                    onBackPressed();
                }
            }
        });
        mConfirmButton = mAppBar.findViewById(R.id.toolbarRightText);
        // This button is shown only by showConfirmButton during deactivation, so it assumes the
        // deactivate fragment is on screen when it is clicked.
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DeactivateAccountFragment) getFragment(FragmentTags.TAG_DEACTIVATE_ACCOUNT)).didClickConfirm();
            }
        });
        setProfileMode();
        mProgressDialog = DialogUtil.getProgressDialog(this);

        // The pager is never given an empty list. A user's own profile with no media gets the
        // live-cam placeholder, and any other user gets a page built from the user record.
        List<ProfileMedia> medias = ProfileMediaManager.getInstance().getProfileMediaByUserId(mUser.userId, false);
        if (medias.isEmpty()) {
            medias.add(isSelf() ? ProfileUtil.generateLiveCamProfileMedia(mMyId) : ProfileUtil.generateProfileMedia(mUser));
        }
        // The same media list is passed to the profile adapter below, so the pager and the profile
        // list start from the same stories.
        mAdapter = new ProfileScreenSlidePagerAdapter(getFragmentManager(), this, mUser, medias, false, mMyId);
        mViewPager = (ViewPager) findViewById(R.id.profile_view_pager);
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(this);

        // Only the user's own profile builds the social items and the profile list, so
        // mProfileAdapter stays null for other users and refreshProfile must not run then.
        if (isSelf()) {
            mSocialItems = SocialManager.getInstance().getSocialData();
            mProfileAdapter = new EditProfileContainerAdapter(this, profileItems(), mUser, medias, mSocialItems, true, null,
                    UserPrefs.getInstance().getUserSchool(), UserPrefs.getInstance().getPreviousUserSchool());
            mProfileAdapter.setListener(this);
            RecyclerView profileList = (RecyclerView) findViewById(R.id.profile_recycler_view);
            profileList.setLayoutManager(new LinearLayoutManager(this));
            profileList.setAdapter(mProfileAdapter);
        }
    }

    @Override
    public void initData() {
        // The manifest is fetched only for the user's own profile, and it refreshes the list when
        // it arrives.
        if (isSelf()) {
            loadProfileManifest();
        }
        // getMediaIndex can return a negative index for an id that is not in the adapter; the
        // check below then leaves the pager at page 0. For example, with no media id and stories 0
        // and 1 viewed but 2 not, index is 2.
        int index = mMediaId == null ? firstUnseenStory() : mAdapter.getMediaIndex(mMediaId);
        if (index > 0) {
            mViewPager.setCurrentItem(index, false);
        }
        // Called directly so the page shown first is marked viewed, because staying at page 0
        // makes no page change for the listener to report.
        onPageSelected(mViewPager.getCurrentItem());
        if (mOpenCamera) {
            openCamera(false);
        }
    }

    /** Another user's stories open at the first one not seen yet. */
    private int firstUnseenStory() {
        // For the user's own profile the loop never runs, so it returns 0. When every story has
        // been seen, it also falls through to 0.
        for (int i = 0; i < mAdapter.getMediasCount() && !isSelf(); i++) {
            if (!mAdapter.getMedia(i).didIViewIt) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void registerReceiver() {
        // Profile events and the profile activity event arrive under their own actions, and their
        // real meaning is in the "action" extra that the receiver reads.
        IntentFilter filter = new IntentFilter("profile_event");
        filter.addAction("profile_activity_event");
        filter.addAction("profile_image_upload");
        filter.addAction("profile_select_school");
        // Only senders holding this permission can deliver these broadcasts.
        registerReceiver(mProfileReceiver, filter, "com.pelvonix.android.jottmessenger", null);
    }

    @Override
    public void unRegisterReceiver() {
        unregisterReceiver(mProfileReceiver);
    }

    private void setProfileMode() {
        // The base app bar mode, used when mModeStack is empty.
        mAppBar.setUpViews(isSelf() ? JLAppBar.Mode.PROFILE : JLAppBar.Mode.FRIEND_PROFILE, null);
    }

    /** The user's own profile items, as the profile shows them. */
    private List<ProfileItem> profileItems() {
        User me = UserPrefs.getInstance().getUser();
        List<ProfileItem> items = new ArrayList<>();
        for (SocialItem item : mSocialItems) {
            // Social ids 9, 4 and 3 get their values from the stored user's name, birthday and
            // school id. All other items keep the value already stored. Every social item becomes
            // one regular item in view mode, in the same order.
            if ("9".equals(item.socialId)) {
                item.value = me.name;
            } else if ("4".equals(item.socialId)) {
                item.value = me.birthday;
            } else if ("3".equals(item.socialId)) {
                item.value = me.schoolId;
            }
            items.add(new ProfileItem(item.socialId, ProfileItem.ITEM_TYPE.REGULAR_ITEM, ProfileItem.ITEM_MODE.VIEW));
        }
        return items;
    }

    /**
     * Reloads the user from preferences and pushes the name (social id 9), the schools and the
     * rebuilt items into the profile list. It assumes mProfileAdapter exists, so it belongs to the
     * user's own profile only.
     */
    private void refreshProfile() {
        mUser = UserPrefs.getInstance().getUser();
        mProfileAdapter.overrideData("9", mUser.name, UserPrefs.getInstance().getUserSchool(), UserPrefs.getInstance().getPreviousUserSchool(), mUser);
        mProfileAdapter.updateData(profileItems());
    }

    /** The profile items the server lists (name, birthday, school...). */
    private void loadProfileManifest() {
        ManagerFactory.getSharedContext().getNetworkCallManager().profileManifest(null, new JLResponseManagerListener<profileManifestResponse>() {
            @Override
            public void onResponse(profileManifestResponse data) {
                // A response that arrives after the activity started finishing is ignored, so the
                // list is never refreshed on a closing screen.
                if (data.profileManifest != null && !isFinishing()) {
                    for (SocialItemData item : data.profileManifest) {
                        SocialManager.getInstance().addSocial(new SocialItem(item));
                    }
                    // The list is refilled in place from the social store, so it now holds both
                    // the stored items and the ones the manifest just added.
                    mSocialItems.clear();
                    mSocialItems.addAll(SocialManager.getInstance().getSocialData());
                    refreshProfile();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }

            @Override
            public profileManifestResponse parseResponse(String response) {
                return JottContextWrapper.readValue(response, profileManifestResponse.class);
            }
        });
    }

    /**
     * Adds the fragment to the back stack and records its mode. The app bar shows the title only
     * until the next pop, because popScreen restores modes with a null title.
     */
    private void pushScreen(Fragment fragment, String tag, JLAppBar.Mode mode, String title) {
        addFragmentBackStack(R.id.fragment_container, fragment, tag, null, true);
        mModeStack.push(mode);
        mAppBar.setUpViews(mode, title);
    }

    private void popScreen() {
        popFragment();
        // The isEmpty guard keeps a pop of a fragment pushed without a mode, such as the camera,
        // from throwing. For example, with SETTINGS on top of NEW_EDIT_PROFILE, one pop shows
        // NEW_EDIT_PROFILE again and a second pop shows the profile mode.
        if (!mModeStack.isEmpty()) {
            mModeStack.pop();
        }
        if (mModeStack.isEmpty()) {
            setProfileMode();
        } else {
            mAppBar.setUpViews(mModeStack.peek(), null);
        }
    }

    private NewEditProfileFragment getEditProfile() {
        return (NewEditProfileFragment) getFragment(FragmentTags.TAG_NEW_EDIT_PROFILE_FRAGMENT);
    }

    /** Edit profile, scrolled to (and acting on) the item with this social id if there is one. */
    private void openEditProfile(String socialId) {
        // Copies every page's media, including the live-cam placeholder if it is in the adapter,
        // so edit profile sees what the pager shows.
        ArrayList<ProfileMedia> medias = new ArrayList<>();
        for (int i = 0; i < mAdapter.getMediasCount(); i++) {
            medias.add(mAdapter.getMedia(i));
        }
        NewEditProfileFragment fragment = new NewEditProfileFragment();
        Bundle args = new Bundle();
        args.putSerializable("profile_media", medias);
        args.putSerializable("social_item", mSocialItems);
        args.putBoolean("can_update_birthday", UserPrefs.getInstance().canUpdateBirthday());
        args.putString("social_id", socialId);
        args.putSerializable("user", UserPrefs.getInstance().getUser());
        args.putSerializable("school", UserPrefs.getInstance().getUserSchool());
        args.putSerializable("previous_school", UserPrefs.getInstance().getPreviousUserSchool());
        fragment.setArguments(args);
        pushScreen(fragment, FragmentTags.TAG_NEW_EDIT_PROFILE_FRAGMENT, JLAppBar.Mode.NEW_EDIT_PROFILE, null);
    }

    /** The story camera, or the camera for a new profile photo. */
    private void openCamera(boolean forProfilePhoto) {
        // The camera is added without pushScreen, so no mode goes on the stack; every path that
        // closes it uses popFragment, which keeps mModeStack in step.
        mCameraForProfilePhoto = forProfilePhoto;
        addFragmentBackStack(R.id.fragment_container, CustomCameraFragment.getInstance(true), FragmentTags.TAG_CUSTOM_CAMERA_FRAGMENT, null, true);
    }

    /** A name or birthday typed in edit profile goes to the server; the profile shows it once saved. */
    private void updateSocial(final String socialId, final String value) {
        // Only social id 9 (name) and 4 (birthday) go to the server. Any other id is written to
        // the local social store and returns right away, without a refresh.
        UserUpdateRequest request = new UserUpdateRequest();
        if ("9".equals(socialId)) {
            request.name = value;
        } else if ("4".equals(socialId)) {
            request.birthday = value;
        } else {
            SocialManager.getInstance().createOrupdateSocialValue(socialId, value);
            return;
        }
        ManagerFactory.getSharedContext().getNetworkCallManager().userUpdate(null, request, new JLResponseManagerListener<LoginResponse>() {
            @Override
            public void onResponse(LoginResponse data) {
                // The profile changes only when the status is "updated" and a user comes back. The
                // name and birthday are then taken from the server's user rather than from the
                // typed value, while the social store gets the typed value.
                if ("updated".equals(data.status) && data.user != null) {
                    User me = UserPrefs.getInstance().getUser();
                    me.name = data.user.name;
                    me.birthday = data.user.birthday;
                    UserPrefs.getInstance().saveUserInfo(me);
                    SocialManager.getInstance().createOrupdateSocialValue(socialId, value);
                    refreshProfile();
                    if (getEditProfile() != null) {
                        getEditProfile().overrideData(socialId, value, UserPrefs.getInstance().getUserSchool(),
                                UserPrefs.getInstance().getPreviousUserSchool(), me, UserPrefs.getInstance().canUpdateBirthday());
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // the server's message shows through JottActivity
            }

            @Override
            public LoginResponse parseResponse(String response) {
                return JottContextWrapper.readValue(response, LoginResponse.class);
            }
        });
    }

    /** The new profile photo edit profile uploaded: the user's picture from now on. */
    private void updateProfileImage(String url) {
        // Also replaces mUser with the stored user, so later uses of mUser, such as the title in
        // story details, see the new photo.
        User me = UserPrefs.getInstance().getUser();
        me.profileImageUrl = url;
        UserPrefs.getInstance().saveUserInfo(me);
        mUser = me;
        if (getEditProfile() != null) {
            getEditProfile().refreshNameAndPhoto(url);
        }
    }

    /** Another user's story seen for the first time: marked viewed here, and its owner told. */
    private void viewMedia(ProfileMedia media) {
        // Works from the stored copy, so a stale didIViewIt in the broadcast or page media can't
        // cause a second view. It marks and notifies only when the story is unseen and belongs to
        // someone else, and a null or unknown media does nothing.
        ProfileMedia stored = media == null ? null : ProfileMediaManager.getInstance().getProfileMediaByMediaId(media.mediaId);
        if (stored != null && !stored.didIViewIt && !mMyId.equals(stored.ownerId)) {
            ProfileMediaManager.getInstance().viewProfileMedia(stored);
            MQTTUtil.notifyProfileView(stored);
        }
    }

    /** A photo or video from the story camera: a new page of the story, uploaded at once. */
    private void addStory(String path, boolean isImage) {
        // The live-cam placeholder is removed before the new page is added, so a first story
        // replaces it rather than sitting next to it.
        if (mAdapter.getMediaIndex(LIVE_CAM) >= 0) {
            mAdapter.removeMedia(mViewPager, LIVE_CAM);
        }
        mAdapter.addFragment(path, isImage);
        // The upload is keyed by the local path, which postUpload later uses to find this page's
        // media.
        uploadStory(path);
    }

    /**
     * A path that FileUtil.isVideo accepts is sent with type "vid"; any other path is sent with
     * type "media".
     */
    private void uploadStory(String path) {
        new UploadMediaTask(mMyId, UserPrefs.getInstance().getToken(), STORY_UPLOAD_BASE_URL, "profile/mediaUpload", new File(path),
                null, FileUtil.isVideo(path) ? "vid" : "media", null, false, this).execute();
    }

    /** An upload cancelled: the story loses its page, and the live camera comes back when it was the only one. */
    private void cancelStory(String mediaId) {
        // The media is deleted from the database first. With one page left, it is removed without
        // the pager and the adapter is set again, so the pager rebuilds from the adapter;
        // otherwise the page is removed through the pager.
        ProfileMediaManager.getInstance().removeProfileMedia(mediaId);
        if (mAdapter.getMediasCount() == 1) {
            mAdapter.removeMedia(mediaId);
            mViewPager.setAdapter(mAdapter);
        } else {
            mAdapter.removeMedia(mViewPager, mediaId);
        }
    }

    @Override
    public void updateProgress(int progress, String originalPath, boolean isCompressed) {
        // Passes upload progress to the story pages through EventBus, keyed by the file's original
        // path.
        EventBus.getDefault().post(new MediaUploadEvent(progress, originalPath));
    }

    @Override
    public void postUpload(String result, File mediaFile, boolean isCompressed, String mediaId, String originalPath) {
        // A null result gives a null response, so both a failed call and a response with no id
        // post progress -99. When no page still holds the original path, nothing is posted at all.
        UploadProfileMediaResponse response = result == null ? null : JottContextWrapper.readValue(result, UploadProfileMediaResponse.class);
        ProfileMedia media = mAdapter.getMedia(originalPath);
        if (media == null) {
            return;
        }
        if (response == null || response.id == null) {
            EventBus.getDefault().post(new MediaUploadEvent(-99, originalPath));
            return;
        }
        // The server's id, expiry and permanent flag replace the local values, and the media
        // status is cleared. The database and adapter are updated by original path, because that
        // is still how they know this media.
        media.mediaId = response.id;
        media.expiration = response.expires;
        media.permanent = response.permanent;
        media.mediaStatus = "";
        ProfileMediaManager.getInstance().updateProfileMedia(media, originalPath);
        mAdapter.updateMediaId(media, originalPath);
        // Progress 100 with the expiry lets the page show the finished upload, and
        // ProfileMediaUpdate with the user's own id reports that their stories changed.
        EventBus.getDefault().post(new MediaUploadEvent(100, originalPath, response.expires, response.permanent));
        EventBus.getDefault().post(new ProfileMediaUpdate(mMyId));
    }

    /**
     * These UploadMediaTask callbacks are for message uploads and do nothing here, and
     * shouldContinue always lets story uploads run.
     */
    @Override
    public void updateProgress(int progress, boolean isCompressed, Bitmap bitmap, String messageGUID, String url) {
    }

    @Override
    public void postUpload(String result, File mediaFile, boolean isCompressed, int timeCount, Bitmap bitmap, String messageGUID, String url) {
    }

    @Override
    public void cancelUpload(String messageGUID) {
    }

    @Override
    public boolean shouldContinue(String messageGUID) {
        return true;
    }

    /**
     * Advances one page, or finishes after the last one. For example, with a count of 3 on page 2,
     * the condition 2 < 2 fails and the activity closes.
     */
    public void onEventMainThread(NextView event) {
        if (mViewPager.getCurrentItem() < mAdapter.getCount() - 1) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
        } else {
            finish();
        }
    }

    /**
     * Jumps to the pager's last page, at getCount() - 1.
     */
    public void onEventMainThread(CompleteRefreshView event) {
        mViewPager.setCurrentItem(mAdapter.getCount() - 1);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Only other users' stories are marked viewed. The bound check keeps any page past the last
     * media, which getCount may include, away from getMedia.
     */
    @Override
    public void onPageSelected(int position) {
        if (!isSelf() && position < mAdapter.getMediasCount()) {
            viewMedia(mAdapter.getMedia(position));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Only action 178 from the profile list is handled; it opens edit profile at the bundle's
     * social id.
     */
    @Override
    public void onAdaptertInteraction(Bundle bundle) {
        if (bundle.getInt("action_code") == 178) {
            openEditProfile(bundle.getString("social_id"));
        }
    }

    /**
     * Dispatches first on fragment_holder and then on action_code. Holders and actions not listed
     * here are ignored.
     */
    @Override
    public void onFragmentInteraction(Bundle bundle) {
        int action = bundle.getInt("action_code");
        switch (bundle.getInt("fragment_holder")) {
            case 27:
                handleStoryInteraction(action, bundle);
                break;
            case 13:
                handleCameraInteraction(action, bundle);
                break;
            case 25:
                handleEditProfileInteraction(action, bundle);
                break;
            case 2:
                // edit profile's school is for another age: the birthday first
                if (action == 162) {
                    // The school screens and then edit profile are popped, and edit profile
                    // reopens at social id 4 (birthday).
                    closeSchoolScreens();
                    popScreen();
                    openEditProfile("4");
                }
                break;
            // Action 140 carries the chosen school under "profile_update_school" and takes the
            // same path as the school list's own selection.
            case 14:
                if (action == 140) {
                    didSelectNetwork((School) bundle.getSerializable("profile_update_school"));
                }
                break;
            case 12:
                // The deactivate screen starts with its confirm button shown but disabled.
                if (action == 136) {
                    pushScreen(new DeactivateAccountFragment(), FragmentTags.TAG_DEACTIVATE_ACCOUNT, JLAppBar.Mode.DEACTIVATE_ACCOUNT, null);
                    showConfirmButton(false);
                }
                break;
            case 11:
                // Swaps only the top mode, with no push or pop of a fragment. Action 133 gives the
                // with-confirm mode and an enabled button, and 134 gives the plain mode and a
                // disabled one. This assumes the deactivate mode is on top of the stack.
                if (action == 133 || action == 134) {
                    // the confirm button is enabled only while the confirmation word is typed
                    mModeStack.pop();
                    JLAppBar.Mode mode = action == 133 ? JLAppBar.Mode.DEACTIVATE_ACCOUNT_WITH_CONFIRM : JLAppBar.Mode.DEACTIVATE_ACCOUNT;
                    mModeStack.push(mode);
                    mAppBar.setUpViews(mode, null);
                    showConfirmButton(action == 133);
                } else if (action == 135) {
                    popScreen();
                } else if (action == 137) {
                    doLogout();
                }
                // 131, "send us a message": the feedback screen has no fragment class
                break;
        }
    }

    /**
     * Makes the button visible with the confirm text every time; only its enabled state depends on
     * the argument.
     */
    private void showConfirmButton(boolean enabled) {
        mConfirmButton.setVisibility(View.VISIBLE);
        mAppBar.setRightText(getString(R.string.confirm));
        mConfirmButton.setEnabled(enabled);
    }

    /**
     * Actions from the story pages. Action 176 opens the details of one story with the profile
     * owner's proper name as title, and 195 closes the profile.
     */
    private void handleStoryInteraction(int action, Bundle bundle) {
        switch (action) {
            case 170:
                openCamera(false);
                break;
            case 176:
                pushScreen(MediaDetailsFragment.getInstance((ProfileMediaDetailsResponse) bundle.getSerializable("media_details"),
                        (ProfileMedia) bundle.getSerializable("profile_media"), mUser, mMyId), FragmentTags.TAG_MEDIA_DETAILS_FRAGMENT,
                        JLAppBar.Mode.MEDIA_DETAILS, mUser.getProperName());
                break;
            case 195:
                finish();
                break;
            // Action 139 drops a story whose upload was cancelled, and 175 uploads the given path
            // again without adding another page.
            case 139:
                cancelStory(bundle.getString("media_id"));
                break;
            case 175:
                uploadStory(bundle.getString("video_path"));
                break;
            // The story pages show and dismiss the shared progress dialog with actions 186 and
            // 187.
            case 186:
                mProgressDialog.show();
                break;
            case 187:
                mProgressDialog.dismiss();
                break;
        }
    }

    /** The camera's photo or video: a story, or the new profile photo edit profile uploads. */
    private void handleCameraInteraction(int action, Bundle bundle) {
        // The camera is popped before any result is used, so action 135 just closes it.
        popFragment();
        if (action == 135) {
            return;
        }
        // The file path arrives under "video_path" for photos and videos alike, and action 168
        // marks it as an image.
        String path = bundle.getString("video_path");
        // A story camera result always becomes a story. A profile photo camera result is used only
        // when it is an image and edit profile is still open, and otherwise it is dropped.
        if (!mCameraForProfilePhoto) {
            addStory(path, action == 168);
        } else if (action == 168 && getEditProfile() != null) {
            getEditProfile().uploadPhoto((Bitmap) bundle.getParcelable("bitmap_data"), new File(path));
        }
    }

    /**
     * Actions from edit profile. Action 167 closes edit profile and shows the chosen story, and
     * 170 opens the camera for a profile photo.
     */
    private void handleEditProfileInteraction(int action, Bundle bundle) {
        switch (action) {
            case 167:
                popScreen();
                mViewPager.setCurrentItem(mAdapter.getMediaIndex(bundle.getString("media_id")));
                break;
            case 169:
                deleteStory(bundle.getString("media_id"));
                break;
            case 170:
                openCamera(true);
                break;
            case 171:
                // The item position is stored so that didSelectNetwork can tell edit profile which
                // item changed. The school list is limited by the stored birthday and shows the
                // current and previous schools.
                mSchoolItemPosition = bundle.getInt("item_change_position");
                NetworksNearByFragment schools = NetworksNearByFragment.newInstance(UserPrefs.getInstance().getUser().birthday, false);
                schools.setSchoolAndPreviousSchool(UserPrefs.getInstance().getUserSchool(), UserPrefs.getInstance().getPreviousUserSchool());
                pushScreen(schools, FragmentTags.TAG_NETWORKS_NEAR_FRAGMENT, JLAppBar.Mode.NETWORKS_NEAR_BY, null);
                break;
            case 188:
                pushScreen(new SettingsFragment(), FragmentTags.TAG_SETTINGS_FRAGMENT, JLAppBar.Mode.SETTINGS, null);
                break;
            case 137:
                doLogout();
                break;
        }
    }

    /** The school edit profile saved (or rejoined): the user's school from now on. */
    private void saveSchool(School school) {
        // Saves the school id on the user and the school itself, then refreshes the profile list
        // and, when it is open, edit profile's social id 3 (school).
        User me = UserPrefs.getInstance().getUser();
        me.schoolId = school.schoolId;
        UserPrefs.getInstance().saveUserInfo(me);
        UserPrefs.getInstance().saveUserSchool(school);
        refreshProfile();
        if (getEditProfile() != null) {
            getEditProfile().overrideData("3", school.schoolId, school, UserPrefs.getInstance().getPreviousUserSchool(), me,
                    UserPrefs.getInstance().canUpdateBirthday());
        }
    }

    /** Back from the school screens to edit profile. */
    private void closeSchoolScreens() {
        // Pops one screen at a time, each with its mode, until edit profile is on top or the back
        // stack is empty.
        while (noBackStackFragments() > 0 && !isFragmentOnTop(FragmentTags.TAG_NEW_EDIT_PROFILE_FRAGMENT)) {
            popScreen();
        }
    }

    /**
     * Uses the item position stored by action 171, and assumes edit profile is still on the back
     * stack below the school screens.
     */
    @Override
    public void didSelectNetwork(School school) {
        closeSchoolScreens();
        getEditProfile().changeSchool(school, mSchoolItemPosition);
    }

    @Override
    public void didSelectNetwork(String networkId) {
        // only the sign-up's school screens select a school by id
    }

    /**
     * Rejoining a school chosen on the school screens takes the same path as a new choice.
     */
    @Override
    public void didClickRejoinSchool(School school) {
        didSelectNetwork(school);
    }

    @Override
    public void didClickLeaveSchool() {
        ManagerFactory.getSharedContext().getNetworkCallManager().leaveSchool(new JLResponseManagerListener<SimpleStatusResponse>() {
            @Override
            public void onResponse(SimpleStatusResponse data) {
                // The current school is copied to the previous one before it is cleared, and the
                // school id becomes "0". Then the school screens close and the list and edit
                // profile both show no school.
                UserPrefs.getInstance().savePreviousUserSchool(UserPrefs.getInstance().getUserSchool());
                UserPrefs.getInstance().clearUserSchool();
                UserPrefs.getInstance().saveUserSchoolId("0");
                closeSchoolScreens();
                refreshProfile();
                getEditProfile().overrideData("3", "0", null, UserPrefs.getInstance().getPreviousUserSchool(), UserPrefs.getInstance().getUser(),
                        UserPrefs.getInstance().canUpdateBirthday());
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }

            @Override
            public SimpleStatusResponse parseResponse(String response) {
                return JottContextWrapper.readValue(response, SimpleStatusResponse.class);
            }
        });
    }

    /**
     * Search and suggestions reuse the NETWORKS_NEAR_BY mode, so the app bar looks the same across
     * the school screens.
     */
    @Override
    public void didClickSearchNetwork() {
        pushScreen(NetworkSearchFragment.newInstance(UserPrefs.getInstance().getUser().birthday), FragmentTags.TAG_NETWORKS_SEARCH_FRAGMENT,
                JLAppBar.Mode.NETWORKS_NEAR_BY, null);
    }

    @Override
    public void didClickCheckBirthday(Fragment fragment) {
        closeSchoolScreens();
    }

    /**
     * The suggestion screen gets the country code, the region code and the typed text.
     */
    @Override
    public void didSelectSuggestNetwork(Country country, Region region, String text) {
        pushScreen(SuggestSchoolFragment.newInstance(country.countryCode, region.code, text, null), FragmentTags.TAG_SUGGEST_NETWORK_FRAGMENT,
                JLAppBar.Mode.NETWORKS_NEAR_BY, null);
    }

    @Override
    public void doneSendingSchoolSuggestion(SuggestSchoolFragment fragment) {
        popScreen();
    }

    /** A story deleted from edit profile's photos: gone from the server, then from the profile. */
    private void deleteStory(final String mediaId) {
        // The progress dialog goes along with the call, and the page and edit profile's copy are
        // removed only after the server confirms the delete.
        ManagerFactory.getSharedContext().getNetworkCallManager().profileMediaDelete(mProgressDialog, mediaId, 1,
                new JLResponseManagerListener<SimpleStatusResponse>() {
                    @Override
                    public void onResponse(SimpleStatusResponse data) {
                        // Runs the same page removal as a cancelled upload, then removes the media
                        // from edit profile when it is open.
                        cancelStory(mediaId);
                        if (getEditProfile() != null) {
                            getEditProfile().removeData(mediaId);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }

                    @Override
                    public SimpleStatusResponse parseResponse(String response) {
                        return JottContextWrapper.readValue(response, SimpleStatusResponse.class);
                    }
                });
    }

    /**
     * The camera handles back first and is popped only when it doesn't consume the event. Pushed
     * screens come next, each popped with its mode, and only with an empty back stack does the
     * activity itself go back.
     */
    @Override
    public void onBackPressed() {
        CustomCameraFragment camera = (CustomCameraFragment) getFragment(FragmentTags.TAG_CUSTOM_CAMERA_FRAGMENT);
        if (camera != null) {
            if (!camera.onBackPressed()) {
                popFragment();
            }
        } else if (noBackStackFragments() > 0) {
            popScreen();
        } else {
            super.onBackPressed();
        }
    }

    /** Logging out (from settings, edit profile or deactivation) closes the profile; the main screen logs the user out. */
    @Override
    public void doLogout() {
        // The isFinishing check makes repeated calls finish once and post one LogoutEvent.
        if (!isFinishing()) {
            finish();
            EventBus.getDefault().post(new LogoutEvent());
        }
    }

    /**
     * Sends the old and new password as a user update with the progress dialog shown. On success,
     * settings is told only if it is still open.
     */
    @Override
    public void changePassword(String oldPassword, String newPassword) {
        UserUpdateRequest request = new UserUpdateRequest();
        request.oldPassword = oldPassword;
        request.password = newPassword;
        ManagerFactory.getSharedContext().getNetworkCallManager().userUpdate(mProgressDialog, request, new JLResponseManagerListener<LoginResponse>() {
            @Override
            public void onResponse(LoginResponse data) {
                SettingsFragment settings = (SettingsFragment) getFragment(FragmentTags.TAG_SETTINGS_FRAGMENT);
                if (settings != null) {
                    settings.onPasswordChangeSuccess();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // the server's message shows through JottActivity
            }

            @Override
            public LoginResponse parseResponse(String response) {
                return JottContextWrapper.readValue(response, LoginResponse.class);
            }
        });
    }

    /**
     * Contacts are read only when doAsk is true, with the shared progress dialog.
     */
    @Override
    public void syncContacts(boolean doAsk, boolean isPermissionRequest) {
        if (doAsk) {
            new GetContacts(mProgressDialog).execute();
        }
    }

    /**
     * Stores the setting in the default preferences and nothing else.
     */
    @Override
    public void toggleNotificationSetting(boolean didCheck) {
        DefaultPrefs.getInstance().setNotificationsEnabled(didCheck);
    }

    @Override
    public void toggleAirChat(boolean didCheck) {
        // The preference is saved before the service is started or stopped.
        DefaultPrefs.getInstance().setAirChatEnabled(didCheck);
        if (didCheck) {
            startService(new Intent(this, AirchatService.class));
        } else {
            stopService(new Intent(this, AirchatService.class));
        }
    }

    @Override
    public void openFeedback() {
        // the feedback screen has no fragment class
    }

    @Override
    public void openBlockedList() {
        // the blocked-people screen has no fragment class
    }

    @Override
    public void openSoundsSettings() {
        // the sounds screen has no fragment class
    }

    /**
     * A fragment's back button takes the same path as the system back key.
     */
    @Override
    public void onBackButtonPressed() {
        onBackPressed();
    }
}
