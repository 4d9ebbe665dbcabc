/*
 * Receives callbacks from the AirChat mesh layer and turns them into app effects. Neighbor and
 * node connect or disconnect notices, and incoming user data, are posted as AirChatEvent objects
 * on the default EventBus. An incoming message is read from JSON, mapped to an MQTT message class
 * by its "t" type, and given a chat topic and airchat flag. It is then checked for duplicates,
 * stored or notified as needed, and posted to two event buses. Delivery results update tracking
 * stats on background threads, and failed own text or sticker messages are resent over MQTT.
 */
package com.pelvonix.android.jottmessenger.airchat;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelvonix.airchat.AirChatMessengerEvent;
import com.pelvonix.airchat.routing.model.UserData;
import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.application.LifecycleManager;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.MessageManager;
import com.pelvonix.android.jottmessenger.db.SchoolManager;
import com.pelvonix.android.jottmessenger.db.TrackingStatManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.eventbus.event.AirChatEvent;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.mqtt.LocationMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.StoryCommentMessage;
import com.pelvonix.android.jottmessenger.mqtt.MQTTUtil;
import com.pelvonix.android.jottmessenger.util.DefaultPrefs;
import com.pelvonix.android.jottmessenger.util.NotificationUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.droidparts.util.L;
import org.json.JSONObject;

public class AirChatMessengerEventHandler implements AirChatMessengerEvent {

    /**
     * Created by getInstance on its first call and reused after that.
     */
    private static AirChatMessengerEventHandler instance = null;
    private Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Guid and type of the last message that passed the in-memory duplicate check; isDuplicate
     * compares against them before querying the database.
     */
    private String lastMessageGuidReceived;
    private int lastTypeReceived;

    private AirChatMessengerEventHandler() {

    }

    public static AirChatMessengerEventHandler getInstance() {

        if (instance == null) {
            instance = new AirChatMessengerEventHandler();
        }

        return instance;
    }

    @Override
    public void neighborConnected(String neighbor) {

        L.i("neighbor connected - " + neighbor);
        // Neighbor and node callbacks share the same event codes: 0 for a connection and 1 for a
        // disconnection, each carrying the id as given.
        AirChatEvent airChatEvent = new AirChatEvent(0, neighbor);
        EventBus.getDefault().post(airChatEvent);
    }

    @Override
    public void neighborDisconnected(String neighbor) {

        L.i("neigbor disconnected - " + neighbor);

        AirChatEvent airChatEvent = new AirChatEvent(1, neighbor);
        EventBus.getDefault().post(airChatEvent);
    }

    @Override
    public void nodeConnected(String nodeId) {
        L.i("node connected - " + nodeId);

        AirChatEvent airChatEvent = new AirChatEvent(0, nodeId);
        EventBus.getDefault().post(airChatEvent);
    }

    @Override
    public void nodeDisconnected(String nodeId) {
        L.i("node disconnecred - " + nodeId);

       AirChatEvent airChatEvent = new AirChatEvent(1, nodeId);
       EventBus.getDefault().post(airChatEvent);
    }

    @Override
    public void nodeBestCostChanged(String nodeId, int bestCost) {
        L.i("node best cost changed - " + bestCost + " for " + nodeId);
    }

    /**
     * Reads the type from "t" and the guid from "u". A missing or non-numeric field throws
     * JSONException, which the catch below logs, so the message is dropped.
     */
    @Override
    public void jottMessageReceived(String msgJson, String originId) {
        Log.d("AirChatMessenger", String.format("[jottMessageReceived] msgJson = %s, originId = %s", msgJson, originId));
        try {

            JSONObject msg = new JSONObject(msgJson);
            String topic = "NONE";
            int type = msg.getInt("t");


            // Marks the incoming guid's tracking stat as received, on a separate thread, before
            // any type handling.
            messageReceived(msg.getString("u"));

            Log.d("AirChatMessenger", String.format("[SUCCESS] messageArrived() [TYPE: %d][TOPIC: %s][MESSAGE: %s]", type, topic, msgJson));

            Class c = MQTTUtil.getMessageClassByType(type);

            // MQTT Classes expect a "tp": "topic" and "p": type. AirChat type is in "t" and it has no topic.
            if (c != null) {

                L.i("Posting new message event, class: " + c.getSimpleName());
                // The topic and airchat fields are added before the duplicate check and
                // deserialization, so the resulting object carries them.
                String msgWithTopic = addTopicAndAirChat(msgJson);

                L.i("Added Topic: " + msgWithTopic);
                if (!isDuplicate(msgWithTopic)) {
                    Log.d("AirChatMessenger", String.format("class type = " + c.getSimpleName()));
                    Object event = gson.fromJson(msgWithTopic, c);

                    // A location message is also stored in UserPrefs by guid as its full JSON
                    // text. A story comment raises a system notification when the app is not in
                    // front.
                    if (event instanceof LocationMessage) {
                        Log.d("messageAdapter", "saving location data:" + ((LocationMessage) event).messageGuid + "  msg:" + msgWithTopic);
                        UserPrefs.getInstance().saveSharedLocation(((LocationMessage) event).messageGuid, msgWithTopic);


                    } else if (event instanceof StoryCommentMessage) {
                        displayCommentingNotification(event);
                    }

                    // In the background a chat update flag is written to UserPrefs, and the event
                    // is still posted either way.
                    if (!LifecycleManager.isApplicationInForeground()) {
                        UserPrefs.getInstance().writeChatUpdate(true);

                    }
                    // Each accepted message is posted to two buses: the default EventBus and the
                    // shared context's event bus manager.
                    EventBus.getDefault().post(event);
                    ManagerFactory.getSharedContext().getEventBusManager().post(event);
                }
                else {
                    Log.d("AirChatMessenger", String.format("Duplicate message, ignoring" + msgWithTopic));
                }

            } else {
                Log.d("AirChatMessenger", String.format("Message type unknown: %d", type));
            }

        } catch (Exception e) {
            if (e != null) {
                L.e(e);
                e.printStackTrace();
            }
        }

        // Runs after every message, including ones that were dropped as duplicates or failed to
        // parse.
        AirChatBlueToothManager.updateBlueToothState();
    }

    /**
     * Splices two fields in before the closing brace, so {"t":0,"u":"a"} becomes {"t":0,"u":"a",
     * "topic":"<chat topic>", "airchat":true}. A null or empty string, or one not ending in }, is
     * returned unchanged.
     */
    private static String addTopicAndAirChat(String originalMsg) {

        String topic = getChatTopic();

        String result = originalMsg;
        if (originalMsg != null && originalMsg.length() > 0 && originalMsg.endsWith("}")) {
            result = originalMsg.substring(0, originalMsg.length()-1) + ", \"topic\":\"" + topic + "\", \"airchat\":true}";
        }
        return result;
    }

    /**
     * Returns true when the message's "u" guid and "t" type match the last pair checked here, or
     * when MessageManager already holds that pair. A message without either field, with an empty
     * guid, or of a type MQTTUtil excludes from duplicate checks counts as new.
     */
    private boolean isDuplicate(String message) {

        JsonParser parser = new JsonParser();
        JsonObject json = parser.parse(message).getAsJsonObject();
        JsonElement messageGuidElement = json.get("u");
        JsonElement typeElement = json.get("t");

        if (messageGuidElement != null && typeElement != null) {

            String messageGuid = messageGuidElement.getAsString();
            int type = typeElement.getAsInt();

            if (!ViewUtil.isEmpty(messageGuid) && MQTTUtil.shouldCheckForDuplicates(type)) {
                // Check to see if we just added the message
                if (type == lastTypeReceived && messageGuid.equals(lastMessageGuidReceived)) {
                    return true;
                }
                // The pair is remembered before the database lookup, so an immediate repeat is
                // caught in memory without querying again.
                lastMessageGuidReceived = messageGuid;
                lastTypeReceived = type;

                // This message was already added
                return MessageManager.getInstance().existsByGuidAndType(messageGuid, type);
            }
        }

        return false;
    }

    private static String getChatTopic() {
        return MQTTUtil.getTopicString(MQTTUtil.Topic.CHAT, null, UserPrefs.getInstance().getUserId());
    }

    @Override
    public void messageTimeout(final String jottMsgId) {

        L.i("messageTimeout - %s", jottMsgId);

        // Failure handling touches the database and may resend over MQTT, so it runs on a new
        // thread rather than on the callback's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                airChatMessageFailed(jottMsgId);
            }
        }).start();

    }

    @Override
    public void messageReceived(final String jottMsgId) {

        L.i("message received at destination - " + jottMsgId);
        Log.d("AirChatMessenger","message Received:"+jottMsgId);
        new Thread(new Runnable() {
            @Override
            public void run() {

                TrackingStatManager.getInstance().updateTrackingStatStatus(jottMsgId, true);
            }
        }).start();
    }

    @Override
    public void messagesNotSent(final List<String> msgIds) {

        // All ids are handled one after another on a single new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                for (String jottMsgId : msgIds) {

                    airChatMessageFailed(jottMsgId);
                }
            }
        }).start();
    }

    /**
     * Marks the tracking stat as failed, then resends the message under the same guid with an
     * "AIRCHAT" tag if the current user sent it. Only type 0 text and type 19 sticker messages are
     * resent; other types and unknown guids stop after the tracking update.
     */
    private void airChatMessageFailed(String jottMsgId) {
        L.i("airChatMessageFailed - " + jottMsgId);
        Log.d("AirChatMessenger","message Received failed:"+jottMsgId);

        TrackingStatManager.getInstance().updateTrackingStatStatus(jottMsgId, false);

        Message message = MessageManager.getInstance().getMessageByGuid(jottMsgId);

        // a failed receipt or heart carries the guid of the other user's message: only the user's own messages are sent again
        if (message != null && UserPrefs.getInstance().getUser().userId.equals(message.senderUserId)) {

            if (message.type == 0) {

                // Text, expiry and receiver topic come from the stored message, so the resend
                // matches the original content.
                MQTTUtil.sendChatMessage(jottMsgId, MQTTUtil.getChatTopicString(message.receiverUserId),

                        message.text,
                        message.expiry,
                        "AIRCHAT",
                        null,
                        false);




            } else if (message.type == 19) {
                MQTTUtil.sendStickerImageMessage(jottMsgId,MQTTUtil.getChatTopicString(message.receiverUserId),message.packId, message.stickerId,
                        message.imageWidth, message.imageHeight, "AIRCHAT", null, false);

            }

        }
    }

    @Override
    public boolean canProvideUserData(String ncUserId) {

        L.i("canProvideUserData - " + ncUserId);
        User user = UserManager.getInstance().selectUserWithId(ncUserId);

        boolean isMe = UserPrefs.getInstance().getUser().userId.equals(ncUserId);
        // True for the current user, or for a stored user whose record is not partial; an unknown
        // id returns false.
        return isMe || (user != null && !user.isPartial());
    }

    /**
     * For the current user, name, group and school come from UserPrefs; for anyone else they come
     * from the user database and SchoolManager. The school id defaults to -1 and the name to ""
     * when absent. The other-user branch dereferences the looked-up user, so it expects an id for
     * which canProvideUserData returned true.
     */
    @Override
    public UserData getUserData(String ncUserId) {

        L.i("getUserData - " + ncUserId);
        User user = UserManager.getInstance().selectUserWithId(ncUserId);
        UserData userData;
        String userGroupId = "";
        Integer schoolId = -1;
        String schoolName = "";

        boolean isMe = UserPrefs.getInstance().getUser().userId.equals(ncUserId);
        if (isMe) {
            if (UserPrefs.getInstance().getUserSchool() != null)
            {
                // A school id that is not an integer makes parseInt throw NumberFormatException
                // out of this method.
                if (!TextUtils.isEmpty(UserPrefs.getInstance().getUserSchool().schoolId))
                    schoolId = Integer.parseInt(UserPrefs.getInstance().getUserSchool().schoolId);
                schoolName = UserPrefs.getInstance().getUserSchool().name;
            }

            userGroupId = UserPrefs.getInstance().getUser().groupId;

            userData = new UserData(UserPrefs.getInstance().getUser().name, ncUserId, userGroupId, schoolId, schoolName);
        } else {

            if (user.hasSchool()) {
                if (!TextUtils.isEmpty(user.schoolId))
                    schoolId = Integer.parseInt(user.schoolId);
                // A null name from SchoolManager is replaced with "" when UserData is built below.
                schoolName = SchoolManager.getInstance().getSchoolNameWithId(user.schoolId);
            }
            userGroupId = (user.groupId != null) ? user.groupId : "";

            userData = new UserData(user.name, ncUserId, userGroupId, schoolId,
                    schoolName == null ? "" : schoolName);
        }

        return userData;
    }

    @Override
    public void setUserData(UserData userData) {

        L.i("setUserData - " + userData.toString());

        AirChatEvent airChatEvent = new AirChatEvent(userData);
        EventBus.getDefault().post(airChatEvent);

    }

    /**
     * Prefers the locally stored user's proper name and falls back to the sender name carried in
     * the comment message.
     */
    private String generateName(String senderId, Object event) {
        if (UserManager.getInstance().getUserByIdWithAll(senderId) != null) {
            return UserManager.getInstance().getUserByIdWithAll(senderId).getProperName() + " sent you a comment";
        }
        else {
            return ((StoryCommentMessage) event).senderName + " sent you a comment";
        }
    }

    private void displayCommentingNotification(Object event) {

        // Notifies only when the app is in the background or its Application instance is not yet
        // set, and only if notifications are enabled in DefaultPrefs.
        if (!LifecycleManager.isApplicationInForeground() || Application.getInstance() == null) {
            if (DefaultPrefs.getInstance().isNotificationsEnabled())
                NotificationUtil.displayJottSystemNotification(Application.getAppContext(), ((StoryCommentMessage) event).senderUserId,
                        generateName(((StoryCommentMessage) event).senderUserId, event), false);

        }
    }
}
