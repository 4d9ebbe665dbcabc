/*
 * Receives MQTT callbacks from the Paho client and turns each incoming JSON payload into a typed
 * message object. messageArrived reads the type code "t" and picks a class through MQTTUtil. It
 * then appends the topic to the raw text with addTopic, drops repeats through isDuplicate,
 * deserializes with Gson and fills user-name markers through the filterMsg helpers. Profile-topic
 * payloads become heart, unheart or screenshot events; all others are posted to two event buses
 * and, when the process is in the background with notifications on, also drive group and chat
 * persistence and system notifications. One shared instance holds the last GUID/type pair used for
 * duplicate checks, and connectionLost reconnects through the shared manager.
 */
package com.pelvonix.android.jottmessenger.mqtt;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.application.LifecycleManager;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.ChatManager;
import com.pelvonix.android.jottmessenger.db.GroupManager;
import com.pelvonix.android.jottmessenger.db.GroupParticipantsManager;
import com.pelvonix.android.jottmessenger.db.MessageDetailsManager;
import com.pelvonix.android.jottmessenger.db.MessageManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.model.Chat;
import com.pelvonix.android.jottmessenger.model.Group;
import com.pelvonix.android.jottmessenger.model.HeartedProfileMessage;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.model.ProfileMedia;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.mqtt.AbstractBasicMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.AbstractGroupMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.AddGroupMemberMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChangeGroupCoverMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChangeGroupNameMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChangeGroupOwnerMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChatMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChatReadyMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.DeleteGroupMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.DeliveredMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.GroupCreationMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.HeartedMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ImageMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.LeftGroupMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.LocationMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ReadMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.RemoveGroupMemberMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.StickerImageMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.StoryCommentMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.VideoMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.VideoPlaceholderMessage;
import com.pelvonix.android.jottmessenger.model.response.UserDataResponse;
import com.pelvonix.android.jottmessenger.util.DefaultPrefs;
import com.pelvonix.android.jottmessenger.util.NetworkUtil;
import com.pelvonix.android.jottmessenger.util.NotificationUtil;
import com.pelvonix.android.jottmessenger.util.ProfileEventManager;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.regex.Matcher;

import org.droidparts.util.L;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

/**
 * Manages delivered MQTT messages and events.
 */
public class MQTTCallbackHandler implements MqttCallback {
    /**
     * Regex made of escaped literal characters that marks where a user name belongs. Each
     * replaceFirst with it swaps only the first remaining occurrence, so markers are filled one
     * per call, left to right.
     */
    private final String DELIMITER = "\\[\\|\\`\\^";
    /**
     * Created on the first getInstance call; every caller shares it, and with it the
     * duplicate-check state below.
     */
    private static MQTTCallbackHandler instance;
    /**
     * Parser for incoming payloads; HTML escaping is disabled, which matters only for text this
     * instance serializes.
     */
    public Gson gson;
    /**
     * Captured once when the class is loaded and used for string resources and notifications.
     */
    private static Context context = Application.getAppContext();
    /**
     * GUID and type of the last payload that reached the database lookup in isDuplicate. Together
     * they form a one-entry cache that rejects an immediate repeat without a query; they start as
     * null and 0.
     */
    private String lastMessageGuidReceived;
    private int lastTypeReceived;

    private MessageManager messageManager;

    /**
     * Private, so instances come only from getInstance.
     */
    private MQTTCallbackHandler() {
        gson = new GsonBuilder().disableHtmlEscaping().create();
        messageManager = MessageManager.getInstance();
        ChatManager.getInstance();
    }

    public static MQTTCallbackHandler getInstance() {
        if (instance == null) instance = new MQTTCallbackHandler();
        return instance;
    }

    /**
     * With a network present, the old connection is dropped before connect is called again with
     * this same handler, so later callbacks still arrive here. Without a network, the manager is
     * only marked ERROR and this method makes no retry.
     */
    @Override
    public void connectionLost(Throwable throwable) {
        L.e("[ERROR] connectionLost()", throwable);
        // Reconnect (if needed)
        if (NetworkUtil.isConnected()) {
            ManagerFactory.getSharedContext().getHydraManager().disconnect();
            ManagerFactory.getSharedContext().getHydraManager().connect(this);
        } else {
            ManagerFactory.getSharedContext().getHydraManager().setStatus(MQTTUtil.Status.ERROR);
        }
    }

    /**
     * Fills each name marker in msg.message using the ids from getIds, in list order. Ids found
     * locally are substituted at once. Unknown ids start a network fetch and are substituted when
     * the response arrives, at whatever marker is first by then, so the text can still change
     * after the object has been posted.
     */
    private void filterMsg(AbstractGroupMessage msg) {
        Log.d("dataFiltering", "before msg:" + msg.message);
        final List<String> ids = msg.getIds();

        for (String id : ids) {
            User user = UserManager.getInstance().getUserByIdWithAll(id);
            replaceWithProperUserName(id, user, msg);
        }
        Log.d("dataFiltering", "after msg final:" + msg.message);

    }


    /**
     * Replaces the first marker with the user's proper name, fetching the user over the network
     * when no local record exists. If that fetch fails, the marker stays in the text.
     * quoteReplacement keeps a $ or backslash in a name from being read as a group reference.
     */
    private void replaceWithProperUserName(String id, User user, AbstractGroupMessage msg) {
        if (user == null) {
            ManagerFactory.getSharedContext().getNetworkCallManager().getUserData(null, id,
                    new JLResponseManagerListener<UserDataResponse>() {
                        @Override
                        public void onResponse(UserDataResponse success) {

                            msg.message = msg.message.replaceFirst(DELIMITER, Matcher.quoteReplacement(success.user.getProperName()));

                            Log.d("dataFiltering", "after msg:" + msg.message);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }

                        @Override
                        public UserDataResponse parseResponse(String responseString) {
                            return JottContextWrapper.readValue(responseString, UserDataResponse.class);
                        }
                    });

        } else {
            msg.message = msg.message.replaceFirst(DELIMITER, Matcher.quoteReplacement(user.getProperName()));

        }
    }

    /**
     * Same substitution as the group overload, for AbstractBasicMessage instances.
     */
    private void replaceWithProperUserName(String id, User user, AbstractBasicMessage msg) {
        if (user == null) {
            ManagerFactory.getSharedContext().getNetworkCallManager().getUserData(null, id,
                    new JLResponseManagerListener<UserDataResponse>() {
                        @Override
                        public void onResponse(UserDataResponse success) {

                            msg.message = msg.message.replaceFirst(DELIMITER, Matcher.quoteReplacement(success.user.getProperName()));

                            Log.d("dataFiltering", "after msg:" + msg.message);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }

                        @Override
                        public UserDataResponse parseResponse(String responseString) {
                            return JottContextWrapper.readValue(responseString, UserDataResponse.class);
                        }
                    });

        } else {
            msg.message = msg.message.replaceFirst(DELIMITER, Matcher.quoteReplacement(user.getProperName()));

        }
    }

    /**
     * Names are filled only when the message carries a groupId; chat-ready messages without one
     * keep their text unchanged.
     */
    private void filterMsg(ChatReadyMessage msg) {
        Log.d("dataFiltering", "before msg:" + msg.message);

        if (!TextUtils.isEmpty(msg.groupId)) {
            final List<String> ids = msg.getIds();

            for (String id : ids) {

                User user = UserManager.getInstance().getUserByIdWithAll(id);


                replaceWithProperUserName(id, user, msg);

            }
        }
        Log.d("dataFiltering", "after msg:" + msg.message);
    }

    /**
     * Mutates the message in place before it is posted or stored; any other type passes through
     * untouched. AddGroupMemberMessage is tested before GroupCreationMessage, so an object
     * matching both takes the first branch.
     */
    private void dataFiltering(Object obj) {
        if (obj instanceof AddGroupMemberMessage) { // AddGroupMemberMessage and GroupCreationMessage
            Log.d("dataFiltering", "msg:" + ((AddGroupMemberMessage) obj).message);
            filterMsg((AddGroupMemberMessage) obj);

        } else if (obj instanceof GroupCreationMessage) {
            Log.d("dataFiltering", "msg:" + ((GroupCreationMessage) obj).message);
            filterMsg((GroupCreationMessage) obj);
        } else if (obj instanceof ChatReadyMessage) {
            filterMsg((ChatReadyMessage) obj);

        }
    }

    /**
     * Matches "profile/" anywhere in the topic, not only as a prefix; a null or empty topic never
     * counts.
     */
    private boolean isProfileTopic(String topic) {
        return !TextUtils.isEmpty(topic) && topic.contains("profile/");
    }

    /**
     * Appends the local group name in parentheses, or " (Group)" when the group is not stored or
     * has no name; an empty groupId leaves the name as it is. Example: "Name" with a stored group
     * titled "Team" becomes "Name (Team)", and with an unknown group it becomes "Name (Group)".
     */
    private String updateNameWithGroupId(String name, String groupId) {
        if (!TextUtils.isEmpty(groupId)) {
            Group group = GroupManager.getInstance().getGroup(groupId);
            if (group != null && !TextUtils.isEmpty(group.name)) {
                name += " (" + group.name + ")";
            } else {
                name += " (Group)";
            }
        }
        return name;
    }

    /**
     * Any exception is caught at the bottom and only logged, so a bad payload is dropped here.
     * This includes a JSON error from a missing "t", "id", "f" or "n" key and a failed Gson parse.
     */
    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) {
        try {
            JSONObject json = new JSONObject(mqttMessage.toString());
            int type = json.getInt("t");
            Log.d("AirChatMessenger", String.format("[SUCCESS] messageArrived() [TYPE: %d][TOPIC: %s][MESSAGE: %s]",
                    type, topic, mqttMessage.toString()));
            L.d("[SUCCESS] messageArrived() [TYPE: %d][TOPIC: %s][MESSAGE: %s]",
                    type, topic, mqttMessage.toString());

            // A null class means the type code is not known to MQTTUtil; such payloads are logged
            // and otherwise ignored.
            Class c = MQTTUtil.getMessageClassByType(type);
            if (c != null) {
                // The topic is spliced into the raw JSON so that Gson can fill a topic field on
                // the message object; both the duplicate check and Gson read this augmented text.
                String msg = addTopic(mqttMessage.toString(), topic);
                L.d("Added Topic: " + msg);
                if (!isDuplicate(msg)) {
                    Object obj = gson.fromJson(msg, c);

                    dataFiltering(obj);// background name filtering

                    // Location payloads are stored raw, keyed by their message GUID, before any
                    // other handling, so they are saved even when no notification follows.
                    if (obj instanceof LocationMessage) {
                        Log.d("messageAdapter", "saving location data:" + ((LocationMessage) obj).messageGuid + "  msg:" + msg);
                        UserPrefs.getInstance().saveSharedLocation(((LocationMessage) obj).messageGuid, msg);
                    }
                    // Placeholder videos stop here: they are neither posted nor notified.
                    if (obj instanceof VideoPlaceholderMessage) {
                        //do nothing
                    } else {

                        // Profile payloads are read from the raw JSON rather than the Gson object:
                        // "id" gives the media id, "f" the owner id and "n" the display name.
                        if (isProfileTopic(topic)) {
                            ProfileMedia media = new ProfileMedia();
                            media.mediaId = json.getString("id");
                            media.ownerId = json.getString("f");
                            String name = json.getString("n");
                            String newMessage = "";

                            // Type 2 is ignored when the owner is the current user (compared
                            // case-insensitively). Otherwise the media is recorded as hearted, the
                            // notification text is set and a HeartedProfileMessage is posted on
                            // the default EventBus.
                            if (type == 2) {
                                if (!media.ownerId.equalsIgnoreCase(UserPrefs.getInstance().getUserId())) {
                                    ProfileEventManager.receivedHeartMedia(context, media);
                                    newMessage = name + " hearted your profile";


                                    //cast to HeartedProfileMessage object and post to event bus
                                    HeartedProfileMessage heartedMsg = new HeartedProfileMessage();
                                    heartedMsg.media = media;
                                    heartedMsg.message = newMessage;
                                    heartedMsg.viewUserId = media.ownerId;
                                    heartedMsg.name = name;

                                    L.d("Posting new message event, class: HeartProfileMessage");
                                    EventBus.getDefault().post(heartedMsg);
                                }

                            } else if (type == 3) {

                                // Type 3 removes the heart with no ownership check and sets no
                                // notification text.
                                ProfileEventManager.receivedUnHeartMedia(context, media);

                            } else if (type == 4) {
                                // Type 4 records a screenshot, again only when the owner is
                                // someone else.
                                if (!media.ownerId.equalsIgnoreCase(UserPrefs.getInstance().getUserId())) {
                                    newMessage = name + " screenshotted your profile story";
                                    ProfileEventManager.receivedScreenshotMedia(context, media);
                                }
                            }
                            // Notify about profile hearts and screenshots while the app is in the background
                            if ((type == 2 || type == 4) && (!LifecycleManager.isApplicationInForeground() || Application.getInstance() == null)
                                    && DefaultPrefs.getInstance().isNotificationsEnabled() && !ViewUtil.isEmpty(newMessage)) {
                                // Reached only for types 2 and 4 with non-empty text, so the
                                // current user's own media and any unheart never produce a
                                // notification.
                                NotificationUtil.displayProfileMediaNotification(context, media.ownerId, newMessage, media.mediaId);
                            }

                        } else {
                            L.d("Posting new message event, class: " + c.getSimpleName());
                            L.d("Posting new message event, obj: " + obj.getClass().getName());
                            Log.d("NewEventSubscriber", "message from Hydra:" + obj.getClass().getName());

                            // The same object goes to both the default EventBus and the shared
                            // event bus manager. Subscribers on either bus see any names that
                            // filterMsg fills in later.
                            EventBus.getDefault().post(obj);
                            ManagerFactory.getSharedContext().getEventBusManager().post(obj);
                            // If the application is not active, we should
                            // still show notifications about new messages if enabled
                            if (((!LifecycleManager.isProcessInForeground() || Application.getInstance() == null))
                                    && DefaultPrefs.getInstance().isNotificationsEnabled()) {
                                // These collect, per type, the sender or group to notify about,
                                // the display name and the notification text; an empty name at the
                                // end suppresses the notification. Every branch below runs only
                                // inside this background-and-notifications-enabled block,
                                // including the group persistence in handleGroupMessage and the
                                // chat-update flag.
                                String id = "";
                                String newMessage = "";
                                String name = "";
                                String groupId = "";

                                // The sender name prefers the local user record and falls back to
                                // the name carried in the payload.
                                if (obj instanceof ChatMessage) {
                                    id = ((ChatMessage) obj).senderUserId;
                                    if (UserManager.getInstance().getUserByIdWithAll(id) != null) {
                                        name = UserManager.getInstance().getUserByIdWithAll(id).getProperName();
                                    } else {
                                        name = ((ChatMessage) obj).senderName;
                                    }
                                    groupId = ((ChatMessage) obj).groupId;
                                    name = updateNameWithGroupId(name, groupId);
                                    newMessage = name + " sent you a message";
                                    handleChatMessages();

                                } else if (obj instanceof StoryCommentMessage) {
                                    // groupId stays empty for comments, so the name gets no group
                                    // suffix and the notification targets the sender.
                                    id = ((StoryCommentMessage) obj).senderUserId;
                                    if (UserManager.getInstance().getUserByIdWithAll(id) != null) {
                                        name = UserManager.getInstance().getUserByIdWithAll(id).getProperName();
                                    } else {
                                        name = ((StoryCommentMessage) obj).senderName;
                                    }
                                    name = updateNameWithGroupId(name, groupId);
                                    newMessage = name + " sent you a comment";
                                    handleChatMessages();
                                }


                                // This chain starts with a separate if, so it is still evaluated
                                // after a chat or story-comment branch above has run.
                                if (obj instanceof LocationMessage) {
                                    id = ((LocationMessage) obj).senderUserId;
                                    if (UserManager.getInstance().getUserByIdWithAll(id) != null) {
                                        name = UserManager.getInstance().getUserByIdWithAll(id).getProperName();
                                    } else {
                                        name = ((LocationMessage) obj).senderName;
                                    }

                                    groupId = ((LocationMessage) obj).groupId;
                                    name = updateNameWithGroupId(name, groupId);

                                    newMessage = name + " sent you a location";
                                    handleChatMessages();
                                } else if (obj instanceof StickerImageMessage) {
                                    id = ((StickerImageMessage) obj).senderUserId;
                                    if (UserManager.getInstance().getUserByIdWithAll(id) != null) {
                                        name = UserManager.getInstance().getUserByIdWithAll(id).getProperName();
                                    } else {
                                        name = ((StickerImageMessage) obj).senderName;
                                    }

                                    groupId = ((StickerImageMessage) obj).groupId;
                                    name = updateNameWithGroupId(name, groupId);
                                    newMessage = name + " sent you a sticker";
                                    handleChatMessages();
                                } else if (obj instanceof ImageMessage) {
                                    id = ((ImageMessage) obj).senderUserId;
                                    if (UserManager.getInstance().getUserByIdWithAll(id) != null) {
                                        name = UserManager.getInstance().getUserByIdWithAll(id).getProperName();
                                    } else {
                                        name = ((ImageMessage) obj).senderName;
                                    }
                                    groupId = ((ImageMessage) obj).groupId;
                                    name = updateNameWithGroupId(name, groupId);

                                    newMessage = name + " sent you a image";
                                    handleChatMessages();
                                } else if (obj instanceof VideoMessage) {
                                    id = ((VideoMessage) obj).senderUserId;
                                    if (UserManager.getInstance().getUserByIdWithAll(id) != null) {
                                        name = UserManager.getInstance().getUserByIdWithAll(id).getProperName();
                                    } else {
                                        name = ((VideoMessage) obj).senderName;
                                    }
                                    groupId = ((VideoMessage) obj).groupId;

                                    name = updateNameWithGroupId(name, groupId);
                                    newMessage = name + " sent you an video";
                                    handleChatMessages();
                                } else if (obj instanceof HeartedMessage) {
                                    id = ((HeartedMessage) obj).senderUserId;

                                    // When the payload names a contact other than the current
                                    // user, the name is cleared. That keeps the notification off
                                    // unless a group suffix is appended below.
                                    if (!TextUtil.isEmptyOrNull(((HeartedMessage) obj).contactUserId) &&
                                            !UserPrefs.getInstance().getUser().userId.equals(((HeartedMessage) gson.fromJson(msg, c)).contactUserId)) {
                                        name = "";
                                    } else {
                                        if (UserManager.getInstance().getUserByIdWithAll(id) != null) {
                                            name = UserManager.getInstance().getUserByIdWithAll(id).getProperName();
                                        } else {
                                            name = "";
                                        }
                                    }


                                    groupId = ((HeartedMessage) obj).groupId;
                                    name = updateNameWithGroupId(name, groupId);

                                    newMessage = name + " hearted your message";
                                    handleChatMessages();
                                } else if (obj instanceof GroupCreationMessage) {
                                    id = ((GroupCreationMessage) obj).senderUserId;
                                    name = ((GroupCreationMessage) obj).senderName;
                                    groupId = ((GroupCreationMessage) obj).groupId;
                                    // getGroupName keeps the quote marks, so the text shows the
                                    // group name inside quotes; with no quoted part in the
                                    // message, the generic text is used.
                                    String message = getGroupName(((GroupCreationMessage) obj).message);
                                    if (!TextUtil.isEmptyOrNull(message)) {
                                        newMessage = "You were added to the group " + message;
                                    } else {
                                        newMessage = "You were added to a group";
                                    }
                                    handleGroupMessage((AbstractGroupMessage) obj);
                                } else if (obj instanceof LeftGroupMessage) {
                                    id = ((LeftGroupMessage) obj).senderUserId;
                                    if (UserManager.getInstance().getUserByIdWithAll(id) != null) {
                                        name = UserManager.getInstance().getUserByIdWithAll(id).getProperName();
                                    } else {
                                        name = ((LeftGroupMessage) obj).senderName;
                                    }
                                    groupId = ((LeftGroupMessage) obj).groupId;
                                    name = updateNameWithGroupId(name, groupId);
                                    newMessage = name + " " + ((LeftGroupMessage) obj).message;
                                    handleGroupMessage((AbstractGroupMessage) obj);
                                } else if (obj instanceof AddGroupMemberMessage) {
                                    id = ((AddGroupMemberMessage) obj).senderUserId;
                                    name = ((AddGroupMemberMessage) obj).senderName;

                                    groupId = ((AddGroupMemberMessage) obj).groupId;
                                    name = updateNameWithGroupId(name, groupId);
                                    newMessage = name + " " + ((AddGroupMemberMessage) obj).message;
                                    handleGroupMessage((AbstractGroupMessage) obj);
                                } else if (obj instanceof RemoveGroupMemberMessage) {
                                    id = ((RemoveGroupMemberMessage) obj).senderUserId;
                                    if (UserManager.getInstance().getUserByIdWithAll(id) != null) {
                                        name = UserManager.getInstance().getUserByIdWithAll(id).getProperName();
                                    } else {
                                        name = ((RemoveGroupMemberMessage) obj).senderName;
                                    }
                                    groupId = ((RemoveGroupMemberMessage) obj).groupId;
                                    name = updateNameWithGroupId(name, groupId);
                                    newMessage = name + " " + ((RemoveGroupMemberMessage) obj).message;
                                    handleGroupMessage((AbstractGroupMessage) obj);

                                } else if (obj instanceof DeleteGroupMessage) {
                                    id = ((DeleteGroupMessage) obj).senderUserId;
                                    name = ((DeleteGroupMessage) obj).senderName;
                                    groupId = ((DeleteGroupMessage) obj).groupId;
                                    name = updateNameWithGroupId(name, groupId);
                                    newMessage = name + " " + ((DeleteGroupMessage) obj).message;
                                    handleGroupMessage((AbstractGroupMessage) obj);
                                } else if (obj instanceof ChangeGroupCoverMessage) {
                                    id = ((ChangeGroupCoverMessage) obj).senderUserId;
                                    name = ((ChangeGroupCoverMessage) obj).senderName;
                                    groupId = ((ChangeGroupCoverMessage) obj).groupId;
                                    name = updateNameWithGroupId(name, groupId);
                                    newMessage = name + " " + ((ChangeGroupCoverMessage) obj).message;
                                    handleGroupMessage((AbstractGroupMessage) obj);
                                } else if (obj instanceof ChangeGroupNameMessage) {
                                    id = ((ChangeGroupNameMessage) obj).senderUserId;
                                    name = ((ChangeGroupNameMessage) obj).senderName;
                                    groupId = ((ChangeGroupNameMessage) obj).groupId;
                                    name = updateNameWithGroupId(name, groupId);
                                    newMessage = name + " " + ((ChangeGroupNameMessage) obj).message;
                                    handleGroupMessage((AbstractGroupMessage) obj);
                                } else if (obj instanceof ChangeGroupOwnerMessage) {
                                    id = ((ChangeGroupOwnerMessage) obj).senderUserId;
                                    name = ((ChangeGroupOwnerMessage) obj).senderName;
                                    groupId = ((ChangeGroupOwnerMessage) obj).groupId;
                                    // Group persistence runs before the text is built in this
                                    // branch, and the text comes from getChangeOwnerMessage rather
                                    // than from the raw message.
                                    handleGroupMessage((ChangeGroupOwnerMessage) obj);
                                    name = updateNameWithGroupId(name, groupId);
                                    newMessage = name + " " + getChangeOwnerMessage((AbstractGroupMessage) obj);
                                } else if (obj instanceof ReadMessage) {
                                    // Read and delivered receipts update message state in both
                                    // managers and leave name empty, so no notification follows
                                    // them.
                                    MessageManager.getInstance().onEvent((ReadMessage) obj);
                                    MessageDetailsManager.getInstance().onEvent((ReadMessage) obj);
                                } else if (obj instanceof DeliveredMessage) {
                                    MessageManager.getInstance().onEvent((DeliveredMessage) obj);
                                    MessageDetailsManager.getInstance().onEvent((DeliveredMessage) obj);
                                }

                                // Only show notifications if a name is known and
                                // the sender is not blocked or the group is not muted
                                if (!ViewUtil.isEmpty(name)) {
                                    // An empty groupId means a direct chat, which is checked
                                    // against the block list; a group is checked against its mute
                                    // flag instead. For groups, both the notification and the chat
                                    // update are keyed by groupId.
                                    boolean isUser = TextUtil.isEmptyOrNull(groupId);
                                    if ((isUser && !UserManager.getInstance().isUserBlocked(id))
                                            || (!isUser && !ChatManager.getInstance().isMuted(groupId))) {
                                        if (!isUser) id = groupId;
                                        L.d("before send out the notification");
                                        // This uses the application-level foreground check,
                                        // separate from the process-level one above, so the chat
                                        // update is written even when the notification is skipped.
                                        if (!LifecycleManager.isApplicationInForeground()) {
                                            NotificationUtil.displayJottSystemNotification(context, id, newMessage, isUser);
                                        }
                                        String chatId = isUser ? id : groupId;
                                        UserPrefs.getInstance().writeUpdateChats(chatId);

                                    }
                                }
                            }
                        }
                    }
                } else {
                    L.d("Duplicate message, ignoring" + msg);
                }
            } else {
                L.e("Message type unknown: %i", type);
            }
        } catch (Exception e) {
            if (e != null) {
                L.e(e);
                e.printStackTrace();
            }
        }
    }

    /**
     * A payload can be a duplicate only if it has both "u" (GUID) and "t" (type); an empty GUID,
     * or a type MQTTUtil excludes from checking, never is. A pair equal to the last one checked
     * returns true without a query. Otherwise the pair becomes the new last pair and the database
     * decides. Example: the same GUID and type arriving twice in a row gets the database result
     * first and true second.
     */
    private boolean isDuplicate(String msg) {
        JsonParser parser = new JsonParser();
        JsonObject obj = parser.parse(msg).getAsJsonObject();
        JsonElement messageGuidElement = obj.get("u");
        JsonElement typeElement = obj.get("t");

        if (messageGuidElement != null && typeElement != null) {
            String messageGuid = messageGuidElement.getAsString();
            int type = typeElement.getAsInt();

            if (ViewUtil.isEmpty(messageGuid) || !MQTTUtil.shouldCheckForDuplicates(type)) {
                return false;
            }
            if (type == lastTypeReceived && messageGuid.equals(lastMessageGuidReceived)) {
                return true;
            } else {
                lastMessageGuidReceived = messageGuid;
                lastTypeReceived = type;
                return MessageManager.getInstance()
                        .existsByGuidAndType(messageGuid, type);
            }


        } else {
            return false;
        }
    }

    /**
     * Works on the text, not on a parsed object: it drops the final character and appends a topic
     * member. Example: {"t":1} with topic a/b becomes {"t":1, "topic":"a/b"}. Null, empty, or text
     * not ending in } is returned unchanged.
     */
    public static String addTopic(String s, String topic) {
        if (s != null && s.length() > 0 && s.endsWith("}")) {
            return s.substring(0, s.length() - 1) + ", \"topic\":\"" + topic + "\"}";
        }
        return s;
    }

    /**
     * Collects every double-quoted segment, quotes included, and concatenates them. Example:
     * created "Team" yields "Team" with its quotes, and a message without quotes yields an empty
     * string.
     */
    private String getGroupName(String message) {

        StringBuilder sb = new StringBuilder();
        boolean shouldInclude = false;
        if (message.contains("\"")) {

            for (int i = 0; i < message.length(); i++) {
                if (message.charAt(i) == '"' && !shouldInclude) {
                    shouldInclude = true;
                    sb.append(message.charAt(i));
                } else if (message.charAt(i) == '"' && shouldInclude) {
                    sb.append(message.charAt(i));
                    shouldInclude = false;
                } else if (shouldInclude) {
                    sb.append(message.charAt(i));
                }
            }

        }
        return sb.toString();
    }

    /**
     * If the first stored user id found in the text is the current user's, that id is replaced by
     * "you". The first character is then forced to "m". Example: "Made u1 owner" with current user
     * u1 becomes "made you owner". An empty message becomes just "m".
     */
    private String getChangeOwnerMessage(AbstractGroupMessage message) {
        String userID = getUser(message);
        StringBuilder sb = new StringBuilder();
        if (!UserPrefs.getInstance().getUser().userId.equals(userID)) {

            sb = new StringBuilder(message.message);
        } else {

            sb = new StringBuilder(message.message.replace(userID, new StringBuilder("you")));
        }

        // replace the first character with a lower case "m"
        sb.replace(0, 1, "m");
        return sb.toString();


    }

    /**
     * Returns the first stored user, in getAllUsers order, whose id occurs anywhere in the text,
     * or an empty string when none does.
     */
    private String getUser(AbstractGroupMessage msg) {
        for (User user : UserManager.getInstance().getAllUsers()) {
            if (msg.message.contains(user.userId)) {
                return user.userId;
            }
        }
        return "";
    }

    /**
     * Flags the group for a UI update first. For a locally known chat, it sets the chat id derived
     * from the message, writes the preview text and system message, saves the chat, then updates
     * the stored group.
     */
    private void handleGroupMessage(AbstractGroupMessage msg) {
        Chat chat = ChatManager.getInstance().getChatById(msg.groupId);
        UserPrefs.getInstance().setUIUpdateGroup((msg.groupId));
        UserPrefs.getInstance().addUIUpdateNumbers();
        if (chat != null) {
            chat.id = ChatManager.getInstance().getChatIdFromMessage(new Message(msg));

            generatePendingChatText(msg, chat);
            addMessageBasedOnMessageType(msg, chat);
            ChatManager.getInstance().updateChat(chat);

            // The muted state is read back from the stored chat, looked up by chatId after the
            // update.
            updateGroup(msg, ChatManager.getInstance().getChatById(chat.chatId).muted != 0);

        } else {
            // Unknown groups are fetched from the server; the chat, group and participants are
            // created in the response callback.
            getGroupData(msg);
        }
    }

    /**
     * Only sets a persisted flag that chat data changed; the message itself is not stored here.
     */
    private void handleChatMessages() {
        Log.d("MessageArrived", "handleChatMessages:");
        UserPrefs.getInstance().writeChatUpdate(true);
    }


    /**
     * Applies the event to the locally stored group: a new cover, a new name, or a disbanded
     * status for a deleted group. Owner and member changes only re-save it. Nothing happens when
     * the group is not stored.
     */
    private void updateGroup(AbstractGroupMessage event, boolean muted) {
        Group group = GroupManager.getInstance().getGroup(event.groupId);
        if (group != null) {
            group.relayId = group.groupId;
            if (event instanceof ChangeGroupCoverMessage) {
                group.cover = ((ChangeGroupCoverMessage) event).cover;
            } else if (event instanceof ChangeGroupNameMessage) {
                group.name = ((ChangeGroupNameMessage) event).newName;
            } else if (event instanceof ChangeGroupOwnerMessage) {
                // owner changes leave the stored group fields as they are
            } else if (event instanceof RemoveGroupMemberMessage) {
                // member removals leave the stored group fields as they are
            } else if (event instanceof DeleteGroupMessage) {
                group.status = context.getString(R.string.disbanded);
            }

            GroupManager.getInstance().addGroup(group);
        }
    }

    /**
     * When the group is not muted, recentTime becomes the current time. When it is muted, any
     * previously stored recentTime is kept; a group not yet stored keeps the value it arrived
     * with.
     */
    private void updateGroup(Group group, boolean muted) {
        group.relayId = group.groupId;
        if (!muted) {
            group.recentTime = TimeUtil.getCurrentGMTTime();
        } else {
            if (GroupManager.getInstance().getGroup(group.groupId) != null) {
                group.recentTime = GroupManager.getInstance().getGroup(group.groupId).recentTime;
            }
        }
        GroupManager.getInstance().addGroup(group);
    }


    /**
     * On success, it builds a chat from the server group, copies its mute flag and users, and adds
     * the preview text and system message. It then creates or updates the chat and saves the group
     * and its participants.
     */
    private void getGroupData(final AbstractGroupMessage msg) {
        ManagerFactory.getSharedContext().getNetworkCallManager().getGroupData(msg.groupId,
                new JLResponseManagerListener<Group>() {
                    @Override
                    public void onResponse(Group success) {
                        Chat _chat = new Chat(success);
                        _chat.muted = success.mute;
                        _chat.users = success.users;
                        generatePendingChatText(msg, _chat);
                        _chat.recentTime = TimeUtil.getCurrentGMTTime();
                        Log.d("zzzzz", "_chat name:" + _chat.name + "_chat type:" + _chat.type);
                        addMessageBasedOnMessageType(msg, _chat);
                        if (ChatManager.getInstance().getChatById(_chat.chatId) != null) {
                            ChatManager.getInstance().updateChat(_chat);
                        } else {
                            ChatManager.getInstance().create(_chat);
                        }
                        Log.d("zzzzz", "t_chat name: after" + ChatManager.getInstance().getChatById(_chat.chatId).name + "_chat type after:" + ChatManager.getInstance().getChatById(_chat.chatId).type);
                        updateGroup(success, _chat.muted != 0);
                        GroupParticipantsManager.getInstance().addUsers(_chat.chatId, _chat.users);


                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        if (msg instanceof DeleteGroupMessage) {
                            // Only a DeleteGroupMessage whose error response has status 430 is
                            // handled. A minimal chat keyed by groupId is built or updated, the
                            // deletion is stored, and the local group, if present, is marked
                            // disbanded; every other error is ignored.
                            if (error.networkResponse != null && error.networkResponse.statusCode == 430) {
                                Chat chat = new Chat();

                                chat.chatId = msg.groupId;
                                chat.id = ChatManager.getInstance().getChatIdFromMessage(new Message(msg));
                                chat.populateDeleteGroupMessage(chat, (DeleteGroupMessage) msg, null);
                                if (ChatManager.getInstance().getChatById(msg.groupId) != null) {
                                    ChatManager.getInstance().updateChat(chat);

                                } else {
                                    ChatManager.getInstance().create(chat);
                                }
                                MessageManager.getInstance().deleteGroup(chat, msg);
                                updateGroup(msg, ChatManager.getInstance().getChatById(chat.chatId).muted != 0);

                            }
                        }

                    }

                    @Override
                    public Group parseResponse(String responseString) {
                        return JottContextWrapper.readValue(responseString, Group.class);
                    }
                });
    }

    /**
     * Sets the chat's preview text for the group event; only the remove and left variants receive
     * the context, and the others get null. It checks the same types in the same order as
     * addMessageBasedOnMessageType, and callers run both together.
     */
    private void generatePendingChatText(AbstractGroupMessage msg, Chat chat) {
        if (msg instanceof AddGroupMemberMessage) {
            chat.populateAddToGroupMessage(chat, (AddGroupMemberMessage) msg, null);
        } else if (msg instanceof ChangeGroupOwnerMessage) {
            chat.populateChangeGroupOwnerMessage(chat, (ChangeGroupOwnerMessage) msg, null);
        } else if (msg instanceof ChangeGroupNameMessage) {
            chat.populateChangeGroupNameMessage(chat, (ChangeGroupNameMessage) msg, null);
        } else if (msg instanceof ChangeGroupCoverMessage) {
            chat.populateChangeGroupCoverMessage(chat, (ChangeGroupCoverMessage) msg, null);
        } else if (msg instanceof RemoveGroupMemberMessage) {
            chat.populateRemoveGroupMessage(chat, (RemoveGroupMemberMessage) msg, context);
        } else if (msg instanceof LeftGroupMessage) {
            chat.populateLeftGroupMessage(chat, (LeftGroupMessage) msg, context);
        } else if (msg instanceof GroupCreationMessage) {
            chat.populateCreateGroupMessage(chat, (GroupCreationMessage) msg, null);
        } else if (msg instanceof DeleteGroupMessage) {
            chat.populateDeleteGroupMessage(chat, (DeleteGroupMessage) msg, null);
        }
    }

    /**
     * Stores the matching system message for the group event; a message of any other type adds
     * nothing.
     */
    private void addMessageBasedOnMessageType(AbstractGroupMessage msg, Chat chat) {
        if (msg instanceof AddGroupMemberMessage) {
            MessageManager.getInstance().generateAddGroupMembersMessage(chat, msg);
        } else if (msg instanceof ChangeGroupOwnerMessage) {
            MessageManager.getInstance().changeGroupOwner(chat, msg);
        } else if (msg instanceof ChangeGroupNameMessage) {
            MessageManager.getInstance().changeGroupName(chat, msg);
        } else if (msg instanceof ChangeGroupCoverMessage) {
            MessageManager.getInstance().changeGroupCover(chat, msg);
        } else if (msg instanceof RemoveGroupMemberMessage) {
            MessageManager.getInstance().removeGroupMember(chat, msg);
        } else if (msg instanceof LeftGroupMessage) {
            MessageManager.getInstance().leftGroup(chat, msg);
        } else if (msg instanceof GroupCreationMessage) {
            MessageManager.getInstance().createGroup(chat, msg);
        } else if (msg instanceof DeleteGroupMessage) {
            MessageManager.getInstance().deleteGroup(chat, msg);
        }
    }

    /**
     * Outgoing deliveries need no follow-up here; the callback only logs.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
        L.d("[SUCCESS] deliveryComplete()");
    }

}
