/*
 * Keeps one delivery-status row per message and recipient user, holding a status ordinal, a heart
 * flag and a recent time. MQTT status and heart events reach the shared instance through EventBus;
 * each becomes a fresh MessageDetail that is passed to insertOrUpdate, which matches rows on
 * message GUID plus user ID. messageSent adds a SENT row for each other chat member when the local
 * user sends, and updateReadMessage moves a DELIVERED row to READ. The remaining methods read or
 * delete rows of the same table by message.
 */
package com.pelvonix.android.jottmessenger.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.application.DependencyProvider;
import com.pelvonix.android.jottmessenger.model.Chat;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.model.MessageDetail;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.mqtt.DeliveredMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.HeartedMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ReadMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.SentMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.UnheartedMessage;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;
import org.droidparts.persist.sql.stmt.Where;
import org.droidparts.util.L;

public class MessageDetailsManager extends EntityManager<MessageDetail> {

    /**
     * Set both by the constructor and by getInstance, and never cleared here, so the EventBus
     * registration stays with this one object.
     */
    private static MessageDetailsManager instance;

    private static final String[] MESSAGE_DETAILS_COLUMNS = {"_id",
            "message_guid", "user_id", "is_hearted",
            "message_status", "received_message_time"};

    private MessageDetailsManager(Context ctx) {
        super(MessageDetail.class, ctx);
        // From this call on, the onEvent handlers below receive events; nothing in this class
        // unregisters.
        EventBus.getDefault().register(this, 0);
        instance = this;
    }

    public static MessageDetailsManager getInstance() {
        // Built lazily from the application context, so the first call needs Application to
        // already hold its context.
        if (instance == null) {
            instance = new MessageDetailsManager(Application.getAppContext());
        }
        return instance;
    }

    /**
     * A heart from another user writes the row as READ with isHearted true, replacing the stored
     * status, because insertOrUpdate overwrites status, heart flag and time together.
     */
    public void onEvent(HeartedMessage msgEvent) {
        MessageDetail messageDetail = new MessageDetail();
        messageDetail.messageGuid = msgEvent.messageGuid;
        messageDetail.userId = msgEvent.senderUserId;
        messageDetail.messageStatus = Message.Status.READ.ordinal();
        messageDetail.recentTime = TimeUtil.getCurrentGMTTime();
        messageDetail.isHearted = true;
        insertOrUpdate(messageDetail);
    }

    /**
     * Same as the hearted handler: status also becomes READ, and only the heart flag differs.
     */
    public void onEvent(UnheartedMessage msgEvent) {
        MessageDetail messageDetail = new MessageDetail();
        messageDetail.messageGuid = msgEvent.messageGuid;
        messageDetail.userId = msgEvent.senderUserId;
        messageDetail.messageStatus = Message.Status.READ.ordinal();
        messageDetail.recentTime = TimeUtil.getCurrentGMTTime();
        messageDetail.isHearted = false;
        insertOrUpdate(messageDetail);
    }

    /**
     * The existing row's isHearted is copied before the write so a status change keeps a heart;
     * without it insertOrUpdate would write the MessageDetail default instead.
     */
    public void onEvent(SentMessage msgEvent) {
        L.d("onEvent: SentMessage Received");
        MessageDetail messageDetail = new MessageDetail();
        messageDetail.messageGuid = msgEvent.messageGuid;
        messageDetail.userId = msgEvent.senderUserId;
        messageDetail.messageStatus = Message.Status.SENT.ordinal();
        messageDetail.recentTime = TimeUtil.getCurrentGMTTime();
        MessageDetail existing = this.readFirst(this.select()
                .where("message_guid", Is.EQUAL, messageDetail.messageGuid)
                .where("user_id", Is.EQUAL, messageDetail.userId));
        if (existing != null)
            messageDetail.isHearted = existing.isHearted;
        insertOrUpdate(messageDetail);
    }

    /**
     * Same copy-the-heart pattern as the SentMessage handler, writing DELIVERED.
     */
    public void onEvent(DeliveredMessage msgEvent) {
        Log.d("AirChatMessenger2", "DeliveredMessage Message Detail:" + msgEvent.messageGuid + " userID:" + msgEvent.senderUserId);
        MessageDetail messageDetail = new MessageDetail();
        messageDetail.messageGuid = msgEvent.messageGuid;
        messageDetail.userId = msgEvent.senderUserId;
        messageDetail.messageStatus = Message.Status.DELIVERED.ordinal();
        messageDetail.recentTime = TimeUtil.getCurrentGMTTime();
        MessageDetail existing = this.readFirst(this.select()
                .where("message_guid", Is.EQUAL, messageDetail.messageGuid)
                .where("user_id", Is.EQUAL, messageDetail.userId));
        if (existing != null)
            messageDetail.isHearted = existing.isHearted;
        insertOrUpdate(messageDetail);
    }

    /**
     * Writes READ whatever the stored status is, unlike updateReadMessage, which only advances a
     * DELIVERED row.
     */
    public void onEvent(ReadMessage msgEvent) {
        Log.d("AirChatMessenger2", "ReadMessage Message Detail:" + msgEvent.messageGuid);
        MessageDetail messageDetail = new MessageDetail();
        messageDetail.messageGuid = msgEvent.messageGuid;
        messageDetail.userId = msgEvent.senderUserId;
        messageDetail.messageStatus = Message.Status.READ.ordinal();
        messageDetail.recentTime = TimeUtil.getCurrentGMTTime();
        MessageDetail existing = this.readFirst(this.select()
                .where("message_guid", Is.EQUAL, messageDetail.messageGuid)
                .where("user_id", Is.EQUAL, messageDetail.userId));
        if (existing != null)
            messageDetail.isHearted = existing.isHearted;
        insertOrUpdate(messageDetail);
    }

    /**
     * Returns true only when a row for this message and user exists and is DELIVERED; that row is
     * then written back as READ. A SENT, READ or missing row leaves the table unchanged and gives
     * false. The stored status is mapped back through Status.values(), so it must be a valid
     * ordinal.
     */
    public boolean updateReadMessage(String messageGuid, String userId) {
        Log.d("AirChatMessenger2", "updating Message Detail msg:" + messageGuid + " userid:" + userId);
        boolean readSetting = false;

        MessageDetail messageDetail = this.readFirst(this.select()
                .where("message_guid", Is.EQUAL, messageGuid)
                .where("user_id", Is.EQUAL, userId));
        if (messageDetail != null) {
            Log.d("AirChatMessenger2", "updating Message Detail-found message:" + (Message.Status.DELIVERED == Message.Status.values()[messageDetail.messageStatus]));
            if (Message.Status.DELIVERED == Message.Status.values()[messageDetail.messageStatus]) {
                messageDetail.messageStatus = Message.Status.READ.ordinal();
                insertOrUpdate(messageDetail);
                return true;
            }
        }
        return readSetting;
    }

    /**
     * Removes the rows of every user for the message in one statement.
     */
    public void deleteDetails(String messageGuid) {
        this.delete().where("message_guid", Is.EQUAL, messageGuid).execute();
    }

    /**
     * Hearts from all users, including the local user's row if it is hearted.
     */
    public ArrayList<MessageDetail> getHearted(String messageGuid) {
        return this.readAll(this.select()
                .where("message_guid", Is.EQUAL, messageGuid)
                .where("is_hearted", Is.EQUAL, true));
    }

    // check to see if we heart the message
    public boolean didIHeartMessage(String messageGuid) {
        // All three conditions must match; UserPrefs must hold a user, since its userId is read
        // directly.
        Where condition = new Where("message_guid", Is.EQUAL, messageGuid)
                .and("user_id", Is.EQUAL, UserPrefs.getInstance().getUser().userId)
                .and("is_hearted", Is.EQUAL, true);

        MessageDetail detail = this.readFirst(this.select().where(condition));
        return detail != null;
    }

    /**
     * Newest first, by recent_time descending.
     */
    public ArrayList<MessageDetail> getDetails(String messageGuid) {
        return this.readAll(this.select()
                .where("message_guid", Is.EQUAL, messageGuid)
                .orderBy("recent_time", false));
    }

    /**
     * Upsert keyed on message GUID plus user ID. An update writes only status, heart flag and
     * recent_time, so every caller must fill all three, because a field left at its default is
     * written too.
     */
    public void insertOrUpdate(MessageDetail messageDetail) {
        MessageDetail existing = this.readFirst(this.select()
                .where("message_guid", Is.EQUAL, messageDetail.messageGuid)
                .where("user_id", Is.EQUAL, messageDetail.userId));
        if (existing != null) {
            ContentValues cv = new ContentValues();
            cv.put("message_status", messageDetail.messageStatus);
            cv.put("is_hearted", messageDetail.isHearted);
            cv.put("recent_time", messageDetail.recentTime);
            this.update().where("message_guid", Is.EQUAL, messageDetail.messageGuid)
                    .where("user_id", Is.EQUAL, messageDetail.userId)
                    .setValues(cv).execute();
        } else {
            create(messageDetail);
        }
    }

    /**
     * Adds one SENT row for each chat member except the local user; a null user list writes
     * nothing. Example: a chat of three including the sender gives two rows. Since insertOrUpdate
     * overwrites the heart flag, a row that already exists loses its heart.
     */
    public void messageSent(Chat chat, Message msg) {
        if (chat.users != null) {
            for (User user : chat.users) {
                if (!user.userId.equals(UserPrefs.getInstance().getUser().userId)) {
                    MessageDetail messageDetail = new MessageDetail();
                    messageDetail.messageGuid = msg.messageGuid;
                    messageDetail.userId = user.userId;
                    messageDetail.messageStatus = Message.Status.SENT.ordinal();
                    messageDetail.recentTime =  TimeUtil.getCurrentGMTTime();
                    messageDetail.isHearted = false;
                    insertOrUpdate(messageDetail);
                }
            }
        }
    }

    /**
     * Every query of this manager runs against the database from DependencyProvider.
     */
    @Override
    protected SQLiteDatabase getDB() {
        return DependencyProvider.getInstance().getDB();
    }
}
