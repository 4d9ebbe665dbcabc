/*
 * Persists one chat message as a row of the message table through droidparts column annotations,
 * and builds such rows from the incoming MQTT payload classes or from local events. Most payload
 * constructors delegate to one of two base constructors, one for one-to-one timed messages and one
 * for group messages. These copy guid, text, sender and times and start the status at PENDING, and
 * the type-specific constructor then adds its own columns and the type code from getType. The chat
 * identity is derived rather than stored: getChatId returns the group id for group messages and
 * otherwise the other party's user id. Fields without a Column annotation are in-memory state and
 * are not written to the table.
 */
package com.pelvonix.android.jottmessenger.model;

import android.content.Context;
import android.text.TextUtils;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.db.ChatManager;
import com.pelvonix.android.jottmessenger.model.mqtt.AbstractBasicTimedMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.AbstractGroupMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.AddedYouMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChatMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.DeepLinkMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.GroupCreationMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ImageMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ImagePlaceholderMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.JoinedGroupMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.JoinedSchoolMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.LocationMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.StickerImageMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.StoryCommentMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.TypingMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.VerificationRequestMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.VerifiedMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.VideoMessage;
import com.pelvonix.android.jottmessenger.mqtt.MQTTUtil;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;

import java.io.File;
import java.io.Serializable;
import java.util.UUID;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;
import org.droidparts.util.Strings;

@Table(name = "message")
public class Message extends Entity implements Serializable {

    /**
     * Taken from the payload when it has one, otherwise the current GMT time written as a decimal
     * string.
     */
    @Column(name = "message_id", nullable = true)
    public String messageId;

    @Column(name = "sender_user_id")
    public String senderUserId;

    @Column(name = "receiver_user_id", nullable = true)
    public String receiverUserId;

    /**
     * Copied from the payload, or a random UUID string for messages created locally.
     */
    @Column(name = "message_guid")
    public String messageGuid;

    /**
     * Locally created group messages take this from the Group, school-join messages from the topic
     * via MQTTUtil, and getAutoLeftGroup looks it up from the chat id.
     */
    @Column(name = "relay_id", nullable = true)
    public String relayId;

    @Column(name = "group_id", nullable = true)
    public String groupId;

    @Column(name = "text")
    public String text;

    @Column(name = "is_hearted")
    public boolean isHearted;

    @Column(name = "sent_message_time")
    public long sentTime;

    @Column(name = "received_message_time")
    public long receivedTime;

    @Column(name = "seen")
    public boolean seen;

    /**
     * Holds a Status ordinal, so the order of the Status constants is part of the stored data.
     */
    @Column(name = "message_status")
    public int messageStatus;

    /**
     * No constructor sets this, so it stays 0 there; only getAutoLeftGroup fills it, through
     * ChatManager.
     */
    @Column(name = "message_chat_id")
    public long messageChatId;

    @Column(name = "image", nullable = true)
    public String image;

    @Column(name = "image_width", nullable = true)
    public int imageWidth;

    @Column(name = "image_height", nullable = true)
    public int imageHeight;

    @Column(name = "user_id", nullable = true)
    public String userId;

    @Column(name = "school_id", nullable = true)
    public String schoolId;

    /**
     * Besides links, this column also carries the story type for story-comment messages.
     */
    @Column(name = "link", nullable = true)
    public String link;

    /**
     * Type code from the payload's getType, or a fixed number (10 or 12) for the messages built
     * locally here.
     */
    @Column(name = "type")
    public int type;

    /**
     * Stays 0 unless the payload carries an expiry; the chat, location, image and video
     * constructors copy it only when it is non-null.
     */
    @Column(name = "expiry")
    public int expiry;

    @Column(name = "is_verified")
    public boolean isVerified;

    /**
     * Together with stickerId, locates the sticker image through getStickerFilePath.
     */
    @Column(name = "pack_id", nullable = true)
    public String packId;

    @Column(name = "sticker_id", nullable = true)
    public String stickerId;

    //non-db columns
    public boolean downloadingVideo = false;

    public School school;
    public User addedUser;
    public boolean hideVerifyButtons;
    public boolean animate;

    /**
     * Set to the current user only by Message(Group) and getAutoLeftGroup; the payload
     * constructors leave it null.
     */
    public User user;
    public int heartCount;
    public boolean iHearted;
    public int timerCount;

    /**
     * Returns the group id for group messages. Otherwise it compares the sender with the stored
     * current user's id exactly, case included, and returns the other side. Example: sender A and
     * receiver B give B when the current user is A, and A when the current user is B.
     */
    public String getChatId() {
        if (Strings.isEmpty(groupId)) {
            if (senderUserId.equals(UserPrefs.getInstance().getUser().userId)) {
                return receiverUserId;
            } else {
                return senderUserId;
            }
        } else {
            return groupId;
        }
    }

    /**
     * Same rule as the no-argument version, but it takes the caller's id and matches it through
     * isMine, which ignores case, so ab and AB count as the same user here.
     */
    public String getChatId(String myUuid) {
        if (Strings.isEmpty(groupId)) {
            if (isMine(myUuid)) {
                return receiverUserId;
            } else {
                return senderUserId;
            }
        } else {
            return groupId;
        }
    }

    /**
     * Returns null unless both packId and stickerId are set. Otherwise it joins UNZIPPED_LOCATION,
     * packId and stickerId plus .png with the platform separator, so pack p1 and sticker s2 give
     * UNZIPPED_LOCATION/p1/s2.png.
     */
    public String getStickerFilePath() {
        if (Strings.isEmpty(packId) || Strings.isEmpty(stickerId)) {
            return null;
        } else {
            return StickerPack.UNZIPPED_LOCATION + File.separator + packId + File.separator + stickerId + ".png";
        }
    }


    /**
     * Stored by ordinal, so SENT is 0 and PENDING is 3; inserting or reordering constants changes
     * the meaning of rows already saved.
     */
    public enum Status {
        SENT, DELIVERED, READ, PENDING, CANCEL, COMPRESSED, COMPRESSING;
    }

    /**
     * Leaves every field at its default; getAutoLeftGroup uses it and then fills the fields
     * itself.
     */
    public Message() {
    }

    /**
     * New group message sent by user locally. Introduction to group.
     */
    public Message(Group group) {
        // One timestamp feeds messageId, sentTime and receivedTime, so all three agree for this
        // locally created message.
        long timestamp = TimeUtil.getCurrentGMTTime();
        this.messageId = String.valueOf(timestamp);
        this.senderUserId = UserPrefs.getInstance().getUser().userId;
        this.messageGuid = UUID.randomUUID().toString();
        this.sentTime = timestamp;
        this.receivedTime = timestamp;
        this.groupId = group.groupId;
        this.relayId = group.relayId;
        this.type = 10;
        this.user = UserPrefs.getInstance().getUser();
        // Marked seen because the current user is the sender, with PENDING as its starting status.
        this.seen = true;
        this.messageStatus = Status.PENDING.ordinal();
    }

    public Message(AbstractBasicTimedMessage msg) {
        this.messageGuid = msg.messageGuid;
        // When the payload id is null or empty (TextUtils.isEmpty covers both), the current time
        // becomes the id.
        if (TextUtils.isEmpty(msg.messageId)) {
            long timestamp = TimeUtil.getCurrentGMTTime();
            this.messageId = String.valueOf(timestamp);
        } else {
            this.messageId = msg.messageId;
        }
        this.text = msg.message;
        // Multiplies the payload timestamp by 1000 before the long cast, which drops any remaining
        // fraction; for example 12.3456 becomes 12345.
        this.sentTime = (long) (msg.timestamp * 1000);
        // receivedTime is the local arrival time, independent of the sender's clock.
        this.receivedTime = TimeUtil.getCurrentGMTTime();
        this.senderUserId = msg.senderUserId;
        // The receiver is the last segment of the topic: a/b/xyz gives xyz, and a topic without a
        // slash is used whole because lastIndexOf returns -1. If the current user's id starts with
        // that segment, the full id is stored instead. A topic ending in a slash yields an empty
        // segment, which every id starts with, so the receiver becomes the current user. With no
        // topic the receiver stays null.
        if (!ViewUtil.isEmpty(msg.topic)) {
            String other = msg.topic.substring(msg.topic.lastIndexOf("/") + 1, msg.topic.length());
            if (UserPrefs.getInstance().getUser().userId.startsWith(other)) {
                this.receiverUserId = UserPrefs.getInstance().getUser().userId;
            } else {
                this.receiverUserId = other;
            }
        }
        this.messageStatus = Status.PENDING.ordinal();
        this.isHearted = false;
    }

    /**
     * Group counterpart of the timed constructor: same id fallback and time handling, but it
     * copies groupId from the payload and sets no receiver.
     */
    public Message(AbstractGroupMessage msg) {
        this.messageGuid = msg.messageGuid;
        if (TextUtils.isEmpty(msg.messageId)) {
            long timestamp = TimeUtil.getCurrentGMTTime();
            this.messageId = String.valueOf(timestamp);
        } else {
            this.messageId = msg.messageId;
        }
        this.text = msg.message;
        this.sentTime = (long) (msg.timestamp * 1000);
        this.receivedTime = TimeUtil.getCurrentGMTTime();
        this.senderUserId = msg.senderUserId;
        this.groupId = msg.groupId;
        this.messageStatus = Status.PENDING.ordinal();
        this.isHearted = false;
    }

    /**
     * Repeats the timed-message steps inline instead of delegating to that constructor, then also
     * copies groupId and expiry.
     */
    public Message(ImagePlaceholderMessage msg) {
        this.messageGuid = msg.messageGuid;
        if (TextUtils.isEmpty(msg.messageId)) {
            long timestamp = TimeUtil.getCurrentGMTTime();
            this.messageId = String.valueOf(timestamp);
        } else {
            this.messageId = msg.messageId;
        }
        this.text = msg.message;
        this.sentTime = (long) (msg.timestamp * 1000);
        this.receivedTime = TimeUtil.getCurrentGMTTime();
        this.senderUserId = msg.senderUserId;
        if (!ViewUtil.isEmpty(msg.topic)) {
            String other = msg.topic.substring(msg.topic.lastIndexOf("/") + 1, msg.topic.length());
            if (UserPrefs.getInstance().getUser().userId.startsWith(other)) {
                this.receiverUserId = UserPrefs.getInstance().getUser().userId;
            } else {
                this.receiverUserId = other;
            }
        }
        this.messageStatus = Status.PENDING.ordinal();
        this.isHearted = false;

        this.groupId = msg.groupId;
        this.expiry = msg.expiry;
    }

    /**
     * Ignores any payload message id and uses the arrival time both as the id and as receivedTime,
     * while sentTime still comes from the payload.
     */
    public Message(JoinedSchoolMessage msg) {
        this.messageGuid = msg.messageGuid;
        long timestamp = TimeUtil.getCurrentGMTTime();
        this.messageId = String.valueOf(timestamp);
        this.text = msg.message;
        this.sentTime = (long) (msg.timestamp * 1000);
        this.receivedTime = timestamp;
        this.senderUserId = msg.senderUserId;
        this.messageStatus = Status.PENDING.ordinal();
        this.isHearted = false;
        this.type = msg.getType();
        this.schoolId = msg.schoolId;
        this.userId = msg.userId;
        this.relayId = MQTTUtil.getRelayId(msg.topic);
    }

    /**
     * Builds a typing entry with empty text. Both times are set to now rather than the payload
     * time, and the status is SENT instead of PENDING.
     */
    public Message(TypingMessage msg) {
        this.messageGuid = msg.messageGuid;
        long timestamp = TimeUtil.getCurrentGMTTime();
        this.messageId = String.valueOf(timestamp);
        this.text = "";
        this.sentTime = timestamp;
        this.receivedTime = timestamp;
        this.senderUserId = msg.senderUserId;
        this.messageStatus = Status.SENT.ordinal();
        this.isHearted = false;
        this.type = msg.getType();
    }

    /**
     * The cast selects the AbstractBasicTimedMessage constructor. Without it, this(msg) would bind
     * to this same constructor and fail to compile as a recursive constructor call.
     */
    public Message(ChatMessage msg) {
        this((AbstractBasicTimedMessage) msg);

        this.groupId = msg.groupId;
        this.type = msg.getType();
        // Checked for null because it is an object value here; when it is absent, the field keeps
        // its default 0.
        if(msg.expiry!=null)
            this.expiry = msg.expiry;
    }

    public Message(LocationMessage msg) {
        this((AbstractBasicTimedMessage) msg);

        this.groupId = msg.groupId;
        this.type = msg.getType();
        if(msg.expiry!=null)
            this.expiry = msg.expiry;
    }


    /**
     * Adds the image URL and its width and height on top of the timed fields.
     */
    public Message(ImageMessage msg) {
        this((AbstractBasicTimedMessage) msg);

        this.image = msg.url;
        this.imageWidth = msg.imageWidth;
        this.imageHeight = msg.imageHeight;
        this.type = msg.getType();
        this.groupId = msg.groupId;
        if(msg.expiry!=null)
            this.expiry = msg.expiry;
    }

    /**
     * Stores the video URL in the image column; no dimensions are copied.
     */
    public Message(VideoMessage msg) {
        this((AbstractBasicTimedMessage) msg);

        this.image = msg.url;
        this.type = msg.getType();
        this.groupId = msg.groupId;
        if(msg.expiry!=null)
            this.expiry = msg.expiry;
    }

    /**
     * Reuses the image constructor for URL, size, group and expiry, then adds the pack and sticker
     * ids that getStickerFilePath needs.
     */
    public Message(StickerImageMessage msg) {
        this((ImageMessage) msg);
        this.type = msg.getType();
        this.packId = msg.packId;
        this.stickerId = msg.stickerId;
    }


    public Message(AddedYouMessage msg) {
        this((AbstractBasicTimedMessage) msg);
        this.type = msg.getType();
    }

    /**
     * Copies the payload's userId alongside the timed fields.
     */
    public Message(VerificationRequestMessage msg) {
        this((AbstractBasicTimedMessage) msg);
        this.type = msg.getType();
        this.userId = msg.userId;
    }

    public Message(VerifiedMessage msg) {
        this((AbstractBasicTimedMessage) msg);
        this.type = msg.getType();
    }


    /**
     * Uses the group constructor and stores the payload's contactUserId in userId.
     */
    public Message(JoinedGroupMessage msg) {
        this((AbstractGroupMessage) msg);
        this.type = msg.getType();
        this.userId = msg.contactUserId;
    }

    public Message(GroupCreationMessage msg) {
        this((AbstractGroupMessage) msg);
        this.type = msg.getType();
    }

    public Message(DeepLinkMessage msg) {
        this((AbstractBasicTimedMessage) msg);
        this.link = msg.link;
        this.type = msg.getType();
    }

    /**
     * Reuses the link column to hold the story type.
     */
    public Message(StoryCommentMessage msg) {
        this((AbstractBasicTimedMessage) msg);
        this.link = msg.storyType;
        this.type = msg.getType();
    }

    /**
     * Builds a local group message from myUser, with text from the left_group_format resource
     * filled with myUser.name. It is not marked seen, unlike Message(Group).
     */
    public static Message getAutoLeftGroup(String groupId, User myUser, Context mContext) {
        Message msg = new Message();
        long timestamp = TimeUtil.getCurrentGMTTime();
        msg.messageId = String.valueOf(timestamp);
        msg.senderUserId = myUser.userId;
        msg.messageGuid = UUID.randomUUID().toString();
        msg.sentTime = timestamp;
        msg.receivedTime = timestamp;
        msg.groupId = groupId;
        msg.type = 12;
        msg.user = myUser;
        msg.messageStatus = Status.PENDING.ordinal();

        msg.text = mContext.getString(R.string.left_group_format, myUser.name);

        // The chat id is derived from the filled-in message, so groupId and sender must be set
        // first. The relay id is then looked up from that chat id, so these two lines must keep
        // this order.
        msg.messageChatId = ChatManager.getInstance().getChatIdFromMessage(msg);
        msg.relayId = ChatManager.getInstance().getRelayId(msg.messageChatId);
        return msg;
    }

    /**
     * Returns 0 when groupId is empty and 1 when the message belongs to a group.
     */
    public int getChatType() {
        return Strings.isEmpty(this.groupId) ? 0 : 1;
    }

    /**
     * Compares ignoring case; senderUserId must be non-null or this throws.
     */
    public boolean isMine(String myUserId) {
        return senderUserId.equalsIgnoreCase(myUserId);
    }

    /**
     * Builds a single-line debug string, printing none for a null receiver.
     */
    public String printData() {
        return "userID:" + userId + "Message - guid: " + messageGuid + " text: " + text + " sender: " + senderUserId + " receiver: " + (receiverUserId == null ? "none" : receiverUserId) + "messageChatId: " + messageChatId;
    }
}
