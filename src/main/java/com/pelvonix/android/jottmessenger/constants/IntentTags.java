/*
 * String keys that name the interactions and extras screens pass to each other, so a sender and a
 * receiver match on one shared constant. Values are plain lowercase snake_case words compared
 * exactly, and one entry uses a TAG_ prefix instead of INTERACTION_.
 */
package com.pelvonix.android.jottmessenger.constants;

public class IntentTags {

    public static final String INTERACTION_FINISH_FRAGMENT = "finish_fragment";
    public static final String INTERACTION_DONE_MESSAGE_FRAGMENT = "done_message_fragment";
    public static final String INTERACTION_CLICK_JOTT_MESSAGE = "click_jott_message";
    public static final String INTERACTION_CLICKED_MEDIA = "clicked_media";
    public static final String INTERACTION_VIEW_PROFILE = "view_profile";
    /**
     * Short generic words such as "user", "chat" and "message" are used as keys, so a new key must
     * not reuse one of these strings for another meaning.
     */
    public static final String INTERACTION_USER = "user";
    public static final String INTERACTION_CHAT = "chat";
    public static final String INTERACTION_GROUP_CHAT = "group_chat";
    public static final String INTERACTION_NEW_GROUP = "new_group";
    public static final String INTERACTION_GROUP_MEMBERS = "group_members";
    public static final String INTERACTION_SHARED_MEDIA = "shared_media";
    public static final String INTERACTION_REPORT_GROUP = "report_group";
    public static final String INTERACTION_GROUP_CREATE = "group_create";
    public static final String INTERACTION_GROUP_ADD = "group_add";
    public static final String INTERACTION_GROUP_SETTING = "group_setting";
    public static final String INTERACTION_ADD_MEMBERS = "add_members";
    public static final String INTERACTION_USER_ADDED_TO_GROUP = "user_added_to_group";
    public static final String INTERACTION_MESSAGE = "message";
    public static final String INTERACTION_PROFILE_MEDIA = "profile_media";
    /**
     * This and the next key share the "typing_dismiss_" prefix but stay distinct full strings,
     * since keys are matched whole.
     */
    public static final String INTERACTION_TYPING_DISMISS_CHAT = "typing_dismiss_chat";
    public static final String INTERACTION_TYPING_DISMISS_TIME = "typing_dismiss_time";
    /**
     * Named with a TAG_ prefix unlike its neighbours, but it is an ordinary string key like the
     * others in this class.
     */
    public static final String TAG_GROUP_MUTE = "group_mute";
    public static final String INTERACTION_USER_ID = "user_id";
    public static final String INTERACTION_CHAT_ID = "chat_id";

}
