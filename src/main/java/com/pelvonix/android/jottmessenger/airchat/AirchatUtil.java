/*
 * Connects the messenger's message models to a Bluetooth peer-to-peer messenger. init builds one
 * shared IAirChatMessenger for the logged-in user and starts scanning if the adapter is on. The
 * send and notify helpers build model objects and pass them to publish(userId, message). That
 * method turns each one into JSON with the static Gson, drops two fields, and passes the text to
 * publish(String, ...), which sends only to a connected node. Every method shares the static
 * airChatMessenger and airChatStatus; init must run before any send can succeed, and terminate
 * clears both so the next init builds a fresh messenger.
 */
package com.pelvonix.android.jottmessenger.airchat;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.pelvonix.airchat.routing.AirChatMessenger;
import com.pelvonix.airchat.routing.IAirChatMessenger;
import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.db.MessageManager;
import com.pelvonix.android.jottmessenger.db.TrackingStatManager;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.model.TrackingStat;
import com.pelvonix.android.jottmessenger.model.mqtt.AbstractIdMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.AbstractMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChatMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.DeliveredMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.HeartedMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ImageMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.LocationMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ReadMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.StickerImageMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.StoryCommentMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.TypingMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.UnheartedMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.VideoMessage;
import com.pelvonix.android.jottmessenger.mqtt.MQTTUtil;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.bluetooth.managers.MultipleDevicesManager;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.Set;
import java.util.UUID;

import org.droidparts.util.L;

public class AirchatUtil {

    /**
     * Three service identifiers; init passes exactly one of them to the AirChatMessenger
     * constructor, chosen by the package name.
     */
    public final static String LIVE_SERVICE = "BA5AE747-16DC-4947-A542-010086E4E0D9";
    public final static String DEV_SERVICE = "8AB06860-2C70-46A5-BF06-E87E6FB8EAE7";
    public final static String STAGING_SERVICE = "3593AD2C-2FD1-45F7-8B5B-7082D21C72A9";
    /**
     * Read once when the class loads, so Application.getAppContext must already return a context
     * when this class is first used.
     */
    private static Context context = Application.getAppContext();
    /**
     * Null before init and after terminate; each method that uses it checks for null, and publish
     * relies on getAllConnectedNodes returning null in that state.
     */
    private static IAirChatMessenger airChatMessenger = null;

    private static Gson gson;

    static {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Doubles are written through BigDecimal.valueOf, which goes through Double.toString, so
        // 0.1 is written as 0.1 rather than as the long binary expansion that new BigDecimal(0.1)
        // would give.
        gsonBuilder.registerTypeAdapter(Double.class,
                new JsonSerializer<Double>() {
                    @Override
                    public JsonElement serialize(Double src,
                                                 Type typeOfSrc,
                                                 JsonSerializationContext context) {
                        BigDecimal value = BigDecimal.valueOf(src);
                        return new JsonPrimitive(value);
                    }
                });

        gson = gsonBuilder.addSerializationExclusionStrategy(new AbstractMessage.DefaultExclusionStrategy()).disableHtmlEscaping().create();
    }

    public enum Status {
        SCANNING, NOT_SCANNING
    }

    /**
     * Null until init creates a messenger, and null again after terminate; startScan and stopScan
     * both fall through to their messenger null checks in that state.
     */
    private static Status airChatStatus = null;


    /**
     * The messenger is created whenever the user is logged in, even with Bluetooth off, so a later
     * startScan can still work; a repeat call reuses the existing messenger. The result is true
     * only when the default adapter exists, is enabled and scanning was requested.
     */
    public static boolean init() {
        boolean isStarted = false;
        if (UserPrefs.getInstance().isLoggedIn()) {
            MessageManager.getInstance();
            if (airChatMessenger == null) {
                L.i("init airchat");
                // The "debug" test runs first, so a package name containing both "debug" and "dev"
                // gets STAGING_SERVICE; for example "app.dev" gets DEV_SERVICE and "app" gets
                // LIVE_SERVICE.
                if (context.getApplicationInfo().packageName.contains("debug")) {
                    airChatMessenger = new AirChatMessenger(context, UserPrefs.getInstance().getUserId(), UserPrefs.getInstance().getName(), STAGING_SERVICE);
                } else if (context.getApplicationInfo().packageName.contains("dev")) {
                    airChatMessenger = new AirChatMessenger(context, UserPrefs.getInstance().getUserId(), UserPrefs.getInstance().getName(), DEV_SERVICE);
                } else {
                    airChatMessenger = new AirChatMessenger(context, UserPrefs.getInstance().getUserId(), UserPrefs.getInstance().getName(), LIVE_SERVICE);
                }
                // Marking the new messenger as not scanning lets the guard in startScan pass on
                // the call below.
                airChatStatus = Status.NOT_SCANNING;
            }
            L.i("BlueTooth is Enable:" + (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled()));
            if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                startScan();
                isStarted = true;
            }
        }
        return isStarted;

    }


    public static void startScan() {
        L.i("startScan:" + airChatMessenger);
        // The status guard stops a second call from registering the callback and starting the
        // messenger again.
        if (airChatStatus == Status.SCANNING) {
            L.i("startScan: already scanning");
        } else {
            if (airChatMessenger != null) {
                // The event handler is registered before startAirChat is called, so it is in place
                // before the messenger starts.
                airChatMessenger.registerAirChatMessengerEventCallback(AirChatMessengerEventHandler.getInstance());
                airChatMessenger.startAirChat();
                // The status changes only when a messenger exists; with a null messenger it keeps
                // its old value.
                airChatStatus = Status.SCANNING;
                L.i("start scanning");
            } else
                L.i("startScan: airchatMessenger is null");
        }
    }

    public static void stopScan() {
        // When the status is null, because init never created a messenger or terminate ran, this
        // check fails and the null check below skips everything.
        if (airChatStatus == Status.NOT_SCANNING) {
            L.i("stopScan: already not scanning");
        } else {
            if (airChatMessenger != null) {
                L.i("stopScan: unregisterAirChatMessengerEventCallBack");
                airChatMessenger.unregisterAirChatMessengerEventCallback();
                // An exception from stopAirChat is printed and swallowed, so the status below
                // still becomes NOT_SCANNING.
                try {
                    L.i("stopScan: stopAirChat");
                    airChatMessenger.stopAirChat();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                airChatStatus = Status.NOT_SCANNING;
            }
        }
    }

    /**
     * Null before init and after terminate.
     */
    public static Status getAirChatStatus() {
        return airChatStatus;
    }

    /**
     * @param userId        :user id from contact
     * @param message       : message
     * @param expiry        : message expiry
     * @return the sent message, or null if it could not be sent
     */
    public static ChatMessage sendChatMessage(String userId, String topic, String message, int expiry, String pushToken, String groupId, boolean isSenderBlocked) {
        // Null comes back both when no messenger exists and when publish fails, so callers cannot
        // tell the two cases apart.
        ChatMessage chatMessage = null;
        if (airChatMessenger != null) {
            chatMessage = new ChatMessage();
            MQTTUtil.populateMessage(chatMessage, topic, message, expiry, pushToken, groupId, isSenderBlocked);
            chatMessage.pushToken = pushToken;
            chatMessage.topic = topic;
            // Only a nonzero expiry overwrites the field: -1 and 30 are both written, while 0
            // keeps whatever populateMessage left there.
            if (expiry > 0 || expiry < 0)
                chatMessage.expiry = expiry;
            if (!publish(userId, chatMessage)) {
                chatMessage = null;
            }
        }
        return chatMessage;

    }

    public static boolean sendTyping(String userId, String groupId) {
        TypingMessage typingMessage = new TypingMessage();
        // Each typing event gets a new random GUID.
        typingMessage.messageGuid = UUID.randomUUID().toString();
        // getUser() must not be null here because its userId is read directly; the notify and
        // unheart helpers below rely on the same thing.
        typingMessage.senderUserId = UserPrefs.getInstance().getUser().userId;
        typingMessage.groupId = groupId;
        return publish(userId, typingMessage);
    }

    /**
     * Each notifyRead overload builds the same ReadMessage from a different model type and sends
     * it to the userId given or to the model's senderUserId.
     */
    public static boolean notifyRead(String userId, String groupId, String messageGuid, String messageId) {
        return publish(userId, new ReadMessage(groupId, messageGuid, messageId, UserPrefs.getInstance().getUser().userId));
    }

    public static boolean notifyRead(ChatMessage chatMessage) {
        return publish(chatMessage.senderUserId, new ReadMessage(chatMessage.groupId, chatMessage.messageGuid, chatMessage.messageId, UserPrefs.getInstance().getUser().userId));
    }

    public static boolean notifyRead(StoryCommentMessage chatMessage) {
        return publish(chatMessage.senderUserId, new ReadMessage(chatMessage.senderUserId, chatMessage.messageGuid, chatMessage.messageId, UserPrefs.getInstance().getUser().userId));
    }

    public static boolean notifyRead(LocationMessage chatMessage) {
        return publish(chatMessage.senderUserId, new ReadMessage(chatMessage.groupId, chatMessage.messageGuid, chatMessage.messageId, UserPrefs.getInstance().getUser().userId));
    }

    public static boolean notifyRead(Message chatMessage) {
        return publish(chatMessage.senderUserId, new ReadMessage(chatMessage.groupId, chatMessage.messageGuid, chatMessage.messageId, UserPrefs.getInstance().getUser().userId));
    }

    public static boolean notifyRead(ImageMessage imageMessage) {
        return publish(imageMessage.senderUserId, new ReadMessage(imageMessage.groupId, imageMessage.messageGuid, imageMessage.messageId, UserPrefs.getInstance().getUser().userId));
    }

    public static boolean notifyRead(VideoMessage videoMessage) {
        return publish(videoMessage.senderUserId, new ReadMessage(videoMessage.groupId, videoMessage.messageGuid, videoMessage.messageId, UserPrefs.getInstance().getUser().userId));
    }

    /**
     * The notifyDelivered overloads mirror the notifyRead ones but build a DeliveredMessage.
     */
    public static boolean notifyDelivered(ChatMessage chatMessage) {
        return publish(chatMessage.senderUserId, new DeliveredMessage(chatMessage.groupId, chatMessage.messageGuid, chatMessage.messageId, UserPrefs.getInstance().getUser().userId));
    }

    public static boolean notifyDelivered(StoryCommentMessage chatMessage) {
        return publish(chatMessage.senderUserId, new DeliveredMessage(chatMessage.senderUserId, chatMessage.messageGuid, chatMessage.messageId, UserPrefs.getInstance().getUser().userId));
    }

    public static boolean notifyDelivered(LocationMessage chatMessage) {
        return publish(chatMessage.senderUserId, new DeliveredMessage(chatMessage.groupId, chatMessage.messageGuid, chatMessage.messageId, UserPrefs.getInstance().getUser().userId));
    }

    public static boolean notifyDelivered(ImageMessage imageMessage) {
        return publish(imageMessage.senderUserId, new DeliveredMessage(imageMessage.groupId, imageMessage.messageGuid, imageMessage.messageId, UserPrefs.getInstance().getUser().userId));
    }

    public static boolean notifyDelivered(VideoMessage videoMessage) {
        return publish(videoMessage.senderUserId, new DeliveredMessage(videoMessage.groupId, videoMessage.messageGuid, videoMessage.messageId, UserPrefs.getInstance().getUser().userId));
    }

    /**
     * Unlike sendChatMessage, this builds the message without checking the messenger; when the
     * messenger is null, publish returns false through the connected-nodes check, and null is
     * returned.
     */
    public static StickerImageMessage sendStickerImageMessage(String userId, String packId, String stickerId, int width, int height, String pushToken, String groupId, boolean isSenderBlocked) {
        StickerImageMessage stickerMessage = new StickerImageMessage();
        String senderName = UserPrefs.getInstance().getUser().getFirstName();
        // The display text is built from the sender's first name: a first name X gives "X sent a
        // sticker.".
        MQTTUtil.populateMessage(stickerMessage, senderName + " sent a sticker.", "ignore", isSenderBlocked);

        stickerMessage.pushToken = pushToken;
        stickerMessage.groupId = groupId;
        // The image URL comes from stickerId alone plus ".png"; packId is stored but is not part
        // of the path.
        stickerMessage.url = "https://s3.amazonaws.com/jott/s/" + stickerId + ".png";
        stickerMessage.imageHeight = height;
        stickerMessage.imageWidth = width;
        stickerMessage.packId = packId;
        stickerMessage.stickerId = stickerId;

        boolean success = publish(userId, stickerMessage);
        if (!success)
            stickerMessage = null;
        return stickerMessage;
    }

    public static boolean sendHeartedMessage(String userId, String groupId, String contactUserId, String message, String messageGuid, String pushToken, boolean isSenderBlocked) {
        HeartedMessage heartedMessage = new HeartedMessage();
        MQTTUtil.populateMessage(heartedMessage, message, pushToken, isSenderBlocked);
        heartedMessage.messageGuid = messageGuid;
        heartedMessage.groupId = groupId;
        // contactUserId is a message field, separate from userId, which only chooses the recipient
        // node.
        heartedMessage.contactUserId = contactUserId;
        return publish(userId, heartedMessage);
    }

    public static boolean sendUnheartedMessage(String userId, String groupId, String messageGuid) {
        // The timestamp is the current GMT time turned into a string.
        UnheartedMessage unheartedMessage = new UnheartedMessage(groupId, messageGuid, String.valueOf(TimeUtil.getCurrentGMTTime()), UserPrefs.getInstance().getUser().userId);
        return publish(userId, unheartedMessage);
    }

    /**
     * Sends only when userId is in the connected-node set; otherwise it returns false and records
     * nothing.
     */
    public static boolean publish(String message, String messageGuid, String userId, int type) {
        boolean isSent = true;
        if (getAllConnectedNodes() != null && getAllConnectedNodes().contains(userId)) {
            L.i("[m=%s, mid=%s, uid=%s]", message, messageGuid, userId);
            //record tracking info when text,heart,unheart,sticker message needs to be sent (types 0, 3, 4, 19)
            if (type == 0 || type == 3 || type == 4 || type == 19) {
                // The empty default is never sent, because this block runs only for the four
                // listed codes; for example, type 3 maps to TYPE_HEART.
                String messageType = "";
                if (type == 0)
                    messageType = TrackingStat.TYPE_TEXT;
                else if (type == 3)
                    messageType = TrackingStat.TYPE_HEART;
                else if (type == 4)
                    messageType = TrackingStat.TYPE_UNHEART;
                else if (type == 19)
                    messageType = TrackingStat.TYPE_STICKER;
                TrackingStat trackingStat = new TrackingStat(messageGuid, messageType);
                // The tracking row is inserted before the send is attempted.
                TrackingStatManager.getInstance().insertTrackingStat(trackingStat);
            }
            // isSent is never changed, so reaching this point always returns true.
            airChatMessenger.sendJottMessage(message, messageGuid, userId);
            return isSent;
        } else
            return false;

    }

    public static boolean publish(String userId, AbstractIdMessage message) {
        // The model is turned into a tree rather than a string so fields can be removed before
        // sending; removing a key that is absent does nothing.
        JsonObject jsonMessage = gson.toJsonTree(message).getAsJsonObject();
        jsonMessage.remove("to");
        jsonMessage.remove("amfs");

        String strMessage = jsonMessage.toString();
        L.d("Publishing [TYPE: %d][TOPIC: %s][MESSAGE: %s]", message.getType(), "AIRCHAT", strMessage);
        // The type code is passed on so the lower publish can decide whether to record tracking.
        return publish(strMessage, message.messageGuid, userId, message.getType());
    }

    /**
     * Null when no messenger exists; callers such as publish check for null before calling
     * contains.
     */
    public static Set<String> getAllConnectedNodes() {
        if (airChatMessenger != null)
            return airChatMessenger.getAllConnectedNodes();
        return null;
    }

    /**
     * This and setLowPowerMode do nothing when no messenger exists.
     */
    public static void requestUserInfo(String userId) {
        if (airChatMessenger != null)
            airChatMessenger.requestUserInfo(userId);
    }


    public static void setLowPowerMode(boolean isLowPower) {
        if (airChatMessenger != null)
            airChatMessenger.setLowPowerMode(isLowPower);
    }

    /**
     * stopScan runs while the messenger is still set so it can unregister the callback and stop
     * the messenger; clearing both fields afterwards makes the next init build a new one.
     */
    public static void terminate() {
        L.i("terminate");
        stopScan();
        airChatMessenger = null;
        airChatStatus = null;
    }

    /**
     * Null when no messenger exists.
     */
    public static MultipleDevicesManager.AirChatMode getAirChatMode() {
        if (airChatMessenger != null)
            return airChatMessenger.getAirChatMode();
        return null;
    }
}
