package com.pelvonix.android.jottmessenger.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.fragment.ChatListFragment;
import com.pelvonix.android.jottmessenger.fragment.ContactsFragment;
import com.pelvonix.android.jottmessenger.fragment.NewGroupEntryFragment;
import com.pelvonix.android.jottmessenger.fragment.ProfileFragment;
import com.pelvonix.android.jottmessenger.fragment.SquadListFragment;
import com.pelvonix.android.jottmessenger.model.Chat;
import com.pelvonix.android.jottmessenger.model.Group;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.mqtt.AddGroupMemberMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChangeGroupOwnerMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChatMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ImagePlaceholderMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.StickerImageMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.VideoMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.VideoPlaceholderMessage;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.ixsatro.android.commonlibrary.base.JLFragment;
import com.ixsatro.android.commonlibrary.views.JLTextView;

import java.io.File;
import java.util.ArrayList;

public class NewChatViewPagerAdapter extends FragmentStatePagerAdapter {

    public static int PAGER_MAX_NUM = 3;
    public int position = 0;
    private Context mContext;
    private int[] mTransColors;
    private int mCurrentColor, mNextColor;
    private ChatListFragment mChatListFragment;
    private ProfileFragment mProfileFragment;
    private JLTextView[] mTextView;
    private boolean mHasSchool;
    private SquadListFragment mSchoolFragment;
    private NewGroupEntryFragment mGroupEntryFragment;
    private ContactsFragment mContactsFragment;
    private JLTextView mUnreadCounts;

    public NewChatViewPagerAdapter(final FragmentManager fm,
                                   final Context context,
                                   final ChatListFragment.Listener chatListListenr,
                                   boolean hasSchool) {
        super(fm);
        mContext = context;
        mTransColors = new int[2];
        mChatListFragment = new ChatListFragment();
        mChatListFragment.setListener(chatListListenr);

        mHasSchool = hasSchool;
        mGroupEntryFragment = new NewGroupEntryFragment();
        if (mHasSchool) {
            mSchoolFragment = new SquadListFragment();
            mTextView = new JLTextView[PAGER_MAX_NUM];
        } else {
            mTextView = new JLTextView[2];
        }
    }

    /** Adds the school page (before the groups) or takes it away: the host makes the tabs' views again, then tells the pager. */
    public void updateSchool(boolean hasSchool) {
        mHasSchool = hasSchool;
        mSchoolFragment = hasSchool ? new SquadListFragment() : null;
        mTextView = new JLTextView[getCount()];
    }

    /** A page keeps its fragment where it is still listed (the groups move with the school tab). */
    @Override
    public int getItemPosition(Object object) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i) == object) {
                return i;
            }
        }
        return POSITION_NONE;
    }

    public boolean hasSchool() {
        return mHasSchool;
    }

    public void onGroupCreated(final Group group) {
        if (mChatListFragment != null) {
            mChatListFragment.onGroupCreated(group);
        }
    }

    public void onUsersAddedToGroup(String groupId, ArrayList<User> addedUsers) {
        if (mChatListFragment != null) {
            mChatListFragment.onUsersAddedToGroup(groupId, addedUsers);
        }
    }

    public void setAirChatButton() {
        if (mContactsFragment != null) {
            mContactsFragment.setAirchatButton();
        }
    }

    public void addSuggestion() {
        if (mContactsFragment != null) {
            mContactsFragment.addSuggestion();
        }
    }

    public void updateGroupMute(String groupId, long createdAt) {
        if (mGroupEntryFragment != null) {
            mGroupEntryFragment.updateGroupMute(groupId, createdAt);
        }
    }

    public void addGroupMemberOnChatList(final AddGroupMemberMessage msgEvent) {
        if (mChatListFragment != null) {
            mChatListFragment.onEventMainThread(msgEvent);
        }
    }

    public void deleteGroup(String groupId) {
        if (mGroupEntryFragment != null) {
            mGroupEntryFragment.deleteGroup(groupId);
        }
    }

    public void updateGroupName(Group group, boolean setAttachment) {
        if (mGroupEntryFragment != null) {
            mGroupEntryFragment.updateGroupName(group, setAttachment);
        }
    }

    public void updateGroupCount(String groupId) {
        if (mGroupEntryFragment != null) {
            mGroupEntryFragment.updateGroupCount(groupId);
        }
    }

    public void startContactsSearch() {
    }

    public void startSchoolSearch(CharSequence s) {
        if (mSchoolFragment != null) {
            mSchoolFragment.startSearch(s);
        }
    }

    public void startGroupSearch(CharSequence s) {
        if (mGroupEntryFragment != null) {
            mGroupEntryFragment.startSearchGroup(s);
        }
    }

    public void showSchoolSearchView() {
        if (mSchoolFragment != null) {
            mSchoolFragment.showSearchView();
        }
    }

    public void resetSchoolView() {
        if (mSchoolFragment != null) {
            mSchoolFragment.resetViews();
        }
    }

    public void disableSearchShim() {
        if (mSchoolFragment != null) {
            mSchoolFragment.disableBlackShimView();
        }
    }

    public void showSchoolShim() {
        if (mSchoolFragment != null) {
            mSchoolFragment.showBlackShimView();
        }
    }

    public void resetGroupView() {
        if (mGroupEntryFragment != null) {
            mGroupEntryFragment.resetView();
        }
    }

    public void updateSchoolMediaViewed(String userId) {
        if (mSchoolFragment != null) {
            mSchoolFragment.updateViewIndicator(userId);
        }
    }

    public void updateMediaViewed(String userId) {
        if (mContactsFragment != null) {
            mContactsFragment.updateMediaViewed(userId);
        }
        if (mChatListFragment != null) {
            mChatListFragment.updateMediaViewed(userId);
        }
        updateSchoolMediaViewed(userId);
    }


    public void updateGroup(Group group) {
        if (mGroupEntryFragment != null) {
            mGroupEntryFragment.updateGroup(group);
        }
    }

    public void loadData() {
        if (mGroupEntryFragment != null && mGroupEntryFragment.isViewInflated()) {
            mGroupEntryFragment.loadData();
        }
    }

    public void getChats() {
        if (mChatListFragment != null) {
            mChatListFragment.getChats();
        }
    }

    public void updateChatMute(final Chat chat) {
        if (mChatListFragment != null) {
            if (mChatListFragment.getAdapter() != null) {
                mChatListFragment.getAdapter().updateChat(chat);
            }
        }
    }

    public void showDirectorySearchView() {
        if (mSchoolFragment != null) {
            mSchoolFragment.showSearchView();
        }
    }

    public void showSchoolLock() {
        if (mSchoolFragment != null) {
            mSchoolFragment.showSchoolLockView();
        }
    }

    public void disableSchoolLock() {
        if (mSchoolFragment != null) {
            mSchoolFragment.disableSchoolLocked();
        }
    }

    public void refreshSchoolData() {
        if (mSchoolFragment != null) {
            mSchoolFragment.refreshPage();
        }
    }

    public void changeGroupOwnerOnChatList(final ChangeGroupOwnerMessage msgEvent) {
        if (mChatListFragment != null) {
            mChatListFragment.onEventMainThread(msgEvent);
        }
    }

    public void updateProfile() {
        if (mProfileFragment != null) {
            mProfileFragment.onShow();
        }
    }

    public void updateSingleProfileStory(String userId) {
        Log.e(this.toString(), "updateSingleProfileStory = " + userId);
        if (mChatListFragment != null) {
            mChatListFragment.updateSingleStory(userId);
        }
    }

    public void updateUserContent(User user) {
        Log.e(this.toString(), "updateUserContent = " + user);
        if (mChatListFragment != null) {
            mChatListFragment.updateUserContent(user);
        }
    }

    public void refreshAllStory() {
        Log.e(this.toString(), "refreshAllStory ");
        if (mChatListFragment != null) {
            mChatListFragment.updateAllStory();
        }
    }

    public void rejoinSchool(School rejoinSchool) {
        if (mProfileFragment != null) {
            mProfileFragment.rejoinSchool(rejoinSchool);
        }
    }

    public void updateDOB(String birthDate) {
        if (mContactsFragment != null) {
            mContactsFragment.updateDOB(birthDate);
        }
    }

    public void updateCoverPicture(File newCoverPictureFile) {
        if (mProfileFragment != null) {
            mProfileFragment.newCoverPictureFile = newCoverPictureFile;
            mProfileFragment.updateCoverPicture();
        }
    }

    public void updateProfilePicture(File newProfilePictureFile) {
        if (mProfileFragment!= null) {
            mProfileFragment.newProfilePictureFile = newProfilePictureFile;
            mProfileFragment.updateProfilePicture();
        }
    }

    public void refreshContacts() {
        if (mContactsFragment != null) {
            mContactsFragment.initContacts(true);
        }
    }

    public void updateSquadUser(String userID) {
        if (mSchoolFragment != null) {
            mSchoolFragment.updateUser(userID);
        }
    }

    public void updateChatListUser(User user) {
        Log.d("updateNickNameTest", "newChatViewPagerAdpater updateChatListUser called");
        if (mChatListFragment != null) {
            mChatListFragment.updateUserNickName(user);
        }
    }

    public void initContacts() {
        if (mContactsFragment != null) {
            mContactsFragment.initContacts();
        }
    }

    public void setSuggestionsProcessed() {
        if (mContactsFragment != null) {
            mContactsFragment.setSuggestionsProcessed();
        }
    }

    public void setSuggestionsTotal(int suggestionsTotal) {
        if (mContactsFragment != null) {
            mContactsFragment.setSuggestionsTotal(suggestionsTotal);
        }
    }

    public void updateAirChatUsersValue() {
        if (mContactsFragment != null) {
            mContactsFragment.updateAirChatUsersValue();
        }
    }

    public void updateUserName(String result) {
        if (mProfileFragment != null) {
            mProfileFragment.updateUserName(result);
        }
    }

    public void updateSchoolName() {
        if (mProfileFragment != null) {
            mProfileFragment.updateSchoolName();
        }
    }

    public void showProfile() {
        if (mProfileFragment != null) {
            mProfileFragment.onShow();
        }
    }

    public void updateTyping(final Chat chat) {
        if (mChatListFragment != null) {
            mChatListFragment.updateTyping(chat);
        }
    }

    public void changeSchool(School newSchool) {
        if (mProfileFragment != null) {
            mProfileFragment.changeSchool(newSchool);
        }
    }

    public void leaveSchool() {
        changeSchool(null);
        updateSchoolForUser(UserPrefs.getInstance().getUserSchool(), true, false);
    }

    public void updateReadGroup(String mGroupId) {
        if (mGroupEntryFragment != null) {
            mGroupEntryFragment.updateReadGroup(mGroupId);
        }
    }

    public void updateReadChat(String mChatId) {
        if (mChatListFragment != null) {
            mChatListFragment.updateReadChat(mChatId);
        }
    }

    public void didClickTimedMessage(Message message) {
        if (mChatListFragment != null) {
            mChatListFragment.didClickTimedMessage(message);
        }
    }

    public void updateSchoolForUser(School school, boolean isNormal, boolean showMsg) {
        if (mChatListFragment != null) {
            mChatListFragment.updateUserSchool(school, isNormal, showMsg);
        }
    }
    public void update(final Chat chat) {
        if (mChatListFragment != null) {
            mChatListFragment.update(chat);
        }
    }

    public void update(final ChatMessage message) {
        if (mChatListFragment != null) {
            mChatListFragment.update(message);
        }
    }

    public void update(final StickerImageMessage message) {
        if (mChatListFragment != null) {
            mChatListFragment.update(message);
        }
    }

    public void update(final ImagePlaceholderMessage message) {
        if (mChatListFragment != null) {
            mChatListFragment.update(message);
        }
    }

    public void update(final VideoPlaceholderMessage message) {
        if (mChatListFragment != null) {
            mChatListFragment.update(message);
        }
    }

    public void update(final VideoMessage message) {
        if (mChatListFragment != null) {
            mChatListFragment.update(message);
        }
    }

    public void updatePhotos(Bitmap profileBitmap, Bitmap coverPhotoBitmap, File profileFile, File coverPhotoFile) {
        if (mProfileFragment != null) {
            mProfileFragment.updatePhotos(profileBitmap, coverPhotoBitmap, profileFile, coverPhotoFile);
        }
    }

    public void updateMascot() {
        Log.d("mascotTest", "Adapter: updateMascot");
    }

    public void updateDeleteGroup(String mGroupId) {
        if (mChatListFragment != null) {
            mChatListFragment.updateDeleteGroup(mGroupId);
        }
    }

    @Override
    public Fragment getItem(final int position) {
        JLFragment f = null;
        Log.d("mascotTest", "getItem:" + position + " hasSchool:" + String.valueOf(mHasSchool));
        switch (position) {
            case 0:
                f = mChatListFragment;
                break;
            case 1:
                if (mHasSchool) {
                    Log.d("mascotTest", "return school fragment");
                    f = mSchoolFragment;
                } else {
                    Log.d("mascotTest", "return group fragment");
                    f = mGroupEntryFragment;
                }
                break;
            case 2:
                f = mGroupEntryFragment;
                break;
            case 3:
                f = mProfileFragment;
                break;
        }

        return f;
    }

    @Override
    public int getCount() {
        return mHasSchool ? PAGER_MAX_NUM : 2;
    }

    public View getTabView(final int position) {
        final LayoutInflater li = LayoutInflater.from(mContext);
        final View v;
        final JLTextView tabText;
        switch (position) {
            case 0:
                v = li.inflate(R.layout.view_tab_chat, null);
                tabText = (JLTextView) v.findViewById(R.id.tabTextView);
                mUnreadCounts = (JLTextView) v.findViewById(R.id.unread_count_tab);
                Log.d("TabText", "title:" + mContext.getResources().getString(R.string.chat_btn_txt));
                tabText.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(mContext, R.drawable.home_icon), null, null);
                v.setId(R.id.tab1);
                break;
            case 1:
                if (mHasSchool) {
                    v = li.inflate(R.layout.view_tab, null);
                    tabText = (JLTextView) v.findViewById(R.id.tabTextView);
                    tabText.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(mContext, R.drawable.ic_squad), null, null);
                    v.setId(R.id.tab2);
                } else {
                    v = li.inflate(R.layout.view_tab, null);
                    tabText = (JLTextView) v.findViewById(R.id.tabTextView);
                    tabText.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(mContext, R.drawable.btn_contacts), null, null);
                    v.setId(R.id.tab3);
                }
                break;
            case 2:
                v = li.inflate(R.layout.view_tab, null);
                tabText = (JLTextView) v.findViewById(R.id.tabTextView);
                tabText.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(mContext, R.drawable.btn_contacts), null, null);
                v.setId(R.id.tab3);
                break;
            case 3:
                v = li.inflate(R.layout.view_tab, null);
                tabText = (JLTextView) v.findViewById(R.id.tabTextView);
                tabText.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(mContext, R.drawable.btn_profile), null, null);
                v.setId(R.id.tab4);
                break;
            default:
                v = li.inflate(R.layout.view_tab, null);
                tabText = (JLTextView) v.findViewById(R.id.tabTextView);
                tabText.setText(mContext.getResources().getString(R.string.chat_btn_txt));
                tabText.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(mContext, R.drawable.btn_chats_pressed), null, null);
                v.setId(R.id.tab5);
                break;
        }

        tabText.setTextColor(mTransColors[0]);
        tabText.getCompoundDrawables()[1].setColorFilter(mTransColors[0], PorterDuff.Mode.SRC_ATOP);

        mTextView[position] = tabText;
        return v;
    }

    public void updateUnreadCounts(int unreadcounts) {
        if (mUnreadCounts != null) {
            if (unreadcounts > 0){
                mUnreadCounts.setVisibility(View.VISIBLE);
                if (unreadcounts > 999) {
                    mUnreadCounts.setText(String.format("999+"));
                } else {
                    mUnreadCounts.setText(String.valueOf(unreadcounts));
                }
            } else {
                mUnreadCounts.setVisibility(View.INVISIBLE);
            }
        }
    }

    private float convertRedColor(int color1, int color2, float ratio, float inverseRatio) {
        final float r = Color.red(color1) * ratio + Color.red(color2) * inverseRatio;
        return r;
    }

    private float convertGreenColor(int color1, int color2, float ratio, float inverseRatio) {
        final float g = Color.green(color1) * ratio + Color.green(color2) * inverseRatio;
        return g;
    }

    private float convertBlueColor(int color1, int color2, float ratio, float inverseRatio) {
        final float b = Color.blue(color1) * ratio + Color.blue(color2) * inverseRatio;
        return b;
    }

    // Blends the two transition colors so the current tab fades out while the next one fades in.
    public void setDynamicTabColors(int position, float positionOffset, float inverseRatio) {
        mCurrentColor = Color.rgb((int) convertRedColor(mTransColors[1], mTransColors[0], inverseRatio, positionOffset),
                (int) convertGreenColor(mTransColors[1], mTransColors[0], inverseRatio, positionOffset),
                (int) convertBlueColor(mTransColors[1], mTransColors[0], inverseRatio, positionOffset));
        mNextColor = Color.rgb((int) convertRedColor(mTransColors[1], mTransColors[0], positionOffset, inverseRatio),
                (int) convertGreenColor(mTransColors[1], mTransColors[0], positionOffset, inverseRatio),
                (int) convertBlueColor(mTransColors[1], mTransColors[0], positionOffset, inverseRatio));

        if (position < mTextView.length - 1) {
            mTextView[position + 1].getCompoundDrawables()[1].setColorFilter(mNextColor, PorterDuff.Mode.SRC_ATOP);
            mTextView[position + 1].setTextColor(mNextColor);
        }
        mTextView[position].getCompoundDrawables()[1].setColorFilter(mCurrentColor, PorterDuff.Mode.SRC_ATOP);
        mTextView[position].setTextColor(mCurrentColor);
    }

    public void setColors(final int position) {
        for (int i = 0; i < mTextView.length; i++) {
            if (i != position) {
                mTextView[i].getCompoundDrawables()[1].setColorFilter(mTransColors[0], PorterDuff.Mode.SRC_ATOP);
                mTextView[i].setTextColor(mTransColors[0]);
            }
        }
    }

    public void setTransColors(int[] transColors) {
        mTransColors = transColors;
    }

    public void setFragmentVisible(int position) {
        if (getItem(position) != null) {
            getItem(position).onResume();
        }

        for (int i = 0; i < getCount(); i++) {
            if (position != i && getItem(i) != null) {
                getItem(i).onPause();
            }
        }
    }

    public void setTabFragmentInVisible() {
        for (int i=0; i < getCount(); i++) {
            if (getItem(i) != null) {
                getItem(i).onPause();
            }
        }
    }

}
