/*
 * Shared string tags that name the app's screens, so code that adds a screen and code that later
 * looks it up refer to one constant instead of repeating the literal. Each value is compared as an
 * exact string, and the values mix camelCase, snake_case and a "tag" prefix, so a tag must always
 * be written through its constant.
 */
package com.pelvonix.android.jottmessenger.constants;

public class FragmentTags {

    public static final String TAG_DOB_FRAGMENT = "dobFragment";
    public static final String TAG_AIRCHAT_FRAGMENT = "airchatFragment";
    public static final String TAG_CUSTOM_CAMERA_FRAGMENT = "customCameraFragment";
    public static final String TAG_JOTT_MESSAGE_FRAGMENT = "jottMessageFragment";
    /**
     * The value is "tagUserFragment", not "userProfileFragment", so it cannot be guessed from the
     * constant name and must be used through this constant.
     */
    public static final String TAG_USER_PROFILE_FRAGMENT = "tagUserFragment";
    public static final String TAG_SETTINGS_FRAGMENT = "tagSettingsFragment";
    public static final String TAG_FEEDBACK_FRAGMENT = "tagFeedbackFragment";
    public static final String TAG_BLOCKED_LIST_FRAGMENT = "tagBlockedFragment";
    public static final String TAG_REPORT_FRAGMENT = "tagReportFragment";
    public static final String TAG_GROUP_MEMBERS_FRAGMENT = "tagGroupMembersFragment";
    public static final String TAG_GROUP_SHARED_MEDIA_FRAGMENT = "tagGroupSharedMediaFragment";
    public static final String TAG_ACTUAL_DIRECTORY = "actualDirectory";
    /**
     * TAG_USER_CREATE_CHAT_FRAGMENT below holds this same string, so the two constants compare
     * equal and cannot tell apart whatever they label.
     */
    public static final String TAG_CREATE_GROUP_FRAGMENT = "createGroupFragment";
    public static final String TAG_USER_CREATE_CHAT_FRAGMENT = "createGroupFragment";
    public static final String TAG_GROUP_CHAT_MESSAGE_FRAGMENT = "groupChatMessageFragment";
    public static final String TAG_MESSAGE_DETAILS_FRAGMENT = "messageDetailsFragment";
    public static final String TAG_GROUP_MESSAGE_DETAILS_FRAGMENT = "groupMessageDetailsFragment";
    /**
     * The value is snake_case, unlike the camelCase of most neighbours, so hand-typed strings must
     * match this exact spelling.
     */
    public static final String TAG_MEDIA_DETAILS_FRAGMENT = "media_details_fragment";
    public static final String TAG_MEDIA_FRAGMENT = "mediaFragment";
    public static final String TAG_PROFILE_FRAGMENT = "profile_fragment";
    public static final String TAG_NEW_EDIT_PROFILE_FRAGMENT = "new_edit_profile_fragment";
    public static final String TAG_EDIT_PROFILE_FRAGMENT = "editProfileFragment";
    public static final String TAG_DEACTIVATE_ACCOUNT = "deactivateAccount";
    public static final String TAG_FIND_FRIENDS_FRAGMENT = "findFriendsFragment";
    public static final String TAG_CHAT_MESSAGE_FRAGMENT = "chatMessageFragment";
    public static final String TAG_ADD_FRIEND_BY_USERNAME_FRAGMENT = "addFriendByUserName";
    public static final String TAG_ASK_FRIENDS_TO_VERIFY_FRAGMENT = "askFriendsToVerifyFragment";
    public static final String TAG_INVITE_FRIENDS_FRAGMENT = "inviteFriendsFragment";
    public static final String TAG_SUGGEST_FRAGMENT = "suggestFragment";
    public static final String TAG_FRIENDS_SUGGESTIONS_FRAGMENT = "friendsSuggestionsFragment";
    public static final String TAG_NETWORKS_NEAR_FRAGMENT = "networksNearFragment";
    public static final String TAG_NETWORKS_SEARCH_FRAGMENT = "networksSearchFragment";
    public static final String TAG_SUGGEST_NETWORK_FRAGMENT = "suggestNetworkFragment";
    public static final String TAG_ADD_TO_SCHOOL_FRAGMENT = "addToSchoolFragment";
    public static final String TAG_NO_CONTACTS_GROUP = "noContactsGroup";
    public static final String TAG_REPORT_GROUP_FRAGMENT = "tagReportGroupFragment";
    public static final String TAG_GROUP_SETTING_FRAGMENT = "settingGroupFragment";
    /**
     * Differs from TAG_ACTUAL_DIRECTORY only by the "search_" prefix and its snake_case form, so
     * the two tags stay distinct.
     */
    public static final String TAG_SEARCH_ACTUAL_DIRECTORY = "search_actual_directory";
    public static final String TAG_SOUNDS_SETTINGS_FRAGMENT = "tagSoundsFragment";
    public static final String TAG_CREATE_NEW_GROUP = "createNewGroup";
    public static final String TAG_ADD_MEMBERS = "addMembers";
    public static final String TAG_CREATE_GROUP_PHOTO_AND_NAME = "createGroupPhotoAndName";
    public static final String TAG_CAPTURE_PHOTO_FRAGMENT = "captureFragment";
}
