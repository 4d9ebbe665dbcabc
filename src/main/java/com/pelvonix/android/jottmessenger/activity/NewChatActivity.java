package com.pelvonix.android.jottmessenger.activity;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.google.gson.Gson;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.NewChatViewPagerAdapter;
import com.pelvonix.android.jottmessenger.airchat.AirchatService;
import com.pelvonix.android.jottmessenger.constants.FragmentTags;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.controllers.NotificationManagerImpl;
import com.pelvonix.android.jottmessenger.db.ChatManager;
import com.pelvonix.android.jottmessenger.db.GroupManager;
import com.pelvonix.android.jottmessenger.db.MessageManager;
import com.pelvonix.android.jottmessenger.db.PendingMessageManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.fragment.AddFriendByUserNameFragment;
import com.pelvonix.android.jottmessenger.fragment.AddToSchoolFragment;
import com.pelvonix.android.jottmessenger.fragment.AirchatFragment;
import com.pelvonix.android.jottmessenger.fragment.ChatConsoleFragment;
import com.pelvonix.android.jottmessenger.fragment.ChatListFragment;
import com.pelvonix.android.jottmessenger.fragment.ChatUserSearchFragment;
import com.pelvonix.android.jottmessenger.fragment.CustomCameraFragment;
import com.pelvonix.android.jottmessenger.fragment.FindFriendsFragment;
import com.pelvonix.android.jottmessenger.fragment.FriendsSuggestionsFragment;
import com.pelvonix.android.jottmessenger.fragment.GroupMembersFragment;
import com.pelvonix.android.jottmessenger.fragment.GroupMessageDetailsFragment;
import com.pelvonix.android.jottmessenger.fragment.GroupSettingFragment;
import com.pelvonix.android.jottmessenger.fragment.ImageFragment;
import com.pelvonix.android.jottmessenger.fragment.MediaFragment;
import com.pelvonix.android.jottmessenger.fragment.MessageDetailsFragment;
import com.pelvonix.android.jottmessenger.fragment.NetworkSearchFragment;
import com.pelvonix.android.jottmessenger.fragment.NetworksNearByFragment;
import com.pelvonix.android.jottmessenger.fragment.NewCreateGroupFragment;
import com.pelvonix.android.jottmessenger.fragment.NewGroupTakingPhotoAndNameFragment;
import com.pelvonix.android.jottmessenger.fragment.ReportGroupFragment;
import com.pelvonix.android.jottmessenger.fragment.ReportUserFragment;
import com.pelvonix.android.jottmessenger.fragment.SuggestSchoolFragment;
import com.pelvonix.android.jottmessenger.fragment.UserProfileFragment;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.model.Chat;
import com.pelvonix.android.jottmessenger.model.Country;
import com.pelvonix.android.jottmessenger.model.Group;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.model.NewGroup;
import com.pelvonix.android.jottmessenger.model.SyncContacsEvent;
import com.pelvonix.android.jottmessenger.model.ProfileMedia;
import com.pelvonix.android.jottmessenger.model.ProfileStoryDataBundle;
import com.pelvonix.android.jottmessenger.model.Region;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.mqtt.AbstractBasicMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.AbstractBasicTimedMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.HeartedMessage;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.pelvonix.android.jottmessenger.mqtt.MQTTCallbackHandler;
import com.pelvonix.android.jottmessenger.mqtt.MQTTUtil;
import com.pelvonix.android.jottmessenger.services.BackgroundTaskService;
import com.pelvonix.android.jottmessenger.util.CroutonUtil;
import com.pelvonix.android.jottmessenger.util.DefaultPrefs;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.EphemeralMessageCounter;
import com.pelvonix.android.jottmessenger.util.GetContacts;
import com.pelvonix.android.jottmessenger.util.MiscUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.pelvonix.android.jottmessenger.view.JLAppBar;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;

public class NewChatActivity extends JottActivity implements FragmentInteractionListener, ChatListFragment.Listener,
        NotificationManagerImpl.Listener, ViewPager.OnPageChangeListener, TextWatcher, MessageDetailsFragment.Listener,
        GroupMessageDetailsFragment.Listener, MediaFragment.Listener, ImageFragment.Listener, UserProfileFragment.Listener,
        AirchatFragment.Listener, NetworksNearByFragment.Listener, NetworkSearchFragment.Listener, SuggestSchoolFragment.Listener {

    private static final String EXTRA_ID = "extraId";
    private static final String EXTRA_IS_USER = "extraIsUser";
    private static final String EXTRA_LOGIN = "extraLogin";
    private static final String TAG_CHAT_MESSAGE = "chatMessageFragment";

    private JLAppBar mAppBar;
    private ViewPager mViewPager;
    private NewChatViewPagerAdapter mAdapter;
    private Stack<JLAppBar.Mode> mModeStack = new Stack<>();
    private String mOpenId;
    private boolean mIsLogin;
    private DisposableObserver<Object> mMainBusSubscriber;
    private String mGroupPhotoTag;
    private Dialog mProgressDialog;

    public static Intent getIntent(Context context, String id, boolean isUser) {
        Intent intent = new Intent(context, NewChatActivity.class);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_IS_USER, isUser);
        return intent;
    }

    public static Intent getIntent(Context context, boolean isLogin) {
        Intent intent = new Intent(context, NewChatActivity.class);
        intent.putExtra(EXTRA_LOGIN, isLogin);
        return intent;
    }

    @Override
    public void extractIntentData() {
        mOpenId = getIntent().getStringExtra(EXTRA_ID);
        mIsLogin = getIntent().getBooleanExtra(EXTRA_LOGIN, false);
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_new_chat);
        mAppBar = (JLAppBar) findViewById(R.id.app_bar);
        mAppBar.setBackgroundColor(ContextCompat.getColor(this, R.color.jott_purple));
        mAppBar.setTextWatcher(this);
        mAppBar.getToolbar().inflateMenu(R.menu.menu_new_chat);
        mAppBar.getToolbar().setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                startSearch();
                return true;
            }
        });
        mAppBar.getToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mAppBar.findViewById(R.id.toolbarRightText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAppBar.getMode() == JLAppBar.Mode.REPORT_GROUP) {
                    ((ReportGroupFragment) getFragment(FragmentTags.TAG_REPORT_GROUP_FRAGMENT)).submitReport();
                }
            }
        });
        mAppBar.findViewById(R.id.toolbarRightImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAppBar.getMode() == JLAppBar.Mode.FRIEND_PROFILE) {
                    ((UserProfileFragment) getFragment(FragmentTags.TAG_USER_PROFILE_FRAGMENT)).showBottomSheet();
                }
            }
        });
        mAppBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH && mAppBar.getMode() == JLAppBar.Mode.SEARCH_BY_USERNAME) {
                    ((AddFriendByUserNameFragment) getFragment(FragmentTags.TAG_ADD_FRIEND_BY_USERNAME_FRAGMENT)).searchByUserName(v.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });

        mAdapter = new NewChatViewPagerAdapter(getFragmentManager(), this, this, UserPrefs.getInstance().getUser().hasSchool());
        mAdapter.setTransColors(new int[]{ContextCompat.getColor(this, R.color.tab_unselected), ContextCompat.getColor(this, R.color.jott_purple)});
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mViewPager.setOffscreenPageLimit(NewChatViewPagerAdapter.PAGER_MAX_NUM);
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(this);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(mViewPager);
        for (int i = 0; i < mAdapter.getCount(); i++) {
            tabLayout.getTabAt(i).setCustomView(mAdapter.getTabView(i));
        }
        mAdapter.setColors(0);
        mAdapter.setDynamicTabColors(0, 0, 1);
        setTabMode();
    }

    @Override
    public void initData() {
        if (!UserPrefs.getInstance().isAirChatHidden() && DefaultPrefs.getInstance().isAirChatEnabled()) {
            startService(new Intent(this, AirchatService.class));
        }
        if (mIsLogin) {
            new GetContacts(null).execute();
        }
        if (UserPrefs.getInstance().getDidSyncContacts() && UserPrefs.getInstance().canSyncContacts()) {
            scheduleContactsSync(BackgroundTaskService.SYNC_UP_DEVICE_CONTACTS);
            scheduleContactsSync(BackgroundTaskService.SYNC_DOWN_CONTACTS);
        }
        openChatFromIntent();
    }

    /** The day's contact sync runs as a task of BackgroundTaskService, once the device has a network. */
    private void scheduleContactsSync(String tag) {
        GcmNetworkManager.getInstance(this).schedule(new OneoffTask.Builder()
                .setService(BackgroundTaskService.class).setTag(tag).setExecutionWindow(0, 60).build());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        extractIntentData();
        openChatFromIntent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        MessageManager.getInstance();
        mMainBusSubscriber = new DisposableObserver<Object>() {
            @Override
            public void onNext(Object o) {
                if (o instanceof AbstractBasicTimedMessage) {
                    updateUnreadCounts();
                }
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        };
        ManagerFactory.getSharedContext()
                .getEventBusManager()
                .getObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mMainBusSubscriber);
    }

    @Override
    public void onStop() {
        mMainBusSubscriber.dispose();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        ManagerFactory.getSharedContext().getHydraManager().connect(MQTTCallbackHandler.getInstance());
        updateUnreadCounts();
        updateSchoolTab();
    }

    private void openChatFromIntent() {
        Chat chat = mOpenId == null ? null : ChatManager.getInstance().getChatById(mOpenId);
        if (chat != null) {
            didSelectChat(chat);
        }
    }

    private void updateUnreadCounts() {
        mAdapter.updateUnreadCounts(MessageManager.getInstance().getUnreadIndividualMessageCount()
                + MessageManager.getInstance().getUnreadGroupMessageCount());
    }

    private boolean isSquadTab() {
        return mViewPager.getCurrentItem() == 1 && mAdapter.hasSchool();
    }

    private void setTabMode() {
        if (mViewPager.getCurrentItem() == 0) {
            mAppBar.setUpViews(JLAppBar.Mode.CHAT_LIST, null);
        } else if (isSquadTab()) {
            mAppBar.setUpViews(JLAppBar.Mode.ACTUAL_DIRECTORY, UserPrefs.getInstance().getUserSchool().name);
        } else {
            mAppBar.setUpViews(JLAppBar.Mode.GROUP_ENTRY, null);
        }
        setSearchMenuVisible(true);
    }

    private void setSearchMenuVisible(boolean visible) {
        mAppBar.getToolbar().getMenu().findItem(R.id.action_search).setVisible(visible);
    }

    private boolean isSearching() {
        return mAppBar.getMode() == JLAppBar.Mode.ACTUAL_DIRECTORY_SEARCH || mAppBar.getMode() == JLAppBar.Mode.GROUP_ENTRY_SEARCH;
    }

    /** Search on the chats tab starts a chat; on the others it searches the school or the groups. */
    private void startSearch() {
        if (mViewPager.getCurrentItem() == 0) {
            startNewChat();
            return;
        }
        setSearchMenuVisible(false);
        if (isSquadTab()) {
            mAppBar.setUpViews(JLAppBar.Mode.ACTUAL_DIRECTORY_SEARCH, null);
            mAdapter.showSchoolSearchView();
        } else {
            mAppBar.setUpViews(JLAppBar.Mode.GROUP_ENTRY_SEARCH, null);
        }
    }

    private void stopSearch() {
        if (isSquadTab()) {
            mAdapter.resetSchoolView();
        } else {
            mAdapter.resetGroupView();
        }
        setTabMode();
    }

    public void pushStack(JLAppBar.Mode mode) {
        mModeStack.push(mode);
    }

    public void popStack(JLAppBar.Mode mode) {
        if (!mModeStack.isEmpty() && mModeStack.peek() == mode) {
            mModeStack.pop();
        }
    }

    private ChatConsoleFragment getChatConsole() {
        return (ChatConsoleFragment) getFragment(TAG_CHAT_MESSAGE);
    }

    private void closeChat() {
        popFragment();
        mModeStack.clear();
        setTabMode();
    }

    /** Pushes a screen over the tabs or the chat, with its app bar mode. */
    private void pushScreen(Fragment fragment, String tag, JLAppBar.Mode mode, String title) {
        addFragmentBackStack(R.id.fragment_container, fragment, tag, null, true);
        pushStack(mode);
        setSearchMenuVisible(false);
        setUpAppBar(mode, title);
    }

    /** Pops the top screen and sets the app bar up for the one below it. */
    private void popScreen() {
        popFragment();
        if (!mModeStack.isEmpty()) {
            mModeStack.pop();
        }
        if (noBackStackFragments() == 0 || mModeStack.isEmpty()) {
            mModeStack.clear();
            setTabMode();
        } else {
            setUpAppBar(mModeStack.peek(), titleFor(mModeStack.peek()));
        }
    }

    /** The app bar of a screen; another user's profile gets its options there. */
    private void setUpAppBar(JLAppBar.Mode mode, String title) {
        mAppBar.setUpViews(mode, title);
        if (mode == JLAppBar.Mode.FRIEND_PROFILE) {
            ImageView options = (ImageView) mAppBar.findViewById(R.id.toolbarRightImage);
            options.setImageResource(R.drawable.ic_more_options);
            ViewUtil.setGone(false, options);
        } else if (mode == JLAppBar.Mode.GROUP_CHAT_MESSAGE && getChatConsole() != null) {
            mAppBar.setGroupMembers(GroupManager.getInstance().getGroupUsers(getChatConsole().getChat().chatId).size());
        }
    }

    private String titleFor(JLAppBar.Mode mode) {
        if (mode == JLAppBar.Mode.CREATE_A_GROUP_SETTING) {
            return getString(R.string.new_group);
        }
        return getChatConsole() == null ? null : chatTitle(getChatConsole().getChat());
    }

    /** Closes every screen over the tabs. */
    private void closeScreens() {
        while (noBackStackFragments() > 0) {
            popFragment();
        }
        mModeStack.clear();
        setTabMode();
    }

    @Override
    public void onBackPressed() {
        CustomCameraFragment camera = (CustomCameraFragment) getFragment(FragmentTags.TAG_CUSTOM_CAMERA_FRAGMENT);
        if (camera != null) {
            if (!camera.onBackPressed()) {
                mGroupPhotoTag = null;
                popFragment();
            }
        } else if (getFragment(FragmentTags.TAG_MEDIA_FRAGMENT) != null) {
            popFragment();
        } else if (!mModeStack.isEmpty() && mModeStack.peek() == JLAppBar.Mode.STICKER_VIEW && getChatConsole() != null) {
            getChatConsole().showStickerKeyboard(false);
        } else if (noBackStackFragments() > 0) {
            popScreen();
        } else if (isSearching()) {
            stopSearch();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void doLogout() {
        if (isFinishing()) {
            return;
        }
        if (UserPrefs.getInstance().isLoggedIn()) {
            ManagerFactory.getSharedContext().getNetworkCallManager().logout(logged("logout"));
            UserPrefs.getInstance().logout();
        }
        stopService(new Intent(this, AirchatService.class));
        Intent intent = LoginActivity.getIntent(this, 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /** The listener of a call whose answer only goes to the log. */
    private static JLResponseManagerListener<SimpleStatusResponse> logged(final String call) {
        return new JLResponseManagerListener<SimpleStatusResponse>() {
            @Override
            public void onResponse(SimpleStatusResponse data) {
                Log.d("newNetworkCall", call + " response:" + data.status);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("newNetworkCall", call + " Error response:" + error.toString());
            }

            @Override
            public SimpleStatusResponse parseResponse(String result) {
                return JottContextWrapper.readValue(result, SimpleStatusResponse.class);
            }
        };
    }

    public void onMessageEvent(AbstractBasicTimedMessage event, NotificationManagerImpl.Listener listener) {
        ManagerFactory.getSharedContext().getNotificationManager().pushNotification(event, false, false, listener != null ? listener : this);
    }

    public void onMessageEvent(HeartedMessage event, NotificationManagerImpl.Listener listener) {
        ManagerFactory.getSharedContext().getNotificationManager().pushHeartNotification(event, false, false, listener != null ? listener : this);
    }

    public void didSelectMessage(Message message) {
        if (TextUtils.isEmpty(message.groupId)) {
            pushScreen(MessageDetailsFragment.getInstance(message), FragmentTags.TAG_MESSAGE_DETAILS_FRAGMENT, JLAppBar.Mode.MESSAGE_DETAIL, null);
        } else {
            pushScreen(GroupMessageDetailsFragment.getInstance(message), FragmentTags.TAG_GROUP_MESSAGE_DETAILS_FRAGMENT, JLAppBar.Mode.MESSAGE_DETAIL, null);
        }
    }

    @Override
    public void didClickMessageDetails() {
        popScreen();
    }

    private String chatTitle(Chat chat) {
        Group group = chat.type == 1 ? GroupManager.getInstance().getGroup(chat.chatId) : null;
        if (group != null) {
            return TextUtils.isEmpty(group.name) ? group.getDefaultName() : group.name;
        }
        return chat.type == 0 && chat.user != null ? chat.user.name : chat.name;
    }

    @Override
    public void onMessageEventNotification(AbstractBasicMessage event, final String senderId, final String groupId) {
        if (groupId != null && ChatManager.getInstance().isMuted(groupId)) {
            return;
        }
        User sender = UserManager.getInstance().selectUserWithId(senderId);
        Group group = groupId == null ? null : GroupManager.getInstance().getGroup(groupId);
        CroutonUtil.showCustomCroutonforEvent(this, group != null ? group.name : event.senderName, event.message,
                sender != null ? sender.profileImageUrl : null, groupId, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Chat chat = ChatManager.getInstance().getChatById(groupId != null ? groupId : senderId);
                        if (chat != null) {
                            didSelectChat(chat);
                        }
                    }
                });
    }

    @Override
    public boolean isChattingWithUser(String userId) {
        return getChatConsole() != null && getChatConsole().getChat().type == 0 && getChatConsole().getChat().chatId.equals(userId);
    }

    @Override
    public boolean isChattingWithGroup(String groupId) {
        return getChatConsole() != null && getChatConsole().getChat().type == 1 && getChatConsole().getChat().chatId.equals(groupId);
    }

    @Override
    public void onFragmentInteraction(Bundle bundle) {
        int action = bundle.getInt("action_code");
        switch (bundle.getInt("fragment_holder")) {
            case 3:
            case 5:
            case 6:
            case 8:
                handleGroupInteraction(action, bundle);
                break;
            case 7:
                if (action == 185) {
                    didSelectChat((Chat) bundle.getSerializable("chat"));
                } else if (action == 192) {
                    didClickCreateGroup();
                }
                break;
            case 10:
                if (action == 126) {
                    mAdapter.updateGroupMute(bundle.getString("update_group_mute"), bundle.getLong("mute_time_stamp"));
                } else if (action == 127) {
                    // the list has stored and marked what arrived (a group's messages after its data is fetched)
                    updateUnreadCounts();
                    if (getChatConsole() != null) {
                        getChatConsole().refreshData();
                    }
                } else if (action == 128) {
                    mAdapter.updateGroupName((Group) bundle.getSerializable("update_group_name"), bundle.getBoolean("muted"));
                } else if (action == 161) {
                    mAdapter.updateSquadUser(bundle.getString("user_id"));
                } else if (action == 211) {
                    mAdapter.loadData();
                } else if (action == 204) {
                    showFriendsSuggestions();
                } else if (action == 205) {
                    doClickInviteFriendsToJottButton();
                } else if (action == 206) {
                    NetworksNearByFragment schools = NetworksNearByFragment.newInstance(UserPrefs.getInstance().getUser().birthday, false);
                    schools.setSchoolAndPreviousSchool(UserPrefs.getInstance().getUserSchool(), UserPrefs.getInstance().getPreviousUserSchool());
                    pushScreen(schools, FragmentTags.TAG_NETWORKS_NEAR_FRAGMENT, JLAppBar.Mode.NETWORKS_NEAR_BY, null);
                } else if (action == 179) {
                    ProfileStoryDataBundle story = (ProfileStoryDataBundle) bundle.getSerializable("profile_story_data_bundle");
                    startActivity(ProfileActivity.getIntent(this, story.user.userId, null, false));
                } else if (action == 180 || action == 156) {
                    startActivity(ProfileActivity.getIntent(this, UserPrefs.getInstance().getUserId(), null, action == 180));
                }
                break;
            case 19:
                if (action == 149) {
                    new GetContacts(null).execute();
                } else if (action == 153) {
                    viewUserProfile((User) bundle.getSerializable("user"));
                } else if (action == 166 || (action == 194 && UserPrefs.getInstance().shouldShowSwiperSwitch())) {
                    showClassSwiper();
                } else if (action == 154) {
                    setSearchMenuVisible(!isSearching());
                } else if (action == 155) {
                    setSearchMenuVisible(false);
                }
                break;
            case 20:
                if (action == 158) {
                    mAdapter.updateMascot();
                    updateSchoolTab();
                }
                break;
            case 14:
                if (action == 140) {
                    didSelectNetwork((School) bundle.getSerializable("profile_update_school"));
                }
                break;
            case 13:
                handleCameraInteraction(action, bundle);
                break;
            case 17:
                if (action == 135) {
                    didClickDoneOnImage();
                }
                break;
            case 38:
                handleChatConsoleInteraction(action, bundle);
                break;
            case 15:
            case 22:
            case 26:
            case 30:
            case 31:
            case 33:
            case 36:
            case 37:
                handleFriendsInteraction(action, bundle);
                break;
        }
    }

    /**
     * The screens about other users: a profile (holder 15), the class swiper (22), reporting a user (26), start a chat (30),
     * find friends (31), AirChat nearby (33), add by username (36) and friend suggestions (37).
     */
    private void handleFriendsInteraction(int action, Bundle bundle) {
        User user = (User) bundle.getSerializable("user");
        switch (action) {
            case 110:
            case 190:
                viewUserProfile(user);
                break;
            case 135:
                popScreen();
                break;
            case 143:
                doBlockUser(user.userId, !UserManager.getInstance().isUserBlocked(user.userId));
                break;
            case 144:
                startChatWithUser(user);
                break;
            case 145:
                doReport(user, "5");
                break;
            case 146:
                openReportScreenFor(user);
                break;
            case 151:
                addContact(user);
                break;
            case 161:
                addedContact(bundle.getString("user_id"));
                break;
            case 164:
                closeScreens();
                mViewPager.setCurrentItem(1);
                break;
            case 166:
                showClassSwiper();
                break;
            case 177:
                doReport(user, bundle.getString("selected_user_id"));
                popScreen();
                break;
            case 186:
                if (mProgressDialog == null) {
                    mProgressDialog = DialogUtil.getProgressDialog(this);
                }
                mProgressDialog.show();
                break;
            case 187:
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                break;
            case 193:
                new GetContacts(null).execute();
                break;
            case 198:
                pushScreen(new AirchatFragment(), FragmentTags.TAG_AIRCHAT_FRAGMENT, JLAppBar.Mode.AIR_CHAT, null);
                break;
            case 199:
                pushScreen(new AddFriendByUserNameFragment(), FragmentTags.TAG_ADD_FRIEND_BY_USERNAME_FRAGMENT, JLAppBar.Mode.SEARCH_BY_USERNAME, null);
                break;
            case 201:
                showFriendsSuggestions();
                break;
        }
    }

    private void showFriendsSuggestions() {
        pushScreen(FriendsSuggestionsFragment.newInstance(), FragmentTags.TAG_FRIENDS_SUGGESTIONS_FRAGMENT, JLAppBar.Mode.FRIENDS_SUGGESTIONS, null);
    }

    private void showClassSwiper() {
        pushScreen(new AddToSchoolFragment(), FragmentTags.TAG_ADD_TO_SCHOOL_FRAGMENT, JLAppBar.Mode.ADD_TO_SCHOOL, null);
    }

    /** The school tab follows the user's school, connected or left on this screen or from the profile. */
    private void updateSchoolTab() {
        boolean hasSchool = UserPrefs.getInstance().getUser().hasSchool();
        if (hasSchool != mAdapter.hasSchool()) {
            mAdapter.updateSchool(hasSchool);
            View[] tabs = new View[mAdapter.getCount()];
            for (int i = 0; i < tabs.length; i++) {
                tabs[i] = mAdapter.getTabView(i);
            }
            mAdapter.notifyDataSetChanged();
            TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
            for (int i = 0; i < tabs.length; i++) {
                tabLayout.getTabAt(i).setCustomView(tabs[i]);
            }
            mAdapter.setColors(mViewPager.getCurrentItem());
            mAdapter.setDynamicTabColors(mViewPager.getCurrentItem(), 0, 1);
            if (noBackStackFragments() == 0) {
                setTabMode();
            }
        }
    }

    /** The school screens (nearby, search, suggest; 206 on the empty chat list): the chat list saves the chosen school. */
    @Override
    public void didSelectNetwork(School school) {
        closeScreens();
        mAdapter.updateSchoolForUser(school, false, false);
    }

    @Override
    public void didSelectNetwork(String networkId) {
        // only the sign-up's school screens select a school by id
    }

    @Override
    public void didClickRejoinSchool(School school) {
        closeScreens();
        mAdapter.updateSchoolForUser(school, false, true);
    }

    @Override
    public void didClickLeaveSchool() {
        closeScreens();
        mAdapter.leaveSchool();
    }

    @Override
    public void didClickSearchNetwork() {
        pushScreen(NetworkSearchFragment.newInstance(UserPrefs.getInstance().getUser().birthday), FragmentTags.TAG_NETWORKS_SEARCH_FRAGMENT,
                JLAppBar.Mode.NETWORKS_NEAR_BY, null);
    }

    @Override
    public void didClickCheckBirthday(Fragment fragment) {
        closeScreens();
    }

    @Override
    public void didSelectSuggestNetwork(Country country, Region region, String text) {
        pushScreen(SuggestSchoolFragment.newInstance(country.countryCode, region.code, text, null), FragmentTags.TAG_SUGGEST_NETWORK_FRAGMENT,
                JLAppBar.Mode.NETWORKS_NEAR_BY, null);
    }

    @Override
    public void doneSendingSchoolSuggestion(SuggestSchoolFragment fragment) {
        popScreen();
    }

    private void showUserProfile(User user, UserProfileFragment.Mode mode) {
        pushScreen(UserProfileFragment.newInstance(user, mode), FragmentTags.TAG_USER_PROFILE_FRAGMENT, JLAppBar.Mode.FRIEND_PROFILE, null);
    }

    /** A contact added from a list (holders 30, 33, 36): the server adds it and the other user is told. */
    private void addContact(final User user) {
        ManagerFactory.getSharedContext().getNetworkCallManager().addContact(user.userId, new JLResponseManagerListener<SimpleStatusResponse>() {
            @Override
            public void onResponse(SimpleStatusResponse data) {
                UserManager.getInstance().insertOrUpdateContact(user);
                MiscUtil.updateUser(user.userId);
                MQTTUtil.notifyAddedContact(user.userId, false);
                addedContact(user.userId);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                PendingMessageManager.getInstance().addContact(user.userId);
                UserManager.getInstance().insertOrUpdateContact(user);
                addedContact(user.userId);
            }

            @Override
            public SimpleStatusResponse parseResponse(String result) {
                return JottContextWrapper.readValue(result, SimpleStatusResponse.class);
            }
        });
    }

    @Override
    public void onBackButtonPressed() {
        onBackPressed();
    }

    @Override
    public void startChatWithUser(User user) {
        Chat userChat = ChatManager.getInstance().getChatById(user.userId);
        if (userChat == null) {
            userChat = new Chat();
            userChat.chatId = user.userId;
            userChat.name = user.name;
        }
        userChat.user = user;
        closeScreens();
        didSelectChat(userChat);
    }

    @Override
    public void startAirChatWithUser(User user) {
        startChatWithUser(user);
    }

    @Override
    public void addedContact(String userId) {
        mAdapter.updateSquadUser(userId);
    }

    @Override
    public void doReport(User user, String reason) {
        ManagerFactory.getSharedContext().getNetworkCallManager().reportUser(null, user.userId, reason, logged("reportUser"));
    }

    @Override
    public void doBlockUser(String userId, boolean block) {
        UserManager.getInstance().blockUserWithId(userId, block);
        ManagerFactory.getSharedContext().getNetworkCallManager().blockUser(userId, block, logged("blockUser"));
        UserProfileFragment profile = (UserProfileFragment) getFragment(FragmentTags.TAG_USER_PROFILE_FRAGMENT);
        if (profile != null) {
            profile.rebuildBottomSheet();
        }
    }

    @Override
    public void openReportScreenFor(User user) {
        pushScreen(ReportUserFragment.newInstance(user), FragmentTags.TAG_REPORT_FRAGMENT, JLAppBar.Mode.REPORT_USER, null);
    }

    @Override
    public void viewImageFragment(String imageUrl) {
        addFragmentBackStack(R.id.fragment_container, ImageFragment.getInstance(imageUrl), FragmentTags.TAG_MEDIA_FRAGMENT, null, true);
    }

    /** The device contacts are synced again (pull to refresh in "start a chat"): the list shows them. */
    public void onEventMainThread(SyncContacsEvent event) {
        ChatUserSearchFragment search = (ChatUserSearchFragment) getFragment(FragmentTags.TAG_USER_CREATE_CHAT_FRAGMENT);
        if (search != null) {
            search.refreshContacts();
            search.dismissSwipeRefreshLayout();
        }
    }

    /** The camera was opened for a group photo, or else from the chat on top: its picture or video goes there. */
    private void handleCameraInteraction(int action, Bundle bundle) {
        popFragment();
        String groupScreen = mGroupPhotoTag;
        mGroupPhotoTag = null;
        if (groupScreen != null) {
            if (action == 168) {
                setGroupPicture(groupScreen, new File(bundle.getString("video_path")));
            }
            return;
        }
        ChatConsoleFragment chat = getChatConsole();
        if (chat == null) {
            return;
        }
        if (action == 168 && bundle.containsKey("video_path")) {
            chat.sendImage(bundle.getString("video_path"), bundle.getInt("timer_count"));
        } else if (action == 168) {
            chat.sendImage((Bitmap) bundle.getParcelable("bitmap_data"), bundle.getInt("timer_count"));
        } else if (action == 138) {
            chat.sendVideo(bundle.getString("video_path"), bundle.getInt("timer_count"));
        }
    }

    /** A photo or video full screen; a timed one counts down and closes itself. */
    private void showMedia(Message message) {
        MediaFragment fragment = MediaFragment.getInstance(message, this);
        addFragmentBackStack(R.id.fragment_container, fragment, FragmentTags.TAG_MEDIA_FRAGMENT, null, true);
        if (message.expiry > 0) {
            new EphemeralMessageCounter(fragment, message).execute();
        }
    }

    @Override
    public void didClickDoneOnImage() {
        if (getFragment(FragmentTags.TAG_MEDIA_FRAGMENT) != null) {
            popFragment();
        }
    }

    /** The group screens: settings (holder 3), name and photo (5), choosing members (6), members and report (8). */
    private void handleGroupInteraction(int action, Bundle bundle) {
        switch (action) {
            case 101:
                pushScreen(ReportGroupFragment.newInstance(bundle.getString("group_id_tag")), FragmentTags.TAG_REPORT_GROUP_FRAGMENT,
                        JLAppBar.Mode.REPORT_GROUP, null);
                mAppBar.setLeftText("");
                mAppBar.setRightText(getString(R.string.submit));
                break;
            case 102:
                showGroupMembers(bundle);
                break;
            case 103:
                // the shared-media screen has no fragment class
                break;
            case 105:
                takeGroupPhoto(FragmentTags.TAG_CREATE_GROUP_PHOTO_AND_NAME);
                break;
            case 106:
                takeGroupPhoto(FragmentTags.TAG_GROUP_SETTING_FRAGMENT);
                break;
            case 107:
                setGroupPicture(FragmentTags.TAG_CREATE_GROUP_PHOTO_AND_NAME, new File(new Gson().fromJson(bundle.getString("choosing_group_picture"), File.class).getPath()));
                break;
            case 108:
                setGroupPicture(FragmentTags.TAG_GROUP_SETTING_FRAGMENT, new File(new Gson().fromJson(bundle.getString("choosing_update_group_picture"), File.class).getPath()));
                break;
            case 109:
                mAppBar.setSelectedNumber(bundle.getString("update_selected_user_count"));
                break;
            case 110:
                viewUserProfile((User) (bundle.containsKey("user") ? bundle.getSerializable("user") : bundle.getSerializable("view_user_profile")));
                break;
            case 111:
                Group group = (Group) bundle.getSerializable("group_create");
                closeScreens();
                mAdapter.onGroupCreated(group);
                mAdapter.updateGroup(group);
                Chat created = ChatManager.getInstance().getChatById(group.groupId);
                didSelectChat(created != null ? created : new Chat(group));
                break;
            case 112:
                Chat chat = (Chat) bundle.getSerializable("add_members");
                pushScreen(NewCreateGroupFragment.getInstance(chat, chat.users.size()), FragmentTags.TAG_ADD_MEMBERS, JLAppBar.Mode.ADD_TO_GROUP, null);
                break;
            case 115:
                popScreen();
                String groupId = ((Chat) bundle.getSerializable("chat")).chatId;
                mAdapter.onUsersAddedToGroup(groupId, (ArrayList<User>) bundle.getSerializable("user_added_to_group"));
                mAdapter.updateGroupCount(groupId);
                break;
            case 120:
            case 152:
                // a left group stays listed: the app's own left-group message says so; a deleted or blocked one goes
                String gone = bundle.getString("group_id");
                closeScreens();
                if (!"left".equals(GroupManager.getInstance().getGroup(gone).status)) {
                    mAdapter.updateDeleteGroup(gone);
                    mAdapter.deleteGroup(gone);
                }
                break;
            case 121:
                popScreen();
                break;
            case 122:
                mAdapter.updateGroupMute(((Chat) bundle.getSerializable("update_group_setting")).chatId, 0);
                mAdapter.updateChatMute((Chat) bundle.getSerializable("update_group_setting"));
                break;
            case 123:
                mAdapter.updateGroupMute(((Chat) bundle.getSerializable("mute_group_setting")).chatId, bundle.getLong("mute_time_stamp"));
                mAdapter.updateChatMute((Chat) bundle.getSerializable("mute_group_setting"));
                break;
            case 125:
                popScreen();
                mAppBar.setUpViews(JLAppBar.Mode.GROUP_CHAT_MESSAGE_LEFT, chatTitle(getChatConsole().getChat()));
                break;
            case 144:
                startChatWithUser((User) bundle.getSerializable("user"));
                break;
            case 189:
                popScreen();
                break;
            case 190:
                NewCreateGroupFragment chooser = (NewCreateGroupFragment) getFragment(isFragmentOnTop(FragmentTags.TAG_ADD_MEMBERS)
                        ? FragmentTags.TAG_ADD_MEMBERS : FragmentTags.TAG_CREATE_NEW_GROUP);
                if (isFragmentOnTop(FragmentTags.TAG_ADD_MEMBERS)) {
                    chooser.addMembers();
                } else {
                    NewGroupTakingPhotoAndNameFragment next = NewGroupTakingPhotoAndNameFragment.getInstance(null);
                    next.getArguments().putSerializable("selected_users", chooser.getSelectedUsers());
                    next.getArguments().putSerializable("selected_contacts", chooser.getSelectedContacts());
                    pushScreen(next, FragmentTags.TAG_CREATE_GROUP_PHOTO_AND_NAME, JLAppBar.Mode.CREATE_A_GROUP_PHOTO, null);
                }
                break;
        }
    }

    private void showGroupMembers(Bundle bundle) {
        pushScreen(GroupMembersFragment.newInstance(bundle.getString("group_id_tag"), (NewGroup) bundle.getSerializable("new_group"),
                bundle.getBoolean("change_group_owner")), FragmentTags.TAG_GROUP_MEMBERS_FRAGMENT, JLAppBar.Mode.GROUP_MEMBERS, null);
    }

    /** The picture the user chose for the group on this screen: the group screen shows it, and the settings upload it. */
    private void setGroupPicture(String tag, File file) {
        if (tag.equals(FragmentTags.TAG_GROUP_SETTING_FRAGMENT)) {
            GroupSettingFragment settings = (GroupSettingFragment) getFragment(tag);
            settings.circleImageFile = file;
            settings.uploadGroupPicture();
        } else {
            NewGroupTakingPhotoAndNameFragment create = (NewGroupTakingPhotoAndNameFragment) getFragment(tag);
            create.circleImageFile = file;
            create.uploadGroupPicture();
        }
    }

    /** The group photo from the camera (105/106): the in-app camera takes it and hands the picture's file back. */
    private void takeGroupPhoto(String tag) {
        mGroupPhotoTag = tag;
        addFragmentBackStack(R.id.fragment_container, CustomCameraFragment.getInstance(true), FragmentTags.TAG_CUSTOM_CAMERA_FRAGMENT, null, true);
    }

    private void handleChatConsoleInteraction(int action, Bundle bundle) {
        switch (action) {
            case 39:
                showUserProfile((User) bundle.getSerializable("user"), UserProfileFragment.Mode.PSEUDO);
                break;
            case 40:
                viewUserProfile((User) bundle.getSerializable("user"));
                break;
            case 143:
                doBlockUser(bundle.getString("user_id"), bundle.getBoolean("user_bloced"));
                break;
            case 166:
                showClassSwiper();
                break;
            case 41:
                showMedia((Message) bundle.getSerializable("message"));
                break;
            case 102:
                showGroupMembers(bundle);
                break;
            case 117:
                Chat group = (Chat) bundle.getSerializable("chat");
                pushScreen(GroupSettingFragment.newInstance(group.chatId, group), FragmentTags.TAG_GROUP_SETTING_FRAGMENT, JLAppBar.Mode.GROUP_SETTING, null);
                break;
            case 113:
                mAdapter.updateTyping((Chat) bundle.getSerializable("chat"));
                break;
            case 114:
                final Chat chat = (Chat) bundle.getSerializable("typing_dismiss_chat");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.updateTyping(chat);
                    }
                }, bundle.getInt("typing_dismiss_time") * 1000);
                break;
            case 119:
                closeChat();
                mAdapter.deleteGroup(bundle.getString("chat_id"));
                mAdapter.getChats();
                break;
            case 124:
                mAppBar.setUpViews(JLAppBar.Mode.GROUP_CHAT_MESSAGE_LEFT, chatTitle(getChatConsole().getChat()));
                break;
            case 150:
                updateUnreadCounts();
                break;
            case 151:
                mAdapter.updateSquadUser(bundle.getString("user_id"));
                break;
            case 207:
                mAdapter.update((Chat) bundle.getSerializable("chat"));
                break;
            case 170:
                addFragmentBackStack(R.id.fragment_container, CustomCameraFragment.getInstance(false), FragmentTags.TAG_CUSTOM_CAMERA_FRAGMENT, null, true);
                break;
            case 196:
                ProfileMedia story = (ProfileMedia) bundle.getSerializable("profile_media");
                startActivity(ProfileActivity.getIntent(this, story.ownerId, story.mediaId, false));
                break;
            case 208:
                mAdapter.didClickTimedMessage((Message) bundle.getSerializable("message"));
                break;
            case 209:
                mAdapter.updateGroup(GroupManager.getInstance().getGroup(((Chat) bundle.getSerializable("chat")).chatId));
                break;
            case 210:
                doDeepLinkAction(bundle.getString("deep_link_action"));
                break;
        }
    }

    /** A deep link (a Jott message's link) names the screen it opens by that screen's app bar mode; any other link does nothing. */
    public void doDeepLinkAction(String link) {
        switch (link == null ? "" : link) {
            case "START_A_CHAT":
                startNewChat();
                break;
            case "FIND_FRIENDS":
                doClickInviteFriendsToJottButton();
                break;
            case "FRIENDS_SUGGESTIONS":
                showFriendsSuggestions();
                break;
            case "SEARCH_BY_USERNAME":
                handleFriendsInteraction(199, new Bundle());
                break;
            case "AIR_CHAT":
                handleFriendsInteraction(198, new Bundle());
                break;
            case "ADD_TO_SCHOOL":
                showClassSwiper();
                break;
            case "CREATE_A_GROUP":
                didClickCreateGroup();
                break;
            case "PROFILE":
            case "CUSTOM_CAMERA":
                startActivity(ProfileActivity.getIntent(this, UserPrefs.getInstance().getUserId(), null, link.equals("CUSTOM_CAMERA")));
                break;
        }
    }

    @Override
    public void didSelectChat(Chat chat) {
        if (getChatConsole() != null) {
            closeChat();
        }
        ChatConsoleFragment fragment = new ChatConsoleFragment();
        Bundle args = new Bundle();
        args.putSerializable("keyChatListItem", chat);
        fragment.setArguments(args);
        addFragmentBackStack(R.id.fragment_container, fragment, TAG_CHAT_MESSAGE, null, true);
        JLAppBar.Mode mode = chat.type == 1 ? JLAppBar.Mode.GROUP_CHAT_MESSAGE : JLAppBar.Mode.SINGLE_CHAT_MESSAGE;
        pushStack(mode);
        setSearchMenuVisible(false);
        mAppBar.setUpViews(mode, chatTitle(chat));
        if (chat.type == 1) {
            mAppBar.setGroupMembers(GroupManager.getInstance().getGroupUsers(chat.chatId).size());
        }
    }

    @Override
    public void doClickInviteFriendsToJottButton() {
        pushScreen(FindFriendsFragment.newInstance(), FragmentTags.TAG_FIND_FRIENDS_FRAGMENT, JLAppBar.Mode.FIND_FRIENDS, null);
    }

    @Override
    public void startNewChat() {
        pushScreen(new ChatUserSearchFragment(), FragmentTags.TAG_USER_CREATE_CHAT_FRAGMENT, JLAppBar.Mode.START_A_CHAT, null);
    }

    @Override
    public void viewUserProfile(User user, boolean fromBlockList) {
        viewUserProfile(user);
    }

    @Override
    public void viewUserProfile(User user) {
        showUserProfile(user, UserProfileFragment.Mode.NORMAL);
    }

    @Override
    public void onChatDeleted(Chat chat) {
        if (chat.type == 1) {
            mAdapter.deleteGroup(chat.chatId);
        }
        if (getChatConsole() != null && getChatConsole().isSameChat(chat)) {
            closeChat();
        }
    }

    @Override
    public void didClickCreateGroup() {
        pushScreen(NewCreateGroupFragment.getInstance(null, 0), FragmentTags.TAG_CREATE_NEW_GROUP, JLAppBar.Mode.CREATE_A_GROUP_SETTING,
                getString(R.string.new_group));
    }

    @Override
    public void updateAddGroupMemberUI(String groupId) {
        mAdapter.updateGroupCount(groupId);
    }

    @Override
    public void updateRemoveGroupMemberUI(String groupId) {
        mAdapter.updateGroupCount(groupId);
    }

    @Override
    public void addUsersAddedToAGroupMessage(Message message) {
        if (getChatConsole() != null) {
            getChatConsole().refreshData();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mAdapter.setDynamicTabColors(position, positionOffset, 1 - positionOffset);
    }

    @Override
    public void onPageSelected(int position) {
        mAdapter.setColors(position);
        mAdapter.setFragmentVisible(position);
        setTabMode();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (mAppBar.getMode() == JLAppBar.Mode.ACTUAL_DIRECTORY_SEARCH) {
            mAdapter.startSchoolSearch(s);
        } else if (mAppBar.getMode() == JLAppBar.Mode.GROUP_ENTRY_SEARCH) {
            mAdapter.startGroupSearch(s);
        } else if (mAppBar.getMode() == JLAppBar.Mode.START_A_CHAT && getFragment(FragmentTags.TAG_USER_CREATE_CHAT_FRAGMENT) != null) {
            ((ChatUserSearchFragment) getFragment(FragmentTags.TAG_USER_CREATE_CHAT_FRAGMENT)).startSearch(s);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
