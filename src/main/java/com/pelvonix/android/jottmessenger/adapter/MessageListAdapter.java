/*
 * Turns a chat's stored messages into RecyclerView rows, picking a layout by message type and
 * sender and filling it with text, images, videos, map snapshots, timers and hearts. refreshData
 * loads a window sized by mNoOfMsg into mMessages; getIndex maps positions onto it in reverse, and
 * while mTyping is set a typing row occupies the last position. onBindViewHolder derives a bubble
 * grouping mode with messageState and passes the row to fill, which runs the text, image and
 * commenting handlers. Actions go to ChatConsolePresenter when present, otherwise to
 * AdapterInteractionListener as Bundles carrying an "action" code. mTimerMap holds timed-message
 * countdowns and mDownloadQueue deduplicates video downloads.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.activity.NewChatActivity;
import com.pelvonix.android.jottmessenger.adapter.listeners.AdapterInteractionListener;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.GroupManager;
import com.pelvonix.android.jottmessenger.db.GroupParticipantsManager;
import com.pelvonix.android.jottmessenger.db.MessageDetailsManager;
import com.pelvonix.android.jottmessenger.db.MessageManager;
import com.pelvonix.android.jottmessenger.db.PendingMessageManager;
import com.pelvonix.android.jottmessenger.db.ProfileMediaManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.db.UserVerificationManager;
import com.pelvonix.android.jottmessenger.fragment.presenters.ChatConsolePresenter;
import com.pelvonix.android.jottmessenger.model.Chat;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.model.MessageDetail;
import com.pelvonix.android.jottmessenger.model.ProfileMedia;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.mqtt.LocationMessage;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.pelvonix.android.jottmessenger.model.response.UserDataResponse;
import com.pelvonix.android.jottmessenger.util.ChatImageUtil;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.FileUtil;
import com.pelvonix.android.jottmessenger.util.GlideCallback;
import com.pelvonix.android.jottmessenger.util.MiscUtil;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;
import com.ixsatro.android.commonlibrary.tools.ImageFileUtil;
import com.ixsatro.android.commonlibrary.views.BubbleHelper;
import com.ixsatro.android.commonlibrary.views.BubbleImageView;
import com.ixsatro.android.commonlibrary.views.BubbleRelativeLayout;
import com.ixsatro.android.commonlibrary.views.BubbleTextView;
import com.ixsatro.android.commonlibrary.views.JLTextView;
import com.ixsatro.android.commonlibrary.views.ScaledImageView;
import com.ixsatro.android.commonlibrary.views.TimerImageView;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.droidparts.Injector;
import org.droidparts.util.L;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are counted from the end of mMessages: adapter position 0 shows the last list element, and
 * every position-to-message lookup has to go through getIndex, plus the typing offset, to stay
 * consistent with getItemCount.
 */
public class MessageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Each private dispatcher below puts one of these codes under "action" in its Bundle; the
     * class-link row stores LAUNCH_CLASS_SWIPER as text in message.link and parses it back with
     * Integer.parseInt before sending.
     */
    public static final int START_UPLOAD_PICTURE = 101;
    public static final int VIEW_GROUP_MEMBERS = 102;
    public static final int CLICK_JOTT_MESSAGE = 103;
    public static final int DEEP_LINK_ACTION = 104;
    public static final int GROUP_SETTING = 105;
    public static final int STICKER_CLICKED = 106;
    public static final int ON_API_ERROR = 107;
    public static final int MEDIA_CLICKED = 108;
    public static final int CLICK_TIMED_IMAGE = 109;
    public static final int ADDED_CONTACTS = 110;
    public static final int CLICK_PROFILE_IMAGE = 111;
    public static final int HEART_CLICK = 112;
    public static final int UPLOAD_VIDEO = 113;
    public static final int COMPRESS_VIDEO = 114;
    public static final int LAUNCH_CLASS_SWIPER = 115;
    public static final int STOP_UPLOAD_VIDEO = 116;
    public static final int PROFILE_MEDIA_CLICKED = 117;
    /**
     * View-type ids returned by getItemViewType(Message) and switched on in onCreateViewHolder to
     * pick a layout. Some equal the message type code they serve (TYPE_LOCATION_MESSAGE 30,
     * TYPE_COMMENTING_MESSAGE 31, TYPE_SINGLE_PSEUDO_HINT 310, TYPE_CLASS_LINK 1000); the rest are
     * independent, e.g. message type 5 maps to TYPE_TYPING 9.
     */
    private static final int TYPE_OWN_TEXT = 0;
    private static final int TYPE_OTHERS_TEXT = 1;
    private static final int TYPE_OWN_PHOTO = 2;
    private static final int TYPE_OTHERS_PHOTO = 3;
    private static final int TYPE_ADDED_YOU_BACK = 4;
    private static final int TYPE_ADD_TO_CONTACTS = 5;
    private static final int TYPE_VERIFY_ME = 6;
    private static final int TYPE_VERIFIED = 7;
    private static final int TYPE_TYPING = 9;
    private static final int TYPE_CREATED_GROUP = 24;
    private static final int TYPE_YOU_JOINED_GROUP = 25;
    private static final int TYPE_YOU_LEFT_GROUP = 28;
    private static final int TYPE_LOCATION_MESSAGE = 30;
    private static final int TYPE_MAX_COUNT = 10;
    private static final int TYPE_CLASS_LINK = 1000;
    private static final int TYPE_COMMENTING_MESSAGE = 31;
    private static final int TYPE_SINGLE_PSEUDO_HINT = 310;
    /**
     * These share values with TYPE_VERIFIED (7), TYPE_VERIFY_ME (6) and TYPE_TYPING (9); Java
     * rejects duplicate case labels, so none of them can sit in the same switch as its twin in
     * onCreateViewHolder.
     */
    private static final int TYPE_OTHERS_ADDED_TO_GROUP = 7;
    private static final int TYPE_YOU_ADDED_TO_GROUP = 6;
    private static final int TYPE_ADD_GROUP = 22;
    private static final int TYPE_REMOVE_GROUP_MEMBER = 23;
    private static final int TYPE_OTHERS_LEFT_GROUP = 9;

    /**
     * Static, so all adapter instances share it and each constructor overwrites it with its own
     * activity's inflater; the static ChatMessageViewHolder reads it in onCreateContextMenu, so
     * menus come from the most recently constructed adapter's activity.
     */
    protected static MenuInflater inflater;
    /**
     * Indexed directly by message.messageStatus in fill, so a status ordinal of 7 or more throws
     * ArrayIndexOutOfBoundsException; the upload-cancel click handlers show entry 4 right after
     * setting Status.CANCEL.
     */
    public static int[] MESSAGE_STATUS_IMAGES = {R.drawable.ic_msg_delivered, R.drawable.ic_msg_delivered, R.drawable.ic_msg_received, R.drawable.ic_msg_pending, R.drawable.ic_error, R.drawable.ic_msg_pending, R.drawable.ic_msg_pending};
    /**
     * Static so the static view holder's context-menu callback can record the pressed message; it
     * holds the last row whose context menu was built, across all adapter instances, and
     * getCurrentMessage returns it.
     */
    private static Message mCurrentMessage = null;
    /**
     * messageGuid to remaining seconds for timed texts the user has opened. registerMessageToTimer
     * seeds it with message.expiry and decrements it once per second; entries are never removed,
     * so a finished countdown stays at -1 and the text row keeps showing the viewed state.
     */
    private HashMap<String, Integer> mTimerMap = new HashMap<>();
    /**
     * Guids whose SaveVideoAsyncTask was started, so rebinding a row does not start a second
     * download. A failed download removes its guid so the next bind retries; a seen timed video
     * removes it when its file is deleted.
     */
    private ArrayList<String> mDownloadQueue = new ArrayList<>();
    /**
     * Budget for mBitmapCache in bytes, because sizeOf returns Bitmap.getByteCount: 1024 * 1024 *
     * 4 = 4,194,304 bytes, room for about fourteen 216x324 ARGB_8888 thumbnails at 279,936 bytes
     * each.
     */
    public final int CACHE_SIZE_SUPPORT = 1024 * 1024 * 4;
    /**
     * Size of the message window requested from MessageManager; starts at 20 and grows by
     * mInterval (50) each time scrollMoreData succeeds, so loads go 20, 70, 120 and so on.
     */
    private int mNoOfMsg = 20;
    /**
     * Ceiling for mNoOfMsg. The constructors replace 2000 with the chat's full message count, and
     * refreshScrollData later resets it from the size of each fetched window.
     */
    private int mMaxRecord = 2000;
    private int mInterval = 50;
    private Activity mActivity;
    private List<Message> mMessages;
    private Chat mChat;
    public Gson gson;
    private LayoutInflater mInflater = null;
    private Dialog mProgressDialog;
    /**
     * Vertical gap in pixels, 10dp converted in the constructor, that spacingChat puts above a
     * START bubble or below an END bubble.
     */
    private int mMarginSpace = 0;
    private Handler mTimerHandler;
    /**
     * While true getItemCount reports one extra row, position lookups shift by one, and
     * messageState treats the typing bubble as a neighbour of the last real bubble.
     */
    private boolean mTyping = false;
    /**
     * Sender of the typing indicator; it becomes the senderUserId of the synthetic typing message
     * and is compared in messageState to decide whether the last real bubble joins the typing
     * bubble.
     */
    private String mTypingMessageSenderUserId;
    /**
     * Shared long-press flag for all rows. Touch listeners post mLongPressed on ACTION_DOWN with
     * the system long-press timeout; if it runs before ACTION_UP the flag is set and the tap
     * action is skipped. Each ACTION_UP clears the flag and removes the pending runnable, so the
     * next touch starts fresh.
     */
    private boolean isLongPressed = false;
    private Handler handler = new Handler();
    private final HashSet<MapView> mMaps = new HashSet<>();
    private Runnable mLongPressed = new Runnable() {
        @Override
        public void run() {
            isLongPressed = true;
        }
    };
    /**
     * Each constructor sets only one of these; every action path checks mPresenter first and falls
     * back to the listener helpers, which do nothing when the listener is null.
     */
    private AdapterInteractionListener mAdapterInteractionListener;
    private ChatConsolePresenter mPresenter;
    /**
     * Set once any group participant, or the single chat's user, fails isJottUser(); nothing
     * resets it, and it gates showHintMessage.
     */
    private boolean mShowHint = false;
    /**
     * Scaled bitmaps for timed local images, keyed by the image path; created at the end of each
     * constructor.
     */
    private LruCache<String, Bitmap> mBitmapCache;


    /**
     * Builds an adapter that routes actions to the presenter. refreshData runs before mBitmapCache
     * is created, which works because refreshData only posts the change notification, so binding
     * and the cache's first use in displayImage happen after the constructor returns. A null chat
     * skips the initial load, leaving mMessages null until refreshData is called.
     */
    public MessageListAdapter(Activity activity, Chat chat, ChatConsolePresenter presenter) {
        super();
        mActivity = activity;
        gson = new GsonBuilder().disableHtmlEscaping().create();
        inflater = mActivity.getMenuInflater();
        mChat = chat;
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mProgressDialog = DialogUtil.getProgressDialog(activity);
        mTimerHandler = new Handler();
        mPresenter = presenter;
        // The chat's total message count becomes the initial scroll ceiling; scrollMoreData may
        // grow mNoOfMsg up to this.
        mMaxRecord = MessageManager.getInstance().getChatMessageList(mChat).size();
        mMarginSpace = ViewUtil.getIntFromDp(mActivity, 10);
        if (chat != null) {
            mTyping = chat.isTyping;
            refreshData();
        }

        // Evicts least recently used bitmaps once the summed byte counts reported by sizeOf pass
        // CACHE_SIZE_SUPPORT.
        mBitmapCache = new LruCache<String, Bitmap>(CACHE_SIZE_SUPPORT) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /**
     * Same setup as the presenter constructor, but mPresenter stays null, so every row action is
     * sent to adapterInteractionListener as an action Bundle instead.
     */
    public MessageListAdapter(Activity activity, Chat chat, AdapterInteractionListener adapterInteractionListener) {
        super();
        mActivity = activity;
        gson = new GsonBuilder().disableHtmlEscaping().create();
        inflater = mActivity.getMenuInflater();
        mChat = chat;
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mProgressDialog = DialogUtil.getProgressDialog(activity);
        mTimerHandler = new Handler();
        mAdapterInteractionListener = adapterInteractionListener;
        mMaxRecord = MessageManager.getInstance().getChatMessageList(mChat).size();
        mMarginSpace = ViewUtil.getIntFromDp(mActivity, 10);
        if (chat != null) {
            mTyping = chat.isTyping;
            refreshData();
        }

        mBitmapCache = new LruCache<String, Bitmap>(CACHE_SIZE_SUPPORT) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }


    /**
     * Reloads the current window, updates mShowHint and posts a change notification; unlike
     * refreshScrollData it leaves mMaxRecord alone.
     */
    public void refreshData() {

        // Chat id "1" is handled as a special chat whose window comes from getJottMessages rather
        // than from the chat's own messages; scrollMoreData also never grows this chat.
        if (mChat.chatId.equals("1")) {
            mMessages = MessageManager.getInstance().getJottMessages(mNoOfMsg);
        } else {
            mMessages = MessageManager.getInstance().getChatMessageList(mChat, mNoOfMsg);
        }
        Log.d("MessageScrolling", "refreshData:" + mMessages.size());

        // Type 1 is handled as a group: a single participant for whom isJottUser() is false turns
        // the hint on. The participant list is fetched twice, once for the null check and once for
        // the loop.
        if (mChat.type == 1) {
            if (GroupParticipantsManager.getInstance().getUsersOfAGroup(mChat.chatId) != null) {
                ArrayList<User> users = GroupParticipantsManager.getInstance().getUsersOfAGroup(mChat.chatId);
                for (int i = 0; i < users.size(); i++) {
                    if (!users.get(i).isJottUser()) {
                        mShowHint = true;
                        break;
                    }
                }
            }
        } else {
            if (mChat.user != null) {
                if (!mChat.user.isJottUser()) {
                    mShowHint = true;
                    // For a single chat with such a user and no messages, a
                    // TYPE_SINGLE_PSEUDO_HINT row is added both to the list and to the database;
                    // storing it means the next refresh finds one message and does not add
                    // another.
                    if (mMessages.size() == 0) {
                        long currentTime = TimeUtil.getCurrentGMTTime();
                        Message singlePseudoHintMsg = new Message();
                        singlePseudoHintMsg.type = TYPE_SINGLE_PSEUDO_HINT;
                        singlePseudoHintMsg.seen = true;
                        singlePseudoHintMsg.image = mChat.user.profileImageUrl;
                        singlePseudoHintMsg.receivedTime = TimeUtil.getCurrentGMTTime();
                        singlePseudoHintMsg.senderUserId = mChat.chatId;
                        singlePseudoHintMsg.receiverUserId = UserPrefs.getInstance().getUserId();
                        singlePseudoHintMsg.text = "header";
                        // messageId is the current GMT time as text and messageGuid a random UUID,
                        // giving the row unique keys for the status and heart lookups that match
                        // on guid.
                        singlePseudoHintMsg.messageId = String.valueOf(currentTime);
                        singlePseudoHintMsg.messageGuid = UUID.randomUUID().toString();
                        mMessages.add(singlePseudoHintMsg);
                        MessageManager.getInstance().create(singlePseudoHintMsg);
                    }
                }
            }
        }
        safeNotifyDataSetChange();
    }

    /**
     * Defers notifyDataSetChanged by posting it to a Handler on the calling thread's looper, so it
     * runs after the current bind, scroll or network callback returns rather than during a
     * RecyclerView layout pass, when RecyclerView rejects change notifications. The calling thread
     * needs a Looper, because new Handler() throws without one.
     */
    private void safeNotifyDataSetChange() {
        L.d("safeNotifyDataSetChange() ");
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        };
        handler.post(runnable);
    }

    /**
     * Current window size, for callers that need to know how many messages the last load asked
     * for.
     */
    public int getNoDataLoaded() {
        return mNoOfMsg;
    }

    /**
     * Reloads after the window grew and recomputes mMaxRecord so scrolling stops once the store
     * runs out. Example: with mNoOfMsg 70, a full 70-message result sets the ceiling to 70 + 2 *
     * 50 = 170, allowing two more steps; a 65-message result sets it to 70, so the next
     * scrollMoreData finds 70 < 70 false and stops.
     */
    private void refreshScrollData() {

        Log.d("MessageScrolling", "refreshData");
        if (mChat.chatId.equals("1")) {
            mMessages = MessageManager.getInstance().getJottMessages(mNoOfMsg);
        } else {
            mMessages = MessageManager.getInstance().getChatMessageList(mChat, mNoOfMsg);
        }
        Log.d("MessageScrolling", "refreshData:" + mMessages.size());

        if (mMessages.size() < mNoOfMsg) {
            mMaxRecord = mNoOfMsg;
        } else {
            mMaxRecord = mNoOfMsg + (2 * mInterval);
        }

        Log.d("MessageScrolling", "refreshData: new Max:" + mMaxRecord);
        safeNotifyDataSetChange();
    }


    /**
     * Grows the window by mInterval when the ceiling allows and reloads, returning true only if it
     * did. Example: mNoOfMsg 20 and mMaxRecord 300 give 70 and true; with mMaxRecord 20 nothing
     * changes and it returns false. Chat "1" always returns false.
     */
    public boolean scrollMoreData() {
        Log.d("MessageScrolling", "scrollMoreData");
        boolean scrolled = false;
        if (!mChat.chatId.equals("1")) {
            if (mNoOfMsg < mMaxRecord) {
                mNoOfMsg = mNoOfMsg + mInterval;
                scrolled = true;
            }
            Log.d("MessageScrolling", "scrollMoreData:" + mNoOfMsg + " max:" + mMaxRecord);
            if (scrolled) {
                refreshScrollData();
                scrolled = true;

            }
        }

        return scrolled;
    }

    /**
     * Shows the typing row and schedules it to disappear after duration seconds (duration * 1000
     * ms). No notification is posted here, so the row appears on the next refresh. Each call posts
     * its own off-runnable and none is cancelled, so the first one to fire ends the typing state.
     */
    public void setTypingOn(String userId, int duration) {
        mTyping = true;
        mTypingMessageSenderUserId = userId;
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                mTyping = false;
                safeNotifyDataSetChange();
            }
        };
        handler.postDelayed(runnable, duration * 1000);
    }

    /**
     * Hides the typing row at once; a runnable still pending from setTypingOn later writes the
     * same false value and refreshes again.
     */
    public void setTypingOff() {
        mTyping = false;
        safeNotifyDataSetChange();
    }

    /**
     * Message whose context menu was built most recently in any holder; null until the first long
     * press.
     */
    public Message getCurrentMessage() {
        return mCurrentMessage;
    }

    /**
     * Persists an edited message without refreshing the list, so callers that change what is shown
     * refresh separately.
     */
    public void update(Message message) {
        MessageManager.getInstance().updateMessage(message);
    }

    /**
     * Seconds to show for a running countdown: the stored remaining value plus one, or 0 when the
     * message never started a timer. Example: a stored 4 returns 5; a finished timer at -1 returns
     * 0, the same as an unknown guid.
     */
    public int getTimerCount(Message message) {
        if (mTimerMap.containsKey(message.messageGuid)) {
            return mTimerMap.get(message.messageGuid) + 1;
        }
        return 0;
    }

    /**
     * Changes the status of every loaded message with that guid, writing each change to the store
     * and posting one refresh per match; messages outside the current window are not written here.
     */
    public void updateMessageStatus(String messageGUID, int status) {
        if (mMessages != null) {
            for (Message message : mMessages) {
                if (message.messageGuid.equals(messageGUID)) {
                    message.messageStatus = status;
                    MessageManager.getInstance().setStatus(messageGUID, status);
                    this.safeNotifyDataSetChange();
                }
            }
        }
    }

    /**
     * Only changes the in-memory flag of loaded matches; nothing is written to the store here.
     */
    public void updateMessageHeart(String messageGUID, boolean isHearted) {
        if (mMessages != null) {
            for (Message message : mMessages) {
                if (message.messageGuid.equals(messageGUID)) {
                    message.isHearted = isHearted;
                    this.safeNotifyDataSetChange();
                }
            }
        }
    }

    /**
     * Marks the chat user as a contact, asks MessageManager to record it with a formatted notice,
     * and reloads only when that call reports success; mChat.user has to be non-null.
     */
    public void addedUserToMyContacts() {
        mChat.user.isUserContact = true;
        boolean success = MessageManager.getInstance().addedUserToMyContacts(mChat.chatId,
                getContext().getString(R.string.added_to_your_contacts_because_you_replied_format, mChat.user.getProperName()));
        requeryOnSuccess(success);
    }

    /**
     * Converts an adapter position to an mMessages index by counting back from getItemCount().
     * Example: 5 messages, not typing, position 0 gives 4 and position 4 gives 0. While typing the
     * count is 6, so callers subtract one more: position 0 gives 5 - 1 = 4, keeping messages in
     * the same places.
     */
    private int getIndex(int position) {
        int index = (getItemCount() - 1) - position;
        return index;
    }

    /**
     * Works out how a bubble joins its neighbours: START, MIDDLE, END or SINGLE. The row at
     * position + 1 is taken as the next message and position - 1 as the previous; each neighbour
     * is tested with isMine against the other message's sender id. A matching next gives START or
     * MIDDLE, a matching previous alone gives END, neither gives SINGLE. Next neighbours of type
     * 19 or 5, and previous neighbours of type 19, never join.
     */
    private BubbleHelper.Mode messageState(Message message, int position) {
        BubbleHelper.Mode state;

        // For position 0, prevPosition is getIndex(-1) = getItemCount(), past the end of the list,
        // so the bounds checks below treat it as missing.
        int nextPosition = getIndex(position + 1);
        int prevPosition = getIndex(position - 1);

        // While typing the row count includes the typing row, so both indexes move down by one to
        // match the mapping used in onBindViewHolder.
        if (mTyping) {
            nextPosition = getIndex(position + 1) - 1;
            prevPosition = getIndex(position - 1) - 1;
        }


        Log.d("findMessageState", "position:" + position + " index:" + getIndex(position) + " Message size:" + mMessages.size());
        if (message != null) {
            try {

                Log.d("findMessageState", "next position:" + nextPosition + " previous position:" + prevPosition);

                if (nextPosition >= 0 && nextPosition < mMessages.size()) {
                    Message nextMessage = mMessages.get(nextPosition);
                    if (message.isMine(nextMessage.senderUserId) && nextMessage.type != 19 && nextMessage.type != 5) {
                        if (prevPosition >= 0 && prevPosition < mMessages.size()) {
                            Message prevMessage = mMessages.get(prevPosition);
                            if (prevMessage.isMine(message.senderUserId) && prevMessage.type != 19) {
                                Log.d("findMessageState", "next message is mine and  previous message is mine:" + BubbleHelper.Mode.MIDDLE.name());
                                state = BubbleHelper.Mode.MIDDLE;
                            } else {
                                Log.d("findMessageState", "next message is mine and  previous message is not mine:" + BubbleHelper.Mode.START.name());
                                state = BubbleHelper.Mode.START;
                            }
                        } else {
                            Log.d("findMessageState", "next message is mine and  no previous message:" + BubbleHelper.Mode.START.name());
                            state = BubbleHelper.Mode.START;
                        }
                    } else {
                        if (prevPosition >= 0 && prevPosition < mMessages.size()) {
                            Message prevMessage = mMessages.get(prevPosition);
                            if (prevMessage.isMine(message.senderUserId) && prevMessage.type != 19) {
                                Log.d("findMessageState", "next message is not mine and  previous message is mine:" + BubbleHelper.Mode.END.name());
                                state = BubbleHelper.Mode.END;
                            } else {
                                Log.d("findMessageState", "next message is not mine and  previous message is not mine:" + BubbleHelper.Mode.SINGLE.name());
                                state = BubbleHelper.Mode.SINGLE;
                            }
                        } else {
                            Log.d("findMessageState", "next message is not mine and  no previous message:" + BubbleHelper.Mode.SINGLE.name());
                            state = BubbleHelper.Mode.SINGLE;
                        }
                    }
                } else {
                    if (prevPosition >= 0 && prevPosition < mMessages.size()) {
                        Message prevMessage = mMessages.get(prevPosition);
                        if (prevMessage.isMine(message.senderUserId) && prevMessage.type != 19) {
                            Log.d("findMessageState", "At end of Message and previous message is mine:" + BubbleHelper.Mode.END.name());
                            if (mTyping && !TextUtil.isEmptyOrNull(mTypingMessageSenderUserId)) {
                                if (mTypingMessageSenderUserId.equals(message.senderUserId)) {
                                    if (position != getItemCount() - 1) {
                                        if (mChat.type != 1) {
                                            Log.d("findMessageState", "At end of Message and previous message is mine and typing is the user");
                                            state = BubbleHelper.Mode.MIDDLE;
                                        } else {
                                            Log.d("findMessageState", "At end of Message and previous message is mine and typing is not the user");
                                            state = BubbleHelper.Mode.END;
                                        }

                                    } else {
                                        Log.d("findMessageState", "At end of Message and previous message is mine and typing is not the user");
                                        state = BubbleHelper.Mode.END;
                                    }
                                } else {
                                    Log.d("findMessageState", "At end of Message and previous message is mine and typing is not the user");
                                    state = BubbleHelper.Mode.END;
                                }
                            } else {
                                Log.d("findMessageState", "At end of Message and previous message is mine and typing is not the user");
                                state = BubbleHelper.Mode.END;
                            }
                        } else {
                            Log.d("findMessageState", "At end of Message and previous message is not mine:" + BubbleHelper.Mode.SINGLE.name());
                            if (mTyping && !TextUtil.isEmptyOrNull(mTypingMessageSenderUserId)) {
                                if (mTypingMessageSenderUserId.equals(message.senderUserId)) {
                                    if (position != getItemCount() - 1) {
                                        if (mChat.type != 1) {
                                            Log.d("findMessageState", "At end of Message and previous message is not mine and typing is the user");
                                            state = BubbleHelper.Mode.START;
                                        } else {
                                            Log.d("findMessageState", "At end of Message and previous message is not mine and typing is not the user");
                                            state = BubbleHelper.Mode.SINGLE;
                                        }

                                    } else {
                                        Log.d("findMessageState", "At end of Message and previous message is not mine and typing is not the user");
                                        state = BubbleHelper.Mode.SINGLE;
                                    }
                                } else {
                                    Log.d("findMessageState", "At end of Message and previous message is not mine and typing is not the user");
                                    state = BubbleHelper.Mode.SINGLE;
                                }
                            } else {
                                Log.d("findMessageState", "At end of Message and previous message is not mine and typing is not the user");
                                state = BubbleHelper.Mode.SINGLE;
                            }
                        }
                    } else {
                        // With no neighbour on either side only the typing-sender check applies;
                        // group type and position are not consulted here.
                        Log.d("findMessageState", "At end of Message and there is no previous message:" + BubbleHelper.Mode.SINGLE.name());
                        if (mTyping && !TextUtil.isEmptyOrNull(mTypingMessageSenderUserId)) {
                            if (mTypingMessageSenderUserId.equals(message.senderUserId)) {
                                Log.d("findMessageState", "At end of Message and there is no previous message: and typing is the user");
                                state = BubbleHelper.Mode.START;
                            } else {
                                Log.d("findMessageState", "At end of Message and there is no previous message: and typing is not the user");
                                state = BubbleHelper.Mode.SINGLE;
                            }
                        } else {
                            Log.d("findMessageState", "At end of Message and there is no previous message: and typing is not the user");
                            state = BubbleHelper.Mode.SINGLE;
                        }
                    }
                }
            } catch (IndexOutOfBoundsException exeption) {
                exeption.printStackTrace();
                Log.d("findMessageState", "exception:" + exeption.getLocalizedMessage());
                state = BubbleHelper.Mode.SINGLE;
            }
        } else {
            state = BubbleHelper.Mode.SINGLE;
        }

        return state;
    }

    /**
     * While typing, the last position (equal to mMessages.size()) binds a fresh type-5 message
     * carrying the typing sender id; every other position uses getIndex(position) - 1, which
     * equals the non-typing index. Example: 3 messages with typing give 4 rows; position 3 is the
     * typing bubble and position 0 binds index 2.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Message currentMessage = null;
        L.i("fill onBindViewHolder:" + position + " size:" + mMessages.size() + " getIndex:" + getIndex(position));
        if (mTyping) {
            if (position >= mMessages.size()) {
                currentMessage = new Message();
                currentMessage.type = 5;
                if (!TextUtil.isEmptyOrNull(mTypingMessageSenderUserId)) {
                    currentMessage.senderUserId = mTypingMessageSenderUserId;
                }
            } else {
                int index = getIndex(position);
                currentMessage = mMessages.get(index - 1);
            }
        } else {
            currentMessage = mMessages.get(getIndex(position));
        }
        L.i(mTyping + " fill onBindViewHolder type:" + currentMessage.type);
        Log.d("BubbleTextView", "position:" + position);
        this.fill((ChatMessageViewHolder) holder, currentMessage, this.messageState(currentMessage, position));
    }

    /**
     * RecyclerView's default payload overload calls the two-argument version, so payloads are
     * ignored and each partial update becomes a full bind.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        super.onBindViewHolder(holder, position, payloads);
    }

    /**
     * Fetches the user named by message.userId and, on success, saves it and attaches it as
     * addedUser to every loaded type-11 message with that userId, posting a refresh per match.
     * Errors are only logged; an empty userId sends nothing.
     */
    private void getAddedUserData(final Message message) {

        if (!ViewUtil.isEmpty(message.userId)) {
            ManagerFactory.getSharedContext().getNetworkCallManager().getUserData(null, message.userId, new JLResponseManagerListener<UserDataResponse>() {
                @Override
                public void onResponse(UserDataResponse success) {
                    Log.d("newNetworkCall", "getUserData Response:");
                    MiscUtil.saveUserData(success);
                    for (Message msg : mMessages) {
                        if (msg.type == 11) {
                            if (!ViewUtil.isEmpty(msg.userId) && msg.userId.equals(success.user.userId)) {
                                msg.addedUser = success.user;
                                safeNotifyDataSetChange();
                            }
                        }
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("newNetworkCall", "getUserData Error Response:" + error.toString());

                }

                @Override
                public UserDataResponse parseResponse(String responseString) {
                    return JottContextWrapper.readValue(responseString, UserDataResponse.class);
                }
            });
        }
    }

    /**
     * Asks the host to upload a pending image placeholder, identified by guid under
     * "unsent_image_messageguid". Like every listener helper below, it does nothing when the
     * adapter was built with a presenter.
     */
    private void startUploadPic(String unsentImageMessageGuid) {
        if (mAdapterInteractionListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("action", START_UPLOAD_PICTURE);
            bundle.putString("unsent_image_messageguid", unsentImageMessageGuid);
            mAdapterInteractionListener.onAdaptertInteraction(bundle);
        }
    }

    private void viewGroupMembers(Chat mChat) {
        if (mAdapterInteractionListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("action", VIEW_GROUP_MEMBERS);
            bundle.putSerializable("chat", mChat);
            mAdapterInteractionListener.onAdaptertInteraction(bundle);
        }
    }

    /**
     * Sends the user under "click_jott_message"; the friend-joined row passes a user looked up
     * locally, which is null when no record exists.
     */
    private void didClickJottMessage(User user) {
        if (mAdapterInteractionListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("action", CLICK_JOTT_MESSAGE);
            bundle.putSerializable("click_jott_message", user);
            mAdapterInteractionListener.onAdaptertInteraction(bundle);
        }
    }

    /**
     * Sends message.link under "deep_link_url"; the type-21 row uses this when there is no
     * presenter.
     */
    private void doDeepLinkAction(String deepLinkUrl) {
        if (mAdapterInteractionListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("action", DEEP_LINK_ACTION);
            bundle.putString("deep_link_url", deepLinkUrl);
            mAdapterInteractionListener.onAdaptertInteraction(bundle);
        }
    }

    private void onGroupSetting(Chat mChat) {
        if (mAdapterInteractionListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("action", GROUP_SETTING);
            bundle.putSerializable("chat", mChat);
            mAdapterInteractionListener.onAdaptertInteraction(bundle);
        }
    }

    private void onStickerClicked(Message mMessage) {
        if (mAdapterInteractionListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("action", STICKER_CLICKED);
            bundle.putSerializable("message", mMessage);
            mAdapterInteractionListener.onAdaptertInteraction(bundle);
        }
    }

    private void onAPIError(String errorMsg) {
        if (mAdapterInteractionListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("action", ON_API_ERROR);
            bundle.putString("message", errorMsg);
            mAdapterInteractionListener.onAdaptertInteraction(bundle);
        }
    }

    /**
     * change_message_state carries shouldUpdate: the timed photo and video starts and the taps on
     * non-timed type-7, 18 and 19 media pass true, other media views pass false.
     */
    private void onMediaClicked(Message message, boolean shouldUpdate) {
        if (mAdapterInteractionListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("action", MEDIA_CLICKED);
            bundle.putBoolean("change_message_state", shouldUpdate);
            bundle.putSerializable("message", message);
            mAdapterInteractionListener.onAdaptertInteraction(bundle);
        }
    }

    private void onProfileMediaClicked(ProfileMedia media) {
        if (mAdapterInteractionListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("action", PROFILE_MEDIA_CLICKED);
            bundle.putSerializable("profile_media", media);
            mAdapterInteractionListener.onAdaptertInteraction(bundle);
        }
    }

    /**
     * Reports that a timed message was opened; the text, photo and video timer starts send this
     * before any media request.
     */
    private void didClickTimedMessage(Message mMessage) {
        if (mAdapterInteractionListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("action", CLICK_TIMED_IMAGE);
            bundle.putSerializable("message", mMessage);
            mAdapterInteractionListener.onAdaptertInteraction(bundle);
        }
    }

    private void addedContact(String userId) {
        if (mAdapterInteractionListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("action", ADDED_CONTACTS);
            bundle.putString("user_id", userId);
            mAdapterInteractionListener.onAdaptertInteraction(bundle);
        }
    }

    private void didClickProfileImage(User user) {

        if (mAdapterInteractionListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("action", CLICK_PROFILE_IMAGE);
            bundle.putSerializable("user", user);
            mAdapterInteractionListener.onAdaptertInteraction(bundle);
        }
    }

    /**
     * Sent after isHearted has been toggled, so the host receives the message with its new heart
     * state.
     */
    private void onHeartClicked(Message mMessage) {
        if (mAdapterInteractionListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("action", HEART_CLICK);
            bundle.putSerializable("message", mMessage);
            mAdapterInteractionListener.onAdaptertInteraction(bundle);
        }
    }

    /**
     * Fetches the sender's profile, saves it through MiscUtil.saveUserData and posts a refresh so
     * the next bind finds the user locally. fill calls this whenever the sender is missing from
     * UserManager, so each bind of such a row sends another request until one succeeds.
     */
    private void getUserData(final Message message) {

        Log.d("newNetworkCall", "getUserData");
        ManagerFactory.getSharedContext().getNetworkCallManager().getUserData(null, message.senderUserId, new JLResponseManagerListener<UserDataResponse>() {
            @Override
            public void onResponse(UserDataResponse success) {
                Log.d("newNetworkCall", "getUserData Response:");
                MiscUtil.saveUserData(success);
                safeNotifyDataSetChange();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("newNetworkCall", "getUserData Error Response:" + error.toString());

            }

            @Override
            public UserDataResponse parseResponse(String responseString) {
                return JottContextWrapper.readValue(responseString, UserDataResponse.class);
            }
        });

    }

    /**
     * Shows the hint only when mShowHint is set and the layout has a hint view; groups get the
     * group text, single chats the single text with the user's first name, which needs mChat.user.
     * fill hides the hint first, so a row shows it only when a handler calls this.
     */
    private void showHintMessage(final ChatMessageViewHolder holder) {
        if (mShowHint && holder.hintMessage != null) {
            holder.hintMessage.setVisibility(View.VISIBLE);
            if (mChat.type == 1) {

                holder.hintMessage.setText(getContext().getString(R.string.pseudo_text_hint_group));

            } else {
                holder.hintMessage.setText(getContext().getString(R.string.pseudo_text_hint_single, mChat.user.getFirstName()));
            }
        }
    }


    /**
     * Reveals a timed text the user just opened: disables the view so a second tap cannot restart
     * it, shows the real text in black, marks it seen, reports it, starts the countdown and
     * persists the seen flag. The timer is registered before the next bind because case 0 shows a
     * countdown only when mTimerMap holds the guid.
     */
    private void startTextTimer(final ChatMessageViewHolder holder, final Message message) {
        holder.textMessage.setEnabled(false);
        ViewUtil.setNormalStyle(getContext(), holder.textMessage);
        holder.textMessage.setText(message.text);
        holder.textMessage.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
        message.seen = true;
        if (mPresenter != null) {
            mPresenter.loadTimedMessage(message);
        } else {
            didClickTimedMessage(message);
        }
        registerMessageToTimer(message);
        MessageManager.getInstance().updateMessage(message);
    }

    /**
     * Marks a timed photo seen, reports the timed open, asks for the media view with shouldUpdate
     * true, and persists. No countdown is registered; once seen, the next bind of a received
     * type-7 message deletes its file and shows the viewed text.
     */
    private void startPhotoTimer(final ChatMessageViewHolder holder, final Message message) {
        message.seen = true;
        if (mPresenter != null) {
            mPresenter.loadTimedMessage(message);
        } else {
            didClickTimedMessage(message);
        }
        if (mPresenter != null) {
            mPresenter.loadMediaView(message, true);
        } else {
            onMediaClicked(message, true);
        }
        MessageManager.getInstance().updateMessage(message);
    }

    /**
     * Shows a blurred received photo that opens on tap. The first tap ever writes the FTUE flag
     * before showing the ephemeral explanation, so the dialog appears at most once even if
     * cancelled; confirming starts the timer, cancelling does nothing, and a later tap goes
     * straight to startPhotoTimer.
     */
    private void setTimedPhoto(final ChatMessageViewHolder holder, final Message message) {
        holder.imageMessage.setVisibility(View.VISIBLE);
        holder.textMessage.setVisibility(View.GONE);
        holder.imageMessage.setBlur(true);
        holder.imageMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserPrefs.getInstance().getFTUETimerPhoto()) {
                    UserPrefs.getInstance().writeFTUETimerPhoto();
                    DialogUtil.showEphemeralDialog(mActivity,
                            mActivity.getString(R.string.ephemeral_title_view,
                                    mActivity.getString(R.string.phone),
                                    message.expiry),
                            mActivity.getString(R.string.ephemeral_body), new DialogUtil.ConfirmListener() {
                                @Override
                                public void didConfirm() {
                                    startPhotoTimer(holder, message);
                                }

                                @Override
                                public void didCancel() {

                                }
                            });
                } else {
                    startPhotoTimer(holder, message);
                }
            }
        });
        this.displayImage(holder, message);
    }

    /**
     * Same reporting as startPhotoTimer, but message.seen is not changed here, so updateMessage
     * stores the message as it is.
     */
    private void startVideoTimer(final ChatMessageViewHolder holder, final Message message) {
        if (mPresenter != null) {
            mPresenter.loadTimedMessage(message);
        } else {
            didClickTimedMessage(message);
        }
        if (mPresenter != null) {
            mPresenter.loadMediaView(message, true);
        } else {
            onMediaClicked(message, true);
        }
        MessageManager.getInstance().updateMessage(message);
    }

    /**
     * Builds the tap handler used on both the blurred video and its tap-to-view label; the first
     * tap ever shows the one-time explanation dialog, as in setTimedPhoto.
     */
    private View.OnClickListener getTimedVideoClickListener(final ChatMessageViewHolder holder, final Message message) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserPrefs.getInstance().getFTUETimerVideo()) {
                    UserPrefs.getInstance().writeFTUETimerVideo();
                    DialogUtil.showEphemeralDialog(mActivity,
                            mActivity.getString(R.string.ephemeral_title_view,
                                    mActivity.getString(R.string.video),
                                    message.expiry),
                            mActivity.getString(R.string.ephemeral_body), new DialogUtil.ConfirmListener() {
                                @Override
                                public void didConfirm() {
                                    startVideoTimer(holder, message);
                                }

                                @Override
                                public void didCancel() {

                                }
                            });
                } else {
                    startVideoTimer(holder, message);
                }
            }
        };
    }


    /**
     * Colours the text after the first ">>" by spanning the last splitWord[1].length() characters.
     * Example: "Open >>here" has length 11 and splits into "Open " and "here", so characters 7 to
     * 11, "here", turn purple while the ">>" stays visible.
     */
    private void setDeepLinkTest(ChatMessageViewHolder holder, Message mMessage) {
        if (mMessage != null) {
            if (mMessage.text.contains(">>")) {
                int wordLength = mMessage.text.length();
                String[] splitWord = mMessage.text.split(">>");
                int colorWordLength = splitWord[1].length();
                Spannable wordSpan = new SpannableString(mMessage.text);
                wordSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mActivity, R.color.text_light_purple)), wordLength - colorWordLength, wordLength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                holder.textMessage.setText(wordSpan);
            }
        }


    }

    /**
     * Loads the avatar of the user referenced by the stored copy of this message, looked up again
     * by guid. With no local user or image URL it fetches the user and loads the returned URL
     * without saving the user; fetch errors leave the avatar as it was.
     */
    private void loadUserImage(final ChatMessageViewHolder holder, Message message) {

        User user = UserManager.getInstance().getUserByIdWithAll(MessageManager.getInstance().getMessageByGuid(message.messageGuid).userId);

        if (user != null && !TextUtil.isEmptyOrNull(user.profileImageUrl)) {

            ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(mActivity, user.profileImageUrl, holder.userImage);
        } else {
            ManagerFactory.getSharedContext().getNetworkCallManager().getUserData(null, MessageManager.getInstance().getMessageByGuid(message.messageGuid).userId, new JLResponseManagerListener<UserDataResponse>() {
                @Override
                public void onResponse(UserDataResponse data) {
                    ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(mActivity, data.user.profileImageUrl, holder.userImage);
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }

                @Override
                public UserDataResponse parseResponse(String responseString) {
                    return JottContextWrapper.readValue(responseString, UserDataResponse.class);
                }
            });
        }

    }

    /**
     * First token of message.link, compared case-insensitively: "i" gets the camera icon, "v" the
     * video icon, anything else leaves the recycled view's previous image.
     */
    private void handleExpirationImage(String msgType, final ChatMessageViewHolder holder) {
        if ("i".equals(msgType.toLowerCase())) {
            holder.commentingExpirationImage.setImageResource(R.drawable.chat_camera_icon);
        } else if ("v".equals(msgType.toLowerCase())) {
            holder.commentingExpirationImage.setImageResource(R.drawable.ic_video_viewed_gray);
        }
    }

    /**
     * isTop is true when the expiration row is visible (media missing or expired): the text gets
     * 58dp top padding and no margin. Otherwise the media image sits above, so the text gets 5dp
     * top padding and a 60dp top margin. Padding is built from one rounded dp, e.g. at 3 px per dp
     * 58dp becomes 174 px.
     */
    private void handleExpirationBackground(boolean isTop, ChatMessageViewHolder holder) {
        RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) holder.commentingText.getLayoutParams();
        int oneDp = (int) TextUtil.dpToPixel(1, mActivity);
        if (isTop) {
            holder.commentingText.setPadding(25 * oneDp, 58 * oneDp, 20 * oneDp, 9 * oneDp);
            relParams.setMargins(0, 0, 0, 0);

        } else {
            holder.commentingText.setPadding(25 * oneDp, 5 * oneDp, 20 * oneDp, 9 * oneDp);
            relParams.setMargins(0, (int) TextUtil.dpToPixel(60, mActivity), 0, 0);
        }
        holder.commentingText.setLayoutParams(relParams);
    }

    /**
     * Chooses what a comment on profile media shows. A mediaIdOrUrl starting with http loads
     * directly; otherwise the ProfileMedia record is used while it has a URL and has not expired;
     * anything else shows the expiration row. message.image is overwritten with the shown URL so
     * the click handler opens the same media.
     */
    private void handleMedia(String msgType, final String mediaIdOrUrl, final ChatMessageViewHolder holder, final Message message) {
        holder.commentingText.setText(message.text);
        final ProfileMedia media = ProfileMediaManager.getInstance().getProfileMediaByMediaId(mediaIdOrUrl);
        if (mediaIdOrUrl != null && (mediaIdOrUrl.startsWith("https") || mediaIdOrUrl.startsWith("http"))) {
            ViewUtil.setGone(true, holder.commentingExpirationImage, holder.commentingExpirationText, holder.commentingDivider);
            message.image = mediaIdOrUrl;

            holder.commentingImage.setOnClickListener(getExpirationClickListener(message));

            ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(mActivity, mediaIdOrUrl, holder.commentingImage);
        } else if (media != null && !TextUtil.isEmptyOrNull(media.getMediaUrl()) && (media.expiration - TimeUtil.getCurrentGMTTime() / 1000) > 0) {
            ViewUtil.setGone(true, holder.commentingExpirationImage, holder.commentingExpirationText, holder.commentingDivider);
            if ("v".equals(msgType.toLowerCase()) && (mediaIdOrUrl.startsWith("http") || mediaIdOrUrl.startsWith("https"))) {
                if (!mDownloadQueue.contains(message.messageGuid)) {
                    SaveVideoAsyncTask task = new SaveVideoAsyncTask(message, holder, "");
                    task.execute();
                    mDownloadQueue.add(message.messageGuid);
                }
            } else {
                message.image = media.getMediaUrl();
                holder.commentingImage.setOnClickListener(getExpirationClickListener(message));
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(mActivity, media.getMediaUrl(), holder.commentingImage);
            }
            handleExpirationBackground(false, holder);
        } else {
            ViewUtil.setGone(false, holder.commentingExpirationImage, holder.commentingExpirationText, holder.commentingDivider);
            handleExpirationBackground(true, holder);
        }
        handleLongClick(holder);
    }

    /**
     * The commenting views take long clicks themselves, so each forwards it to its direct parent;
     * that lets the row's context-menu listener fire from any of them.
     */
    private void handleLongClick(ChatMessageViewHolder holder) {
        holder.commentingContainer.setOnLongClickListener(getLongClickListener());
        holder.commentingText.setOnLongClickListener(getLongClickListener());
        holder.commentingImage.setOnLongClickListener(getLongClickListener());
    }

    /**
     * Returns false only for a view with no parent, leaving the long click to the system.
     */
    private View.OnLongClickListener getLongClickListener() {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (v.getParent() != null) {
                    View view = (View) v.getParent();
                    view.performLongClick();
                    return true;
                }
                return false;
            }
        };
    }


    /**
     * Opens the commenting media with shouldUpdate false; message.image was set to the displayed
     * URL before this listener was attached.
     */
    private View.OnClickListener getExpirationClickListener(final Message message) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPresenter != null) {
                    mPresenter.loadMediaView(message, false);
                } else {
                    onMediaClicked(message, false);
                }
            }
        };
    }

    /**
     * Gives the commenting bubble the same width as image bubbles, 40% of the device width, so
     * both kinds line up.
     */
    private void handleSize(ChatMessageViewHolder holder) {
        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) holder.commentingContainer.getLayoutParams();
        layoutParams2.width = (int) holder.mChatImageWidth;
        holder.commentingContainer.setLayoutParams(layoutParams2);
    }

    /**
     * Runs only for layouts holding every commenting view and only when the message has a link, so
     * text and image rows skip it. message.link has to contain a space, because array[1] is taken
     * as the media id or URL.
     */
    private void handleCommentMsg(ChatMessageViewHolder holder, Message message, BubbleHelper.Mode state) {
        if (holder.commentingImage != null && holder.commentingText != null && holder.commentingDivider != null && holder.commentingText != null
                && holder.commentingExpirationImage != null && holder.commentingExpirationText != null && holder.commentingContainer != null
                && message.link != null) {
            handleSize(holder);
            // link has the form "<type> <mediaId>"
            String[] array = message.link.split(" ");
            handleExpirationImage(array[0], holder);
            handleMedia(array[0], array[1], holder, message);
        }

    }

    /**
     * Resets every text property a recycled row might carry, then applies the message type's own
     * styling and touch handling. Listeners, bitmap, compound drawables and text are cleared
     * before the switch so a row that last held a group notice or timed text does not keep its
     * icon or tap action.
     */
    private void handleTextMsg(final ChatMessageViewHolder holder, final Message message, BubbleHelper.Mode state) {
        if (holder.textMessage != null) {
            Log.d("testMessage", "type is:" + message.type + "//messageguid:" + message.messageGuid);
            holder.textMessage.setBubbleEffect(true);
            //remove touch listener to avoid trigger click event twice
            holder.textMessage.setOnClickListener(null);
            holder.textMessage.setOnTouchListener(null);
            holder.textMessage.setRadius((int) TextUtil.dpToPixel(20, mActivity));
            holder.textMessage.hideBitmap();
            // Colour pair depends on ownership: #8D17B2 with white for own messages, white with
            // grey for others.
            if (message.isMine(UserPrefs.getInstance().getUser().userId)) {
                holder.textMessage.setMode(message.isMine(UserPrefs.getInstance().getUser().userId), state, Color.parseColor("#8D17B2"), Color.WHITE);
            } else {
                holder.textMessage.setMode(message.isMine(UserPrefs.getInstance().getUser().userId), state, Color.WHITE, Color.GRAY);
            }

            holder.textMessage.setText("");
            ViewUtil.setNormalStyle(getContext(), holder.textMessage);
            holder.textMessage.setText(message.text);
            holder.textMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            switch (message.type) {

                // Type 9 rewrites the text as a verification notice; when someone else sent it the
                // viewer's school name is also needed. With mChat.user null the raw text set above
                // stays.
                case 9:
                    if (message.isMine(UserPrefs.getInstance().getUser().userId)) {
                        if (mChat.user != null) {
                            holder.textMessage.setText(getContext().getString(R.string.you_verified_format, mChat.user.getProperName()));
                        }
                    } else {
                        if (mChat.user != null) {
                            holder.textMessage.setText(getContext().getString(R.string.you_got_verified_format, mChat.user.getProperName(), UserPrefs.getInstance().getUserSchool().name));
                        }
                    }
                    break;
                // Group-created notice: own notices put the icon on the right, tinted white;
                // others put it on the left untinted. getCompoundDrawables()[2] is the right
                // drawable just set.
                case 10: {

                    ViewUtil.setNormalLightGreyStyle(getContext(), holder.textMessage);
                    if (message.senderUserId.equals(UserPrefs.getInstance().getUser().userId)) {
                        holder.textMessage.setText(message.text);
                        holder.textMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(mActivity, R.drawable.ic_create_group), null);
                        holder.textMessage.getCompoundDrawables()[2].setColorFilter(ContextCompat.getColor(mActivity, R.color.white), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        holder.textMessage.setText(message.text);
                        holder.textMessage.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mActivity, R.drawable.ic_create_group), null, null, null);
                    }
                    holder.textMessage.setRadius((int) TextUtil.dpToPixel(25, mActivity));
                    break;
                }
                // Member-added notice: when someone else sent it, the first literal "You" is
                // replaced by the sender's name, with Pattern.quote and quoteReplacement keeping
                // special characters literal. A short tap opens the group members.
                case 11: {
                    ViewUtil.setNormalLightGreyStyle(getContext(), holder.textMessage);
                    String messageText = message.text;
                    if (!message.senderUserId.equals(UserPrefs.getInstance().getUser().userId)) {
                        if (message.user != null) {
                            holder.textMessage.setText(messageText.replaceFirst(Pattern.quote("You"), Matcher.quoteReplacement(message.user.getProperName())));
                        }
                    }
                    holder.textMessage.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            // Long-press detection shared by every tappable notice below:
                            // mLongPressed is posted on down; if it fires before up, isLongPressed
                            // is true and the tap is skipped. Returning false leaves the event to
                            // the view, so its context menu still works.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                handler.postDelayed(mLongPressed, ViewConfiguration.getLongPressTimeout());
                            }

                            if ((event.getAction() == MotionEvent.ACTION_UP)) {

                                if (!isLongPressed) {
                                    if (mPresenter != null) {
                                        mPresenter.loadGroupMembers(mChat);
                                    } else {
                                        viewGroupMembers(mChat);
                                    }
                                }
                                isLongPressed = false;
                                handler.removeCallbacks(mLongPressed);
                            }
                            return false;
                        }
                    });
                    break;
                }
                // Left-group notice: own ones use a fixed string; for others the name comes from
                // message.user, then from UserManager by message.userId. With neither available
                // the text set above is kept.
                case 12: {
                    ViewUtil.setNormalLightGreyStyle(getContext(), holder.textMessage);
                    if (message.senderUserId.equals(UserPrefs.getInstance().getUser().userId)) {
                        holder.textMessage.setText(getContext().getString(R.string.you_left_the_group));
                    } else {
                        if (message.user != null) {
                            holder.textMessage.setText(getContext().getString(R.string.left_group_format, message.user.getProperName()));
                        } else {
                            if (UserManager.getInstance().selectUserWithId(message.userId) != null) {
                                if (UserManager.getInstance().selectUserWithId(message.userId) != null) {
                                    holder.textMessage.setText(getContext().getString(R.string.left_group_format, UserManager.getInstance().selectUserWithId(message.userId).getProperName()));
                                }

                            } else {
                                if (message.user != null) {
                                    holder.textMessage.setText(getContext().getString(R.string.left_group_format, message.user.getProperName()));
                                }
                            }
                        }

                    }
                    break;
                }
                // Friend-joined notice: empty text is built from the user's name, adding the
                // school name when schoolId is set; non-empty text shows as is. The joined user's
                // avatar is drawn inside the bubble only when message.user and a local record for
                // message.userId both exist, and a tap sends that local user, possibly null.
                case 13:

                    if (ViewUtil.isEmpty(message.text)) {
                        if (ViewUtil.isEmpty(message.schoolId)) {
                            if (message.user != null) {
                                holder.textMessage.setText(getContext().getString(R.string.your_friend_joined_jott_format, message.user.getProperName()));
                            }
                        } else {
                            if (message.user != null) {
                                holder.textMessage.setText(getContext().getString(R.string.your_friend_joined_school_format, message.user.getProperName(), message.school.name));
                            }
                        }
                    } else {
                        holder.textMessage.setText(message.text);
                    }
                    final User jottUser = UserManager.getInstance().selectUserWithId(message.userId);
                    if (message.user != null && jottUser != null) {
                        holder.textMessage.showBitmap();
                        ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(mActivity, jottUser.profileImageUrl, holder.textMessage, true);
                    }


                    if (holder.textMessage != null) {
                        holder.textMessage.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {

                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    handler.postDelayed(mLongPressed, ViewConfiguration.getLongPressTimeout());
                                }

                                if ((event.getAction() == MotionEvent.ACTION_UP)) {

                                    if (!isLongPressed) {
                                        didClickJottMessage(jottUser);
                                    }
                                    isLongPressed = false;
                                    handler.removeCallbacks(mLongPressed);

                                }
                                return false;
                            }
                        });
                    }

                    break;
                // Verify-me row: flat bubble with the avatar of the user the stored message refers
                // to.
                case 8:
                    holder.textMessage.setBubbleEffect(false);
                    this.loadUserImage(holder, message);
                    break;
                // Plain text. With expiry > 0 it is timed and the body stays hidden until opened:
                // the sender sees a "message sent" notice, the receiver a tap-to-view prompt, a
                // running countdown, or a viewed notice. Non-timed text only gets its colour.
                case 0: {
                    Log.d("expiryTest", "messageListAdapter message.expiry:" + message.expiry + "messageChatId:" + message.messageChatId + "messageStatus == read:" + (message.messageStatus == Message.Status.READ.ordinal()) + "messageStatus:" + message.messageStatus + "seen:" + message.seen);
                    if (message.expiry > 0) {
                        if (message.isMine(UserPrefs.getInstance().getUser().userId)) {
                            // animate marks a freshly sent timed message: the notice replaces the
                            // text after 1000 ms and the flag is cleared right away, so later
                            // binds show the notice at once.
                            if (message.animate) {
                                mTimerHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        holder.textMessage.setVisibility(View.INVISIBLE);
                                        holder.textMessage.setVisibility(View.VISIBLE);
                                        ViewUtil.setItalicStyle(getContext(), holder.textMessage);
                                        holder.textMessage.setText(getContext().getString(R.string.message_sent));
                                        holder.textMessage.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                                ContextCompat.getDrawable(getContext(), R.drawable.ic_chat_white), null);
                                    }
                                }, 1000);
                                message.animate = false;
                            } else {
                                ViewUtil.setItalicStyle(getContext(), holder.textMessage);
                                holder.textMessage.setText(getContext().getString(R.string.message_sent));
                                holder.textMessage.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                        ContextCompat.getDrawable(getContext(), R.drawable.ic_chat_white), null);
                            }
                            showHintMessage(holder);
                        } else {
                            // A receiver row counts as opened when seen is set or a timer exists.
                            // A remaining value above 0 shows the countdown in black and hides the
                            // heart; 0, -1, or seen with no timer shows the viewed notice.
                            // Example: expiry 5 opened now stores 5; after five ticks the value is
                            // 0 and the row switches to viewed.
                            if (message.seen || mTimerMap.containsKey(message.messageGuid)) {
                                if (mTimerMap.containsKey(message.messageGuid) && mTimerMap.get(message.messageGuid) > 0) {
                                    if (mTimerMap.get(message.messageGuid) > 0) {
                                        holder.textMessage.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                                        holder.timerCount.setVisibility(View.VISIBLE);
                                        holder.timerCount.setTimer(String.valueOf(mTimerMap.get(message.messageGuid)));
                                        holder.heartBtn.setVisibility(View.GONE);
                                    }
                                } else {
                                    ViewUtil.setItalicStyle(getContext(), holder.textMessage);
                                    holder.textMessage.setText(getContext().getString(R.string.message_viewed));
                                    holder.textMessage.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.ic_chat_gray), null, null, null);
                                    holder.timerCount.setVisibility(View.GONE);
                                    holder.heartBtn.setVisibility(View.VISIBLE);
                                }
                            } else if (!message.seen) {
                                ViewUtil.setItalicStyle(getContext(), holder.textMessage);
                                holder.textMessage.setText(getContext().getString(R.string.new_message_tap_to_view));
                                holder.textMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                                holder.timerCount.setVisibility(View.VISIBLE);
                                holder.timerCount.setTimer(String.valueOf(message.expiry));
                                holder.heartBtn.setVisibility(View.GONE);
                                holder.textMessage.setEnabled(true);
                                holder.textMessage.setOnTouchListener(new View.OnTouchListener() {

                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {

                                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                            handler.postDelayed(mLongPressed, ViewConfiguration.getLongPressTimeout());
                                        }

                                        if ((event.getAction() == MotionEvent.ACTION_UP)) {

                                            if (!isLongPressed) {
                                                {
                                                    // The first timed text ever opened writes the FTUE
                                                    // flag and asks for confirmation; later ones start
                                                    // at once.
                                                    if (!UserPrefs.getInstance().getFTUETimerText()) {
                                                        UserPrefs.getInstance().writeFTUETimerText();
                                                        DialogUtil.showEphemeralDialog(mActivity,
                                                                mActivity.getString(R.string.ephemeral_title_view,
                                                                        mActivity.getString(R.string.text),
                                                                        message.expiry),
                                                                mActivity.getString(R.string.ephemeral_body), new DialogUtil.ConfirmListener() {
                                                                    @Override
                                                                    public void didConfirm() {
                                                                        startTextTimer(holder, message);
                                                                    }

                                                                    @Override
                                                                    public void didCancel() {

                                                                    }
                                                                });
                                                    } else {
                                                        startTextTimer(holder, message);
                                                    }
                                                }
                                            }
                                            isLongPressed = false;
                                            handler.removeCallbacks(mLongPressed);

                                        }
                                        return false;
                                    }
                                });

                            }
                        }
                    } else {
                        if (message.isMine(UserPrefs.getInstance().getUser().userId)) {
                            holder.textMessage.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                        } else {
                            holder.textMessage.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                        }
                        Log.d("testMessage", "type is 0 and setVisible gone called message id:" + message.messageGuid);
                        holder.textMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        if (holder.timerCount != null) {
                            holder.timerCount.setVisibility(View.GONE);
                            holder.heartBtn.setVisibility(View.VISIBLE);
                        }
                        // An expiry of exactly -2 only adds italic style; other values of 0 or
                        // below show the text normally.
                        if (message.expiry == -2) {
                            ViewUtil.setItalicStyle(getContext(), holder.textMessage);
                        }
                    }
                    break;

                }
                // Deep-link text: colours the part after ">>", sets LinkMovementMethod on the
                // view, and sends message.link on a short tap.
                case 21: {
                    if (message.text != null) {
                        setDeepLinkTest(holder, message);
                        holder.textMessage.setMovementMethod(LinkMovementMethod.getInstance());
                        holder.textMessage.setOnTouchListener(new View.OnTouchListener() {

                            @Override
                            public boolean onTouch(View v, MotionEvent event) {

                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    handler.postDelayed(mLongPressed, ViewConfiguration.getLongPressTimeout());
                                }

                                if ((event.getAction() == MotionEvent.ACTION_UP)) {
                                    if (!isLongPressed) {
                                        if (mPresenter != null) {
                                            mPresenter.loadDeepLinkAction(message.link);
                                        } else {
                                            doDeepLinkAction(message.link);
                                        }
                                    }
                                    isLongPressed = false;
                                    handler.removeCallbacks(mLongPressed);
                                }
                                return false;
                            }
                        });
                    }


                    break;

                }
                // Person-added-to-group notice with a side icon chosen by ownership; a short tap
                // opens the group members, as for type 11.
                case 22: {

                    if (message.isMine(UserPrefs.getInstance().getUser().userId)) {

                        holder.textMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.ic_group_person_added), null);
                    } else {
                        holder.textMessage.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.ic_group_person_added_gray), null, null, null);
                    }
                    holder.textMessage.setRadius((int) TextUtil.dpToPixel(25, mActivity));

                    holder.textMessage.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                handler.postDelayed(mLongPressed, ViewConfiguration.getLongPressTimeout());
                            }

                            if ((event.getAction() == MotionEvent.ACTION_UP)) {

                                if (!isLongPressed) {
                                    if (mPresenter != null) {
                                        mPresenter.loadGroupMembers(mChat);
                                    } else {
                                        viewGroupMembers(mChat);
                                    }
                                }
                                isLongPressed = false;
                                handler.removeCallbacks(mLongPressed);

                            }
                            return false;
                        }
                    }

                    );

                    break;

                }
                // Types 15 and 28 only drop the bubble effect; their text was already set above.
                case 15: {
                    holder.textMessage.setBubbleEffect(false);
                    break;
                }
                // Group-image change: the new image is drawn inside the bubble, with the last
                // loadImage argument true for others' messages, and a short tap opens it with
                // shouldUpdate false.
                case 25: {
                    L.i(" update type 25:");
                    holder.textMessage.setRadius((int) TextUtil.dpToPixel(25, mActivity));

                    Log.d("testMessage", "type is 25 and loadImage called message id:" + message.messageGuid);
                    holder.textMessage.showBitmap();
                    ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(mActivity, message.image, holder.textMessage, !message.isMine(UserPrefs.getInstance().getUser().userId));

                    holder.textMessage.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                handler.postDelayed(mLongPressed, ViewConfiguration.getLongPressTimeout());
                            }

                            if ((event.getAction() == MotionEvent.ACTION_UP)) {
                                Log.d("newNetworkCall", "change group image clicked");
                                L.i("change group image clicked:" + isLongPressed);

                                if (!isLongPressed) {
                                    if (mPresenter != null) {
                                        mPresenter.loadMediaView(message, false);
                                    } else {
                                        onMediaClicked(message, false);
                                    }
                                }
                                isLongPressed = false;
                                handler.removeCallbacks(mLongPressed);

                            }
                            return false;
                        }
                    });


                    break;
                }

                // Group-name change: a short tap opens the group settings for mChat.
                case 26: {
                    L.i(" update type 26:");

                    holder.textMessage.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                handler.postDelayed(mLongPressed, ViewConfiguration.getLongPressTimeout());
                            }

                            if ((event.getAction() == MotionEvent.ACTION_UP)) {

                                L.i("change group name clicked");
                                Log.d("newNetworkCall", "change group name clicked:" + isLongPressed);

                                if (!isLongPressed) {
                                    if (mPresenter != null) {
                                        mPresenter.loadGroupSetting(mChat);
                                    } else {
                                        onGroupSetting(mChat);
                                    }

                                }

                                isLongPressed = false;
                                handler.removeCallbacks(mLongPressed);

                            }
                            return false;
                        }
                    });
                    break;

                }

                case 28: {
                    holder.textMessage.setBubbleEffect(false);
                    break;

                }
                // Error notice with the error icon drawn as a left bitmap.
                case 29: {
                    L.i(" update type 26:");

                    holder.textMessage.setText(message.text);
                    holder.textMessage.setLeftBitmap(BitmapFactory.decodeResource(getContext().getResources(),
                            R.drawable.ic_error));
                    break;

                }

                // Location row. The coordinates come from JSON saved in UserPrefs under the
                // message guid; with nothing saved the row is left unfilled. The LatLng is stored
                // as the MapView tag because updateMap reads it from there.
                case TYPE_LOCATION_MESSAGE: {
                    if (!TextUtils.isEmpty(UserPrefs.getInstance().getSharedLocation(message.messageGuid))) {
                        LocationMessage msg = gson.fromJson(UserPrefs.getInstance().getSharedLocation(message.messageGuid), LocationMessage.class);
                        Log.d("messageAdapter", "lat:" + msg.location.latitue + " lon:" + msg.location.longitude);
                        final LatLng data = new LatLng(msg.location.latitue, msg.location.longitude);
                        if (holder.mapView != null) {
                            holder.mapView.setTag(data);
                        }
                        // When the map or image view is not ready, drawing is retried once after
                        // 5000 ms; onMapReady also draws whatever tag is set when the map arrives.
                        if (holder.map != null && holder.imageMessage != null) {
                            Log.d("messageAdapter", "update Map with existing map");
                            holder.updateMap();
                        } else {
                            Log.d("messageAdapter", "update Map with new map");
                            Handler handler = new Handler();
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (holder.map != null && holder.imageMessage != null) {
                                        holder.updateMap();
                                    }
                                }
                            };
                            handler.postDelayed(runnable, 5000);
                        }


                        if (holder.imageMessage != null) {
                            holder.imageMessage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // A tap opens a geo: URI labelled with the sender's name in
                                    // the maps app named by the ComponentName; if that app is
                                    // missing, ActivityNotFoundException falls back to a plain web
                                    // map address.
                                    try {
                                        User sender = UserManager.getInstance().selectUserWithId(message.senderUserId);
                                        String senderName = sender != null ? sender.getProperName() : "";
                                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("geo:" + data.latitude + "," + data.longitude + "?q=" + data.latitude + "," + data.longitude + "(" + senderName + ")"));
                                        intent.setComponent(new ComponentName("com.google.android.apps.maps",
                                                "com.google.android.maps.MapsActivity"));
                                        mActivity.startActivity(intent);
                                    } catch (ActivityNotFoundException ex) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("http://maps.google.com/maps?addr=" + data.latitude + "," + data.longitude));
                                        mActivity.startActivity(intent);
                                    }


                                }
                            });
                        }
                    }


                }
                break;

                // Comment on a profile item: message.link has to hold exactly two space-separated
                // parts, the second being the media id. The picture shows, and a tap opens the
                // profile, only while the local ProfileMedia exists and is not expired; expiry is
                // checked again at tap time.
                case TYPE_COMMENTING_MESSAGE: {
                    L.i(" update type 25:");
                    holder.textMessage.setRadius((int) TextUtil.dpToPixel(25, mActivity));

                    Log.d("testMessage", "type is 25 and loadImage called message id:" + message.messageGuid);

                    holder.textMessage.showBitmap();
                    if (!TextUtils.isEmpty(message.link)) {
                        String[] data = message.link.split(" ");
                        if (data.length == 2) {
                            String mediaId = data[1];
                            final ProfileMedia media = ProfileMediaManager.getInstance().getProfileMediaByMediaId(mediaId);
                            if (media != null && media.isNotExpired()) {
                                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(mActivity, media.getMediaUrl(), holder.textMessage, !message.isMine(UserPrefs.getInstance().getUser().userId));
                                holder.textMessage.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {

                                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                            handler.postDelayed(mLongPressed, ViewConfiguration.getLongPressTimeout());
                                        }

                                        if ((event.getAction() == MotionEvent.ACTION_UP)) {

                                            Log.d("newNetworkCall", "Profile Media comment clicked");

                                            if (!isLongPressed) {
                                                if (media.isNotExpired()) {
                                                    if (mPresenter != null) {
                                                        mPresenter.loadUserProfile(media);
                                                    } else {
                                                        onProfileMediaClicked(media);
                                                    }
                                                }
                                            }

                                            isLongPressed = false;
                                            handler.removeCallbacks(mLongPressed);

                                        }
                                        return false;
                                    }
                                });
                            }
                        }
                    }
                    break;

                }
                // Class-link row: shows the school prompt centred. Without a presenter,
                // message.link holds an action code as text, "115" (LAUNCH_CLASS_SWIPER) when
                // built by createClassLinkMessage, and is parsed back into the Bundle.
                case 1000:
                    holder.textMessage.setText(generateVerifyString());
                    holder.textMessage.setGravity(Gravity.CENTER);

                    holder.textMessage.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                handler.postDelayed(mLongPressed, ViewConfiguration.getLongPressTimeout());
                            }

                            if ((event.getAction() == MotionEvent.ACTION_UP)) {
                                if (!isLongPressed) {
                                    if (mPresenter != null) {
                                        mPresenter.loadClassSwiper();
                                    } else {
                                        if (mAdapterInteractionListener != null) {
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("action", Integer.parseInt(message.link));
                                            mAdapterInteractionListener.onAdaptertInteraction(bundle);
                                        }
                                    }
                                }
                                isLongPressed = false;
                                handler.removeCallbacks(mLongPressed);
                            }
                            return false;
                        }
                    });
                    break;

                default:
                    break;
            }


        }


    }

    /**
     * Formats the school prompt and colours and underlines its last two characters; a 30-character
     * string gets both spans on indices 28 to 30.
     */
    private SpannableString generateVerifyString() {
        SpannableString spannableString = new SpannableString(mActivity.getString(R.string.link_school_text, UserPrefs.getInstance().getUserSchool().name));
        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#FF8D17B2"));
        spannableString.setSpan(fcs, spannableString.length() - 2, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), spannableString.length() - 2, spannableString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Placeholder for an incoming type-6 image: gallery icon, progress bar shifted by the left
     * margin, spinner hidden. A background thread then steps the bar from 0 to 450 in steps of 9
     * every 20 ms (51 steps, about one second), posting each value to the bar. For any other
     * message the loop runs 51 empty iterations and exits.
     */
    private void handlePhotoPlaceHolder(final ChatMessageViewHolder holder, final Message mMessage) {
        holder.imageMessage.setImageResource(R.drawable.btn_gallery_default);
        holder.imageMessage.showPlaceHolder(true);
        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) holder.uploadProgress.getLayoutParams();
        param.setMargins(holder.mImageProgressBarLeftMargin, 0, 0, 0);
        holder.uploadProgress.setLayoutParams(param);
        holder.uploadProgress.setVisibility(View.VISIBLE);
        if (holder.progress != null) {
            holder.progress.setVisibility(View.GONE);
        }
        Runnable runnable = new Runnable() {
            public void run() {
                int progress;
                for (progress = 0; progress <= 50; progress++) {
                    if (mMessage.type == 6 && !mMessage.isMine(UserPrefs.getInstance().getUser().userId)) {
                        final int progressValue = progress;
                        holder.uploadProgress.post(new Runnable() {
                            public void run() {
                                holder.uploadProgress.setProgress(progressValue * 9);
                            }
                        });
                        try {
                            Thread.currentThread();
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        Thread mThread = new Thread(runnable);
        mThread.start();
    }

    /**
     * Failed upload: error picture in the bubble, text hidden, and the cancel overlay reused to
     * show the error icon on a transparent background.
     */
    private void showErrorImageWhenResendFailed(ChatMessageViewHolder holder) {
        holder.imageMessage.setBubbleEffect(true);
        holder.imageMessage.setVisibility(View.VISIBLE);
        holder.imageMessage.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.bg_error_image));
        holder.textMessage.setVisibility(View.GONE);
        holder.uploadCancel.setVisibility(View.VISIBLE);
        holder.uploadCancel.setBackgroundResource(R.color.transparent);
        holder.uploadCancel.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_error_image));
    }

    /**
     * Right margin for progress overlays: the image width times (1 / (2 * tail ratio) + 0.5),
     * minus 22dp. Example: width 432, ratio 6 and 3 px per dp give 432 * (1/12 + 0.5) = 252, minus
     * 66 = 186 px.
     */
    private static int generateProgressBarRightMargin(BubbleImageView imageMessage, int imageWidth) {
        return (int) ((imageWidth * (1.0F / (imageMessage.getImageWidthToTailPartRatio() * 2) + 0.5)) - imageMessage.getOneDpValue() * 22);
    }

    /**
     * Resets the image-side views of a recycled row and sizes the bubble before the type switch
     * decides what to show. The bubble is 40% of the device width and keeps the message's aspect
     * ratio. Example: a 1080 px device gives 432 wide; a 1000x1500 image gives 432 * 1.5 = 648
     * high; unknown sizes give a 432 square.
     */
    private void handleImageMsg(final ChatMessageViewHolder holder, final Message message, BubbleHelper.Mode state) {
        L.i("handling image message:" + holder.imageMessage + " image:" + message.image);
        if (holder.uploadCancel != null) {
            holder.uploadCancel.setVisibility(View.GONE);
            holder.uploadCancel.setImageResource(R.drawable.ic_mask);
        }

        if (holder.uploadProgress != null) {
            holder.uploadProgress.setVisibility(View.GONE);
        }

        if (holder.imageMessage != null) {
            holder.imageMessage.setImageResource(R.color.transparent);

            holder.imageMessage.setMode(state);

            ViewGroup.LayoutParams params = holder.imageMessage.getLayoutParams();
            params.width = (int) holder.mChatImageWidth;
            holder.imageMessage.setImageResource(R.drawable.btn_gallery_default);

            if (message.imageWidth > 0 && message.imageHeight > 0) {
                params.height = (int) (holder.mChatImageWidth * ((float) message.imageHeight / message.imageWidth));
            } else {
                params.height = (int) holder.mChatImageWidth;
            }
            holder.imageMessage.setLayoutParams(params);
            // The three overlays share one LayoutParams object, so the right margin is set once
            // for all of them, and only in layouts that contain all three.
            if (holder.uploadProgress != null && holder.uploadCancel != null && holder.compressProgress != null) {
                ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) holder.uploadProgress.getLayoutParams();
                param.setMargins(0, 0, holder.mImageProgressBarRightMargin, 0);
                holder.uploadProgress.setLayoutParams(param);
                holder.uploadCancel.setLayoutParams(param);
                holder.compressProgress.setLayoutParams(param);
            }
            // Only received type-6 rows get the animated placeholder; own ones are handled in the
            // switch below.
            if (message.type == 6 && !message.isMine(UserPrefs.getInstance().getUser().userId)) {
                handlePhotoPlaceHolder(holder, message);
            }
        }

        // Only rows with an image path or URL go further; an empty message.image leaves the
        // placeholder in place.
        if (holder.imageMessage != null && !ViewUtil.isEmpty(message.image)) {
            if (holder.tapToView != null) {
                holder.tapToView.setVisibility(View.GONE);
                // Own rows reuse the upload bar's params for the tap-to-view label, right-aligned;
                // received rows place the label by the left margin.
                ViewGroup.MarginLayoutParams param = null;
                if (message.isMine(UserPrefs.getInstance().getUser().userId)) {
                    param = (ViewGroup.MarginLayoutParams) holder.uploadProgress.getLayoutParams();
                    param.setMargins(0, 0, holder.mImageProgressBarRightMargin, 0);
                } else {
                    param = (ViewGroup.MarginLayoutParams) holder.tapToView.getLayoutParams();
                    param.setMargins(holder.mImageProgressBarLeftMargin, 0, 0, 0);

                }
                holder.tapToView.setLayoutParams(param);

            }


            if (holder.progress != null) {
                holder.progress.setVisibility(View.GONE);
            }
            if (holder.compressProgress != null) {
                holder.compressProgress.setVisibility(View.GONE);
            }

            // Returning false lets the long click reach the view's context-menu listener.
            holder.imageMessage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Log.d("longpress", "long press detected");
                    return false;
                }
            });
            switch (message.type) {


                // Own photo (type 6): tapping the progress bar cancels, stores Status.CANCEL and
                // shows the cancel status icon. Received type-6 rows only keep the placeholder set
                // up earlier.
                case 6: {

                    if (message.isMine(UserPrefs.getInstance().getUser().userId)) {

                        showHintMessage(holder);

                        holder.uploadProgress.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MessageManager.getInstance().setStatus(message.messageGuid, Message.Status.CANCEL.ordinal());
                                holder.msgStatus.setImageResource(MESSAGE_STATUS_IMAGES[4]);
                                message.messageStatus = Message.Status.CANCEL.ordinal();
                            }
                        });


                        // Timed own photo. By Java precedence the first test is SENT or PENDING or
                        // (CANCEL and the file still exists), which shows the blurred local image;
                        // READ or DELIVERED show the "photo sent" notice; CANCEL with the file
                        // gone shows the error image.
                        if (message.expiry > 0) {
                            if (message.messageStatus == Message.Status.SENT.ordinal() ||
                                    message.messageStatus == Message.Status.PENDING.ordinal() ||
                                    (message.messageStatus == Message.Status.CANCEL.ordinal()) && new File(message.image).exists()) {
                                holder.imageMessage.setVisibility(View.VISIBLE);
                                holder.textMessage.setVisibility(View.GONE);

                                holder.imageMessage.setBlur(true);

                                displayImage(holder, message);

                            } else if (message.messageStatus == Message.Status.READ.ordinal() ||
                                    message.messageStatus == Message.Status.DELIVERED.ordinal() ||
                                    message.messageStatus == Message.Status.SENT.ordinal()) {
                                holder.imageMessage.setVisibility(View.GONE);
                                holder.textMessage.setVisibility(View.VISIBLE);
                                holder.textMessage.setText(R.string.photo_sent);
                                holder.textMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.ic_camera_white), null);
                                ViewUtil.setItalicStyle(getContext(), holder.textMessage);

                            } else if (message.messageStatus == Message.Status.CANCEL.ordinal()) {
                                showErrorImageWhenResendFailed(holder);
                            }
                        } else if ((message.messageStatus == Message.Status.CANCEL.ordinal()) && !new File(message.image).exists()) {
                            if (message.messageStatus == Message.Status.CANCEL.ordinal()) {
                                showErrorImageWhenResendFailed(holder);
                                holder.imageMessage.setOnClickListener(null);

                            }
                        } else {
                            holder.imageMessage.setVisibility(View.VISIBLE);
                            holder.textMessage.setVisibility(View.GONE);
                            holder.imageMessage.setBlur(false);
                            holder.imageMessage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mPresenter != null) {
                                        mPresenter.loadMediaView(message, false);
                                    } else {
                                        onMediaClicked(message, false);
                                    }

                                }
                            });

                            displayImage(holder, message);
                        }
                        // Every bind of a PENDING photo shows the progress and cancel overlays and
                        // requests the upload again, through the presenter or a
                        // START_UPLOAD_PICTURE bundle.
                        if (message.messageStatus == Message.Status.PENDING.ordinal()) {
                            holder.uploadProgress.setVisibility(View.VISIBLE);
                            holder.uploadCancel.setVisibility(View.VISIBLE);

                            if (mPresenter != null) {

                                mPresenter.loadUploadImage(message);
                            } else {
                                startUploadPic(message.messageGuid);
                            }
                        }

                    }

                    break;

                }
                // Photo of type 7. Timed: own shows "photo sent"; received and seen deletes the
                // local file on each bind and shows "photo viewed"; received and unseen shows the
                // blurred timed photo. Non-timed shows the image and opens it with shouldUpdate
                // true.
                case 7:
                    holder.imageMessage.showPlaceHolder(false);

                    if (message.expiry > 0) {
                        L.i("Message type 7 with expiration");

                        if (message.isMine(UserPrefs.getInstance().getUser().userId)) {
                            ViewUtil.setItalicStyle(getContext(), holder.textMessage);
                            holder.textMessage.setText(getContext().getString(R.string.photo_sent));
                            holder.textMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.ic_camera_white), null);
                        } else if (message.seen) {
                            //delete the file
                            if (ViewUtil.isNotEmpty(message.image)) {
                                FileUtil.deleteFile(message.image);
                                Log.d(this.toString(), "message has seen and we are deleting the image:" + message.image);
                            }
                            holder.imageMessage.setVisibility(View.GONE);
                            holder.textMessage.setVisibility(View.VISIBLE);
                            holder.textMessage.setText(R.string.photo_viewed);
                            holder.textMessage.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.ic_camera_gray), null, null, null);
                            ViewUtil.setItalicStyle(getContext(), holder.textMessage);
                        } else if (!message.seen) {
                            if (message.image.startsWith("http") || message.image.startsWith("https")) {
                                L.i("Message type 7 with expiration:Setting blur");
                                setTimedPhoto(holder, message);
                            } else {
                                L.i("current image url - " + message.image);
                                File file = new File(message.image);
                                if (!file.exists()) {
                                    file = ChatImageUtil.getOutputMediaFileForId(message.image);

                                }
                                L.i("current image url - file:" + file.exists());
                                setTimedPhoto(holder, message);
                            }
                        }
                    } else {
                        holder.imageMessage.setVisibility(View.VISIBLE);
                        holder.imageMessage.setBlur(false);
                        holder.textMessage.setVisibility(View.GONE);
                        holder.imageMessage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (message.type == 7) {
                                    if (mPresenter != null) {
                                        mPresenter.loadMediaView(message, true);
                                    } else {
                                        onMediaClicked(message, true);
                                    }
                                } else {
                                    if (mPresenter != null) {
                                        mPresenter.loadClickedSticker(message);
                                    } else {
                                        onStickerClicked(message);
                                    }
                                }

                            }
                        });
                        displayImage(holder, message);
                    }
                    break;

                // Sticker (type 19): always unblurred, a tap goes to the sticker handler, and the
                // hint may show under it.
                case 19: {
                    holder.imageMessage.setVisibility(View.VISIBLE);
                    holder.imageMessage.setBlur(false);
                    holder.textMessage.setVisibility(View.GONE);


                    holder.imageMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (message.type == 7) {
                                if (mPresenter != null) {
                                    mPresenter.loadMediaView(message, true);
                                } else {
                                    onMediaClicked(message, true);
                                }
                            } else {
                                if (mPresenter != null) {
                                    mPresenter.loadClickedSticker(message);
                                } else {
                                    onStickerClicked(message);
                                }
                            }
                        }
                    });
                    showHintMessage(holder);
                    displayImage(holder, message);
                    break;
                }

                // Own video (type 17). Tapping the progress bar cancels like photos and also asks
                // the listener to stop the upload. A cancelled video whose file is gone shows the
                // error image; otherwise non-timed shows its thumbnail with tap-to-view, and timed
                // shows "sent" once READ or DELIVERED, or a blurred thumbnail while still sending.
                case 17: {

                    L.i("video placeholder showing progress bar:" + message.messageStatus + " expiry:" + message.expiry);
                    if (message.isMine(UserPrefs.getInstance().getUser().userId)) {

                        holder.uploadProgress.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MessageManager.getInstance().setStatus(message.messageGuid, Message.Status.CANCEL.ordinal());
                                holder.msgStatus.setImageResource(MESSAGE_STATUS_IMAGES[4]);
                                message.messageStatus = Message.Status.CANCEL.ordinal();
                                if (mAdapterInteractionListener != null) {
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("action", STOP_UPLOAD_VIDEO);
                                    bundle.putString("compress_message", message.messageGuid);
                                    mAdapterInteractionListener.onAdaptertInteraction(bundle);
                                }
                            }
                        });

                        showHintMessage(holder);
                        if (message.messageStatus == Message.Status.CANCEL.ordinal() && !new File(message.image).exists()) {
                            if (message.messageStatus == Message.Status.CANCEL.ordinal()) {
                                showErrorImageWhenResendFailed(holder);
                                holder.imageMessage.setOnClickListener(null);
                            }
                        } else {
                            holder.imageMessage.setVisibility(View.VISIBLE);
                            holder.textMessage.setVisibility(View.GONE);


                            if (message.expiry <= 0) {
                                holder.imageMessage.setBlur(false);
                                holder.imageMessage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (mPresenter != null) {
                                            mPresenter.loadMediaView(message, false);
                                        } else {
                                            onMediaClicked(message, false);
                                        }
                                    }
                                });
                                holder.tapToView.setVisibility(View.VISIBLE);
                                holder.tapToView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (mPresenter != null) {
                                            mPresenter.loadMediaView(message, false);
                                        } else {
                                            onMediaClicked(message, false);
                                        }
                                    }
                                });
                                displayImage(holder, message);
                            } else {
                                holder.imageMessage.setOnClickListener(null);
                                if (message.messageStatus == Message.Status.READ.ordinal() ||
                                        (message.messageStatus == Message.Status.DELIVERED.ordinal())) {
                                    holder.imageMessage.setVisibility(View.GONE);
                                    holder.textMessage.setVisibility(View.VISIBLE);
                                    holder.textMessage.setText(R.string.photo_sent);
                                    holder.textMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), R.drawable.ic_video_viewed), null);
                                    holder.textMessage.getCompoundDrawables()[2].setColorFilter(ContextCompat.getColor(getContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
                                    ViewUtil.setItalicStyle(getContext(), holder.textMessage);
                                } else if (message.messageStatus == Message.Status.SENT.ordinal() ||
                                        message.messageStatus == Message.Status.PENDING.ordinal() ||
                                        ((message.messageStatus == Message.Status.CANCEL.ordinal()) && new File(message.image).exists()) ||
                                        message.messageStatus == Message.Status.COMPRESSED.ordinal() ||
                                        message.messageStatus == Message.Status.COMPRESSING.ordinal()) {
                                    holder.imageMessage.setBlur(true);
                                    displayImage(holder, message);
                                }
                            }
                        }
                    }
                    // While uploading or compressing, the tap label hides, the bar starts at 250
                    // for COMPRESSED or 0 otherwise, and the upload is requested again on every
                    // bind. This block sits outside the ownership check, so it runs for any
                    // type-17 row with such a status.
                    if (message.messageStatus == Message.Status.PENDING.ordinal() ||
                            message.messageStatus == Message.Status.COMPRESSED.ordinal() ||
                            message.messageStatus == Message.Status.COMPRESSING.ordinal()) {
                        holder.tapToView.setVisibility(View.GONE);
                        holder.uploadProgress.setVisibility(View.VISIBLE);
                        if (message.messageStatus == Message.Status.COMPRESSED.ordinal()) {
                            holder.uploadProgress.setProgress(250);
                        } else {
                            holder.uploadProgress.setProgress(0);
                        }
                        holder.uploadCancel.setVisibility(View.VISIBLE);

                        if (mPresenter != null) {
                            mPresenter.loadUploadVideo(message);
                        } else {
                            if (mAdapterInteractionListener != null) {
                                Bundle bundle = new Bundle();
                                bundle.putInt("action", UPLOAD_VIDEO);
                                bundle.putSerializable("unsent_video_messageguid", message);
                                mAdapterInteractionListener.onAdaptertInteraction(bundle);
                            }
                        }
                    }
                    break;
                }
                // Video of type 18. Timed and seen: the file is deleted, its guid leaves
                // mDownloadQueue and "viewed" shows. Timed and unseen: an existing local file
                // shows a blurred thumbnail with the one-time dialog on tap; otherwise it
                // downloads first, once per guid. Non-timed: a URL downloads behind a placeholder;
                // a local path shows the thumbnail and opens on tap.
                case 18: {

                    holder.imageMessage.showPlaceHolder(false);

                    holder.imageMessage.setVisibility(View.GONE);
                    holder.textMessage.setVisibility(View.GONE);
                    if (ViewUtil.isNotEmpty(message.image)) {
                        holder.imageMessage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        if (message.expiry > 0) {
                            if (message.seen) {
                                Log.d(this.toString(), "removing the movie :" + message.image);
                                FileUtil.deleteFile(message.image);
                                if (mDownloadQueue.contains(message.messageGuid)) {
                                    mDownloadQueue.remove(message.messageGuid);
                                }
                                holder.textMessage.setVisibility(View.VISIBLE);
                                holder.textMessage.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.ic_video_viewed_gray), null, null, null);
                                ViewUtil.setItalicStyle(getContext(), holder.textMessage);
                                holder.textMessage.setText(R.string.photo_viewed);
                            } else if (!message.seen) {
                                if (!message.image.startsWith("http") && !message.image.startsWith("https")) {
                                    L.i("current video url - " + message.image);
                                    File file = new File(message.image);
                                    if (file.exists()) {
                                        holder.progress.setVisibility(View.GONE);
                                        holder.imageMessage.setVisibility(View.VISIBLE);

                                        holder.tapToView.setVisibility(View.VISIBLE);
                                        holder.imageMessage.setBlur(true);

                                        holder.imageMessage.setOnClickListener(getTimedVideoClickListener(holder, message));
                                        holder.tapToView.setOnClickListener(getTimedVideoClickListener(holder, message));

                                        displayImage(holder, message);

                                    } else {
                                        if (holder.uploadProgress != null && holder.uploadCancel != null) {
                                            holder.uploadProgress.setVisibility(View.VISIBLE);
                                            ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) holder.uploadProgress.getLayoutParams();
                                            param.setMargins(holder.mImageProgressBarRightMargin, 0, 0, 0);
                                            holder.uploadProgress.setLayoutParams(param);
                                            holder.uploadCancel.setLayoutParams(param);
                                        }
                                        if (!mDownloadQueue.contains(message.messageGuid)) {
                                            L.i("start downloading");
                                            SaveVideoAsyncTask task = new SaveVideoAsyncTask(message, holder, mChat.type == 1 ? mChat.chatId : "");
                                            task.execute();
                                            mDownloadQueue.add(message.messageGuid);
                                        }

                                    }
                                } else {
                                    if (holder.uploadProgress != null && holder.uploadCancel != null) {
                                        holder.uploadProgress.setVisibility(View.VISIBLE);
                                        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) holder.uploadProgress.getLayoutParams();
                                        param.setMargins(holder.mImageProgressBarRightMargin, 0, 0, 0);
                                        holder.uploadProgress.setLayoutParams(param);
                                        holder.uploadCancel.setLayoutParams(param);
                                    }
                                    if (!mDownloadQueue.contains(message.messageGuid)) {
                                        L.i("start downloading");
                                        SaveVideoAsyncTask task = new SaveVideoAsyncTask(message, holder, "");
                                        task.execute();
                                        mDownloadQueue.add(message.messageGuid);
                                    }
                                }
                            }
                        } else {
                            if (message.image.startsWith("http") || message.image.startsWith("https")) {
                                L.i("video url - " + message.image);
                                if (holder.uploadProgress != null && holder.uploadCancel != null) {
                                    holder.uploadProgress.setVisibility(View.VISIBLE);
                                    ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) holder.uploadProgress.getLayoutParams();
                                    param.setMargins(holder.mImageProgressBarLeftMargin, 0, 0, 0);
                                    holder.uploadProgress.setLayoutParams(param);
                                    holder.uploadCancel.setLayoutParams(param);
                                }
                                if (!mDownloadQueue.contains(message.messageGuid)) {
                                    L.i("start downloading");
                                    SaveVideoAsyncTask task = new SaveVideoAsyncTask(message, holder, "");
                                    task.execute();
                                    holder.imageMessage.setVisibility(View.VISIBLE);
                                    holder.imageMessage.showPlaceHolder(true);
                                    mDownloadQueue.add(message.messageGuid);
                                }
                            } else {
                                holder.imageMessage.setVisibility(View.VISIBLE);
                                holder.imageMessage.setBlur(false);
                                holder.tapToView.setVisibility(View.VISIBLE);
                                holder.imageMessage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (mPresenter != null) {
                                            mPresenter.loadMediaView(message, true);
                                        } else {
                                            onMediaClicked(message, true);
                                        }
                                    }
                                });
                                holder.tapToView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (mPresenter != null) {
                                            mPresenter.loadMediaView(message, true);
                                        } else {
                                            onMediaClicked(message, true);
                                        }
                                    }
                                });
                                displayImage(holder, message);
                            }
                        }
                    }
                    break;
                }


                default:
                    break;

            }
        }
    }

    /**
     * Records the viewer's own heart in MessageDetailsManager as a READ detail stamped with the
     * current GMT time; updateHeartedCount and didIHeartMessage read these records.
     */
    private void didClickHeart(String messageGuid, boolean isHearted) {
        MessageDetail messageDetail = new MessageDetail();
        messageDetail.messageGuid = messageGuid;
        messageDetail.isHearted = isHearted;
        messageDetail.messageStatus = Message.Status.READ.ordinal();
        messageDetail.userId = UserPrefs.getInstance().getUser().userId;
        messageDetail.recentTime = TimeUtil.getCurrentGMTTime();
        MessageDetailsManager.getInstance().insertOrUpdate(messageDetail);
    }


    /**
     * Shows the heart count only in group chats, as the number of detail records from getHearted;
     * zero shows an empty label.
     */
    private void updateHeartedCount(Message MyMessage, ChatMessageViewHolder holder) {


        ArrayList<MessageDetail> heartedList = MessageDetailsManager.getInstance().getHearted(MyMessage.messageGuid);
        int heartCount = 0;

        if (heartedList != null) {
            heartCount = heartedList.size();
        }

        if (mChat.type == 1) {
            if (holder.heartCount != null) {
                L.i(heartCount + " hearts!");
                holder.heartCount.setText(heartCount > 0 ? String.valueOf(heartCount) : "");
            }
        }
    }

    /**
     * Adds a 10dp gap above the first bubble of a run (START) and below the last (END); MIDDLE and
     * SINGLE get none, and every case overwrites the recycled row's old margins.
     */
    private void spacingChat(ChatMessageViewHolder chatMessageViewHolder, BubbleHelper.Mode state) {
        Log.d("Spacing", "spacingChat called:" + chatMessageViewHolder.msgContainer);
        if (chatMessageViewHolder.msgContainer != null) {
            Log.d("Spacing", "update space");
            if (state == BubbleHelper.Mode.START) {
                ((RecyclerView.LayoutParams) chatMessageViewHolder.msgContainer.getLayoutParams()).setMargins(0, mMarginSpace, 0, 0);
            } else if (state == BubbleHelper.Mode.END) {
                ((RecyclerView.LayoutParams) chatMessageViewHolder.msgContainer.getLayoutParams()).setMargins(0, 0, 0, mMarginSpace);
            } else {
                ((RecyclerView.LayoutParams) chatMessageViewHolder.msgContainer.getLayoutParams()).setMargins(0, 0, 0, 0);
            }
        }
    }


    /**
     * Reuses the just-deleted verify message object as a class-link row: a new guid from the
     * current GMT time, type TYPE_CLASS_LINK, link holding LAUNCH_CLASS_SWIPER as text; then
     * stores it and reloads. Other fields, such as sender and text, carry over from the verify
     * message.
     */
    private void createClassLinkMessage(Message message) {

        message.messageGuid = String.valueOf(TimeUtil.getCurrentGMTTime());
        message.type = TYPE_CLASS_LINK;
        message.link = Integer.toString(LAUNCH_CLASS_SWIPER);
        message.receivedTime = TimeUtil.getCurrentGMTTime();
        MessageManager.getInstance().create(message);
        refreshData();
    }


    /**
     * Binds one row: records the message on the holder, sets spacing, resolves the sender, sets
     * the avatar, then either draws the typing indicator or sets status, hearts, buttons, names
     * and hint before running the text, image and commenting handlers. Each part first resets what
     * a recycled holder might still show.
     */
    public void fill(final ChatMessageViewHolder holder, final Message message, BubbleHelper.Mode state) {

        L.i(("fill message type:" + message.type));
        L.i(("fill message user :" + message.user));
        L.i(("fill message user id :" + message.userId));
        L.i(("fill message user guid :" + message.messageGuid));
        L.i(("fill message image :" + message.image));
        L.i(("fill message user senderid :" + message.senderUserId));
        L.i(("fill message :" + message.text));
        if (message.user != null) {
            L.i(("fill message user profile image :" + message.user.profileImageUrl));
        }
        L.i(("fill message :" + holder.userImage));


        holder.message = message; //Used for creating context menu
        this.spacingChat(holder, state);

        // message.user is refreshed from UserManager on every bind; an unknown sender triggers a
        // fetch whose success posts a refresh.
        if (UserManager.getInstance().selectUserWithId(message.senderUserId) == null) {
            this.getUserData(message);
        } else {
            message.user = UserManager.getInstance().selectUserWithId(message.senderUserId);
        }

        if (holder.userImage != null) {
            Log.d("ImageDebug", "image icoonBn unset:" + holder.getLayoutPosition());
            // Avatars start hidden; the branches below reveal them for END and SINGLE bubbles and
            // for some typing cases.
            holder.userImage.setVisibility(View.INVISIBLE);
        }

        if (mChat.type == 1) {
            // In a group the typing row shows the group cover, falling back to the default group
            // icon.
            if (message.type == 5) {
                if (mChat != null) {
                    holder.userImage.setVisibility(View.VISIBLE);
                    if (GroupManager.getInstance().getGroup(mChat.chatId) != null && !TextUtil.isEmptyOrNull(GroupManager.getInstance().getGroup(mChat.chatId).cover)) {
                        ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(mActivity, GroupManager.getInstance().getGroup(mChat.chatId).cover, holder.userImage);
                    } else {
                        holder.userImage.setImageResource(R.drawable.ic_group_default);
                    }
                }

            } else {

                // Member-added rows show the added user's avatar instead of the sender's, fetched
                // by getAddedUserData when missing locally; the outer check still needs the
                // sender's profileImageUrl to be non-null.
                if (message.type == 11 && !ViewUtil.isEmpty(message.userId)) {
                    message.addedUser = UserManager.getInstance().selectUserWithId(message.userId);
                }
                if (state == BubbleHelper.Mode.END || state == BubbleHelper.Mode.SINGLE) {

                    if (holder.userImage != null && message.user != null && message.user.profileImageUrl != null) {

                        if (message.type == 11 && !ViewUtil.isEmpty(message.userId)) {

                            if (message.addedUser != null && !ViewUtil.isEmpty(message.addedUser.profileImageUrl)) {
                                holder.userImage.setVisibility(View.VISIBLE);

                                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(mActivity, message.addedUser.profileImageUrl, holder.userImage);
                                holder.userImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (mPresenter != null) {
                                            mPresenter.loadUserProfile(message.addedUser);
                                        } else {
                                            didClickProfileImage(message.addedUser);
                                        }
                                    }
                                });
                            } else {
                                getAddedUserData(message);
                            }

                        } else {

                            L.i("fill message user profile Image Url:" + message.user.profileImageUrl);
                            if (!ViewUtil.isEmpty(message.user.profileImageUrl)) {
                                holder.userImage.setVisibility(View.VISIBLE);

                                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(mActivity, message.user.profileImageUrl, holder.userImage);
                                holder.userImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (mPresenter != null) {
                                            mPresenter.loadUserProfile(message.user);
                                        } else {
                                            didClickProfileImage(message.user);
                                        }
                                    }
                                });

                            }
                        }

                    } else if (holder.userImage != null) {
                        L.i("No user and set the default group img");
                        holder.userImage.setImageResource(R.drawable.ic_group_default);
                    }
                }
            }

        } else {

            // Single chat: the partner's avatar goes on END and SINGLE bubbles, with the default
            // picture when none is known; while typing, other bubbles load it too.
            if ((state == BubbleHelper.Mode.END || state == BubbleHelper.Mode.SINGLE)) {
                if (holder.userImage != null && mChat.user != null && !ViewUtil.isEmpty(mChat.user.profileImageUrl)) {
                    Log.d("ImageDebug", "loading user image icon:" + holder.getLayoutPosition());
                    holder.userImage.setVisibility(View.VISIBLE);
                    ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(mActivity, mChat.user.profileImageUrl, holder.userImage);
                    holder.userImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mPresenter != null) {
                                mPresenter.loadUserProfile(mChat.user);
                            } else {
                                didClickProfileImage(mChat.user);
                            }
                        }
                    });
                } else if (holder.userImage != null) {
                    holder.userImage.setImageResource(R.drawable.default_profile_image);
                }
            } else if (mTyping) {
                if (holder.userImage != null && mChat.user != null && !ViewUtil.isEmpty(mChat.user.profileImageUrl)) {
                    holder.userImage.setVisibility(View.VISIBLE);
                    ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(mActivity, mChat.user.profileImageUrl, holder.userImage);
                }
            }
        }

        // Typing row: empty text with the animated typing drawable on the left, tinted grey and
        // always drawn as another user's bubble.
        if (message.type == 5) {
            L.i(("found the typing messageI guemode:" + state));
            if (holder.textMessage != null) {
                holder.textMessage.setMode(false, state, Color.WHITE, Color.GRAY);
                holder.textMessage.setCompoundDrawablePadding(0);
                holder.textMessage.setText("");
                holder.textMessage.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mActivity, R.drawable.ic_typing), null, null, null);
                // The cast needs R.drawable.ic_typing to be an AnimationDrawable; setCallback and
                // setVisible(true, true) let it animate inside the TextView.
                AnimationDrawable typingAnimationDrawable = (AnimationDrawable) holder.textMessage.getCompoundDrawables()[0];
                typingAnimationDrawable.setColorFilter(ContextCompat.getColor(mActivity, R.color.typing_gray), PorterDuff.Mode.SRC_ATOP);
                typingAnimationDrawable.setCallback(holder.textMessage);
                typingAnimationDrawable.setVisible(true, true);
                typingAnimationDrawable.start();
            }
            if (holder.heartBtn != null) {
                holder.heartBtn.setVisibility(View.GONE);
            }

        } else {

            if (holder.msgStatus != null && message != null) {
                // A hearted message shows the active heart instead of its status icon; otherwise
                // messageStatus indexes MESSAGE_STATUS_IMAGES.
                holder.msgStatus.setImageResource(message.isHearted ? R.drawable.btn_heart_active : MESSAGE_STATUS_IMAGES[message.messageStatus]);

                holder.msgStatus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only non-timed or already-seen messages can be selected, and the cast
                        // requires the hosting activity to be NewChatActivity.
                        if (message.expiry <= 0 || message.seen) {
                            ((NewChatActivity) mActivity).didSelectMessage(message);
                        }
                    }
                });
            }


            updateHeartedCount(message, holder);


            // Friend-joined rows need message.user for their text, so a missing user triggers a
            // fetch.
            if (message.type == 13 && message.user == null) {
                this.getUserData(message);
            }
            if (message.type == 11 && !ViewUtil.isEmpty(message.userId)) {
                message.addedUser = UserManager.getInstance().selectUserWithId(message.userId);
            }

            // Group hearts are per-user records: the new state is the opposite of
            // didIHeartMessage, saved with didClickHeart, then counted and drawn from the store.
            // Single chats just toggle isHearted on the message. Both report the click and persist
            // the message.
            if (holder.heartBtn != null) {
                if (mChat.type == 1) {

                    holder.heartBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            message.isHearted = !MessageDetailsManager.getInstance().didIHeartMessage(message.messageGuid);
                            didClickHeart(message.messageGuid, message.isHearted);
                            updateHeartedCount(message, holder);
                            Log.d("GroupHeart", "Did I Heart:" + MessageDetailsManager.getInstance().didIHeartMessage(message.messageGuid));
                            holder.heartBtn.setImageResource(MessageDetailsManager.getInstance().didIHeartMessage(message.messageGuid) ? R.drawable.btn_heart_active : R.drawable.btn_heart_default);
                            if (mPresenter != null) {
                                mPresenter.doHeart(message, mChat);
                            } else {
                                onHeartClicked(message);
                            }
                            update(message);


                        }
                    });
                    holder.heartBtn.setImageResource(MessageDetailsManager.getInstance().didIHeartMessage(message.messageGuid) ? R.drawable.btn_heart_active : R.drawable.btn_heart_default);


                } else {
                    holder.heartBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            message.isHearted = !message.isHearted;
                            holder.heartBtn.setImageResource(message.isHearted ? R.drawable.btn_heart_active : R.drawable.btn_heart_default);

                            update(message);
                            if (mPresenter != null) {
                                mPresenter.doHeart(message, mChat);
                            } else {
                                onHeartClicked(message);
                            }

                        }
                    });
                    holder.heartBtn.setImageResource(message.isHearted ? R.drawable.btn_heart_active : R.drawable.btn_heart_default);
                }

            }


            // Verify buttons: Yes only hides the buttons when the sender has already verified the
            // viewer; otherwise either vote is sent, the request message is deleted and turned
            // into a class-link row. The vote request completes asynchronously, after deletion has
            // run.
            if (holder.btnYes != null) {
                holder.btnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!UserVerificationManager.getInstance().didUserVerifyMe(message.senderUserId)) {
                            if (mPresenter != null) {
                                mPresenter.verifyUser(mProgressDialog, message, 1);
                            } else {
                                mProgressDialog.show();
                                verifyUser(message, 1);
                            }
                            deleteMessage(message);
                            createClassLinkMessage(message);
                        } else {
                            message.hideVerifyButtons = true;
                            safeNotifyDataSetChange();
                        }
                    }
                });
                holder.btnNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mPresenter != null) {
                            mPresenter.verifyUser(mProgressDialog, message, 0);
                        } else {
                            mProgressDialog.show();
                            verifyUser(message, 0);
                        }
                        deleteMessage(message);
                        createClassLinkMessage(message);
                    }
                });


                // Buttons hide once the message is verified or the sender has verified the viewer.
                if (message.isVerified) {
                    holder.btnYes.setVisibility(View.GONE);
                    holder.btnNo.setVisibility(View.GONE);
                } else if (UserVerificationManager.getInstance().didUserVerifyMe(message.senderUserId)) {
                    holder.btnYes.setVisibility(View.GONE);
                    holder.btnNo.setVisibility(View.GONE);
                }
            }

            // Added-you layout: needs mChat.user, whose image, name and star icon fill the card;
            // the button calls addUserToContacts.
            if (holder.userAddedImage != null) {

                if (!ViewUtil.isEmpty(mChat.user.profileImageUrl)) {
                    ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(mActivity, mChat.user.profileImageUrl, holder.userAddedImage);
                    holder.userAddedImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mPresenter != null) {
                                mPresenter.loadUserProfile(mChat.user);
                            } else {
                                didClickProfileImage(mChat.user);
                            }
                        }
                    });
                }
                holder.addedYouText.setText(getContext().getString(R.string.added_you_format, mChat.user.getProperName()));
                holder.addToContactsText.setText(getContext().getString(R.string.add_contact_format, mChat.user.getProperName()));
                TextUtil.setJottIconFont(holder.star);
                holder.addToContactsBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addUserToContacts(message, holder);
                    }
                });
            }

            // Group bubbles show the sender name only on the first bubble of a run (START) or a
            // lone one (SINGLE).
            if ((mChat.type == 1) && (state == BubbleHelper.Mode.START || state == BubbleHelper.Mode.SINGLE)) {
                if (holder.userName != null) {
                    holder.userName.setVisibility(View.VISIBLE);
                    if (UserManager.getInstance().selectUserWithId(message.senderUserId) != null) {
                        holder.userName.setText(UserManager.getInstance().selectUserWithId(message.senderUserId).getProperName());

                    }

                }
            } else {
                if (holder.userName != null) {
                    holder.userName.setVisibility(View.GONE);
                }

            }

            // In chat "1" a tap anywhere on the row opens the sender's suggestion.
            if (mChat.chatId.equals("1")) {

                if (holder.msgContainer != null) {
                    holder.msgContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mPresenter != null) {
                                mPresenter.loadSuggestion(message.user);
                            } else {
                                didClickJottMessage(message.user);
                            }
                        }
                    });
                }

            }

            // The hint is hidden here and shown again only by handlers that call showHintMessage,
            // so recycled rows do not keep it.
            if (holder.hintMessage != null) {
                holder.hintMessage.setVisibility(View.GONE);
                holder.hintMessage.setTypeface(null, Typeface.ITALIC);
            }


            // All three handlers run for every row; each does nothing unless the layout has its
            // views and the message type matches one of its cases.
            handleTextMsg(holder, message, state);
            handleImageMsg(holder, message, state);
            handleCommentMsg(holder, message, state);
        }

    }

    /**
     * Inflates the layout for a view type; the typing and class-link rows reuse the other-user
     * text layout, and unknown types fall back to the own-text layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        Log.d("stickerLoading", "view create:" + i);
        ChatMessageViewHolder viewHolder = null;
        switch (i) {
            case TYPE_OWN_TEXT:
                viewHolder = new ChatMessageViewHolder(mInflater.inflate(R.layout.view_own_text_msg, viewGroup, false));
                break;
            case TYPE_OTHERS_TEXT:
                viewHolder = new ChatMessageViewHolder(mInflater.inflate(R.layout.view_others_text_msg, viewGroup, false));
                break;
            case TYPE_OWN_PHOTO:
                viewHolder = new ChatMessageViewHolder(mInflater.inflate(R.layout.view_own_image_msg, viewGroup, false));
                break;
            case TYPE_OTHERS_PHOTO:
                viewHolder = new ChatMessageViewHolder(mInflater.inflate(R.layout.view_others_image_msg, viewGroup, false));
                break;
            case TYPE_ADDED_YOU_BACK:
                viewHolder = new ChatMessageViewHolder(mInflater.inflate(R.layout.view_added_you_back_msg, viewGroup, false));
                break;
            case TYPE_ADD_TO_CONTACTS:
                viewHolder = new ChatMessageViewHolder(mInflater.inflate(R.layout.view_add_user_to_contacts_msg, viewGroup, false));
                break;
            case TYPE_VERIFY_ME:
                viewHolder = new ChatMessageViewHolder(mInflater.inflate(R.layout.view_verify_me_msg, viewGroup, false));
                break;
            case TYPE_VERIFIED:
                viewHolder = new ChatMessageViewHolder(mInflater.inflate(R.layout.view_verified_msg, viewGroup, false));
                break;
            case TYPE_TYPING:
                L.i("inflate typing view!!!");
                viewHolder = new ChatMessageViewHolder(mInflater.inflate(R.layout.view_others_text_msg, viewGroup, false));
                break;
            case TYPE_CREATED_GROUP:
                viewHolder = new ChatMessageViewHolder(mInflater.inflate(R.layout.view_created_group, viewGroup, false));
                break;
            case TYPE_YOU_JOINED_GROUP:
                viewHolder = new ChatMessageViewHolder(mInflater.inflate(R.layout.view_joined_or_left_group, viewGroup, false));
                break;
            case TYPE_YOU_LEFT_GROUP:
                viewHolder = new ChatMessageViewHolder(mInflater.inflate(R.layout.view_joined_or_left_group, viewGroup, false));
                break;
            case TYPE_LOCATION_MESSAGE:
                viewHolder = new ChatMessageViewHolder(mInflater.inflate(R.layout.view_others_location_msg, viewGroup, false));
                break;
            case TYPE_COMMENTING_MESSAGE:
                viewHolder = new ChatMessageViewHolder(mInflater.inflate(R.layout.view_commenting_msg, viewGroup, false));
                break;
            case TYPE_SINGLE_PSEUDO_HINT:
                viewHolder = new ChatMessageViewHolder(mInflater.inflate(R.layout.view_pseudo_hint, viewGroup, false));
                break;
            case TYPE_CLASS_LINK:
                viewHolder = new ChatMessageViewHolder(mInflater.inflate(R.layout.view_others_text_msg, viewGroup, false));
                break;
            default:
                viewHolder = new ChatMessageViewHolder(mInflater.inflate(R.layout.view_own_text_msg, viewGroup, false));
                break;

        }
        return viewHolder;
    }

    /**
     * One extra row while typing; mMessages has to be loaded already, since it is read without a
     * null check.
     */
    @Override
    public int getItemCount() {
        return mTyping ? mMessages.size() + 1 : mMessages.size();
    }

    /**
     * Looks up every view any row layout may contain; ids missing from the inflated layout leave
     * the field null, which is why the bind code checks fields before use.
     */
    public static void initView(View view, ChatMessageViewHolder holder) {

        holder.userImage = (CircleImageView) view.findViewById(R.id.single_user_image);
        holder.textMessage = (BubbleTextView) view.findViewById(R.id.text_msg);
        holder.imageMessage = (BubbleImageView) view.findViewById(R.id.image_msg);
        holder.heartBtn = (ImageButton) view.findViewById(R.id.btn_heart);
        holder.msgStatus = (ImageView) view.findViewById(R.id.image_msg_status);
        holder.heartCount = (TextView) view.findViewById(R.id.heart_count);
        holder.userName = (TextView) view.findViewById(R.id.single_user_name);
        if (holder.heartCount != null) {
            holder.heartCount.setVisibility(View.VISIBLE);
        }
        holder.mapView = (MapView) view.findViewById(R.id.lite_listrow_map);
        holder.btnYes = (Button) view.findViewById(R.id.btn_yes);
        holder.btnNo = (Button) view.findViewById(R.id.btn_no);
        holder.userAddedImage = (ImageView) view.findViewById(R.id.user_added_image);
        holder.addedYouText = (TextView) view.findViewById(R.id.text_added_you);
        holder.addToContactsText = (TextView) view.findViewById(R.id.text_add_to_contacts);
        holder.addToContactsBtn = (RelativeLayout) view.findViewById(R.id.btn_add_to_contacts);
        holder.star = (TextView) view.findViewById(R.id.text_add_contact_icon);
        holder.hintMessage = (JLTextView) view.findViewById(R.id.text_msg_hint);
        holder.timerCount = (TimerImageView) view.findViewById(R.id.text_timer_count);
        holder.progress = (ProgressBar) view.findViewById(R.id.progress_bar);
        holder.uploadProgress = (ProgressBar) view.findViewById(R.id.upload_progress_bar);
        holder.uploadCancel = (ImageView) view.findViewById(R.id.upload_progress_bar_background);
        holder.compressProgress = (ProgressBar) view.findViewById(R.id.compress_progress_bar);
        holder.messageContainer = (RelativeLayout) view.findViewById(R.id.message_container);
        holder.msgContainer = (LinearLayout) view.findViewById(R.id.front);
        holder.tapToView = (ImageView) view.findViewById(R.id.tap_to_view_label);
        holder.singlePseudoHintMessage = (JLTextView) view.findViewById(R.id.first_time_pseudo_hint);
        holder.singlePseudoHintImage = (CircleImageView) view.findViewById(R.id.first_time_pseudo_image);
        holder.singlePseudoHintContainer = (LinearLayout) view.findViewById(R.id.first_time_pseudo_container);
        holder.commentingDivider = view.findViewById(R.id.commentingDivider);

        holder.commentingExpirationText = (JLTextView) view.findViewById(R.id.commentingExpirationText);
        holder.commentingText = (JLTextView) view.findViewById(R.id.commentingText);
        holder.commentingExpirationImage = (ImageView) view.findViewById(R.id.commentingExpirationImage);
        holder.commentingImage = (ScaledImageView) view.findViewById(R.id.commentingImage);
        holder.commentingContainer = (BubbleRelativeLayout) view.findViewById(R.id.commentingContainer);

    }


    /**
     * Mirrors onBindViewHolder: while typing, position mMessages.size() is the typing row and
     * others use getIndex(position) - 1; otherwise getIndex(position) selects the message whose
     * type picks the layout.
     */
    @Override
    public int getItemViewType(int position) {
        Log.d("stickerLoading", "getItemViewType: position " + getIndex(position) + " mMessage.size " + mMessages.size() + " typing:" + mTyping);
        int viewType = -1;
        if (mTyping) {
            if (position == mMessages.size()) {
                viewType = TYPE_TYPING;
            } else {
                viewType = this.getItemViewType(mMessages.get(getIndex(position) - 1));
            }
        } else {
            if (getIndex(position) == mMessages.size()) {
                Log.d("stickerLoading", "getItemViewType:" + this.getItemViewType(mMessages.get(getIndex(position) - 1)));
                viewType = this.getItemViewType(mMessages.get(getIndex(position) - 1));
            } else {
                Log.d("stickerLoading", "getItemViewType:" + this.getItemViewType(mMessages.get(getIndex(position))));
                viewType = this.getItemViewType(mMessages.get(getIndex(position)));
            }

        }
        return viewType;
    }


    /**
     * Returns the message for a position; when not typing this is the index the bind uses,
     * getIndex(position).
     */
    public Message getItemAtPosition(int position) {
        Message message = null;
        if (mTyping) {
            if (position == getItemCount()) {
                message = mMessages.get(getIndex(position) - 1);
                message.type = 5;
            } else {
                if (getIndex(position) == mMessages.size()) {
                    message = mMessages.get(getIndex(position) - 1);
                } else {
                    message = mMessages.get(getIndex(position));
                }
            }

        } else {

            if (getIndex(position) == mMessages.size()) {
                message = mMessages.get(getIndex(position) - 1);
            } else {
                message = mMessages.get(getIndex(position));
            }
        }
        return message;
    }

    /**
     * Maps message types to layouts. Types 0, 9 and the default pick own or others' text by
     * sender; 6, 7, 17, 18 and 19 pick own or others' media; 10, 11 and 12 use notice layouts only
     * for others' messages; 8, 14 and 15 have fixed layouts; 5 becomes the typing layout.
     */
    private int getItemViewType(Message message) {
        int viewType = 0;

        switch (message.type) {
            case TYPE_COMMENTING_MESSAGE:
                viewType = TYPE_COMMENTING_MESSAGE;
                break;
            case TYPE_SINGLE_PSEUDO_HINT:
                viewType = TYPE_SINGLE_PSEUDO_HINT;
                break;
            case TYPE_LOCATION_MESSAGE: {
                viewType = TYPE_LOCATION_MESSAGE;
                break;

            }
            case 5: {
                viewType = TYPE_TYPING;
                break;
            }
            case 9:
            case 0: {
                if (!message.isMine(UserPrefs.getInstance().getUser().userId)) {
                    viewType = TYPE_OTHERS_TEXT;
                } else {
                    viewType = TYPE_OWN_TEXT;
                }
                break;
            }
            case 17:
            case 6:
            case 7:
            case 18:
            case 19: {
                if (message.isMine(UserPrefs.getInstance().getUser().userId)) {
                    viewType = TYPE_OWN_PHOTO;
                } else {
                    viewType = TYPE_OTHERS_PHOTO;
                }
                break;
            }
            case 1000: {
                viewType = TYPE_CLASS_LINK;
                break;
            }
            case 8:
                viewType = TYPE_VERIFY_ME;
                break;
            case 14:
                viewType = TYPE_ADD_TO_CONTACTS;
                break;
            case 15:
                viewType = TYPE_ADDED_YOU_BACK;
                break;
            case 10: {
                if (!message.isMine(UserPrefs.getInstance().getUser().userId)) {
                    viewType = TYPE_CREATED_GROUP;
                } else {
                    viewType = TYPE_OWN_TEXT;
                }
                break;

            }
            case 11: {
                if (!message.isMine(UserPrefs.getInstance().getUser().userId)) {
                    viewType = TYPE_YOU_JOINED_GROUP;
                } else {
                    viewType = TYPE_OWN_TEXT;
                }
                break;
            }
            case 12: {
                if (!message.isMine(UserPrefs.getInstance().getUser().userId)) {
                    viewType = TYPE_YOU_LEFT_GROUP;
                } else {
                    viewType = TYPE_OWN_TEXT;
                }
                break;
            }
            default: {
                if (message.isMine(UserPrefs.getInstance().getUser().userId)) {
                    viewType = TYPE_OWN_TEXT;
                } else {
                    viewType = TYPE_OTHERS_TEXT;
                }
            }

        }


        return viewType;
    }

    /**
     * Returns the application context rather than the activity, used here for strings, colours and
     * drawables; null when no activity is set.
     */
    private Context getContext() {
        Context context = null;
        if (mActivity != null) {
            context = mActivity.getApplication().getApplicationContext();
        }
        return context;
    }

    /**
     * Starts a per-message countdown thread. Each second it posts to the UI thread, which, while
     * the value is 0 or more, posts a refresh and then decrements, so the refresh sees the new
     * value; a negative value interrupts the thread. Example: expiry 2 becomes 1, 0 and -1 on
     * three ticks, each refreshed, and the fourth tick stops it.
     */
    private void registerMessageToTimer(final Message message) {
        mTimerMap.put(message.messageGuid, message.expiry);
        Thread timerthread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Thread currentTimer = Thread.currentThread();
                while (!currentTimer.isInterrupted()) {
                    try {
                        Thread.sleep(1000);

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (message != null && mTimerMap.get(message.messageGuid) >= 0) {
                                    safeNotifyDataSetChange();
                                    mTimerMap.put(message.messageGuid, mTimerMap.get(message.messageGuid) - 1);
                                } else {
                                    // stop the timer thread, not the UI thread
                                    currentTimer.interrupt();
                                }
                            }
                        });
                    } catch (InterruptedException e) {
                        // Sleeping is where the interrupt lands; the catch sets the interrupt flag
                        // again, which the loop condition then sees.
                        currentTimer.interrupt();
                    }
                }
            }
        });
        timerthread.start();
    }


    /**
     * Draws a media bubble. Videos with a local file get a thumbnail; stickers load from their
     * file, or from message.image with an unavailable placeholder; URLs load remotely, type 7 with
     * a progress bar that hides once the image is ready. Local timed images are scaled down once
     * and cached; other local images load from file.
     */
    private void displayImage(final ChatMessageViewHolder holder, final Message message) {
        Log.d("stickerLoading", "display Image Type:" + message.type);
        holder.imageMessage.setBubbleEffect(true);
        if (((message.type == 18) || (message.type == 17)) && ViewUtil.isNotEmpty(message.image) && new File(message.image).exists()) {
            ManagerFactory.getSharedContext().getImageLoaderManager().loadVideoThumbNailImage(mActivity, message.image, holder.imageMessage);
        } else if (message.type == 19) {

            if (message.getStickerFilePath() != null && new File(message.getStickerFilePath()).exists()) {
                String filePath = message.getStickerFilePath();
                Log.d("stickerLoading", "file:" + filePath);
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImageFromFile(mActivity, filePath, holder.imageMessage);
            } else {
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(mActivity, message.image, R.drawable.ic_sticker_unavailable, holder.imageMessage);
            }
            holder.imageMessage.setBubbleEffect(false);
        } else {
            if (message.image.startsWith("http")) {

                Log.d("stickerLoading", "Image Type:" + message.type);
                if (message.type == 7) {
                    Log.d("stickerLoading", "Image Type:" + message.image);
                    holder.uploadProgress.setVisibility(View.VISIBLE);
                    ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) holder.uploadProgress.getLayoutParams();
                    param.setMargins(holder.mImageProgressBarLeftMargin, 0, 0, 0);
                    holder.uploadProgress.setLayoutParams(param);
                    // Shows a fixed 460 on the bar while the type-7 image loads; onResourceReady
                    // hides it and onException leaves it visible.
                    holder.uploadProgress.setProgress(460);
                    ManagerFactory.getSharedContext().getImageLoaderManager().loadImageWithProgress(mActivity, message.image, holder.imageMessage, new RequestListener() {
                        @Override
                        public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {

                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
                            holder.uploadProgress.setVisibility(View.GONE);
                            return false;
                        }
                    });
                } else {
                    ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(mActivity, message.image, holder.imageMessage, new GlideCallback(message));
                }
            } else {

                File file = new File(message.image);
                Log.d("stickerLoading", "Image Type loading local:" + message.image);
                Log.d("stickerLoading", "File exist:" + file.exists());
                Log.d("stickerLoading", "File size:" + file.length());

                // Opening the stream throws FileNotFoundException when the local file is absent,
                // which drops to the catch and loads a remote URL built from message.image, with
                // the group id for group chats.
                try {
                    FileInputStream fileInStream = new FileInputStream(file);
                    if (message.expiry > 0) {
                        if (mBitmapCache.get(message.image) != null) {

                            holder.imageMessage.setImageBitmap(mBitmapCache.get(message.image));
                        } else {
                            Log.d("stickerLoading", "Convert to smaller bitmap");
                            // A timed image is scaled once to half the bubble size, saved as JPEG
                            // at quality 50 under the message guid, and its path kept in
                            // UserPrefs. Later binds use the in-memory copy or, after eviction,
                            // the saved file. Example: a 432 x 648 bubble gives a 216 x 324
                            // bitmap.
                            if (TextUtils.isEmpty(UserPrefs.getInstance().getScaledTimedImage(message.messageGuid))) {
                                Bitmap bm = BitmapFactory.decodeStream(fileInStream);
                                if (bm != null) {
                                    int imageHeight = 0;
                                    if (message.imageWidth > 0 && message.imageHeight > 0) {
                                        imageHeight = (int) (holder.mChatImageWidth * ((float) message.imageHeight / message.imageWidth));
                                    } else {
                                        imageHeight = (int) holder.mChatImageWidth;
                                    }

                                    bm = Bitmap.createScaledBitmap(bm, (int) holder.mChatImageWidth / 2, imageHeight / 2, true);

                                    File tmpFile = ImageFileUtil.getOutputMediaFileForId(message.messageGuid);

                                    saveImage(bm, tmpFile);

                                    UserPrefs.getInstance().saveScaledTimedImage(message.messageGuid, tmpFile.getAbsolutePath());


                                    Log.d("stickerLoading", "save cache key" + message.image + " value:" + bm);
                                    // Puts and displays only if no other bind cached this image
                                    // first.
                                    synchronized (mBitmapCache) {
                                        if (mBitmapCache.get(message.image) == null) {
                                            if (bm != null) {
                                                Log.d("stickerLoading", "bitmap size:" + bm.getByteCount());
                                                mBitmapCache.put(message.image, bm);
                                            }

                                            holder.imageMessage.setImageBitmap(bm);
                                        }
                                    }
                                }
                            } else {
                                Log.d("stickerLoading", "load from disk:" + UserPrefs.getInstance().getScaledTimedImage(message.messageGuid));
                                ManagerFactory.getSharedContext().getImageLoaderManager().loadImageFromFile(mActivity, UserPrefs.getInstance().getScaledTimedImage(message.messageGuid), holder.imageMessage);
                            }

                        }

                    } else {
                        ManagerFactory.getSharedContext().getImageLoaderManager().loadImageFromFile(mActivity, message.image, holder.imageMessage);
                    }


                } catch (Exception e) {
                    boolean isImage = false;
                    if (message.type == 6 || message.type == 7) {
                        isImage = true;
                    }
                    ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(mActivity, TextUtil.getImage(isImage, message.image, mChat.type == 1 ? mChat.chatId : ""), holder.imageMessage, new GlideCallback(message));
                }

            }
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 50 and returns the file, or null on failure;
     * displayImage stores the path in UserPrefs without checking the result.
     */
    private File saveImage(Bitmap bm, File f) {
        try {

            FileOutputStream outStream = new FileOutputStream(f);
            bm.compress(Bitmap.CompressFormat.JPEG, 50, outStream);
            outStream.flush();
            outStream.close();

        } catch (Exception e) {
            e.printStackTrace();
            f = null;
        }
        return f;
    }


    /**
     * One holder class for every row layout: initView fills only the views present, image rows
     * also get the bubble width and progress margins, and map rows start their map. The holder is
     * its own context-menu listener and map callback.
     */
    public static class ChatMessageViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener, OnMapReadyCallback {
        public Message message;
        public CircleImageView userImage;
        public BubbleTextView textMessage;
        public BubbleImageView imageMessage;
        public ImageButton heartBtn;
        public ImageView msgStatus;
        public int mImageProgressBarRightMargin;
        public int mImageProgressBarLeftMargin;
        public float mChatImageWidth;
        public ProgressBar progress;
        public ProgressBar uploadProgress;
        public ImageView uploadCancel;
        public ProgressBar compressProgress;
        public TextView userName;
        public TextView heartCount;
        public MapView mapView;
        public RelativeLayout messageContainer;
        public LinearLayout msgContainer;
        public Button btnYes;
        public Button btnNo;
        public ImageView userAddedImage;
        public TextView addedYouText;
        public TextView addToContactsText;
        public RelativeLayout addToContactsBtn;
        public TextView star;
        public ImageView tapToView;
        // seperate holder for single name who has pseudo hint
        public JLTextView singlePseudoHintMessage;
        public CircleImageView singlePseudoHintImage;
        public LinearLayout singlePseudoHintContainer;
        public JLTextView hintMessage;
        public TimerImageView timerCount;
        public ViewGroup groupImage;
        public Marker currentLocation;
        public GoogleMap map;
        public boolean isMapInitialized = false;
        public BubbleRelativeLayout commentingContainer;
        public ScaledImageView commentingImage;
        public JLTextView commentingText;
        public JLTextView commentingExpirationText;
        public ImageView commentingExpirationImage;
        public View commentingDivider;

        public ChatMessageViewHolder(View view) {
            super(view);
            MessageListAdapter.initView(view, this);
            // Bubble width is 40% of the device width; the left progress margin is the right one
            // plus 40dp.
            mChatImageWidth = ViewUtil.getDeviceWidth() * 0.4f;
            if (imageMessage != null) {
                mImageProgressBarRightMargin = MessageListAdapter.generateProgressBarRightMargin(imageMessage, (int) mChatImageWidth);
                mImageProgressBarLeftMargin = mImageProgressBarRightMargin + ViewUtil.getIntFromDp(ManagerFactory.getSharedContext().getAndroidContext(), 40);
            }

            initializeMapView();
            view.setOnCreateContextMenuListener(this);
        }

        /**
         * MapView needs onCreate before getMapAsync; isMapInitialized keeps a holder from doing
         * both twice.
         */
        public void initializeMapView() {
            Log.d("messageAdapter", "initializeMapView");
            if (mapView != null && !isMapInitialized) {
                // Initialise the MapView
                Log.d("messageAdapter", "initializing MapView");
                mapView.onCreate(null);
                // Set the map ready callback to receive the GoogleMap object
                mapView.getMapAsync(this);
                isMapInitialized = true;
            }
        }

        @Override
        public void onMapReady(final GoogleMap googleMap) {
            Log.d("messageAdapter", "map is ready");
            // Initialises the maps library before use, keeps the map, and draws the tagged
            // location if one is already set.
            MapsInitializer.initialize(Injector.getApplicationContext());
            map = googleMap;
            updateMap();
        }

        /**
         * Centres the camera on the point at zoom 14, replaces any earlier marker so a recycled
         * holder shows one, and copies a snapshot of the map into the bubble image.
         */
        private void setMapLocation(final GoogleMap map, final LatLng data, final BubbleImageView imageMessage) {
            Log.d("messageAdapter", "setMapLocation:" + imageMessage);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(data, 14.0f));
            if (currentLocation != null) {
                currentLocation.remove();
            }
            currentLocation = map.addMarker(new MarkerOptions().position(data));
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            if (imageMessage != null) {
                map.snapshot(new GoogleMap.SnapshotReadyCallback() {
                    @Override
                    public void onSnapshotReady(Bitmap bitmap) {
                        Log.d("messageAdapter", "snapshot is ready:" + data.toString());
                        imageMessage.setImageBitmap(bitmap);
                    }
                });
            }
        }

        /**
         * Reads the location from the MapView tag set during bind; map has to be non-null, which
         * every caller checks or guarantees.
         */
        public void updateMap() {

            LatLng data = (LatLng) mapView.getTag();
            Log.d("messageAdapter", "location:" + data);
            if (data != null) {
                setMapLocation(map, data, imageMessage);
            }

        }


        /**
         * Builds the row's context menu titled with the send time; messages with expiry other than
         * 0 get the no-copy menu. The message goes into the static mCurrentMessage so
         * getCurrentMessage can report which row was pressed.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menu.setHeaderTitle(TimeUtil.getFormattedChatTime(message.sentTime));

            if (this.message.expiry == 0) {
                inflater.inflate(com.pelvonix.android.jottmessenger.R.menu.inside_chat_menu, menu);
            } else {
                inflater.inflate(com.pelvonix.android.jottmessenger.R.menu.inside_chat_menu_no_copy, menu);

            }
            mCurrentMessage = message;
            Log.d("ViewHolder", "new current message=" + String.valueOf(mCurrentMessage));
        }


        public int getLPosition() {
            return this.getLayoutPosition();
        }


        /**
         * Hides the upload, cancel and compress overlays, only in layouts that have all three.
         */
        public void hideProgress() {
            Log.d(getClass().getName(), "hide progress");
            if (uploadProgress != null && uploadCancel != null && compressProgress != null) {
                uploadCancel.setVisibility(View.GONE);
                uploadProgress.setVisibility(View.GONE);
                compressProgress.setVisibility(View.GONE);
            }

        }

        public void hideAll() {
            Log.d(getClass().getName(), "hide all progress");
            if (uploadProgress != null && uploadCancel != null && compressProgress != null && tapToView != null) {
                uploadCancel.setVisibility(View.GONE);
                uploadProgress.setVisibility(View.GONE);
                compressProgress.setVisibility(View.GONE);
                tapToView.setVisibility(View.GONE);
            }
        }

        public void showTapToView() {
            if (tapToView != null) {
                tapToView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Shows the upload bar and cancel overlay and hides the compress bar and tap label; needs
         * all four views in the layout.
         */
        public void showUploadProgress() {
            if (uploadProgress != null && uploadCancel != null && compressProgress != null && tapToView != null) {
                uploadCancel.setVisibility(View.VISIBLE);
                uploadProgress.setVisibility(View.VISIBLE);
                compressProgress.setVisibility(View.GONE);
                tapToView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Deletes from the store and reloads only when the delete reports success.
     */
    private void deleteMessage(Message currentMessage) {
        boolean success = MessageManager.getInstance().deleteMessage(currentMessage);
        requeryOnSuccess(success);
    }

    private boolean requeryOnSuccess(boolean success) {
        if (success) {
            refreshData();
        }
        return success;
    }

    /**
     * Loaded type-6 messages still PENDING, so callers can resume their uploads; messages outside
     * the current window are not included.
     */
    public ArrayList<Message> getUnsentImagePlaceHolderMessages() {
        ArrayList<Message> results = new ArrayList<>();
        if (mMessages != null) {
            for (Message message : mMessages) {
                if (message.type == 6 && message.messageStatus == Message.Status.PENDING.ordinal()) {
                    results.add(message);
                }
            }
        }
        return results;
    }

    /**
     * Same as the image variant, for type-17 messages still PENDING in the current window.
     */
    public ArrayList<Message> getUnsentVideoPlaceHolderMessages() {
        ArrayList<Message> results = new ArrayList<>();
        if (mMessages != null) {
            for (Message message : mMessages) {
                if (message.type == 17 && message.messageStatus == Message.Status.PENDING.ordinal()) {
                    results.add(message);
                }
            }
        }
        return results;
    }

    /**
     * Downloads a video to a local file off the main thread, reporting bytes through
     * publishProgress. On success message.image becomes the local path, is stored, and the list
     * refreshes; on failure the guid leaves mDownloadQueue so a later bind can retry.
     */
    private class SaveVideoAsyncTask extends AsyncTask<Void, Long, String> {
        private Message message;
        private ChatMessageViewHolder mHolder;
        private String mGroupId;

        public SaveVideoAsyncTask(Message message, ChatMessageViewHolder holder, String groupId) {
            this.message = message;
            mHolder = holder;
            mGroupId = groupId;
        }

        /**
         * Copies the body in 4 KiB chunks only for HTTP 200, returning the absolute path, or null
         * for other codes, IO errors or cancellation. contentLength() is -1 when the server sends
         * no length, and that value reaches the progress bar as its maximum.
         */
        private String downloadFile(Response response, File file) {
            String result = null;
            if (response.code() == 200) {
                InputStream inputStream = null;
                try {
                    inputStream = response.body().byteStream();

                    byte[] buff = new byte[1024 * 4];
                    long downloaded = 0;
                    long target = response.body().contentLength();
                    FileOutputStream outStream = new FileOutputStream(file);
                    publishProgress(0L, target);
                    while (true) {
                        int readed = inputStream.read(buff);
                        if (readed == -1) {
                            break;
                        }
                        outStream.write(buff, 0, readed);
                        downloaded += readed;
                        publishProgress(downloaded, target);
                        if (isCancelled()) {
                            return null;
                        }
                    }

                    outStream.flush();
                    outStream.close();
                    result = file.getAbsolutePath();
                } catch (IOException ignore) {
                    ignore.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
            return result;
        }

        /**
         * Full URLs download as given into a file named from the URL; bare ids go through
         * TextUtil.getImage, with the chat id in group chats, and are saved under a file named
         * from the id.
         */
        @Override
        protected String doInBackground(Void... params) {
            OkHttpClient client = new OkHttpClient();
            String url = message.image;
            File outputFile = null;
            if (url.startsWith("http:") || url.startsWith("https:")) {
                outputFile = ChatImageUtil.getOutputMediaVideoFile(message.image);
            } else {
                url = (TextUtil.getImage(false, message.image, mChat.type == 1 ? mChat.chatId : ""));
                outputFile = ChatImageUtil.getOutputMediaVideoFileFromId(message.image);
            }
            Request request = new Request.Builder().url(url).get().build();
            Call call = client.newCall(request);
            String result = null;
            L.i("save vide to " + outputFile.getAbsolutePath());
            try {
                Response response = call.execute();
                result = downloadFile(response, outputFile);
            } catch (IOException e) {
                e.printStackTrace();
                L.i("exception msg: " + e.getLocalizedMessage());
                // A ProtocolException whose message contains "Unexpected status line:" is retried
                // once with a new request; any other IO error gives null.
                if (e instanceof ProtocolException && e.getLocalizedMessage().contains("Unexpected status line:")) {
                    Request request2 = new Request.Builder().url(url).get().build();
                    Call call2 = client.newCall(request2);
                    try {
                        Response response2 = call2.execute();
                        result = downloadFile(response2, outputFile);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        result = null;
                    }
                } else {
                    result = null;
                }
            }
            return result;
        }

        /**
         * Runs on the UI thread; values[0] is bytes so far and values[1] the total, both cut to
         * int for the ProgressBar.
         */
        @Override
        protected void onProgressUpdate(Long... values) {
            L.i("updating progress:" + values[0]);
            if (mHolder != null) {
                if (mHolder.uploadProgress != null) {
                    mHolder.uploadProgress.setMax(values[1].intValue());
                    mHolder.uploadProgress.setProgress(values[0].intValue());
                }
            }
        }

        /**
         * On success it also hides the spinner and progress bar of the holder captured at start,
         * then refreshes everything so the row rebinds with the local path.
         */
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            L.i("videoPath:" + s + " holder view:" + mHolder);
            if (s != null) {
                message.image = s;
                MessageManager.getInstance().updateMessage(message);
                if (mHolder != null) {
                    L.i(" holder view progress:" + mHolder.progress);
                    if (mHolder.progress != null) {
                        mHolder.progress.setVisibility(View.GONE);
                    }
                    if (mHolder.uploadProgress != null) {
                        mHolder.uploadProgress.setVisibility(View.GONE);
                    }
                }
                notifyDataSetChanged();
            } else {
                // allow the download to be started again on the next bind
                mDownloadQueue.remove(message.messageGuid);
            }

        }
    }

    /**
     * Adds userId ("0" when empty), deviceId, token (the device id when no token is stored) and
     * the app version under "v" to the given object and returns it; a JSONException leaves it
     * partly filled.
     */
    private JSONObject getDefaultInput(JSONObject params) {
        final User user = UserPrefs.getInstance().getUser();
        try {
            String userId = ViewUtil.isEmpty(user.userId) ? "0" : user.userId;
            String deviceId = MiscUtil.getDeviceId();
            String token = ViewUtil.isEmpty(UserPrefs.getInstance().getToken()) ? MiscUtil.getDeviceId() : UserPrefs.getInstance().getToken();

            params.put("userId", userId);
            params.put("deviceId", deviceId);
            params.put("token", token);
            params.put("v", MiscUtil.getAndroidAppVersionName());
        } catch (JSONException e) {
        }

        return params;
    }

    /**
     * Adds the chat user as a contact. Success and error both record the contact locally, notify
     * the presenter or listener, turn this message into a type-15 notice and hide the button; the
     * error path also records the add with PendingMessageManager.
     */
    private void addUserToContacts(final Message message, final ChatMessageViewHolder holder) {
        ManagerFactory.getSharedContext().getNetworkCallManager().addContact(mProgressDialog, mChat.user.userId, new JLResponseManagerListener<SimpleStatusResponse>() {
            @Override
            public void onResponse(SimpleStatusResponse success) {
                if (mChat.user != null) {
                    UserManager userManager = UserManager.getInstance();
                    userManager.insertOrUpdateContact(mChat.user);
                    MiscUtil.updateUser(mChat.user.userId);
                    if (mPresenter != null) {
                        mPresenter.addedContact(mChat.user.userId, true);
                    } else {
                        addedContact(mChat.user.userId);
                    }
                    mChat.user.isUserContact = true;
                    message.text = getContext().getString(R.string.is_now_a_contact_format, mChat.user.getProperName());
                    message.type = 15;
                    holder.addToContactsBtn.setVisibility(View.GONE);
                    MessageManager.getInstance().updateMessage(message);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (mChat.user != null) {
                    UserManager userManager = UserManager.getInstance();
                    userManager.insertOrUpdateContact(mChat.user);
                    if (mPresenter != null) {
                        mPresenter.addedContact(mChat.user.userId, true);
                    } else {
                        addedContact(mChat.user.userId);
                    }
                    MiscUtil.updateUser(mChat.user.userId);
                    mChat.user.isUserContact = true;
                    message.text = getContext().getString(R.string.is_now_a_contact_format, mChat.user.name);
                    message.type = 15;
                    holder.addToContactsBtn.setVisibility(View.GONE);
                    MessageManager.getInstance().updateMessage(message);
                    PendingMessageManager.getInstance().addContact(mChat.user.userId);
                }
            }

            @Override
            public SimpleStatusResponse parseResponse(String responseString) {
                return JottContextWrapper.readValue(responseString, SimpleStatusResponse.class);
            }
        });
    }


    /**
     * Sends one vote about the user referenced by the stored request message: 0, 1 or 2 each
     * become a single {userId, vote} entry, and any other value sends an empty array. Only a
     * successful vote of 1 marks the user and message verified; errors go out as an ON_API_ERROR
     * bundle.
     */
    private void verifyUser(final Message message, final int vote) {

        JSONArray votes = new JSONArray();
        switch (vote) {
            case 0: {
                JSONObject data = new JSONObject();
                try {
                    data.put("userId", MessageManager.getInstance().getMessageByGuid(message.messageGuid).userId);
                    data.put("vote", 0);
                    votes.put(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            case 1: {
                JSONObject data = new JSONObject();
                try {
                    data.put("userId", MessageManager.getInstance().getMessageByGuid(message.messageGuid).userId);
                    data.put("vote", 1);
                    votes.put(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            case 2: {
                JSONObject data = new JSONObject();
                try {
                    data.put("userId", MessageManager.getInstance().getMessageByGuid(message.messageGuid).userId);
                    data.put("vote", 2);
                    votes.put(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            }
            default:
                break;
        }


        ManagerFactory.getSharedContext().getNetworkCallManager().networkVotes(UserPrefs.getInstance().getUserSchool().schoolId, votes, mProgressDialog, new JLResponseManagerListener() {
            @Override
            public void onResponse(Object data) {

                if (vote == 1) {
                    UserVerificationManager.getInstance().setIVerifiedUser(message.userId);
                    message.isVerified = true;
                    MessageManager.getInstance().updateMessage(message);
                    safeNotifyDataSetChange();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                onAPIError(error.getMessage());
            }

            @Override
            public Object parseResponse(String responseString) {
                return null;
            }
        });

    }

}
