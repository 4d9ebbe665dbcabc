/*
 * Stores one row of the chat list as a database entity, keyed by chatId: a one-to-one
 * conversation, a group, or a list marker such as a section header or typing row. Its constructors
 * build a row from an incoming message event. They choose type 1 with the group id when the event
 * has a groupId, and type 0 with the other user's id otherwise, then take the muted state from the
 * already stored chat through ChatManager. The populate methods rewrite the preview text and time
 * of the chat passed to them for group and system events. getProperPendingText flattens that
 * preview for display.
 */
package com.pelvonix.android.jottmessenger.model;

import android.content.Context;
import android.util.Log;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.db.ChatManager;
import com.pelvonix.android.jottmessenger.db.SchoolManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.model.mqtt.AbstractBasicTimedMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.AddGroupMemberMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChangeGroupCoverMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChangeGroupNameMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChangeGroupOwnerMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChatMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChatReadyMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChatReadyPayload;
import com.pelvonix.android.jottmessenger.model.mqtt.DeepLinkMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.DeleteGroupMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.GroupCreationMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ImageMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ImagePlaceholderMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.JoinedGroupMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.JoinedSchoolMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.LeftGroupMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.RemoveGroupMemberMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.StickerImageMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.TypingMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.VideoMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.VideoPlaceholderMessage;
import com.pelvonix.android.jottmessenger.mqtt.MQTTUtil;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.model.Entity;

@Table(name = "chat")
public class Chat extends Entity implements Serializable
{

    private static final long serialVersionUID = 1L;
    //a Chat can be a 1v1 or a group
    //0 --> 1v1
    //1 --> group
    //2 --> block_user_section_header
    //4 -> search header
    //5 --> isTyping
    @Column(name = "type")
    public int type;

    //the unique id of the chat representing
    //user id for 1v1 or group id of group
    //block_user_section_user for block user section user item
    @Column(name = "chat_id")
    public String chatId;

    //the timestamp of the most recent action in the chat
    @Column(name = "recent_time")
    public long recentTime;

    //the name of the chat, name of user or name of group
    @Column(name = "name")
    public String name;

    //0 means notification is on
    //> 0 timestamp indicating that the notification is off till time
    @Column(name = "muted", nullable = true)
    public long muted;

    //if message is pending, it is stored here
    @Column(name = "pending_text", nullable = true)
    public String pendingText;

    //if pending image, this is populated with url
    @Column(name = "pending_image",nullable = true)
    public String pendingImage;

    //the id for section in chat's recycler view, if a section exists
    //section title in search header, userId in block_user_section_user
    @Column(name = "section_name", nullable = true)
    public String sectionName;

    //user object associated with chat's id
    public User user;

    //group object associated with chat's id
    public Group group;

    //if started, it will start at the beginning of the chat
    //if not, it will start from the left group
    @Column(name = "started")
    public boolean started;

    //if user is subscribed to chat
    @Column(name = "subscribed")
    public boolean subscribed;

    //if user has left group
    @Column(name = "left_group")
    public boolean left;

    //set if a message exists for group
    @Column(name = "seen")
    public boolean seen;

    @Column(name = "relay_id", nullable = true)
    public String relayId;

    /**
     * Set to 0 or 1 only by the ChatReadyMessage constructor from payload actions; other
     * constructors leave the default 0.
     */
    @Column(name = "chat_disable",nullable = true)
    public int chatDisable;//0, enable  1, disable

    //user ids for the group
    public ArrayList<User> users;

    /**
     * Not annotated as a column, so it is not persisted with the row.
     */
    public boolean isTyping;

    public Chat()
    {
        super();
    }

    /**
     * Base for the message constructors. It assumes a one-to-one chat keyed by the sender, stamps
     * the current GMT time and uses the message text as the preview; the constructors below then
     * correct type and chatId.
     */
    public Chat(AbstractBasicTimedMessage event)
    {
        this.type = 0;
        this.chatId = event.senderUserId;
        this.recentTime = TimeUtil.getCurrentGMTTime();
        this.name = event.senderName;
        this.pendingText = event.message;
    }

    /**
     * School-join and deep-link events create a one-to-one row keyed by the sender but always
     * titled Jott, with the event text as the preview.
     */
    public Chat(JoinedSchoolMessage event)
    {
        this.type = 0;
        this.chatId = event.senderUserId;
        this.recentTime = TimeUtil.getCurrentGMTTime();
        this.name = "Jott";
        this.pendingText = event.message;
    }
    public Chat(DeepLinkMessage event)
    {
        this.type = 0;
        this.chatId = event.senderUserId;
        this.recentTime = TimeUtil.getCurrentGMTTime();
        this.name = "Jott";
        this.pendingText = event.message;
    }
    /**
     * Typing rows use type 5 and carry no preview text.
     */
    public Chat(TypingMessage event)
    {
        this.type = 5;
        this.chatId = event.senderUserId;
        this.recentTime = TimeUtil.getCurrentGMTTime();
        this.name = "Jott";
    }

    public Chat(ChatMessage event)
    {
        this((AbstractBasicTimedMessage) event);
        // Example: groupId "g1" gives type 1 and chatId "g1"; an empty or null groupId gives type
        // 0 and the sender's user id.
        this.type = ViewUtil.isEmpty(event.groupId) ? 0 : 1;
        this.chatId = this.type == 0 ? event.senderUserId : event.groupId;
        updateMutedMessage();



    }
    public Chat(ChatReadyMessage event)
    {
        this((AbstractBasicTimedMessage) event);
        this.type = ViewUtil.isEmpty(event.groupId) ? 0 : 1;
        this.chatId = this.type == 0 ? event.senderUserId : event.groupId;
        // Payload actions are checked in order, so when several match, the last one decides; an
        // action matching neither phrase leaves chatDisable unchanged.
        if (event.getPayload() != null){
            for(ChatReadyPayload payload:event.getPayload()){
                if (payload.action.contains("enable chat")){
                    this.chatDisable = 0;
                }else if (payload.action.contains("disable chat")){
                    this.chatDisable = 1;
                }
            }
        }
        updateMutedMessage();
    }

    public Chat(ImageMessage event)
    {
        this((AbstractBasicTimedMessage) event);
        // The image url becomes the pending image while the message text stays the preview.
        this.pendingImage = event.url;
        this.type = ViewUtil.isEmpty(event.groupId) ? 0 : 1;
        this.chatId = this.type == 0 ? event.senderUserId : event.groupId;
        updateMutedMessage();
    }

    public Chat(VideoMessage event)
    {
        this((AbstractBasicTimedMessage) event);
        this.pendingImage = null;
        // Video rows drop any image and show the localized sent-a-video string read through the
        // static app context, which must already be set.
        this.pendingText = Application.getAppContext().getString(R.string.sent_a_video);
        this.type = ViewUtil.isEmpty(event.groupId) ? 0 : 1;
        this.chatId = this.type == 0 ? event.senderUserId : event.groupId;

        updateMutedMessage();
    }

    public Chat(StickerImageMessage event)
    {
        this((AbstractBasicTimedMessage) event);
        this.pendingText = Application.getAppContext().getString(R.string.sent_a_sticker);
        this.type = ViewUtil.isEmpty(event.groupId) ? 0 : 1;
        this.chatId = this.type == 0 ? event.senderUserId : event.groupId;

        updateMutedMessage();
    }

    public Chat(ImagePlaceholderMessage event)
    {
        this((AbstractBasicTimedMessage) event);
    	// Sets the pending image to an empty string rather than to null as the video constructors
    	// do.
    	this.pendingImage = "";
    	this.type = ViewUtil.isEmpty(event.groupId) ? 0 : 1;
    	this.chatId = this.type == 0 ? event.senderUserId : event.groupId;

        updateMutedMessage();
    }

    public Chat(VideoPlaceholderMessage event)
    {
        this((AbstractBasicTimedMessage) event);
        this.pendingImage = null;
        this.pendingText = Application.getAppContext().getString(R.string.sent_a_video);
        this.type = ViewUtil.isEmpty(event.groupId) ? 0 : 1;
        this.chatId = this.type == 0 ? event.senderUserId : event.groupId;

        updateMutedMessage();
    }

    public Chat(Message message)
    {
        this.type = ViewUtil.isEmpty(message.groupId) ? 0 : 1;
        // For a one-to-one message the chat id is the other participant: the receiver when the
        // current user sent it, and the sender otherwise.
        this.chatId = this.type == 0
                    ? (message.senderUserId.equals(UserPrefs.getInstance().getUser().userId) ? message.receiverUserId : message.senderUserId)
                    : message.groupId;
        // Copies muted from the stored chat. A non-zero value keeps the stored recentTime;
        // otherwise the row moves to the current time. muted can be non-zero here only when a
        // stored chat was found, since it defaults to 0.
        Chat storedChat = ChatManager.getInstance().getChatById(chatId);
        if(storedChat != null){
            this.muted = storedChat.muted;
        }
        if(muted!=0){
            recentTime = storedChat.recentTime;
        }else{
            this.recentTime = TimeUtil.getCurrentGMTTime();
        }
        this.pendingText = message.text;
    }

    /**
     * Builds a group row directly from a Group, with an empty preview and the group's own mute
     * value. users refers to the same list object as group.users, so a change to one shows in
     * both.
     */
    public Chat(Group group)
    {
        this.chatId = group.groupId;
        this.type = 1;
        this.name = group.name;
        this.recentTime = TimeUtil.getCurrentGMTTime();
        this.muted = group.mute;
        this.pendingText = "";
        this.relayId = group.relayId;
        this.users = group.users;
    }

    //modify join group message to joiner
    public void populateJoinedGroupMessage(Chat chat, JoinedGroupMessage msgEvent, Context ctx) {
        // Updates the chat passed in, not this instance, as do all the populate methods, setting
        // its time to now and its preview to the event text.
        chat.recentTime = TimeUtil.getCurrentGMTTime();
        chat.pendingText = msgEvent.message;
        // replace with actuall name here.
        if(!msgEvent.senderUserId.equals(UserPrefs.getInstance().getUser().userId)) {
            // For someone else's join, the first literal "You" is replaced by the sender's stored
            // name, or by the event's senderName when the user is unknown. Quoting keeps any regex
            // characters in the name literal. For example, "You joined the group" becomes the name
            // followed by " joined the group".
            UserManager userManager = UserManager.getInstance();
            User user = userManager.selectUserWithId(msgEvent.senderUserId);
            String userName = msgEvent.senderName;
            if(user!= null) {
                userName = user.name;
            }
            chat.pendingText = msgEvent.message.replaceFirst(Pattern.quote("You"), Matcher.quoteReplacement(userName));
        }
    }

    public void populateLeftGroupMessage(Chat chat, LeftGroupMessage msgEvent, Context ctx) {
        chat.recentTime = TimeUtil.getCurrentGMTTime();
        // The current user's own departure uses the fixed you-left string; anyone else's uses the
        // format string with the sender's name.
        if(msgEvent.senderUserId.equals(UserPrefs.getInstance().getUser().userId)) {
            chat.pendingText = ctx.getString(R.string.you_left_the_group);
        } else {
            chat.pendingText = ctx.getString(R.string.left_group_format, msgEvent.senderName);
        }
    }

    public void populateCreateGroupMessage(Chat chat, GroupCreationMessage msgEvent, Context ctx) {
        chat.recentTime = TimeUtil.getCurrentGMTTime();
        chat.pendingText = msgEvent.message;
    }

    public void populateRemoveGroupMessage(Chat chat, RemoveGroupMemberMessage msgEvent, Context ctx) {
        chat.recentTime = TimeUtil.getCurrentGMTTime();
        // The removed person is shown as the localized "you" when it is the current user, as the
        // stored user's name otherwise, and as an empty name when that user is not stored.
        if(msgEvent.removeeId.equals(UserPrefs.getInstance().getUser().userId)) {
            chat.pendingText = ctx.getString(R.string.removed_group_member_format, ctx.getString(R.string.you));
        } else {
            chat.pendingText = ctx.getString(R.string.removed_group_member_format, UserManager.getInstance().selectUserWithId(msgEvent.removeeId) != null ? UserManager.getInstance().selectUserWithId(msgEvent.removeeId).name : "");
        }
    }

    public void populateChangeGroupCoverMessage(Chat chat, ChangeGroupCoverMessage msgEvent, Context ctx) {
        chat.recentTime = TimeUtil.getCurrentGMTTime();
        chat.pendingText = msgEvent.message;
    }

    public void populateChangeGroupNameMessage(Chat chat, ChangeGroupNameMessage msgEvent, Context ctx) {
        chat.recentTime = TimeUtil.getCurrentGMTTime();
        chat.pendingText = msgEvent.message;
    }

    public void populateChangeGroupOwnerMessage(Chat chat, ChangeGroupOwnerMessage msgEvent, Context ctx) {
        chat.recentTime = TimeUtil.getCurrentGMTTime();
        // An empty or null message is copied as is; otherwise every occurrence of the current
        // user's name is replaced with "you".
        if(TextUtil.isEmptyOrNull(msgEvent.message)) {
            chat.pendingText = msgEvent.message;
        } else {
            if (msgEvent.message.contains(UserPrefs.getInstance().getUser().name)) {
                chat.pendingText = msgEvent.message.replace(UserPrefs.getInstance().getUser().name, new StringBuilder("you"));
            } else {
                chat.pendingText = msgEvent.message;
            }
        }
    }
    /**
     * Only group rows (type 1) take muted from the stored chat, and one-to-one rows keep 0 here.
     * When muted is non-zero and a stored chat exists, its recentTime replaces the current time,
     * so a muted chat's time does not advance on new messages.
     */
    private void updateMutedMessage(){
        if (this.type==1 && ChatManager.getInstance().getChatById(chatId)!=null){
            Log.d("zzzz", " Chat(ChatMessage event):"+  ChatManager.getInstance().getChatById(chatId).muted );
            this.muted = ChatManager.getInstance().getChatById(chatId).muted;
        }
        Log.d("zzzz", "chat recent muted after received:" + muted);
        if(muted!=0 && ChatManager.getInstance().getChatById(chatId) !=null){
            recentTime = ChatManager.getInstance().getChatById(chatId).recentTime;
        }
    }

    public void populateDeleteGroupMessage(Chat chat, DeleteGroupMessage msgEvent, Context ctx) {
        chat.recentTime = TimeUtil.getCurrentGMTTime();
        chat.pendingText = msgEvent.message;
    }

    public void populateUsersAddedToGroupMessage(Chat chat, ArrayList<User> users, Context ctx) {
        chat.recentTime = TimeUtil.getCurrentGMTTime();
        // The preview names only the last user in the list; an empty list makes get(-1) throw
        // IndexOutOfBoundsException.
        chat.pendingText = ctx.getString(R.string.added_to_group_format, ctx.getString(R.string.you), (users.get(users.size() - 1).name));
    }

    public void populateAddToGroupMessage(Chat chat, AddGroupMemberMessage msgEvent, Context ctx) {
        chat.recentTime = TimeUtil.getCurrentGMTTime();
        chat.pendingText = msgEvent.message;
    }


    /**
     * Compares each member's id with the current user's id and stops at the first match; users
     * must be non-null.
     */
    private boolean containsUser(Chat chat) {
        for(User user: chat.users) {
            if(user.userId.equals(UserPrefs.getInstance().getUser().userId)) {
                return true;
            }
        }
        return false;
    }

    public void populateAddToGroupMessage(Chat chat, ArrayList<User> addedUsers, Context ctx) {
        chat.recentTime = TimeUtil.getCurrentGMTTime();
        // Builds the preview through MQTTUtil from the added users, unlike the overload above,
        // which copies the event text.
        chat.pendingText = MQTTUtil.getAddGroupMessage(addedUsers, true);
    }

    public void addUser(User user) {
        // Creates the list on first use. A user whose id is already present is ignored, so adding
        // the same user twice leaves one entry; each call scans the whole list.
        if(users == null) {
            users = new ArrayList<>();
        }
        for(int i=0; i< users.size(); i++) {
            if(users.get(i).userId.equals(user.userId)) {
                return;
            }
        }
        users.add(user);
    }

    public void addUsers(ArrayList<User> _users) {
        for(User user : _users) {
            addUser(user);
        }
    }

    public void populateJoinedSchoolMessage(Chat chat,JoinedSchoolMessage message, Context context){
        chat.recentTime = TimeUtil.getCurrentGMTTime();
        // Non-empty event text wins. Otherwise the text uses the user's first name, split on
        // spaces, and the school name when the event has a school id; an unknown user or school
        // gives an empty string.
        if(!ViewUtil.isEmpty(message.message)){
            chat.pendingText = message.message;
        }else{
            UserManager userManager = UserManager.getInstance();
            User user = userManager.selectUserWithId(message.userId);
            if(ViewUtil.isEmpty(message.schoolId)){
                chat.pendingText = context.getString(R.string.your_friend_joined_jott_format,user != null ? user.name.split(" ")[0] : "");
            }else{
                SchoolManager schoolManager = SchoolManager.getInstance();
                School school = schoolManager.selectSchoolWithId(message.schoolId);
                chat.pendingText = context.getString(R.string.your_friend_joined_school_format,user != null ? user.name.split(" ")[0] : "", school != null ? school.name : "");
            }
        }
    }


    /**
     * Removes line breaks by joining the non-empty lines with nothing between them; for example,
     * "hi\n\nthere" becomes "hithere". Text without a newline, including null, is returned
     * unchanged.
     */
    public String getProperPendingText(){
        String realText = "";
        if (pendingText!=null && pendingText.contains("\n")){
            String[] texts = pendingText.split("\n");

            StringBuilder stringBuilder = new StringBuilder();

            for(String text:texts){
                if (!TextUtil.isEmptyOrNull(text)){
                    stringBuilder.append(text);
                }
            }

            realText = stringBuilder.toString();
        }else{
            realText = pendingText;
        }

        return realText;


    }






}
