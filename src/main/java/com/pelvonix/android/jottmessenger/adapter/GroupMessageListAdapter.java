/*
 * Binds a group chat's messages to list rows, choosing a row layout for each message from its
 * numeric type and whether the current user sent it. getView recycles rows through a ViewHolder,
 * and fill then sets text, status and heart icons, avatars, and image or video previews. Timed
 * messages and media are blurred or replaced by placeholder text until tapped. A tap starts a
 * per-second countdown thread that refreshes the list. Missing sender data is fetched over the
 * network and stored locally. Remote videos are downloaded in the background, and the local path
 * is then swapped into the message. Clicks go out through the Listener interface.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.MediaStore;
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
import com.pelvonix.android.jottmessenger.adapter.base.SwipeBaseAdapter;
import com.pelvonix.android.jottmessenger.adapter.viewholders.SwipeHolder;
import com.pelvonix.android.jottmessenger.cache.MemoryCache;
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
import com.pelvonix.android.jottmessenger.util.CameraUtil;
import com.pelvonix.android.jottmessenger.util.ChatImageUtil;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.FileUtil;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.droidparts.util.L;

/**
 * Holds the message list and the helpers it shares across binds: inflater, image cache, UI-thread
 * handler and listener. Every click handler calls listener without a null check, so setListener
 * must be called before the rows can be clicked.
 */
public class GroupMessageListAdapter extends SwipeBaseAdapter{

    private static final String TAG = GroupMessageListAdapter.class.getSimpleName();

    // responsible for our multiple view types
    private static final int TYPE_OWN_TEXT = 0;
    /**
     * Each view type is an index into the row types that ListView recycles separately, so rows of
     * different layouts are never reused for each other.
     */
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
     * ListView requires every value from getItemViewType to be below this count. Any new type
     * constant must stay under 10, or this value must grow.
     */
    private static final int TYPE_MAX_COUNT = 10;

    /**
     * fill uses list positions directly. Any structural change must be followed by
     * notifyDataSetChanged, or bound positions point at the wrong message.
     */
    private ArrayList<Message> messages = new ArrayList<Message>();
    private LayoutInflater mInflater = null;

    private Activity activity;

    private Chat chat;

    private Dialog progressDialog;
    /**
     * Width in pixels shared by all image previews. Preview heights are derived from it per
     * message.
     */
    private float chatImageWidth;

    /**
     * Shared cache keyed by file path, used for both decoded images and video thumbnails.
     */
    private MemoryCache memoryCache;
    private Listener listener;

    /**
     * Indexed directly by message.messageStatus, so that status must be 0 to 3. Any other value
     * throws ArrayIndexOutOfBoundsException while binding.
     */
    public static int[] MESSAGE_STATUS_IMAGES = new int[]{R.drawable.ic_msg_sent, R.drawable.ic_msg_delivered,
            R.drawable.ic_msg_received, R.drawable.ic_msg_pending};
    /**
     * Created with the no-argument Handler constructor, so it posts to the Looper of the thread
     * that built the adapter. The constructor therefore has to run on the UI thread.
     */
    private Handler timerHandler;

    public GroupMessageListAdapter(Activity activity, Chat chat){
        super(activity);
        this.activity = activity;
        this.chat = chat;
        mInflater = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        progressDialog = DialogUtil.getProgressDialog(activity);
        // For example, a 1080-pixel-wide device gives 1080 × 0.4 = 432 pixels.
        chatImageWidth = ViewUtil.getDeviceWidth() * 0.4F;
        memoryCache = MemoryCache.getMemoryCache();
        timerHandler = new Handler();


    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Message getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an id follows the row slot rather than the message once the
        // list changes.
        return position;
    }

    /**
     * Maps the message type to a row type. For most types it also checks whether the current user
     * sent the message. For example, type 6 sent by the current user becomes TYPE_OWN_PHOTO, and
     * from anyone else TYPE_OTHERS_PHOTO. Types 11 and 12 both map to TYPE_YOU_LEFT_GROUP whoever
     * sent them.
     */
    @Override
    public int getItemViewType(int position) {

        int viewType = TYPE_OWN_TEXT;
        Message message = messages.get(position);

        // The unknown-type default applies the same own/others test as case 0, so unlisted types
        // are shown as text rows.
        switch (message.type){
            case 0:

                viewType = message.isMine(UserPrefs.getInstance().getUser().userId) ? TYPE_OWN_TEXT : TYPE_OTHERS_TEXT;
                break;
            case 10:
                viewType = TYPE_CREATED_GROUP;
                break;
            case 11:
            case 12:
                viewType = TYPE_YOU_LEFT_GROUP;
                break;
            case 6:
            case 7:
            case 17:
            case 18:
            case 19:
                viewType = message.isMine(UserPrefs.getInstance().getUser().userId) ? TYPE_OWN_PHOTO : TYPE_OTHERS_PHOTO;
                break;
            default:
                viewType = message.isMine(UserPrefs.getInstance().getUser().userId) ? TYPE_OWN_TEXT : TYPE_OTHERS_TEXT;

        }

        return viewType;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    /**
     * Looks up every view the holder may need, after the base class sets up its swipe views.
     * Layouts that lack an id leave that field null, which is why fill guards many of them.
     */
    public void initView(View convertView, ViewHolder holder){

        super.initView(convertView, holder);

        holder.userImage = (CircleImageView)convertView.findViewById(R.id.single_user_image);
        holder.textMessage = (TextView)convertView.findViewById(R.id.text_msg);
        holder.imageMessage = (BlurrableImageView)convertView.findViewById(R.id.image_msg);
        holder.heartBtn = (ImageButton)convertView.findViewById(R.id.btn_heart);
        holder.heartCount = (TextView)convertView.findViewById(R.id.heart_count);
        // Makes the heart count visible on first inflation. fill later hides or shows it per
        // message.
        if(holder.heartCount != null)
            holder.heartCount.setVisibility(View.VISIBLE);
        holder.msgStatus = (ImageView)convertView.findViewById(R.id.image_msg_status);
        holder.timestamp = (TextView)convertView.findViewById(R.id.text_timestamp);
        holder.deleteText = (TextView)convertView.findViewById(R.id.text_delete);
        holder.timerIcon = (Button) convertView.findViewById(R.id.btn_timer);
        holder.timerCount = (TextView) convertView.findViewById(R.id.text_timer_count);
        holder.progress = (ProgressBar) convertView.findViewById(R.id.progress_bar);
    }

    /**
     * A new row is inflated only when there is no recycled view. Otherwise the holder stored in
     * the tag is reused, so fill must reset any state a previous message left on it.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // get the view type to know which layout view to create
        int type = getItemViewType(position);
        ViewHolder holder;
        if(convertView == null){
            holder = new ViewHolder();
            convertView = getConvertView(parent, type);
            initView(convertView, holder);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        fill(holder, position);
        return convertView;
    }

    /**
     * Rebinds every part of a row for the message at position. Avatar, text, image and buttons are
     * handled in separate sections, and each section depends on which views this row's layout has.
     */
    public void fill(final ViewHolder holder, final int position) {

        super.fill(holder, position);

        // Clears leftover text from the message this recycled row showed before.
        if(holder.textMessage != null)
            holder.textMessage.setText("");

        final Message message = messages.get(position);

        // message status
        if(holder.msgStatus != null && message != null){
            // A message with at least one heart shows the active heart icon in place of its
            // delivery status icon.
            holder.msgStatus.setImageResource(message.heartCount > 0 ? R.drawable.btn_heart_active : MESSAGE_STATUS_IMAGES[message.messageStatus]);
            holder.msgStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selection is passed to the hosting activity only for untimed or already seen
                    // messages. The activity must be a NewChatActivity, or this cast fails on
                    // click.
                    if(message.expiry <= 0 || message.seen)
                        ((NewChatActivity) activity).didSelectMessage(message);
                }
            });
        }

        // timer icon
        if(holder.timerIcon != null)
            TextUtil.setJottIconFont(holder.timerIcon);

        // heart icon
        if(holder.heartCount != null)
            holder.heartCount.setText(message.heartCount > 0 ? String.valueOf(message.heartCount) : "");

        // User image
        if(message.user == null){
            // Starts a network fetch and returns at once. When the response arrives, it sets user
            // on every message from that sender and refreshes the list, so the avatar and text
            // sections below run on the next bind.
            getUserData(message);
        }


        if(holder.userImage != null && message.user != null && message.user.profileImageUrl != null){

            // For type 11 with a userId, the avatar shows the user named by userId (addedUser)
            // rather than the sender.
            if(message.type == 11 && !ViewUtil.isEmpty(message.userId)){
                // get the added user

                if(message.addedUser != null && !ViewUtil.isEmpty(message.addedUser.profileImageUrl)){
                    ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(activity, message.addedUser.profileImageUrl, holder.userImage);
                    holder.userImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.didClickProfileImage(message.addedUser);
                        }
                    });
                }else{
                    // Clears any avatar and click handler left from the recycled row, then fetches
                    // the added user. The reply triggers a rebind that takes the branch above.
                    holder.userImage.setImageBitmap(null);
                    holder.userImage.setOnClickListener(null);
                    getAddedUserData(message);
                }
            }else if(!ViewUtil.isEmpty(message.user.profileImageUrl)){
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(activity, message.user.profileImageUrl, holder.userImage);
                holder.userImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.didClickProfileImage(message.user);
                    }
                });
            }
        }

        // set the text message
        if(holder.textMessage != null && message.user != null){

            // Every bind resets to normal style first, because later branches switch recycled rows
            // to grey or italic.
            ViewUtil.setNormalStyle(getContext(), holder.textMessage);
            holder.textMessage.setText(message.text);
            if(message.type == 10){

                ViewUtil.setNormalLightGreyStyle(getContext(), holder.textMessage);

                if(message.senderUserId.equals(UserPrefs.getInstance().getUser().userId)){
                    holder.textMessage.setText(message.text);
                }else{
                    holder.textMessage.setText(message.text);
                }
            }else if(message.type == 11) {

                ViewUtil.setNormalLightGreyStyle(getContext(), holder.textMessage);

                // If another member sent it, the first "You" in the text is replaced with the
                // sender's name. quote and quoteReplacement make a name containing regex or "$"
                // characters be inserted literally.
                String text = message.text;
                if(!message.senderUserId.equals(UserPrefs.getInstance().getUser().userId)){
                    holder.textMessage.setText(text.replaceFirst(Pattern.quote("You"), Matcher.quoteReplacement(message.user.name)));
                }

            }else if(message.type == 12){

                ViewUtil.setNormalLightGreyStyle(getContext(), holder.textMessage);

                // The left-group text is rebuilt from string resources rather than taken from
                // message.text.
                if(message.senderUserId.equals(UserPrefs.getInstance().getUser().userId)){
                    holder.textMessage.setText(getContext().getString(R.string.you_left_the_group));
                }else{
                    holder.textMessage.setText(getContext().getString(R.string.left_group_format, message.user.name));
                }

            }else if(message.type == 0 && message.expiry > 0){

                // The sender of a timed text never sees its content again, only the "message sent"
                // label.
                if(message.isMine(UserPrefs.getInstance().getUser().userId)){
                    // When animate is set, the label switch is delayed by one second. The flag is
                    // cleared at once, so rebinds after that show the label directly.
                    if(message.animate) {
                        timerHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                holder.textMessage.setVisibility(View.INVISIBLE);
                                holder.textMessage.setVisibility(View.VISIBLE);
                                ViewUtil.setItalicStyle(getContext(), holder.textMessage);
                                holder.textMessage.setText(getContext().getString(R.string.message_sent));
                            }
                        }, 1000);

                        message.animate = false;
                    }else{
                        ViewUtil.setItalicStyle(getContext(), holder.textMessage);
                        holder.textMessage.setText(getContext().getString(R.string.message_sent));
                    }
                }else{
                    // The recipient side has three states. Seen with the countdown finished shows
                    // "viewed" and the heart. Seen and still counting shows the real text, set
                    // above, with the remaining seconds. Unseen shows a tap prompt with the full
                    // expiry as its timer.
                    if(message.seen && message.timerCount <= 0){

                        ViewUtil.setItalicStyle(getContext(), holder.textMessage);
                        holder.textMessage.setText(getContext().getString(R.string.message_viewed));
                        // hide timer
                        holder.timerIcon.setVisibility(View.GONE);
                        holder.timerCount.setVisibility(View.GONE);

                        // show heart icon
                        holder.heartBtn.setVisibility(View.VISIBLE);
                        holder.heartCount.setVisibility(View.VISIBLE);


                    }else if(message.seen && message.timerCount > 0){
                        holder.timerIcon.setVisibility(View.VISIBLE);
                        holder.timerCount.setVisibility(View.VISIBLE);
                        holder.timerCount.setText(String.valueOf(message.timerCount));

                        // hide heart icon
                        holder.heartBtn.setVisibility(View.GONE);
                        holder.heartCount.setVisibility(View.GONE);

                    }else{
                        ViewUtil.setItalicStyle(getContext(), holder.textMessage);
                        holder.textMessage.setText(getContext().getString(R.string.new_message_tap_to_view));
                        // show timer
                        holder.timerIcon.setVisibility(View.VISIBLE);
                        holder.timerCount.setVisibility(View.VISIBLE);
                        holder.timerCount.setText(String.valueOf(message.expiry));

                        // hide heart icon
                        holder.heartBtn.setVisibility(View.GONE);
                        holder.heartCount.setVisibility(View.GONE);

                        holder.textMessage.setEnabled(true);
                        // The row is enabled here because the tap handler disables it, and a
                        // recycled row may still be disabled from an earlier message.
                        holder.textMessage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Disabling the row stops a second tap from starting another
                                // countdown thread for the same message.
                                holder.textMessage.setEnabled(false);

                                ViewUtil.setNormalStyle(getContext(), holder.textMessage);
                                holder.textMessage.setText(message.text);
                                // Starting the countdown at expiry and marking the message seen
                                // moves the next bind into the "still counting" state above.
                                message.timerCount = message.expiry;
                                message.seen = true;

                                listener.didClickTimedMessage(message);

                                registerMessageToTimer(message);

                            }
                        });

                    }
                }

            }else{
                // Untimed rows hide the timer and show the heart. timerIcon is used as the test
                // because layouts that have it also have the other three views.
                if(holder.timerIcon != null){
                    holder.timerIcon.setVisibility(View.GONE);
                    holder.timerCount.setVisibility(View.GONE);

                    // show heart icon
                    holder.heartBtn.setVisibility(View.VISIBLE);
                    holder.heartCount.setVisibility(View.VISIBLE);
                }

                if(message.expiry == -2)
                    ViewUtil.setItalicStyle(getContext(), holder.textMessage);
            }

        }

        // image message
        if(holder.imageMessage != null && !ViewUtil.isEmpty(message.image)) {

            // For example, with a width of 432 and a stored image of 800 × 600, the height becomes
            // 432 × (600 / 800) = 324. With no stored size, the preview is a 432 × 432 square.
            ViewGroup.LayoutParams params = holder.imageMessage.getLayoutParams();
            params.width = (int)chatImageWidth;

            if(message.imageWidth > 0 && message.imageHeight > 0)
                // keep the image's aspect ratio
                params.height = (int)(chatImageWidth * ((float)message.imageHeight/message.imageWidth));
            else
                params.height = (int) chatImageWidth;

            holder.imageMessage.setLayoutParams(params);

            if(holder.progress != null)
            holder.progress.setVisibility(View.GONE);

            // The "tap to view" label is looked up next to the image view in the same parent. The
            // type 17, 18, 7 and 19 branches below use it without a null check.
            ImageView tapToView = (ImageView)((ViewGroup)holder.imageMessage.getParent()).findViewById(R.id.tap_to_view_label);


            // For the sender's own type 6 image, an expiry of zero or less shows it unblurred and
            // clickable. A timed one is shown blurred only while its status is SENT. Otherwise the
            // row shows "photo sent" text.
            if (message.type == 6 && message.isMine(UserPrefs.getInstance().getUser().userId)) {

                if (message.expiry <= 0) {
                    // show the unblurred image
                    holder.imageMessage.setVisibility(View.VISIBLE);
                    holder.textMessage.setVisibility(View.GONE);
                    holder.imageMessage.setBlur(false);
                    holder.imageMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            listener.onMediaClicked(message);
                        }
                    });

                    displayImage(holder, message);

                } else if (message.expiry > 0) {

                    if (message.messageStatus == Message.Status.SENT.ordinal()) {
                        // show the blurred image
                        holder.imageMessage.setVisibility(View.VISIBLE);
                        holder.textMessage.setVisibility(View.GONE);
                        holder.imageMessage.setBlur(true);

                        displayImage(holder, message);

                    } else {
                        // show text message
                        holder.imageMessage.setVisibility(View.GONE);
                        holder.textMessage.setVisibility(View.VISIBLE);
                        holder.textMessage.setText(R.string.photo_sent);
                        ViewUtil.setItalicStyle(getContext(), holder.textMessage);
                    }
                }

            }

            // Type 17 shows only the progress bar, with the preview, text and label hidden.
            if(message.type == 17){

                L.i("video placeholder showing progress bar");
                holder.imageMessage.setVisibility(View.GONE);
                holder.textMessage.setVisibility(View.GONE);
                tapToView.setVisibility(View.GONE);
                holder.progress.setVisibility(View.VISIBLE);
            }

            // Type 18 treats message.image as a video, first as an http URL and then, after
            // download, as a local file path. CENTER_INSIDE keeps the whole thumbnail visible
            // inside the sized preview.
            if(message.type == 18 && ViewUtil.isNotEmpty(message.image)){

                holder.imageMessage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                if(message.expiry > 0){

                    if(message.seen){
                        // Once a timed video has been seen, its local file is deleted on every
                        // bind, and the row only says it was viewed.
                        FileUtil.deleteFile(message.image);

                        // show text message
                        holder.imageMessage.setVisibility(View.GONE);
                        holder.textMessage.setVisibility(View.VISIBLE);
                        holder.textMessage.setText(R.string.photo_viewed);
                        tapToView.setVisibility(View.GONE);
                        ViewUtil.setItalicStyle(getContext(), holder.textMessage);
                    }else{

                        // A remote URL means the video has not been downloaded yet. The row shows
                        // a spinner until SaveVideoAsyncTask swaps the local path into
                        // message.image and refreshes the list.
                        if(message.image.startsWith("http")){

                            holder.imageMessage.setVisibility(View.GONE);
                            holder.textMessage.setVisibility(View.GONE);
                            tapToView.setVisibility(View.GONE);

                            holder.progress.setVisibility(View.VISIBLE);

                            // downloadingVideo is stored on the message, so rebinds of the same
                            // message, including in other recycled rows, do not start a second
                            // download.
                            if(!message.downloadingVideo){
                                L.i("start downloading");
                                new SaveVideoAsyncTask(message).execute();
                                message.downloadingVideo = true;

                            }

                        }else{

                            holder.progress.setVisibility(View.GONE);

                            // show the blurred image
                            holder.imageMessage.setVisibility(View.VISIBLE);
                            tapToView.setVisibility(View.VISIBLE);
                            holder.textMessage.setVisibility(View.GONE);
                            holder.imageMessage.setBlur(true);

                            holder.imageMessage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    // The playback duration is read from the local file's metadata
                                    // on tap. It becomes both expiry and timerCount, so a video of
                                    // 15500 ms gets a 15-second countdown.
                                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                    retriever.setDataSource(message.image);
                                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                    int timeInMillis = Integer.parseInt(time);
                                    int timeInSecs = timeInMillis / 1000;

                                    message.seen = true;
                                    message.timerCount = timeInSecs;
                                    message.expiry = timeInSecs;

                                    listener.didClickTimedMessage(message);

                                    listener.onMediaClicked(message);
                                }
                            });

                            displayImage(holder, message);

                        }
                    }

                 }else{

                    // Untimed videos follow the same download-then-display path, but they show an
                    // unblurred thumbnail once the file is local.
                    if(message.image.startsWith("http")){

                        L.i("video url - " + message.image);

                        holder.imageMessage.setVisibility(View.GONE);
                        holder.textMessage.setVisibility(View.GONE);
                        tapToView.setVisibility(View.GONE);

                        holder.progress.setVisibility(View.VISIBLE);
                        if(!message.downloadingVideo) {

                            L.i("execute saveVideoAsyncTask");

                            new SaveVideoAsyncTask(message).execute();
                            message.downloadingVideo = true;

                        }
                    }else{
                        holder.imageMessage.setVisibility(View.VISIBLE);
                        holder.imageMessage.setBlur(false);
                        holder.textMessage.setVisibility(View.GONE);
                        tapToView.setVisibility(View.VISIBLE);
                        holder.imageMessage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                listener.onMediaClicked(message);
                            }
                        });

                        displayImage(holder, message);

                    }
                }

            }

            // For type 7 with an expiry, the sender sees "message sent" text. A recipient who has
            // seen it gets the file deleted and "photo viewed". An unseen one is blurred until
            // tapped, and the tap starts the countdown at expiry. The following else-if handles
            // untimed type 7 and 19 images, shown unblurred.
            if(message.type == 7 && message.expiry > 0 ){


                if(message.isMine(UserPrefs.getInstance().getUser().userId)){

                    ViewUtil.setItalicStyle(getContext(), holder.textMessage);
                    holder.textMessage.setText(getContext().getString(R.string.message_sent));

                }else {

                    if (message.seen) {

                        if(ViewUtil.isNotEmpty(message.image))
                            FileUtil.deleteFile(message.image);

                        // show text message
                        holder.imageMessage.setVisibility(View.GONE);
                        holder.textMessage.setVisibility(View.VISIBLE);
                        holder.textMessage.setText(R.string.photo_viewed);
                        tapToView.setVisibility(View.GONE);
                        ViewUtil.setItalicStyle(getContext(), holder.textMessage);

                    } else if (!message.seen) {
                        // show the blurred image
                        holder.imageMessage.setVisibility(View.VISIBLE);
                        tapToView.setVisibility(View.VISIBLE);
                        holder.textMessage.setVisibility(View.GONE);
                        holder.imageMessage.setBlur(true);

                        holder.imageMessage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                message.seen = true;
                                message.timerCount = message.expiry;

                                listener.didClickTimedMessage(message);

                                listener.onMediaClicked(message);
                            }
                        });

                        displayImage(holder, message);
                    }
                }


            }else if((message.type == 7 || message.type == 19) && message.expiry <= 0){
                // show the unblurred image
                holder.imageMessage.setVisibility(View.VISIBLE);
                holder.imageMessage.setBlur(false);
                if(!message.isMine(UserPrefs.getInstance().getUser().userId))
                    tapToView.setVisibility(View.GONE);
                holder.textMessage.setVisibility(View.GONE);
                holder.imageMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The same unblurred row serves both types. Only the listener callback
                        // differs.
                        if(message.type == 7)
                            listener.onMediaClicked(message);
                        else
                            listener.onStickerClicked(message);
                    }
                });

                displayImage(holder, message);
            }
        }

        // timestamp
        holder.timestamp.setText(TimeUtil.getFormattedChatTime(message.sentTime));

        // delete text
        holder.deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                L.d("deleted");
                // Uses the position captured at bind time. notifyDataSetChanged rebinds every row
                // afterwards, so the remaining rows get handlers with their new positions.
                listener.onDeleteClicked(messages.get(position));
                messages.remove(position);
                notifyDataSetChanged();
            }
        });

        // heart btn
        if(holder.heartBtn != null){
            holder.heartBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the current user's heart and adjusts the count by one: for example,
                    // not hearted with a count of 2 becomes hearted with 3. The change is shown at
                    // once, saved locally through didClickHeart, and then reported to the
                    // listener.
                    Message m = messages.get(position);
                    m.iHearted = !m.iHearted;

                    if(m.iHearted)
                        m.heartCount++;
                    else
                        m.heartCount--;

                    holder.heartBtn.setImageResource(m.iHearted ? R.drawable.btn_heart_active : R.drawable.btn_heart_default);
                    holder.heartCount.setText(m.heartCount > 0 ? String.valueOf(m.heartCount) : "");

                    didClickHeart(m.messageGuid, m.iHearted);
                    listener.onHeartClicked(messages.get(position));
                }
            });

            // Reset on every bind, because a recycled row may still show the previous message's
            // heart state.
            holder.heartBtn.setImageResource(message.iHearted ? R.drawable.btn_heart_active : R.drawable.btn_heart_default);

        }

    }

    /**
     * Loads only local files. Type 18 gets a video thumbnail if its file exists, and type 19 gets
     * its sticker file if one exists. Any other path that is not an http URL is decoded as an
     * image. An http path sets no bitmap here.
     */
    private void displayImage(ViewHolder holder, Message message){

        if (message.type == 18 && ViewUtil.isNotEmpty(message.image) &&
                new File(message.image).exists()) {
            Bitmap bitmap = getVideoThumbnail(message.image);
            holder.imageMessage.setImageBitmap(bitmap);
        } else if (message.type == 19 &&
                message.getStickerFilePath() != null && new File(message.getStickerFilePath()).exists()) {
            // for stickers
            Bitmap bitmap = CameraUtil.getBitmapFromFilePath(message.getStickerFilePath(), null);
            holder.imageMessage.setImageBitmap(bitmap);
        } else if (!message.image.startsWith("http")) {
            Bitmap bmp = getBitmap(message.image);
            holder.imageMessage.setImageBitmap(bmp);
        }
    }

    /**
     * Fetches the sender's profile and saves it through UserManager. Results arrive through
     * callbacks, and errors are only logged.
     */
    private void getUserData(final Message message) {

        ManagerFactory.getSharedContext().getNetworkCallManager().getUserData(null, message.senderUserId, new JLResponseManagerListener<UserDataResponse>() {

            @Override
            public void onResponse(UserDataResponse success) {
                Log.d("newNetworkCall", "getUserData Response:");
                ArrayList<User> users = new ArrayList<>();
                users.add(success.user);
                UserManager.getInstance().insertOrUpdate(users);

                // Every message from the same sender gets the profile, so one response fills all
                // of that sender's rows.
                for(Message msg: messages){

                    if(msg.senderUserId.equals(success.user.userId)) {
                        msg.user = success.user;
                        notifyDataSetChanged();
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

    /**
     * Like getUserData, but it fetches the user in message.userId and stores it as addedUser. It
     * does nothing when userId is empty.
     */
    private void getAddedUserData(final Message message) {

        if(!ViewUtil.isEmpty(message.userId)) {

            ManagerFactory.getSharedContext().getNetworkCallManager().getUserData(null, message.userId, new JLResponseManagerListener<UserDataResponse>() {

                @Override
                public void onResponse(UserDataResponse success) {
                    Log.d("newNetworkCall", "getUserData Response:");

                    ArrayList<User> users = new ArrayList<>();
                    users.add(success.user);
                    UserManager.getInstance().insertOrUpdate(users);

                    for (Message msg : messages) {

                        // Only type 11 messages that name this same user are updated.
                        if (msg.type == 11 && !ViewUtil.isEmpty(msg.userId) && msg.userId.equals(success.user.userId)) {
                            msg.addedUser = success.user;
                            notifyDataSetChanged();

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
     * Saves the current user's heart state for the message locally. The record is also marked READ
     * and stamped with the current GMT time.
     */
    private void didClickHeart(String messageGuid, boolean iHearted){

        MessageDetail messageDetail = new MessageDetail();
        messageDetail.messageGuid = messageGuid;
        messageDetail.isHearted = iHearted;
        messageDetail.messageStatus = Message.Status.READ.ordinal();
        messageDetail.userId = UserPrefs.getInstance().getUser().userId;
        messageDetail.recentTime = TimeUtil.getCurrentGMTTime();

        MessageDetailsManager.getInstance().insertOrUpdate(messageDetail);

    }

    /**
     * Changes the count by one for each message with this guid. It leaves iHearted alone, so the
     * current user's own heart icon is unchanged.
     */
    public void updateMessageHearted(String guid, boolean hearted) {

        for(Message msg: messages){

            if(msg.messageGuid.equals(guid)){
                if(hearted)
                    msg.heartCount++;
                else
                    msg.heartCount--;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Inflates the layout for a row type. The joined and left group types share one layout, and
     * any other type falls back to the own-text layout.
     */
    private View getConvertView(ViewGroup parent, int type){
        View view;
        switch (type){
            case TYPE_OWN_TEXT:
                view = mInflater.inflate(R.layout.view_own_text_msg, parent, false);
                break;
            case TYPE_OTHERS_TEXT:
                view = mInflater.inflate(R.layout.view_others_text_msg, parent, false);
                break;
            case TYPE_OWN_PHOTO:
                view = mInflater.inflate(R.layout.view_own_image_msg, parent, false);
                break;
            case TYPE_OTHERS_PHOTO:
                view = mInflater.inflate(R.layout.view_others_image_msg, parent, false);
                break;
            case TYPE_YOU_JOINED_GROUP:
                view = mInflater.inflate(R.layout.view_joined_or_left_group, parent, false);
                break;
            case TYPE_CREATED_GROUP:
                view = mInflater.inflate(R.layout.view_created_group, parent, false);
                break;
            case TYPE_YOU_LEFT_GROUP:
                view = mInflater.inflate(R.layout.view_joined_or_left_group, parent,
                        false);
                break;
            default:
                view = mInflater.inflate(R.layout.view_own_text_msg, parent, false);
        }
        return view;
    }

    /**
     * Keeps the caller's list object itself, not a copy. Later add, remove and delete calls change
     * that same list.
     */
    public void add(ArrayList<Message> messages){
        this.messages = messages;
        notifyDataSetChanged();
    }

    public void add(Message message){
        messages.add(message);
        notifyDataSetChanged();
    }

    /**
     * Replaces a message with the same guid in place. For example, a match at index 4 is removed
     * and the new message inserted at 4. Without a match, position becomes the list size and the
     * message is appended.
     */
    public void addImageMessage(Message message){
        int position = getExistingMessagePosition(message.messageGuid);
        if(position != -1)
            messages.remove(position);// remove old image message
        else
            position = messages.size();

        messages.add(position, message);
        notifyDataSetChanged();
    }

    /**
     * Same replace-or-append rule as addImageMessage, applied to video messages.
     */
    public void addVideoMessage(Message message){

        int position = getExistingMessagePosition(message.messageGuid);
        if(position != -1)
            messages.remove(position);// remove old video message
        else
            position = messages.size();

        messages.add(position, message);
        notifyDataSetChanged();
    }

    /**
     * Linear scan that returns the index of the first message whose guid equals the given one, or
     * -1 if there is none. Each stored message must have a non-null guid, since equals is called
     * on it.
     */
    private int getExistingMessagePosition(String messageGuid){

        int position =  0;

        for(Message message: messages){
            if(message.messageGuid.equals(messageGuid))
                return  position;

            position++;
        }

        return -1;
    }

    /**
     * Sets every message to READ and redraws the list.
     */
    public void markAllRead(){

        for(Message m: messages)
            m.messageStatus = Message.Status.READ.ordinal();

        notifyDataSetChanged();
    }


    /**
     * Callbacks the hosting screen implements. fill's click handlers call them on the UI thread.
     */
    public interface Listener{
        void onDeleteClicked(Message m);
        void onHeartClicked(Message m);
        void onMediaClicked(Message message);
        void onStickerClicked(Message message);
        void didClickTimedMessage(Message message);
        void onAPIError(String errorMessage);
        void didClickProfileImage(User user);
    }

    /**
     * Must be called before rows can be clicked, because the handlers use listener without
     * checking it.
     */
    public void setListener(Listener listener){
        this.listener = listener;
    }

    /**
     * Views found by initView for one row. Fields whose id is absent from the row's layout stay
     * null.
     */
    public static class ViewHolder extends SwipeHolder{
        public CircleImageView userImage;
        public ImageView msgStatus;
        public TextView textMessage;
        public TextView timestamp;
        public BlurrableImageView imageMessage;
        public TextView deleteText;
        public Button timerIcon;
        public ProgressBar progress;
        public TextView timerCount;
        public ImageButton heartBtn;
        public TextView heartCount;
    }

    /**
     * Returns the cached bitmap for the path, or decodes the file on a miss. Either way it puts
     * the result back into the cache under the same path.
     */
    private Bitmap getBitmap(String filePath){
        Bitmap bitmap = memoryCache.get(filePath);

        if(bitmap == null)
            bitmap = CameraUtil.getBitmapFromFilePath(filePath);

        memoryCache.put(filePath, bitmap);

        return bitmap;
    }

    private Bitmap getVideoThumbnail(String filePath){
        Bitmap bitmap = memoryCache.get(filePath);

        // The thumbnail is taken at MINI_KIND size and rotated by 90 degrees before it is cached.
        if(bitmap == null)
            bitmap = CameraUtil.rotateBitmap(ThumbnailUtils.createVideoThumbnail(filePath,
                    MediaStore.Images.Thumbnails.MINI_KIND), 90);

        memoryCache.put(filePath, bitmap);

        return bitmap;
    }

    /**
     * Downloads a remote video to a local file off the UI thread, then swaps the local path into
     * the message on the UI thread.
     */
    private class SaveVideoAsyncTask extends AsyncTask<Void, Integer, String> {

        private Message message;

        public SaveVideoAsyncTask(Message message){
            this.message = message;
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {

                L.i("start the download of " + message.image);

                URL url = new URL(message.image);

                long startTime = System.currentTimeMillis();
                URLConnection urlConn = url.openConnection();

                // The output file name is derived from the remote URL by ChatImageUtil.
                File file = ChatImageUtil.getOutputMediaVideoFile(message.image);

                L.i("to " + file.getAbsolutePath());

                // Connecting may take up to 5 seconds, and each read may wait up to 30 seconds
                // before an IOException ends the download.
                urlConn.setConnectTimeout(5000);
                urlConn.setReadTimeout(30000);

                InputStream is = urlConn.getInputStream();
                BufferedInputStream inStream = new BufferedInputStream(is, 1024 * 5);
                FileOutputStream outStream = new FileOutputStream(file);
                byte[] buff = new byte[5 * 1024];

                int len;
                // Copies the stream in 5 KB chunks until read returns -1 at end of stream.
                while ((len = inStream.read(buff)) != -1) {
                    outStream.write(buff, 0, len);

                }
                outStream.flush();
                outStream.close();
                inStream.close();

                L.i(TAG, "download completed in "
                        + ((System.currentTimeMillis() - startTime) / 1000)
                        + " sec");

                // A null return after a malformed URL or I/O failure tells onPostExecute the
                // download failed.
                return file.getAbsolutePath();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String videoPath) {
            super.onPostExecute(videoPath);

            if(videoPath != null) {
                // The database record is updated from the URL to the file path first.
                // message.image still holds the URL at that point, and that URL is the lookup key.
                MessageManager.getInstance().updateVideoMessage(message.image, videoPath);

                // Once the path no longer starts with "http", the next bind shows the thumbnail
                // instead of starting a download.
                message.image = videoPath;

                notifyDataSetChanged();

            } else {
                // allow the download to be started again on the next bind
                message.downloadingVideo = false;
            }
        }

    }

    /**
     * Starts one background thread per tapped message. Each second it posts a UI-thread step that
     * redraws the list and then lowers timerCount by one. When timerCount is no longer above zero,
     * the step interrupts the thread.
     */
    private void registerMessageToTimer(final Message message){

        new Thread(new Runnable() {
            @Override
            public void run() {

                // the countdown stops this worker thread, not the UI thread
                final Thread timerThread = Thread.currentThread();

                // The interrupt either clears this check or makes sleep throw, so the loop ends
                // within one tick.
                while (!Thread.interrupted()) {
                    try {
                        Thread.sleep(1000);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The redraw runs before the decrement, so each
                                // notifyDataSetChanged draws the count as it was before that step.
                                if(message != null && message.timerCount > 0) {

                                    notifyDataSetChanged();
                                    message.timerCount--;

                                } else timerThread.interrupt();
                            }
                        });
                    } catch (InterruptedException e){
                        break;
                    }

                }

            }
        }).start();

    }
}
