/*
 * Turns messages delivered on the default EventBus into user-visible or stored effects. Chat-style
 * messages become system notifications, but only while the app is in the background and
 * notifications are enabled. Control messages are routed by their payload type or function to
 * local database and preference changes, and to network calls whose callbacks write results back.
 * init must run first: it stores the Context used by every notification call and registers the
 * single instance on the bus. Some paths post follow-up events (LogoutEvent, UpdateMascotEvent,
 * ProfileMediaUpdate) onto the same bus for other subscribers.
 */
package com.pelvonix.android.jottmessenger.mqtt;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.application.LifecycleManager;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.ProfileMediaManager;
import com.pelvonix.android.jottmessenger.db.SchoolManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.eventbus.event.UpdateMascotEvent;
import com.pelvonix.android.jottmessenger.model.ProfileMediaUpdate;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.mqtt.AbstractBasicMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.AddedYouBackMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.AddedYouMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChatMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ControlMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.EmojiMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.HeartedMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ImageMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.JoinedGroupMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.LeftGroupMessage;
import com.pelvonix.android.jottmessenger.model.LogoutEvent;
import com.pelvonix.android.jottmessenger.model.mqtt.Parameter;
import com.pelvonix.android.jottmessenger.model.mqtt.Payload;
import com.pelvonix.android.jottmessenger.model.mqtt.StickerImageMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.VerificationRequestMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.VerifiedMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.VideoMessage;
import com.pelvonix.android.jottmessenger.model.request.UpdateSchoolDirectoryRequest;
import com.pelvonix.android.jottmessenger.model.response.CheckConfirmedResponse;
import com.pelvonix.android.jottmessenger.model.response.SchoolDirectoryResponse;
import com.pelvonix.android.jottmessenger.model.response.SchoolsResponse;
import com.pelvonix.android.jottmessenger.model.response.UserContactsResponse;
import com.pelvonix.android.jottmessenger.model.response.UserDataResponse;
import com.pelvonix.android.jottmessenger.util.DefaultPrefs;
import com.pelvonix.android.jottmessenger.util.MiscUtil;
import com.pelvonix.android.jottmessenger.util.NotificationUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.droidparts.util.L;

public class MessageProcessor {

    /**
     * Set by init and passed to NotificationUtil by each notifying handler, so it is null until
     * init has run.
     */
    private static Context context;

    /**
     * The constructor is private, so init creates the only instance, and that instance is the one
     * registered as the bus subscriber.
     */
    private static MessageProcessor instance;
    /**
     * TYPE_ values are compared with payload.type, ignoring case in every branch except
     * TYPE_SELF_UPDATE, which must match exactly. FN_ values are compared with payload.function
     * using exact equals.
     */
    public static final String TYPE_LOGOUT = "force logout";
    public static final String TYPE_LEFT_SCHOOL = "left school";
    public static final String TYPE_JOIN_SCHOOL = "join school";
    public static final String TYPE_CONTACT_UPDATE = "contact update";
    public static final String TYPE_CONTACTS_UPDATE = "update contacts";
    public static final String FN_CHECK_CONFIRMED = "checkConfirmed";
    public static final String TYPE_SCHOOL_UNLOCKED = "school unlocked";
    public static final String FN_UPDATE_SCHOOL_DIRECTORY = "network/directory";
    public static final String FN_CONTACT = "contact";
    public static final String TYPE_FORCED_OUT_OF_SCHOOL = "forced out of school";
    public static final String TYPE_SELF_UPDATE = "self update";
    public static final String FN_CONTACTS = "contacts";

    private MessageProcessor() {
    }

    /**
     * Registers with priority 4. Within the same delivery thread mode, EventBus hands events to
     * higher-priority subscribers before lower ones.
     */
    public static void init(Context c) {
        context = c;
        instance = new MessageProcessor();
        EventBus.getDefault().register(instance, 4);
    }

    /**
     * Notifies only for direct messages (empty groupId) that have airchat set. The expiry value
     * picks the text. Null or 0 shows "sender: text". -2 shows the screenshot notice. Any positive
     * value shows a generic line that hides the content. Other negative values, such as -1, show
     * nothing.
     */
    public void onEvent(ChatMessage message) {

        if (!LifecycleManager.isApplicationInForeground() && DefaultPrefs.getInstance().isNotificationsEnabled()) {
            boolean isUserMessage = ViewUtil.isEmpty(message.groupId);
            if (isUserMessage) {
                if (message.airchat) {
                    if (message.expiry != null && !(message.expiry == 0)) {
                        if (message.expiry == -2 ) {
                            NotificationUtil.displayJottSystemNotification(context, message.senderUserId,
                                        message.senderName + " took a screenshot", isUserMessage);
                            } else if (message.expiry > 0) {
                            NotificationUtil.displayJottSystemNotification(context, message.senderUserId,
                                message.senderName + " sent you a message", isUserMessage);
                        }

                    } else {
                        // The leading empty string makes this string concatenation, so a null
                        // senderName or message appears as the word null rather than throwing.
                        final String formattedMessage = "" + message.senderName + ": " + message.message;
                        NotificationUtil.displayJottSystemNotification(context, message.senderUserId,
                            formattedMessage, isUserMessage);

                    }

                }
            }
        } else {
            // Only this foreground-or-disabled branch logs. Group messages and non-airchat
            // messages are dropped silently. The state is read again here, so the log shows the
            // values at logging time.
            L.d("App in the background? %B", !LifecycleManager.isApplicationInForeground());
            L.d("Notifications enabled? %B", DefaultPrefs.getInstance().isNotificationsEnabled());
            L.d("User message? %B", ViewUtil.isEmpty(message.groupId));
        }
    }

    /**
     * Uses the same expiry rules as the ChatMessage handler. For example, expiry 30 gives
     * "<sender> sent you a message", and expiry null gives "<sender>: <text>".
     */
    public void onEvent(EmojiMessage message) {

        if (!LifecycleManager.isApplicationInForeground() && DefaultPrefs.getInstance().isNotificationsEnabled()) {
            boolean isUserMessage = ViewUtil.isEmpty(message.groupId);
            if (isUserMessage) {
                if (message.airchat) {
                    if (message.expiry != null && !(message.expiry == 0)) {
                        if (message.expiry == -2) {
                            NotificationUtil.displayJottSystemNotification(context, message.senderUserId,
                                    message.senderName + " took a screenshot", isUserMessage);
                        } else if (message.expiry > 0) {
                            NotificationUtil.displayJottSystemNotification(context, message.senderUserId,
                                    message.senderName + " sent you a message", isUserMessage);
                        }

                    } else {
                        final String formattedMessage = "" + message.senderName + ": " + message.message;
                        NotificationUtil.displayJottSystemNotification(context, message.senderUserId,
                                formattedMessage, isUserMessage);

                    }

                }
            }
        } else {
            L.d("App in the background? %B", !LifecycleManager.isApplicationInForeground());
            L.d("Notifications enabled? %B", DefaultPrefs.getInstance().isNotificationsEnabled());
            L.d("User message? %B", ViewUtil.isEmpty(message.groupId));
        }
    }

    /**
     * No expiry check is made here. Every direct airchat heart produces a notification that joins
     * the sender name, a fixed symbol and the message text.
     */
    public void onEvent(HeartedMessage message) {

        if (!LifecycleManager.isApplicationInForeground() && DefaultPrefs.getInstance().isNotificationsEnabled()) {
            boolean isUserMessage = ViewUtil.isEmpty(message.groupId);
            if (isUserMessage) {
                if (message.airchat) {
                    NotificationUtil.displayJottSystemNotification(context, message.senderUserId,
                            message.senderName + " \u2764 " + message.message, isUserMessage);
                }
            }
        }
    }

    public void onEvent(ImageMessage message) {
        if (!LifecycleManager.isApplicationInForeground() && DefaultPrefs.getInstance().isNotificationsEnabled()) {
            ViewUtil.isEmpty(message.groupId);
        }
    }

    public void onEvent(VideoMessage message) {
        if (!LifecycleManager.isApplicationInForeground() && DefaultPrefs.getInstance().isNotificationsEnabled()) {
            ViewUtil.isEmpty(message.groupId);
        }
    }

    public void onEvent(VerifiedMessage message) {
        displayDefaultMessageNotification(message);
    }

    public void onEvent(AddedYouMessage message) {
        displayDefaultMessageNotification(message);
    }

    public void onEvent(AddedYouBackMessage message) {
        displayDefaultMessageNotification(message);
    }

    public void onEvent(VerificationRequestMessage message) {
        displayDefaultMessageNotification(message);
    }

    public void onEvent(JoinedGroupMessage message) {

        if (!LifecycleManager.isApplicationInForeground() && DefaultPrefs.getInstance().isNotificationsEnabled()) {
            String msg = null;
            // Dereferences senderUserId and the stored user, so both must be present once the
            // background-and-enabled check passes.
            if (!message.senderUserId.equals(UserPrefs.getInstance().getUser().userId)) {
                // Replaces only the first literal "You" with the sender's name. Quoting keeps
                // regex characters in "You" literal, and quoteReplacement keeps a name containing
                // $ or \ from being read as a group reference.
                msg = message.message.replaceFirst(Pattern.quote("You"), Matcher.quoteReplacement(message.senderName));
            } else {
                msg = message.message;
            }
        }
    }

    public void onEvent(LeftGroupMessage message) {
        if (!LifecycleManager.isApplicationInForeground() && DefaultPrefs.getInstance().isNotificationsEnabled()) {
        }

    }

    private void displayDefaultMessageNotification(AbstractBasicMessage message) {
        if (!LifecycleManager.isApplicationInForeground() && DefaultPrefs.getInstance().isNotificationsEnabled()) {


        }

    }

    /**
     * Notifies for direct airchat stickers with the sender name and a fixed suffix, without
     * consulting expiry.
     */
    public void onEvent(StickerImageMessage message) {
        if (!LifecycleManager.isApplicationInForeground() && DefaultPrefs.getInstance().isNotificationsEnabled()) {
            final boolean isUserMessage = ViewUtil.isEmpty(message.groupId);

            if (isUserMessage) {
                if (message.airchat) {
                    NotificationUtil.displayJottSystemNotification(context, message.senderUserId,
                            message.senderName + " sent you a sticker \ud83D\udcF7", isUserMessage);
                }
            }
        }
    }

    /**
     * A non-null parameter refreshes one contact through doUpdateContact. A null parameter
     * triggers the full contact refresh in cleanUpContact. A parameter with an empty userId does
     * nothing at all, because doUpdateContact skips empty ids and there is no fallback to the full
     * refresh.
     */
    private void syncContact(Parameter parameter) {
        if (parameter != null) {
            doUpdateContact(parameter.userId);
        } else {
            cleanUpContact();
        }
        return;
    }

    /**
     * A token passes when ViewUtil.isEmpty reports it empty, or when it equals the stored token
     * ignoring case. The empty check comes first, so equalsIgnoreCase is reached only for a
     * non-empty token.
     */
    private boolean isValidToken (String token) {
        return ViewUtil.isEmpty(token) || token.equalsIgnoreCase(UserPrefs.getInstance().getToken());
    }
    /**
     * Runs two independent parts on every control message: the payload dispatch, then the
     * profile-media handling below, which does not depend on the payload branch. In the dispatch
     * only the first matching branch runs. For example, type "left school" with function "contact"
     * goes to doLeftSchool and never to syncContact.
     */
    public void onEvent(ControlMessage message) {


        Log.d("messageProcessor","control Message is raised");
        final Payload payload = message.payload;
        if ((payload != null) && isValidToken(payload)){
            // Both conditions share one test. A "force logout" payload whose device id does not
            // match falls through to the later branches, so its function, such as "contacts", can
            // still trigger a contact sync.
            if (TYPE_LOGOUT.equalsIgnoreCase(payload.type) && isValidForceLogout(payload)) {
                doForceLogout();
            } else if (TYPE_LEFT_SCHOOL.equalsIgnoreCase(payload.type) && (payload.parameter != null)) {
                doLeftSchool(payload.parameter.userId);
            } else if (FN_UPDATE_SCHOOL_DIRECTORY.equals(payload.function)) {
                if (TYPE_SCHOOL_UNLOCKED.equalsIgnoreCase(payload.type)) {
                    doUnlockSchool(UserPrefs.getInstance().getUserSchool());
                } else {
                    updateDirectory(UserPrefs.getInstance().getUserSchool());
                }
            } else if (TYPE_CONTACT_UPDATE.equalsIgnoreCase(payload.type) || FN_CONTACT.equals(payload.function) || TYPE_CONTACTS_UPDATE.equalsIgnoreCase(payload.type) || FN_CONTACTS.equals(payload.function))

            {
                // Four alternative matches share this branch. The parameter may be null here,
                // which selects the full contact refresh instead of a single-user one.
                syncContact (payload.parameter);
            } else if (FN_CHECK_CONFIRMED.equals(payload.function) && (payload.parameter != null)) {
                doCheckConfirmed(payload.parameter.userId);
            } else if (TYPE_FORCED_OUT_OF_SCHOOL.equalsIgnoreCase(payload.type)) {
                // The stored user id is read and marked as leaving before schoolId is cleared. The
                // user is then saved so the cleared school persists.
                doLeftSchool(UserPrefs.getInstance().getUser().userId);

                User user = UserPrefs.getInstance().getUser();
                user.schoolId = null;
                UserPrefs.getInstance().saveUserInfo(user);

            } else if (TYPE_SELF_UPDATE.equals(payload.type) && payload.parameter != null) {
                // The type comparison here is case-sensitive, unlike the neighbouring branches.
                selfUpdateUser(payload.parameter);
            } else if (TYPE_JOIN_SCHOOL.equalsIgnoreCase(payload.type)) {
                // Joining a school reuses contact syncing. A payload without a parameter refreshes
                // all contacts.
                syncContact (payload.parameter);
            }
        }



        Log.d("messageProcessor", "action:" + message.clientAction);
        Log.d("messageProcessor", "media:" + message.medias);
        Log.d("messageProcessor", "message:" + message);


        // Requires clientAction "profile media" (any case), a token that passes isValidToken and a
        // non-null media list. Each media item is stored under message.userId. One
        // ProfileMediaUpdate is then posted after the loop, so listeners see the whole set, and an
        // empty list still posts it.
        if (!TextUtils.isEmpty(message.clientAction) &&
                (message.clientAction.equalsIgnoreCase("profile media")) &&
                isValidToken(message.token) && (message.medias != null)) {
            for (int i = 0; i < message.medias.size(); i++) {
                ProfileMediaManager.getInstance().addProfileMedia(message.medias.get(i), message.userId);
            }
            EventBus.getDefault().post(new ProfileMediaUpdate(message.userId));
        }
    }

    /**
     * Merges only the fields present in the parameter into the stored user. Null means "not sent"
     * for objects, and -1 means "not sent" for the time fields. The confirmed flag is saved
     * immediately on its own. The school lookup is asynchronous, so the final saveUserInfo
     * normally runs before its callback.
     */
    private void selfUpdateUser(Parameter parameter) {
        User user = UserPrefs.getInstance().getUser();
        if (parameter.username != null) {
            user.userName = parameter.username;
        }
        if (parameter.name != null) {
            user.name = parameter.name;
        }
        if (parameter.birthday != null) {
            user.birthday = parameter.birthday;
        }
        if (parameter.gender != null) {
            user.gender = parameter.gender;
        }
        if (parameter.password!= null) {
        }
        if (parameter.confirmed != null) {
            UserPrefs.getInstance().saveUserConfirmed(Integer.valueOf(parameter.confirmed));
        }

        if (parameter.schoolId != null) {
            // Fetches the whole school list, stores it, and saves the entry whose id matches the
            // parameter as the user's school. The loop stops at the first match. The mascot change
            // is posted as an event when the app is in the foreground, or written to preferences
            // for later when it is not.
            ManagerFactory.getSharedContext().getNetworkCallManager().getSchools(null, new JLResponseManagerListener<SchoolsResponse>() {
                @Override
                public void onResponse(SchoolsResponse data) {
                    SchoolManager.getInstance().insertOrUpdate(data.schools);
                    if (data.schools != null && data.schools.size() > 0) {
                        for (School school : data.schools) {
                            if (school.schoolId.equals(parameter.schoolId)) {
                                UserPrefs.getInstance().saveUserSchool(school);

                                // notify mascot info
                                if (!LifecycleManager.isApplicationInForeground())
                                    UserPrefs.getInstance().writeUpdateMascot();
                                else
                                    EventBus.getDefault().post(new UpdateMascotEvent());
                                break;
                            }
                        }
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }

                @Override
                public SchoolsResponse parseResponse(String responseString) {
                    return JottContextWrapper.readValue(responseString, SchoolsResponse.class);
                }
            });
        }
        // -1 is the "unchanged" marker. For example, updateNameTime -1 keeps the stored value,
        // while 0 or any other value overwrites it.
        if (parameter.updateSchoolTime != -1) {
            user.updateSchoolTime = parameter.updateSchoolTime;
        }

        if (parameter.updateNameTime != -1) {
            user.updateNameTime = parameter.updateNameTime;
        }

        if (parameter.updateBirthdayTime != -1) {
            user.updateBirthdayTime = parameter.updateBirthdayTime;
        }
        // Persists all merged fields at once. Without this call the field changes above exist only
        // on the in-memory user object.
        UserPrefs.getInstance().saveUserInfo(user);
    }
    /**
     * Downloads the complete contact list, upserts it and records the sync time. It then removes
     * the pseudo id entry for each returned contact that has a userId but is not a Jott user.
     * Errors are only logged, so nothing is cleared on failure.
     */
    private void cleanUpContact() {

        L.i("User Contact cleanUp");

        ManagerFactory.getSharedContext().getNetworkCallManager().getUserContacts(new JLResponseManagerListener<UserContactsResponse>() {
            @Override
            public void onResponse(UserContactsResponse userDataResponse) {
                Log.d("newNetworkCall", "getUserData Response:");
                UserManager.getInstance().insertOrUpdateContacts(userDataResponse.users);
                UserPrefs.getInstance().setLastSyncContactsTime();

                for (User user : userDataResponse.users) {
                    if (user.userId != null && !user.isJottUser()) {
                        Log.d("newNetworkCall", "clean:" + user.userId);
                        UserPrefs.getInstance().removePesudoUserId(user.userId);
                    }
                }

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("newNetworkCall", "getUserData Error Response:" + error.toString());
            }

            @Override
            public UserContactsResponse parseResponse(String responseString) {
                return JottContextWrapper.readValue(responseString, UserContactsResponse.class);
            }
        });
    }
    /**
     * Ignores empty ids. Otherwise it fetches one user and upserts it only when both the response
     * and its user are non-null. A failed call is only logged, leaving the local contact as it
     * was.
     */
    private void doUpdateContact(String userId) {

        if (!ViewUtil.isEmpty(userId)) {
            L.i("User %s Contact Update", userId);

            Log.d("getUserTest", "doUpdateContact called MessageProcessor userId:" + userId);
            ManagerFactory.getSharedContext().getNetworkCallManager().getUserData(null, userId, new JLResponseManagerListener<UserDataResponse>() {
                @Override
                public void onResponse(UserDataResponse userDataResponse) {
                    Log.d("newNetworkCall", "getUserData Response:");
                    if (userDataResponse != null && userDataResponse.user != null) {
                        UserManager.getInstance().insertOrUpdateContact(userDataResponse.user);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("newNetworkCall", "getUserData Error Response:" + error.toString());
                }

                @Override
                public UserDataResponse parseResponse(String responseString) {
                    return JottContextWrapper.readValue(responseString, UserDataResponse.class);
                }
            });

        }
    }

    /**
     * Acts only when the id is the signed-in user's own. It then stores the confirmed value
     * returned by the server. Errors leave the stored flag unchanged.
     */
    private void doCheckConfirmed(String userId) {
        if (!ViewUtil.isEmpty(userId) ) {
            if (userId.equals(UserPrefs.getInstance().getUserId())) {
                L.i("User %s Check Confirmed", userId);

                ManagerFactory.getSharedContext().getNetworkCallManager().checkConfirmed(userId, new JLResponseManagerListener<CheckConfirmedResponse>() {
                    @Override
                    public void onResponse(CheckConfirmedResponse checkConfirmedResponse) {
                        if (checkConfirmedResponse != null) {
                            UserPrefs.getInstance().saveUserConfirmed(checkConfirmedResponse.confirmed);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }

                    @Override
                    public CheckConfirmedResponse parseResponse(String responseString) {
                        return JottContextWrapper.readValue(responseString, CheckConfirmedResponse.class);
                    }
                });
            }

        }
    }

    /**
     * Marks the school unlocked locally before the network call, so the local change holds even if
     * the fetch fails. Stored schools are replaced only when a non-empty list arrives. On a match
     * the fetched school is saved, the mascot is notified, and the directory is refreshed.
     */
    private void doUnlockSchool(final School userSchool) {
        if (userSchool != null) {
            if (!ViewUtil.isEmpty(userSchool.schoolId)) {
                L.i("Unlocking School " + userSchool.schoolId);
                SchoolManager.getInstance().unlockSchool(userSchool.schoolId);

                ManagerFactory.getSharedContext().getNetworkCallManager().getSchools(null, new JLResponseManagerListener<SchoolsResponse>() {
                    @Override
                    public void onResponse(SchoolsResponse data) {
                        if (data.schools != null && data.schools.size() > 0) {
                            SchoolManager.getInstance().insertOrUpdate(data.schools);

                            for (School school : data.schools) {
                                if (school.schoolId.equals(userSchool.schoolId)) {
                                    UserPrefs.getInstance().saveUserSchool(school);

                                    // notify mascot info
                                    if (!LifecycleManager.isApplicationInForeground())
                                        UserPrefs.getInstance().writeUpdateMascot();
                                    else
                                        EventBus.getDefault().post(new UpdateMascotEvent());
                                    // Passes the userSchool object captured before the fetch, so
                                    // updateDirectory's locked test reads that object's value, not
                                    // the one just saved.
                                    updateDirectory(userSchool);
                                    break;
                                }
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }

                    @Override
                    public SchoolsResponse parseResponse(String responseString) {
                        return JottContextWrapper.readValue(responseString, SchoolsResponse.class);
                    }
                });
            }
        }
    }

    /**
     * Builds a request from the school id and the user ids already stored for that school, but
     * sends it only when locked equals 1. For example, a school with locked 0 makes no call. In
     * the response, new users are upserted, each listed id is removed from the school, and the
     * lock manifest is saved.
     */
    private void updateDirectory(final School school) {
        UpdateSchoolDirectoryRequest request = new UpdateSchoolDirectoryRequest();
        request.schoolId = school.schoolId;
        request.userIds = UserManager.getInstance().getUserIdsFromASchool(school.schoolId);
        if (school.locked == 1) {
            ManagerFactory.getSharedContext().getNetworkCallManager().updateSchoolDirectory(null, request, new JLResponseManagerListener<SchoolDirectoryResponse>() {
                @Override
                public void onResponse(SchoolDirectoryResponse success) {
                    ArrayList<User> users = UserManager.getInstance().getUsersFromSchool(school.schoolId);
                    if (success.newUsers.size() > 0) {
                        users.addAll(success.newUsers);
                        UserManager.getInstance().insertOrUpdate(success.newUsers);
                    }
                    for (String removeUserId : success.removeUserIds) {
                        UserManager.getInstance().removeUserFromSchool(removeUserId);
                    }
                    UserPrefs.getInstance().saveLockManifest(success.lockManifest);

                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }

                @Override
                public SchoolDirectoryResponse parseResponse(String responseString) {
                    return JottContextWrapper.readValue(responseString, SchoolDirectoryResponse.class);
                }
            });
        }
    }

    /**
     * Ignores empty ids. Otherwise it hands the id to UserManager to record that the user left
     * their school.
     */
    private void doLeftSchool(String userId) {
        if (!ViewUtil.isEmpty(userId)) {
            L.i("User %s Left School", userId);
            UserManager.getInstance().userLeftSchool(userId);
        }
    }

    /**
     * Applies the same rule as the String overload to the payload's token: empty passes, otherwise
     * it must equal the stored token ignoring case.
     */
    private boolean isValidToken(Payload payload) {
        return ViewUtil.isEmpty(payload.token) || payload.token.equalsIgnoreCase(UserPrefs.getInstance()
                .getToken());
    }

    /**
     * Valid only when the parameter carries a device id equal, ignoring case, to this device's id.
     * Logout commands aimed at other devices are therefore skipped.
     */
    private boolean isValidForceLogout(Payload payload) {
        return (payload.parameter != null) && (payload.parameter.dId != null) &&
                payload.parameter.dId.equalsIgnoreCase(MiscUtil.getDeviceId());
    }

    /**
     * Posts a LogoutEvent only. The logout itself is carried out by whichever subscribers handle
     * that event.
     */
    private void doForceLogout() {
        L.i("Forcing Logout");
        EventBus.getDefault().post(new LogoutEvent());
    }


}
