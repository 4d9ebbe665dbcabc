/*
 * Binds each row of a group chat's message cursor to a list item view, choosing the layout from
 * the message type and from whether the current user sent it. The constructor loads the chat's
 * message query into the swipe cursor adapter. newView inflates a layout and caches its child
 * views in a ViewHolder, and bindView hands the row's Message to fill, which sets text, avatar,
 * images, hearts, countdowns and click handlers. Timed messages share timerMap: a tap starts a
 * thread that lowers the message's remaining seconds once a second on the UI thread and refreshes
 * the list. Remote videos are downloaded by SaveVideoAsyncTask, and unknown users are fetched from
 * the network before the data is requeried.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.activity.NewChatActivity;
import com.pelvonix.android.jottmessenger.adapter.base.SwipeCursorAdapter;
import com.pelvonix.android.jottmessenger.adapter.viewholders.SwipeHolder;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.MessageDetailsManager;
import com.pelvonix.android.jottmessenger.db.MessageManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.model.Chat;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.model.MessageDetail;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.response.UserDataResponse;
import com.pelvonix.android.jottmessenger.util.ChatImageUtil;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.FileUtil;
import com.pelvonix.android.jottmessenger.util.GlideCallback;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.pelvonix.android.jottmessenger.view.BlurrableImageView;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.droidparts.util.L;

/**
 * Rows are read from the cursor into Message objects by the inherited entityManager, which the
 * super constructor receives as the MessageManager instance; bindView therefore gets a ready
 * Message instead of a raw cursor.
 */
public class GroupMessageListAdapter2 extends SwipeCursorAdapter<Message> {

    private static final String TAG = GroupMessageListAdapter.class.getSimpleName();
    /**
     * View type ids must stay in the range 0 to TYPE_MAX_COUNT - 1, because the list uses them as
     * indices when it recycles views of the same type.
     */
    private static final int TYPE_OWN_TEXT = 0;
    private static final int TYPE_OTHERS_TEXT = 1;
    private static final int TYPE_OWN_PHOTO = 2;
    private static final int TYPE_OTHERS_PHOTO = 3;
    private static final int TYPE_CREATED_GROUP = 4;
    private static final int TYPE_YOU_JOINED_GROUP = 5;
    private static final int TYPE_YOU_ADDED_TO_GROUP = 6;
    private static final int TYPE_OTHERS_ADDED_TO_GROUP = 7;
    private static final int TYPE_YOU_LEFT_GROUP = 8;
    private static final int TYPE_OTHERS_LEFT_GROUP = 9;

    /**
     * Returned by getViewTypeCount, so it must stay greater than the largest type constant, which
     * is 9.
     */
    private static final int TYPE_MAX_COUNT = 10;

    /**
     * Indexed directly by message.messageStatus in fill, so a status must be 0 to 3; any other
     * value throws ArrayIndexOutOfBoundsException when the row is bound.
     */
    public static int[] MESSAGE_STATUS_IMAGES = { R.drawable.ic_msg_sent,
            R.drawable.ic_msg_delivered, R.drawable.ic_msg_received,
            R.drawable.ic_msg_pending };

    /**
     * Maps a messageGuid to the seconds left on its countdown. registerMessageToTimer adds an
     * entry and its thread lowers it to 0; fill and getTimerCount read it. The map lives only as
     * long as this adapter, so a new adapter starts with no countdowns.
     */
    private HashMap<String, Integer> timerMap = new HashMap<>();

    /**
     * Display width in pixels for image messages: 40% of the device width, also the base from
     * which each image's height is scaled.
     */
    private float chatImageWidth;
    private Listener listener;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the adapter;
     * fill uses it to delay the "message sent" text by one second.
     */
    private Handler timerHandler;
    private Chat chat;
    private Activity activity;
    private Dialog progressDialog;
    private LayoutInflater mInflater = null;

    /**
     * The activity is used for inflating, image loading and running countdown ticks on its UI
     * thread, and fill casts it to NewChatActivity when the status icon is tapped.
     */
    public GroupMessageListAdapter2(Activity activity, Chat chat, Listener listener) {
        super(MessageManager.getInstance());
        this.activity = activity;
        this.chat = chat;
        this.mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.progressDialog = DialogUtil.getProgressDialog(activity);
        this.chatImageWidth = ViewUtil.getDeviceWidth() * 0.40f;
        this.timerHandler = new Handler();
        this.listener = listener;
        // Done last so that every field is set before the base adapter can bind any row from the
        // new content.
        setContent(MessageManager.getInstance().getChatMessageListSelect(chat));
    }

    @Override
    public int getItemViewType(int position) {
        int type;

        // The cast relies on getItem returning the cursor moved to this row; the type is then
        // worked out from that row's Message.
        Cursor cursor = (Cursor) getItem(position);
        type = getItemViewType(cursor);
        return type;
    }

    private int getItemViewType(Cursor cursor) {
        int type;
        // Reads a full Message from the current row on every call, so each type lookup costs one
        // row read.
        Message message = entityManager.readRow(cursor);
        // For example, a type 6 message sent by the current user gives TYPE_OWN_PHOTO (2), a type
        // 12 message gives TYPE_YOU_LEFT_GROUP whoever sent it, and a type not listed, such as 3,
        // falls to the default and is laid out like a text message.
        switch (message.type) {
            // text
            case 0:
                if (message.isMine(UserPrefs.getInstance().getUser().userId)) {
                    type = TYPE_OWN_TEXT;
                } else {
                    type = TYPE_OTHERS_TEXT;
                }
                break;
            // group created
            case 10:
                type = TYPE_CREATED_GROUP;
                break;
            // image, video and sticker messages
            case 6:
            case 7:
            case 17:
            case 18:
            case 19:
                type = message.isMine(UserPrefs.getInstance().getUser().userId)
                        ? TYPE_OWN_PHOTO : TYPE_OTHERS_PHOTO;
                break;
            // users added to or left the group
            case 11:
            case 12:
                // Types 11 and 12 share the joined-or-left layout; fill then chooses the wording,
                // since both the sender and the affected user can differ.
                type = TYPE_YOU_LEFT_GROUP;
                break;
            default:
                if (message.isMine(UserPrefs.getInstance().getUser().userId)) {
                    type = TYPE_OWN_TEXT;
                } else {
                    type = TYPE_OTHERS_TEXT;
                }
                break;
        }

        return type;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    /**
     * Looks up every possible child view; any view missing from the inflated layout leaves its
     * holder field null, which is why fill checks several of them for null before use.
     */
    public void initView(View convertView, ViewHolder holder) {
        super.initView(convertView, holder);

        holder.userImage = (CircleImageView) convertView
                .findViewById(R.id.single_user_image);
        holder.textMessage = (TextView) convertView.findViewById(R.id.text_msg);
        holder.imageMessage = (BlurrableImageView) convertView
                .findViewById(R.id.image_msg);
        holder.heartBtn = (ImageButton) convertView.findViewById(R.id.btn_heart);
        holder.heartCount = (TextView) convertView.findViewById(R.id.heart_count);
        // Starts the count visible on a newly inflated view; fill may later hide it while a
        // countdown runs.
        if (holder.heartCount != null) {
            holder.heartCount.setVisibility(View.VISIBLE);
        }
        holder.msgStatus = (ImageView) convertView.findViewById(R.id.image_msg_status);
        holder.timestamp = (TextView) convertView.findViewById(R.id.text_timestamp);
        holder.deleteText = (TextView) convertView.findViewById(R.id.text_delete);

        holder.timerIcon = (Button) convertView.findViewById(R.id.btn_timer);
        holder.timerCount = (TextView) convertView.findViewById(R.id.text_timer_count);

        holder.progress = (ProgressBar) convertView.findViewById(R.id.progress_bar);
    }

    /**
     * Inflates with attachToRoot false so the list, not the inflater, attaches the row. Joined and
     * left share one layout, and any type without its own case, such as 6, 7 or 9, gets the
     * own-text layout.
     */
    private View getConvertView(ViewGroup parent, int type) {
        View convertView;
        switch (type) {
            case TYPE_OWN_TEXT:
                convertView = mInflater.inflate(R.layout.view_own_text_msg, parent, false);
                break;
            case TYPE_OTHERS_TEXT:
                convertView = mInflater.inflate(R.layout.view_others_text_msg, parent, false);
                break;
            case TYPE_OWN_PHOTO:
                convertView = mInflater.inflate(R.layout.view_own_image_msg, parent, false);
                break;
            case TYPE_OTHERS_PHOTO:
                convertView = mInflater.inflate(R.layout.view_others_image_msg, parent, false);
                break;
            case TYPE_CREATED_GROUP:
                convertView = mInflater.inflate(R.layout.view_created_group, parent, false);
                break;
            case TYPE_YOU_JOINED_GROUP:
                convertView = mInflater.inflate(R.layout.view_joined_or_left_group, parent, false);
                break;
            case TYPE_YOU_LEFT_GROUP:
                convertView = mInflater.inflate(R.layout.view_joined_or_left_group, parent, false);
                break;
            default:
                convertView = mInflater.inflate(R.layout.view_own_text_msg, parent, false);
                break;
        }
        return convertView;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        int type = getItemViewType(cursor);

        ViewHolder holder = new ViewHolder();
        View view = getConvertView(parent, type);
        initView(view, holder);
        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(Context context, View view, final Message message) {
        fill((ViewHolder) view.getTag(), message);
    }

    /**
     * Rows are recycled, so fill resets text, style, visibility and listeners for each case it
     * handles. It resolves the sender first, then the body text, then image and video content, and
     * finally the timestamp, delete and heart controls.
     */
    public void fill(final ViewHolder viewHolder, final Message message) {
        // set message body
        if (viewHolder.textMessage != null) {
            viewHolder.textMessage.setText("");
        }
        // A null list from the details manager counts as zero hearts.
        ArrayList<MessageDetail> hearted = MessageDetailsManager.getInstance().getHearted(message.messageGuid);
        int heartedCount = hearted == null ? 0 : hearted.size();

        if (viewHolder.msgStatus != null && message != null) {
            // Any heart at all replaces the delivery status icon with the active heart; otherwise
            // the icon is picked by status index.
            viewHolder.msgStatus.setImageResource(heartedCount > 0 ? R.drawable.btn_heart_active :
                    MESSAGE_STATUS_IMAGES[message.messageStatus]);

            viewHolder.msgStatus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Timed messages can only be selected once they are seen; the cast requires
                    // the host activity to be a NewChatActivity.
                    if (message.expiry <= 0 || message.seen) {
                        ((NewChatActivity) activity).didSelectMessage(message);
                    }
                }
            });
        }

        if (viewHolder.timerIcon != null) {
            TextUtil.setJottIconFont(viewHolder.timerIcon);
        }

        if (viewHolder.heartCount != null) {
            L.i(heartedCount + " hearts!");
            viewHolder.heartCount.setText(heartedCount > 0 ? String.valueOf(heartedCount) : "");
        }

        // If the sender is not stored locally, a request is sent; its response stores the user and
        // requeries, so a later bind finds it. Until then message.user stays as read from the row,
        // and the avatar and text steps below need it to be non-null.
        if (UserManager.getInstance().selectUserWithId(message.senderUserId) == null) {
            getUserData(message);
        } else {
            message.user = UserManager.getInstance().selectUserWithId(message.senderUserId);
        }

        // For type 11 the userId field names the other user involved, who is looked up locally as
        // addedUser.
        if (message.type == 11 && !ViewUtil.isEmpty(message.userId)) {
            message.addedUser = UserManager.getInstance().selectUserWithId(message.userId);
        }

        // A type 11 row shows the added user's avatar instead of the sender's. When that user or
        // their image URL is unknown, the avatar is cleared, its click is removed, and the user is
        // fetched; the requery after the response binds the row again.
        if (viewHolder.userImage != null && message.user != null && message.user.profileImageUrl != null) {
            if (message.type == 11 && !ViewUtil.isEmpty(message.userId)) {
                if (message.addedUser != null && !ViewUtil.isEmpty(message.addedUser.profileImageUrl)) {
                    ManagerFactory.getSharedContext().getImageLoaderManager().loadThumbNailImage(activity, message.addedUser.profileImageUrl, viewHolder.userImage);
                    viewHolder.userImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.didClickProfileImage(message.addedUser);
                        }
                    });
                } else {
                    viewHolder.userImage.setImageBitmap(null);
                    viewHolder.userImage.setOnClickListener(null);
                    getAddedUserData(message);
                }
            } else {
                if (!ViewUtil.isEmpty(message.user.profileImageUrl)) {
                    ManagerFactory.getSharedContext().getImageLoaderManager().loadThumbNailImage(activity, message.user.profileImageUrl, viewHolder.userImage);
                    viewHolder.userImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.didClickProfileImage(message.user);
                        }
                    });
                }
            }
        }

        // Every text branch starts from the normal style and the raw body, then overrides them for
        // system and timed messages.
        if (viewHolder.textMessage != null && message.user != null) {
            ViewUtil.setNormalStyle(getContext(), viewHolder.textMessage);
            viewHolder.textMessage.setText(message.text);

            if (message.type == 10) {
                ViewUtil.setNormalLightGreyStyle(getContext(), viewHolder.textMessage);
                if (message.senderUserId.equals(UserPrefs.getInstance().getUser().userId)) {
                    viewHolder.textMessage.setText(message.text);
                } else {
                    viewHolder.textMessage.setText(message.text);
                }
            } else if (message.type == 11) {
                ViewUtil.setNormalLightGreyStyle(getContext(), viewHolder.textMessage);
                String text = message.text;
                if (!message.senderUserId.equals(UserPrefs.getInstance().getUser().userId)) {
                    // For example, a body "You added B" sent by a user named "A" is shown as "A
                    // added B". Only the first "You" is replaced, and quoting makes the pattern
                    // and any $ or backslash in the name literal.
                    text = text.replaceFirst(Pattern.quote("You"), Matcher.quoteReplacement(message.user.name));
                    viewHolder.textMessage.setText(text);
                }
            } else if (message.type == 12) {
                ViewUtil.setNormalLightGreyStyle(getContext(), viewHolder.textMessage);
                if (message.senderUserId.equals(UserPrefs.getInstance().getUser().userId)) {
                    // A type 12 body is replaced by a string resource, with the sender's name put
                    // into the format for others.
                    viewHolder.textMessage.setText(getContext().getString(R.string.you_left_the_group));
                } else {
                    viewHolder.textMessage.setText(getContext().getString(R.string.left_group_format, message.user.name));
                }
            } else if (message.type == 0 && message.expiry > 0) {
                // Own timed text never shows the body again: it becomes "message sent", after one
                // second when the animate flag is set and at once otherwise.
                if (message.isMine(UserPrefs.getInstance().getUser().userId)) {
                    if (message.animate) {
                        timerHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                viewHolder.textMessage.setVisibility(View.INVISIBLE);
                                viewHolder.textMessage.setVisibility(View.VISIBLE);
                                ViewUtil.setItalicStyle(getContext(), viewHolder.textMessage);
                                viewHolder.textMessage.setText(getContext().getString(R.string.message_sent));
                            }
                        }, 1000);
                        // Cleared as soon as the delayed change is posted, so later binds of the
                        // same Message skip the delay.
                        message.animate = false;
                    } else {
                        ViewUtil.setItalicStyle(getContext(), viewHolder.textMessage);
                        viewHolder.textMessage.setText(getContext().getString(R.string.message_sent));
                    }


                } else if (!message.seen && !timerMap.containsKey(message.messageGuid)) {
                    // A received timed text that is unseen and has no countdown yet shows a tap
                    // prompt with the full expiry in seconds and hides the hearts. This branch
                    // needs the timer and heart views to exist in the layout.
                    ViewUtil.setItalicStyle(getContext(), viewHolder.textMessage);
                    viewHolder.textMessage.setText(getContext().getString(R.string.new_message_tap_to_view));

                    viewHolder.timerIcon.setVisibility(View.VISIBLE);
                    viewHolder.timerCount.setVisibility(View.VISIBLE);
                    viewHolder.timerCount.setText(String.valueOf(message.expiry));

                    viewHolder.heartBtn.setVisibility(View.GONE);
                    viewHolder.heartCount.setVisibility(View.GONE);

                    viewHolder.textMessage.setEnabled(true);
                    // The tap reveals the body, marks the message seen, tells the listener and
                    // starts the countdown. Disabling the view first keeps a second tap from
                    // registering the message again.
                    viewHolder.textMessage.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            viewHolder.textMessage.setEnabled(false);
                            ViewUtil.setNormalStyle(getContext(), viewHolder.textMessage);
                            viewHolder.textMessage.setText(message.text);
                            message.seen = true;
                            listener.didClickTimedMessage(message);
                            registerMessageToTimer(message);
                        }
                    });


                } else if (timerMap.containsKey(message.messageGuid) &&
                        timerMap.get(message.messageGuid) > 0) {

                    // A countdown is running: the body stays visible (set above) and the count
                    // shows the seconds left in timerMap. Each tick refreshes the list, so the row
                    // is rebound into this branch with the new value.
                    viewHolder.timerIcon.setVisibility(View.VISIBLE);
                    viewHolder.timerCount.setVisibility(View.VISIBLE);

                    viewHolder.timerCount.setText(String.valueOf(timerMap.get(message.messageGuid)));

                    viewHolder.heartBtn.setVisibility(View.GONE);
                    viewHolder.heartCount.setVisibility(View.GONE);
                } else {
                    // Reached when the countdown is at 0, or when the message is seen but this
                    // adapter holds no entry for it; the body is replaced by "message viewed" and
                    // its tap handler removed.
                    ViewUtil.setItalicStyle(getContext(), viewHolder.textMessage);
                    viewHolder.textMessage.setText(getContext().getString(R.string.message_viewed));
                    viewHolder.textMessage.setOnClickListener(null);

                    viewHolder.timerIcon.setVisibility(View.GONE);
                    viewHolder.timerCount.setVisibility(View.GONE);

                    viewHolder.heartBtn.setVisibility(View.VISIBLE);
                    viewHolder.heartCount.setVisibility(View.VISIBLE);
                }
            } else {

                // Restores the normal controls on a recycled view that may have last shown a
                // countdown.
                if (viewHolder.timerIcon != null) {
                    viewHolder.timerIcon.setVisibility(View.GONE);
                    viewHolder.timerCount.setVisibility(View.GONE);

                    viewHolder.heartBtn.setVisibility(View.VISIBLE);
                    viewHolder.heartCount.setVisibility(View.VISIBLE);
                }

                // A message with expiry -2 keeps its body but is shown in italics.
                if (message.expiry == -2) {
                    ViewUtil.setItalicStyle(getContext(), viewHolder.textMessage);
                }

            }
        }

        // Image content is only handled when the message has a non-empty image path or URL.
        if (viewHolder.imageMessage != null && !ViewUtil.isEmpty(message.image)) {
            ViewGroup.LayoutParams params = viewHolder.imageMessage.getLayoutParams();
            params.width = (int) chatImageWidth;
            if (message.imageWidth > 0 && message.imageHeight > 0) {
                // Height keeps the image's aspect ratio. For example, on a 1080 pixel wide device
                // the width is 432; an 800 by 600 image gives a height of 432 * 600 / 800 = 324.
                // Missing dimensions give a square.
                params.height = (int) (chatImageWidth * ((float) message.imageHeight / (float) message.imageWidth));
            } else {
                params.height = (int) chatImageWidth;
            }

            viewHolder.imageMessage.setLayoutParams(params);

            if (viewHolder.progress != null) {
                viewHolder.progress.setVisibility(View.GONE);
            }

            // The tap-to-view label is looked up in the image's parent, since it is not part of
            // the holder.
            ImageView tapToView = (ImageView) ((ViewGroup) viewHolder.imageMessage.getParent()).findViewById(R.id.tap_to_view_label);

            // Own type 6 photos: an untimed one is shown clear and opens on tap. A timed one stays
            // blurred while SENT or PENDING; after that the image is hidden and "photo sent" is
            // shown.
            if (message.type == 6 && message.isMine(UserPrefs.getInstance().getUser().userId)) {

                if (message.expiry <= 0) {
                    viewHolder.imageMessage.setVisibility(View.VISIBLE);
                    viewHolder.textMessage.setVisibility(View.GONE);
                    viewHolder.imageMessage.setBlur(false);

                    viewHolder.imageMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onMediaClicked(message);
                        }
                    });
                    displayImage(viewHolder, message);
                } else if (message.expiry > 0) {
                    if (message.messageStatus == Message.Status.SENT.ordinal() || message.messageStatus == Message.Status.PENDING.ordinal()) {
                        viewHolder.imageMessage.setVisibility(View.VISIBLE);
                        viewHolder.textMessage.setVisibility(View.GONE);
                        viewHolder.imageMessage.setBlur(true);
                        displayImage(viewHolder, message);
                    } else {
                        viewHolder.imageMessage.setVisibility(View.GONE);
                        viewHolder.textMessage.setVisibility(View.VISIBLE);
                        viewHolder.textMessage.setText(R.string.photo_sent);
                        ViewUtil.setItalicStyle(getContext(), viewHolder.textMessage);
                    }
                }
            }

            // video placeholder: show the progress bar only
            if (message.type == 17) {
                // This branch needs the layout to contain the progress bar and the tap-to-view
                // label.
                L.i("video placeholder showing progress bar");
                viewHolder.imageMessage.setVisibility(View.GONE);
                viewHolder.textMessage.setVisibility(View.GONE);
                tapToView.setVisibility(View.GONE);
                viewHolder.progress.setVisibility(View.VISIBLE);
            }

            // video message: download remote videos, otherwise show the local thumbnail
            if (message.type == 18 && ViewUtil.isNotEmpty(message.image)) {

                // Scales video thumbnails to fit inside the box sized above without cropping.
                viewHolder.imageMessage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                if (message.expiry > 0) {
                    // show timer
                    if (message.seen) {

                        // A seen timed video has its local file deleted on every bind, and the row
                        // shows "photo viewed" text instead.
                        FileUtil.deleteFile(message.image);

                        viewHolder.imageMessage.setVisibility(View.GONE);
                        viewHolder.textMessage.setVisibility(View.VISIBLE);
                        viewHolder.textMessage.setText(R.string.photo_viewed);
                        tapToView.setVisibility(View.GONE);
                        ViewUtil.setItalicStyle(getContext(), viewHolder.textMessage);
                    } else if (message.image.startsWith("http")) {
                        // A remote video is shown as a progress bar until it is saved locally. The
                        // downloadingVideo flag on the Message keeps repeated binds from starting
                        // another task; a failed download clears it again.
                        viewHolder.imageMessage.setVisibility(View.GONE);
                        viewHolder.textMessage.setVisibility(View.GONE);
                        tapToView.setVisibility(View.GONE);
                        viewHolder.progress.setVisibility(View.VISIBLE);
                        if (!message.downloadingVideo) {
                            L.i("start downloading");
                            // When the task finishes it points the stored message and this Message
                            // at the local file, and the next bind takes the local branch below.
                            new SaveVideoAsyncTask(message).execute();
                            message.downloadingVideo = true;
                        }
                    } else {
                        viewHolder.progress.setVisibility(View.GONE);
                        viewHolder.imageMessage.setVisibility(View.VISIBLE);
                        tapToView.setVisibility(View.VISIBLE);
                        viewHolder.textMessage.setVisibility(View.GONE);
                        // A local timed video is shown blurred; its countdown length is only known
                        // when tapped.
                        viewHolder.imageMessage.setBlur(true);
                        viewHolder.imageMessage.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                retriever.setDataSource(message.image);
                                String timerVideo = retriever
                                        .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                // The duration metadata is in milliseconds and whole seconds are
                                // kept; for example "15300" gives an expiry of 15 seconds, so the
                                // timer matches the video's length.
                                int timerCount = Integer.parseInt(timerVideo) / 1000;

                                message.expiry = timerCount;
                                listener.didClickTimedMessage(message);
                                listener.onMediaClicked(message);
                                update(message);
                            }
                        });
                        displayImage(viewHolder, message);
                    }
                } else {
                    // no timer

                    if (message.image.startsWith("http")) {
                        // remote video that still has to be downloaded
                        L.i("video url - " + message.image);
                        // While downloading, the image, text and label are all hidden so only the
                        // progress bar shows.
                        viewHolder.imageMessage.setVisibility(View.GONE);
                        viewHolder.textMessage.setVisibility(View.GONE);
                        tapToView.setVisibility(View.GONE);
                        viewHolder.progress.setVisibility(View.VISIBLE);
                        if (!message.downloadingVideo) {
                            L.i("execute saveVideoAsyncTask");
                            SaveVideoAsyncTask saveVideoAsyncTask = new SaveVideoAsyncTask(message);
                            saveVideoAsyncTask.execute();
                            message.downloadingVideo = true;
                        }
                    } else {
                        // video that has been saved in local path
                        viewHolder.imageMessage.setVisibility(View.VISIBLE);
                        // Untimed local videos show a clear thumbnail and open on tap.
                        viewHolder.imageMessage.setBlur(false);
                        viewHolder.textMessage.setVisibility(View.GONE);
                        tapToView.setVisibility(View.VISIBLE);
                        viewHolder.imageMessage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.onMediaClicked(message);
                            }
                        });
                        displayImage(viewHolder, message);
                    }
                }

            }

            if (message.type == 7 && message.expiry > 0) {
                // Timed type 7 photos: the sender sees "message sent". A receiver who has seen it
                // gets the local file deleted and "photo viewed" text; an unseen one gets a
                // blurred photo with the tap-to-view label.
                if (message.isMine(UserPrefs.getInstance().getUser().userId)) {
                    ViewUtil.setItalicStyle(getContext(), viewHolder.textMessage);
                    viewHolder.textMessage.setText(getContext().getString(R.string.message_sent));
                } else if (message.seen) {
                    // show no photo
                    if (ViewUtil.isNotEmpty(message.image)) {
                        FileUtil.deleteFile(message.image);
                    }

                    viewHolder.imageMessage.setVisibility(View.GONE);
                    viewHolder.textMessage.setVisibility(View.VISIBLE);
                    viewHolder.textMessage.setText(R.string.photo_viewed);
                    tapToView.setVisibility(View.GONE);
                    ViewUtil.setItalicStyle(getContext(), viewHolder.textMessage);

                } else if (!message.seen) {
                    // show blurred photo with timer
                    viewHolder.imageMessage.setVisibility(View.VISIBLE);
                    tapToView.setVisibility(View.VISIBLE);
                    viewHolder.textMessage.setVisibility(View.GONE);
                    viewHolder.imageMessage.setBlur(true);
                    viewHolder.imageMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            message.seen = true;
                            // The countdown starts from the full expiry and is set before the
                            // listener is told, so the listener sees the starting value.
                            message.timerCount = message.expiry;
                            listener.didClickTimedMessage(message);
                            listener.onMediaClicked(message);
                            update(message);
                        }
                    });
                    displayImage(viewHolder, message);
                }

            } else if ((message.type == 7
                    || message.type == 19)
                    && message.expiry <= 0) {

                // Untimed photos and stickers are shown clear. The click sends type 7 to
                // onMediaClicked and a sticker to onStickerClicked.
                viewHolder.imageMessage.setVisibility(View.VISIBLE);
                viewHolder.imageMessage.setBlur(false);
                if (!message.isMine(UserPrefs.getInstance().getUser().userId)) {
                    // Only for others' messages is the label hidden here; on own messages it is
                    // left as the layout set it.
                    tapToView.setVisibility(View.GONE);
                }
                viewHolder.textMessage.setVisibility(View.GONE);
                viewHolder.imageMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (message.type == 7) {
                            listener.onMediaClicked(message);
                        } else {
                            listener.onStickerClicked(message);
                        }
                    }
                });
                displayImage(viewHolder, message);
            }
        }

        // Runs for every layout, so each inflated layout must contain the timestamp and delete
        // views.
        viewHolder.timestamp.setText(TimeUtil.getFormattedChatTime(message.sentTime));

        // The delete action removes the row from the database and requeries only if the removal
        // succeeds.
        viewHolder.deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                L.d("deleted");
                deleteMessage(message);
            }
        });

        if (viewHolder.heartBtn != null) {
            // The toggle flips the heart state read at bind time, so the row has to be rebound
            // before another tap can flip it back.
            final boolean iHearted = MessageManager.getInstance().didIHeart(message.messageGuid);
            viewHolder.heartBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    message.isHearted = !iHearted;
                    didClickHeart(message.messageGuid, message.isHearted);
                    listener.onHeartClicked(message);
                    update(message);
                }
            });

            // The icon is taken from the message details manager, the same store that
            // didClickHeart writes to.
            viewHolder.heartBtn.setImageResource(MessageDetailsManager.getInstance().didIHeartMessage(message.messageGuid) ?
                    R.drawable.btn_heart_active : R.drawable.btn_heart_default);
        }

    }

    /**
     * Tries sources in order: a local video file as a thumbnail, an existing sticker file, a
     * remote URL with a GlideCallback for the message, and otherwise image as a local file path.
     * For example, a type 18 message whose file was deleted skips the first case and is then
     * loaded by URL or path.
     */
    private void displayImage(ViewHolder viewHolder, Message message) {
        Log.d("stickerLoading", "type:" + message.type + " message imge:" + message.image);
        if (message.type == 18 && ViewUtil.isNotEmpty(message.image)
                && new File(message.image).exists()) {
            ManagerFactory.getSharedContext().getImageLoaderManager().loadVideoThumbNailImage(activity, message.image, viewHolder.imageMessage);
        } else if (message.type == 19 &&
                message.getStickerFilePath() != null && new File(message.getStickerFilePath()).exists()) {
            String filePath = message.getStickerFilePath();
            ManagerFactory.getSharedContext().getImageLoaderManager().loadImageFromFile(activity, filePath, viewHolder.imageMessage);
        } else if (message.image.startsWith("http")) {
            Log.d("stickerLoading", "callback type:" + message.type + " message imge:" + message.image);
            ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(activity, message.image, viewHolder.imageMessage, new GlideCallback(message));

        } else {
            ManagerFactory.getSharedContext().getImageLoaderManager().loadImageFromFile(activity, message.image, viewHolder.imageMessage);
        }
    }

    /**
     * Returns the seconds left plus one for a message with a countdown, and 0 when none was ever
     * registered; for example, an entry of 5 gives 6.
     */
    public int getTimerCount(Message message) {
        return timerMap.containsKey(message.messageGuid)
                ? timerMap.get(message.messageGuid) + 1
                : 0;
    }

    /**
     * Fetches the sender by id and stores the single returned user, then requeries so rows rebind
     * with the new data. Errors are only logged; the user stays missing, so the next bind of the
     * row sends the request again.
     */
    private void getUserData(Message message) {
        ManagerFactory.getSharedContext().getNetworkCallManager().getUserData(null, message.senderUserId, new JLResponseManagerListener<UserDataResponse>() {
            @Override
            public void onResponse(UserDataResponse success) {
                Log.d("newNetworkCall", "getUserData Response:");
                ArrayList<User> users = new ArrayList<User>();
                users.add(success.user);
                UserManager.getInstance().insertOrUpdate(users);
                requeryData();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("newNetworkCall", "getUserData Error Response:" + error.toString());
            }

            @Override
            public UserDataResponse parseResponse(String response) {
                return JottContextWrapper.readValue(response, UserDataResponse.class);
            }
        });
    }

    /**
     * Same fetch for the added user of a type 11 row, skipped when that id is empty.
     */
    private void getAddedUserData(Message message) {
        if (!ViewUtil.isEmpty(message.userId)) {
            ManagerFactory.getSharedContext().getNetworkCallManager().getUserData(null, message.userId, new JLResponseManagerListener<UserDataResponse>() {
                @Override
                public void onResponse(UserDataResponse success) {
                    Log.d("newNetworkCall", "getUserData Response:");
                    ArrayList<User> users = new ArrayList<User>();
                    users.add(success.user);
                    UserManager.getInstance().insertOrUpdate(users);
                    requeryData();
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("newNetworkCall", "getUserData Error Response:" + error.toString());
                }

                @Override
                public UserDataResponse parseResponse(String response) {
                    return JottContextWrapper.readValue(response, UserDataResponse.class);
                }
            });
        }
    }

    /**
     * Stores the current user's heart state as a detail row marked READ with the current GMT time;
     * insertOrUpdate replaces any earlier record of the same heart.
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
     * Sets the full expiry in timerMap, then starts a thread that each second posts a tick to the
     * UI thread. For example, an expiry of 3 is shown as 3, 2, 1 across ticks and the loop ends
     * once it reads 0.
     */
    private void registerMessageToTimer(final Message message) {

        timerMap.put(message.messageGuid, message.expiry);

        new Thread(new Runnable() {

            @Override
            public void run() {
                while (!Thread.interrupted() && timerMap.get(message.messageGuid) > 0) {
                    try {
                        Thread.sleep(1000);
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Checked again on the UI thread because ticks are posted before
                                // the decrement runs, so an extra queued tick must not push the
                                // count below zero.
                                if (message != null && timerMap.get(message.messageGuid) > 0) {
                                    // notify ui to change
                                    notifyDataSetChanged();

                                    // decrement the seconds
                                    timerMap.put(message.messageGuid,
                                            timerMap.get(message.messageGuid) - 1);
                                }
                            }
                        });
                    } catch (InterruptedException e) {
                    }
                }
            }
        }).start();
    }

    /**
     * Filled once by initView per inflated view; a field stays null when its layout lacks that
     * view.
     */
    public static class ViewHolder extends SwipeHolder {
        public CircleImageView userImage;
        public TextView textMessage;
        public BlurrableImageView imageMessage;
        public ImageButton heartBtn;
        public TextView heartCount;
        public ImageView msgStatus;
        public TextView timestamp;
        public TextView deleteText;

        public Button timerIcon;
        public TextView timerCount;

        public ProgressBar progress;
    }

    /**
     * The data is requeried only when the database reports that the delete succeeded.
     */
    private void deleteMessage(Message message) {
        boolean success = MessageManager.getInstance().deleteMessage(message);

        requeryOnSuccess(success);
    }

    /**
     * Returns the flag it was given, so callers can chain on the result.
     */
    private boolean requeryOnSuccess(boolean success) {
        if (success) requeryData();
        return success;
    }

    /**
     * Saves a remote video to a local file named from its URL and returns the file's absolute
     * path, or null when the URL is malformed or reading or writing fails.
     */
    private class SaveVideoAsyncTask extends AsyncTask<Void, Integer, String> {

        private Message message;

        public SaveVideoAsyncTask(Message message) {
            this.message = message;
        }

        protected String doInBackground(Void... params) {
            try {
                L.i("start the download of " + message.image);
                URL url = new URL(message.image);

                long startTime = System.currentTimeMillis();

                // int in bytes
                int BUFFER_SIZE = 5120;
                URLConnection urlConn = url.openConnection();
                File file = ChatImageUtil.getOutputMediaVideoFile(message.image);
                L.i("to " + file.getAbsolutePath());

                // Values are milliseconds: five seconds to connect and thirty seconds for each
                // read.
                urlConn.setConnectTimeout(5000);
                urlConn.setReadTimeout(30000);
                InputStream is = urlConn.getInputStream();
                BufferedInputStream inStream = new BufferedInputStream(is, BUFFER_SIZE);
                FileOutputStream outStream = new FileOutputStream(file);
                byte[] buff = new byte[BUFFER_SIZE];

                // read bytes (and store them) until there is nothing more to
                // read(-1)
                int len;
                // Copies in chunks of at most 5120 bytes until read returns -1 at the end of the
                // stream; len bytes of each chunk are written.
                while ((len = inStream.read(buff)) != -1) {
                    outStream.write(buff, 0, len);
                }

                outStream.flush();
                outStream.close();
                inStream.close();

                L.i(TAG, "download completed in " + ((System.currentTimeMillis() - startTime) / 1000) + " sec");

                return file.getAbsolutePath();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        /**
         * Runs on the UI thread. The stored row is updated first, keyed by the old URL, so
         * message.image must be reassigned only after that call.
         */
        protected void onPostExecute(String videoPath) {
            super.onPostExecute(videoPath);

            if (videoPath != null) {
                MessageManager.getInstance().updateVideoMessage(message.image, videoPath);

                message.image = videoPath;
                update(message);
            } else {
                // allow the download to be started again on the next bind
                message.downloadingVideo = false;
            }
        }
    }

    /**
     * Callbacks the host supplies: media, sticker, heart, timed-message and avatar taps, which are
     * forwarded from the click handlers set in fill.
     */
    public interface Listener {
        void onAPIError(String errorString);

        void onMediaClicked(Message message);

        void onHeartClicked(Message message);

        void onStickerClicked(Message message);

        void didClickTimedMessage(Message message);

        void didClickProfileImage(User user);
    }
}
