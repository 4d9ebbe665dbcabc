/*
 * Static helpers that tell other parts of the app about profile, media, contact, school and
 * settings changes by sending broadcasts instead of calling the code that handles them. Each
 * method builds an Intent on one of several channel actions: "profile_event",
 * "profile_event_received", "profile_activity_event", "profile_event_setting",
 * "profile_image_upload" or "profile_select_school". Most also put an "action" extra that names
 * the event, and they put their payload in a Bundle. Receivers have to register for the channel
 * action and then branch on the "action" extra. No state is kept between calls.
 */
package com.pelvonix.android.jottmessenger.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvonix.android.jottmessenger.model.ProfileMedia;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.model.User;

import java.util.ArrayList;

/**
 * Has no fields and no instances, so callers can use any method at any time with any Context that
 * can send broadcasts.
 */
public class ProfileEventManager {
    /**
     * The "media_id" key is shared with updateLocalPath and removeMedia, and "profile_media" is
     * shared with the add, view, heart and screenshot events. A receiver can therefore read both
     * keys the same way for every action.
     */
    public static void updateMediaId(Context context, ProfileMedia media, String id) {
        final Intent in = new Intent("profile_event");
        in.putExtra("action", "profile_update_media");
        // Limiting the broadcast to this app's package keeps the extras, which include user and
        // media objects, from reaching receivers in other apps.
        in.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putString("media_id", id);
        bundle.putSerializable("profile_media", media);
        in.putExtras(bundle);
        // Delivery is asynchronous, so when this returns the receivers may not have run yet.
        context.sendBroadcast(in);
    }

    /**
     * The bundle is empty, so only the "action" extra tells receivers that this is a logout.
     */
    public static void logout(Context context) {
        final Intent in = new Intent("profile_event");
        in.putExtra("action", "profile_logout");
        in.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        in.putExtras(bundle);
        context.sendBroadcast(in);
    }

    /**
     * Sends the new local path under "local_url" next to the media id, without the media object
     * itself.
     */
    public static void updateLocalPath(Context context, String locatPath, String id) {
        final Intent in = new Intent("profile_event");
        in.putExtra("action", "profile_update_local_path");
        in.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putString("media_id", id);
        bundle.putString("local_url", locatPath);
        in.putExtras(bundle);
        context.sendBroadcast(in);
    }

    /**
     * Here "user" holds a whole serialized User object.
     */
    public static void chatWithUser(Context context, User user) {
        final Intent in = new Intent("profile_event");
        in.putExtra("action", "chat");
        in.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", user);
        in.putExtras(bundle);
        context.sendBroadcast(in);
    }
    
    /**
     * Here the same "user" key holds only the id String, so a receiver must pick its getter from
     * the "action" extra and not from the key.
     */
    public static void viewUserProfile(Context context, String userId){
    	 final Intent in = new Intent("profile_event");
         in.putExtra("action", "view_user_profile");
         in.setPackage(context.getPackageName());
         Bundle bundle = new Bundle();
         bundle.putString("user", userId);
         in.putExtras(bundle);
         context.sendBroadcast(in);
    }

    public static void addMedia(Context context, ProfileMedia profileMedia) {
        final Intent in = new Intent("profile_event");
        in.putExtra("action", "profile_add_media");
        in.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putSerializable("profile_media", profileMedia);
        in.putExtras(bundle);
        context.sendBroadcast(in);
    }

    /**
     * Only the id is sent, so receivers must look the media up themselves.
     */
    public static void removeMedia(Context context, String id) {
        final Intent in = new Intent("profile_event");
        in.putExtra("action", "profile_remove_media");
        in.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putSerializable("media_id", id);
        in.putExtras(bundle);
        context.sendBroadcast(in);
    }

    /**
     * The screenshot, heart and unheart events go out on "profile_event". Their received
     * counterparts further down reuse the same "action" strings on "profile_event_received", so
     * the two channel actions are what tell the sender side from the receiver side.
     */
    public static void screenshotMedia(Context context, ProfileMedia profileMedia) {
        final Intent in = new Intent("profile_event");
        in.putExtra("action", "profile_screenshot_event");
        in.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putSerializable("profile_media", profileMedia);
        in.putExtras(bundle);
        context.sendBroadcast(in);
    }
    
    public static void heartMedia(Context context, ProfileMedia profileMedia) {
        final Intent in = new Intent("profile_event");
        in.putExtra("action", "profile_heart_event");
        in.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putSerializable("profile_media", profileMedia);
        in.putExtras(bundle);
        context.sendBroadcast(in);
    }
    
    public static void unHeartMedia(Context context, ProfileMedia profileMedia) {
        final Intent in = new Intent("profile_event");
        in.putExtra("action", "profile_unheart_event");
        in.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putSerializable("profile_media", profileMedia);
        in.putExtras(bundle);
        context.sendBroadcast(in);
    }
    
    /**
     * A receiver registered only for "profile_event" never sees this, even though its "action"
     * extra matches heartMedia's.
     */
    public static void receivedHeartMedia(Context context, ProfileMedia profileMedia) {
        final Intent in = new Intent("profile_event_received");
        in.putExtra("action", "profile_heart_event");
        in.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putSerializable("profile_media", profileMedia);
        in.putExtras(bundle);
        context.sendBroadcast(in);
    }
    
    public static void receivedUnHeartMedia(Context context, ProfileMedia profileMedia) {
        final Intent in = new Intent("profile_event_received");
        in.putExtra("action", "profile_unheart_event");
        in.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putSerializable("profile_media", profileMedia);
        in.putExtras(bundle);
        context.sendBroadcast(in);
    }

    public static void receivedScreenshotMedia(Context context, ProfileMedia profileMedia) {
        final Intent in = new Intent("profile_event_received");
        in.putExtra("action", "profile_screenshot_event");
        in.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putSerializable("profile_media", profileMedia);
        in.putExtras(bundle);
        context.sendBroadcast(in);
    }

    public static void viewMedia(Context context, ProfileMedia profileMedia) {
        final Intent in = new Intent("profile_event");
        in.putExtra("action", "profile_view_media");
        in.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putSerializable("profile_media", profileMedia);
        in.putExtras(bundle);
        context.sendBroadcast(in);
    }

    /**
     * The social key goes under "social_id" and its value under "social_value".
     */
    public static void updateSocial(Context context, String key, String value) {
        final Intent in = new Intent("profile_event");
        in.putExtra("action", "profile_update_social");
        in.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putString("social_value", value);
        bundle.putString("social_id", key);
        in.putExtras(bundle);
        context.sendBroadcast(in);
    }

    /**
     * Sent on the "profile_activity_event" channel with only the social id, unlike updateSocial,
     * which sends on "profile_event".
     */
    public static void changeSelfSocialFromProfileActivity(Context context, String socialId) {
        Intent in = new Intent("profile_activity_event");
        Bundle bundle = new Bundle();
        bundle.putString("social_id", socialId);
        in.putExtras(bundle);
        in.putExtra("action", "change_social_from_profile");
        in.setPackage(context.getPackageName());
        context.sendBroadcast(in);
    }

    /**
     * No "action" extra is set, so the channel action alone identifies this event and the URL is
     * its only payload.
     */
    public static void updateProfileImageUrl(Context context, String profileImageUrl) {
        Intent in = new Intent("profile_image_upload");
        in.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putString("url", profileImageUrl);
        in.putExtras(bundle);
        context.sendBroadcast(in);
    }

    /**
     * No bundle is attached, so the "action" extra is the only content.
     */
    public static void leaveSchool(Context context) {
        Intent in = new Intent("profile_event");
        in.putExtra("action", "profile_leave_school");
        in.setPackage(context.getPackageName());
        context.sendBroadcast(in);
    }

    /**
     * Uses its own channel with no "action" extra and carries both the School and the User.
     */
    public static void saveSchool(Context context, User user, School school) {
        Intent in = new Intent("profile_select_school");
        in.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putSerializable("school", school);
        bundle.putSerializable("user", user);
        in.putExtras(bundle);
        context.sendBroadcast(in);
    }

    /**
     * The int is passed through unchanged under "school_confirmed", and the school goes with it.
     */
    public static void rejoinSchool(Context context, School school, int type) {
        Intent in = new Intent("profile_event");
        in.putExtra("action", "profile_rejoin_school");
        in.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putSerializable("school", school);
        bundle.putInt("school_confirmed", type);
        in.putExtras(bundle);
        context.sendBroadcast(in);
    }

    /**
     * The whole list goes as one serialized extra, so every element must be serializable too for
     * the bundle to be written.
     */
    public static void updateUsers(Context context, ArrayList<User> users) {
        Intent in = new Intent("profile_event");
        in.putExtra("action", "update_users");
        in.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putSerializable("users", users);
        in.putExtras(bundle);
        context.sendBroadcast(in);
    }

    public static void addFriend(Context context, User user) {
        Intent in = new Intent("profile_event");
        in.putExtra("action", "profile_add_friend");
        in.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", user);
        in.putExtras(bundle);
        context.sendBroadcast(in);
    }

    /**
     * The "action" value and the message key are both "error_message", and the event goes on the
     * "profile_activity_event" channel.
     */
    public static void showError(Context context, String message) {
        Intent in = new Intent("profile_activity_event");
        Bundle bundle = new Bundle();
        bundle.putString("error_message", message);
        in.putExtras(bundle);
        in.putExtra("action", "error_message");
        in.setPackage(context.getPackageName());
        context.sendBroadcast(in);
    }

    /**
     * The blocked flag is stored under the key "user_bloced", and receivers must read it with that
     * exact key.
     */
    public static void updateUser(final Context context, final User user, boolean isUserBlocked) {
        Intent in = new Intent("profile_activity_event");
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", user);
        bundle.putBoolean("user_bloced", isUserBlocked);
        in.putExtras(bundle);
        in.putExtra("action", "update_user");
        in.setPackage(context.getPackageName());
        context.sendBroadcast(in);
    }

    /**
     * removeContact, reportUser, blockUser and forceBlock send the same single User payload and
     * differ only in their "action" extra.
     */
    public static void removeContact(Context context, User user) {
        final Intent in = new Intent("profile_event");
        in.putExtra("action", "remove_contact");
        in.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", user);
        in.putExtras(bundle);
        context.sendBroadcast(in);
    }
    public static void reportUser(Context context, User user) {
        final Intent in = new Intent("profile_event");
        in.putExtra("action", "report_user");
        in.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", user);
        in.putExtras(bundle);
        context.sendBroadcast(in);
    }

    public static void blockUser(Context context, User user) {
        final Intent in = new Intent("profile_event");
        in.putExtra("action", "profile_block_user");
        in.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", user);
        in.putExtras(bundle);
        context.sendBroadcast(in);
    }

    public static void forceBlock(Context context, User user) {
        final Intent in = new Intent("profile_event");
        in.putExtra("action", "profile_force_block");
        in.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", user);
        in.putExtras(bundle);
        context.sendBroadcast(in);
    }
    /**
     * The nickname goes under "user_name", and the User it belongs to goes with it.
     */
    public static void updateNickName(final Context context, final String nickName, User user) {
    	final Intent in = new Intent("profile_event");
    	in.putExtra("action", "update_user_nick_name");
    	in.setPackage(context.getPackageName());
    	Bundle bundle = new Bundle();
    	bundle.putString("user_name", nickName);
    	bundle.putSerializable("user", user);
    	in.putExtras(bundle);
    	context.sendBroadcast(in);
    }

    public static void clearNotification(Context context) {
        Intent in = new Intent("profile_event");
        in.putExtra("action", "profile_clear_notification_event");
        in.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        in.putExtras(bundle);
        context.sendBroadcast(in);
    }

    /**
     * The settings events share the "profile_event_setting" channel. Airchat and sync contacts use
     * their own boolean keys.
     */
    public static void AirchatSetting(final Context context, boolean isAirchatEnbaled) {
        Intent in = new Intent("profile_event_setting");
        in.putExtra("action", "profile_event_setting_airchat");
        in.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_air_chat_enabled", isAirchatEnbaled);
        in.putExtras(bundle);
        context.sendBroadcast(in);
    }

    public static void SyncContactsSetting(final Context context, boolean canSyncContacts) {
        Intent in = new Intent("profile_event_setting");
        in.putExtra("action", "profile_event_setting_sync_contacts");
        in.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putBoolean("can_sync_contacts", canSyncContacts);
        in.putExtras(bundle);
        context.sendBroadcast(in);
    }

    /**
     * Here the boolean key is the same string as the action, and the sound and vibrate events
     * below follow the same pattern.
     */
    public static void NotificationSetting(final Context context, boolean canSendNotification) {
        Intent in = new Intent("profile_event_setting");
        in.putExtra("action", "profile_event_setting_notification");
        in.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putBoolean("profile_event_setting_notification", canSendNotification);
        in.putExtras(bundle);
        context.sendBroadcast(in);
    }

    public static void SoundSetting(final Context context, boolean isSoundEnable) {
        Intent in = new Intent("profile_event_setting");
        in.putExtra("action", "profile_event_setting_sounds");
        in.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putBoolean("profile_event_setting_sounds", isSoundEnable);
        in.putExtras(bundle);
        context.sendBroadcast(in);
    }
    public static void VibrateSetting(final Context context, boolean isVibrateEnable) {
        Intent in = new Intent("profile_event_setting");
        in.putExtra("action", "profile_event_setting_vibrate");
        in.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putBoolean("profile_event_setting_vibrate", isVibrateEnable);
        in.putExtras(bundle);
        context.sendBroadcast(in);
    }

    /**
     * Unblocking is sent on the settings channel, while blockUser sends on "profile_event".
     */
    public static void unblockUser(final Context context,  User user) {
        Intent in = new Intent("profile_event_setting");
        in.putExtra("action", "profile_event_setting_unblock_user");
        in.setPackage(context.getPackageName());
        Bundle bundle = new Bundle();
        bundle.putSerializable("user", user);
        in.putExtras(bundle);
        context.sendBroadcast(in);
    }
}
