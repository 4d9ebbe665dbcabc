/*
 * Shows one conversation in a RecyclerView and handles sending and receiving for it. A chat is a
 * group when mChat.type == 1 and a direct chat otherwise. Events from the shared event bus are
 * subscribed in onStart, delivered on the main thread, and routed by runtime type to digest
 * methods that reload the adapter, mark messages seen and send read receipts. Direct-chat sends
 * are first offered to AirchatUtil and fall back to MQTTUtil when it does not handle them; group
 * sends publish straight to the group topic. Media sends store a placeholder message, then run an
 * UploadMediaTask whose UploadListener drives the row's progress views and, in postUpload,
 * publishes the final media message or queues a PendingMessage. Static maps keyed by message GUID
 * track uploads and video compression so the same GUID is not uploaded or compressed twice.
 */
package com.pelvonix.android.jottmessenger.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.activity.NewChatActivity;
import com.pelvonix.android.jottmessenger.adapter.MessageListAdapter;
import com.pelvonix.android.jottmessenger.airchat.AirchatUtil;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.ChatManager;
import com.pelvonix.android.jottmessenger.db.GroupManager;
import com.pelvonix.android.jottmessenger.db.GroupParticipantsManager;
import com.pelvonix.android.jottmessenger.db.MessageDetailsManager;
import com.pelvonix.android.jottmessenger.db.MessageManager;
import com.pelvonix.android.jottmessenger.db.PendingMessageManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.db.UserTouchManager;
import com.pelvonix.android.jottmessenger.db.UserVerificationManager;
import com.pelvonix.android.jottmessenger.eventbus.event.CompressionUploadEvent;
import com.pelvonix.android.jottmessenger.eventbus.event.EnableChatEvent;
import com.pelvonix.android.jottmessenger.eventbus.event.MQTTMessageNotSentEvent;
import com.pelvonix.android.jottmessenger.eventbus.event.UpdateGroupBackgroundEvent;
import com.pelvonix.android.jottmessenger.fragment.contracts.ChatConsoleContract;
import com.pelvonix.android.jottmessenger.fragment.listeners.FragmentInteractionListener;
import com.pelvonix.android.jottmessenger.fragment.presenters.ChatConsolePresenter;
import com.pelvonix.android.jottmessenger.model.Chat;
import com.pelvonix.android.jottmessenger.model.Group;
import com.pelvonix.android.jottmessenger.model.HeartMessageUpdated;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.model.PendingMessage;
import com.pelvonix.android.jottmessenger.model.ProfileMedia;
import com.pelvonix.android.jottmessenger.model.StickerPack;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.UserVerification;
import com.pelvonix.android.jottmessenger.model.mqtt.AbstractGroupMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.AddGroupMemberMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.AddedYouMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChangeGroupCoverMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChangeGroupNameMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChangeGroupOwnerMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChatMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChatReadyMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ChatReadyPayload;
import com.pelvonix.android.jottmessenger.model.mqtt.DeleteGroupMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.DeliveredMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.EmojiMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ImageMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ImagePlaceholderMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.JoinedGroupMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.LeftGroupMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.LocationMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.ReadMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.RemoveGroupMemberMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.SentMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.StickerImageMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.StoryCommentMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.TypingMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.VerifiedMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.VideoMessage;
import com.pelvonix.android.jottmessenger.model.mqtt.VideoPlaceholderMessage;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.pelvonix.android.jottmessenger.model.response.UserDataResponse;
import com.pelvonix.android.jottmessenger.mqtt.MQTTUtil;
import com.pelvonix.android.jottmessenger.util.AnimUtil;
import com.pelvonix.android.jottmessenger.util.ChatImageUtil;
import com.pelvonix.android.jottmessenger.util.CroutonUtil;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.FileUtil;
import com.pelvonix.android.jottmessenger.util.ImageChooser;
import com.pelvonix.android.jottmessenger.util.MiscUtil;
import com.pelvonix.android.jottmessenger.util.NetworkUtil;
import com.pelvonix.android.jottmessenger.util.SoundsUtil;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.pelvonix.android.jottmessenger.view.JLAppBar;
import com.pelvonix.android.jottmessenger.view.StickersHolderView;
import com.ixsatro.android.commonlibrary.base.JLFragment;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;
import com.ixsatro.android.commonlibrary.services.UploadMediaTask;
import com.ixsatro.android.commonlibrary.tools.CConstants;
import com.ixsatro.android.commonlibrary.tools.VideoResolutionChanger;
import com.ixsatro.android.commonlibrary.views.JLTextView;
import com.ixsatro.android.commonlibrary.views.TimerImageView;
import com.ixsatro.android.commonlibrary.views.ViewUtils;

import de.greenrobot.event.EventBus;

import icepick.Icepick;
import icepick.Icicle;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.droidparts.util.L;
import org.json.JSONObject;

/**
 * Implements the View side of ChatConsoleContract. The presenter built in onAttach calls the
 * show... methods, and most of those pass a Bundle to the host's onFragmentInteraction with
 * fragment_holder 38 and a numeric action_code. The host tells them apart only by that code.
 */
public class ChatConsoleFragment extends JLFragment implements ImageChooser.Listener, View.OnClickListener, TextWatcher,
        StickersHolderView.Listener, View.OnFocusChangeListener, ChatConsoleContract.View {


    /**
     * Saved and restored by Icepick, so after recreation the restored chat takes priority over the
     * fragment arguments in onActivityCreated. An id of -1 makes onResume look the row up by
     * chatId, and insertOrUpdateChat writes the stored row id back into it.
     */
    @Icicle
    private Chat mChat;
    /**
     * Manager handles fetched once in onActivityCreated; they are still null in any callback that
     * runs before that point.
     */
    private ChatManager chatManager;
    private MessageManager messageManager;
    private UserManager userManager;
    private PendingMessageManager pendingMessageManager;
    private UserTouchManager userTouchManager;
    /**
     * Built in onActivityCreated with mChat and mPresenter. refreshData reloads its rows,
     * getItemAtPosition and getCurrentMessage read them, and several progress paths look up
     * ViewHolders by its positions.
     */
    private MessageListAdapter mAdapter;
    /**
     * Each click advances the ephemeral timer held in timerCount and shows the new value as its
     * label.
     */
    private TimerImageView timerBtn;
    private ImageButton cameraBtn;
    /**
     * Message input. This fragment is its TextWatcher, which enforces the byte cap and sends
     * typing notices, and its focus listener, which scrolls to the newest message when it gains
     * focus.
     */
    private EditText messageBoxET;
    /**
     * Shown only while the trimmed draft is non-empty; the camera and sticker buttons take its
     * place when the draft is empty.
     */
    private TextView sendBtn;
    private ImageButton stickerButton;
    private RecyclerView messageList;
    /**
     * Sticker panel. It starts invisible, is slid in and out by showStickerKeyboard, and has its
     * download cancelled in onDetach.
     */
    private StickersHolderView stickersHolderView;
    private ProgressBar mUploadProgressBar;
    /**
     * Container whose height switches between wrap_content and a fixed dp value through
     * manageMessageBoxView and setSendMessageContainer.
     */
    private LinearLayout mSendMessageContainer;
    private LinearLayout mTimerLayout;
    /**
     * Delete/exit bar. It is shown when a direct chat is disabled, when a group has a non-empty
     * status, or when an event removes or disables the user, and it is always paired with a
     * message box fixed at 100 dp.
     */
    private LinearLayout mDeleteExit;
    private JLTextView mDeleteExitBtn;
    /**
     * Created in onAttach. Every digest and send method checks it for null before use.
     */
    private ChatConsolePresenter mPresenter;
    /**
     * Host activity, cast in onAttach and cleared in onDetach. Navigation requests reach the host
     * only through it, so they are dropped while it is null.
     */
    private FragmentInteractionListener mListener;

    /**
     * Path of the image being sent. sendImage sets it just before calling sendImageMessage and
     * clears it right after. The Bitmap overload of sendImageMessage reads this field rather than
     * taking a parameter, so the order of those steps matters.
     */
    private String imagePath;
    private ArrayList<Message> messages = new ArrayList<>();

    /**
     * Vertical and stacked from the end, so the newest message sits at the bottom. It also
     * supplies the visible range used to rebuild mCacheView.
     */
    private LinearLayoutManager mLayoutManager;

    /**
     * Set once a typing notice has gone out for the current draft, so onTextChanged sends at most
     * one notice until sendMessage clears the flag.
     */
    private boolean sentTypingMessage;
    /**
     * Ephemeral timer value passed to every text, image, sticker-free media and video send. It
     * takes only 0, 5, 10 or 20, and 0 shows an empty label on timerBtn.
     */
    private int timerCount = 0;

    /**
     * Lets onScrolled ignore the first time position 0 is visible, so the list's initial layout
     * does not by itself start loading older messages.
     */
    private boolean mFirstTimeScrolled = false;
    /**
     * GUIDs whose upload task has been started. showStartUploadImage, videoUpload and the
     * compression thread skip any GUID already here. The map is static, so it is shared by every
     * instance and outlives this fragment. cancelUpload removes an entry after an upload error.
     */
    private static HashMap<String, Message> mUploadPictureSentMap = new HashMap<>();
    /**
     * GUIDs of large videos currently handled by a compression thread. videoUpload adds the entry
     * before starting the thread; the thread removes it when it finishes or fails, and
     * stopVideoUpload removes it too. While present, no second compression or direct upload starts
     * for that GUID.
     */
    private static HashMap<String, Message> mCompressVideoMap = new HashMap<>();
    /**
     * GUID to path of the compressed output, so a later run for the same message reuses the file
     * instead of compressing again. postUpload removes the entry after deleting the compressed
     * file once the upload succeeds.
     */
    private static HashMap<String, String> mCompressedVideoMap = new HashMap<>();
    /**
     * GUIDs whose simulated compression progress has been started. Nothing in this class removes
     * entries, so each GUID gets that progress run once while the static map lives.
     */
    private static HashMap<String, Message> mCompressProgressMap = new HashMap<>();
    /**
     * Compression worker thread for each GUID, kept so stopVideoUpload can interrupt it.
     */
    private HashMap<String, Thread> mCompressThreadTable = new HashMap<>();
    /**
     * Progress-simulation thread for each GUID. It is interrupted and removed by stopVideoUpload,
     * by showStartUploadVideo once the message is COMPRESSED, and by UploadListener when upload
     * progress arrives while the message is still COMPRESSING.
     */
    private HashMap<String, Thread> mCompressUploadThreadTable = new HashMap<>();
    /*
    * 1. Set the string length according to user input.
    * 2. Set the current string input length based on the size of the user input.
    * 3. Check user input will the new message input more than mMaxMessageLength
    * 4. Set the mExtraBytes based on user input size and the mMaxMessageLength (1000)
    * 5. Get the current input bytes / char
    * 6. Get the number of extra chars to cut off
    * */
    private int mExtraBytes = 0;
    /**
     * Bytes per character, measured on the first overflowing draft and reused for every later
     * overflow while this fragment lives. It uses integer division, so 1003 bytes over 1001
     * characters gives 1.
     */
    private int mBytesForChar = 0;
    /**
     * Characters to drop from the end, rounded up so the result removes at least mExtraBytes bytes
     * at the measured ratio.
     */
    private int mExtraChars = 0;
    /**
     * The cap counts bytes of the default-charset encoding (UTF-8 on Android), not characters, so
     * multi-byte text is capped at fewer characters.
     */
    private int mMaxMessageLength = 1000;
    /*
    * 1. Clone the string into mTruncatedString
    * 2. Get the number of extra character
    * 3. Cut off the string end at (length - extra chars)
    * */
    private String mTruncatedString = "";
    /**
     * Cursor end read after the truncated text is set. It is clamped to the new length before
     * being restored.
     */
    private int mSelectionPosition = 0;
    /**
     * First and last visible adapter positions recorded at the last mCacheView rebuild. A change
     * in either means the list scrolled and the cache must be rebuilt.
     */
    private int mLastMax = 0;
    private int mLastMin = 0;
    /**
     * GUID to adapter position of a visible row. A rebuild clears it and scans only the visible
     * range for the one GUID that triggered it, so it holds at most one entry. Callers use the
     * position to fetch the ViewHolder whose progress views they update.
     */
    private HashMap<String, Integer> mCacheView = new HashMap<>();
    /**
     * Bound to the looper of the thread that constructs the fragment. It is used only to debounce
     * adapter reloads through updateUIDataSet.
     */
    private Handler mAdapterHandler = new Handler();
    /**
     * A single shared instance, so updateUIDataSet can cancel a pending reload by identity before
     * posting a new one.
     */
    private Runnable mRefreshDataRunnable = new Runnable() {
        @Override
        public void run() {
            mAdapter.refreshData();
        }
    };

    /**
     * Observer of the shared event bus. It is disposed in onStop and rebuilt by initSubscriber in
     * onStart once it is disposed.
     */
    private DisposableObserver<? super Object> mMainBusSubscriber;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat_message, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
        if (getArguments() != null && mChat == null) {
            mChat = (Chat) getArguments().getSerializable("keyChatListItem");
        }
        messageManager = MessageManager.getInstance();
        chatManager = ChatManager.getInstance();
        userManager = UserManager.getInstance();
        userTouchManager = UserTouchManager.getInstance();
        pendingMessageManager = PendingMessageManager.getInstance();
        // mPresenter is already set here because onAttach runs earlier in the fragment lifecycle;
        // the adapter receives that instance.
        mAdapter = new MessageListAdapter(getActivity(), mChat, mPresenter);
        initViews();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = ((FragmentInteractionListener) activity);
            mPresenter = new ChatConsolePresenter(this, mListener);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ChatMessageFragment.Listener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(getClass().getName(), "onDetach:");
        mListener = null;
        if (stickersHolderView != null) {
            stickersHolderView.cancelStickerDownload();
        }
        if (mChat != null) {
            MessageManager.getInstance().markAllSeen(mChat.id);
            MessageManager.getInstance().deleteSeenTimedMessage(mChat.id);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(getClass().getName(),"onResume");
        if (mPresenter != null) {
            mPresenter.scrollMessageToBottom();
        }
        notifyRead();
        // An id of -1 means the row id is not known yet; the lookup by chatId fills it in when the
        // row exists.
        if (mChat.id == -1L) {
            Chat chatFromDB = ChatManager.getInstance().getChatById(mChat.chatId);
            if (chatFromDB != null) {
                messageManager.markAllSeen(chatFromDB.id);
                mChat.id = chatFromDB.id;
            }
        } else {
            messageManager.markAllSeen(mChat.id);
        }
        // The flag is cleared only after the reload, so each pending update causes exactly one
        // refresh here.
        if (!TextUtils.isEmpty(UserPrefs.getInstance().getUpdateChats(mChat.chatId))) {
            refreshData();
            UserPrefs.getInstance().clearUpdateChats(mChat.chatId);
        }
        updateUnreadCount();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mMainBusSubscriber == null || mMainBusSubscriber.isDisposed()) {
            initSubscriber();
        }
        ManagerFactory.getSharedContext().getEventBusManager()
                .getObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mMainBusSubscriber);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("NewEventSubscriber", "Chat Console Unsubscribe observer");
        mMainBusSubscriber.dispose();
    }

    /**
     * Builds the observer that routes each bus event to its digest method by runtime type. Unknown
     * types are ignored, and onError and onComplete do nothing. The checks run in order and stop
     * at the first match, so an event that matches an earlier type is handled only by that earlier
     * branch.
     */
    private void initSubscriber() {
        Log.d("NewEventSubscriber", "init Subscriber");
        mMainBusSubscriber = new DisposableObserver<Object>() {
            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Object o) {
                Log.d("NewEventSubscriber", "Chat Console onNext:" + o.getClass().getName());
                if (o instanceof ChatMessage) {
                    digestChatMessage((ChatMessage) o);
                } else if (o instanceof AddedYouMessage) {
                    digestAddedYouMessage((AddedYouMessage) o);
                } else if (o instanceof StickerImageMessage) {
                    digestStickerImageMessage((StickerImageMessage) o);
                } else if (o instanceof TypingMessage) {
                    digestTypingMessage((TypingMessage) o);
                } else if (o instanceof UpdateGroupBackgroundEvent) {
                    digestUpdateGroupBackgroundEvent((UpdateGroupBackgroundEvent) o);
                } else if (o instanceof DeleteGroupMessage) {
                    digestDeleteGroupMessage((DeleteGroupMessage) o);
                } else if (o instanceof ChangeGroupCoverMessage) {
                    digestChangeGroupCoverMessage((ChangeGroupCoverMessage) o);
                } else if (o instanceof ChangeGroupOwnerMessage) {
                    digestChangeGroupOwnerMessage((ChangeGroupOwnerMessage) o);
                } else if (o instanceof ChangeGroupNameMessage) {
                    digestChangeGroupNameMessage((ChangeGroupNameMessage)o);
                } else if (o instanceof VerifiedMessage) {
                    digestVerifiedMessage((VerifiedMessage) o);
                } else if (o instanceof HeartMessageUpdated) {
                    digestHeartUpdatedMessage((HeartMessageUpdated) o);
                } else if (o instanceof DeliveredMessage) {
                    digestDeliveredMessage((DeliveredMessage) o);
                } else if (o instanceof SentMessage) {
                    digestSentMessage((SentMessage) o);
                } else if (o instanceof ReadMessage) {
                    digestReadMessage((ReadMessage) o);
                } else if (o instanceof StoryCommentMessage) {
                    digestStoryCommentMessage((StoryCommentMessage) o);
                } else if (o instanceof LocationMessage) {
                    digestLocationMessage((LocationMessage) o);
                } else if (o instanceof ChatReadyMessage) {
                    digestChatReadyMessage((ChatReadyMessage) o);
                } else if (o instanceof EmojiMessage) {
                    digestEmojiMessage((EmojiMessage) o);
                } else if (o instanceof ImageMessage) {
                    digestImageMessage((ImageMessage) o);
                } else if (o instanceof VideoMessage) {
                    digestVideoMessage((VideoMessage) o);
                } else if (o instanceof ImagePlaceholderMessage) {
                    digestImagePlaceHolderMessage((ImagePlaceholderMessage) o);
                } else if (o instanceof VideoPlaceholderMessage) {
                    digestVideoPlaceHolderMessage((VideoPlaceholderMessage) o);
                } else if (o instanceof JoinedGroupMessage) {
                    digestJoinedGroupMessage((JoinedGroupMessage) o);
                } else if (o instanceof LeftGroupMessage) {
                    digestLeftGroupMessage((LeftGroupMessage) o);
                } else if (o instanceof RemoveGroupMemberMessage) {
                    digestRemoveGroupMemberMessage((RemoveGroupMemberMessage) o);
                } else if (o instanceof AddGroupMemberMessage) {
                    digestAddGroupMemberMessage((AddGroupMemberMessage) o);
                } else if (o instanceof MQTTMessageNotSentEvent) {
                    digestMQTTMessageNotSent((MQTTMessageNotSentEvent) o);
                } else if (o instanceof EnableChatEvent) {
                    digestEnableChatEvent((EnableChatEvent) o);
                } else if (o instanceof CompressionUploadEvent) {
                    digestCompressionUploadEvent((CompressionUploadEvent) o);
                }
            }
        };
    }

    /**
     * Looks up and wires the views and makes the list stack from the end. It installs
     * scroll-driven paging and decides whether the message box or the delete/exit bar is shown.
     * For a chat with a chatId it makes sure mChat.user exists, using a bare User holding only the
     * id when none is stored.
     */
    private void initViews() {
        Log.d(getClass().getName(), new Object() {}.getClass().getEnclosingMethod().getName());
        mTimerLayout = getView().findViewById(R.id.timer_view);
        mSendMessageContainer = getView().findViewById(R.id.view_send_msg);
        timerBtn = getView().findViewById(R.id.btn_timer);
        mDeleteExit = getView().findViewById(R.id.delete_exit_group_container);
        mDeleteExitBtn = getView().findViewById(R.id.btn_delete_exit);
        timerBtn.setOnClickListener(this);
        cameraBtn = getView().findViewById(R.id.btn_camera);
        cameraBtn.setOnClickListener(this);
        messageBoxET = getView().findViewById(R.id.et_msg_box);
        messageBoxET.addTextChangedListener(this);
        messageBoxET.setOnFocusChangeListener(this);
        messageBoxET.requestFocus();
        sendBtn = getView().findViewById(R.id.text_send);
        sendBtn.setOnClickListener(this);
        sendBtn.setVisibility(View.GONE);
        messageList = getView().findViewById(R.id.chat_recycler_list);
        stickersHolderView = getView().findViewById(R.id.sticker_holder);
        stickersHolderView.setListener(this);
        stickerButton = getView().findViewById(R.id.btn_stickers);
        stickerButton.setOnClickListener(this);
        // The sticker panel starts invisible. 300 ms later it is slid to the bottom and made
        // visible, so the slide-up in showStickerKeyboard starts from below; the message box is
        // reset to wrap content at both points.
        ViewUtils.setInvisible(true, stickersHolderView);
        manageMessageBoxView(true, 100);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AnimUtil.slideToBottom(stickersHolderView, false);
                ViewUtils.setInvisible(false, stickersHolderView);
                manageMessageBoxView(true, 100);
            }
        }, 300);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Stacking from the end keeps short conversations against the bottom edge, next to the
        // input.
        mLayoutManager.setStackFromEnd(true);
        messageList.setLayoutManager(mLayoutManager);
        messageList.setAdapter(mAdapter);
        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                Log.d(getClass().getName(), "first item position:" + mLayoutManager.findFirstVisibleItemPosition());
                // The first time position 0 is visible only sets mFirstTimeScrolled; each later
                // time asks the adapter for older messages. When more were loaded and the list
                // holds over 50 items, it jumps to position 50, which keeps the old top row in
                // view if a page adds 50 rows above it.
                if (mLayoutManager.findFirstVisibleItemPosition() == 0) {
                    if (!mFirstTimeScrolled) {
                        mFirstTimeScrolled = true;
                    } else {
                        if (mAdapter.scrollMoreData()) {
                            Log.d(getClass().getName(), "new count:" + mAdapter.getItemCount() + " NoDataLoaded:" + mAdapter.getNoDataLoaded());
                            if (mAdapter.getItemCount() > 50) {
                                mLayoutManager.scrollToPosition(50);
                            }
                        }
                    }
                }
            }
        });
        // Long presses on rows open a context menu that is handled in onContextItemSelected.
        registerForContextMenu(messageList);

        if (mChat != null && mChat.chatId != null) {
            // An unknown peer gets a minimal User whose userId equals chatId, so later sends and
            // topic building have an id to use.
            if (mChat.user == null) {
                mChat.user = UserManager.getInstance().selectUserWithId(mChat.chatId);
                if (mChat.user == null) {
                    mChat.user = new User();
                    mChat.user.userId = mChat.chatId;
                }
            }
            // Only direct chats fetch the peer profile, and only when it is partial or lacks an
            // image URL. getUserData saves the response without refreshing the views.
            if (mChat.type != 1) {
                if (mChat.user.isPartial() || TextUtils.isEmpty(mChat.user.profileImageUrl)) {
                    getUserData(mChat.user.userId);
                }
            }
        }


        // A group with a non-empty status, or a direct chat with chatDisable == 1, shows the
        // delete/exit bar and fixes the message box at 100 dp. Otherwise the bar is hidden and the
        // box wraps its content.
        if (mChat.type == 1) {
            String status = GroupManager.getInstance().getGroupStatus(mChat.chatId);
            if (!TextUtil.isEmptyOrNull(status)) {
                mDeleteExit.setVisibility(View.VISIBLE);
                mDeleteExitBtn.setOnClickListener(this);
                manageMessageBoxView(false, 100);
            } else {
                mDeleteExit.setVisibility(View.GONE);
                manageMessageBoxView(true, 100);
            }
        } else {
            Log.d(getClass().getName(), "mChat disable:" + mChat.chatDisable);
            if (mChat.chatDisable == 1) {
                mDeleteExit.setVisibility(View.VISIBLE);
                mDeleteExitBtn.setOnClickListener(this);
                manageMessageBoxView(false, 100);
            } else {
                mDeleteExit.setVisibility(View.GONE);
                manageMessageBoxView(true, 100);
            }
        }
    }

    /**
     * Compares stored row ids only, not chatId.
     */
    public boolean isSameChat(Chat c) {
        return mChat.id == c.id;
    }

    public void refreshData() {
        mAdapter.refreshData();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isHandled = true;
        if (getUserVisibleHint()) {
            Message message = mAdapter.getCurrentMessage();
            switch (item.getItemId()) {
                case R.id.copy_chat_message:
                    if (message != null) {
                        // Only messages with expiry 0 can be copied; a timed message leaves the
                        // clipboard unchanged.
                        if (message.expiry == 0) {
                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData txt = ClipData.newPlainText("Jott", message.text);
                            clipboard.setPrimaryClip(txt);
                        }
                    }
                    break;
                case R.id.delete_chat_message:
                    if (message != null) {
                        // The list is reloaded only when the database delete reports success.
                        boolean success = MessageManager.getInstance().deleteMessage(message);
                        if (success) {
                            mAdapter.refreshData();
                        }
                    }
                    break;
                default:
                    isHandled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            isHandled = false;
        }
        return isHandled;
    }

    @Override
    public void onClick(View v) {
        if (v == cameraBtn) {
            if (mPresenter != null) {
                mPresenter.didClickTakePicture();
            }
        } else if (v == sendBtn) {
            // A whitespace-only draft is not sent, but the box is cleared either way. The
            // untrimmed text is what gets sent.
            if (!TextUtils.isEmpty(messageBoxET.getText().toString().trim())) {
                sendMessage(messageBoxET.getText().toString());
            }
            messageBoxET.setText("");
        } else if (v == timerBtn) {
            // The first timer tap ever shows an explanatory dialog and records in UserPrefs that
            // it was shown.
            if (!UserPrefs.getInstance().getFTUETimerSet()) {
                UserPrefs.getInstance().writeFTUETimerSet();
                DialogUtil.showEphemeralDialog(getActivity(), getActivity().getString(R.string.ephemeral_title_set), null, null);
            }
            timerBtn.setVisibility(View.INVISIBLE);
            // Each tap advances 0 → 5 → 10 → 20 → 0, and any other value also resets to 0. The
            // button is hidden while its label changes and shown again after showEphemeralTime
            // displays the chosen value.
            switch (timerCount) {
                case 0:
                    timerCount = 5;
                    timerBtn.setTimer("5");
                    break;
                case 5:
                    timerCount = 10;
                    timerBtn.setTimer("10");
                    break;
                case 10:
                    timerCount = 20;
                    timerBtn.setTimer("20");
                    break;
                case 20:
                default:
                    timerCount = 0;
                    timerBtn.setTimer("");
                    break;
            }
            DialogUtil.showEphemeralTime(getActivity(), mTimerLayout, timerCount);
            timerBtn.setVisibility(View.VISIBLE);
        } else if (v == stickerButton) {
            // With the soft keyboard open, it waits 300 ms, hides the keyboard, and then shows the
            // sticker panel on the UI thread only if the fragment is still attached. Otherwise it
            // shows the panel at once.
            if (ViewUtil.isKeyboardActive(getActivity())) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtil.hideKeyboard(stickerButton);
                        if (isAdded() && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showStickerKeyboard(true);
                                }
                            });
                        }
                    }
                }, 300);
            } else {
                showStickerKeyboard(true);
            }
        } else if (v == mDeleteExitBtn) {
            // Removes the chat row, its messages and, for groups, the group and its participants.
            // It then passes action 119 with the chat id to the host. The local data is removed
            // even when no listener is attached.
            ChatManager.getInstance().deleteChat(mChat);
            MessageManager.getInstance().deleteMessagesWithChatId(mChat.id);
            if (mChat.type == 1) {
                GroupManager.getInstance().removeGroup(mChat.chatId);
                GroupParticipantsManager.getInstance().deleteGroupParticipant(mChat.chatId);
            }
            if (mListener != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("fragment_holder", 38);
                bundle.putInt("action_code", 119);
                bundle.putString("chat_id", mChat.chatId);
                mListener.onFragmentInteraction(bundle);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.toString().trim().length() != 0) {
            sendBtn.setVisibility(View.VISIBLE);
            cameraBtn.setVisibility(View.GONE);
            stickerButton.setVisibility(View.GONE);
            // Example: 1010 ASCII characters are 1010 bytes, so mExtraBytes is 10. With
            // mBytesForChar 1, mExtraChars is (10 + 0) / 1 = 10, and the text is cut to 1000
            // characters.
            mExtraBytes = s.toString().getBytes().length - mMaxMessageLength;
            if (mExtraBytes > 0) {
                if (mBytesForChar == 0) {
                    // Measured only once. Example: 400 three-byte characters are 1200 bytes, so
                    // the ratio is 3, mExtraBytes is 200, mExtraChars is (200 + 2) / 3 = 67, and
                    // 333 characters (999 bytes) remain.
                    mBytesForChar = s.toString().getBytes().length / s.toString().length();
                }
                mExtraChars = (mExtraBytes + mBytesForChar - 1) / mBytesForChar;
                // If cutting would leave no characters, the text stays as it is, but the cursor
                // clamp and the limit notice still run.
                if (s.toString().length() - mExtraChars > 0) {
                    mTruncatedString = s.toString().substring(0, s.toString().length() - mExtraChars);
                    // setText calls this watcher again with the shorter text; in the examples
                    // above that text is under the cap, so the nested call only updates the
                    // buttons.
                    messageBoxET.setText(mTruncatedString);
                }
                // After setText the old selection can point past the new end, so it is clamped to
                // the text length before it is restored.
                mSelectionPosition = messageBoxET.getSelectionEnd();
                if (mSelectionPosition > messageBoxET.getText().length()) {
                    messageBoxET.setSelection(messageBoxET.getText().length());
                } else {
                    messageBoxET.setSelection(mSelectionPosition);
                }
                CroutonUtil.showCustomCrouton(getActivity(), null, getString(R.string.message_limit),
                        null, null, null);
            }
        } else {
            sendBtn.setVisibility(View.GONE);
            cameraBtn.setVisibility(View.VISIBLE);
            stickerButton.setVisibility(View.VISIBLE);
        }
        // Typing notices start once the trimmed draft exceeds 3 characters. Groups publish on the
        // group topic. Direct chats try AirchatUtil first and use MQTT on the chat topic when it
        // reports the notice was not handled. The flag is set before sending.
        if (mChat.type == 1) {
            if (s.toString().trim().length() > 3) {
                if (!sentTypingMessage) {
                    sentTypingMessage = true;
                    MQTTUtil.sendTyping(getGroupTopic(), mChat.chatId);
                }
            }
        } else {
            if (s.toString().trim().length() > 3 && !sentTypingMessage && mChat != null && mChat.user != null) {
                sentTypingMessage = true;
                boolean handled = AirchatUtil.sendTyping(mChat.user.userId, null);
                if (!handled) {
                    MQTTUtil.sendTyping(getChatTopic(), null);
                }
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void showUserProfileView(User user) {
        if (mListener != null) {
            Bundle b = new Bundle();
            b.putInt("fragment_holder", 38);
            b.putInt("action_code", 40);
            b.putSerializable("user", user);
            mListener.onFragmentInteraction(b);
        }
    }

    @Override
    public void showUserSuggestionView(User user) {
        if (mListener != null) {
            Bundle b = new Bundle();
            b.putInt("fragment_holder", 38);
            b.putInt("action_code", 39);
            b.putSerializable("user", user);
            mListener.onFragmentInteraction(b);
        }
    }

    @Override
    public void showMediaView(Message message) {
        if (mListener != null) {
            Bundle b = new Bundle();
            b.putInt("fragment_holder", 38);
            b.putInt("action_code", 41);
            b.putSerializable("message", message);
            mListener.onFragmentInteraction(b);
        }
    }

    @Override
    public void showCameraCaptureView() {
        if (mListener != null) {
            Bundle b = new Bundle();
            b.putInt("fragment_holder", 38);
            b.putInt("action_code", 170);
            mListener.onFragmentInteraction(b);
        }
    }

    @Override
    public void showGroupMembers(Chat chat) {
        Bundle mBundle = new Bundle();
        mBundle.putInt("fragment_holder", 38);
        mBundle.putInt("action_code", 102);
        mBundle.putString("group_id_tag", chat.chatId);
        mBundle.putSerializable("new_group", null);
        mBundle.putBoolean("change_group_owner", false);
        mListener.onFragmentInteraction(mBundle);
    }

    @Override
    public void showDeepLinkAction(String action) {
        if (mListener != null) {
            Bundle b = new Bundle();
            b.putInt("fragment_holder", 38);
            b.putInt("action_code", 210);
            b.putString("deep_link_action", action);
            mListener.onFragmentInteraction(b);
        }
    }

    @Override
    public void showGroupSetting(Chat chat) {
        if (mListener != null) {
            Bundle settingBundle = new Bundle();
            settingBundle.putInt("fragment_holder", 38);
            settingBundle.putInt("action_code", 117);
            settingBundle.putSerializable("chat", chat);
            mListener.onFragmentInteraction(settingBundle);
        }
    }

    @Override
    public void showClickedSticker(Message message) {
        if (stickersHolderView != null) {
            if (stickersHolderView.isViewHidden()) {
                showStickerKeyboard(true);
            }
            stickersHolderView.stickerClicked(message.packId, message.stickerId);
        }
    }

    @Override
    public void showUserProfile(ProfileMedia profileMedia) {
        if (mListener != null) {
            Bundle b = new Bundle();
            b.putInt("fragment_holder", 38);
            b.putInt("action", 117);
            b.putSerializable("profile_media", profileMedia);
            b.putInt("action_code", 196);
            mListener.onFragmentInteraction(b);
        }
    }

    @Override
    public void showTimedMessage(Message message) {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 38);
            bundle.putInt("action_code", 208);
            bundle.putSerializable("message", message);
            mListener.onFragmentInteraction(bundle);
        }
    }

    @Override
    public void showClassSwiper() {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 38);
            bundle.putInt("action_code", 166);
            mListener.onFragmentInteraction(bundle);
        }
    }

    @Override
    public void showStartUploadImage(Message message) {
        if (!mUploadPictureSentMap.containsKey(message.messageGuid)) {
            File file = new File(message.image);
            if (file.exists()) {
                Bitmap bm = BitmapFactory.decodeFile(message.image);
                new UploadMediaTask(
                        UserPrefs.getInstance().getUserId(),
                        UserPrefs.getInstance().getToken(),
                        "https://api.chatservice.example/v1/",
                        "chat/imageUpload",
                        file,
                        bm,
                        "chat",
                        message.messageGuid,
                        message.receiverUserId,
                        false,
                        message.expiry,
                        false,
                        new UploadListener()).execute();
                // The GUID is recorded after execute() starts the task, so repeated calls for the
                // same message do not start a second one.
                mUploadPictureSentMap.put(message.messageGuid, message);
            } else {
                if (mAdapter != null) {
                    mAdapter.updateMessageStatus(message.messageGuid, Message.Status.CANCEL.ordinal());
                }
            }
        }
    }

    @Override
    public void showVerifiedUser(Message message) {
        UserVerificationManager.getInstance().setIVerifiedUser(message.userId);
        message.isVerified = true;
        MessageManager.getInstance().updateMessage(message);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showAPIError(String message) {
        CroutonUtil.showCustomCrouton(getActivity(), null, message,
                null, null, null);
    }

    @Override
    public void showRejoinGroup(String text, String path) {
        rejoinGroup(text, path, timerCount);
    }

    @Override
    public void showStartUploadVideo(Message message) {
        videoUpload(message);
        if (message.messageStatus == Message.Status.COMPRESSED.ordinal()) {
            if (mCompressUploadThreadTable.containsKey(message.messageGuid)) {
                mCompressUploadThreadTable.get(message.messageGuid).interrupt();
                mCompressUploadThreadTable.remove(message.messageGuid);
            }
        }
    }

    @Override
    public void showStopUploadVideo(String messageGuid) {
        stopVideoUpload(messageGuid);
    }

    @Override
    public void manageMessageBoxView(boolean show, int height) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSendMessageContainer.getLayoutParams();
        if (show) {
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        } else {
            params.height = (int) TextUtil.dpToPixel(height, getActivity());
        }
        mSendMessageContainer.setLayoutParams(params);
    }

    @Override
    public void scrollListViewToBottom(int delay) {
        if (messageList != null) {
            if (delay == 0) {
                messageList.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mAdapter != null) {
                            Log.d(getClass().getName(), "scroll to bottom at:" + mAdapter.getItemCount());
                            messageList.scrollToPosition(mAdapter.getItemCount() - 1);
                        }
                    }
                });
            } else {
                messageList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mAdapter != null) {
                            Log.d(getClass().getName(), "scroll to bottom with delay at:" + mAdapter.getItemCount());
                            messageList.scrollToPosition(mAdapter.getItemCount() - 1);
                        }
                    }
                }, delay);
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == messageBoxET) {
            if (hasFocus) {
                mPresenter.scrollMessageToBottom();
            }
        }
    }

    @Override
    public void photoSelected(String filePath) {
        sendImage(filePath, timerCount);
    }

    /**
     * Stages the path in imagePath for the duration of the send, then clears it.
     */
    public void sendImage(String filePath, int timerCount) {
        imagePath = filePath;
        sendImageMessage(imagePath, timerCount);
        imagePath = null;
    }

    /**
     * Hides the send button and starts the video send; imagePath keeps the path afterwards.
     */
    public void sendVideo(String filePath, int timerCount) {
        imagePath = filePath;
        sendBtn.setVisibility(View.GONE);

        modifyVideo(filePath, timerCount);
    }

    @Override
    public void sendSticker(final String packId, final String stickerId) {
        Log.d(getClass().getName(), "sendSticker:");
        if (mChat != null && mChat.user != null) {
            if (mChat.type == 1) {
                if (mChat.left) {
                    rejoinGroup(null, null, timerCount, new Runnable() {
                        @Override
                        public void run() {
                            sendSticker(packId, stickerId);
                        }
                    });
                } else {
                    String filePath = StickerPack.UNZIPPED_LOCATION + File.separator +
                            packId + File.separator + stickerId + ".png";
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(filePath, options);
                    StickerImageMessage stickerImageMessage = MQTTUtil.sendStickerImageMessage(getGroupTopic(), packId, stickerId,
                            options.outWidth, options.outHeight, "ignore", mChat.chatId, false, null);
                    // The sent message is stored, recorded as sent for the group, and shown. The
                    // chat row is then created or updated, and its id is copied back into mChat.
                    Message messageFromDB = MessageManager.getInstance().create(stickerImageMessage, true);
                    MessageDetailsManager.getInstance().messageSent(mChat, messageFromDB);
                    messageFromDB.user = UserPrefs.getInstance().getUser();
                    mAdapter.refreshData();
                    Chat chat = new Chat(stickerImageMessage);
                    chat.chatId = messageFromDB.getChatId(UserPrefs.getInstance().getUser().userId);
                    insertOrUpdateChat(chat);
                    if (mPresenter != null) {
                        mPresenter.scrollMessageToBottom();
                        mPresenter.updateHomeList(chat);
                    }
                }
            } else {
                // Updates touch and contact state with the peer and reports a blocked peer to the
                // presenter before sending.
                validateUser();
                String filePath = StickerPack.UNZIPPED_LOCATION + File.separator +
                        packId + File.separator + stickerId + ".png";
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                StickerImageMessage stickerImageMessage = AirchatUtil.sendStickerImageMessage(mChat.user.userId, packId, stickerId,
                        options.outWidth, options.outHeight, mChat.user.pushToken, null, false);
                // AirchatUtil returns null when it did not send the sticker; MQTT then publishes
                // it. When AirchatUtil did send it, the topic is filled in so the stored message
                // still carries one.
                if (stickerImageMessage == null) {
                    stickerImageMessage = MQTTUtil.sendStickerImageMessage(getChatTopic(), packId, stickerId, options.outWidth, options.outHeight,
                            mChat.user.pushToken, null, false, mChat.user.deviceContactId);
                } else {
                    stickerImageMessage.topic = getChatTopic();
                }
                Message messageFromDB = MessageManager.getInstance().create(stickerImageMessage, true);
                Chat chat = new Chat(stickerImageMessage);
                chat.chatId = messageFromDB.getChatId(UserPrefs.getInstance().getUser().userId);
                insertOrUpdateChat(chat);
                mAdapter.refreshData();
                if (mPresenter != null) {
                    mPresenter.scrollMessageToBottom();
                    mPresenter.updateHomeList(chat);
                }
                Log.d(getClass().getName(), "sendSticker end");
            }

        }
    }

    /**
     * The host must be a NewChatActivity, whose app-bar stack gets STICKER_VIEW pushed or popped.
     * Showing starts the panel, slides it up and, 300 ms later, fixes the message box at 300 dp.
     * Hiding slides the panel down and lets the box wrap its content again; the 100 passed there
     * is ignored.
     */
    public void showStickerKeyboard(boolean show) {
        Log.d(getClass().getName(), "showStickerKeyboard:" + show);
        if (show) {
            ((NewChatActivity) getActivity()).pushStack(JLAppBar.Mode.STICKER_VIEW);
            stickersHolderView.start();
            AnimUtil.slideUpFromBottom(stickersHolderView, true);
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    manageMessageBoxView(false, 300);
                }
            };
            handler.postDelayed(runnable, 300);
        } else {
            Log.d(getClass().getName(), "showStickerKeyboard pop");
            ((NewChatActivity) getActivity()).popStack(JLAppBar.Mode.STICKER_VIEW);
            AnimUtil.slideToBottom(stickersHolderView, true);
            manageMessageBoxView(true, 100);
        }
    }

    /**
     * Updates a row's progress bar while its message is PENDING, COMPRESSING or COMPRESSED, using
     * mCacheView to find the visible row. While the message is COMPRESSED, only values of 250 and
     * above are applied, so late compression ticks (0–247) cannot pull back a bar that has moved
     * into the upload range. Other states apply any value.
     */
    private void digestCompressionUploadEvent(CompressionUploadEvent msgEvent) {
        if (msgEvent != null && !TextUtil.isEmptyOrNull(msgEvent.messageGUID)) {
            if (MessageManager.getInstance().getMessageByGuid(msgEvent.messageGUID).messageStatus == Message.Status.PENDING.ordinal() ||
                    MessageManager.getInstance().getMessageByGuid(msgEvent.messageGUID).messageStatus == Message.Status.COMPRESSED.ordinal() ||
                    MessageManager.getInstance().getMessageByGuid(msgEvent.messageGUID).messageStatus == Message.Status.COMPRESSING.ordinal()) {
                int max = mLayoutManager.findLastVisibleItemPosition();
                int min = mLayoutManager.findFirstVisibleItemPosition();
                Log.d(getClass().getName(), "new min:" + min + " new max:" + max);
                // The cache is rebuilt when the visible range has moved since the last rebuild or
                // the GUID is not cached. Example: visible rows 10–18 with the message at 15 store
                // {guid: 15} and record min 10, max 18. A later event with the same range and GUID
                // skips the scan.
                if (max != mLastMax || min != mLastMin || !mCacheView.containsKey(msgEvent.messageGUID)) {
                    Log.d(getClass().getName(), "Scrolling did happen, view changes");
                    if (mCacheView != null) {
                        mCacheView.clear();
                    } else {
                        mCacheView = new HashMap<>();
                    }
                    for (int i = min; i <= max; i++) {
                        if (mAdapter.getItemAtPosition(i) != null) {
                            if (msgEvent.messageGUID.equals(mAdapter.getItemAtPosition(i).messageGuid)) {
                                mCacheView.put(msgEvent.messageGUID, i);
                            }
                        }
                    }
                    mLastMax = max;
                    mLastMin = min;
                }
                Log.d(getClass().getName(), "checking the message GUID:" + msgEvent.messageGUID + " " + mCacheView.containsKey(msgEvent.messageGUID));
                if (mCacheView.containsKey(msgEvent.messageGUID)) {
                    Log.d(getClass().getName(), "found the message GUID:" + msgEvent.messageGUID);
                    // A row scrolled out of the attached views gives a null holder and is skipped.
                    final MessageListAdapter.ChatMessageViewHolder viewInRecycle = (MessageListAdapter.ChatMessageViewHolder) messageList.findViewHolderForAdapterPosition(mCacheView.get(msgEvent.messageGUID));
                    Log.d(getClass().getName(), "found the message GUID:" + viewInRecycle);
                    if (viewInRecycle != null) {
                        if (MessageManager.getInstance().getMessageByGuid(msgEvent.messageGUID).messageStatus == Message.Status.COMPRESSED.ordinal()) {
                            if (msgEvent.progress >= 250) {
                                viewInRecycle.uploadProgress.setProgress(msgEvent.progress);
                            }
                        } else {
                            Log.d(getClass().getName(), "found the message GUID:update progress");
                            viewInRecycle.uploadProgress.setProgress(msgEvent.progress);
                        }
                    }
                }
            }
        }
    }

    /**
     * For this group id only, hides the delete/exit bar and lets the message box wrap its content
     * again.
     */
    private void digestEnableChatEvent(EnableChatEvent msgEvent) {
        if (msgEvent.groupId.equals(mChat.chatId)) {
            if (mDeleteExit != null) {
                mDeleteExit.setVisibility(View.GONE);
                setSendMessageContainer(true, 100);
            }
        }
    }

    /**
     * Event types 5 and below 0 are ignored. After 1 s the event is turned into a PendingMessage
     * to obtain the message uid, and that message is then shown as PENDING.
     */
    private void digestMQTTMessageNotSent(final MQTTMessageNotSentEvent event) {
        if (event.type != 5 && event.type >= 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    PendingMessage pendingMessage = new PendingMessage(event);
                    if (pendingMessage.uid != null) {
                        updateMessageStatus(pendingMessage.uid, Message.Status.PENDING.ordinal());
                    }
                }
            }, 1000);
        }
    }
    /**
     * Only for this group: stops the typing indicator, builds a display message from the event and
     * resolves its chat id. It attaches the sender, using the stored user or, when none is stored,
     * a minimal User made from the event's sender id and name. didGetUserData saves that user and
     * reloads; the event's message is then marked seen.
     */
    private void digestAddGroupMemberMessage(AddGroupMemberMessage msgEvent) {
        Log.d(getClass().getName(), "(AddGroupMemberMessage msgEvent) called: in chatmessageFragment");
        if (msgEvent != null && mAdapter != null && mChat.chatId.equals(msgEvent.groupId)) {
            mAdapter.setTypingOff();
            final Message m = new Message(msgEvent);
            m.messageChatId = ChatManager.getInstance().getChatIdFromMessage(m);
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

    /**
     * Handled like an added member. In addition, when the current user is the one removed, the
     * delete/exit bar is shown and the message box is fixed at 100 dp.
     */
    private void digestRemoveGroupMemberMessage(RemoveGroupMemberMessage msgEvent) {
        Log.d(getClass().getName(), "(RemoveGroupMemberMessage msgEvent) in ChatConsole Fragment");
        if (msgEvent != null && mAdapter != null && mChat.chatId.equals(msgEvent.groupId)) {
            mAdapter.setTypingOff();
            final Message m = new Message(msgEvent);
            m.messageChatId = ChatManager.getInstance().getChatIdFromMessage(m);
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
            if (UserPrefs.getInstance().getUser().userId.equals(msgEvent.removeeId)) {
                mDeleteExit.setVisibility(View.VISIBLE);
                mDeleteExitBtn.setOnClickListener(this);
                setSendMessageContainer(false, 100);
            }
        }
    }

    /**
     * Handled like an added member: the sender is resolved or built from the event, saved, the
     * list reloaded and the message marked seen.
     */
    private void digestLeftGroupMessage(LeftGroupMessage msgEvent) {
        Log.d(getClass().getName(), "LeftGroupMessage called");
        if (msgEvent != null && mAdapter != null && mChat.chatId.equals(msgEvent.groupId)) {
            mAdapter.setTypingOff();
            final Message m = new Message(msgEvent);
            m.messageChatId = ChatManager.getInstance().getChatIdFromMessage(m);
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

    /**
     * Also attaches the added user when the message names one. An unknown sender is fetched from
     * the network; on error a minimal user made from the event is used, so didGetUserData runs in
     * either case. setSeen runs at once, before the network answer arrives.
     */
    private void digestJoinedGroupMessage(final JoinedGroupMessage msgEvent) {
        Log.d(getClass().getName(), "MainThread JoinedGroupMessage called");
        if (msgEvent != null && mAdapter != null && mChat.chatId.equals(msgEvent.groupId)) {
            mAdapter.setTypingOff();
            final Message m = new Message(msgEvent);
            m.messageChatId = ChatManager.getInstance().getChatIdFromMessage(m);
            User user = userManager.selectUserWithId(m.senderUserId);
            if (!TextUtils.isEmpty(m.userId)) {
                User addedUser = userManager.selectUserWithId(m.userId);
                m.addedUser = addedUser;
            }
            if (user != null) {
                didGetUserData(m, user, msgEvent);
            } else {
                ManagerFactory.getSharedContext().getNetworkCallManager().getUserData(null, m.senderUserId, new JLResponseManagerListener<UserDataResponse>() {
                    @Override
                    public void onResponse(UserDataResponse success) {
                        Log.d(getClass().getName(), "getUserData Response:");
                        didGetUserData(m, success.user, msgEvent);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(getClass().getName(), "getUserData Error Response:" + error.toString());
                        User user = new User();
                        user.userId = m.senderUserId;
                        user.name = msgEvent.senderName;
                        didGetUserData(m, user, msgEvent);
                    }

                    @Override
                    public UserDataResponse parseResponse(String responseString) {
                        return JottContextWrapper.readValue(responseString, UserDataResponse.class);
                    }
                });
            }
            messageManager.setSeen(msgEvent.messageGuid);
        }
    }

    /**
     * Groups accept events carrying this group's id. Direct chats accept only events without a
     * group id from the peer, and only when that peer is not blocked. Matching events stop the
     * typing indicator and reload. The scroll to bottom runs for every event, matched or not.
     */
    private void digestVideoPlaceHolderMessage(VideoPlaceholderMessage msgEvent) {
        if (mChat.type == 1) {
            if (msgEvent != null && mAdapter != null && !TextUtils.isEmpty(msgEvent.groupId) && mChat.chatId.equals(msgEvent.groupId)) {
                mAdapter.setTypingOff();
                mAdapter.refreshData();
            }
        } else {
            if (msgEvent != null && mAdapter != null && TextUtils.isEmpty(msgEvent.groupId) && mChat.chatId.equals(msgEvent.senderUserId) && !userManager.isUserBlocked(msgEvent.senderUserId)) {
                mAdapter.setTypingOff();
                mAdapter.refreshData();
            }
        }
        if (mPresenter != null) {
            mPresenter.scrollMessageToBottom();
        }
    }

    /**
     * Same filter and handling as the video placeholder: a reload for matching events, and a
     * scroll to bottom for every event.
     */
    private void digestImagePlaceHolderMessage(ImagePlaceholderMessage msgEvent) {
        Log.d(getClass().getName(), "(ImagePlaceholderMessage msgEvent) called");

        if (mChat.type == 1) {
            if (msgEvent != null && mAdapter != null && !TextUtils.isEmpty(msgEvent.groupId) && mChat.chatId.equals(msgEvent.groupId)) {
                mAdapter.setTypingOff();
                mAdapter.refreshData();

            }
        } else {
            if (msgEvent != null && mAdapter != null && TextUtils.isEmpty(msgEvent.groupId) && mChat.chatId.equals(msgEvent.senderUserId) && !userManager.isUserBlocked(msgEvent.senderUserId)) {
                mAdapter.setTypingOff();
                mAdapter.refreshData();
            }
        }
        if (mPresenter != null) {
            mPresenter.scrollMessageToBottom();
        }
    }

    /**
     * Same chat filter as the placeholders, but the scroll runs only for matching events. No seen
     * mark or read receipt is sent for videos here.
     */
    private void digestVideoMessage(VideoMessage msgEvent) {
        if (mChat.type == 1) {
            if (msgEvent != null && mAdapter != null && !TextUtils.isEmpty(msgEvent.groupId) && mChat.chatId.equals(msgEvent.groupId)) {
                mAdapter.setTypingOff();
                mAdapter.refreshData();
                if (mPresenter != null) {
                    mPresenter.scrollMessageToBottom();
                }
            }
        } else {
            if (msgEvent != null && mAdapter != null && TextUtils.isEmpty(msgEvent.groupId) && mChat.chatId.equals(msgEvent.senderUserId) && !userManager.isUserBlocked(msgEvent.senderUserId)) {
                mAdapter.setTypingOff();
                mAdapter.refreshData();
                if (mPresenter != null) {
                    mPresenter.scrollMessageToBottom();
                }
            }
        }
    }

    /**
     * Timed messages (expiry > 0) are not marked seen or acknowledged here. A null or non-positive
     * expiry marks the message seen and sends a read receipt, through MQTT in groups and through
     * AirchatUtil with an MQTT fallback in direct chats.
     */
    private void digestImageMessage(ImageMessage msgEvent) {
        if (mChat.type == 1) {
            if (msgEvent != null && mAdapter != null && !TextUtils.isEmpty(msgEvent.groupId) && mChat.chatId.equals(msgEvent.groupId)) {
                mAdapter.setTypingOff();
                mAdapter.refreshData();
                if (mPresenter != null) {
                    mPresenter.scrollMessageToBottom();
                }
                if (msgEvent.expiry == null || msgEvent.expiry <= 0) {
                    messageManager.setSeen(msgEvent.messageGuid);
                    MQTTUtil.notifyRead(msgEvent);
                }
            }
        } else {
            if (msgEvent != null && mAdapter != null && TextUtils.isEmpty(msgEvent.groupId) && mChat.chatId.equals(msgEvent.senderUserId) && !userManager.isUserBlocked(msgEvent.senderUserId)) {
                mAdapter.setTypingOff();
                mAdapter.refreshData();
                if (mPresenter != null) {
                    mPresenter.scrollMessageToBottom();
                }
                if (msgEvent.expiry == null || msgEvent.expiry <= 0) {
                    Log.d(getClass().getName(), "mark mesage seen");
                    messageManager.setSeen(msgEvent.messageGuid);
                    boolean handled = AirchatUtil.notifyRead(msgEvent);
                    if (!handled) {
                        MQTTUtil.notifyRead(msgEvent);
                    }
                }
            }
        }
    }

    /**
     * Same filter and receipt rules as digestImageMessage: only untimed emoji messages are marked
     * seen and acknowledged.
     */
    private void digestEmojiMessage(EmojiMessage msgEvent) {
        Log.d(getClass().getName(), "EmojiMessage called");
        if (mChat.type == 1) {
            if (msgEvent != null && mAdapter != null && !TextUtils.isEmpty(msgEvent.groupId) && mChat.chatId.equals(msgEvent.groupId)) {
                mAdapter.setTypingOff();
                mAdapter.refreshData();
                if (mPresenter != null) {
                    mPresenter.scrollMessageToBottom();
                }
                if (msgEvent.expiry == null || msgEvent.expiry <= 0) {
                    messageManager.setSeen(msgEvent.messageGuid);
                    MQTTUtil.notifyRead(msgEvent);
                }
            }
        } else {
            if (msgEvent != null && mAdapter != null && TextUtils.isEmpty(msgEvent.groupId) && mChat.chatId.equals(msgEvent.senderUserId) && !userManager.isUserBlocked(msgEvent.senderUserId)) {
                Log.d(getClass().getName(), "entered condition 1");
                mAdapter.setTypingOff();
                mAdapter.refreshData();
                if (mPresenter != null) {
                    mPresenter.scrollMessageToBottom();
                }
                if (msgEvent.expiry == null || msgEvent.expiry <= 0) {
                    messageManager.setSeen(msgEvent.messageGuid);
                    boolean handled = AirchatUtil.notifyRead(msgEvent);
                    Log.d(getClass().getName(), "notify airchat:" + handled);
                    if (!handled) {
                        MQTTUtil.notifyRead(msgEvent);
                    }
                }
            }
        }
    }

    /**
     * Each payload action containing "enable chat" hides the bar and restores the message box;
     * "disable chat" shows the bar and fixes the box at 100 dp. With several payloads, the last
     * matching one decides. The message is marked seen, but no read receipt is sent.
     */
    private void digestChatReadyMessage(ChatReadyMessage msgEvent) {
        Log.d(getClass().getName(), "ChatReadyMessage called");
        if (mChat.type == 1) {
            if (msgEvent != null && mAdapter != null && !TextUtils.isEmpty(msgEvent.groupId) && mChat.chatId.equals(msgEvent.groupId)) {
                if (msgEvent.getPayload() != null) {
                    for (ChatReadyPayload payload : msgEvent.getPayload()) {
                        if (payload.action.contains("enable chat")) {
                            mDeleteExit.setVisibility(View.GONE);
                            setSendMessageContainer(true, 100);
                        } else if (payload.action.contains("disable chat")) {
                            mDeleteExit.setVisibility(View.VISIBLE);
                            mDeleteExitBtn.setOnClickListener(this);
                            setSendMessageContainer(false, 100);
                        }
                    }
                }
                mAdapter.setTypingOff();
                mAdapter.refreshData();
                if (mPresenter != null) {
                    mPresenter.scrollMessageToBottom();
                }
                messageManager.setSeen(msgEvent.messageGuid);
            }
        } else {
            if (msgEvent != null && mAdapter != null && TextUtils.isEmpty(msgEvent.groupId) && mChat.chatId.equals(msgEvent.senderUserId) && !userManager.isUserBlocked(msgEvent.senderUserId)) {
                Log.d(getClass().getName(), "entered condition 1");
                mAdapter.setTypingOff();
                mAdapter.refreshData();
                if (mPresenter != null) {
                    mPresenter.scrollMessageToBottom();
                }
                messageManager.setSeen(msgEvent.messageGuid);
                if (msgEvent.getPayload() != null) {
                    for (ChatReadyPayload payload : msgEvent.getPayload()) {
                        if (payload.action.contains("enable chat")) {
                            mDeleteExit.setVisibility(View.GONE);
                            setSendMessageContainer(true, 100);
                        } else if (payload.action.contains("disable chat")) {
                            mDeleteExit.setVisibility(View.VISIBLE);
                            mDeleteExitBtn.setOnClickListener(this);
                            setSendMessageContainer(false, 100);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same filter and receipt rules as digestImageMessage; an untimed location is marked seen and
     * acknowledged.
     */
    private void digestLocationMessage(LocationMessage msgEvent) {
        Log.d(getClass().getName(), "LocationMessage called");
        if (mChat.type == 1) {
            if (msgEvent != null && mAdapter != null && !TextUtils.isEmpty(msgEvent.groupId) && mChat.chatId.equals(msgEvent.groupId)) {
                mAdapter.setTypingOff();
                mAdapter.refreshData();
                if (mPresenter != null) {
                    mPresenter.scrollMessageToBottom();
                }
                if (msgEvent.expiry == null || msgEvent.expiry <= 0) {
                    messageManager.setSeen(msgEvent.messageGuid);
                    MQTTUtil.notifyRead(msgEvent);
                }
            }
        } else {
            if (msgEvent != null && mAdapter != null && TextUtils.isEmpty(msgEvent.groupId) && mChat.chatId.equals(msgEvent.senderUserId) && !userManager.isUserBlocked(msgEvent.senderUserId)) {
                Log.d(getClass().getName(), "entered condition 1");
                mAdapter.setTypingOff();
                mAdapter.refreshData();
                if (mPresenter != null) {
                    mPresenter.scrollMessageToBottom();
                }
                if (msgEvent.expiry == null || msgEvent.expiry <= 0) {
                    messageManager.setSeen(msgEvent.messageGuid);
                    boolean handled = AirchatUtil.notifyRead(msgEvent);
                    Log.d(getClass().getName(), "notify airchat:" + handled);
                    if (!handled) {
                        MQTTUtil.notifyRead(msgEvent);
                    }
                }
            }
        }
    }

    /**
     * Checks only that the sender is this chat's unblocked peer, with no group-id or expiry check.
     * Every matching comment is marked seen and acknowledged.
     */
    private void digestStoryCommentMessage(StoryCommentMessage msgEvent) {
        Log.d(getClass().getName(), "StoryCommentMEssage called");

        if (msgEvent != null && mAdapter != null && mChat.chatId.equals(msgEvent.senderUserId) && !userManager.isUserBlocked(msgEvent.senderUserId)) {

            Log.d(getClass().getName(), "entered condition 1");
            mAdapter.setTypingOff();
            mAdapter.refreshData();
            if (mPresenter != null) {
                mPresenter.scrollMessageToBottom();
            }
            messageManager.setSeen(msgEvent.messageGuid);
            boolean handled = AirchatUtil.notifyRead(msgEvent);
            Log.d(getClass().getName(), "notify airchat:" + handled);
            if (!handled) {
                MQTTUtil.notifyRead(msgEvent);
            }
        }
    }

    /**
     * Receipts trigger only a debounced reload; the event's contents are not read.
     */
    private void digestDeliveredMessage(DeliveredMessage msgEvent) {
        Log.d(getClass().getName(), "DeliveredMessage: called");
        updateUIDataSet(50);
    }

    /**
     * Same 50 ms debounced reload as delivered receipts.
     */
    private void digestSentMessage(SentMessage msgEvent) {
        Log.d(getClass().getName(), "SentMessage: called");
        updateUIDataSet(50);
    }

    /**
     * Read receipts use a longer 200 ms debounce window.
     */
    private void digestReadMessage(ReadMessage msgEvent) {
        Log.d(getClass().getName(), "ReadMessage: called");
        updateUIDataSet(200);
    }

    /**
     * Updates the heart state of the single message named by the event, without a full reload.
     */
    private void digestHeartUpdatedMessage(HeartMessageUpdated msgEvent) {
        Log.d(getClass().getName(), "HeartMessageUpdated: called");
        mAdapter.updateMessageHeart(msgEvent.messageGuid, msgEvent.isHearted);
    }

    /**
     * Each call cancels the pending reload and schedules a new one, so a burst yields a single
     * reload delay ms after the last call. Example: receipts at 0, 20 and 40 ms with delay 50
     * reload once, at 90 ms.
     */
    private void updateUIDataSet(int delay) {
        mAdapterHandler.removeCallbacks(mRefreshDataRunnable);
        mAdapterHandler.postDelayed(mRefreshDataRunnable, delay);
    }

    /**
     * After the usual reload and seen mark, it checks for a non-contact sender to whom the current
     * user has a verification request whose pending action is ADD_CONTACT. In that case the
     * presenter and adapter are told the contact was added.
     */
    private void digestVerifiedMessage(VerifiedMessage msgEvent) {
        Log.d(getClass().getName(), "VerifiedMessage: called");
        if (msgEvent != null && mAdapter != null && mChat.chatId.equals(msgEvent.senderUserId) && !userManager.isUserBlocked(msgEvent.senderUserId)) {
            mAdapter.setTypingOff();
            mAdapter.refreshData();
            if (mPresenter != null) {
                mPresenter.scrollMessageToBottom();
            }
            messageManager.setSeen(msgEvent.messageGuid);
            if (!userManager.isUserAContact(msgEvent.senderUserId) && UserVerificationManager.getInstance().didIRequestUser(msgEvent.senderUserId)) {
                UserVerification uv = UserVerificationManager.getInstance().getMyRequestToUser(msgEvent.senderUserId);
                if (uv.pendingAction == UserVerification.PendingAction.ADD_CONTACT.ordinal()) {
                    if (mPresenter != null) {
                        mPresenter.addedContact(msgEvent.senderUserId, false);
                    }
                    mAdapter.addedUserToMyContacts();
                }
            }
        }
    }

    /**
     * Acts only while touch is not mutual, that is, when either touch flag is missing: it reloads,
     * reports the added contact and marks the message seen.
     */
    private void digestAddedYouMessage(AddedYouMessage msgEvent) {
        Log.d(getClass().getName(), "AddedYouMessage: called");
        if (msgEvent != null && mAdapter != null && mChat.chatId.equals(msgEvent.senderUserId) && !userManager.isUserBlocked(msgEvent.senderUserId)) {
            if (!userTouchManager.didITouchUser(msgEvent.senderUserId) || !userTouchManager.didUserTouchMe(msgEvent.senderUserId)) {
                mAdapter.setTypingOff();
                mAdapter.refreshData();
                if (mPresenter != null) {
                    mPresenter.addedContact(msgEvent.senderUserId, false);
                }
                messageManager.setSeen(msgEvent.messageGuid);
            }
        }
    }

    /**
     * Same group-event handling as an added member: the sender is resolved or built from the
     * event, saved, and the message marked seen.
     */
    private void digestChangeGroupNameMessage(ChangeGroupNameMessage msgEvent) {
        Log.d(getClass().getName(), "(ChangeGroupNameMessage msgEvent) called in chatmessageFragment");
        if (msgEvent != null && mAdapter != null && mChat.chatId.equals(msgEvent.groupId)) {
            mAdapter.setTypingOff();
            final Message m = new Message(msgEvent);
            m.messageChatId = ChatManager.getInstance().getChatIdFromMessage(m);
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

    /**
     * Same group-event handling as an added member, applied to owner changes of this group.
     */
    private void digestChangeGroupOwnerMessage(ChangeGroupOwnerMessage msgEvent) {
        Log.d(getClass().getName(), "(ChangeGroupOwnerMessage msgEvent) called");
        if (msgEvent != null && mAdapter != null && mChat.chatId.equals(msgEvent.groupId)) {
            mAdapter.setTypingOff();
            final Message m = new Message(msgEvent);
            m.messageChatId = ChatManager.getInstance().getChatIdFromMessage(m);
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

    /**
     * Same group-event handling as an added member, applied to cover changes of this group.
     */
    private void digestChangeGroupCoverMessage(ChangeGroupCoverMessage msgEvent) {
        Log.d(getClass().getName(), "(ChangeGroupMessage msgEvent) called");
        if (msgEvent != null && mAdapter != null && mChat.chatId.equals(msgEvent.groupId)) {
            mAdapter.setTypingOff();
            final Message m = new Message(msgEvent);
            m.messageChatId = ChatManager.getInstance().getChatIdFromMessage(m);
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

    /**
     * After the usual group-event handling, and only when a listener is attached, asks the host to
     * update its toolbar (action_code 124 with the group id). It then shows the delete/exit bar
     * and fixes the message box at 100 dp.
     */
    private void digestDeleteGroupMessage(DeleteGroupMessage msgEvent) {
        Log.d(getClass().getName(), "(DeleteGroupMessage msgEvent) called");
        if (msgEvent != null && mAdapter != null && mChat.chatId.equals(msgEvent.groupId)) {
            mAdapter.setTypingOff();
            final Message m = new Message(msgEvent);
            m.messageChatId = ChatManager.getInstance().getChatIdFromMessage(m);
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
            if (mListener != null) {
                Bundle bundle = new Bundle();
                bundle.putInt("fragment_holder", 38);
                bundle.putInt("action_code", 124);
                bundle.putString("update_delete_group_toolbar", msgEvent.groupId);
                mListener.onFragmentInteraction(bundle);
                mDeleteExit.setVisibility(View.VISIBLE);
                mDeleteExitBtn.setOnClickListener(this);
                setSendMessageContainer(false, 100);
            }
        }
    }

    /**
     * For group chats it re-reads the group status and shows or hides the delete/exit bar exactly
     * as initViews does. The event's own fields are not read.
     */
    private void digestUpdateGroupBackgroundEvent(UpdateGroupBackgroundEvent msgEvent) {
        if (mChat.type == 1) {
            String status = GroupManager.getInstance().getGroupStatus(mChat.chatId);
            if (!TextUtil.isEmptyOrNull(status)) {
                mDeleteExit.setVisibility(View.VISIBLE);
                mDeleteExitBtn.setOnClickListener(this);
                manageMessageBoxView(false, 100);
            } else {
                mDeleteExit.setVisibility(View.GONE);
                manageMessageBoxView(true, 100);
            }
        }
    }

    /**
     * Same chat filter as text messages, but stickers are marked seen and acknowledged without any
     * expiry check.
     */
    private void digestStickerImageMessage(StickerImageMessage msgEvent) {
        Log.d(getClass().getName(), "StickerImageMessage called");
        if (mChat.type == 1) {
            if (msgEvent != null && mAdapter != null && !TextUtils.isEmpty(msgEvent.groupId) && mChat.chatId.equals(msgEvent.groupId)) {
                mAdapter.setTypingOff();
                mAdapter.refreshData();
                if (mPresenter != null) {
                    mPresenter.scrollMessageToBottom();
                }
                messageManager.setSeen(msgEvent.messageGuid);
                MQTTUtil.notifyRead(msgEvent);
            }
        } else {
            if (msgEvent != null && mAdapter != null && TextUtils.isEmpty(msgEvent.groupId) && mChat.chatId.equals(msgEvent.senderUserId) && !userManager.isUserBlocked(msgEvent.senderUserId)) {
                mAdapter.setTypingOff();
                mAdapter.refreshData();
                if (mPresenter != null) {
                    mPresenter.scrollMessageToBottom();
                }
                messageManager.setSeen(msgEvent.messageGuid);
                boolean handled = AirchatUtil.notifyRead(msgEvent);
                if (!handled) {
                    MQTTUtil.notifyRead(msgEvent);
                }
            }
        }
    }

    /**
     * Same filter and receipt rules as digestImageMessage: only untimed text is marked seen and
     * acknowledged, through MQTT in groups or AirchatUtil with an MQTT fallback in direct chats.
     */
    private void digestChatMessage(ChatMessage msgEvent) {
        Log.d(getClass().getName(), "digest ChatMessage called");
        if (mChat.type == 1) {
            if (msgEvent != null && mAdapter != null && !TextUtils.isEmpty(msgEvent.groupId) && mChat.chatId.equals(msgEvent.groupId)) {
                mAdapter.setTypingOff();
                mAdapter.refreshData();
                if (mPresenter != null) {
                    mPresenter.scrollMessageToBottom();
                }
                if (msgEvent.expiry == null || msgEvent.expiry <= 0) {
                    messageManager.setSeen(msgEvent.messageGuid);
                    MQTTUtil.notifyRead(msgEvent);
                }
            }
        } else {
            if (msgEvent != null && mAdapter != null && TextUtils.isEmpty(msgEvent.groupId) && mChat.chatId.equals(msgEvent.senderUserId) && !userManager.isUserBlocked(msgEvent.senderUserId)) {
                Log.d(getClass().getName(), "entered condition 1");
                mAdapter.setTypingOff();
                mAdapter.refreshData();
                if (mPresenter != null) {
                    mPresenter.scrollMessageToBottom();
                }
                if (msgEvent.expiry == null || msgEvent.expiry <= 0) {
                    messageManager.setSeen(msgEvent.messageGuid);
                    boolean handled = AirchatUtil.notifyRead(msgEvent);
                    Log.d(getClass().getName(), "notify airchat:" + handled);
                    if (!handled) {
                        MQTTUtil.notifyRead(msgEvent);
                    }
                }
            }
        }
    }

    /**
     * A matching event turns on the typing indicator for its sender, passing 5 to setTypingOn,
     * then reloads and scrolls. Every typing event, matched or not, then sends two host
     * interactions: 113 with mChat.isTyping set to true, then 114 with "typing_dismiss_time" 5 and
     * isTyping set to false.
     */
    private void digestTypingMessage(TypingMessage msgEvent) {
        Log.d(getClass().getName(), "(TypingMessage msgEvent) called");
        if (mChat.type == 1) {
            if (msgEvent != null && !ViewUtil.isEmpty(msgEvent.groupId) && msgEvent.groupId.equals(mChat.chatId) && !TextUtil.isEmptyOrNull(msgEvent.senderUserId)) {
                Log.d(getClass().getName(), "typing...");
                mAdapter.setTypingOn(msgEvent.senderUserId, 5);
                mAdapter.refreshData();
                if (mPresenter != null) {
                    mPresenter.scrollMessageToBottom();
                }
            }
        } else {
            if (msgEvent != null && TextUtils.isEmpty(msgEvent.groupId) && ViewUtil.isEmpty(msgEvent.groupId) && !TextUtil.isEmptyOrNull(msgEvent.senderUserId) && msgEvent.senderUserId.equals(mChat.chatId) && !userManager.isUserBlocked(msgEvent.senderUserId)) {
                Log.d(getClass().getName(), "typing...");
                mAdapter.setTypingOn(msgEvent.senderUserId, 5);
                mAdapter.refreshData();
                if (mPresenter != null) {
                    mPresenter.scrollMessageToBottom();
                }
            }
        }
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 38);
            bundle.putInt("action_code", 113);
            mChat.isTyping = true;
            bundle.putSerializable("chat", mChat);
            mListener.onFragmentInteraction(bundle);
        }
        if (mListener != null) {
            Bundle typingBundle = new Bundle();
            typingBundle.putInt("fragment_holder", 38);
            typingBundle.putInt("action_code", 114);
            typingBundle.putInt("typing_dismiss_time", 5);
            mChat.isTyping = false;
            typingBundle.putSerializable("typing_dismiss_chat", mChat);
            mListener.onFragmentInteraction(typingBundle);
        }
    }

    public MessageListAdapter getmAdapter() {
        return mAdapter;
    }


    /**
     * The Bitmap overload of sendImageMessage reads imagePath, so a new output file path is
     * assigned before the call and cleared after it. That path names the File passed to
     * UploadMediaTask along with the bitmap.
     */
    public void sendImage(Bitmap bm, int timerCount) {
        imagePath = ChatImageUtil.getOutputMediaImageFile().getAbsolutePath();
        Log.d(getClass().getName(), "Chat Message Fragment sendImage with bitmap:" + imagePath);
        sendImageMessage(bm, timerCount);
        imagePath = null;

    }

    public Chat getChat() {
        return mChat;
    }

    /**
     * Entry point for the host. For this group id, compared case-insensitively, it reapplies the
     * status check and shows or hides the delete/exit bar; other ids change nothing.
     */
    public void updateDeleteGroup(String groupId) {
        if (mChat.type == 1) {
            if (mChat.chatId.equalsIgnoreCase(groupId)) {
                String status = GroupManager.getInstance().getGroupStatus(mChat.chatId);
                if (!TextUtil.isEmptyOrNull(status)) {
                    mDeleteExit.setVisibility(View.VISIBLE);
                    mDeleteExitBtn.setOnClickListener(this);
                    setSendMessageContainer(false, 100);
                } else {
                    mDeleteExit.setVisibility(View.GONE);
                    setSendMessageContainer(true, 100);
                }
            }
        }
    }

    /**
     * Profile fetch that does not wait for a result: success saves the data through
     * MiscUtil.saveUserData, and errors are only logged, so the views are not refreshed here.
     */
    private void getUserData(String userId) {
        ManagerFactory.getSharedContext().getNetworkCallManager().getUserData(null, userId, new JLResponseManagerListener<UserDataResponse>() {
            @Override
            public void onResponse(UserDataResponse success) {
                Log.d(getClass().getName(), "getUserData Response:");
                MiscUtil.saveUserData(success);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(getClass().getName(), "getUserData Error Response:" + error.toString());
            }

            @Override
            public UserDataResponse parseResponse(String responseString) {
                return JottContextWrapper.readValue(responseString, UserDataResponse.class);
            }
        });
    }

    private String getGroupTopic() {
        return MQTTUtil.getTopicString(MQTTUtil.Topic.GROUP, mChat.chatId);
    }

    /**
     * Requires mChat.user, since the topic is built from the peer's groupId and userId.
     */
    private String getChatTopic() {
        return MQTTUtil.getTopicString(MQTTUtil.Topic.CHAT, mChat.user.groupId, mChat.user.userId);
    }

    /**
     * For a group the user has left, the text goes to rejoinGroup, which calls this method again
     * after a successful rejoin. Otherwise the message is published, stored and shown, and the
     * chat row is refreshed. A timer above 0 sets the chat's pending text to a generic "sent a
     * message" string instead of the timed text.
     */
    private void sendMessage(String msg) {
        Log.d(getClass().getName(), "send Message-chatId: " + mChat.chatId);
        if (mChat.type == 1) {
            if (mChat.left) {
                rejoinGroup(msg, null, timerCount);
            } else {
                ChatMessage chatMessage = MQTTUtil.sendChatMessage(getGroupTopic(), msg, timerCount, "ignore", mChat.chatId, false, null);
                Message messageFromDB = MessageManager.getInstance().create(chatMessage, true);
                MessageDetailsManager.getInstance().messageSent(mChat, messageFromDB);
                messageFromDB.user = UserPrefs.getInstance().getUser();
                messageFromDB.animate = true;
                Log.d(getClass().getName(), "group mChat message: message groupId" + messageFromDB.groupId + "message senderuserid:" + messageFromDB.senderUserId + "message receiver userId:" + messageFromDB.receiverUserId);
                mAdapter.refreshData();
                // Cleared right after a group send so the next draft can send a typing notice
                // again; the same reset also runs at the end of the method.
                sentTypingMessage = false;
                Chat chat = new Chat(chatMessage);
                if (timerCount > 0) {
                    chat.pendingText = getString(R.string.sent_a_message);
                }
                chat.chatId = messageFromDB.getChatId(UserPrefs.getInstance().getUser().userId);
                insertOrUpdateChat(chat);
                if (mPresenter != null) {
                    mPresenter.scrollMessageToBottom();
                    mPresenter.updateHomeList(chat);
                }
            }
        } else {
            validateUser();
            // AirchatUtil returns null when it did not send the message; MQTT then publishes it on
            // the chat topic. When AirchatUtil did send it, the topic is filled in so the stored
            // message carries one.
            ChatMessage chatMessage = AirchatUtil.sendChatMessage(mChat.user.userId, getChatTopic(), msg, timerCount, mChat.user.pushToken, null, false);
            if (chatMessage != null) {
                chatMessage.topic = getChatTopic();
            } else {
                chatMessage = MQTTUtil.sendChatMessage(getChatTopic(), msg, timerCount, mChat.user.pushToken, null, false, mChat.user.deviceContactId);
            }
            Message messageFromDB = MessageManager.getInstance().create(chatMessage, true);
            messageFromDB.animate = true;
            Log.d(getClass().getName(), "single mChat message: message groupId" + messageFromDB.groupId + "message senderuserid:" + messageFromDB.senderUserId + "message receiver userId:" + messageFromDB.receiverUserId);
            Chat chat = new Chat(chatMessage);
            if (timerCount > 0) {
                chat.pendingText = getString(R.string.sent_a_message);
            }
            chat.chatId = messageFromDB.getChatId(UserPrefs.getInstance().getUser().userId);
            insertOrUpdateChat(chat);
            mAdapter.refreshData();
            if (mPresenter != null) {
                mPresenter.scrollMessageToBottom();
                mPresenter.updateHomeList(chat);
            }
        }
        sentTypingMessage = false;
    }

    /**
     * Rejoins with no continuation, so after success the text, or failing that the image path, is
     * sent.
     */
    private void rejoinGroup(final String textMessage, final String imagePath, final int timerCount) {
        rejoinGroup(textMessage, imagePath, timerCount, null);
    }

    /**
     * On success it clears left and mute, sets the pending text to the "you joined" string,
     * persists the chat, records the join, reloads and announces it over MQTT. It then runs one
     * continuation in priority order: afterJoin, else the text, else the image path. On error only
     * a network-error notice is shown, and the pending content is not sent.
     */
    private void rejoinGroup(final String textMessage, final String imagePath, final int timerCount, final Runnable afterJoin) {
        ManagerFactory.getSharedContext().getNetworkCallManager().rejoinGroup(mChat.chatId, new JLResponseManagerListener<SimpleStatusResponse>() {
            @Override
            public void onResponse(SimpleStatusResponse data) {
                mChat.left = false;
                mChat.muted = 0;
                mChat.pendingText = getActivity().getString(R.string.joined_group_format, getActivity().getString(R.string.you));
                chatManager.updateChat(mChat);
                messageManager.joinedGroup(mChat);
                mAdapter.refreshData();
                MQTTUtil.notifyYouJoinedGroup(mChat.chatId, mChat.relayId);
                if (afterJoin != null) {
                    afterJoin.run();
                } else if (textMessage != null) {
                    sendMessage(textMessage);
                } else if (imagePath != null) {
                    sendImageMessage(imagePath, timerCount);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                showAPIError(MiscUtil.loadString(R.string.msg_network_error));
            }

            @Override
            public SimpleStatusResponse parseResponse(String response) {
                return JottContextWrapper.readValue(response, SimpleStatusResponse.class);
            }
        });
    }

    /**
     * Needs mChat.user. It publishes an image placeholder, stores it with imagePath and the timer,
     * updates the chat row and uploads the file together with the bitmap. The GUID goes into
     * mUploadPictureSentMap so a later showStartUploadImage for the same message does nothing. The
     * tenth UploadMediaTask argument is true on the group path and false on the direct path.
     */
    private void sendImageMessage(Bitmap bm, int timerCount) {
        Log.d(getClass().getName(), "sendImageMessage");
        if (mChat != null && mChat.user != null) {
            Log.d(getClass().getName(), "sendImageMessage:" + mChat.type);
            if (mChat.type == 1) {
                if (mChat.left) {
                    // A group the user has left goes through rejoinGroup with the current
                    // imagePath, so after rejoining it is sent through the path overload without
                    // this bitmap.
                    rejoinGroup(null, imagePath, timerCount);
                } else {
                    ImagePlaceholderMessage imagePlaceholderMessage = MQTTUtil.sendImagePlaceHolderMessage(getGroupTopic(), "", "ignore", mChat.chatId, false, timerCount, null);
                    Message messageFromDB = MessageManager.getInstance().create(imagePlaceholderMessage, imagePath, timerCount);
                    Chat chat = new Chat(imagePlaceholderMessage);
                    chat.chatId = messageFromDB.getChatId(UserPrefs.getInstance().getUser().userId);
                    insertOrUpdateChat(chat);
                    File file = new File(imagePath);
                    new UploadMediaTask(
                            UserPrefs.getInstance().getUserId(),
                            UserPrefs.getInstance().getToken(),
                            "https://api.chatservice.example/v1/",
                            "chat/imageUpload",
                            file,
                            bm,
                            "chat",
                            messageFromDB.messageGuid,
                            messageFromDB.receiverUserId,
                            true,
                            timerCount,
                            false,
                            new UploadListener()).execute();
                    mUploadPictureSentMap.put(messageFromDB.messageGuid, messageFromDB);
                    if (mAdapter != null) {
                        mAdapter.refreshData();
                    }
                    if (mPresenter != null) {
                        mPresenter.scrollMessageToBottom();
                        mPresenter.updateHomeList(chat);
                    }
                }

            } else {
                Log.d(getClass().getName(), "sendImageMessage: start upload");
                validateUser();
                ImagePlaceholderMessage imagePlaceholderMessage = MQTTUtil.sendImagePlaceHolderMessage(getChatTopic(), "", "ignore", null, false, timerCount, mChat.user.deviceContactId);
                Message messageFromDB = MessageManager.getInstance().create(imagePlaceholderMessage, imagePath, timerCount);
                Chat chat = new Chat(imagePlaceholderMessage);
                chat.chatId = messageFromDB.getChatId(UserPrefs.getInstance().getUser().userId);
                insertOrUpdateChat(chat);
                File file = new File(imagePath);
                new UploadMediaTask(
                        UserPrefs.getInstance().getUserId(),
                        UserPrefs.getInstance().getToken(),
                        "https://api.chatservice.example/v1/",
                        "chat/imageUpload",
                        file,
                        bm,
                        "chat",
                        messageFromDB.messageGuid,
                        messageFromDB.receiverUserId,
                        false,
                        timerCount,
                        false,
                        new UploadListener()).execute();
                Log.d(getClass().getName(), "sendImageMessage: start upload:" + messageFromDB.messageGuid);
                mUploadPictureSentMap.put(messageFromDB.messageGuid, messageFromDB);
                if (mAdapter != null) {
                    mAdapter.refreshData();
                }
                if (mPresenter != null) {
                    mPresenter.scrollMessageToBottom();
                    mPresenter.updateHomeList(chat);
                }
            }
        }
    }

    /**
     * Same flow as the Bitmap overload, but the upload task receives a null bitmap. For a group
     * the user has left, the path goes through rejoinGroup, which calls this overload again after
     * success.
     */
    private void sendImageMessage(String imagePath, int timerCount) {
        L.i("sendImageMessage");
        if (mChat != null && mChat.user != null) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;

            if (mChat.type == 1) {
                if (mChat.left) {
                    rejoinGroup(null, imagePath, timerCount);
                } else {
                    ImagePlaceholderMessage imagePlaceholderMessage = MQTTUtil.sendImagePlaceHolderMessage(getGroupTopic(), "", "ignore", mChat.chatId, false, timerCount, null);
                    Message messageFromDB = MessageManager.getInstance().create(imagePlaceholderMessage, imagePath, timerCount);
                    Chat chat = new Chat(imagePlaceholderMessage);
                    chat.chatId = messageFromDB.getChatId(UserPrefs.getInstance().getUser().userId);
                    insertOrUpdateChat(chat);
                    File file = new File(imagePath);
                    new UploadMediaTask(
                            UserPrefs.getInstance().getUserId(),
                            UserPrefs.getInstance().getToken(),
                            "https://api.chatservice.example/v1/",
                            "chat/imageUpload",
                            file,
                            null,
                            "chat",
                            messageFromDB.messageGuid,
                            messageFromDB.receiverUserId,
                            true,
                            timerCount,
                            false,
                            new UploadListener()).execute();
                    mUploadPictureSentMap.put(messageFromDB.messageGuid, messageFromDB);
                    L.i("sendImageMessage-upload Picture");
                    if (mAdapter != null) {
                        mAdapter.refreshData();
                    }
                    if (mPresenter != null) {
                        mPresenter.scrollMessageToBottom();
                        mPresenter.updateHomeList(chat);
                    }
                }
            } else {
                validateUser();
                ImagePlaceholderMessage imagePlaceholderMessage = MQTTUtil.sendImagePlaceHolderMessage(getChatTopic(), "", "ignore", null, false, timerCount, mChat.user.deviceContactId);
                Message messageFromDB = MessageManager.getInstance().create(imagePlaceholderMessage, imagePath, timerCount);
                Chat chat = new Chat(imagePlaceholderMessage);
                chat.chatId = messageFromDB.getChatId(UserPrefs.getInstance().getUser().userId);
                insertOrUpdateChat(chat);
                File file = new File(imagePath);
                new UploadMediaTask(
                        UserPrefs.getInstance().getUserId(),
                        UserPrefs.getInstance().getToken(),
                        "https://api.chatservice.example/v1/",
                        "chat/imageUpload",
                        file,
                        null,
                        "chat",
                        messageFromDB.messageGuid,
                        messageFromDB.receiverUserId,
                        false,
                        timerCount,
                        false,
                        new UploadListener()).execute();
                mUploadPictureSentMap.put(messageFromDB.messageGuid, messageFromDB);
                if (mAdapter != null) {
                    mAdapter.refreshData();
                }
                if (mPresenter != null) {
                    mPresenter.scrollMessageToBottom();
                    mPresenter.updateHomeList(chat);
                }
            }
        }
    }

    /**
     * If insertOrUpdate returns true, the stored row is read back by chatId, and its id is written
     * to both the new chat and mChat; otherwise the new chat takes mChat's id. Example: a first
     * message in a chat whose row is read back with id 42 sets both ids to 42. Every send path
     * ends here, so each sent message plays the sent sound.
     */
    private void insertOrUpdateChat(Chat chat) {
        if (chatManager.insertOrUpdate(chat)) {
            Chat insertedChat = chatManager.getChatById(chat.chatId);
            mChat.id = chat.id = insertedChat.id;
        } else {
            chat.id = mChat.id;
        }
        L.d("New message sent [Chat: %s]", chat);
        chat.user = mChat.user;
        if (chat.type == 1) {
            Log.d(getClass().getName(), "GroupManager.getInstance().addGroup(GroupManager.getInstance().getGroup(mChat.chatId)); called");
            Group group = GroupManager.getInstance().getGroup(chat.chatId);
            if (group == null) {
                // A group missing locally is fetched. On success it is stored with its
                // participants and recentTime set to now; errors are ignored.
                ManagerFactory.getSharedContext().getNetworkCallManager().getGroupData(chat.chatId, new JLResponseManagerListener<Group>() {
                    @Override
                    public void onResponse(Group success) {
                        success.recentTime = TimeUtil.getCurrentGMTTime();
                        GroupManager.getInstance().addGroup(success);
                        GroupParticipantsManager.getInstance().addUsers(success.groupId, success.users);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }

                    @Override
                    public Group parseResponse(String response) {
                        return JottContextWrapper.readValue(response, Group.class);
                    }
                });
            } else {
                // A known group gets recentTime set to now before it is saved again, and the
                // presenter then reorders the group list.
                group.recentTime = TimeUtil.getCurrentGMTTime();
                GroupManager.getInstance().addGroup(group);
            }
            if (mPresenter != null) {
                mPresenter.updateGroupListOrder(chat);
            }
        }
        SoundsUtil.playSentMessageSound(getActivity());
    }

    /**
     * Both outcomes store the user as a contact locally and update the presenter and adapter. Only
     * success also calls MiscUtil.updateUser, and only failure records the add in
     * PendingMessageManager.
     */
    private void addUserToContacts(final String userId) {
        ManagerFactory.getSharedContext().getNetworkCallManager().addContact(userId, new JLResponseManagerListener<SimpleStatusResponse>() {
            @Override
            public void onResponse(SimpleStatusResponse data) {
                userManager.insertOrUpdateContact(mChat.user);
                if (mPresenter != null) {
                    mPresenter.addedContact(userId, false);
                }
                MiscUtil.updateUser(userId);
                mAdapter.addedUserToMyContacts();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                userManager.insertOrUpdateContact(mChat.user);
                if (mPresenter != null) {
                    mPresenter.addedContact(userId, false);
                }
                mAdapter.addedUserToMyContacts();
                PendingMessageManager.getInstance().addContact(userId);
            }

            @Override
            public SimpleStatusResponse parseResponse(String response) {
                return JottContextWrapper.readValue(response, SimpleStatusResponse.class);
            }
        });
    }

    /**
     * Runs before each direct send. A non-contact peer is marked as touched by the current user if
     * not already. A non-contact peer who has touched the current user is added as a contact. A
     * blocked peer is reported to the presenter with blockUser.
     */
    private void validateUser() {
        if (!userManager.isUserAContact(mChat.user.userId) && !userTouchManager.didITouchUser(mChat.user.userId)) {
            userTouchManager.setITouchedUser(mChat.user.userId);
        }

        if (!userManager.isUserAContact(mChat.user.userId) && userTouchManager.didUserTouchMe(mChat.user.userId)) {
            addUserToContacts(mChat.user.userId);
        }

        if (userManager.isUserBlocked(mChat.user.userId)) {
            if (mPresenter != null) {
                mPresenter.blockUser(mChat.user.userId, false);
            }
        }
    }

    /**
     * Online only. Videos over the size limit that are not already compressing go to a new thread
     * that compresses them (on API 18 and above), copies the result to a per-GUID file and uploads
     * it. Smaller videos, or those already compressing, upload directly when not already
     * uploading. Offline, the message is marked CANCEL and a connection-lost notice is shown.
     */
    private void videoUpload(final Message message) {
        if (NetworkUtil.isConnected()) {
            // Videos larger than 20 MB are compressed on a background thread before upload
            if (new File(message.image).length() > CConstants.MAX_VIDEO_SIZE && !mCompressVideoMap.containsKey(message.messageGuid)) {
                // The GUID is recorded before the thread starts, so a second call while it runs
                // takes the else-branch and starts nothing.
                mCompressVideoMap.put(message.messageGuid, message);
                try {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // The thread checks interruption only once, at its start, so an
                            // interrupt from stopVideoUpload skips the work only if it arrives
                            // before that check.
                            if (!Thread.currentThread().isInterrupted()) {
                                // Below API 18 no compression is attempted; the original file is
                                // uploaded as it is.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    try {
                                        String scaledPath;
                                        if (message.messageStatus != Message.Status.COMPRESSED.ordinal()) {
                                            if (!mCompressedVideoMap.containsKey(message.messageGuid)) {
                                                File file = new File(message.image);
                                                // The estimate is whole megabytes divided by 2.2
                                                // seconds. Example: a 50,000,000-byte file becomes
                                                // 48828 KB and then 47 MB after the two long
                                                // divisions, giving about 21.4 s.
                                                // startCompressedVideoProgressBar also sleeps 500 ms
                                                // on this thread before compression begins.
                                                startCompressedVideoProgressBar(message, file.length() / 1024L / 1024L / 2.2);
                                                scaledPath = new VideoResolutionChanger().changeResolution(new File(message.image));
                                                // The output path is cached, so a later run for the
                                                // same GUID reuses it instead of compressing again.
                                                mCompressedVideoMap.put(message.messageGuid, scaledPath);
                                            } else {
                                                scaledPath = mCompressedVideoMap.get(message.messageGuid);
                                            }
                                        } else {
                                            // An already COMPRESSED message asks
                                            // VideoResolutionChanger for the path of its existing
                                            // output rather than compressing again.
                                            scaledPath = new VideoResolutionChanger().getPath(new File(message.image));
                                        }
                                        // The compressed file is copied to a per-GUID video file,
                                        // skipped if that file exists, and the copy is uploaded.
                                        // The twelfth UploadMediaTask argument is true here and
                                        // false on the direct path.
                                        if (!mUploadPictureSentMap.containsKey(message.messageGuid)) {
                                            File scaledFile = new File(scaledPath);
                                            File file = new File(ChatImageUtil.getOutputMediaVideoFileFromId(message.messageGuid).getAbsolutePath());
                                            if (!file.exists()) {
                                                FileUtil.copyDirectory(scaledFile, file);
                                            }
                                            if (!TextUtil.isEmptyOrNull(message.groupId)) {
                                                new UploadMediaTask(
                                                        UserPrefs.getInstance().getUserId(),
                                                        UserPrefs.getInstance().getToken(),
                                                        "https://api.chatservice.example/v1/",
                                                        "chat/videoUpload",
                                                        file,
                                                        BitmapFactory.decodeFile(message.image),
                                                        "vid",
                                                        message.messageGuid,
                                                        message.receiverUserId,
                                                        false,
                                                        message.expiry,
                                                        true,
                                                        new UploadListener()).execute();
                                            } else {
                                                new UploadMediaTask(
                                                        UserPrefs.getInstance().getUserId(),
                                                        UserPrefs.getInstance().getToken(),
                                                        "https://api.chatservice.example/v1/",
                                                        "chat/videoUpload",
                                                        file,
                                                        BitmapFactory.decodeFile(message.image),
                                                        "vid",
                                                        message.messageGuid,
                                                        message.receiverUserId,
                                                        false,
                                                        message.expiry,
                                                        true,
                                                        new UploadListener()).execute();
                                            }
                                            mUploadPictureSentMap.put(message.messageGuid, message);
                                        }
                                        // Removed on success and also in the catch below, so a
                                        // failed attempt can be started again by another call.
                                        mCompressVideoMap.remove(message.messageGuid);
                                    } catch (Throwable throwable) {
                                        throwable.printStackTrace();
                                        mCompressVideoMap.remove(message.messageGuid);
                                    }
                                } else {
                                    mCompressVideoMap.remove(message.messageGuid);
                                    File file = new File(message.image);
                                    if (!TextUtil.isEmptyOrNull(message.groupId)) {
                                        new UploadMediaTask(
                                                UserPrefs.getInstance().getUserId(),
                                                UserPrefs.getInstance().getToken(),
                                                "https://api.chatservice.example/v1/",
                                                "chat/videoUpload",
                                                file,
                                                BitmapFactory.decodeFile(message.image),
                                                "vid",
                                                message.messageGuid,
                                                message.receiverUserId,
                                                false,
                                                message.expiry,
                                                true,
                                                new UploadListener()).execute();
                                    } else {
                                        new UploadMediaTask(
                                                UserPrefs.getInstance().getUserId(),
                                                UserPrefs.getInstance().getToken(),
                                                "https://api.chatservice.example/v1/",
                                                "chat/videoUpload",
                                                file,
                                                BitmapFactory.decodeFile(message.image),
                                                "vid",
                                                message.messageGuid,
                                                message.receiverUserId,
                                                false,
                                                message.expiry,
                                                true,
                                                new UploadListener()).execute();
                                    }
                                }
                            }
                        }
                    };
                    // Stored so stopVideoUpload can interrupt it by GUID.
                    mCompressThreadTable.put(message.messageGuid, new Thread(runnable));
                    mCompressThreadTable.get(message.messageGuid).start();
                } catch (Throwable e1) {
                    e1.printStackTrace();
                    mCompressVideoMap.remove(message.messageGuid);
                }
            } else if (!mUploadPictureSentMap.containsKey(message.messageGuid) && !mCompressVideoMap.containsKey(message.messageGuid)) {
                File file = new File(message.image);
                if (file.exists()) {
                    if (!TextUtil.isEmptyOrNull(message.groupId)) {
                        new UploadMediaTask(
                                UserPrefs.getInstance().getUserId(),
                                UserPrefs.getInstance().getToken(),
                                "https://api.chatservice.example/v1/",
                                "chat/videoUpload",
                                file,
                                BitmapFactory.decodeFile(message.image),
                                "vid",
                                message.messageGuid,
                                message.receiverUserId,
                                true,
                                message.expiry,
                                false,
                                new UploadListener()).execute();
                    } else {
                        new UploadMediaTask(
                                UserPrefs.getInstance().getUserId(),
                                UserPrefs.getInstance().getToken(),
                                "https://api.chatservice.example/v1/",
                                "chat/videoUpload",
                                file,
                                BitmapFactory.decodeFile(message.image),
                                "vid",
                                message.messageGuid,
                                message.receiverUserId,
                                false,
                                message.expiry,
                                false,
                                new UploadListener()).execute();
                    }
                    mUploadPictureSentMap.put(message.messageGuid, message);
                } else {
                    mAdapter.updateMessageStatus(message.messageGuid, Message.Status.CANCEL.ordinal());
                }
            }
        } else {
            // Marks the message CANCEL in the database, shows a connection-lost crouton if the
            // fragment is attached, and reloads so the row shows the cancelled state.
            MessageManager.getInstance().setStatus(message.messageGuid, Message.Status.CANCEL.ordinal());
            if (getActivity() != null) {
                CroutonUtil.showCustomCrouton(getActivity(), null, getString(R.string.connection_lost),
                        null, CroutonUtil.MessageType.CONNECTIVITY_ERROR, null);
            }
            if (mAdapter != null) {
                mAdapter.refreshData();
            }
        }
    }

    // Simulates compression progress (0..250) over the estimated duration in seconds
    private void startCompressedVideoProgressBar(final Message message, final double duration) {
        if (!mCompressProgressMap.containsKey(message.messageGuid) && (message.messageStatus == Message.Status.PENDING.ordinal() ||
                message.messageStatus == Message.Status.COMPRESSING.ordinal())) {
            mCompressProgressMap.put(message.messageGuid, message);
            MessageManager.getInstance().setStatus(message.messageGuid, Message.Status.COMPRESSING.ordinal());
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (!Thread.currentThread().isInterrupted()) {
                        Message msg = MessageManager.getInstance().getMessageByGuid(message.messageGuid);
                        if (msg != null) {
                            // Example with a duration of 20 s: time runs 20000, 19800, … 200,
                            // giving 100 ticks with progress (1 − time / 20000) × 250, that is 0,
                            // 2, 5, … 247. The last tick stays below 250 because the loop stops at
                            // time 200.
                            for (double time = duration * 1000; time > 0; time -= 200) {
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    Log.d(getClass().getName(), "exception:" + e);
                                    e.printStackTrace();
                                }
                                Log.d(getClass().getName(), "progress:" + (int) ((1 - time / (duration * 1000)) * 250));
                                int progress = (int) ((1 - time / (duration * 1000)) * 250);
                                EventBus.getDefault().post(new CompressionUploadEvent(progress, message.messageGuid));
                                ManagerFactory.getSharedContext().getEventBusManager()
                                        .post(new CompressionUploadEvent(progress, message.messageGuid));
                            }
                            // Afterwards the message becomes COMPRESSED only if the copy read
                            // before the loop had status COMPRESSING.
                            if (msg.messageStatus == Message.Status.COMPRESSING.ordinal()) {
                                MessageManager.getInstance().setStatus(message.messageGuid, Message.Status.COMPRESSED.ordinal());
                            }
                        }
                    }
                }
            };
            // At most one progress thread per GUID; a second call while one is tracked starts
            // nothing.
            if (!mCompressUploadThreadTable.containsKey(message.messageGuid)) {
                Thread t = new Thread(runnable);
                Log.d(getClass().getName(), "new Thread message guid:" + message.messageGuid);
                mCompressUploadThreadTable.put(message.messageGuid, t);
                mCompressUploadThreadTable.get(message.messageGuid).start();
            }
        }
    }

    /**
     * Interrupts the compression and progress threads for the GUID, hides its progress views and
     * forgets its compression entry. mUploadPictureSentMap and mCompressedVideoMap keep their
     * entries.
     */
    private void stopVideoUpload(String messageGUID) {
        if (mCompressThreadTable.containsKey(messageGUID)) {
            mCompressThreadTable.get(messageGUID).interrupt();
            mCompressThreadTable.remove(messageGUID);
        }
        if (mCompressUploadThreadTable.containsKey(messageGUID)) {
            mCompressUploadThreadTable.get(messageGUID).interrupt();
            mCompressUploadThreadTable.remove(messageGUID);
        }
        cancelUploadAndCompress(messageGUID);
        mCompressVideoMap.remove(messageGUID);
    }

    /**
     * Finds the visible row through the same cache rebuild used in digestCompressionUploadEvent.
     * On the UI thread it hides the cancel button and progress bar and shows tap-to-view; rows
     * that are not visible are left unchanged.
     */
    private void cancelUploadAndCompress(String messageGUID) {
        if (!TextUtil.isEmptyOrNull(messageGUID)) {
            int max = mLayoutManager.findLastVisibleItemPosition();
            int min = mLayoutManager.findFirstVisibleItemPosition();
            if (max != mLastMax || min != mLastMin || !mCacheView.containsKey(messageGUID)) {
                Log.d(getClass().getName(), "Scrolling did happen, view changes");
                if (mCacheView != null) {
                    mCacheView.clear();
                } else {
                    mCacheView = new HashMap<>();
                }
                for (int i = min; i <= max; i++) {
                    if (mAdapter.getItemAtPosition(i) != null) {
                        if (messageGUID.equals(mAdapter.getItemAtPosition(i).messageGuid)) {
                            mCacheView.put(messageGUID, i);
                        }
                    }
                }
                mLastMax = max;
                mLastMin = min;
            }
            if (mCacheView.containsKey(messageGUID)) {
                final MessageListAdapter.ChatMessageViewHolder viewInRecycle = (MessageListAdapter.ChatMessageViewHolder) messageList.findViewHolderForAdapterPosition(mCacheView.get(messageGUID));
                Log.d(getClass().getName(), "found the message GUID:" + viewInRecycle);
                if (viewInRecycle != null && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            viewInRecycle.uploadCancel.setVisibility(View.GONE);
                            viewInRecycle.uploadProgress.setVisibility(View.GONE);
                            viewInRecycle.tapToView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
    }

    /**
     * A new instance is created for each UploadMediaTask, so mIsMiddleProcess belongs to a single
     * upload.
     */
    private class UploadListener implements UploadMediaTask.UploadMediaListener {

        /**
         * Set after the 0 → 250 animation for progress 50 has run once, so a repeated 50 does not
         * replay it.
         */
        private boolean mIsMiddleProcess = false;

        /**
         * Finds the visible row through mCacheView; rows that are not visible get no update.
         * Progress −1 sets the thumbnail bitmap, puts the bar at 250 when compressed or 0
         * otherwise, and reloads. Any exception, including one for an unknown GUID, leads to
         * cancelUpload, which lets that GUID be uploaded again.
         */
        @Override
        public void updateProgress(int progress, final boolean isCompressed, final Bitmap bitmap, final String messageGuid, final String url) {
            Log.d(getClass().getName(), "updateProgress from upload:" + progress + " msgGUID:" + messageGuid);
            Log.d(getClass().getName(), "updateProgress url:" + url);
            try {
                int max = mLayoutManager.findLastVisibleItemPosition();
                int min = mLayoutManager.findFirstVisibleItemPosition();
                final Message message = MessageManager.getInstance().getMessageByGuid(messageGuid);
                if (max != mLastMax || min != mLastMin || !mCacheView.containsKey(message.messageGuid)) {
                    Log.d(getClass().getName(), "Scrolling did happen, view changes");
                    if (mCacheView != null) {
                        mCacheView.clear();
                    } else {
                        mCacheView = new HashMap<>();
                    }
                    for (int i = min; i <= max; i++) {
                        if (mAdapter.getItemAtPosition(i) != null) {
                            if (message.messageGuid.equals(mAdapter.getItemAtPosition(i).messageGuid)) {
                                mCacheView.put(message.messageGuid, i);
                            }
                        }
                    }
                    mLastMax = max;
                    mLastMin = min;
                }
                if (mCacheView.containsKey(message.messageGuid)) {
                    final MessageListAdapter.ChatMessageViewHolder viewInRecycle = (MessageListAdapter.ChatMessageViewHolder) messageList.findViewHolderForAdapterPosition(mCacheView.get(message.messageGuid));
                    Log.d(getClass().getName(), "found the message GUID:" + viewInRecycle);
                    if (viewInRecycle != null) {
                        if (progress == -1) {
                            if (viewInRecycle.imageMessage != null && bitmap != null) {
                                viewInRecycle.imageMessage.setImageBitmap(bitmap);
                            }
                            Log.d(getClass().getName(), "updateProgress from upload:isCompressed:" + isCompressed);
                            if (isCompressed && viewInRecycle.uploadProgress != null && (getActivity() != null)) {
                                viewInRecycle.uploadProgress.setProgress(250);
                            } else if (!isCompressed && viewInRecycle.uploadProgress != null && (getActivity() != null)) {
                                viewInRecycle.uploadProgress.setProgress(0);
                            }
                            if (mAdapter != null) {
                                mAdapter.refreshData();
                            }
                        } else {

                            // Once the message is DELIVERED, SENT or CANCEL, the row's progress
                            // views are hidden on the UI thread instead of being advanced.
                            if (message.messageStatus == Message.Status.DELIVERED.ordinal() || message.messageStatus == Message.Status.SENT.ordinal() ||
                                    message.messageStatus == Message.Status.CANCEL.ordinal()) {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (viewInRecycle != null) {
                                                viewInRecycle.hideProgress();
                                            }
                                        }
                                    });
                                }
                            } else {
                                // Progress is drawn only when all four progress-related views
                                // exist in this holder.
                                if (viewInRecycle.uploadProgress != null && viewInRecycle.uploadCancel != null && viewInRecycle.compressProgress != null &&
                                        viewInRecycle.tapToView != null) {
                                    if (!FileUtil.isVideoUrl(url)) {
                                        progressSwitch:
                                        switch (progress) {
                                            // Image steps: 0 resets the bar. 50 animates 0 → 250
                                            // in steps of 5 with a 50 ms sleep each, about 2.5 s.
                                            // 100 animates 250 → 500 the same way and then hides
                                            // the progress views. Each step re-reads the message;
                                            // if it was cancelled, the views are hidden and the
                                            // labeled break leaves the switch.
                                            case 0:
                                                Log.d(getClass().getName(), "updateProgress set progress at 0");
                                                viewInRecycle.uploadProgress.setProgress(0);
                                                break;
                                            case 50:
                                                if (!mIsMiddleProcess) {
                                                    Log.d(getClass().getName(), "updateProgress set progress from 0 to 50");
                                                    for (int i = 0; i <= 50; i++) {
                                                        viewInRecycle.uploadProgress.setProgress(i * 5);
                                                        try {
                                                            Thread.sleep(50);
                                                            Message unsentMessage = MessageManager.getInstance().getMessageByGuid(message.messageGuid);
                                                            if (unsentMessage.messageStatus == Message.Status.CANCEL.ordinal()) {
                                                                if (getActivity() != null) {
                                                                    getActivity().runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            viewInRecycle.uploadCancel.setVisibility(View.GONE);
                                                                            viewInRecycle.uploadProgress.setVisibility(View.GONE);
                                                                            viewInRecycle.compressProgress.setVisibility(View.GONE);
                                                                            viewInRecycle.tapToView.setVisibility(View.GONE);
                                                                        }
                                                                    });

                                                                }
                                                                // The labeled break leaves the whole switch, not
                                                                // just the loop, so mIsMiddleProcess stays false
                                                                // after a cancellation.
                                                                break progressSwitch;
                                                            }
                                                        } catch (InterruptedException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                    mIsMiddleProcess = true;
                                                }
                                                break;
                                            case 100:
                                                for (int i = 50; i <= 100; i++) {
                                                    viewInRecycle.uploadProgress.setProgress(i * 5);
                                                    try {
                                                        Thread.sleep(50);
                                                        Message unsentMessage = MessageManager.getInstance().getMessageByGuid(message.messageGuid);
                                                        if (unsentMessage.messageStatus == Message.Status.CANCEL.ordinal()) {
                                                            if (getActivity() != null) {
                                                                getActivity().runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        viewInRecycle.uploadCancel.setVisibility(View.GONE);
                                                                        viewInRecycle.uploadProgress.setVisibility(View.GONE);
                                                                        viewInRecycle.compressProgress.setVisibility(View.GONE);
                                                                        viewInRecycle.tapToView.setVisibility(View.GONE);
                                                                    }
                                                                });

                                                            }
                                                            break progressSwitch;
                                                        }
                                                    } catch (InterruptedException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                if (getActivity() != null) {
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            viewInRecycle.uploadCancel.setVisibility(View.GONE);
                                                            viewInRecycle.uploadProgress.setVisibility(View.GONE);
                                                            viewInRecycle.compressProgress.setVisibility(View.GONE);
                                                        }
                                                    });
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        Log.d(getClass().getName(), "setup video progress");
                                        switch (progress) {
                                            // Video upload finished: unless the message was
                                            // cancelled, the progress views are hidden and
                                            // tap-to-view is shown. A cancelled message hides
                                            // progress but leaves tap-to-view as it was.
                                            case 100:
                                                try {
                                                    Log.d(getClass().getName(), "updateProgress set progress at 0");
                                                    Message unsentMessage = MessageManager.getInstance().getMessageByGuid(message.messageGuid);
                                                    if (unsentMessage.messageStatus == Message.Status.CANCEL.ordinal()) {
                                                        if (getActivity() != null) {
                                                            getActivity().runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    viewInRecycle.uploadCancel.setVisibility(View.GONE);
                                                                    viewInRecycle.uploadProgress.setVisibility(View.GONE);
                                                                    viewInRecycle.compressProgress.setVisibility(View.GONE);

                                                                }
                                                            });
                                                        }
                                                        break;
                                                    }
                                                    if (getActivity() != null) {
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                viewInRecycle.uploadCancel.setVisibility(View.GONE);
                                                                viewInRecycle.uploadProgress.setVisibility(View.GONE);
                                                                viewInRecycle.compressProgress.setVisibility(View.GONE);
                                                                viewInRecycle.tapToView.setVisibility(View.VISIBLE);
                                                            }
                                                        });
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                            default:
                                                // Other video steps become CompressionUploadEvents.
                                                // A COMPRESSED message maps p to p × 2.5 + 250 (40 →
                                                // 350), after the 0–250 compression range; an
                                                // uncompressed one maps p to p × 5 (40 → 200). A
                                                // message still COMPRESSING has its progress thread
                                                // interrupted and is set to COMPRESSED, and no event
                                                // is posted for that step.
                                                Log.d(getClass().getName(), "unsentMessage.messageStatus == Message.Status.COMPRESSED.ordinal() called asyncTask");
                                                if (message.messageStatus == Message.Status.COMPRESSED.ordinal()) {
                                                    EventBus.getDefault().post(new CompressionUploadEvent((int) (progress * 2.5) + 250, message.messageGuid));
                                                    ManagerFactory.getSharedContext().getEventBusManager()
                                                            .post(new CompressionUploadEvent((int) (progress * 2.5) + 250, message.messageGuid));

                                                } else if (message.messageStatus == Message.Status.COMPRESSING.ordinal()) {
                                                    if (mCompressUploadThreadTable.containsKey(message.messageGuid)) {
                                                        mCompressUploadThreadTable.get(message.messageGuid).interrupt();
                                                        mCompressUploadThreadTable.remove(message.messageGuid);
                                                    }
                                                    MessageManager.getInstance().setStatus(message.messageGuid, Message.Status.COMPRESSED.ordinal());
                                                } else {
                                                    EventBus.getDefault().post(new CompressionUploadEvent(progress * 5, message.messageGuid));
                                                    ManagerFactory.getSharedContext().getEventBusManager()
                                                            .post(new CompressionUploadEvent(progress * 5, message.messageGuid));
                                                }
                                                try {
                                                    // After each step, a cancelled message has its
                                                    // progress hidden and tap-to-view shown on the UI
                                                    // thread.
                                                    if (MessageManager.getInstance().getMessageByGuid(message.messageGuid).messageStatus == Message.Status.CANCEL.ordinal()
                                                            && getActivity() != null) {
                                                        getActivity().runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                viewInRecycle.uploadCancel.setVisibility(View.GONE);
                                                                viewInRecycle.uploadProgress.setVisibility(View.GONE);
                                                                viewInRecycle.compressProgress.setVisibility(View.GONE);
                                                                viewInRecycle.tapToView.setVisibility(View.VISIBLE);
                                                            }
                                                        });
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Dropping the GUID from mUploadPictureSentMap lets a later call start this upload
                // again.
                cancelUpload(messageGuid);
            }
        }

        @Override
        public void updateProgress(int progress, String originalPath, boolean isCompressed) {

        }

        @Override
        public void cancelUpload(String id) {
            mUploadPictureSentMap.remove(id);
        }

        @Override
        public boolean shouldContinue(String id) {
            return true;
        }

        @Override
        public void postUpload(String result, final File originalFile, final boolean isCompressed, final int timeCount, final Bitmap bitmap, final String messageGuid, final String url) {
            Log.d(getClass().getName(), "Post upload:" + result);
            final Message message = MessageManager.getInstance().getMessageByGuid(messageGuid);
            Log.d(getClass().getName(), "Post upload message:" + message);
            try {
                // A null result is parsed as an empty object, which leaves pictureUrl empty. The
                // server's "filename" is preferred, with "id" as the fallback.
                JSONObject jObj = new JSONObject(result == null ? "{}" : result);
                String pictureUrl = jObj.optString("filename");
                if (TextUtil.isEmptyOrNull(pictureUrl)) {
                    pictureUrl = jObj.optString("id");
                }
                Log.d(getClass().getName(), "upload file:" + pictureUrl + "mChat.type:" + mChat.type);
                if (mChat.type == 1) {
                    if (result != null) {
                        // The GUID is recorded again so no retry path starts a second upload of a
                        // message that already has a result.
                        mUploadPictureSentMap.put(message.messageGuid, message);
                        // A message cancelled during the upload is not published, but it stays
                        // recorded as uploaded.
                        if (message.messageStatus != Message.Status.CANCEL.ordinal()) {
                            if (!FileUtil.isVideoUrl(url)) {
                                // Image dimensions come from the returned bitmap or, when there is
                                // none, from decoding only the file's bounds. The message is
                                // marked seen after publishing.
                                if (bitmap == null) {
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inJustDecodeBounds = true;
                                    BitmapFactory.decodeFile(originalFile.getAbsolutePath(), options);
                                    MQTTUtil.sendTimedImageMessage(getGroupTopic(), message.messageGuid, pictureUrl, options.outWidth, options.outHeight,
                                            timeCount, "ignore", mChat.chatId, false, null);
                                    MessageManager.getInstance().setSeen(message.messageGuid);
                                } else {
                                    MQTTUtil.sendTimedImageMessage(getGroupTopic(), message.messageGuid, pictureUrl, bitmap.getWidth(), bitmap.getHeight(),
                                            timeCount, "ignore", mChat.chatId, false, null);
                                    MessageManager.getInstance().setSeen(message.messageGuid);
                                }
                            } else {
                                MQTTUtil.sendTimedVideoMessage(getGroupTopic(), message.messageGuid, pictureUrl, -1, -1,
                                        timeCount, "ignore", mChat.chatId, false, null);
                                MessageManager.getInstance().setSeen(message.messageGuid);
                                // A compressed upload's temporary file is deleted, and its cached
                                // path is forgotten so a future run does not point at a missing
                                // file.
                                if (isCompressed) {
                                    originalFile.delete();
                                    mCompressedVideoMap.remove(message.messageGuid);
                                }
                            }
                        }
                        if (mPresenter != null) {
                            mPresenter.scrollMessageToBottom();
                        }
                    } else {
                        // With no result, a PendingMessage records the GUID, file path, receiver,
                        // topic and timer; type 7 is used in the image branch and 18 in the video
                        // branch.
                        PendingMessage pendingMessage;
                        if (!FileUtil.isVideoUrl(url)) {
                            pendingMessage = new PendingMessage(7, message.messageGuid,
                                    originalFile.getAbsolutePath(), message.receiverUserId, getGroupTopic(), timeCount, "ignore");
                        } else {
                            pendingMessage = new PendingMessage(18, message.messageGuid,
                                    originalFile.getAbsolutePath(), message.receiverUserId, getGroupTopic(), timeCount, "ignore");
                        }
                        PendingMessageManager.getInstance().create(pendingMessage);
                    }
                } else {
                    if (result != null) {
                        mUploadPictureSentMap.put(message.messageGuid, message);
                        if (message.messageStatus != Message.Status.CANCEL.ordinal()) {
                            if (!FileUtil.isVideoUrl(url)) {
                                if (bitmap == null) {
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inJustDecodeBounds = true;
                                    BitmapFactory.decodeFile(originalFile.getAbsolutePath(), options);
                                    MQTTUtil.sendTimedImageMessage(getChatTopic(), message.messageGuid, pictureUrl, options.outWidth, options.outHeight,
                                            timeCount, mChat.user.pushToken, null, false, mChat.user.deviceContactId);
                                    MessageManager.getInstance().setSeen(message.messageGuid);
                                } else {
                                    MQTTUtil.sendTimedImageMessage(getChatTopic(), message.messageGuid, pictureUrl, bitmap.getWidth(), bitmap.getHeight(),
                                            timeCount, mChat.user.pushToken, null, false, mChat.user.deviceContactId);
                                    MessageManager.getInstance().setSeen(message.messageGuid);
                                }
                            } else {
                                // Reads the video's width and height from the uploaded file's
                                // metadata before publishing the video message.
                                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                Log.d(getClass().getName(), "file path:" + originalFile.getAbsolutePath());
                                retriever.setDataSource(originalFile.getAbsolutePath());
                                int mWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                                int mHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                                MQTTUtil.sendTimedVideoMessage(getChatTopic(), message.messageGuid, pictureUrl, -1, -1,
                                        timeCount, mChat.user.pushToken, null, false, mChat.user.deviceContactId);
                                MessageManager.getInstance().setSeen(message.messageGuid);
                                if (isCompressed) {
                                    originalFile.delete();
                                    mCompressedVideoMap.remove(message.messageGuid);
                                }
                            }
                        }
                        if (mPresenter != null) {
                            mPresenter.scrollMessageToBottom();
                        }
                    } else {
                        PendingMessage pendingMessage;
                        if (!FileUtil.isVideoUrl(url)) {
                            pendingMessage = new PendingMessage(7, message.messageGuid,
                                    originalFile.getAbsolutePath(), message.receiverUserId, getChatTopic(), timeCount, mChat.user.pushToken);
                        } else {
                            pendingMessage = new PendingMessage(18, message.messageGuid,
                                    originalFile.getAbsolutePath(), message.receiverUserId, getChatTopic(), timeCount, mChat.user.pushToken);
                        }
                        pendingMessageManager.create(pendingMessage);
                    }
                }
            } catch (final Exception e) {
                e.printStackTrace();
                if (message != null) {
                    MessageManager.getInstance().setStatus(message.messageGuid, Message.Status.CANCEL.ordinal());
                    if (mAdapter != null) {
                        mAdapter.updateMessageStatus(message.messageGuid, Message.Status.CANCEL.ordinal());
                    }
                }
            }
        }

        @Override
        public void postUpload(String result, final File originalFile, final boolean isCompressed, final String mediaId, final String originalPath) {

        }
    }

    /**
     * Walks back from the newest row, skipping type 18 and timed messages, to find the latest
     * message that can take a read receipt. It sends one only if that message is not READ, is not
     * the current user's own, and is not an ignored type. Example: with 3 rows where the last two
     * are skipped, positions 2 and 1 are passed over and position 0 is checked; if it is skipped
     * too, counter reaches 4 > 3 and nothing is sent.
     */
    private void notifyRead() {
        L.d("notifyRead() ");
        if (mAdapter != null && mAdapter.getItemCount() > 0) {

            mAdapter.notifyDataSetChanged();
            int counter = 1;
            Message m = null;
            // Walk back from the newest message, skipping read receipts and timed messages
            do {
                // Stops with no candidate once every row has been examined.
                if (counter > mAdapter.getItemCount()) {
                    m = null;
                    break;
                }
                m = mAdapter.getItemAtPosition(mAdapter.getItemCount() - (counter++));
                Log.d(getClass().getName(), "message that can be send notify:" + m.type + " expiry:" + m.expiry + " is Read:" + (!(Message.Status.READ == Message.Status.values()[m.messageStatus])));
            } while (m.type == 18 || m.expiry > 0);
            if (m != null) {
                if (messageManager != null && !(Message.Status.READ == Message.Status.values()[m.messageStatus])) {
                    if (!m.isMine(UserPrefs.getInstance().getUser().userId) && !shouldIgnoreMessageType(m)) {
                        if (mChat.type == 1) {
                            // In groups the receipt goes to the sender's own chat topic and
                            // carries the group id.
                            MQTTUtil.notifyRead(MQTTUtil.getChatTopicString(m.senderUserId), mChat.chatId, m.messageGuid, m.messageId);

                        } else {
                            // Direct chats try AirchatUtil first and use MQTT on the chat topic
                            // when it reports the receipt was not handled.
                            boolean handled = AirchatUtil.notifyRead(mChat.user.userId, null, m.messageGuid, m.messageId);
                            if (!handled) {
                                MQTTUtil.notifyRead(getChatTopic(), null, m.messageGuid, m.messageId);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Types 18 and 6 get no read receipt; a null message is never ignored.
     */
    private boolean shouldIgnoreMessageType(Message message) {
        if (message != null) {
            if (message.type == 18 || message.type == 6) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the host under action_code 150 to refresh unread counts; nothing happens without a
     * listener.
     */
    private void updateUnreadCount() {
        if (mListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragment_holder", 38);
            bundle.putInt("action_code", 150);
            mListener.onFragmentInteraction(bundle);
        }
    }

    /**
     * Attaches the sender to the display message, upserts that user through UserManager, reloads
     * the list and scrolls to the bottom. The event parameter is not read.
     */
    private void didGetUserData(Message message, User user, AbstractGroupMessage msgEvent) {
        message.user = user;
        List<User> users = new ArrayList<>();
        users.add(user);
        UserManager.getInstance().insertOrUpdate(users);
        mAdapter.refreshData();
        if (mPresenter != null) {
            mPresenter.scrollMessageToBottom();
        }

    }

    /**
     * Same height rule as manageMessageBoxView; the event handlers and updateDeleteGroup use this
     * copy.
     */
    private void setSendMessageContainer(boolean show, int height) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSendMessageContainer.getLayoutParams();
        if (show) {
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        } else {
            params.height = (int) TextUtil.dpToPixel(height, getActivity());
        }
        mSendMessageContainer.setLayoutParams(params);
    }

    /**
     * Loads the message by GUID, sets its status on that object and hands it to adapter.update; an
     * unknown GUID is ignored.
     */
    private void updateMessageStatus(String guid, int newStatus) {
        Message m = MessageManager.getInstance().getMessageByGuid(guid);
        if (m != null) {
            m.messageStatus = newStatus;
            mAdapter.update(m);
        }
    }

    /**
     * For a group the user has left, it rejoins and then calls itself again with the same file and
     * timer. Direct chats run validateUser first, and then the placeholder is published on the
     * chat topic with the peer's device contact id.
     */
    private void modifyVideo(final String originalFilePath, final int timerCount) {
        if (mChat.type == 1) {
            if (mChat.left) {
                rejoinGroup(null, null, timerCount, new Runnable() {
                    @Override
                    public void run() {
                        modifyVideo(originalFilePath, timerCount);
                    }
                });
            } else {
                sendVideoPlaceHolderMessage(originalFilePath, getGroupTopic(), mChat.chatId, timerCount, null);
            }
        } else {
            validateUser();
            sendVideoPlaceHolderMessage(originalFilePath, getChatTopic(), null, timerCount, mChat.user.deviceContactId);
        }
    }

    /**
     * Publishes a video placeholder on the given topic, where id is the group id or null and dcid
     * is the device contact id for direct chats. It stores the message with the local video path
     * and timer, reloads, updates the chat row and returns the stored message.
     */
    private Message sendVideoPlaceHolderMessage(String videoPath, String topic, String id, int timerCount, String dcid) {
        VideoPlaceholderMessage videoPlaceholderMessage = MQTTUtil.sendVideoPlaceHolderMessage(topic, "", "ignore", id, false, timerCount, dcid);
        final Message messageFromDB = MessageManager.getInstance().create(videoPlaceholderMessage, videoPath, timerCount);
        mAdapter.refreshData();
        Chat chat = new Chat(videoPlaceholderMessage);
        chat.chatId = messageFromDB.getChatId(UserPrefs.getInstance().getUser().userId);
        insertOrUpdateChat(chat);
        if (mPresenter != null) {
            mPresenter.scrollMessageToBottom();
            mPresenter.updateHomeList(chat);
        }
        return messageFromDB;
    }

}
