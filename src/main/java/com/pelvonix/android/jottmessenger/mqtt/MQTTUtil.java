/*
 * Builds MQTT topic strings and outgoing message objects for one-to-one chat, group and profile
 * traffic, and maps incoming type numbers back to message classes. Many send and notify methods
 * follow the same path: a populateMessage overload fills the sender from UserPrefs, a time-based
 * messageId and a random messageGuid; a topic is chosen through getChatTopicString or
 * getTopicString; and the message goes to publish, which forwards it to the hydra manager obtained
 * from ManagerFactory. Chat, image, sticker, video and group messages pass publish a SentMessage
 * built from the message's final guid and id, and the other publishes pass null. The remaining
 * helpers parse topics back into parts and decide duplicate checking and class lookup from a type
 * number.
 */
package com.pelvonix.android.jottmessenger.mqtt;

import android.text.TextUtils;
import android.util.Log;

import com.ixsatro.android.commonlibrary.networks.JLHost;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.GroupManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.model.ProfileMedia;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.mqtt.AbstractBasicMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.AbstractBasicTimedMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.AbstractGroupMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.AbstractMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.AddGroupMemberMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.AddedYouBackMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.AddedYouMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChangeGroupCoverMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChangeGroupNameMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChangeGroupOwnerMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChatMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChatReadyMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ControlMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.DeepLinkMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.DeleteGroupMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.DeliveredMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.EmojiMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.GroupCreationMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.HeartedMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ImageMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ImagePlaceholderMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.JoinedGroupMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.JoinedSchoolMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.LeftGroupMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.LocationMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ManyJoinedJottMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.Parameter;
import com.pelvonix.android.jottmessenger.model.mqtt.Payload;
import com.pelvonix.android.jottmessenger.model.mqtt.ProfileMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ReadMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.RemoveGroupMemberMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.SentMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.StickerImageMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.StoryCommentMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.TypingMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.UnheartedMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.VerificationRequestMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.VerifiedMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.VideoMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.VideoPlaceholderMessage;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.droidparts.util.L;

/**
 * Common place for all topics.
 */
public class MQTTUtil {
    /**
     * Lookup table for getMessageClassByType, where the array index is the incoming type number.
     * Entry order must match the numbering in the trailing comments, because inserting or removing
     * an entry shifts every later type to a different class. The array holds 32 entries, indices 0
     * to 31. Index 20 holds Object.class, and type 21 is resolved before the array is read.
     */
    private static Class[] messageClassByTypeArray = new Class[]{
            ChatMessage.class,//0 - Chat Message
            DeliveredMessage.class,//1 -Delivered Message
            ReadMessage.class,//2 - Read Message
            HeartedMessage.class,//3 - Hearted Message
            UnheartedMessage.class,//4 - Unhearted Message
            TypingMessage.class,//5 - Typing Message
            ImagePlaceholderMessage.class,//6 - Image Placeholder Message
            ImageMessage.class,//7 - Image Message
            VerificationRequestMessage.class,//8 - Verification request message.
            VerifiedMessage.class,//9 - Verified message
            GroupCreationMessage.class,//10 - Group creation message.
            JoinedGroupMessage.class,//11 - Joined Group message.
            LeftGroupMessage.class,//12 - Left Group message.
            JoinedSchoolMessage.class,//13 - Joined School message.
            AddedYouMessage.class,//14 - AddedYouMessage message. 
            AddedYouBackMessage.class,//15 - AddedYouBackMessage
            ManyJoinedJottMessage.class,//16 - ManyJoinedJottMessage
            VideoPlaceholderMessage.class,//17 - Video Placeholder Message
            VideoMessage.class,//18 - Video Message
            StickerImageMessage.class,//19 - Sticker Image Message
            Object.class,
            DeepLinkMessage.class,//21
            AddGroupMemberMessage.class,//22
            RemoveGroupMemberMessage.class,//23
            DeleteGroupMessage.class,//24
            ChangeGroupCoverMessage.class,//25
            ChangeGroupNameMessage.class,//26
            ChangeGroupOwnerMessage.class,//27
            EmojiMessage.class,
            ChatReadyMessage.class,//29//ChatReadyMessage
            LocationMessage.class,//30
            StoryCommentMessage.class//31
    };
    /**
     * Five priority levels as plain ints, rising from 0 (lowest) to 4 (highest).
     */
    public static final int PRIORITY_LOWEST = 0;
    public static final int PRIORITY_LOW = 1;
    public static final int PRIORITY_MEDIUM = 2;
    public static final int PRIORITY_HIGH = 3;
    public static final int PRIORITY_HIGHEST = 4;
    /**
     * Marker passed in the push-token slot. The basic populateMessage overloads do not store their
     * pushToken argument, so there it has no effect. sendChatMessage passes it on to
     * populateMessage(ChatMessage…), which does store it in chatMessage.pushToken.
     */
    private static final String IGNORE = "ignore";
    public static enum Status {INIT, CONNECTING, CONNECTED, ERROR, DISCONNECTED}

    /**
     * getTopicString lower-cases the constant name to form the first path segment, so renaming a
     * constant changes the topic strings that are published.
     */
    public static enum Topic {
        CHAT, GROUP, SCHOOL
    }


    /**
     * Gets topic from the previous string
     *
     * @param topicString is the name of the topic
     * @return topic extrcted out of that string
     */
    public static Topic getTopic(String topicString) {
        // Null or empty input gives null, the same result as an unknown prefix, so callers must
        // handle null in either case.
        if (topicString == null || topicString.length() == 0)
            return null;
        // Matching is by prefix only, checked in this order. "chat/x/y" gives CHAT and "school/5"
        // gives SCHOOL. Any string that merely begins with one of the words, such as "chatroom",
        // matches too, and "profile/m1" falls through to null.
        if (topicString.startsWith("chat")) {
            return Topic.CHAT;
        } else if (topicString.startsWith("school")) {
            return Topic.SCHOOL;
        } else if (topicString.startsWith("group")) {
            return Topic.GROUP;
        }
        return null;
    }

    /**
     * Generates topic string between me and contact
     *
     * @param contactUserId The other user that I am talking to.
     * @return String that is MQTT topic connecting me and my contact
     */
    public static String getChatTopicString(String contactUserId) {
        // groupId stays null when the contact is not in the local user store. String.format then
        // writes the literal "null", so an unknown contact "u7" yields "chat/null/u7".
        String groupId = null;
        // The contact is looked up through the UserManager singleton on each call, and its stored
        // groupId becomes the middle topic segment.
        User contactUser = UserManager.getInstance().selectUserWithId(contactUserId);
        if (contactUser != null) {
            groupId = contactUser.groupId;
        }
        return MQTTUtil.getTopicString(Topic.CHAT, groupId, contactUserId);
    }

    /**
     * Generates topic string for the given topic, group and user.
     *
     * @param groupId Id of group
     * @return String that is MQTT topic.
     */
    public static String getTopicString(Topic topic, String groupId, String userId) {
        // Joins the lower-cased topic name, the group and the user with slashes, so (CHAT, "g1",
        // "u2") gives "chat/g1/u2". A null topic throws NullPointerException, and null ids are
        // printed as "null".
        return String.format("%s/%s/%s", topic.toString()
                .toLowerCase(), groupId, userId);
    }

    /**
     * Two-segment form used for group broadcasts: (GROUP, "g1") gives "group/g1", the form that
     * getRelayId parses back.
     */
    public static String getTopicString(Topic topic, String groupId) {
        return String.format("%s/%s", topic.toString()
                .toLowerCase(), groupId);
    }

    /**
     * Builds "profile/<id>". The notifyProfile methods pass the media owner's id here, so every
     * event about one owner's media shares a single topic.
     */
    public static String getProfileTopicString(String mediaId) {
        return String.format("profile/%s", mediaId);
    }

    /**
     * indicates a user is typing
     *
     * @param topic Topic to send
     */
    public static void sendTyping(String topic, String groupId) {
        // A typing notice carries only a fresh guid, the sender and the group. No text, messageId
        // or timestamp is set.
        TypingMessage typingMessage = new TypingMessage();
        typingMessage.messageGuid = UUID.randomUUID().toString();
        typingMessage.senderUserId = UserPrefs.getInstance().getUser().userId;
        typingMessage.groupId = groupId;
        // Calls the hydra manager directly rather than going through publish. It passes 0 as the
        // third argument, where publish always passes 1, and it passes no SentMessage.
        ManagerFactory.getSharedContext().getHydraManager().publish(topic,
                typingMessage, 0, null);
    }

    /**
     * Creates an instance of ReadMessage that includes groupId, messageGuid, messageId and the sender.
     * Sends publish on the MQTT broker with the topic and message.
     *
     * @param topic
     * @param groupId
     * @param messageGuid
     * @param messageId
     */
    public static void notifyRead(String topic, String groupId, String messageGuid, String messageId) {
        // The receipt is built from the caller's ids, with the current user as reader. publish
        // receives a null SentMessage, so no sent record goes with it.
        MQTTUtil.publish(topic, new ReadMessage(groupId, messageGuid, messageId, UserPrefs.getInstance().getUser().userId), null);
    }

    public static void notifyRead(ChatMessage chatMessage) {
        // The receipt is sent back on the chat topic of the original sender, resolved through
        // getChatTopicString, so it depends on that user's stored groupId.
        String topic = getChatTopicString(chatMessage.senderUserId);
        MQTTUtil.publish(topic, new ReadMessage(chatMessage.groupId, chatMessage.messageGuid, chatMessage.messageId, UserPrefs.getInstance().getUser().userId), null);
    }

    public static void notifyRead(StoryCommentMessage storyCommentMessage) {
        String topic = getChatTopicString(storyCommentMessage.senderUserId);
        MQTTUtil.publish(topic, new ReadMessage(storyCommentMessage.senderUserId, storyCommentMessage.messageGuid, storyCommentMessage.messageId, UserPrefs.getInstance().getUser().userId), null);
    }

    public static void notifyRead(LocationMessage locationMessage) {
        String topic = getChatTopicString(locationMessage.senderUserId);
        MQTTUtil.publish(topic, new ReadMessage(locationMessage.groupId, locationMessage.messageGuid, locationMessage.messageId, UserPrefs.getInstance().getUser().userId), null);
    }

    /**
     * Overload for the stored Message model rather than an MQTT message. It reads the same four
     * fields, so either form of a received message can be acknowledged.
     */
    public static void notifyRead(Message message) {
        String topic = getChatTopicString(message.senderUserId);
        MQTTUtil.publish(topic, new ReadMessage(message.groupId, message.messageGuid, message.messageId, UserPrefs.getInstance().getUser().userId), null);
    }

    public static void notifyRead(ImageMessage imageMessage) {
        String topic = getChatTopicString(imageMessage.senderUserId);
        MQTTUtil.publish(topic, new ReadMessage(imageMessage.groupId, imageMessage.messageGuid, imageMessage.messageId, UserPrefs.getInstance().getUser().userId), null);
    }

    public static void notifyRead(VideoMessage videoMessage) {
        String topic = getChatTopicString(videoMessage.senderUserId);
        MQTTUtil.publish(topic, new ReadMessage(videoMessage.groupId, videoMessage.messageGuid, videoMessage.messageId, UserPrefs.getInstance().getUser().userId), null);
    }

    /**
     * indicates the message was delivered
     *
     * @param chatMessage
     */
    public static void notifyDelivered(ChatMessage chatMessage) {
        // Delivery receipts mirror notifyRead: the same fields, the same reply topic toward the
        // original sender and a null SentMessage. Only the receipt class differs.
        String topic = getChatTopicString(chatMessage.senderUserId);
        MQTTUtil.publish(topic, new DeliveredMessage(chatMessage.groupId, chatMessage.messageGuid, chatMessage.messageId, UserPrefs.getInstance().getUser().userId), null);
    }


    public static void notifyDelivered(StoryCommentMessage storyCommentMessage) {
        String topic = getChatTopicString(storyCommentMessage.senderUserId);
        MQTTUtil.publish(topic, new DeliveredMessage(storyCommentMessage.senderUserId, storyCommentMessage.messageGuid, storyCommentMessage.messageId, UserPrefs.getInstance().getUser().userId), null);
    }

    public static void notifyDelivered(LocationMessage locationMessage) {
        String topic = getChatTopicString(locationMessage.senderUserId);
        MQTTUtil.publish(topic, new DeliveredMessage(locationMessage.groupId, locationMessage.messageGuid, locationMessage.messageId, UserPrefs.getInstance().getUser().userId), null);
    }

    public static void notifyDelivered(ImageMessage imageMessage) {
        String topic = getChatTopicString(imageMessage.senderUserId);
        MQTTUtil.publish(topic, new DeliveredMessage(imageMessage.groupId, imageMessage.messageGuid, imageMessage.messageId, UserPrefs.getInstance().getUser().userId), null);
    }

    public static void notifyDelivered(VideoMessage videoMessage) {
        String topic = getChatTopicString(videoMessage.senderUserId);
        MQTTUtil.publish(topic, new DeliveredMessage(videoMessage.groupId, videoMessage.messageGuid, videoMessage.messageId, UserPrefs.getInstance().getUser().userId), null);
    }

    public static void notifyAddedContact(String contactUserId, boolean isSenderBlocked) {
        AddedYouMessage addedYouMessage = new AddedYouMessage();
        // The text starts with the current user's first name, so a first name of Kim gives "Kim
        // added you to contacts."
        String firstName = UserPrefs.getInstance().getUser().getFirstName();
        String message = firstName
                + " added you to contacts.";
        // Unlike sendAddedYouMessage, the push token comes from the stored user rather than from a
        // parameter.
        populateMessage(addedYouMessage, message, UserPrefs.getInstance().getUser().pushToken, isSenderBlocked);
        String topic = getChatTopicString(contactUserId);
        MQTTUtil.publish(topic, addedYouMessage, null);
    }

    /**
     * Shared builder for the four profile events. It fills the media id, the sender and a fresh
     * guid but leaves type unset, so each caller must assign type before publishing.
     */
    private static ProfileMessage populateMessage(ProfileMedia profileMedia) {
        String senderName = UserPrefs.getInstance().getUser().getFirstName();
        String senderId = UserPrefs.getInstance().getUserId();
        ProfileMessage message = new ProfileMessage();
        message.mediaId = profileMedia.mediaId;
        message.senderName = senderName;
        message.senderUserId = senderId;
        message.messageGuid = UUID.randomUUID().toString();

        return message;
    }

    public static void notifyProfileHeart(ProfileMedia profileMedia) {
        ProfileMessage message = populateMessage(profileMedia);
        // The type value is the only field that sets this event apart from the other three profile
        // notifications built by the same helper.
        message.type = 2;
        // Addressed to the owner's profile topic, not to the media id, so the owner receives
        // events for all of their media on one topic.
        String topic = getProfileTopicString(profileMedia.ownerId);
        MQTTUtil.publish(topic, message, null);
    }

    public static void notifyProfileUnHeart(ProfileMedia profileMedia) {
        ProfileMessage message = populateMessage(profileMedia);
        message.type = 3;
        String topic = getProfileTopicString(profileMedia.ownerId);
        MQTTUtil.publish(topic, message, null);
    }

    public static void notifyProfileView(ProfileMedia profileMedia) {
        ProfileMessage message = populateMessage(profileMedia);
        message.type = 1;
        String topic = getProfileTopicString(profileMedia.ownerId);
        MQTTUtil.publish(topic, message, null);
    }

    public static void notifyProfileScreenShot(ProfileMedia profileMedia) {
        ProfileMessage message = populateMessage(profileMedia);
        message.type = 4;
        String topic = getProfileTopicString(profileMedia.ownerId);
        MQTTUtil.publish(topic, message, null);
    }

    /**
     * Send a "user blocked" message when blocking,
     * and "user unblocked" when unblocking.
     *
     * @param contactId - the user blocked or unblocked.
     * @param blocked   - whether to block contact or unblock contact.
     */
    public static void notifyBlocked(String contactId, boolean blocked) {
        // A control message carries its instruction in a Payload rather than in a text field.
        ControlMessage controlMessage = new ControlMessage();
        String userId = UserPrefs.getInstance().getUser().userId;
        controlMessage.senderUserId = userId;

        // Payload and Parameter are created here because the fields below are written through
        // them.
        controlMessage.payload = new Payload();
        controlMessage.payload.parameter = new Parameter();
        // The session token from UserPrefs travels inside the payload.
        controlMessage.payload.token = UserPrefs.getInstance().getToken();

        // Exactly one of blockedBy or unblockedBy is set, in both cases to the current user's id,
        // and the payload type string names the action.
        if (blocked) {
            controlMessage.payload.type = "user blocked";
            controlMessage.payload.parameter.blockedBy = userId;


        } else {
            controlMessage.payload.type = "user unblocked";
            controlMessage.payload.parameter.unblockedBy = userId;

        }
        // Sent on the one-to-one chat topic with the contact.
        String topic = getChatTopicString(contactId);
        MQTTUtil.publish(topic, controlMessage, null);
    }

    public static void notifyLeftGroup(String groupId, String relayId) {
        // Group notices go through publishGroupMessage, which fills in ids and time and publishes
        // on group/<groupId> with a SentMessage.
        LeftGroupMessage leftGroupMessage = new LeftGroupMessage();
        String message = "You left the group.";
        String senderId = UserPrefs.getInstance().getUser().userId;
        String senderName = UserPrefs.getInstance().getUser().getFirstName();

        publishGroupMessage(leftGroupMessage,
                message,
                groupId,
                relayId,
                senderId,
                senderName);
    }

    /**
     * Returns the published message so the caller can keep its guid and messageId. The text comes
     * from getAddGroupMessage, for example "Added Ann, Bo and Cy". groupId is passed in both the
     * group and the relay position.
     */
    public static AddGroupMemberMessage notifyAddGroup(String groupId, ArrayList<User> members) {
        AddGroupMemberMessage addGroupMessage = new AddGroupMemberMessage();
        String message = getAddGroupMessage(members, false);
        String senderId = UserPrefs.getInstance().getUser().userId;
        String senderName = UserPrefs.getInstance().getUser().getFirstName();
        publishGroupMessage(addGroupMessage,
                message,
                groupId,
                groupId,
                senderId,
                senderName);
        return addGroupMessage;
    }

    public static ChangeGroupOwnerMessage notifyChangeOwnerGroup(String groupId, String newOwnerId, String newOwnerName) {
        ChangeGroupOwnerMessage changeAdminMessage = new ChangeGroupOwnerMessage();
        String message = "Made " + newOwnerName + " the new owner of the group";
        String senderName = UserPrefs.getInstance().getUser().getFirstName();
        // uid carries the new owner's id, while the text names the owner by the display name
        // supplied by the caller.
        changeAdminMessage.uid = newOwnerId;
        publishGroupMessage(changeAdminMessage,
                message,
                groupId,
                groupId,
                UserPrefs.getInstance().getUser().userId,
                senderName);
        return changeAdminMessage;
    }

    public static void notifyYouJoinedGroup(String groupId, String relayId) {
        JoinedGroupMessage joinedGroupMessage = new JoinedGroupMessage();
        String senderId = UserPrefs.getInstance().getUser().userId;
        String senderName = UserPrefs.getInstance().getUser().getFirstName();
        // uid is the current user's own id here. notifySomeoneJoinedGroup instead puts the joined
        // user's id in both uid and contactUserId.
        joinedGroupMessage.uid = senderId;
        String message = "You joined the group.";
        publishGroupMessage(joinedGroupMessage,
                message,
                groupId,
                relayId,
                senderId,
                senderName);
    }

    public static void notifySomeoneJoinedGroup(String groupId, String relayId, User joinedUser) {
        JoinedGroupMessage joinedGroupMessage = new JoinedGroupMessage();
        joinedGroupMessage.uid = joinedUser.userId;
        joinedGroupMessage.contactUserId = joinedUser.userId;
        // Uses the joined user's full name field, whereas the group-creation text uses only the
        // first word of each name.
        String message = "You added " + joinedUser.name + " to the group.";
        publishGroupMessage(joinedGroupMessage,
                message,
                groupId,
                relayId,
                UserPrefs.getInstance().getUser().userId,
                UserPrefs.getInstance().getUser().getFirstName());
    }

    public static void notifyGroupCreation(String groupId, String relayId, List<User> users) {
        GroupCreationMessage groupCreationMessage = new GroupCreationMessage();
        String senderName = UserPrefs.getInstance().getUser().getFirstName();
        String message;
        String sendId = UserPrefs.getInstance().getUser().userId;
        // Precondition: the group must already be held by GroupManager, because its name is read
        // through getGroup(groupId), here and again on the next branch.
        if((TextUtil.isEmptyOrNull(GroupManager.getInstance().getGroup(groupId).name))){
            // A null or empty group name gives "Kim created a new group with ...". Otherwise the
            // name is quoted, as in "Kim created the group "Study" with ...".
            message = getGroupMessageFromUserList(senderName + " created a new group with", users);
        }else{
            message = getGroupMessageFromUserList(senderName + " created the group "
                    +"\""+ GroupManager.getInstance().getGroup(groupId).name+"\""
                    + " with", users);
        }

        publishGroupMessage(groupCreationMessage,
                message,
                groupId,
                relayId,
                sendId,
                senderName);
    }

    private static void publishGroupMessage(AbstractGroupMessage abstractGroupMessage,
                                            String message,
                                            String groupId,
                                            String relayId,
                                            String senderUserId,
                                            String senderName) {

        // Population must run first, because the SentMessage below copies the guid and messageId
        // that it assigns.
        populateMessage(abstractGroupMessage,
                groupId,
                message,
                senderUserId,
                senderName);

        // The topic is group/<groupId>, built in the two-segment form.
        String topic = getTopicString(Topic.GROUP,
                groupId);

        // Pairs the group, guid, messageId and current user with the message so that publish can
        // hand both to the hydra manager.
        SentMessage sentMessage = new SentMessage(groupId, abstractGroupMessage.messageGuid, abstractGroupMessage.messageId, UserPrefs.getInstance().getUser().userId);
        MQTTUtil.publish(topic,
                abstractGroupMessage,
                sentMessage);
    }

    /**
     * An empty list reaches users.get(0) and throws IndexOutOfBoundsException, so callers must
     * pass at least one user.
     */
    public static String getAddGroupMessage(List<User> users, boolean sendToMyself) {
        StringBuilder sb = new StringBuilder();
        sb.append("Added");
        // Trace with names Ann, Bo and Cy: the loop appends " Ann, Bo,", the trailing comma is
        // removed, and " and Cy" is added, giving "Added Ann, Bo and Cy". A single user gives
        // "Added Ann".
        if(users.size() > 1) {
            for (int i = 0; i < users.size() - 1; i++) {
                sb.append(" ");
                sb.append(users.get(i).name);
                sb.append(",");
            }

            // Drops the comma after the second-to-last name so that the final name can be joined
            // with " and ".
            sb.deleteCharAt(sb.length() - 1);
            // A null or empty last name leaves the text ending at the second-to-last name, with no
            // trailing "and".
            if (!TextUtil.isEmptyOrNull(users.get(users.size() - 1).name)) {
                sb.append(" and ");
                sb.append(users.get(users.size() - 1).name);
            }
        }else{
            sb.append(" ");
            sb.append(users.get(0).name);
        }
        Log.d("gggg", "getAddGroupMessage(List<User> users) result:" + sb.toString());
        return sb.toString();
    }

    /**
     * Builds the creation text from the first word of each name, appended after the prefix the
     * caller supplies.
     */
    private static String getGroupMessageFromUserList(String prefixedSenderName, List<User> users) {
        for(User user : users){
            Log.d("kkkz", "user:"+user.name);
        }

        String message = "";
        // A null or empty list returns "", so the creation message would carry empty text.
        if (users == null || users.size() == 0) {
            return message;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(prefixedSenderName);
        // Trace with "Ann Lee", "Bo Park" and "Cy Ng" under the prefix "Kim created a new group
        // with": the loop runs once and adds " Ann,", the comma is removed, and " and Bo" follows,
        // giving "Kim created a new group with Ann and Bo". Both the loop and the join stop at
        // index size-2.
        if(users.size() > 2) {
            for (int i = 0; i < users.size() - 2; i++) {
                sb.append(" ");
                // split(" ")[0] keeps the text before the first space, and a name with no space is
                // used whole. A null name throws NullPointerException.
                sb.append(users.get(i).name.split(" ")[0]);
                sb.append(",");
            }

            sb.deleteCharAt(sb.length() - 1);
            if (!TextUtil.isEmptyOrNull(users.get(users.size() - 2).name)) {
                sb.append(" and ");
                sb.append(users.get(users.size() - 2).name.split(" ")[0]);//first name
            }
        }else{
            // With one or two users, only the first user's first word is appended, so "Ann Lee"
            // and "Bo Park" give "... with Ann".
            sb.append(" ");
            sb.append(users.get(0).name.split(" ")[0]);//first name
        }
        message = sb.toString();

        return message;
    }

    public static VideoPlaceholderMessage sendVideoPlaceHolderMessage(String topic, String message, String pushToken, String groupId, boolean isSenderBlocked, int timerCount, String dcid) {
        // Sent ahead of the video itself. It carries text, sender and ids from populateMessage,
        // plus topic, group, timer and an optional dcid.
        VideoPlaceholderMessage videoPlaceholderMessage = new VideoPlaceholderMessage();
        populateMessage(videoPlaceholderMessage, message, IGNORE, isSenderBlocked);

        videoPlaceholderMessage.topic = topic;
        videoPlaceholderMessage.groupId = groupId;
        // timerCount is stored unchanged as expiry.
        videoPlaceholderMessage.expiry = timerCount;
        // dcid is attached only when it is non-empty and not "0", so null, "" and "0" all leave
        // the field unset. TextUtils.isEmpty returns true for null, so equals is never called on
        // null.
        if (!TextUtils.isEmpty(dcid) && !dcid.equals("0")) {
            videoPlaceholderMessage.dcid = dcid;
        }
        // Published with no SentMessage, unlike the full media messages further down.
        MQTTUtil.publish(topic, videoPlaceholderMessage, null);
        return videoPlaceholderMessage;

    }

    public static ImagePlaceholderMessage sendImagePlaceHolderMessage(String topic, String message, String pushToken, String groupId, boolean isSenderBlocked, int timerCount, String dcid) {
        ImagePlaceholderMessage imagePlaceholderMessage = new ImagePlaceholderMessage();
        populateMessage(imagePlaceholderMessage, message, IGNORE, isSenderBlocked);
        // Unlike the video placeholder, the image placeholder stores the caller's push token.
        imagePlaceholderMessage.pushToken = pushToken;
        imagePlaceholderMessage.topic = topic;
        imagePlaceholderMessage.groupId = groupId;
        imagePlaceholderMessage.expiry = timerCount;
        if (!TextUtils.isEmpty(dcid) && !dcid.equals("0")) {
            imagePlaceholderMessage.dcid = dcid;
        }
        MQTTUtil.publish(topic, imagePlaceholderMessage, null);

        return imagePlaceholderMessage;

    }

    public static ImageMessage sendImageMessage(String topic, String messageGuid, String pictureURL, int imageWidth, int imageHeight, String pushToken, String groupId, boolean isSenderBlocked) {
        ImageMessage message = new ImageMessage();
        String firstName = UserPrefs.getInstance().getUser().getFirstName();

        // The push text starts with the sender's first name, as in "Kim sent a photo."
        populateMessage(message, firstName + " sent a photo." , pushToken, isSenderBlocked);

        message.url = pictureURL;//The link that is shown on MQTT
        message.imageWidth = imageWidth;
        message.imageHeight = imageHeight;
        // Overwrites the random guid from populateMessage with the caller's guid. This must happen
        // before the SentMessage is built below, or the sent record would carry the discarded
        // guid.
        message.messageGuid = messageGuid;
        message.topic = topic;
        message.groupId = groupId;

        // Captures the final groupId, guid and messageId for the sent record.
        SentMessage sentMessage = new SentMessage(message.groupId, message.messageGuid, message.messageId, UserPrefs.getInstance().getUser().userId);
        MQTTUtil.publish(topic, message, sentMessage);

        return message;

    }

    public static StickerImageMessage sendStickerImageMessage(String topic, String packId, String stickerId, int imageWidth, int imageHeight, String pushToken, String groupId, boolean isSenderBlocked, String dcid) {
        StickerImageMessage stickerImageMessage = new StickerImageMessage();
        String firstName = UserPrefs.getInstance().getUser().getFirstName();
        // This overload keeps the random guid from populateMessage and can attach a dcid. The
        // overload below takes a guid from the caller but no dcid.
        populateMessage(stickerImageMessage, firstName + " sent a sticker." , IGNORE, isSenderBlocked);
        stickerImageMessage.pushToken = pushToken;
        stickerImageMessage.topic = topic;
        stickerImageMessage.groupId = groupId;
        // url depends only on stickerId, with ".png" appended and the result passed through
        // JLHost.url; packId is stored separately and is not part of the url.
        stickerImageMessage.url = JLHost.url("https://stickers.example/s/" + stickerId + ".png");//The link that is shown on MQTT
        stickerImageMessage.imageHeight = imageHeight;
        stickerImageMessage.imageWidth = imageWidth;
        stickerImageMessage.packId = packId;
        stickerImageMessage.stickerId = stickerId;
        if (!TextUtils.isEmpty(dcid) && !dcid.equals("0")) {
            stickerImageMessage.dcid = dcid;
        }
        SentMessage sentMessage = new SentMessage(stickerImageMessage.groupId, stickerImageMessage.messageGuid, stickerImageMessage.messageId, UserPrefs.getInstance().getUser().userId);
        MQTTUtil.publish(topic, stickerImageMessage, sentMessage);

        return stickerImageMessage;

    }

    public static StickerImageMessage sendStickerImageMessage(String messageGuid, String topic, String packId, String stickerId, int imageWidth, int imageHeight, String pushToken, String groupId, boolean isSenderBlocked) {
        StickerImageMessage stickerImageMessage = new StickerImageMessage();
        String firstName = UserPrefs.getInstance().getUser().getFirstName();
        populateMessage(stickerImageMessage, firstName + " sent a sticker." , IGNORE, isSenderBlocked);
        stickerImageMessage.pushToken = pushToken;
        stickerImageMessage.topic = topic;
        stickerImageMessage.groupId = groupId;
        stickerImageMessage.url = JLHost.url("https://stickers.example/s/" + stickerId + ".png");//The link that is shown on MQTT
        stickerImageMessage.imageHeight = imageHeight;
        stickerImageMessage.imageWidth = imageWidth;
        stickerImageMessage.packId = packId;
        stickerImageMessage.stickerId = stickerId;
        // The caller's guid is set before the SentMessage copies it, so both objects carry the
        // same guid.
        stickerImageMessage.messageGuid = messageGuid;
        SentMessage sentMessage = new SentMessage(stickerImageMessage.groupId, stickerImageMessage.messageGuid, stickerImageMessage.messageId, UserPrefs.getInstance().getUser().userId);
        MQTTUtil.publish(topic, stickerImageMessage, sentMessage);

        return stickerImageMessage;

    }

    public static ImageMessage sendTimedImageMessage(String topic, String messageGuid, String pictureURL, int imageWidth, int imageHeight, int expiry, String pushToken, String groupId, boolean isSenderBlocked, String dcid) {
        ImageMessage imageMessage = new ImageMessage();
        String firstName = UserPrefs.getInstance().getUser().getFirstName();

        // Same shape as sendImageMessage, plus an expiry and an optional dcid, and "timed photo"
        // in the text.
        populateMessage(imageMessage, firstName + " sent a timed photo.", pushToken, isSenderBlocked);

        imageMessage.url = pictureURL;//The link that is shown on MQTT
        imageMessage.imageWidth = imageWidth;
        imageMessage.imageHeight = imageHeight;
        imageMessage.messageGuid = messageGuid;
        imageMessage.topic = topic;
        imageMessage.groupId = groupId;

        // expiry is copied as given, including 0, whereas populateMessage(ChatMessage…) leaves
        // expiry null for 0.
        imageMessage.expiry = expiry;
        if (!TextUtils.isEmpty(dcid) && !dcid.equals("0")) {
            imageMessage.dcid = dcid;
        }
        SentMessage sentMessage = new SentMessage(imageMessage.groupId, imageMessage.messageGuid, imageMessage.messageId, UserPrefs.getInstance().getUser().userId);
        MQTTUtil.publish(topic, imageMessage, sentMessage);

        return imageMessage;

    }

    public static VideoMessage sendTimedVideoMessage(String topic, String messageGuid, String videoURL, int imageWidth, int imageHeight, int expiry, String pushToken, String groupId, boolean isSenderBlocked, String dcid) {
        Log.d("MQTTUtil", "sendTimedVideoMessage");
        VideoMessage videoMessage = new VideoMessage();
        String firstName = UserPrefs.getInstance().getUser().getFirstName();

        populateMessage(videoMessage, firstName + " sent a timed video.", pushToken, isSenderBlocked);

        videoMessage.url = videoURL;//The link that is shown on MQTT
        videoMessage.messageGuid = messageGuid;
        videoMessage.topic = topic;
        videoMessage.groupId = groupId;
        videoMessage.expiry = expiry;
        if (!TextUtils.isEmpty(dcid) && !dcid.equals("0")) {
            videoMessage.dcid = dcid;
        }
        // Built after the guid is overwritten, so the sent record matches the published video.
        SentMessage sentMessage = new SentMessage(videoMessage.groupId, videoMessage.messageGuid, videoMessage.messageId, UserPrefs.getInstance().getUser().userId);

        MQTTUtil.publish(topic, videoMessage, sentMessage);

        return videoMessage;

    }

    public static ChatMessage sendChatMessage(String topic, String message, int expiry, String pushToken, String groupId, boolean isSenderBlocked, String dcid) {
        Log.d("groupChatReady","send Chat Message with dcid:"+dcid);
        ChatMessage chatMessage = new ChatMessage();
        // IGNORE is passed in the push-token slot, so chatMessage.pushToken is set to "ignore".
        // Topic, group and expiry are filled by the same call.
        populateMessage(chatMessage,
                topic,
                message,
                expiry,
                IGNORE,
                groupId,
                isSenderBlocked);
        // Built before dcid is set. It copies only group, guid, messageId and user, so this order
        // does not change the sent record.
        SentMessage sentMessage = new SentMessage(chatMessage.groupId, chatMessage.messageGuid, chatMessage.messageId, UserPrefs.getInstance().getUser().userId);

        if (!TextUtils.isEmpty(dcid) && !dcid.equals("0")) {
            chatMessage.dcid = dcid;
        }
        MQTTUtil.publish(topic, chatMessage, sentMessage);
        return chatMessage;
    }

    public static ChatMessage sendChatMessage(String messageGuid, String topic, String message, int expiry, String pushToken, String groupId, boolean isSenderBlocked) {
        ChatMessage chatMessage = new ChatMessage();
        populateMessage(chatMessage,
                topic,
                message,
                expiry,
                IGNORE,
                groupId,
                isSenderBlocked);
        // The caller's guid replaces the generated one before the SentMessage copies it. This
        // overload sets no dcid.
        chatMessage.messageGuid = messageGuid;
        SentMessage sentMessage = new SentMessage(chatMessage.groupId, chatMessage.messageGuid, chatMessage.messageId, UserPrefs.getInstance().getUser().userId);
        MQTTUtil.publish(topic, chatMessage, sentMessage);
        return chatMessage;
    }

    public static void populateMessage(ChatMessage chatMessage, String topic, String message, int expiry, String pushToken, String groupId, boolean isSenderBlocked) {
        // The basic populate receives IGNORE, and the real pushToken argument is stored on the
        // next line instead.
        populateMessage(chatMessage, message, IGNORE, isSenderBlocked);

        chatMessage.pushToken = pushToken;
        chatMessage.topic = topic;
        chatMessage.groupId = groupId;
        // expiry starts as null and stays null for 0, while any other value, positive or negative,
        // is stored. So 0 gives null, 30 gives 30 and -1 gives -1.
        chatMessage.expiry = null;

        if(expiry > 0 || expiry < 0) {
            chatMessage.expiry = expiry;
        }
    }

    public static void sendHeartedMessage(String topic, String groupId, String contactUserId, String message, String messageGuid, String pushToken, boolean isSenderBlocked, String dcid) {
        HeartedMessage heartedMessage = new HeartedMessage();
        populateMessage(heartedMessage, message, pushToken, isSenderBlocked);
        // The guid from populateMessage is replaced by the caller's messageGuid. contactUserId and
        // the optional dcid are added before publishing with no SentMessage.
        heartedMessage.messageGuid = messageGuid;
        heartedMessage.groupId = groupId;
        heartedMessage.contactUserId = contactUserId;
        if (!TextUtils.isEmpty(dcid) && !dcid.equals("0")) {
            heartedMessage.dcid = dcid;
        }
        MQTTUtil.publish(topic, heartedMessage, null);
    }

    public static void sendUnheartedMessage(String topic, String groupId, String messageGuid, String dcid) {
        // Built in one constructor call, with the current GMT millisecond value passed as a string
        // in the third argument and the current user as sender.
        UnheartedMessage unheartedMessage =
                new UnheartedMessage(groupId, messageGuid,
                        String.valueOf(TimeUtil.getCurrentGMTTime()), UserPrefs.getInstance().getUser().userId);
        if (!TextUtils.isEmpty(dcid) && !dcid.equals("0")) {
            unheartedMessage.dcid = dcid;
        }
        MQTTUtil.publish(topic, unheartedMessage, null);
    }

    /* For publishing group version of messages */
    private static void populateMessage(AbstractGroupMessage groupMessage,
                                        String groupId,
                                        String message,
                                        String senderId,
                                        String senderName) {
        // One time reading feeds both fields. 123456789 ms gives timestamp 123456.789 seconds and
        // messageId "123456789".
        long timeInMillis = TimeUtil.getCurrentGMTTime();
        groupMessage.groupId = groupId;
        groupMessage.message = message;
        groupMessage.senderUserId = senderId;
        groupMessage.senderName = senderName;
        groupMessage.timestamp = timeInMillis / (double) 1000;
        groupMessage.messageId = String.valueOf(timeInMillis);
        // Every group message gets a new random guid, and callers that need it read it from the
        // message object afterward.
        groupMessage.messageGuid = UUID.randomUUID().toString();
    }

    /**
     * Populates a given message with the text, the current user as sender,
     * a time based messageId and a new messageGuid.
     * The push token is not set on the message.
     *
     * @param message
     * @param messageText
     * @param pushToken
     */
    public static void populateMessage(AbstractBasicMessage message,
                                       String messageText,
                                       String pushToken,
                                       boolean isSenderBlocked) {
        // messageId is the current GMT milliseconds as a string. Two messages built in the same
        // millisecond share a messageId but still get distinct random guids.
        long timeInMillis = TimeUtil.getCurrentGMTTime();
        message.message = messageText;
        message.senderUserId = UserPrefs.getInstance().getUser().userId;
        message.senderName = UserPrefs.getInstance().getUser().getFirstName();

        message.messageId = String.valueOf(timeInMillis);
        message.messageGuid = UUID.randomUUID().toString();
        // isSenderBlocked is copied as given. messageText is stored as passed, even when null.
        message.isSenderBlocked = isSenderBlocked;
    }

    public static void populateMessage(AbstractBasicTimedMessage timedMessage,
                                       String messageText,
                                       String pushToken,
                                       boolean isSenderBlocked) {
        // The time is read first, and the basic populate then reads its own. messageId is
        // overwritten with this first reading so that it agrees with timestamp: 123456789 ms gives
        // messageId "123456789" and timestamp 123456.789.
        long timeInMillis = TimeUtil.getCurrentGMTTime();
        populateMessage((AbstractBasicMessage) timedMessage, messageText, pushToken, isSenderBlocked);
        timedMessage.timestamp = timeInMillis / (double) 1000;
        timedMessage.messageId = String.valueOf(timeInMillis);

    }

    public static void notifyVerified(String contactUserId, boolean isSenderBlocked) {
        VerifiedMessage verifiedMessage = new VerifiedMessage();
        String firstName = UserPrefs.getInstance().getUser().getFirstName();
        // The text is the first name plus " verified you.", and the push token is taken from the
        // stored user.
        populateMessage(verifiedMessage, firstName + " verified you.", UserPrefs.getInstance().getUser().pushToken, isSenderBlocked);
        String topic = getChatTopicString(contactUserId);
        MQTTUtil.publish(topic, verifiedMessage, null);
    }

    /**
     * Send a verification request
     *
     * @param contactUserId
     */
    public static void sendVerificationRequest(String contactUserId, String schoolName, String pushToken, boolean isSenderBlocked) {
        L.d("sendVerificationRequest");
        VerificationRequestMessage verificationRequestMessage = new VerificationRequestMessage();
        // The text embeds the school name, and a null schoolName prints as "null". The message is
        // sent on the chat topic with the contact.
        populateMessage(verificationRequestMessage, "Can you verify that I go to " + schoolName + "?", pushToken, isSenderBlocked);
        String topic = getChatTopicString(contactUserId);
        MQTTUtil.publish(topic, verificationRequestMessage, null);
    }

    public static void sendAddedYouMessage(String contactUserId, String pushToken, boolean isSenderBlocked) {
        AddedYouMessage addedYouMessage = new AddedYouMessage();
        // Uses the user's name field rather than getFirstName, unlike notifyAddedContact.
        populateMessage(addedYouMessage, UserPrefs.getInstance().getUser().name + " added you to contacts! Say Hi.", pushToken, isSenderBlocked);
        String topic = getChatTopicString(contactUserId);
        MQTTUtil.publish(topic, addedYouMessage, null);
    }

    /**
     * Central publish path. Every sender in this class except sendTyping goes through it. It
     * always passes 1 as the third argument to the hydra manager, along with the optional
     * SentMessage.
     */
    public static void publish(String topic, AbstractMessage message, SentMessage sentMessage) {
        ManagerFactory.getSharedContext().getHydraManager().publish(topic, message, 1, sentMessage);
    }
    /**
     * Type 0 gives true, 1 through 6 give false, 7 and above give true, and negatives, including
     * -1, give false. The initial true is always overwritten by one of the branches.
     */
    public static boolean shouldCheckForDuplicates(int messageType) {
        boolean checkForDuplicates = true;
        if (messageType == 0) {
            checkForDuplicates = true;
        } else if (messageType > 6) {
            checkForDuplicates = true;
        } else {
            checkForDuplicates = false;
        }
        return checkForDuplicates;
    }
    /**
     * ChatMessage is the fallback. 21 gives DeepLinkMessage, -1 gives ControlMessage, 0 to 31 read
     * the array, with 20 giving Object.class, and values such as 32 or -2 give ChatMessage.
     */
    public static Class getMessageClassByType(int messageType) {
        Class clazz = ChatMessage.class;
        if (messageType == 21) {
            clazz = DeepLinkMessage.class;
        }  else if (messageType < messageClassByTypeArray.length && messageType >= -1) {
            if (messageType == -1) {
                clazz = ControlMessage.class;
            } else {
                clazz = messageClassByTypeArray[messageType];
            }
        }
        return clazz;
    }

    /**
     * Only "group/" topics yield a value. Null and other topics give null.
     */
    public static String getRelayId(String topic){
        String relayId = null;
        if(topic != null){
            if(topic.startsWith("group/")){
                // Index 5 is the slash after "group", so lastIndexOf greater than 5 means there is
                // another slash. "group/g1/u2" gives "g1", "group/g1" gives "g1", and
                // "group/g1/u2/x" gives "g1/u2".
                relayId = topic.lastIndexOf('/') > 5 ? topic.substring(6, topic.lastIndexOf('/')) : topic.substring(6);
            }
        }
        return relayId;
    }
}
