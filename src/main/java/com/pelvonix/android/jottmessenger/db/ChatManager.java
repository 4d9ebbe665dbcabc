/*
 * Keeps the local chat-list table, where each row is one conversation keyed by chat_id and holds
 * its preview text and image, last activity time and several flags. The singleton subscribes to
 * the EventBus when it is built. Most incoming message types become a Chat built from the message
 * and pass through insertOrUpdate, which creates the row or updates it while keeping its stored
 * muted and left flags. getChats reads the visible list with raw SQL, refreshes each chat's seen
 * flag and preview, and writes them back. Group chats come from Group objects, either passed in or
 * fetched over the network, and also add participants and a system message.
 */
package com.pelvonix.android.jottmessenger.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.application.DependencyProvider;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.model.Chat;
import com.pelvonix.android.jottmessenger.model.Group;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.mqtt.AddedYouMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChatMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChatReadyMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChatReadyPayload;
import com.pelvonix.android.jottmessenger.model.mqtt.DeepLinkMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.EmojiMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ImageMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.JoinedGroupMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.JoinedSchoolMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.LocationMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.StickerImageMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.StoryCommentMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.VerificationRequestMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.VerifiedMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.VideoMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.VideoPlaceholderMessage;
import com.pelvonix.android.jottmessenger.util.ChatMemoryCache;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;
import org.droidparts.persist.sql.stmt.Where;
import org.droidparts.util.L;

public class ChatManager extends EntityManager<Chat>  {

    /**
     * Manager singletons are captured when this object is built and are used by the group paths
     * (getGroupData, insertGroupChat).
     */
    GroupParticipantsManager groupParticipantsManager=GroupParticipantsManager.getInstance();
    MessageManager messageManager= MessageManager.getInstance();
    /**
     * Set by the constructor itself as well as by getInstance, so the field holds the object even
     * during construction.
     */
    private static ChatManager instance;
    private UserManager userManager;
    /**
     * Registering with the default EventBus at priority 3 means the onEvent handlers run only
     * after getInstance has been called once.
     */
    private ChatManager(Context ctx) {
        super(Chat.class, ctx);
        EventBus.getDefault().register(this, 3);
        instance = this;
        userManager = UserManager.getInstance();

    }
    /**
     * Created lazily with the application context, so the first call also starts event handling.
     */
    public static ChatManager getInstance(){
        if(instance==null){
            instance = new ChatManager(Application.getAppContext());
        }
        return instance;
    }
    /**
     * moreValue above zero caps the rows: 20 gives " DESC LIMIT 20", while 0 or a negative value
     * returns every matching chat, newest recent_time first.
     */
    public ArrayList<Chat> getChats(int moreValue){
        String aDescString = " DESC";
        String query;
        List<Chat> aChatList = new ArrayList<>();
        if (moreValue > 0) {
            aDescString = " DESC LIMIT " + moreValue;
        }

        SQLiteDatabase db = getDB();
        // The first parenthesised branch selects chats that have a message sent or received by the
        // current user, or sent by user id '1', and excludes the chat whose chat_id is the user's
        // own id. The OR branch adds every group the user participates in, and the self-exclusion
        // does not apply to it.
        query = "SELECT * FROM "+ "chat"+" WHERE "+"(_id IN"+" (SELECT message_chat_id FROM message WHERE (sender_user_id = '" + UserPrefs.getInstance().getUser().userId + "') OR (receiver_user_id = '" + UserPrefs.getInstance().getUser().userId + "') OR (sender_user_id = '1') GROUP BY message_chat_id) AND chat_id != '" + UserPrefs.getInstance().getUser().userId + "')" + "  OR chat_id IN" + " (SELECT group_id FROM group_participants WHERE user_id = '" + UserPrefs.getInstance().getUser().userId + "') ORDER BY recent_time" + aDescString;

        Cursor cursor = db.rawQuery(query, null);
        // On a null cursor the method returns the empty list created above.
        if(cursor!=null) {
            aChatList = getChatObjectsFromCursor(cursor);

            for (Chat chat : aChatList) {
                // Type 0 is treated as a one-to-one chat and every other type as a group, and each
                // uses its own seen check from MessageManager.
                if(chat.type==0) {
                    chat.seen = MessageManager.getInstance().isChatSeen(chat.id);

                }
                else {
                    chat.seen = MessageManager.getInstance().isGroupChatSeen(chat.id);
                }
                // The stored preview is replaced by the latest message and written back. Each chat
                // in the list costs a lookup plus an update through insertOrUpdate, which keeps
                // the stored muted and left values and skips an empty preview.
                chat.pendingText = MessageManager.getInstance().getLastMessage(chat);
                insertOrUpdate(chat);
            }
        }
        // The cast holds because both assignments to aChatList produce an ArrayList.
        return (ArrayList<Chat>) aChatList;
    }
    /**
     * An empty cursor yields an empty list. If mapping a row throws, the exception is printed and
     * the rows read so far are returned. The finally block closes the cursor in every case, so
     * callers must not reuse it.
     */
    private ArrayList<Chat> getChatObjectsFromCursor(Cursor cursor) {
        ArrayList<Chat> chatList = new ArrayList<Chat>();

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                Chat chat = cursorToChat(cursor);
                chatList.add(chat);
                cursor.moveToNext();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            cursor.close();
        }
        return chatList;
    }
    /**
     * Columns are read by name. Integer flag columns become booleans when greater than zero, while
     * muted and chat_disable stay as ints.
     */
    private Chat cursorToChat(Cursor cursor) {
        Chat chat = new Chat();
        chat.id = cursor.getLong(cursor.getColumnIndex("_id"));
        chat.chatId = cursor.getString(cursor.getColumnIndex("chat_id"));
        chat.type = cursor.getInt(cursor.getColumnIndex("type"));
        chat.left = cursor.getInt(cursor.getColumnIndex("left_group"))>0;
        chat.recentTime = cursor.getLong(cursor.getColumnIndex("recent_time"));
        chat.muted = cursor.getInt(cursor.getColumnIndex("muted"));
        chat.name = cursor.getString(cursor.getColumnIndex("name"));
        chat.pendingImage = cursor.getString(cursor.getColumnIndex("pending_image"));
        chat.pendingText = cursor.getString(cursor.getColumnIndex("pending_text"));
        chat.relayId = cursor.getString(cursor.getColumnIndex("relay_id"));
        chat.sectionName = cursor.getString(cursor.getColumnIndex("section_name"));
        chat.seen = cursor.getInt(cursor.getColumnIndex("seen"))>0;
        chat.started = cursor.getInt(cursor.getColumnIndex("started"))>0;
        chat.subscribed = cursor.getInt(cursor.getColumnIndex("subscribed"))>0;
        chat.chatDisable = cursor.getInt(cursor.getColumnIndex("chat_disable"));

        return chat;
    }

    /**
     * Sends this EntityManager's statements to the shared database from DependencyProvider, the
     * same one getChats queries with rawQuery.
     */
    @Override
    protected SQLiteDatabase getDB() {
            return DependencyProvider.getInstance().getDB();
        }
    /**
     * The user-id update runs before any filtering. A group message always passes. A direct
     * message passes only when its sender is not blocked. An expiry above zero replaces whatever
     * preview Chat(message) set with the sent_a_message string.
     */
    public void onEvent(EmojiMessage message){
        L.i("event called - chatMEssage");
        UserPrefs.getInstance().updateUserId(message);
        if(!ViewUtil.isEmpty(message.groupId)||!userManager.isUserBlocked(message.senderUserId)){
            Chat chat = new Chat(message);
            if(message.expiry != null && message.expiry>0){
                chat.pendingText = getContext().getString(R.string.sent_a_message);
            }
            Log.d("kkkk","recent time:"+message.timestamp);
            L.i(chat.pendingText);
            insertOrUpdate(chat);
        }

    }
    /**
     * Uses the same filter and expiry preview rule as the emoji handler.
     */
    public void onEvent(ChatMessage message){
        L.i("event called - chatMEssage");
        UserPrefs.getInstance().updateUserId(message);
        if(!ViewUtil.isEmpty(message.groupId)||!userManager.isUserBlocked(message.senderUserId)){
            Chat chat = new Chat(message);
            if(message.expiry != null && message.expiry>0){
                chat.pendingText = getContext().getString(R.string.sent_a_message);
            }
            Log.d("kkkk","recent time:"+message.timestamp);
            L.i(chat.pendingText);
            insertOrUpdate(chat);
        }

    }
    /**
     * Has no group bypass and no expiry handling, so any comment from a blocked sender is dropped.
     */
    public void onEvent(StoryCommentMessage message){
        L.i("event called - StoryCommentMessage");
        UserPrefs.getInstance().updateUserId(message);
        if(!userManager.isUserBlocked(message.senderUserId)){
            Chat chat = new Chat(message);
            Log.d("kkkk","recent time:"+message.timestamp);
            L.i(chat.pendingText);
            insertOrUpdate(chat);
        }

    }

    /**
     * Uses the same filter and expiry preview rule as the chat and emoji handlers.
     */
    public void onEvent(LocationMessage message){
        L.i("event called - chatMEssage");
        UserPrefs.getInstance().updateUserId(message);
        if(!ViewUtil.isEmpty(message.groupId)||!userManager.isUserBlocked(message.senderUserId)){
            Chat chat = new Chat(message);
            if(message.expiry != null && message.expiry>0){
                chat.pendingText = getContext().getString(R.string.sent_a_message);
            }
            Log.d("kkkk","recent time:"+message.timestamp);
            L.i(chat.pendingText);
            insertOrUpdate(chat);
        }

    }
    /**
     * Payload entries are applied in order before the chat row is written. Actions are matched
     * with contains, so "inactive" is tested first, then "enable chat", then "disable chat", then
     * "swap user". "swap user" runs only when a replacement userId is present.
     */
    public void onEvent(ChatReadyMessage message) {
        L.i("ChatManagear event called - chatReadyMEssage");
        L.i("ChatManagear event called - chatReadyMEssage:aInfo:"+message.getPayload());
        UserPrefs.getInstance().updateUserId(message);
        if (!ViewUtil.isEmpty(message.groupId) || !userManager.isUserBlocked(message.senderUserId)) {
            Chat chat = new Chat(message);

            if(message.payload!=null)
            {
                for(ChatReadyPayload chatReadyPayload : message.getPayload()){
                    if(chatReadyPayload!=null) {
                        if (chatReadyPayload.action.contains("inactive")) {
                            if (chatReadyPayload.userIds != null) {
                                for (String userIds : chatReadyPayload.userIds) {
                                    // Each listed user is marked inactive in the message's group.
                                    GroupParticipantsManager.getInstance().updateInactive(userIds, message.groupId, true);
                                }
                            }
                        } else if (chatReadyPayload.action.contains("enable chat")) {
                            // Writes chat_disable directly because updateChat, used later by
                            // insertOrUpdate, never touches that column, so the flag written here
                            // survives the final write.
                            updateDisableChat(chat, 0);
                        } else if (chatReadyPayload.action.contains("disable chat")) {
                            updateDisableChat(chat, 1);
                        }
                        else if(chatReadyPayload.action.contains("swap user")&& !TextUtils.isEmpty(chatReadyPayload.userId)){
                            // Renames the sender's id to the payload userId in prefs, messages,
                            // participants, group ownership, touches, pending messages and this
                            // table.
                            UserPrefs.getInstance().savePseudoUserId(message.senderUserId,chatReadyPayload.userId);
                            MessageManager.getInstance().updateUserId(message.senderUserId,chatReadyPayload.userId);
                            GroupParticipantsManager.getInstance().updateGroupParticipantUserId(message.senderUserId,chatReadyPayload.userId);
                            GroupManager.getInstance().updateGroupOwnerId(message.senderUserId,chatReadyPayload.userId);
                            UserTouchManager.getInstance().updateUserId(message.senderUserId,chatReadyPayload.userId);
                            PendingMessageManager.getInstance().updateUserId(message.senderUserId,chatReadyPayload.userId);
                            ChatManager.getInstance().updateUserId(message.senderUserId,chatReadyPayload.userId);
                            // The existing row has just been renamed, so the in-memory chat must
                            // follow. Otherwise insertOrUpdate would create a fresh row under the
                            // old id.
                            if (TextUtils.equals(chat.chatId, message.senderUserId)) {
                                chat.chatId = chatReadyPayload.userId;
                            }
                        }
                    }

                }
            }
            insertOrUpdate(chat);
        }
    }
    /**
     * Media messages only apply the group-or-unblocked filter and keep the preview that
     * Chat(message) builds.
     */
    public void onEvent(ImageMessage message){
        UserPrefs.getInstance().updateUserId(message);
        if(!ViewUtil.isEmpty(message.groupId)||!userManager.isUserBlocked(message.senderUserId)){
            Chat chat = new Chat(message);
            insertOrUpdate(chat);
        }

    }
    /**
     * Same filter as the image handler, with no preview change.
     */
    public void onEvent(VideoPlaceholderMessage message){
        UserPrefs.getInstance().updateUserId(message);
        if(!ViewUtil.isEmpty(message.groupId)||!userManager.isUserBlocked(message.senderUserId)){
            Chat chat = new Chat(message);
            insertOrUpdate(chat);
        }

    }
    public void onEvent(VideoMessage message){
        UserPrefs.getInstance().updateUserId(message);
        L.i("insert or update: create video message in chat:"+ message.message);
        // Same filter as the image handler, with no preview change.
        if(!ViewUtil.isEmpty(message.groupId)||!userManager.isUserBlocked(message.senderUserId)){
            Chat chat = new Chat(message);

            insertOrUpdate(chat);
        }

    }
    public void onEvent(StickerImageMessage message){
        UserPrefs.getInstance().updateUserId(message);
        // Same filter as the image handler, with no preview change.
        if(!ViewUtil.isEmpty(message.groupId)||!userManager.isUserBlocked(message.senderUserId)){
            Chat chat = new Chat(message);
            insertOrUpdate(chat);
        }

    }

    public void onEvent(AddedYouMessage message){
        UserPrefs.getInstance().updateUserId(message);

        // Only acts when the touch is not mutual, meaning either side has not touched the other.
        // Once both touches exist, no chat update is made.
        if(!userManager.isUserBlocked(message.senderUserId)){
            UserTouchManager mUserTouchManager = UserTouchManager.getInstance();
            if(!mUserTouchManager.didITouchUser(message.senderUserId) || !mUserTouchManager.didUserTouchMe(message.senderUserId)) {

                Chat chat = new Chat(message);
                User user = userManager.selectUserWithId(message.senderUserId);
                // For a sender already stored as a contact, the preview becomes the "added you
                // back" text with the sender's name. Otherwise the preview from Chat(message)
                // stays.
                if (user != null) {
                    if(user.isUserContact) {
                        chat.pendingText = getContext().getString(R.string.added_you_back_format, message.senderName);
                    }
                }
                insertOrUpdate(chat);
            }
        }
    }

    public void onEvent(VerificationRequestMessage message){
        UserPrefs.getInstance().updateUserId(message);
        // Verification messages are filtered by blocked sender only, with no group bypass.
        if(!userManager.isUserBlocked(message.senderUserId)){
            Chat chat = new Chat(message);
            insertOrUpdate(chat);
        }
    }
    public void onEvent(VerifiedMessage message){
        UserPrefs.getInstance().updateUserId(message);
        // Same sender-only filter as the verification request.
        if(!userManager.isUserBlocked(message.senderUserId)) {
            Chat chat = new Chat(message);
            insertOrUpdate(chat);
        }
    }
    public void onEvent(JoinedGroupMessage message) {

            // No local row is written here. The chat, its message and its participants are stored
            // only when the group fetch succeeds.
            getGroupData(message);

    }

    public void onEvent(JoinedSchoolMessage message){
        // Reuses the sender's existing row or starts a one-to-one chat named "Jott". This path has
        // no block check and no user-id update.
        Chat chat = getChatById(message.senderUserId);
        if (chat == null) {
            chat = new Chat();
            chat.chatId  = message.senderUserId;
            chat.type = 0;
            chat.name = "Jott";
        }
        chat.populateJoinedSchoolMessage(chat, message,getContext());
        insertOrUpdate(chat);
    }
    public void onEvent(DeepLinkMessage message){
        // Deep links bypass the blocked-sender filter.
        UserPrefs.getInstance().updateUserId(message);
        Chat chat = new Chat(message);
        insertOrUpdate(chat);
    }

    /**
     * Returns true only when a row was created. For an existing row the stored muted and left
     * values win: a row stored with muted=1 stays muted even though the incoming Chat carries 0.
     */
    public boolean insertOrUpdate(Chat chat){
        Chat chatLocal = getChatById(chat.chatId);
        boolean isNewChat;
        if(chatLocal ==null){
            L.i("insert or update: create chat:"+chat.pendingText);
            create(chat);
            isNewChat = true;
        }else{
            chat.muted = chatLocal.muted;
            chat.left = chatLocal.left;
            L.i("insert or update: update chat:"+chat.pendingText);
            updateChat(chat);
            isNewChat = false;

        }
        return isNewChat;
    }
    public Chat getChatById(String chatId){
        // Matches on chat_id alone, not type, and returns null when no row exists, which callers
        // check.
        return readFirst(select().where("chat_id", Is.EQUAL, chatId));
    }
    /**
     * Looks up by primary key _id, unlike getChatRelayId, which matches chat_id and falls back to
     * an empty string.
     */
    public String getRelayId(long chatId){
        Chat chat =read(chatId);
        return chat.relayId;
    }
    /**
     * Writes pending_text even when empty or null, unlike updateChat.
     */
    public void updateDisableChat(Chat chat, int disable){
        ContentValues contentValues= new ContentValues();
        contentValues.put("chat_disable", disable);
        contentValues.put("pending_text", chat.pendingText);

        update()
                .where("chat_id", Is.EQUAL, chat.chatId)
                .setValues(contentValues)
                .execute();
    }

    /**
     * pending_image is always written, so a null image clears it. pending_text and name are
     * written only when non-empty, which keeps the old preview and title. Type, relay_id,
     * chat_disable, started, subscribed and section_name are left as stored.
     */
    public void updateChat(Chat chat){
        ContentValues contentValues= new ContentValues();

        contentValues.put("pending_image",chat.pendingImage);
        if(!ViewUtil.isEmpty(chat.pendingText)) {
            contentValues.put("pending_text", chat.pendingText);
        }
        if(!ViewUtil.isEmpty(chat.name))
        {
            contentValues.put("name",chat.name);
        }
        contentValues.put("recent_time",chat.recentTime);
        contentValues.put("muted",chat.muted);
        contentValues.put("left_group",chat.left);
        contentValues.put("seen",chat.seen);

        update()
                .where("chat_id", Is.EQUAL, chat.chatId)
                .setValues(contentValues)
                .execute();
    }
    /**
     * Returns the row _id for the message's (type, chat_id) pair, checking the in-memory cache
     * before querying. Both the found and the newly created ids are cached, so later calls skip
     * the database.
     */
    public long getChatIdFromMessage(Message message){

        int chatType = message.getChatType();
        String chatId = message.getChatId();
        Long chatIdCache = ChatMemoryCache.getInstance().get(chatType,chatId);
        if(chatIdCache == null){
            Where where = new Where("chat_id", Is.EQUAL,chatId)
                    .and("type",Is.EQUAL,chatType);
Log.d("zzzz"," get Where condition :"+where.toString());
            long chat[] = readIds(select().where(where));

            if(chat!=null &&chat.length>0){
                chatIdCache = chat[0];
                ChatMemoryCache.getInstance().put(chatType,chatId,chatIdCache);
            }
            else
            {
                // no row yet for this chat: create it, then read back its id
                Chat chat1 = new Chat(message);
                // A new row is named after the current user's name, and its chat_id and relay id
                // are taken from the message.
                chat1.name = UserPrefs.getInstance().getUser().name;
                chat1.chatId = message.getChatId();
                chat1.relayId = message.relayId;

                create(chat1);
                // Reads the id back by chat_id and type because create does not hand the id to
                // this code.
                long id[] = readIds(select().where("chat_id", Is.EQUAL, chat1.chatId).where("type",Is.EQUAL,chatType));

                if(id!=null &&id.length>0){
                    chatIdCache = id[0];
                    ChatMemoryCache.getInstance().put(chatType,chatId,chatIdCache);
                }


            }
        }
        return chatIdCache;
    }
    public void deleteChat(Chat chat){
        // Removes rows by chat_id only; message rows are not touched here.
        delete().where("chat_id", Is.EQUAL, chat.chatId).execute();
    }
    public void insertGroupChat(List<Group> groupChats){
        // Bulk sync: each group is stored without creation text, and its participants are added.
        for(Group group:groupChats){
            insertGroupChat(group,false,"");

        }


    }
    private void getGroupData(final JoinedGroupMessage joinedGroupMessage){
        // A failed request is ignored, so no chat is made. parseResponse maps the JSON body to a
        // Group before onResponse runs.
        ManagerFactory.getSharedContext().getNetworkCallManager().getGroupData(joinedGroupMessage.groupId, new JLResponseManagerListener<Group>() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }

            @Override
            public Group parseResponse(String s) {

                Group group = JottContextWrapper.readValue(s,Group.class);

                return group;
            }

            @Override
            public void onResponse(Group success) {

                Chat chatLocal = getChatById(success.groupId);
                Chat chat = new Chat(success);
                // The joined-group text becomes the preview. The row is then updated or created
                // directly, without insertOrUpdate.
                chat.pendingText = joinedGroupMessage.message;
                if(chatLocal!=null){
                    updateChat(chat);
                }else {
                    create(chat);
                }


                // The joined message and the participant list are stored after the chat row.
                Message message = new Message(joinedGroupMessage);
                messageManager.create(message);
                groupParticipantsManager.addUsers(success.groupId, success.users);

            }
        });

    }
    public void insertGroupChat(Group group,boolean newGroupCreated,String ownerName){
        Chat chatLocal = getChatById(group.groupId);
        Chat chat = new Chat(group);
        // Only a newly created group gets a generated preview naming its owner.
        if(newGroupCreated) {
            chat.pendingText = group.getGroupCreatedText(ownerName,getContext());
        }
        if(chatLocal!=null){
            // Keeps the stored recent_time, so a sync does not move the group in the time-ordered
            // list.
            chat.recentTime = chatLocal.recentTime;
            updateChat(chat);
        }else {
            create(chat);
        }
        long chatId;
        if(newGroupCreated){
            // The row must exist before this read, since the creation message is attached to its
            // _id.
            chatId = getChatById(chat.chatId).id;
            Message message = new Message(group);
            message.messageChatId = chatId;
            message.text = chat.pendingText;

            messageManager.create(message);
        }
        // Participants are added for both new and existing groups.
        groupParticipantsManager.addUsers(group.groupId,group.users);

    }
    public void unJoinBlockingUsers(String groupId,  ArrayList<User> userArrayList){
        Message message;
        for(User user:userArrayList){
            // Only users flagged blockedBy get an auto-left message in the group, and that message
            // then refreshes the chat preview.
            if(user.blockedBy){
                message = Message.getAutoLeftGroup(groupId,user,getContext());
                MessageManager.getInstance().create(message);
                Chat chat = new Chat(message);
                insertOrUpdate(chat);
            }
        }
    }
    public boolean isMuted(String receiver){
        Chat chat =readFirst(select().where("chat_id", Is.EQUAL, receiver));
        // Missing chats count as unmuted, and any non-zero muted value counts as muted.
        return chat!=null &&chat.muted!=0L;
    }
    public String getChatRelayId(String chatId){
        Chat chat =readFirst(select().where("chat_id", Is.EQUAL, chatId));
        // Returns an empty string instead of null when no chat matches.
        return chat!=null?chat.relayId:"";

    }
    public void updateUserId(String oldUserId, String mergeUserId) {
        ContentValues contentValues= new ContentValues();
        // Every row with the old chat_id takes the merged id. The swap-user action calls this.
        contentValues.put("chat_id",mergeUserId);

        update()
                .where("chat_id", Is.EQUAL, oldUserId)
                .setValues(contentValues)
                .execute();
    }
}
