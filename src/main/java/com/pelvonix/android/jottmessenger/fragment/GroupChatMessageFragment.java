/*
 * Shows one group conversation and connects it to local storage and MQTT. On resume it reloads the
 * group's stored messages, fills in sender, added-user and heart data, and hands them to a
 * GroupMessageListAdapter. Text, sticker and image sends publish to the group topic, save a local
 * Message and chat summary, and tell the host Listener. If the user has left the group, each send
 * first rejoins through Querist and then replays itself. Public onEvent overloads take incoming
 * message objects, filter most by chat id, and update the list, the typing footer and the
 * seen/read state. Images travel as a placeholder, then a background upload, then a timed image
 * message holding the uploaded file name.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.GroupMessageListAdapter;
import com.pelvonix.android.jottmessenger.adapter.MessageListAdapter;
import com.pelvonix.android.jottmessenger.api.Querist;
import com.pelvonix.android.jottmessenger.api.callback.DefaultCallback;
import com.pelvonix.android.jottmessenger.db.ChatManager;
import com.pelvonix.android.jottmessenger.db.MessageDetailsManager;
import com.pelvonix.android.jottmessenger.db.MessageManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.model.Chat;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.model.MessageDetail;
import com.pelvonix.android.jottmessenger.model.StickerPack;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.mqtt.AbstractGroupMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChatMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.DeliveredMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.HeartedMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ImageMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ImagePlaceholderMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.JoinedGroupMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.LeftGroupMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ReadMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.StickerImageMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.TypingMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.UnheartedMessage;
import com.pelvonix.android.jottmessenger.model.response.ErrorMessageResponse;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.pelvonix.android.jottmessenger.model.response.UserDataResponse;
import com.pelvonix.android.jottmessenger.mqtt.MQTTUtil;
import com.pelvonix.android.jottmessenger.util.AnimUtil;
import com.pelvonix.android.jottmessenger.util.CameraUtil;
import com.pelvonix.android.jottmessenger.util.CroutonUtil;
import com.pelvonix.android.jottmessenger.util.FontUtil;
import com.pelvonix.android.jottmessenger.util.GroupImageUtil;
import com.pelvonix.android.jottmessenger.util.ImageChooser;
import com.pelvonix.android.jottmessenger.util.NetworkUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.pelvonix.android.jottmessenger.util.strings.SoundsUtil;
import com.pelvonix.android.jottmessenger.view.StickersHolderView;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.droidparts.util.L;
import org.json.JSONObject;

/**
 * One object serves as click handler, text watcher, adapter listener, image-chooser listener and
 * sticker listener, so every callback shares the fields below. The host activity must implement
 * the nested Listener, which onAttach enforces.
 */
public class GroupChatMessageFragment extends JottFragment implements View.OnClickListener, TextWatcher, GroupMessageListAdapter.Listener, ImageChooser.Listener, StickersHolderView.Listener {

    private static final String TAG = GroupChatMessageFragment.class.getSimpleName();
    private ListView messageList;
    private GroupMessageListAdapter adapter;
    private MessageManager messageManager;
    private ChatManager chatManager;
    private UserManager userManager;
    private MessageDetailsManager messageDetailsManager;

    private EditText messageBoxET;
    private ImageView messageBoxImage;
    private TextView sendBtn;
    private ImageButton deleteImageBtn, cameraBtn, addUsersBtn;
    private Button timerBtn;
    private View imageMsgContainer;
    private TextView stickerButton;
    /**
     * Becomes true once a typing notice is sent, so each message being written sends at most one.
     * sendMessage resets it.
     */
    private boolean sentTypingMessage;
    private Chat chat;
    private View footerView;
    /**
     * Replaced in onResume by the group's stored messages. It keeps its initial empty list if chat
     * is null.
     */
    private ArrayList<Message> messages = new ArrayList<Message>();
    private Listener listener;
    /**
     * Path of the photo picked for sending. While it is non-empty, onTextChanged keeps the send
     * button shown even when the text box is empty.
     */
    private String imagePath;

    private ImageChooser imageChooser;
    private StickersHolderView stickersHolderView;
    /**
     * Posts typingRunnable. The runnable takes the typing footer off the list once 20 seconds pass
     * with no new TypingMessage.
     */
    private Handler typingHandler;
    private Runnable typingRunnable;

    /**
     * Set only by the camera button. It makes onFragmentActivityResult pass the next result to the
     * chooser and no other result.
     */
    private boolean pickImage = false;

    /**
     * Expiry value sent with text and image messages. The timer button cycles it 0 → 5 → 10 → 20 →
     * 0, and any other value resets it to 0.
     */
    private int timerCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_message, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        imageChooser = new ImageChooser(getActivity(), this);

        if (getArguments() != null) {
            // Later steps read chat.id and chat.chatId without checks, so this fragment expects
            // its arguments to carry the chat.
            chat = (Chat) getArguments().getSerializable("keyChatListItem");
        }

        messageManager = MessageManager.getInstance();
        chatManager = ChatManager.getInstance();
        this.userManager = UserManager.getInstance();
        this.messageDetailsManager = MessageDetailsManager.getInstance();

        // The adapter must exist before initViews, because initViews hands it to the ListView.
        adapter = new GroupMessageListAdapter(getActivity(), chat);
        adapter.setListener(this);

        initViews();

        typingHandler = new Handler();

        // Removes the footer only if it is still attached, since a new message may already have
        // removed it.
        typingRunnable = new Runnable() {
            @Override
            public void run() {
                if (messageList.getFooterViewsCount() > 0) {
                    messageList.removeFooterView(footerView);
                }
            }
        };

        // Uses the local database id (chat.id). The MQTT topic and filter code use chat.chatId
        // instead.
        messageManager.markAllSeen(chat.id);
    }

    private void initViews() {

        addUsersBtn = (ImageButton) getView().findViewById(R.id.btn_add_users);
        addUsersBtn.setOnClickListener(this);

        timerBtn = (Button) getView().findViewById(R.id.btn_timer);
        // Clears any text transformation so the single-letter labels reach the icon font exactly
        // as set. Each of the four timer states sets its own letter and color.
        timerBtn.setTransformationMethod(null);
        FontUtil.setIconFont(timerBtn);
        timerBtn.setText("z");
        timerBtn.setTextColor(getResources().getColor(R.color.text_light_gray));
        timerBtn.setOnClickListener(this);

        cameraBtn = (ImageButton) getView().findViewById(R.id.btn_camera);
        cameraBtn.setOnClickListener(this);

        messageBoxImage = (ImageView) getView().findViewById(R.id.image_msg_box);

        deleteImageBtn = (ImageButton) getView().findViewById(R.id.btn_delete_image);
        deleteImageBtn.setOnClickListener(this);

        imageMsgContainer = getView().findViewById(R.id.image_msg_container);

        messageBoxET = (EditText) getView().findViewById(R.id.et_msg_box);
        messageBoxET.addTextChangedListener(this);

        sendBtn = (TextView) getView().findViewById(R.id.text_send);
        sendBtn.setOnClickListener(this);
        sendBtn.setVisibility(View.GONE);

        messageList = (ListView) getView().findViewById(R.id.chat_listview);
        stickersHolderView = (StickersHolderView) getView().findViewById(R.id.sticker_holder);
        stickersHolderView.setListener(this);

        stickerButton = (TextView) getView().findViewById(R.id.btn_stickers);
        stickerButton.setOnClickListener(this);
        //Initially hidden
        ViewUtil.setInvisible(true, stickersHolderView);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AnimUtil.slideToBottom(stickersHolderView, false);
                ViewUtil.setInvisible(false, stickersHolderView);
            }
        }, 300);
        FontUtil.setIconFont(stickerButton);

        // The footer is added before setAdapter and removed right after. This makes the ListView
        // wrap the adapter in a header/footer adapter, which older platform versions need before
        // addFooterView can be called again later.
        footerView = View.inflate(getActivity(), R.layout.view_user_typing, null);
        messageList.addFooterView(footerView);

        messageList.setAdapter(adapter);

        messageList.removeFooterView(footerView);

        ImageView typingImage = (ImageView) footerView.findViewById(R.id.typing_image);

        // The typing animation starts once here and keeps running whether or not the footer is
        // attached.
        AnimationDrawable typingAnimationDrawable = (AnimationDrawable) typingImage.getDrawable();
        typingAnimationDrawable.setCallback(typingImage);
        typingAnimationDrawable.setVisible(true, true);
        typingAnimationDrawable.start();
    }

    private void scrollListViewToBottom() {
        scrollListViewToBottom(0);
    }

    /**
     * Posting to the list runs the selection after pending layout, so newly added rows exist
     * first. The target is the last adapter row, count − 1. A positive delay waits that many
     * milliseconds instead.
     */
    private void scrollListViewToBottom(int delay) {
        if (messageList != null) {
            if (delay == 0) {
                messageList.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            messageList.setSelection(adapter.getCount() - 1);
                        }
                    }
                });
            } else {
                messageList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            messageList.setSelection(adapter.getCount() - 1);
                        }
                    }
                }, delay);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The camera and send branches both stop with an info crouton when there is no connection,
        // so nothing is picked or published offline.
        if (v == cameraBtn) {
            if (!NetworkUtil.isConnected()) {
                CroutonUtil.cancelAllCroutons();
                CroutonUtil.showCrouton(getActivity(), getString(R.string.not_connected), CroutonUtil.ALERT_INFO);
                return;
            }
            pickImage = true;
            imageChooser.pickImage();
        } else if (v == sendBtn) {
            if (!NetworkUtil.isConnected()) {
                CroutonUtil.cancelAllCroutons();
                CroutonUtil.showCrouton(getActivity(), getString(R.string.not_connected), CroutonUtil.ALERT_INFO);
                return;
            }
            // Only blank input is skipped, and the emptiness test uses the trimmed text. The text
            // actually sent keeps its spaces, for example "  hi " is sent as-is. The box is
            // cleared in both cases.
            if (!ViewUtil.isEmpty(messageBoxET.getText().toString().trim())) {
                sendMessage(messageBoxET.getText().toString());
            }
            messageBoxET.setText("");
        } else if (v == deleteImageBtn) {
            // Drops the pending image and restores the buttons from the current text. Non-blank
            // text shows Send. Blank text shows the camera and sticker buttons.
            imageMsgContainer.setVisibility(View.GONE);
            imagePath = null;
            messageBoxImage.setImageBitmap(null);
            if (messageBoxET.getText().toString().trim().length() > 0) {
                sendBtn.setVisibility(View.VISIBLE);
                cameraBtn.setVisibility(View.GONE);
                stickerButton.setVisibility(View.GONE);
            } else {
                sendBtn.setVisibility(View.GONE);
                cameraBtn.setVisibility(View.VISIBLE);
                stickerButton.setVisibility(View.VISIBLE);
            }
        } else if (v == addUsersBtn) {
            listener.addUsersToGroup(chat);
        } else if (v == timerBtn) {
            // The button is hidden during the update and shown again after it. Example: a press at
            // 10 moves to 20, with label "I" in light blue. A press at 20 returns to 0, with label
            // "z" in gray.
            timerBtn.setVisibility(View.INVISIBLE);

            switch (timerCount) {
                case 0:
                    timerCount = 5;
                    timerBtn.setText("A");
                    timerBtn.setTextColor(getResources().getColor(R.color.text_light_blue));
                    break;
                case 5:
                    timerCount = 10;
                    timerBtn.setText("B");
                    timerBtn.setTextColor(getResources().getColor(R.color.text_light_blue));
                    break;
                case 10:
                    timerCount = 20;
                    timerBtn.setText("I");
                    timerBtn.setTextColor(getResources().getColor(R.color.text_light_blue));
                    break;
                case 20:
                    timerCount = 0;
                    timerBtn.setText("z");
                    timerBtn.setTextColor(getResources().getColor(R.color.text_light_gray));
                    break;
                default:
                    timerCount = 0;
                    timerBtn.setText("z");
                    timerBtn.setTextColor(getResources().getColor(R.color.text_light_gray));
                    break;
            }
            timerBtn.setVisibility(View.VISIBLE);

        } else if (v == stickerButton) {
            // If the soft keyboard is open, the code waits 300 ms, hides the keyboard, and only
            // then slides the sticker panel up on the UI thread. Otherwise the panel opens at
            // once.
            if (ViewUtil.isKeyboardActive(getActivity())) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtil.hideKeyboard(stickerButton);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showStickerKeyboard(true);
                            }
                        });
                    }
                }, 300);
            } else {
                showStickerKeyboard(true);
            }

        }
    }

    private void sendMessage(String msg) {
        // A left group is rejoined first. rejoinGroup calls this method again after a successful
        // rejoin, when chat.left is false.
        if (chat.left) {
            rejoinGroup(msg, null);
        } else {
            // MQTTUtil publishes the text with the current timerCount and returns the ChatMessage.
            // That message is the source for both the local Message row and the chat summary
            // below.
            ChatMessage chatMessage = MQTTUtil.sendChatMessage(getGroupTopic(), msg, timerCount, "ignore", chat.chatId, false);

            Message message = MessageManager.getInstance().create(chatMessage, true);
            messageDetailsManager.messageSent(chat, message);
            // We need to fill in the rest of the message data
            message.user = UserPrefs.getInstance().getUser();
            message.animate = true;
            adapter.add(message);
            sentTypingMessage = false;

            scrollListViewToBottom();
            // This local chat shadows the field. It is the summary row passed to
            // insertOrUpdateChat, while this.chat stays the open conversation.
            Chat chat = new Chat(chatMessage);
            if (timerCount > 0) {
                // When a timer is set, the summary stores the sent_a_message string as
                // pendingText.
                chat.pendingText = getString(R.string.sent_a_message);
            }
            // The chat id is worked out from the saved message relative to the current user, not
            // copied from the field.
            chat.chatId = message.getChatId(UserPrefs.getInstance().getUser().userId);
            insertOrUpdateChat(chat);
        }
    }

    @Override
    public void sendSticker(String packId, String stickerId) {
        if (chat.left) {
            rejoinGroup(null, null, packId, stickerId);
        } else {
            // Sticker images are read from the unzipped pack folder as <packId>/<stickerId>.png.
            String filePath = StickerPack.UNZIPPED_LOCATION + File.separator + packId + File.separator + stickerId + ".png";
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoding bounds only reads the width and height without loading pixels. Those sizes
            // go into the sticker message.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            StickerImageMessage stickerImageMessage = MQTTUtil.sendStickerImageMessage(getGroupTopic(), packId, stickerId, options.outWidth, options.outHeight, "ignore", chat.chatId, false);

            Message message = MessageManager.getInstance().create(stickerImageMessage, true);
            messageDetailsManager.messageSent(chat, message);
            message.user = UserPrefs.getInstance().getUser();
            //VERY VERY IMPORTANT - DO NOT SEND ANIMATION CRAP
            adapter.add(message);
            scrollListViewToBottom();
            Chat chat = new Chat(stickerImageMessage);
            chat.chatId = message.getChatId(UserPrefs.getInstance().getUser().userId);
            insertOrUpdateChat(chat);
        }
    }

    private void sendImageMessage(String imagePath) {
        if (chat.left) {
            rejoinGroup(null, imagePath);
        } else {
            // A placeholder with empty text is published first. The real image message follows
            // only after UploadPictureFile succeeds.
            ImagePlaceholderMessage imagePlaceholderMessage = MQTTUtil.sendImagePlaceHolderMessage(getGroupTopic(), "", "ignore", chat.chatId, false);

            // The local row keeps the on-device path and the timer value, so the image can be
            // shown before the upload finishes.
            Message message = MessageManager.getInstance().create(imagePlaceholderMessage, imagePath, timerCount);
            messageDetailsManager.messageSent(chat, message);
            adapter.add(message);

            scrollListViewToBottom();

            Chat chat = new Chat(imagePlaceholderMessage);
            chat.chatId = message.getChatId(UserPrefs.getInstance().getUser().userId);
            insertOrUpdateChat(chat);

            File file = new File(imagePath);
            // The string passed to execute is never read. The upload uses the constructor fields.
            new UploadPictureFile("chat/imageUpload", file, "chat", message).execute("");
        }
    }

    private void rejoinGroup(final String textMessage, final String imagePath) {
        rejoinGroup(textMessage, imagePath, null, null);
    }

    /**
     * Only onSuccess is overridden, so pending content is sent only after a successful rejoin. On
     * success the chat is marked joined and unmuted, saved with a "joined" summary, a joined-group
     * row is added, and the group is notified. Then at most one of text, image or sticker is
     * replayed, in that order of priority.
     */
    private void rejoinGroup(final String textMessage, final String imagePath, final String packId, final String stickerId) {
        Querist.reJoinGroup(chat.chatId, new DefaultCallback<SimpleStatusResponse>(getActivity()) {
            @Override
            public void onSuccess(SimpleStatusResponse success) {
                super.onSuccess(success);
                GroupChatMessageFragment.this.chat.left = false;
                GroupChatMessageFragment.this.chat.muted = false;
                GroupChatMessageFragment.this.chat.pendingText = GroupChatMessageFragment.this.getActivity().getString(R.string.joined_group_format, GroupChatMessageFragment.this.getActivity().getString(R.string.you));
                GroupChatMessageFragment.this.chatManager.updateChat(GroupChatMessageFragment.this.chat);
                Message message = GroupChatMessageFragment.this.messageManager.joinedGroup(GroupChatMessageFragment.this.chat);
                GroupChatMessageFragment.this.adapter.add(message);
                MQTTUtil.notifyYouJoinedGroup(GroupChatMessageFragment.this.chat.chatId, GroupChatMessageFragment.this.chat.relayId);
                if (textMessage != null) {
                    GroupChatMessageFragment.this.sendMessage(textMessage);
                } else if (imagePath != null) {
                    GroupChatMessageFragment.this.sendImageMessage(imagePath);
                } else if (packId != null) {
                    GroupChatMessageFragment.this.sendSticker(packId, stickerId);
                }
            }
        });
    }

    private void insertOrUpdateChat(Chat chat) {
        // When insertOrUpdate returns true, the row is read back by chatId to get its database id.
        // That id is written to both the summary and the open chat, so later markAllSeen calls use
        // it. Otherwise the summary takes the open chat's existing id.
        if (chatManager.insertOrUpdate(chat)) {
            Chat insertedChat = chatManager.getChatById(chat.chatId);
            this.chat.id = chat.id = insertedChat.id;
        } else {
            chat.id = this.chat.id;
        }

        L.d("New message sent [Chat: %s]", chat);

        // The summary is built from a message and carries the open chat's member list before the
        // listener gets it.
        chat.users = this.chat.users;
        listener.onMessageSent(chat);
        SoundsUtil.playSentMessageSound(getActivity());
    }

    private String getGroupTopic() {
        String relayId;
        // The relay id comes from the chat first, then from its group, then from a ChatManager
        // lookup by chatId. The topic is built from that relay id and the chat id.
        if (chat.relayId != null) {
            relayId = chat.relayId;
        } else if (chat.group != null) {
            relayId = chat.group.relayId;
        } else {
            relayId = ChatManager.getInstance().getChatRelayId(chat.chatId);
        }
        return MQTTUtil.getTopicString(MQTTUtil.Topic.GROUP, relayId, chat.chatId);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The send button is shown only while there is non-blank text or a pending image.
        // Otherwise the camera and sticker buttons come back.
        if (s.toString().trim().length() == 0 && ViewUtil.isEmpty(imagePath)) {
            sendBtn.setVisibility(View.GONE);
            cameraBtn.setVisibility(View.VISIBLE);
            stickerButton.setVisibility(View.VISIBLE);
        } else {
            sendBtn.setVisibility(View.VISIBLE);
            cameraBtn.setVisibility(View.GONE);
            stickerButton.setVisibility(View.GONE);
        }
        // A typing notice goes out once the trimmed text passes three characters. For example,
        // "hey" sends nothing and "hey!" sends one notice.
        if (s.toString().trim().length() > 3 && !sentTypingMessage) {
            sentTypingMessage = true;
            MQTTUtil.sendTyping(getGroupTopic(), chat.chatId);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public void onEvent(ChatMessage msgEvent) {
        // Events from other chats, or events without a group id, are ignored.
        if (null != msgEvent && null != adapter && !ViewUtil.isEmpty(msgEvent.groupId)
                && chat.chatId.equals(msgEvent.groupId)) {

            // A new message from the group ends the typing display. The footer is removed and the
            // pending 20-second removal is cancelled.
            if (messageList.getFooterViewsCount() > 0) {
                messageList.removeFooterView(footerView);
            }

            typingHandler.removeCallbacks(typingRunnable);

            Message m = new Message(msgEvent);
            m.messageChatId = ChatManager.getInstance().getChatIdFromMessage(m);
            adapter.add(m);
            scrollListViewToBottom();

            // Only messages with no positive expiry are marked seen and reported read here. Timed
            // messages are handled when clicked, through didClickTimedMessage.
            if (msgEvent.expiry == null || msgEvent.expiry <= 0) {
                messageManager.setSeen(msgEvent.messageGuid);
                MQTTUtil.notifyRead(msgEvent);
            }
        }
    }

    public void onEvent(ImageMessage msgEvent) {
        if (null != msgEvent && null != adapter && !ViewUtil.isEmpty(msgEvent.groupId)
                && chat.chatId.equals(msgEvent.groupId)) {
            if (messageList.getFooterViewsCount() > 0) {
                messageList.removeFooterView(footerView);
            }

            typingHandler.removeCallbacks(typingRunnable);

            Message m = new Message(msgEvent);
            // Unlike text events, image events get their sender from the local user table and go
            // through addImageMessage.
            m.user = userManager.selectUserWithId(msgEvent.senderUserId);
            m.messageChatId = ChatManager.getInstance().getChatIdFromMessage(m);
            adapter.addImageMessage(m);

            scrollListViewToBottom();

            if (msgEvent.expiry == null || msgEvent.expiry <= 0) {
                messageManager.setSeen(msgEvent.messageGuid);
                MQTTUtil.notifyRead(msgEvent);
            }
        }
    }

    /**
     * Placeholders are shown but not marked seen or read. That happens when the matching
     * ImageMessage arrives.
     */
    public void onEvent(ImagePlaceholderMessage msgEvent) {
        if (null != msgEvent && null != adapter && !ViewUtil.isEmpty(msgEvent.groupId)
                && chat.chatId.equals(msgEvent.groupId)) {
            if (messageList.getFooterViewsCount() > 0) {
                messageList.removeFooterView(footerView);
            }

            typingHandler.removeCallbacks(typingRunnable);

            Message m = new Message(msgEvent);
            m.messageChatId = ChatManager.getInstance().getChatIdFromMessage(m);
            adapter.add(m);

            scrollListViewToBottom();
        }
    }

    public void onEvent(StickerImageMessage msgEvent) {
        if (null != msgEvent && null != adapter && !ViewUtil.isEmpty(msgEvent.groupId)
                && chat.chatId.equals(msgEvent.groupId)) {
            if (messageList.getFooterViewsCount() > 0) {
                messageList.removeFooterView(footerView);
            }

            typingHandler.removeCallbacks(typingRunnable);

            Message m = new Message(msgEvent);
            m.messageChatId = ChatManager.getInstance().getChatIdFromMessage(m);
            adapter.add(m);

            scrollListViewToBottom();

            // Stickers are marked seen and reported read with no expiry check.
            messageManager.setSeen(msgEvent.messageGuid);
            MQTTUtil.notifyRead(msgEvent);
        }
    }

    public void onEvent(final JoinedGroupMessage msgEvent) {
        // This filter has no empty-id check. An event with a null groupId does not match, because
        // equals(null) is false.
        if (null != msgEvent && null != adapter && chat.chatId.equals(msgEvent.groupId)) {
            if (messageList.getFooterViewsCount() > 0) {
                messageList.removeFooterView(footerView);
            }

            typingHandler.removeCallbacks(typingRunnable);

            final Message m = new Message(msgEvent);
            m.messageChatId = ChatManager.getInstance().getChatIdFromMessage(m);
            // The added member, if any, is looked up locally. If the sender is unknown, their data
            // is fetched from the server. A failed fetch falls back to a User with only the id and
            // name from the event.
            User user = userManager.selectUserWithId(m.senderUserId);
            if (!ViewUtil.isEmpty(m.userId)) {
                User addedUser = userManager.selectUserWithId(m.userId);
                m.addedUser = addedUser;
            }
            if (user != null) {
                didGetUserData(m, user, msgEvent);
            } else {
                Querist.getUserData(m.senderUserId, new DefaultCallback<UserDataResponse>(getActivity()) {
                    @Override
                    public void onSuccess(UserDataResponse success) {
                        super.onSuccess(success);
                        didGetUserData(m, success.user, msgEvent);
                    }

                    @Override
                    public void onFailure(ErrorMessageResponse errorResponse) {
                        super.onFailure(errorResponse);
                        User user = new User();
                        user.userId = m.senderUserId;
                        user.name = msgEvent.senderName;
                        didGetUserData(m, user, msgEvent);
                    }
                });
            }
            // The message is marked seen right away, even when the row itself is added later by
            // the server callback.
            messageManager.setSeen(msgEvent.messageGuid);
        }
    }

    /**
     * Every join and leave row passes through here, so the user is always attached before the
     * adapter sees the row.
     */
    private void didGetUserData(Message message, User user, AbstractGroupMessage msgEvent) {
        message.user = user;
        adapter.add(message);
        scrollListViewToBottom();
    }

    public void onEvent(LeftGroupMessage msgEvent) {
        if (null != msgEvent && null != adapter && chat.chatId.equals(msgEvent.groupId)) {
            if (messageList.getFooterViewsCount() > 0) {
                messageList.removeFooterView(footerView);
            }

            typingHandler.removeCallbacks(typingRunnable);

            Message m = new Message(msgEvent);
            m.messageChatId = ChatManager.getInstance().getChatIdFromMessage(m);
            // Leave events never query the server. An unknown sender gets a User built from the
            // event's id and name.
            User user = userManager.selectUserWithId(m.senderUserId);
            if (user != null) {
                didGetUserData(m, user, msgEvent);
            } else {
                User _user = new User();
                _user.userId = msgEvent.senderUserId;
                _user.name = msgEvent.senderName;
                didGetUserData(m, _user, msgEvent);
            }
            messageManager.setSeen(msgEvent.messageGuid);
        }
    }

    public void onEvent(HeartedMessage msgEvent) {
        // Heart events are not filtered by chat. The adapter matches on the message guid.
        adapter.updateMessageHearted(msgEvent.messageGuid, true);
    }

    public void onEvent(UnheartedMessage msgEvent) {
        adapter.updateMessageHearted(msgEvent.messageGuid, false);
    }

    public void onEvent(DeliveredMessage msgEvent) {
        // update message status
        updateMessageStatus(msgEvent.messageGuid, Message.Status.DELIVERED.ordinal());
    }

    public void onEvent(ReadMessage msgEvent) {
        // Any read event marks every row read, unless the last row is already READ.
        markAllRead();
    }

    public void onEvent(TypingMessage msgEvent) {
        if (msgEvent != null && !ViewUtil.isEmpty(msgEvent.groupId) && msgEvent.groupId.equals(chat.chatId)) {
            // The footer is attached only once, however many typing events arrive. Each event
            // rebuilds the group picture and restarts the 20-second timer, so continued typing
            // keeps the footer up.
            if (messageList.getFooterViewsCount() == 0) {
                messageList.addFooterView(footerView);
            }
            ViewGroup imageHolder = (ViewGroup) footerView.findViewById(R.id.group_picture_combiner);
            GroupImageUtil.makeGroupImage(getActivity(), imageHolder, chat);

            scrollListViewToBottom();

            typingHandler.removeCallbacks(typingRunnable);
            typingHandler.postDelayed(typingRunnable, 20000);
        }
    }

    /**
     * Only rows on screen are patched directly. Adapter position i maps to child i − start, so
     * with the first visible row at 10, a match at 12 updates child 2. notifyDataSetChanged then
     * refreshes the list either way. newStatus must be a valid Status ordinal.
     */
    public void updateMessageStatus(String guid, int newStatus) {
        int start = messageList.getFirstVisiblePosition();
        int j = messageList.getLastVisiblePosition();
        for (int i = start; i <= j; i++) {
            Message msg = (Message) messageList.getItemAtPosition(i);
            if (msg != null && guid.equalsIgnoreCase(msg.messageGuid)) {
                msg.messageStatus = newStatus;
                ImageView iv = (ImageView) messageList.getChildAt(i - start).findViewById(R.id.image_msg_status);
                iv.setImageResource(MessageListAdapter.MESSAGE_STATUS_IMAGES[newStatus]);
                break;
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDeleteClicked(Message message) {
        L.d("Delete message with id: " + message.messageId);
        messageManager.deleteMessage(message);
    }

    @Override
    public void onHeartClicked(Message message) {
        // The rejoin request is asynchronous, so the heart below is stored and published without
        // waiting for it.
        if (chat.left) {
            rejoinGroup(null, null);
        }
        // message.iHearted is taken as the new state and decides between a heart and an unheart
        // message.
        messageManager.setHearted(message.messageGuid, message.iHearted);
        if (message.iHearted) {
            // The wording sent with the heart is "your photo" when the message has an image and
            // "your message" otherwise.
            MQTTUtil.sendHeartedMessage(getGroupTopic(), chat.chatId, message.senderUserId, ViewUtil.isEmpty(message.image) ? "your message" : "your photo", message.messageGuid, "ignore", false);
        } else {
            MQTTUtil.sendUnheartedMessage(getGroupTopic(), chat.chatId, message.messageGuid);
        }
    }

    @Override
    public void onImageClicked(Message message) {
        listener.viewImageFragment(message);
    }

    @Override
    public void onStickerClicked(final Message message) {
        // Tapping a sticker row opens the panel if it is closed, then points the panel at that
        // sticker's pack and id.
        if (stickersHolderView.isHidden()) {
            showStickerKeyboard(true);
        }
        stickersHolderView.stickerClicked(message.packId, message.stickerId);
    }

    @Override
    public void didClickProfileImage(User user) {
        listener.viewUserProfile(user);
    }

    public interface Listener {
        void onMessageSent(Chat chat);

        void didSelectMessage(Message message);

        void didClickTimedMessage(Message message);

        void addUsersToGroup(Chat chat);

        void viewUserProfile(User user);

        void viewImageFragment(Message message);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The activity must implement Listener. Otherwise attaching fails with a
            // ClassCastException that names the requirement.
            listener = (Listener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement GroupChatMessageFragment.Listener");
        }
    }

    @Override
    public void onDetach() {
        // The listener is cleared, so any Listener call after detach would fail. The panel's
        // sticker download is cancelled here.
        listener = null;
        stickersHolderView.cancelStickerDownload();
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Messages are reloaded from the database on every resume. Each one gets its sender, and
        // type 11 rows with a userId also get addedUser.
        if (chat != null) {
            messageManager.markAllSeen(chat.id);
            messages = messageManager.getGroupMessages(chat.chatId);

            for (Message message : messages) {
                message.user = userManager.selectUserWithId(message.senderUserId);
                if (message.type == 11 && !ViewUtil.isEmpty(message.userId)) {
                    message.addedUser = userManager.selectUserWithId(message.userId);
                }
                // heartCount is the number of heart records for the guid. iHearted is true if any
                // record belongs to the current user.
                ArrayList<MessageDetail> details = messageDetailsManager.getHearted(message.messageGuid);
                message.heartCount = details.size();
                for (MessageDetail detail : details) {
                    if (detail.userId.equals(UserPrefs.getInstance().getUser().userId)) {
                        message.iHearted = true;
                        break;
                    }
                }
            }
        }
        // This runs even when chat is null, in which case it adds the empty initial list.
        adapter.add(messages);
        scrollListViewToBottom();
        notifyRead();
    }

    private void notifyRead() {
        // Only the newest row is checked. A read receipt goes to its sender's own chat topic if
        // that row is not already READ and was not sent by the current user.
        if (adapter != null && adapter.getCount() > 0) {
            Message m = adapter.getItem(adapter.getCount() - 1);
            if (m != null && messageManager != null
                    && Message.Status.READ != Message.Status.values()[m.messageStatus]
                    && !m.isMine(UserPrefs.getInstance().getUser().userId)) {
                MQTTUtil.notifyRead(MQTTUtil.getChatTopicString(m.senderUserId), chat.chatId, m.messageGuid, m.messageId);
            }
        }
    }

    private void markAllRead() {
        if (adapter != null && adapter.getCount() > 0) {
            Message m = adapter.getItem(adapter.getCount() - 1);
            // The last row stands in for all rows. If it is already READ, nothing changes.
            if (m != null && messageManager != null && Message.Status.READ != Message.Status.values()[m.messageStatus]) {
                L.d("Marking all messages as read [chatId: %d]", chat.id);
                adapter.markAllRead();
            }
        }
    }

    public Chat getChat() {
        return chat;
    }

    @Override
    public void onAPIError(String msg) {
        CroutonUtil.showCustomCrouton(getActivity(), null, msg, null, null, null);
    }

    @Override
    public void photoSelected(String filePath) {
        // The picked photo is previewed and then sent at once. The onClick(deleteImageBtn) call
        // then clears imagePath and the preview and restores the buttons, so the preview only
        // shows for a moment.
        imagePath = filePath;
        imageMsgContainer.setVisibility(View.VISIBLE);
        messageBoxImage.setImageBitmap(CameraUtil.getBitmapFromFilePath(filePath));
        sendBtn.setVisibility(View.VISIBLE);
        cameraBtn.setVisibility(View.GONE);

        sendImageMessage(imagePath);
        onClick(deleteImageBtn);
    }

    public boolean onFragmentActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        // The result goes to the chooser only after a camera-button pick. The flag is cleared
        // afterwards whether or not the chooser handled it.
        if (!handled && pickImage) {
            handled = imageChooser.onActivityResult(requestCode, resultCode, data);
            pickImage = false;
        }
        return handled;
    }

    private void showStickerKeyboard(boolean show) {
        // addRule changes the shared params at once, anchoring the list above the sticker panel or
        // the divider. They are reapplied after 100 ms, followed by a scroll to the last row.
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) messageList.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ABOVE, show ? R.id.sticker_holder : R.id.view_divider);
        messageList.postDelayed(new Runnable() {
            @Override
            public void run() {
                messageList.setLayoutParams(layoutParams);
                scrollListViewToBottom();
            }
        }, 100);

        if (show) {
            AnimUtil.slideUpFromBottom(stickersHolderView, true);
        } else {
            AnimUtil.slideToBottom(stickersHolderView, true);
        }
    }

    public void addMessage(Message message) {
        adapter.add(message);
    }

    @Override
    public void didClickTimedMessage(Message message) {
        messageManager.setSeen(message.messageGuid);
        MQTTUtil.notifyRead(message);
        listener.didClickTimedMessage(message);
    }

    /**
     * Will return true if we consume the back press. If we return false, act as if the back press never occurred.
     */
    public boolean onBackPressed() {
        boolean consumed;
        // isShown also needs the panel's parents to be visible. Back closes the panel and is
        // consumed only when it is showing.
        if (stickersHolderView.isShown()) {
            showStickerKeyboard(false);
            consumed = true;
        } else {
            consumed = false;
        }

        return consumed;
    }

    public GroupMessageListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Uploads the picked file off the UI thread. It then publishes the timed image message, or
     * marks the local row CANCEL on failure.
     */
    private class UploadPictureFile extends AsyncTask<String, HttpResponse, HttpResponse> {

        private String url;
        private File file;
        private String fileKey;
        private Message message;

        public UploadPictureFile(String url, File file, String fileKey, Message message) {
            this.url = url;
            this.file = file;
            this.fileKey = fileKey;
            this.message = message;
        }

        @Override
        protected HttpResponse doInBackground(String... params) {
            HttpResponse response;
            try {
                // The upload runs with the message's receiverUserId. Any exception becomes a null
                // response, which onPostExecute treats as a failure.
                response = Querist.pictureUpload(this.url, this.file, this.fileKey, this.message.receiverUserId);
            } catch (Exception e) {
                e.printStackTrace();
                response = null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(HttpResponse httpResponse) {
            if (null != httpResponse) {
                try {
                    HttpEntity entity = httpResponse.getEntity();
                    String res = EntityUtils.toString(entity);
                    JSONObject obj = new JSONObject(res);
                    // The server's JSON reply must hold a "filename" field. Its value is sent as
                    // the picture URL.
                    String pictureUrl = obj.getString("filename");
                    Bitmap bitmap = CameraUtil.getBitmapFromFilePath(file.getPath());
                    // The size comes from decoding the local file again. timerCount is read at
                    // this point, after the upload, not when the photo was picked.
                    MQTTUtil.sendTimedImageMessage(getGroupTopic(), message.messageGuid, pictureUrl, bitmap.getWidth(), bitmap.getHeight(), timerCount, "ignore", chat.chatId, false);
                    scrollListViewToBottom();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reached after a null response or any parse or decode error. The CANCEL status is
            // written to the database and then to the visible row.
            messageManager.setStatus(message.messageGuid, Message.Status.CANCEL.ordinal());
            updateMessageStatus(message.messageGuid, Message.Status.CANCEL.ordinal());
        }
    }
}
