package com.pelvonix.android.jottmessenger.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.airchat.AirchatUtil;
import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.application.DependencyProvider;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.eventbus.event.MQTTMessageNotSentEvent;
import com.pelvonix.android.jottmessenger.model.Chat;
import com.pelvonix.android.jottmessenger.model.HeartMessageUpdated;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.model.PendingMessage;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.UserVerification;
import com.pelvonix.android.jottmessenger.model.mqtt.AbstractBasicTimedMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.AbstractGroupMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.AddGroupMemberMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.AddedYouMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChangeGroupCoverMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChangeGroupNameMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChangeGroupOwnerMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChatMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChatReadyMessage;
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
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.pelvonix.android.jottmessenger.model.response.UserDataResponse;
import com.pelvonix.android.jottmessenger.mqtt.MQTTUtil;
import com.pelvonix.android.jottmessenger.util.FileUtil;
import com.pelvonix.android.jottmessenger.util.MiscUtil;
import com.pelvonix.android.jottmessenger.util.ProfileStoryManager;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import de.greenrobot.event.EventBus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;
import org.droidparts.persist.sql.stmt.Select;
import org.droidparts.persist.sql.stmt.Where;
import org.droidparts.util.L;

/**
 * Entity manager for the message table, kept as a single instance. Events reach it two ways: the
 * EventBus onEvent overloads, and mMainBusSubscriber on the shared Rx observable. ChatMessage and
 * StickerImageMessage are stored only through the Rx path, because their onEvent overloads are
 * empty.
 */
public class MessageManager extends EntityManager<Message> {

    private static final String JOTT_USER_ID = "1"; // the Jott system user
    /**
     * Queries index this array by position: 0 message_guid, 4 received_message_time, 5
     * sender_user_id, 7 user_id, 8 group_id, 9 receiver_user_id, 10 message_status, 11 is_hearted,
     * 12 message_chat_id, 13 expiry. Reordering or inserting entries silently changes every query
     * that uses an index.
     */
    private static final String[] MESSAGE_COLUMNS = {"message_guid", "message_id", "text", "sent_message_time", "received_message_time", "sender_user_id",
            "school_id", "user_id", "group_id", "receiver_user_id", "message_status", "is_hearted", "message_chat_id", "expiry"};
    private static MessageManager instance;

    private UserManager userManager;
    private SchoolManager schoolManager;
    private MessageDetailsManager messageDetailsManager;
    private UserTouchManager userTouchManager;

    /**
     * Receives objects from the shared event bus observable on the main thread. Only ChatMessage
     * and StickerImageMessage are acted on; every other type is logged and dropped. Under RxJava
     * rules, once onError is called this observer receives nothing more.
     */
    private DisposableObserver<? super Object> mMainBusSubscriber = new DisposableObserver<Object>() {
        @Override
        public void onNext(Object o) {
            Log.d("NewEventSubscriber", "Message Manager onNext:" + o.getClass().getName());

            if (o instanceof ChatMessage) {
                digestChatMessage((ChatMessage) o);
            } else if (o instanceof StickerImageMessage) {
                digestStickerImageMessage((StickerImageMessage) o);
            }
        }

        @Override
        public void onError(Throwable e) {

        }

        @Override
        public void onComplete() {

        }
    };

    private MessageManager(Context context) {
        super(Message.class, context);
        // EventBus delivers to higher-priority subscribers first within a thread mode. Priority 2
        // makes this manager run before default-priority subscribers, so they can read the row it
        // has stored.
        EventBus.getDefault().register(this, 2);// priority of 2
        // The instance is assigned before the other managers are fetched. Any
        // MessageManager.getInstance() call made while they initialise therefore returns this
        // object and does not build a second one.
        instance = this;
        userManager = UserManager.getInstance();
        schoolManager = SchoolManager.getInstance();
        messageDetailsManager = MessageDetailsManager.getInstance();
        userTouchManager = UserTouchManager.getInstance();

        // Upstream work is subscribed on the io scheduler, but the digest methods, and their
        // database writes, run on the main thread.
        ManagerFactory.getSharedContext().getEventBusManager()
                .getObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mMainBusSubscriber);
    }

    /**
     * Lazily creates the manager with the application context. The constructor also assigns the
     * same field.
     */
    public static MessageManager getInstance() {
        if (instance == null) {
            instance = new MessageManager(Application.getAppContext());
        }

        return instance;
    }

    /**
     * Returns the one-to-one conversation between userId and the current user, in both directions.
     * UserPrefs must hold a logged-in user.
     */
    public ArrayList<Message> getMessagesByUserId(String userId) {
        return readAll(select().where(getMessagesWhere(userId)));
    }

    public ArrayList<Message> getGroupMessages(String groupId) {
        return readAll(select().where(MESSAGE_COLUMNS[8], Is.EQUAL, groupId));
    }

    private Where getMessagesWhere(String userId) {
        return getMessagesReceivedWhere(userId).or(getMessagesSentWhere(userId));
    }

    private Where getMessagesSentWhere(String userId) {
        Where messagesSent = new Where(MESSAGE_COLUMNS[9], Is.EQUAL, userId).and(MESSAGE_COLUMNS[5], Is.EQUAL, UserPrefs.getInstance().getUser().userId);

        return messagesSent;
    }

    private Where getMessagesReceivedWhere(String userId) {
        Where messagesReceived = new Where(MESSAGE_COLUMNS[5], Is.EQUAL, userId).and(MESSAGE_COLUMNS[9], Is.EQUAL, UserPrefs.getInstance().getUser().userId);

        return messagesReceived;
    }

    /**
     * A message is digested only when its guid is not already stored, so a redelivered sticker is
     * ignored. Unlike the other handlers, this one does not call isMyOwnMessage, so the sender
     * fields are kept as received.
     */
    private void digestStickerImageMessage(StickerImageMessage stickerImageMessage) {
        Message message = stickerImageMessage != null ? getMessageByGuid(stickerImageMessage.messageGuid) : null;
        if (stickerImageMessage == null || message == null) {
            UserPrefs.getInstance().updateUserId(stickerImageMessage);
            // Touch tracking applies only to one-to-one messages from a sender who is neither the
            // Jott user nor a contact.
            if (ViewUtil.isEmpty(stickerImageMessage.groupId) &&
                    !stickerImageMessage.senderUserId.equals(JOTT_USER_ID) && !userManager.isUserAContact(stickerImageMessage.senderUserId))
                userTouchManager.setUserTouchedMe(stickerImageMessage.senderUserId);

            // Group messages are stored even from blocked senders. One-to-one messages are stored
            // only when the sender is not blocked.
            if (!ViewUtil.isEmpty(stickerImageMessage.groupId) || !userManager.isUserBlocked(stickerImageMessage.senderUserId)) {
                create(stickerImageMessage, false);
            }

            // A delivery receipt is sent even when the message was not stored. Group messages
            // always use MQTT. One-to-one messages try AirchatUtil first and fall back to MQTT
            // when it returns false.
            if (!ViewUtil.isEmpty(stickerImageMessage.groupId)) {
                MQTTUtil.notifyDelivered(stickerImageMessage);
            } else {
                boolean toMe = AirchatUtil.notifyDelivered(stickerImageMessage);
                if (!toMe) {
                    MQTTUtil.notifyDelivered(stickerImageMessage);
                }
            }
        }
    }

    /**
     * Handles chat messages from the Rx bus. A guid that is already stored is skipped, which keeps
     * a redelivery from creating a second row.
     */
    private void digestChatMessage(ChatMessage chatMessage) {
        L.i("event called - chatMessage");
        Message message = chatMessage != null ? getMessageByGuid(chatMessage.messageGuid) : null;
        if (chatMessage == null || message == null) {
            UserPrefs.getInstance().updateUserId(chatMessage);
            // isMyOwnMessage rewrites the sender fields when amfs is 1, so it must run before
            // create(). Own messages are stored without touch tracking, a block check or a
            // delivery receipt.
            if (!isMyOwnMessage(chatMessage)) {
                if (ViewUtil.isEmpty(chatMessage.groupId) &&
                        !chatMessage.senderUserId.equals(JOTT_USER_ID) && !userManager.isUserAContact(chatMessage.senderUserId)) {
                    L.i("set user touched me");
                    userTouchManager.setUserTouchedMe(chatMessage.senderUserId);
                }
                if (!ViewUtil.isEmpty(chatMessage.groupId) || !userManager.isUserBlocked(chatMessage.senderUserId)) {
                    L.i("creating: " + chatMessage);
                    create(chatMessage, false);
                    L.i("created message");
                    if (!ViewUtil.isEmpty(chatMessage.groupId)) {
                        GroupParticipantsManager.getInstance().updateInactive(chatMessage.senderUserId, chatMessage.groupId, false);
                    }
                }
                if (!ViewUtil.isEmpty(chatMessage.groupId)) {
                    MQTTUtil.notifyDelivered(chatMessage);
                } else {
                    boolean toMe = AirchatUtil.notifyDelivered(chatMessage);
                    if (!toMe) {
                        MQTTUtil.notifyDelivered(chatMessage);
                    }
                }
            } else {
                L.i("creating amfs: " + chatMessage);
                create(chatMessage, false);
            }
        }
    }

    /**
     * When amfs is 1, the message is stamped with the current user as sender and a fresh local
     * time, and the method returns true. This mutates the argument. amfs must be non-null, because
     * intValue() is called on it. Example: a time of 1234567 ms gives timestamp 1234.567 and
     * messageId "1234567".
     */
    private boolean isMyOwnMessage(AbstractBasicTimedMessage message) {
        boolean isMyOwnMessage = false;
        if (message.amfs.intValue() == 1) {
            L.i("isMyOwnMessage: amfs is 1");
            long time = TimeUtil.getCurrentGMTTime();
            message.senderUserId = UserPrefs.getInstance().getUser().userId;
            message.senderName = UserPrefs.getInstance().getUser().getFirstName();
            message.timestamp = time / 1000.0;
            message.messageId = String.valueOf(time);
            message.isSenderBlocked = false;

            isMyOwnMessage = true;
            L.i("isMyOwnMessage: " + message);
        }

        return isMyOwnMessage;
    }

    /**
     * Story comments have no group branch. Touch tracking, the block check and the delivery
     * receipt all follow the one-to-one rules.
     */
    public void onEvent(StoryCommentMessage storyCommentMessage) {
        L.i("event called - StoryCommentMessage");

        Message message = storyCommentMessage != null ? getMessageByGuid(storyCommentMessage.messageGuid) : null;
        if (storyCommentMessage == null || message == null) {
            UserPrefs.getInstance().updateUserId(storyCommentMessage);
            if (!isMyOwnMessage(storyCommentMessage)) {
                if (!storyCommentMessage.senderUserId.equals(JOTT_USER_ID) && !userManager.isUserAContact(storyCommentMessage.senderUserId)) {
                    L.i("set user touched me");
                    userTouchManager.setUserTouchedMe(storyCommentMessage.senderUserId);
                }
                if (!userManager.isUserBlocked(storyCommentMessage.senderUserId)) {
                    L.i("creating: " + storyCommentMessage);
                    create(storyCommentMessage, false);
                    L.i("created message");
                }

                boolean toMe = AirchatUtil.notifyDelivered(storyCommentMessage);
                if (!toMe) {
                    MQTTUtil.notifyDelivered(storyCommentMessage);
                }
            } else {
                L.i("creating amfs: " + storyCommentMessage);
                create(storyCommentMessage, false);
            }
        }
    }

    /**
     * ChatMessage is digested by mMainBusSubscriber through digestChatMessage.
     */
    public void onEvent(ChatMessage chatMessage) {
    }

    public void onEvent(LocationMessage locationMessage) {
        Log.d("MessageManager", "event called - Location Message:" + locationMessage);
        Message message = locationMessage != null ? getMessageByGuid(locationMessage.messageGuid) : null;
        if (locationMessage == null || message == null) {
            UserPrefs.getInstance().updateUserId(locationMessage);
            if (!isMyOwnMessage(locationMessage)) {
                if (ViewUtil.isEmpty(locationMessage.groupId) && !locationMessage.senderUserId.equals(JOTT_USER_ID) && !userManager.isUserAContact(locationMessage.senderUserId)) {
                    L.i("set user touched me");
                    userTouchManager.setUserTouchedMe(locationMessage.senderUserId);
                }

                if (!ViewUtil.isEmpty(locationMessage.groupId) || !userManager.isUserBlocked(locationMessage.senderUserId)) {
                    L.i("creating: " + locationMessage);
                    create(locationMessage, false);
                    L.i("created message");
                    if (!ViewUtil.isEmpty(locationMessage.groupId)) {
                        GroupParticipantsManager.getInstance().updateInactive(locationMessage.senderUserId, locationMessage.groupId, false);
                    }
                }
                if (!ViewUtil.isEmpty(locationMessage.groupId)) {
                    MQTTUtil.notifyDelivered(locationMessage);
                } else {
                    boolean toMe = AirchatUtil.notifyDelivered(locationMessage);
                    if (!toMe) {
                        MQTTUtil.notifyDelivered(locationMessage);
                    }
                }
            } else {
                L.i("creating amfs: " + locationMessage);
                create(locationMessage, false);
            }
        }
    }

    /**
     * There is no guid lookup and no delivery receipt here. A message with empty text is ignored
     * completely, and a repeated one is stored again.
     */
    public void onEvent(ChatReadyMessage chatMessage) {
        L.i("event called - chatReadyMessage");
        L.i("event called - chatReadyMessage:ainfo:" + chatMessage.getPayload());
        if (!TextUtils.isEmpty(chatMessage.message)) {
            UserPrefs.getInstance().updateUserId(chatMessage);
            if (!isMyOwnMessage(chatMessage)) {
                if (ViewUtil.isEmpty(chatMessage.groupId) && !chatMessage.senderUserId.equals(JOTT_USER_ID) && !userManager.isUserAContact(chatMessage.senderUserId)) {
                    L.i("set user touched me");
                    userTouchManager.setUserTouchedMe(chatMessage.senderUserId);
                }

                if (!ViewUtil.isEmpty(chatMessage.groupId) || !userManager.isUserBlocked(chatMessage.senderUserId)) {
                    L.i("creating: " + chatMessage);
                    create(chatMessage, false);
                    L.i("created message");
                }
            } else {
                L.i("creating amfs: " + chatMessage);
                create(chatMessage, false);
            }
        }
    }

    public void onEvent(EmojiMessage chatMessage) {
        L.i("event called - chatMessage");
        Message message = chatMessage != null ? getMessageByGuid(chatMessage.messageGuid) : null;
        if (chatMessage == null || message == null) {
            UserPrefs.getInstance().updateUserId(chatMessage);
            if (!isMyOwnMessage(chatMessage)) {
                if (ViewUtil.isEmpty(chatMessage.groupId) && !chatMessage.senderUserId.equals(JOTT_USER_ID) && !userManager.isUserAContact(chatMessage.senderUserId)) {
                    L.i("set user touched me");
                    userTouchManager.setUserTouchedMe(chatMessage.senderUserId);
                }

                if (!ViewUtil.isEmpty(chatMessage.groupId) || !userManager.isUserBlocked(chatMessage.senderUserId)) {
                    create(chatMessage, false);
                    L.i("created message");
                }

                if (!ViewUtil.isEmpty(chatMessage.groupId)) {
                    MQTTUtil.notifyDelivered(chatMessage);
                } else {
                    boolean toMe = AirchatUtil.notifyDelivered(chatMessage);
                    if (!toMe) {
                        MQTTUtil.notifyDelivered(chatMessage);
                    }
                }
            } else {
                create(chatMessage, false);
            }
        }

    }

    /**
     * Stored unconditionally as unseen through create(Message). No guid lookup, block check or
     * receipt is done.
     */
    public void onEvent(DeepLinkMessage chatMessage) {
        Message message = new Message(chatMessage);
        message.seen = false;
        create(message);
    }

    /**
     * Stores the placeholder only. No delivery receipt is sent from this handler; the VideoMessage
     * handler sends one.
     */
    public void onEvent(VideoPlaceholderMessage videoPlaceholderMessage) {
        Message message = videoPlaceholderMessage != null ? getMessageByGuid(videoPlaceholderMessage.messageGuid) : null;
        if (videoPlaceholderMessage == null || message == null) {
            UserPrefs.getInstance().updateUserId(videoPlaceholderMessage);
            if (!isMyOwnMessage(videoPlaceholderMessage)) {
                if (ViewUtil.isEmpty(videoPlaceholderMessage.groupId) && !videoPlaceholderMessage.senderUserId.equals(JOTT_USER_ID) && !userManager.isUserAContact(videoPlaceholderMessage.senderUserId)) {
                    userTouchManager.setUserTouchedMe(videoPlaceholderMessage.senderUserId);
                }

                if (!ViewUtil.isEmpty(videoPlaceholderMessage.groupId) || !userManager.isUserBlocked(videoPlaceholderMessage.senderUserId)) {
                    create(videoPlaceholderMessage, false);
                }
            } else {
                create(videoPlaceholderMessage, false);
            }
        }
    }

    /**
     * StickerImageMessage is digested by mMainBusSubscriber through digestStickerImageMessage.
     */
    public void onEvent(StickerImageMessage stickerImageMessage) {
    }

    /**
     * There is no guid check at this level. updateImageMessage creates the row when it is missing
     * and otherwise overwrites its media fields, so a repeat updates the row rather than
     * duplicating it. The receipt is sent on every delivery.
     */
    public void onEvent(ImageMessage imageMessage) {
        UserPrefs.getInstance().updateUserId(imageMessage);
        if (!isMyOwnMessage(imageMessage)) {
            if (ViewUtil.isEmpty(imageMessage.groupId) && !imageMessage.senderUserId.equals(JOTT_USER_ID) && !userManager.isUserAContact(imageMessage.senderUserId)) {
                userTouchManager.setUserTouchedMe(imageMessage.senderUserId);
            }

            if (!ViewUtil.isEmpty(imageMessage.groupId) || !userManager.isUserBlocked(imageMessage.senderUserId)) {
                updateImageMessage(imageMessage);
            }

            if (!ViewUtil.isEmpty(imageMessage.groupId)) {
                MQTTUtil.notifyDelivered(imageMessage);
            } else {
                boolean toMe = AirchatUtil.notifyDelivered(imageMessage);
                if (!toMe) {
                    MQTTUtil.notifyDelivered(imageMessage);
                }
            }
        } else {
            updateImageMessage(imageMessage);
        }
    }

    /**
     * Same flow as the ImageMessage handler, writing through updateVideoMessage.
     */
    public void onEvent(VideoMessage videoMessage) {
        UserPrefs.getInstance().updateUserId(videoMessage);
        if (!isMyOwnMessage(videoMessage)) {
            if (ViewUtil.isEmpty(videoMessage.groupId) && !videoMessage.senderUserId.equals(JOTT_USER_ID) && !userManager.isUserAContact(videoMessage.senderUserId)) {
                userTouchManager.setUserTouchedMe(videoMessage.senderUserId);
            }

            if (!ViewUtil.isEmpty(videoMessage.groupId) || !userManager.isUserBlocked(videoMessage.senderUserId)) {
                updateVideoMessage(videoMessage);
            }

            if (!ViewUtil.isEmpty(videoMessage.groupId)) {
                MQTTUtil.notifyDelivered(videoMessage);
            } else {
                boolean toMe = AirchatUtil.notifyDelivered(videoMessage);
                if (!toMe) {
                    MQTTUtil.notifyDelivered(videoMessage);
                }
            }
        } else {
            updateVideoMessage(videoMessage);
        }
    }

    /**
     * Nothing is stored when the sender is blocked, or when touches are recorded in both
     * directions, or when an earlier type 14 or 15 row from the same sender exists.
     */
    public void onEvent(AddedYouMessage addedYouMessage) {
        Message message = addedYouMessage != null ? getMessageByGuid(addedYouMessage.messageGuid) : null;
        if (addedYouMessage == null || message == null) {
            UserPrefs.getInstance().updateUserId(addedYouMessage);
            Log.d("debugMultiAdd", "message user:" + addedYouMessage.senderUserId + "message guid:" + addedYouMessage.messageGuid);
            if (!userManager.isUserBlocked(addedYouMessage.senderUserId)) {
                if (!userTouchManager.didITouchUser(addedYouMessage.senderUserId) || !userTouchManager.didUserTouchMe(addedYouMessage.senderUserId)) {
                    // The chain reads as: this sender with type 14, or this sender with type 15.
                    Where condition1 = new Where(MESSAGE_COLUMNS[5], Is.EQUAL, addedYouMessage.senderUserId).and("type", Is.EQUAL, 14)
                            .or(MESSAGE_COLUMNS[5], Is.EQUAL, addedYouMessage.senderUserId).and("type", Is.EQUAL, 15);
                    Message message2 = readFirst(select().where(condition1));
                    if (message2 == null) {
                        // create(AddedYouMessage) saves the row, and it switches the type to 15
                        // when the sender is already a local contact.
                        MessageManager.getInstance().create(addedYouMessage);
                    }
                }
            }
        }
    }

    /**
     * Marks the sender as having touched me when they are not a contact, even for the Jott user.
     * The request is stored only when the sender is not blocked.
     */
    public void onEvent(VerificationRequestMessage vrm) {
        Message message = vrm != null ? getMessageByGuid(vrm.messageGuid) : null;
        if (vrm == null || message == null) {
            UserPrefs.getInstance().updateUserId(vrm);
            if (!userManager.isUserAContact(vrm.senderUserId)) {
                userTouchManager.setUserTouchedMe(vrm.senderUserId);
            }

            if (!userManager.isUserBlocked(vrm.senderUserId)) {
                MessageManager.getInstance().create(vrm);
            }
        }
    }

    /**
     * The verification is recorded before the row is stored. The current user is marked confirmed
     * whether or not the sender is blocked, and stories are queried in every non-duplicate case.
     */
    public void onEvent(VerifiedMessage vm) {
        Message message = vm != null ? getMessageByGuid(vm.messageGuid) : null;
        if (vm == null || message == null) {
            UserPrefs.getInstance().updateUserId(vm);
            UserVerificationManager.getInstance().setUserVerifiedMe(vm.senderUserId);
            if (!userManager.isUserAContact(vm.senderUserId)) {
                userTouchManager.setUserTouchedMe(vm.senderUserId);
            }

            if (!userManager.isUserBlocked(vm.senderUserId)) {
                MessageManager.getInstance().create(vm);
            }

            userManager.updateUserConfirmed(UserPrefs.getInstance().getUser().userId, 1);
            UserPrefs.getInstance().updateUserConfirmed();

            if (!userManager.isUserAContact(vm.senderUserId)) {
                // Relies on getMyRequestToUser returning a request whenever didIRequestUser is
                // true. A contact is added only when that request's pending action is ADD_CONTACT.
                if (UserVerificationManager.getInstance().didIRequestUser(vm.senderUserId)) {
                    UserVerification uv = UserVerificationManager.getInstance().getMyRequestToUser(vm.senderUserId);
                    if (uv.pendingAction == UserVerification.PendingAction.ADD_CONTACT.ordinal()) {
                        ManagerFactory.getSharedContext().getNetworkCallManager().addContact(vm.senderUserId, new JLResponseManagerListener<SimpleStatusResponse>() {
                            @Override
                            public SimpleStatusResponse parseResponse(String response) {
                                return JottContextWrapper.readValue(response, SimpleStatusResponse.class);
                            }

                            @Override
                            public void onResponse(SimpleStatusResponse response) {
                                UserManager.getInstance().insertOrUpdateContact(UserManager.getInstance().selectUserWithId(vm.senderUserId));
                                MiscUtil.updateUser(vm.senderUserId);
                            }

                            // On failure the add is queued in PendingMessageManager and the
                            // contact is still inserted locally. The contact therefore appears on
                            // both the success and the failure path.
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                PendingMessageManager.getInstance().addContact(vm.senderUserId);
                                UserManager.getInstance().insertOrUpdateContact(UserManager.getInstance().selectUserWithId(vm.senderUserId));
                            }
                        });
                    }
                }
            }
            ProfileStoryManager.queryStories();
        }
    }

    public void onEvent(JoinedGroupMessage joinedGroupMessage) {
        Message message = joinedGroupMessage != null ? getMessageByGuid(joinedGroupMessage.messageGuid) : null;
        if (joinedGroupMessage == null || message == null) {
            // This create overload only builds the Message. The row is written by the
            // create(message) call after the type and userId are set.
            message = MessageManager.getInstance().create(joinedGroupMessage);
            message.type = joinedGroupMessage.getType();
            message.userId = joinedGroupMessage.contactUserId;
            create(message);
        }
    }

    /**
     * Status updates are keyed by guid. An unknown guid matches no row and changes nothing.
     */
    public void onEvent(DeliveredMessage deliveredMessage) {
        MessageManager.getInstance().setStatus(deliveredMessage.messageGuid, Message.Status.DELIVERED.ordinal());
    }

    /**
     * The chat refresh is flagged before the status changes, and only when the row exists. The
     * status update runs regardless.
     */
    public void onEvent(SentMessage sentMessage) {
        L.d("onEvent: SentMessage Received MessageMananger");
        Message message = MessageManager.getInstance().getMessageByGuid(sentMessage.messageGuid);
        if (message != null) {
            UserPrefs.getInstance().writeUpdateChats(message.receiverUserId);
        }

        MessageManager.getInstance().setStatus(sentMessage.messageGuid, Message.Status.SENT.ordinal());
    }

    /**
     * Only events with a non-negative type, whose PendingMessage carries a uid, move a row back to
     * PENDING.
     */
    public void onEvent(MQTTMessageNotSentEvent event) {
        if (event.type >= 0) {
            PendingMessage pMessage = new PendingMessage(event);
            if (pMessage.uid != null) {
                MessageManager.getInstance().setStatus(pMessage.uid, Message.Status.PENDING.ordinal());
            }
        }
    }

    /**
     * Marks this message READ, then propagates the read to earlier messages in the same chat. An
     * unknown guid is only logged.
     */
    public void onEvent(ReadMessage readMessage) {
        Log.d("AirChatMessenger2", "ReadMessage recived:" + readMessage.senderUserId + " userid:" + UserPrefs.getInstance().getUserId());
        Message message = getMessageByGuid(readMessage.messageGuid);
        if (message != null) {
            MessageManager.getInstance().setStatus(readMessage.messageGuid, Message.Status.READ.ordinal());
            updateReadMessage(message.messageChatId, message.id, readMessage.senderUserId);
        } else
            L.e("Couldn't find message with guid %s", readMessage.messageGuid);
    }

    public void onEvent(HeartedMessage heartedMessage) {
        MessageManager.getInstance().setHearted(heartedMessage.messageGuid, true);
    }

    public void onEvent(UnheartedMessage unheartedMessage) {
        MessageManager.getInstance().setHearted(unheartedMessage.messageGuid, false);
    }

    /**
     * There is no guid lookup, so a repeated event adds another row. When the sender is missing
     * from the local user table, user data is fetched and saved; errors are only logged.
     */
    public void onEvent(JoinedSchoolMessage joinedSchoolMessage) {
        Log.d("MessageManager", "onEvent JoinedSchoolMessage message:");

        Message message = create(joinedSchoolMessage);
        message.type = joinedSchoolMessage.getType();
        create(message);
        User user = UserManager.getInstance().selectUserWithId(joinedSchoolMessage.senderUserId);
        Log.d("MessageManager", "onEvent JoinedSchoolMessage message:" + user);

        if (user == null) {
            Log.d("MessageManager", "onEvent JoinedSchoolMessage query:" + joinedSchoolMessage.userId + " senderid:" + joinedSchoolMessage.senderUserId);
            ManagerFactory.getSharedContext().getNetworkCallManager().getUserData(null, joinedSchoolMessage.userId, new JLResponseManagerListener<UserDataResponse>() {
                @Override
                public UserDataResponse parseResponse(String response) {
                    return JottContextWrapper.readValue(response, UserDataResponse.class);
                }

                @Override
                public void onResponse(UserDataResponse response) {
                    Log.d("newNetworkCall", "getUserData Response:");
                    MiscUtil.saveUserData(response);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("newNetworkCall", "getUserData Error Response:" + error.toString());
                }
            });
        }
    }

    /**
     * The single-argument builders below return null for null input. They set messageChatId from
     * ChatManager and write nothing to the database. The AddedYou, VerificationRequest and
     * Verified overloads are the exceptions and do save.
     */
    public Message create(AbstractBasicTimedMessage message) {
        Message m = null;
        if (message != null) {
            m = new Message(message);
            m.messageChatId = ChatManager.getInstance().getChatIdFromMessage(m);
        }

        return m;
    }

    public Message create(ChatMessage message) {
        Message m = null;
        if (message != null) {
            m = new Message(message);
            L.i("messageChatId = " + ChatManager.getInstance().getChatIdFromMessage(m));
            m.messageChatId = ChatManager.getInstance().getChatIdFromMessage(m);
        }

        return m;
    }

    public Message create(StoryCommentMessage message) {
        Message m = null;
        if (message != null) {
            m = new Message(message);
            L.i("messageChatId = " + ChatManager.getInstance().getChatIdFromMessage(m));
            m.messageChatId = ChatManager.getInstance().getChatIdFromMessage(m);
        }

        return m;
    }

    public Message create(LocationMessage message) {
        Message m = null;
        if (message != null) {
            m = new Message(message);
            L.i("messageChatId = " + ChatManager.getInstance().getChatIdFromMessage(m));
            m.messageChatId = ChatManager.getInstance().getChatIdFromMessage(m);
        }

        return m;
    }

    public Message create(TypingMessage message) {
        Message m = null;
        if (message != null) {
            m = new Message(message);
            L.i("messageChatId = " + ChatManager.getInstance().getChatIdFromMessage(m));
            m.messageChatId = ChatManager.getInstance().getChatIdFromMessage(m);
        }

        return m;
    }

    public Message create(ImagePlaceholderMessage message) {
        Message m = null;
        if (message != null) {
            m = new Message(message);
            m.groupId = message.groupId;
            m.messageChatId = ChatManager.getInstance().getChatIdFromMessage(m);
        }

        return m;
    }

    public Message create(VideoPlaceholderMessage message) {
        Message m = null;
        if (message != null) {
            m = new Message(message);
            m.groupId = message.groupId;
            m.messageChatId = ChatManager.getInstance().getChatIdFromMessage(m);
        }

        return m;
    }

    public Message create(ImageMessage message) {
        Message m = null;
        if (message != null) {
            m = new Message(message);
            m.messageChatId = ChatManager.getInstance().getChatIdFromMessage(m);
        }

        return m;
    }

    public Message create(VideoMessage message) {
        Message m = null;
        if (message != null) {
            m = new Message(message);
            m.messageChatId = ChatManager.getInstance().getChatIdFromMessage(m);
        }

        return m;
    }

    public Message create(StickerImageMessage message) {
        Message m = null;
        if (message != null) {
            m = new Message(message);
            m.messageChatId = ChatManager.getInstance().getChatIdFromMessage(m);
        }

        return m;
    }

    public Message create(AbstractGroupMessage message) {
        Message m = null;
        if (message != null) {
            m = new Message(message);
            m.messageChatId = ChatManager.getInstance().getChatIdFromMessage(m);
        }

        return m;
    }

    /**
     * Builds and saves a chat message. When amfs is 1, the receiver is taken from message.to.
     * Afterwards the type-5 rows for the conversation are removed.
     */
    public Message create(ChatMessage message, boolean seen) {
        Message m = create(message);
        if (m != null) {
            L.i("Saving message to DB..." + message);
            L.i("Saving message to DB..." + message.message);
            m.type = message.getType();
            m.seen = seen;
            m.groupId = message.groupId;
            if (message.amfs.intValue() == 1) {
                m.receiverUserId = message.to;
            }

            L.i("message - receiver:" + m.receiverUserId + " sender:" + m.senderUserId);
            boolean result = create(m);
            L.i("Saved! " + result);
        }

        deleteTypingMessage(m.getChatId());
        return m;
    }

    /**
     * Unlike the chat and location overloads, this one sets neither groupId nor the amfs receiver.
     */
    public Message create(StoryCommentMessage message, boolean seen) {
        Message m = create(message);
        if (m != null) {
            L.i("Saving message to DB..." + message);
            L.i("Saving message to DB..." + message.message);
            m.type = message.getType();
            m.seen = seen;
            L.i("message - receiver:" + m.receiverUserId + " sender:" + m.senderUserId);
            boolean result = create(m);
            L.i("Saved! " + result);
        }

        deleteTypingMessage(m.getChatId());
        return m;
    }

    public Message create(LocationMessage message, boolean seen) {
        Message m = create(message);
        if (m != null) {
            L.i("Saving message to DB..." + message);
            L.i("Saving message to DB..." + message.message);
            m.type = message.getType();
            m.seen = seen;
            m.groupId = message.groupId;
            if (message.amfs.intValue() == 1) {
                m.receiverUserId = message.to;
            }

            L.i("message - receiver:" + m.receiverUserId + " sender:" + m.senderUserId);
            boolean result = create(m);
            L.i("Saved! " + result);
        }

        deleteTypingMessage(m.getChatId());
        return m;
    }

    public Message create(ChatReadyMessage message, boolean seen) {
        Message m = create(message);
        if (m != null) {
            L.i("Saving message to DB..." + message.message);
            m.type = message.getType();
            m.seen = seen;
            m.groupId = message.groupId;
            if (message.amfs.intValue() == 1) {
                m.receiverUserId = message.to;
            }

            L.i("message - receiver:" + m.receiverUserId + " sender:" + m.senderUserId);
            boolean result = create(m);
            L.i("Saved! " + result);
        }

        deleteTypingMessage(m.getChatId());
        return m;
    }

    /**
     * Typing rows are saved as seen, so the unread counts, which filter on seen = false, never
     * include them. groupId holds the chatId that is passed in.
     */
    public Message create(TypingMessage message, String chatId) {
        Message m = create(message);
        if (m != null) {
            L.d("Saving Typing message to DB...");
            m.type = message.getType();
            m.seen = true;
            m.groupId = chatId;
            create(m);
            L.d("Typing Message Saved!");
        }

        return m;
    }

    /**
     * Placeholders get a localised summary text instead of the message body.
     */
    public Message create(ImagePlaceholderMessage message, boolean seen) {
        Message m = create(message);
        if (m != null) {
            L.d("Saving message to DB...");
            m.type = message.getType();
            m.seen = seen;
            m.text = getContext().getString(R.string.sent_a_photo);
            m.groupId = message.groupId;
            if (message.amfs.intValue() == 1) {
                m.receiverUserId = message.to;
            }

            create(m);
            L.d("Saved!");
            deleteTypingMessage(m.getChatId());
        }

        return m;
    }

    public Message create(VideoPlaceholderMessage message, boolean seen) {
        Message m = create(message);
        if (m != null) {
            L.d("Saving message to DB...");
            m.type = message.getType();
            m.seen = seen;
            m.text = getContext().getString(R.string.sent_a_video);
            m.groupId = message.groupId;
            if (message.amfs.intValue() == 1) {
                m.receiverUserId = message.to;
            }

            create(m);
            deleteTypingMessage(m.getChatId());
            L.d("Saved!");
        }

        return m;
    }

    public Message create(StickerImageMessage message, boolean seen) {
        Message m = create(message);
        if (m != null) {
            L.d("Saving message to DB...");
            m.type = message.getType();
            m.seen = seen;
            m.text = getContext().getString(R.string.sent_a_sticker);
            m.groupId = message.groupId;
            if (message.amfs.intValue() == 1) {
                m.receiverUserId = message.to;
            }
            create(m);
            deleteTypingMessage(m.getChatId());
            L.d("Saved!");
        }

        return m;
    }

    /**
     * Outgoing image placeholder, always stored as seen. A null uri keeps whatever image the
     * Message constructor set.
     */
    public Message create(ImagePlaceholderMessage message, String uri, int expiry) {
        Message m = create(message);
        if (m != null) {
            L.d("Saving message to DB...");
            m.type = message.getType();
            m.expiry = expiry;
            if (uri != null)
                m.image = uri;
            m.text = getContext().getString(R.string.sent_a_photo);
            m.groupId = message.groupId;

            m.seen = true;
            create(m);
            deleteTypingMessage(m.getChatId());
            L.d("Saved!");
        }

        return m;
    }

    /**
     * A timed video is stored unseen. deleteSeenTimedMessage removes seen rows whose expiry is
     * above zero, so storing this row as seen would make it deletable at once. Example: expiry 10
     * gives seen false; expiry 0 gives seen true.
     */
    public Message create(VideoPlaceholderMessage message, String uri, int expiry) {
        Message m = create(message);
        if (m != null) {
            L.d("Saving VideoPlaceholderMessage to DB...with expiry:" + expiry);
            m.type = message.getType();
            m.expiry = expiry;
            if (uri != null)
                m.image = uri;
            m.text = getContext().getString(R.string.sent_a_video);
            m.groupId = message.groupId;

            if (expiry > 0) {
                m.seen = false;
            } else {
                m.seen = true;
            }

            create(m);
            deleteTypingMessage(m.getChatId());
            L.d("Saved!");
        }

        return m;
    }

    /**
     * Saves the row. When the sender is already a local contact, the type becomes 15 with the
     * added-you-back text.
     */
    public Message create(AddedYouMessage message) {
        Message m = create((AbstractBasicTimedMessage) message);
        if (m != null) {
            L.d("Saving message to DB...");
            m.type = message.getType();
            User user = UserManager.getInstance().selectUserWithId(m.senderUserId);

            if (user != null && user.isUserContact) {
                m.type = 15;
                m.text = getContext().getString(R.string.added_you_back_format, message.senderName);
            }

            L.d("Saving message to DB...with type:" + m.type);
            create(m);
            deleteTypingMessage(m.getChatId());
            L.d("Saved!");
        }

        return m;
    }

    public Message create(VerificationRequestMessage message) {
        Message m = create((AbstractBasicTimedMessage) message);
        if (m != null) {
            L.d("Saving message to DB...");
            m.type = message.getType();
            m.userId = message.userId;
            create(m);
            deleteTypingMessage(m.getChatId());
            L.d("Saved!");
        }

        return m;
    }

    public Message create(VerifiedMessage message) {
        Message m = create((AbstractBasicTimedMessage) message);
        if (m != null) {
            L.d("Saving message to DB...");
            m.type = message.getType();
            create(m);
            deleteTypingMessage(m.getChatId());
            L.d("Saved!");
        }

        return m;
    }

    /**
     * Builds only and does not save; the caller writes the row.
     */
    public Message create(JoinedSchoolMessage message) {
        Message m = null;
        if (message != null) {
            m = new Message(message);
            m.messageChatId = ChatManager.getInstance().getChatIdFromMessage(m);
            m.userId = message.userId;
        }

        return m;
    }

    /**
     * Replaces oldId in user_id, sender_user_id and receiver_user_id with three separate updates.
     * A row holding oldId in several columns is rewritten by each matching statement.
     */
    public void updateUserId(String oldId, String newId) {
        ContentValues cv = new ContentValues();
        cv.put(MESSAGE_COLUMNS[7], newId);
        update().where(MESSAGE_COLUMNS[7], Is.EQUAL, oldId).setValues(cv).execute();

        ContentValues cvSender = new ContentValues();
        cvSender.put(MESSAGE_COLUMNS[5], newId);
        update().where(MESSAGE_COLUMNS[5], Is.EQUAL, oldId).setValues(cvSender).execute();

        ContentValues cvReceiver = new ContentValues();
        cvReceiver.put(MESSAGE_COLUMNS[9], newId);
        update().where(MESSAGE_COLUMNS[9], Is.EQUAL, oldId).setValues(cvReceiver).execute();
    }

    public void setStatus(String guid, int newStatus) {
        L.i(guid + " : update message to status:" + newStatus);
        ContentValues cv = new ContentValues();
        cv.put(MESSAGE_COLUMNS[10], newStatus);
        update().where(MESSAGE_COLUMNS[0], Is.EQUAL, guid).setValues(cv).execute();
    }

    /**
     * The HeartMessageUpdated event is posted even when no row matched the guid.
     */
    public void setHearted(String guid, boolean isHearted) {
        ContentValues cv = new ContentValues();
        cv.put(MESSAGE_COLUMNS[11], isHearted);
        update().where(MESSAGE_COLUMNS[0], Is.EQUAL, guid).setValues(cv).execute();

        HeartMessageUpdated event = new HeartMessageUpdated(guid, isHearted);
        ManagerFactory.getSharedContext().getEventBusManager().post(event);
    }

    public boolean didIHeart(String guid) {
        Where condition = new Where(MESSAGE_COLUMNS[0], Is.EQUAL, guid).and(MESSAGE_COLUMNS[11], Is.EQUAL, true);
        Message message = readFirst(select().where(condition));

        return message != null;
    }

    /**
     * Cancelled rows keep their status. SQLite counts every matched row, including rows already
     * READ, so this returns true whenever the chat has any non-cancelled message.
     */
    public boolean markAllRead(long chatId) {
        ContentValues cv = new ContentValues();
        cv.put(MESSAGE_COLUMNS[10], Message.Status.READ.ordinal());

        int rowCount = update().where(MESSAGE_COLUMNS[12], Is.EQUAL, chatId)
                .where(MESSAGE_COLUMNS[10], Is.NOT_EQUAL, Message.Status.CANCEL.ordinal()).setValues(cv).execute();
        return rowCount > 0;
    }

    /**
     * Details are deleted first, because their guids are read from the message rows that the final
     * statement removes.
     */
    public void deleteMessagesWithChatId(long chatId) {
        ArrayList<Message> messages = getMessagesByMessageChatId(chatId);
        for (Message message : messages) {
            messageDetailsManager.deleteDetails(message.messageGuid);
        }
        delete().where(MESSAGE_COLUMNS[12], Is.EQUAL, chatId).execute();
    }

    public Message getMessageByGuid(String guid) {
        return readFirst(select().where(MESSAGE_COLUMNS[0], Is.EQUAL, guid));
    }

    public ArrayList<Message> getMessages(Chat chat) {
        return readAll(select().where(MESSAGE_COLUMNS[12], Is.EQUAL, chat.id));
    }

    /**
     * Counts unseen messages sent to the current user across all chats, excluding those from the
     * Jott user.
     */
    public int getUnreadIndividualMessageCount() {
        int unreadCount = select().where(MESSAGE_COLUMNS[9], Is.EQUAL, UserPrefs.getInstance().getUser().userId)
                .where(MESSAGE_COLUMNS[5], Is.NOT_EQUAL, JOTT_USER_ID)
                .where("seen", Is.EQUAL, false).count();
        return unreadCount;
    }

    public int getUnreadGroupMessageCount() {
        SQLiteDatabase db = getDB();

        // Counts unseen rows in every chat whose chat_id is a group the current user participates
        // in. Every matching row is loaded just to get the count.
        String query = "SELECT * FROM message WHERE message_chat_id IN (SELECT _id FROM chat WHERE chat_id IN (SELECT group_id FROM group_participants WHERE user_id = ?)) AND seen = 0";

        Cursor c = db.rawQuery(query, new String[]{String.valueOf(UserPrefs.getInstance().getUser().userId)});
        int unreadCount = c.getCount();
        c.close();

        return unreadCount;
    }

    /**
     * msgId is compared with message_chat_id. Timed messages (expiry above zero) are not counted.
     */
    public int getUnreadMessageCountExcludingTimedMessages(long msgId) {
        int unreadCount = select()
                .where(MESSAGE_COLUMNS[12], Is.EQUAL, msgId)
                .where("seen", Is.EQUAL, false)
                .where(MESSAGE_COLUMNS[13], Is.LESS_OR_EQUAL, 0)
                .count();

        return unreadCount;
    }

    public boolean markAllSeen(long msgId) {
        Log.d(this.toString(), "mark All seen");
        ContentValues cv = new ContentValues();
        cv.put("seen", true);

        // types 18 and 6 and messages with an expiry are left unseen
        int rowCount = update()
                .where("seen", Is.EQUAL, false)
                .where(MESSAGE_COLUMNS[12], Is.EQUAL, msgId)
                .where("type", Is.NOT_EQUAL, 18)
                .where("type", Is.NOT_EQUAL, 6)
                .where(MESSAGE_COLUMNS[13], Is.LESS_OR_EQUAL, 0)
                .setValues(cv).execute();
        // True only when at least one row changed, because the update is limited to unseen rows.
        boolean updated = rowCount > 0;
        Log.d(this.toString(), "mark All seen:" + rowCount);

        return updated;
    }

    /**
     * Removes messages in the chat that have been seen and have an expiry above zero. Returns the
     * number of rows deleted.
     */
    public int deleteSeenTimedMessage(long msgId) {

        Where condition1 = new Where(MESSAGE_COLUMNS[12], Is.EQUAL, msgId)
                .and("seen", Is.EQUAL, true)
                .and(MESSAGE_COLUMNS[13], Is.GREATER, 0);
        int rowCount = delete()
                .where(condition1).execute();
        Log.d("deleteTest", "delete number :" + rowCount);

        return rowCount;
    }

    /**
     * Returns true when the chat has no unseen rows, and also when no chat row matches msgId. The
     * Jott chat ignores rows whose user_id is the current user. Type 0 chats count only messages
     * received by the current user. Type 1 chats count all unseen messages. Any other type counts
     * as seen.
     */
    public boolean isChatSeen(long msgId) {
        ArrayList<Message> messages = new ArrayList<>();
        Chat chat = ChatManager.getInstance().readFirst(ChatManager.getInstance().select().where("_id", Is.EQUAL, msgId));
        if (chat != null) {
            if (chat.chatId.equals(JOTT_USER_ID)) {
                messages = readAll(select()
                        .where(MESSAGE_COLUMNS[12], Is.EQUAL, msgId)
                        .where(MESSAGE_COLUMNS[7], Is.NOT_EQUAL, UserPrefs.getInstance().getUser().userId)
                        .where("seen", Is.EQUAL, false));
            } else if (chat.type == 0) {
                messages = readAll(select()
                        .where(MESSAGE_COLUMNS[12], Is.EQUAL, msgId)
                        .where("seen", Is.EQUAL, false)
                        .where(MESSAGE_COLUMNS[9], Is.EQUAL, UserPrefs.getInstance().getUser().userId));

            } else if (chat.type == 1) {
                messages = readAll(select()
                        .where(MESSAGE_COLUMNS[12], Is.EQUAL, msgId)
                        .where("seen", Is.EQUAL, false));
            }
        }
        Log.d("DEBUG_UNREAD_INDICATOR", "isChatSeen :" + messages);
        return messages == null || messages.size() <= 0;
    }

    public boolean isGroupChatSeen(long msgId) {
        ArrayList<Message> messages = readAll(select().where(MESSAGE_COLUMNS[12], Is.EQUAL, msgId)
                .where("seen", Is.EQUAL, false));
        return messages == null || messages.size() <= 0;
    }

    /**
     * Group chats (type 1) consider every unseen timed row. Other chats consider only unseen timed
     * rows received by the current user.
     */
    public boolean chatHasUnSeenTimedMessages(Chat chat) {
        ArrayList<Message> messages;
        if (chat.type == 1) {
            messages = readAll(select().where(MESSAGE_COLUMNS[12], Is.EQUAL, chat.id)
                    .where("seen", Is.EQUAL, false)
                    .where(MESSAGE_COLUMNS[13], Is.GREATER, 0));
        } else {
            messages = readAll(select().where(MESSAGE_COLUMNS[12], Is.EQUAL, chat.id)
                    .where("seen", Is.EQUAL, false)
                    .where(MESSAGE_COLUMNS[13], Is.GREATER, 0)
                    .where(MESSAGE_COLUMNS[9], Is.EQUAL, UserPrefs.getInstance().getUser().userId));
        }
        return messages != null && messages.size() > 0;
    }

    /**
     * True only when the row existed and was unseen.
     */
    public boolean setSeen(String guid) {
        Log.d("deleteTest", "setSeen:" + guid);
        ContentValues cv = new ContentValues();
        cv.put("seen", true);


        int rowCount = update().where("seen", Is.EQUAL, false)
                .where(MESSAGE_COLUMNS[0], Is.EQUAL, guid).setValues(cv).execute();
        return rowCount > 0;
    }

    public boolean setVerified(String guid) {
        ContentValues cv = new ContentValues();
        cv.put("is_verified", true);

        int rowCount = update().where(MESSAGE_COLUMNS[0], Is.EQUAL, guid).setValues(cv).execute();
        return rowCount > 0;
    }

    /**
     * Creates an unseen row when the guid is missing. The url, dimensions, type and expiry are
     * then overwritten in both cases. A null expiry is stored as 0, so the row counts as untimed
     * in every expiry filter.
     */
    public boolean updateImageMessage(ImageMessage imageMessage) {

        if (getMessageByGuid(imageMessage.messageGuid) == null) {
            Message m = MessageManager.getInstance().create(imageMessage);
            if (m != null) {
                L.d("Saving message to DB...");
                m.type = imageMessage.getType();
                m.seen = false;
                m.text = getContext().getString(R.string.sent_a_photo);
                m.groupId = imageMessage.groupId;

                create(m);
                L.d("Saved!");
            }
        }
        ContentValues cv = new ContentValues();
        cv.put("image", imageMessage.url);
        cv.put("image_width", imageMessage.imageWidth);
        cv.put("image_height", imageMessage.imageHeight);
        cv.put("type", imageMessage.getType());
        cv.put("expiry", imageMessage.expiry == null ? 0 : imageMessage.expiry);

        int rowCount = update().where(MESSAGE_COLUMNS[0], Is.EQUAL, imageMessage.messageGuid).setValues(cv).execute();
        return rowCount > 0;
    }

    public boolean updateVideoMessage(VideoMessage videoMessage) {

        if (getMessageByGuid(videoMessage.messageGuid) == null) {
            Message m = MessageManager.getInstance().create(videoMessage);
            if (m != null) {
                L.d("Saving message to DB...");
                m.type = videoMessage.getType();
                m.seen = false;
                m.text = getContext().getString(R.string.sent_a_video);
                m.groupId = videoMessage.groupId;

                create(m);
                L.d("Saved!");
                deleteTypingMessage(m.getChatId());
            }
        }
        ContentValues cv = new ContentValues();
        cv.put("image", videoMessage.url);
        cv.put("type", videoMessage.getType());
        cv.put("expiry", videoMessage.expiry == null ? 0 : videoMessage.expiry);

        int rowCount = update().where(MESSAGE_COLUMNS[0], Is.EQUAL, videoMessage.messageGuid).setValues(cv).execute();
        return rowCount > 0;
    }

    /**
     * Sets the url and forces type 7.
     */
    public void updateImageMessage(String guid, String url) {
        ContentValues cv = new ContentValues();
        cv.put("image", url);
        cv.put("type", 7);

        update().where(MESSAGE_COLUMNS[0], Is.EQUAL, guid).setValues(cv).execute();
    }

    /**
     * Matches on the stored image value, so every row holding originalUri is rewritten.
     */
    public boolean updateImageMessage(String originalUri, String uri, int width, int height) {
        ContentValues cv = new ContentValues();
        cv.put("image", uri);
        cv.put("image_width", width);
        cv.put("image_height", height);

        int rowCount = update().where("image", Is.EQUAL, originalUri).setValues(cv).execute();
        return rowCount > 0;
    }

    public boolean updateVideoMessage(String originalUri, String uri) {
        ContentValues cv = new ContentValues();
        cv.put("image", uri);

        int rowCount = update().where("image", Is.EQUAL, originalUri).setValues(cv).execute();
        return rowCount > 0;
    }

    /**
     * Details are removed, and the file for type 7 rows (or type 18 rows that have an image), only
     * when the row delete succeeded.
     */
    public boolean deleteMessage(Message message) {
        boolean result = delete(message.id);
        if (result) {
            messageDetailsManager.deleteDetails(message.messageGuid);
            if (message.type == 7 || (message.type == 18 && message.image != null)) {
                FileUtil.deleteFile(message.image);
            }
        }
        return result;
    }

    public ArrayList<Message> getMessagesByMessageChatId(long messageChatId) {
        return readAll(select().where(MESSAGE_COLUMNS[12], Is.EQUAL, messageChatId));
    }

    /**
     * Only rows inserted before messageId are touched; for example, a read at _id 50 affects rows
     * below 50. Timed rows and type 18 rows are skipped. When earlier DELIVERED rows exist, each
     * one gets its details updated and its status set to READ. Otherwise only the details are
     * updated and the status is left as it is.
     */
    public void updateReadMessage(long chatId, long messageId, String senderUserId) {
        ArrayList<Message> deliveredMessages = readAll(select()
                .where(MESSAGE_COLUMNS[12], Is.EQUAL, chatId)
                .where("_id", Is.LESS, messageId)
                .where(MESSAGE_COLUMNS[13], Is.LESS_OR_EQUAL, 0)
                .where("type", Is.NOT_EQUAL, 18)
                .where("message_status", Is.EQUAL, Message.Status.DELIVERED.ordinal()));

        Log.d("AirChatMessenger2", "message found are delivered:" + deliveredMessages.size());
        if (deliveredMessages.size() == 0) {
            ArrayList<Message> messages = readAll(select()
                    .where(MESSAGE_COLUMNS[12], Is.EQUAL, chatId)
                    .where("_id", Is.LESS, messageId)
                    .where(MESSAGE_COLUMNS[13], Is.LESS_OR_EQUAL, 0)
                    .where("type", Is.NOT_EQUAL, 18)
                    .orderBy("_id", false));
            Log.d("AirChatMessenger2", "new message found:" + messages.size());

            // newest first; stop at the first message that was already marked read
            for (Message message : messages) {
                Log.d("AirChatMessenger2", "update message to read:" + message.text + " type:" + message.type);
                if (!messageDetailsManager.updateReadMessage(message.messageGuid, senderUserId)) {
                    break;
                }
            }
        } else {
            for (Message message : deliveredMessages) {
                Log.d("AirChatMessenger2", "update message to read:" + message.text + " type:" + message.type);
                messageDetailsManager.updateReadMessage(message.messageGuid, senderUserId);
                setStatus(message.messageGuid, Message.Status.READ.ordinal());
            }
        }
    }


    public ArrayList<Message> getMessages() {
        return readAll(select());
    }

    /**
     * Changes both the text and the type (to 15) of the matched guid.
     */
    public boolean updateAddedMessage(String guid, String text) {
        ContentValues cv = new ContentValues();
        cv.put("text", text);
        cv.put("type", 15);

        int rowCount = update().where(MESSAGE_COLUMNS[0], Is.EQUAL, guid).setValues(cv).execute();
        return rowCount > 0;
    }

    /**
     * Updates the first type 14 row of the chat. Returns false when there is none.
     */
    public boolean addedUserToMyContacts(String messageChatId, String text) {
        Where condition = new Where("type", Is.EQUAL, 14).and(MESSAGE_COLUMNS[12], Is.EQUAL, messageChatId);
        Message message = readFirst(select().where(condition));

        boolean updated = false;

        if (message != null) {
            updated = updateAddedMessage(message.messageGuid, text);
        }

        return updated;
    }

    /**
     * Local notice of type 11 with a fresh random guid, saved as already seen and READ.
     */
    public Message joinedGroup(Chat chat) {

        Message message = new Message();
        populateJoinedOrLeft(chat, message);
        message.type = 11;
        create(message);

        return message;
    }

    /**
     * Same as joinedGroup but with type 12; the row is not returned.
     */
    public void leftGroup(Chat chat) {

        Message message = new Message();
        populateJoinedOrLeft(chat, message);
        message.type = 12;
        create(message);
    }

    //generate group messages
    private Message generateGroupMessage(Chat chat, AbstractGroupMessage groupMessage) {
        long time = TimeUtil.getCurrentGMTTime();
        Message message = new Message();
        message.text = chat.pendingText;
        message.senderUserId = groupMessage.senderUserId;
        message.messageId = String.valueOf(time);
        message.sentTime = time;
        message.receivedTime = time;
        message.messageGuid = groupMessage.messageGuid;
        message.messageChatId = chat.id;
        message.groupId = chat.chatId;
        message.messageStatus = Message.Status.PENDING.ordinal();
        message.seen = false;

        if (groupMessage instanceof ChangeGroupCoverMessage) {
            message.type = 25;
            message.image = ((ChangeGroupCoverMessage) groupMessage).chatImage;
        } else if (groupMessage instanceof ChangeGroupOwnerMessage) {
            message.type = 27;
        } else if (groupMessage instanceof RemoveGroupMemberMessage) {
            message.type = 23;
        } else if (groupMessage instanceof ChangeGroupNameMessage) {
            message.type = 26;
        } else if (groupMessage instanceof DeleteGroupMessage) {
            message.type = 24;
        } else if (groupMessage instanceof LeftGroupMessage) {
            message.type = 12;
        } else if (groupMessage instanceof GroupCreationMessage) {
            message.type = 10;
        } else if (groupMessage instanceof AddGroupMemberMessage) {
            message.type = 22;
        }

        return message;
    }

    /**
     * Each of the group wrappers below builds the row with generateGroupMessage and saves it. They
     * differ only in the subclass that is passed.
     */
    public void generateAddGroupMembersMessage(Chat chat, AbstractGroupMessage abstractGroupMessage) {

        Message generatedGroupMessage = generateGroupMessage(chat, abstractGroupMessage);
        MessageManager.getInstance().create(generatedGroupMessage);
    }

    public void deleteGroup(Chat chat, AbstractGroupMessage abstractGroupMessage) {
        Message generatedGroupMessage = generateGroupMessage(chat, abstractGroupMessage);
        MessageManager.getInstance().create(generatedGroupMessage);
    }

    public void changeGroupCover(Chat chat, AbstractGroupMessage abstractGroupMessage) {
        Message generatedGroupMessage = generateGroupMessage(chat, abstractGroupMessage);
        MessageManager.getInstance().create(generatedGroupMessage);
    }

    public void changeGroupOwner(Chat chat, AbstractGroupMessage abstractGroupMessage) {
        Message generatedGroupMessage = generateGroupMessage(chat, abstractGroupMessage);
        MessageManager.getInstance().create(generatedGroupMessage);
    }

    public void removeGroupMember(Chat chat, AbstractGroupMessage abstractGroupMessage) {
        Message generatedGroupMessage = generateGroupMessage(chat, abstractGroupMessage);
        MessageManager.getInstance().create(generatedGroupMessage);
    }

    public void changeGroupName(Chat chat, AbstractGroupMessage abstractGroupMessage) {
        Message generatedGroupMessage = generateGroupMessage(chat, abstractGroupMessage);
        MessageManager.getInstance().create(generatedGroupMessage);
    }

    public void leftGroup(Chat chat, AbstractGroupMessage abstractGroupMessage) {
        Message generatedGroupMessage = generateGroupMessage(chat, abstractGroupMessage);
        MessageManager.getInstance().create(generatedGroupMessage);
    }


    public void createGroup(Chat chat, AbstractGroupMessage abstractGroupMessage) {
        Message generatedGroupMessage = generateGroupMessage(chat, abstractGroupMessage);
        MessageManager.getInstance().create(generatedGroupMessage);
    }

    /**
     * Fills a local group notice. The sender is the current user, and id, sent and received time
     * all share one timestamp. The guid is random, so every call creates a distinct row.
     */
    public static void populateJoinedOrLeft(Chat chat, Message message) {
        long time = TimeUtil.getCurrentGMTTime();

        message.text = chat.pendingText;
        message.senderUserId = UserPrefs.getInstance().getUser().userId;
        message.messageId = String.valueOf(time);
        message.sentTime = time;
        message.receivedTime = time;
        message.messageGuid = UUID.randomUUID().toString();
        message.messageChatId = chat.id;
        message.groupId = chat.chatId;
        message.messageStatus = Message.Status.READ.ordinal();
        message.seen = true;
    }

    /**
     * Only unseen rows from the Jott user are updated.
     */
    public void markAllJottMessagesSeen() {
        ContentValues cv = new ContentValues();
        cv.put("seen", true);

        update().where("seen", Is.EQUAL, false)
                .where(MESSAGE_COLUMNS[5], Is.EQUAL, JOTT_USER_ID).setValues(cv).execute();
    }

    /**
     * The cutoff is 20 days before now, in GMT. The formatted date is only logged. The query
     * compares received_message_time with the cutoff in epoch milliseconds and excludes Jott user
     * messages.
     */
    public ArrayList<Message> getMessagesSince(int recentDays) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.DATE, -20);

        SimpleDateFormat dfm = new SimpleDateFormat("yyyy-MM-dd");
        String date = dfm.format(calendar.getTime());
        Log.d("GetRecentUsers", "loading data from :" + date);
        return readAll(select().where(MESSAGE_COLUMNS[5], Is.NOT_EQUAL, JOTT_USER_ID).where(MESSAGE_COLUMNS[4], Is.GREATER, calendar.getTimeInMillis()));
    }

    public ArrayList<Message> getJottMessages() {
        return readAll(select().where(MESSAGE_COLUMNS[5], Is.EQUAL, JOTT_USER_ID));
    }

    /**
     * Newest first by received time, at most limit rows.
     */
    public ArrayList<Message> getJottMessages(int limit) {
        return readAll(select().where(MESSAGE_COLUMNS[5], Is.EQUAL, JOTT_USER_ID).orderBy(MESSAGE_COLUMNS[4], false).limit(limit));
    }

    /**
     * Counts unseen Jott user messages whose user_id is not the current user.
     */
    public int getUnreadJottMessageCount() {

        int unreadCount = select().where(MESSAGE_COLUMNS[5], Is.EQUAL, JOTT_USER_ID)
                .where(MESSAGE_COLUMNS[7], Is.NOT_EQUAL, UserPrefs.getInstance().getUser().userId)
                .where("seen", Is.EQUAL, false).count();

        return unreadCount;
    }


    public boolean existsByGuidAndType(String messageGuid, int messageType) {
        Select select = select().where(MESSAGE_COLUMNS[0], Is.EQUAL, messageGuid).where("type", Is.EQUAL, messageType);
        return select.count() > 0;
    }

    /**
     * A null chat, or a chat that is not type 0, is matched by group_id; a null chat matches
     * group_id = null. For one-to-one chats, types 14 and 15 are hidden while there is an
     * unverified type 8 request from a user who has not verified me.
     */
    public Select<Message> getChatMessageListSelect(Chat chat) {
        Select<Message> select;
        if (chat == null || chat.type != 0) {
            select = select().where(MESSAGE_COLUMNS[8], Is.EQUAL, chat != null ? chat.chatId : null);
        } else {
            boolean containsVerificationMessage = false;
            Where contitionUnverifiedRequest = getMessagesWhere(chat.chatId).and("type", Is.EQUAL, 8).and("is_verified", Is.EQUAL, false);
            Message unverifieMessage = readFirst(select().where(contitionUnverifiedRequest));
            if (unverifieMessage != null) {
                if (!UserVerificationManager.getInstance().didUserVerifyMe(unverifieMessage.senderUserId)) {
                    containsVerificationMessage = true;
                }
            }

            Where condition2 = getMessagesWhere(chat.chatId);
            if (containsVerificationMessage) {
                condition2 = condition2.and("type", Is.NOT_EQUAL, 14).and("type", Is.NOT_EQUAL, 15);
            }
            select = select().where(condition2);
        }

        return select;
    }

    /**
     * Same filtering as above, limited to the newest rows by received time.
     */
    public Select<Message> getChatMessageListSelect(Chat chat, int limit) {
        Select<Message> select;
        if (chat == null || chat.type != 0) {
            select = select().where(MESSAGE_COLUMNS[8], Is.EQUAL, chat != null ? chat.chatId : null).orderBy(MESSAGE_COLUMNS[4], false).limit(limit);
        } else {
            boolean containsVerificationMessage = false;
            Where contitionUnverifiedRequest = getMessagesWhere(chat.chatId).and("type", Is.EQUAL, 8).and("is_verified", Is.EQUAL, false);
            Message unverifieMessage = readFirst(select().where(contitionUnverifiedRequest));
            if (unverifieMessage != null) {
                if (!UserVerificationManager.getInstance().didUserVerifyMe(unverifieMessage.senderUserId)) {
                    containsVerificationMessage = true;
                }
            }

            Where condition2 = getMessagesWhere(chat.chatId);
            if (containsVerificationMessage) {
                condition2 = condition2.and("type", Is.NOT_EQUAL, 14).and("type", Is.NOT_EQUAL, 15);
            }

            select = select().where(condition2).orderBy(MESSAGE_COLUMNS[4], false).limit(limit);
        }

        return select;
    }

    /**
     * Untimed rows of types 6, 7 and 18, plus type 25 rows of any expiry, in ascending received
     * time.
     */
    public Select<Message> getChatSharedMediaMessageListSelect(Chat chat) {
        Where condition1 = new Where(MESSAGE_COLUMNS[8], Is.EQUAL, chat.chatId).and("type", Is.EQUAL, 6).and(MESSAGE_COLUMNS[13], Is.LESS_OR_EQUAL, 0)
                .or(MESSAGE_COLUMNS[8], Is.EQUAL, chat.chatId).and("type", Is.EQUAL, 18).and(MESSAGE_COLUMNS[13], Is.LESS_OR_EQUAL, 0)
                .or(MESSAGE_COLUMNS[8], Is.EQUAL, chat.chatId).and("type", Is.EQUAL, 7).and(MESSAGE_COLUMNS[13], Is.LESS_OR_EQUAL, 0)
                .or(MESSAGE_COLUMNS[8], Is.EQUAL, chat.chatId).and("type", Is.EQUAL, 18).and(MESSAGE_COLUMNS[13], Is.LESS_OR_EQUAL, 0)
                .or(MESSAGE_COLUMNS[8], Is.EQUAL, chat.chatId).and("type", Is.EQUAL, 25);
        return select().where(condition1).orderBy(MESSAGE_COLUMNS[4], true);
    }

    public ArrayList<Message> getChatMessageList(Chat chat) {
        return readAll(getChatMessageListSelect(chat));
    }

    public ArrayList<Message> getChatMessageList(Chat chat, int limit) {
        return readAll(getChatMessageListSelect(chat, limit));
    }

    public ArrayList<Message> getChatSharedMessageList(Chat chat) {
        return readAll(getChatSharedMediaMessageListSelect(chat));
    }

    /**
     * Group chats (type 1) use pendingText. In one-to-one chats the newest row by _id decides the
     * summary. For types 14 and 15 this also overwrites chat.pendingText, and an unverified type 8
     * request takes precedence over it. The Jott chat uses its newest row not addressed to the
     * current user.
     */
    public String getLastMessage(Chat chat) {
        String lastMessage = "";
        if (chat.type == 1) {
            lastMessage = chat.pendingText;
        } else {
            if (!chat.chatId.equals(JOTT_USER_ID)) {
                Message message = readFirst(select().where(getMessagesWhere(chat.chatId)).orderBy("_id", false).limit(1));

                if (message == null) {
                    lastMessage = "";
                } else if (message.type == 0) {
                    // Timed text shows a generic label in place of the body.
                    if (message.expiry > 0) {
                        lastMessage = getContext().getString(R.string.text);
                    } else {
                        lastMessage = message.text;
                    }
                } else if (message.type == 6 || message.type == 7) {
                    lastMessage = getContext().getString(R.string.sent_a_photo);
                } else if (message.type == 19) {
                    lastMessage = getContext().getString(R.string.sent_a_sticker);
                } else if (message.type == 14 || message.type == 15) {

                    User user = UserManager.getInstance().selectUserWithId(chat.chatId);
                    if (user != null) {
                        chat.pendingText = getContext().getString(R.string.added_you_format, user.getFirstName());
                    }

                    // find if there is a verification message to display
                    ArrayList<Message> messages = getMessagesByUserId(chat.chatId);
                    for (Message msg : messages) {
                        if (msg.type == 8) {
                            if (!msg.isVerified) {
                                if (!UserVerificationManager.getInstance().didUserVerifyMe(message.senderUserId)) {
                                    return msg.text;
                                }
                            }
                        }
                    }
                    lastMessage = chat.pendingText;
                } else if (message.type == 18 || message.type == 17) {
                    lastMessage = getContext().getString(R.string.sent_a_video);
                } else {
                    lastMessage = chat.pendingText;
                }
            } else {

                Message m = readFirst(select().where("sender_user_id", Is.EQUAL, JOTT_USER_ID)
                        .where("user_id", Is.NOT_EQUAL, UserPrefs.getInstance().getUser().userId)
                        .orderBy("_id", false).limit(1));
                if (m == null) {
                    lastMessage = "";
                } else if (m.type == 13) {
                    if (ViewUtil.isEmpty(m.text)) {
                        if (ViewUtil.isEmpty(m.schoolId)) {
                            // Relies on m.user, and m.school when schoolId is set, being populated
                            // on the loaded row.
                            lastMessage = getContext().getString(R.string.your_friend_joined_jott_format, m.user.name);
                        } else {
                            lastMessage = getContext().getString(R.string.your_friend_joined_school_format, m.user.name, m.school.name);
                        }
                    } else {
                        lastMessage = m.text;
                    }
                } else {
                    lastMessage = m.text;
                }
            }
        }
        return lastMessage;
    }

    /**
     * All reads and writes go to the database supplied by DependencyProvider.
     */
    @Override
    protected SQLiteDatabase getDB() {
        return DependencyProvider.getInstance().getDB();
    }

    public void updateMessage(Message message) {
        update(message);
    }

    /**
     * Deletes type 5 rows between chatId and the current user in either direction, matched by
     * sender and receiver rather than group_id.
     */
    public void deleteTypingMessage(String chatId) {
        Where condition2 = new Where("type", Is.EQUAL, 5).and(getMessagesWhere(chatId));
        delete().where(condition2).execute();
    }

}
