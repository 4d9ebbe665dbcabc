/*
 * Binds chat messages read from a database cursor to list rows, picking one of eight row layouts
 * from each message's type number and from whether the signed-in user sent it. newView inflates
 * that layout and caches a ViewHolder in the row's tag. bindView then passes the holder and the
 * message to fill, which sets text, images, countdowns and click handlers. Clicks go out through
 * the Listener interface, or change the message locally and write it back with update. Two pieces
 * of state last across rebinds: timerMap counts down seen timed texts once a second from a
 * background thread, and downloadQueue stops a video URL from being downloaded twice.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.activity.NewChatActivity;
import com.pelvonix.android.jottmessenger.adapter.base.SwipeCursorAdapter;
import com.pelvonix.android.jottmessenger.adapter.viewholders.SwipeHolder;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.MessageManager;
import com.pelvonix.android.jottmessenger.db.PendingMessageManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.db.UserVerificationManager;
import com.pelvonix.android.jottmessenger.model.Chat;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.pelvonix.android.jottmessenger.mqtt.MQTTUtil;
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

import org.droidparts.util.L;

public class MessageListAdapter2 extends SwipeCursorAdapter<Message> {
	
	/**
	 * Callbacks to the hosting screen for actions this adapter cannot finish on its own: contact
	 * added, profile image tapped, media or sticker opened, heart toggled, a timed message opened,
	 * and API failures reported as text.
	 */
	public interface Listener {
	    public void addedContact(String userId);
	    public void didClickProfileImage(User user);
	    public void onMediaClicked(Message message);
	    public void onStickerClicked(Message message);
        public void onHeartClicked(Message msg);
        public void didClickTimedMessage(Message msg);
        public void onAPIError(String errMsg);
    }
	
    private static final String TAG = MessageListAdapter2.class.getSimpleName();
    /**
     * Indexed directly by message.messageStatus, so the status must be 0 to 3 (sent, delivered,
     * received, pending, in that order). Any other value throws ArrayIndexOutOfBoundsException in
     * fill. A hearted message shows the active heart drawable instead.
     */
    public static int[] MESSAGE_STATUS_IMAGES = new int[] { R.drawable.ic_msg_sent, R.drawable.ic_msg_delivered, R.drawable.ic_msg_received, R.drawable.ic_msg_pending};

    /**
     * Row view types. They must stay consecutive from 0 because getViewTypeCount derives the count
     * from the largest one.
     */
    private static final int TYPE_OWN_TEXT = 0;
    private static final int TYPE_OTHERS_TEXT = 1;
    private static final int TYPE_OWN_PHOTO = 2;
    private static final int TYPE_OTHERS_PHOTO = 3;
    private static final int TYPE_ADDED_YOU_BACK = 4;
    private static final int TYPE_ADD_TO_CONTACTS = 5;
    private static final int TYPE_VERIFY_ME = 6;
    private static final int TYPE_VERIFIED = 7;


	private Activity activity;
    private Chat chat;
    private Listener listener;
    private Dialog progressDialog;
    private float chatImageWidth;
    /**
     * Maps messageGuid to the seconds left for a received timed text that has been opened.
     * registerMessageToTimer writes it, fill reads it on every rebind, and getTimerCount reports
     * it. Entries are never removed, so a counted-down message keeps a value at or below zero.
     */
    private HashMap<String, Integer> timerMap = new HashMap<>();
    /**
     * GUIDs of video messages whose download has started. fill runs on every rebind, so without
     * this check each scroll past an unfinished row would start another SaveVideoAsyncTask. A
     * failed download removes its GUID so the next bind can retry.
     */
    private ArrayList<String> downloadQueue = new ArrayList<>();
    
    private LayoutInflater mInflater = null;

	/**
	 * Equals 8, one more than the largest type constant, so every value getItemViewType can return
	 * lies in the range 0 to count minus 1, as the list view needs.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_VERIFIED +1;
	private Handler timerHandler;

    
	public MessageListAdapter2(Activity activity, Chat chat, Listener listener) {
        // MessageManager serves as the entity manager the base class uses to turn cursor rows into
        // Message objects, as getItemViewType does with entityManager.readRow.
        super(MessageManager.getInstance());
        this.activity = activity;
        this.chat = chat;
        this.mInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.progressDialog = DialogUtil.getProgressDialog(activity);
        // Media previews are 40 percent of the device width. On a 1080-pixel-wide screen that is
        // 432.0, and fill truncates it to 432 for layout params.
        this.chatImageWidth = ViewUtil.getDeviceWidth() * 0.4f;
        this.timerHandler = new Handler();
        this.listener = listener;

        // Without a chat no cursor is loaded, and fill reads chat.user in several places, so rows
        // are only bound once a chat is present.
        if(chat != null){
            setContent(MessageManager.getInstance().getChatMessageListSelect(chat));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The base adapter's item at a position is the cursor moved to that row, which the
        // overload below reads.
        Cursor cursor = (Cursor) getItem(position);
        return getItemViewType(cursor);
    }

    /**
     * Reads the whole row into a Message and maps its numeric type to a layout. 15 and 14 get the
     * two contact-notice layouts and 8 the verify-me layout. 6, 7, 17, 18 and 19 get image
     * layouts, split by sender. Everything else, including 0 and 9, gets text layouts split the
     * same way. For example, a type 7 message whose sender is the current user gives
     * TYPE_OWN_PHOTO, which is 2.
     */
    private int getItemViewType(Cursor cursor){
        int type = TYPE_OTHERS_TEXT;
        Message msg = entityManager.readRow(cursor);
        switch (msg.type){
            case 15:
                type = TYPE_ADDED_YOU_BACK;
                break;
            case 14:
                type = TYPE_ADD_TO_CONTACTS;
                break;
            case 6:
            case 7:
            case 17:
            case 18:
            case 19:
                // isMine compares against the stored user's id, so UserPrefs must hold a signed-in
                // user whenever a row is typed.
                type = msg.isMine(UserPrefs.getInstance().getUser().userId) ? TYPE_OWN_PHOTO : TYPE_OTHERS_PHOTO;
                break;
            case 8:
                type = TYPE_VERIFY_ME;
                break;
            case 9:
            case 0:
                type = msg.isMine(UserPrefs.getInstance().getUser().userId) ? TYPE_OWN_TEXT : TYPE_OTHERS_TEXT;
                break;
            default:
                //by default, dont need any fancy data.
                type = msg.isMine(UserPrefs.getInstance().getUser().userId) ? TYPE_OWN_TEXT : TYPE_OTHERS_TEXT;
                break;
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    /**
     * Holds one row's views so fill never repeats findViewById. Which fields are non-null depends
     * on the layout the row was inflated from.
     */
    public static class ViewHolder extends SwipeHolder{
        public CircleImageView userImage;
        public TextView textMessage;
        public TextView verificationStatus;
        public BlurrableImageView imageMessage;
        public ImageButton heartBtn;
        public ImageView msgStatus;
        public TextView timestamp;
        public TextView deleteText;
        public Button btnYes;
        public Button btnNo;
        public ImageView userAddedImage;
        public TextView addedYouText;
        public TextView addToContactsText;
        public RelativeLayout addToContactsBtn;
        public TextView star;
        public TextView timerCount;
        public Button timerIcon;
        public ProgressBar progress;
    }

    /**
     * findViewById returns null for ids the inflated layout does not contain. That is why fill
     * checks many of these fields before using them.
     */
    public void initView(View layout, ViewHolder viewHolder){
        super.initView(layout, viewHolder);
        viewHolder.userImage = (CircleImageView)layout.findViewById(R.id.single_user_image);
        viewHolder.textMessage = (TextView) layout.findViewById(R.id.text_msg);
        viewHolder.imageMessage = (BlurrableImageView) layout.findViewById(R.id.image_msg);
        viewHolder.heartBtn = (ImageButton) layout.findViewById(R.id.btn_heart);
        viewHolder.msgStatus = (ImageView) layout.findViewById(R.id.image_msg_status);
        viewHolder.timestamp = (TextView) layout.findViewById(R.id.text_timestamp);
        viewHolder.deleteText = (TextView) layout.findViewById(R.id.text_delete);
        viewHolder.btnYes = (Button) layout.findViewById(R.id.btn_yes);
        viewHolder.btnNo = (Button) layout.findViewById(R.id.btn_no);
        viewHolder.userAddedImage = (ImageView) layout.findViewById(R.id.user_added_image);
        viewHolder.addedYouText = (TextView) layout.findViewById(R.id.text_added_you);
        viewHolder.addToContactsText = (TextView) layout.findViewById(R.id.text_add_to_contacts);
        viewHolder.addToContactsBtn = (RelativeLayout) layout.findViewById(R.id.btn_add_to_contacts);
        viewHolder.star = (TextView) layout.findViewById(R.id.text_add_contact_icon);
        viewHolder.timerIcon = (Button) layout.findViewById(R.id.btn_timer);
        viewHolder.timerCount = (TextView) layout.findViewById(R.id.text_timer_count);
        viewHolder.progress = (ProgressBar)layout.findViewById(R.id.progress_bar);
    }

    /**
     * Inflates with attachToRoot false, so the list view can attach and recycle the row itself.
     * Unknown types fall back to the own-text layout.
     */
    private View getConvertView(ViewGroup parent, int view_type){
        View layout = null;
        switch (view_type){
            case TYPE_OWN_TEXT:
                layout = mInflater.inflate(R.layout.view_own_text_msg, parent, false);
                break;
            case TYPE_OTHERS_TEXT:
                layout = mInflater.inflate(R.layout.view_others_text_msg, parent, false);
                break;
            case TYPE_OWN_PHOTO:
                layout = mInflater.inflate(R.layout.view_own_image_msg, parent, false);
                break;
            case TYPE_OTHERS_PHOTO:
                layout = mInflater.inflate(R.layout.view_others_image_msg, parent, false);
                break;
            case TYPE_ADDED_YOU_BACK:
                layout = mInflater.inflate(R.layout.view_added_you_back_msg, parent, false);
                break;
            case TYPE_ADD_TO_CONTACTS:
                layout = mInflater.inflate(R.layout.view_add_user_to_contacts_msg, parent, false);
                break;
            case TYPE_VERIFY_ME:
                layout = mInflater.inflate(R.layout.view_verify_me_msg, parent, false);
                break;
            case TYPE_VERIFIED:
                layout = mInflater.inflate(R.layout.view_verified_msg, parent, false);
                break;
            default:
                layout = mInflater.inflate(R.layout.view_own_text_msg, parent, false);
                break;
        }
        return layout;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        int view_type = getItemViewType(cursor);
        ViewHolder holder = new ViewHolder();
        View layout = getConvertView(parent, view_type);
        initView(layout, holder);
        layout.setTag(holder);
        return layout;
    }

    @Override
    public void bindView(Context context, View view, Message msg) {
        // The tag was set in newView, and recycling is per view type, so the holder's fields match
        // this row's layout.
        final ViewHolder holder = (ViewHolder)view.getTag();
        fill(holder, msg);
    }

    /*
    Binds a message into the views of its row; views missing from the row layout are null and skipped.
     */
    public void fill(final ViewHolder holder, final Message message){
        // Rows are recycled, so the old text is cleared first. Otherwise a branch below that sets
        // no text would show the previous message's text.
        if (holder.textMessage != null) {
            holder.textMessage.setText("");
        }

        if(holder.msgStatus != null && message != null){
            // Heart state overrides the delivery icon. Otherwise the status number selects from
            // MESSAGE_STATUS_IMAGES.
            holder.msgStatus.setImageResource(message.isHearted ? R.drawable.btn_heart_active : MESSAGE_STATUS_IMAGES[message.messageStatus]);
            holder.msgStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //if the message is not timed, or the message has timed and the expiry timer has started (seen)
                    if (message.expiry <= 0 || (message.seen)) {
                        ((NewChatActivity) activity).didSelectMessage(message);
                    }
                }
            });
        }

        if(holder.timerIcon != null){
            TextUtil.setJottIconFont(holder.timerIcon);
        }

        // The avatar loads only when the chat partner has a profile image URL. Without one, a
        // recycled avatar view keeps whatever it last showed.
        if (holder.userImage != null && chat.user != null && !ViewUtil.isEmpty(chat.user.profileImageUrl)) {
            ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(activity, chat.user.profileImageUrl, holder.userImage);
            holder.userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.didClickProfileImage(chat.user);
                }
            });
        }

        if (holder.textMessage != null) {
            // Plain text is set first. The type and expiry branches below may then replace it with
            // a status label or a verification sentence.
            holder.textMessage.setText(message.text);
            //replace any text with verification stuff.
            if(message.type == 9) {
                // Type 9 text is rebuilt from string resources, not taken from message.text. The
                // sender sees one wording and the receiver another that also names their school
                // from UserPrefs.
                if (message.isMine(UserPrefs.getInstance().getUser().userId)) {
                    holder.textMessage.setText(getContext().getString(R.string.you_verified_format, chat.user.name));
                } else {
                    holder.textMessage.setText(getContext().getString(R.string.you_got_verified_format, chat.user.name, UserPrefs.getInstance().getUserSchool().name));
                }
                //hide the heart button so they cant heart the message
                if(holder.heartBtn != null){
                    holder.heartBtn.setVisibility(View.GONE);
                }
            }
            else {
                // Shown again because a recycled row may have hidden the heart for a verification
                // message.
                if(holder.heartBtn != null) {
                    holder.heartBtn.setVisibility(View.VISIBLE);
                }
            }

            // Timed text: type 0 with a positive expiry in seconds. The sender never sees the
            // content again, and the receiver passes through three states: unopened, counting
            // down, then viewed.
            if (message.type == 0 && message.expiry > 0) {
                if (message.isMine(UserPrefs.getInstance().getUser().userId)) {//sender
                    if(message.animate) {
                        // When animate is set, the content shows for one second and is then
                        // swapped for the sent label. Clearing the flag right away means later
                        // rebinds go straight to the label with no delay.
                        timerHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                //flash the text view to show a changed text
                                holder.textMessage.setVisibility(View.INVISIBLE);
                                holder.textMessage.setVisibility(View.VISIBLE);
                                ViewUtil.setItalicStyle(getContext(), holder.textMessage);
                                holder.textMessage.setText(getContext().getString(R.string.message_sent));
                            }
                        }, 1000);
                        message.animate = false; //turn it off for next time
                    }
                    else {
                        ViewUtil.setItalicStyle(getContext(), holder.textMessage);
                        holder.textMessage.setText(getContext().getString(R.string.message_sent));
                    }
                } else {//receiver
                    //if the other party has not seen this msg
                    if (!message.seen && !timerMap.containsKey(message.messageGuid)) {
                        String newMsg = getContext().getString(R.string.new_message_tap_to_view);
                        ViewUtil.setItalicStyle(getContext(), holder.textMessage);
                        holder.textMessage.setText(newMsg);
                        holder.timerIcon.setVisibility(View.VISIBLE);
                        holder.timerCount.setVisibility(View.VISIBLE);
                        holder.timerCount.setText(String.valueOf(message.expiry));
                        holder.heartBtn.setVisibility(View.GONE);
                        holder.textMessage.setEnabled(true);
                        holder.textMessage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Disabled at once so a second tap cannot start a second timer
                                // thread for the same message.
                                holder.textMessage.setEnabled(false); //disable click after it was clicked once.
                                //show the text and start the expiry timer
                                holder.textMessage.setText(message.text);

                                //set as "seen", then notify the other party that the message has been "seen".
                                message.seen = true;
                                // Order matters here. The listener hears about the opening, the
                                // countdown starts with message.expiry seconds, and update writes
                                // the seen flag back so later binds take the countdown branch.
                                listener.didClickTimedMessage(message);
                                registerMessageToTimer(message);
                                update(message);
                            }
                        });
                    }
                    //message has been seen already, but timer is still in progress
                    else if (timerMap.containsKey(message.messageGuid) && timerMap.get(message.messageGuid) > 0) {
                        if (timerMap.get(message.messageGuid) > 0) {
                            //update the text
                            holder.timerIcon.setVisibility(View.VISIBLE);
                            holder.timerCount.setVisibility(View.VISIBLE);
                            holder.timerCount.setText(String.valueOf(timerMap.get(message.messageGuid)));
                            holder.heartBtn.setVisibility(View.GONE);
                        }
                    }
                    //timer expired, set text to viewed
                    else {
                        // Also reached for a seen message that has no timer entry, for example
                        // after the adapter is recreated, so it shows as viewed at once.
                        ViewUtil.setItalicStyle(getContext(), holder.textMessage);
                        holder.textMessage.setText(getContext().getString(R.string.message_viewed));
                        // Clears the handler a recycled row may still hold from the unopened
                        // state, so tapping a viewed message does nothing.
                        holder.textMessage.setOnClickListener(null);
                        holder.timerIcon.setVisibility(View.GONE);
                        holder.timerCount.setVisibility(View.GONE);
                        holder.heartBtn.setVisibility(View.VISIBLE);
                    }
                }
            } else {

                // This guard checks only timerIcon, so it relies on timerCount and heartBtn
                // existing in every layout that has a timer icon.
                if (holder.timerIcon != null){
                    holder.timerIcon.setVisibility(View.GONE);
                    holder.timerCount.setVisibility(View.GONE);
                    holder.heartBtn.setVisibility(View.VISIBLE);
                }


                // An expiry of -2 only switches the text to italic; the text itself is unchanged.
                if (message.expiry == -2) {
                    ViewUtil.setItalicStyle(getContext(), holder.textMessage);
                }


            }
        }

        // Every media branch needs a non-empty image path or URL. Without one, the image view
        // keeps its size and visibility from the last bind.
        if (holder.imageMessage != null && !ViewUtil.isEmpty(message.image)) {
            ViewGroup.LayoutParams params = holder.imageMessage.getLayoutParams();
            params.width = (int)chatImageWidth;
            if (message.imageWidth > 0 && message.imageHeight > 0) {
                // Keeps the aspect ratio at the fixed width. With width 432 and an 800 by 600
                // image, the height is 432 times 600/800, which is 324. If either dimension is
                // missing or zero, the preview is a 432 by 432 square.
                params.height = (int) (chatImageWidth * ((float)message.imageHeight / message.imageWidth));
            } else {
                params.height = (int)chatImageWidth;
            }

            holder.imageMessage.setLayoutParams(params);
            if (holder.progress != null) {
                holder.progress.setVisibility(View.GONE);
            }
            // The tap-to-view label is a sibling of the image in the row layout, looked up through
            // the parent. The type 17, 18 and 7 branches below call it without a null check.
            ImageView tapToView =  (ImageView)((ViewGroup)holder.imageMessage.getParent()).findViewById(R.id.tap_to_view_label);

            // Type 6 is handled only for the sender. A received type 6 message gets size and
            // progress reset here, but no image load in this method.
            if(message.type == 6 && message.isMine(UserPrefs.getInstance().getUser().userId)){
                if (message.expiry <= 0) {
                    //already verified
                    holder.imageMessage.setVisibility(View.VISIBLE);
                    holder.textMessage.setVisibility(View.GONE);
                    holder.imageMessage.setBlur(false);
                    holder.imageMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onMediaClicked(message);
                        }
                    });
                    displayImage(holder, message);
                } else if (message.expiry > 0) {
                    //the message was sent, but the receiver has not viewed
                    if(message.messageStatus == Message.Status.SENT.ordinal() || message.messageStatus == Message.Status.PENDING.ordinal() ) {
                        holder.imageMessage.setVisibility(View.VISIBLE);
                        holder.textMessage.setVisibility(View.GONE);
                        holder.imageMessage.setBlur(true);
                        displayImage(holder, message);
                    }
                    else {
                        holder.imageMessage.setVisibility(View.GONE);
                        holder.textMessage.setVisibility(View.VISIBLE);
                        holder.textMessage.setText(R.string.photo_sent);
                        ViewUtil.setItalicStyle(getContext(), holder.textMessage);
                    }
                }
            }
            //video placeholder that is still preparing
            if (message.type == 17) {
                L.i("video placeholder showing progress bar");
                holder.imageMessage.setVisibility(View.GONE);
                holder.textMessage.setVisibility(View.GONE);
                tapToView.setVisibility(View.GONE);
                holder.progress.setVisibility(View.VISIBLE);
            }

            //video message
            if(message.type == 18 && ViewUtil.isNotEmpty(message.image)){
                holder.imageMessage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // A timed video that the receiver has seen has its local file deleted, and it
                // leaves downloadQueue so the GUID does not block anything later. The row then
                // shows the viewed label.
                if(message.expiry > 0){
                    if(message.seen){
                        Log.d(toString(), "removing the movie :"+ message.image);
                        FileUtil.deleteFile(message.image);
                        if (downloadQueue.contains(message.messageGuid)) {
                            downloadQueue.remove(message.messageGuid);
                        }
                        holder.imageMessage.setVisibility(View.GONE);
                        holder.textMessage.setVisibility(View.VISIBLE);
                        holder.textMessage.setText(R.string.photo_viewed);
                        tapToView.setVisibility(View.GONE);
                        ViewUtil.setItalicStyle(getContext(), holder.textMessage);
                    } else {
                        // A remote URL means the video is not local yet. The progress bar shows
                        // until SaveVideoAsyncTask replaces message.image with a file path; the
                        // rebind that follows then takes the local branch.
                        if(message.image.startsWith("http")) {
                            holder.imageMessage.setVisibility(View.GONE);
                            holder.textMessage.setVisibility(View.GONE);
                            tapToView.setVisibility(View.GONE);
                            holder.progress.setVisibility(View.VISIBLE);
                            if (!downloadQueue.contains(message.messageGuid)) {
                                L.i("start downloading");
                                new SaveVideoAsyncTask(message).execute();
                                downloadQueue.add(message.messageGuid);
                            }
                        }
                        else {

                            holder.progress.setVisibility(View.GONE);
                            holder.imageMessage.setVisibility(View.VISIBLE);
                            tapToView.setVisibility(View.VISIBLE);
                            holder.textMessage.setVisibility(View.GONE);
                            holder.imageMessage.setBlur(true);
                            holder.imageMessage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Duration metadata is in milliseconds, and integer division
                                    // turns it into whole seconds. For example "15500" becomes
                                    // expiry 15. update then writes that expiry back before the
                                    // media opens.
                                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                    retriever.setDataSource(message.image);
                                    String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                    int timeInt = Integer.parseInt(time)/1000;
                                    message.expiry = timeInt; //setting the correct expiry in seconds

                                    listener.didClickTimedMessage(message);
                                    listener.onMediaClicked(message);
                                    update(message);
                                }
                            });
                            displayImage(holder, message);
                        }
                    }
                } else {
                    // Untimed videos follow the same download-then-show path as timed ones, but
                    // once local they show unblurred and open without changing the message.
                    if(message.image.startsWith("http")){

                        L.i("video url - " + message.image);

                        holder.imageMessage.setVisibility(View.GONE);
                        holder.textMessage.setVisibility(View.GONE);
                        tapToView.setVisibility(View.GONE);
                        holder.progress.setVisibility(View.VISIBLE);
                        if(!downloadQueue.contains(message.messageGuid)) {
                            L.i("execute saveVideoAsyncTask");
                            new SaveVideoAsyncTask(message).execute();
                            downloadQueue.add(message.messageGuid);
                        }
                    }
                    else {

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
            //for receiver TAP PHOTO
            //for sender TAP PHOTO
            if (message.type == 7 && message.expiry > 0) {
                if(message.isMine(UserPrefs.getInstance().getUser().userId)) {
                   ViewUtil.setItalicStyle(getContext(), holder.textMessage);
                   holder.textMessage.setText(getContext().getString(R.string.photo_sent));
                }
                else {
                    if (message.seen) {
                        //already seen, now its viewed, we should delete the image file
                        //and within holder, replace the image with textview, showing photo viewed text
                        if (ViewUtil.isNotEmpty(message.image)) {
                            FileUtil.deleteFile(message.image);
                            Log.d(toString(), "message has seen and we are deleting the image:" + message.image);
                        }

                        holder.imageMessage.setVisibility(View.GONE);
                        holder.textMessage.setVisibility(View.VISIBLE);
                        holder.textMessage.setText(R.string.photo_viewed);
                        tapToView.setVisibility(View.GONE);
                        ViewUtil.setItalicStyle(getContext(), holder.textMessage);
                    } else if (!message.seen) {
                        holder.imageMessage.setVisibility(View.VISIBLE);
                        tapToView.setVisibility(View.VISIBLE);
                        holder.textMessage.setVisibility(View.GONE);
                        holder.imageMessage.setBlur(true);
                        holder.imageMessage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //mark seen
                                message.seen = true;
                                listener.didClickTimedMessage(message);
                                listener.onMediaClicked(message);
                                update(message);
                            }
                        });
                        displayImage(holder, message);
                    }
                }
            } else if (((message.type == 7) || message.type == 19) && message.expiry <= 0){
                holder.imageMessage.setVisibility(View.VISIBLE);
                holder.imageMessage.setBlur(false);
                //for received messages, dont show tap to view
                if(!message.isMine(UserPrefs.getInstance().getUser().userId)) {
                    tapToView.setVisibility(View.GONE);
                }
                holder.textMessage.setVisibility(View.GONE);
                holder.imageMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(message.type == 7) {
                            listener.onMediaClicked(message);
                        }
                        else {
                            listener.onStickerClicked(message);
                        }
                    }
                });
                displayImage(holder, message);
            }
        }

        // timestamp and deleteText are used without null checks, so every row layout must contain
        // both views.
        holder.timestamp.setText(TimeUtil.getFormattedChatTime(message.sentTime));
        holder.deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    L.d("deleted");
                    // Deleting requeries the cursor only when the database reports success.
                    deleteMessage(message);
                }
        });

        if (holder.heartBtn != null) {
            holder.heartBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles locally and updates the icon at once, then writes back with update
                    // and tells the listener, so the heart does not wait for a requery.
                    message.isHearted = !message.isHearted;
                    holder.heartBtn.setImageResource(message.isHearted ? R.drawable.btn_heart_active : R.drawable.btn_heart_default);
                    update(message);
                    listener.onHeartClicked(message);
                }
            });
            //default
            holder.heartBtn.setImageResource(message.isHearted ? R.drawable.btn_heart_active : R.drawable.btn_heart_default);
        }
        if(holder.btnYes != null){
            holder.btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Accepting sends the confirmation only if the sender has not already verified
                    // this user. Otherwise it just sets the hide flag and redraws.
                    if (!UserVerificationManager.getInstance().didUserVerifyMe(message.senderUserId)) {
                        progressDialog.show();
                        verifyUser(message);
                    } else {
                        message.hideVerifyButtons = true;
                        notifyDataSetChanged();
                    }
                }
            });
            holder.btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //declining just removes the message locally
                    deleteMessage(message);
                }
            });

            // Either kind of verification hides both buttons. The else branch shows them again
            // because the row may be recycled.
            if(message.isVerified){
                holder.btnYes.setVisibility(View.GONE);
                holder.btnNo.setVisibility(View.GONE);
            }
            else if(UserVerificationManager.getInstance().didUserVerifyMe(message.senderUserId)){
                holder.btnYes.setVisibility(View.GONE);
                holder.btnNo.setVisibility(View.GONE);
            }
            else {
                holder.btnYes.setVisibility(View.VISIBLE);
                holder.btnNo.setVisibility(View.VISIBLE);
            }
        }

        // Only the contact-notice layouts include userAddedImage, and their texts, star and add
        // button are used without further checks. chat.user must be non-null here.
        if(holder.userAddedImage != null){
            if (!ViewUtil.isEmpty(chat.user.profileImageUrl)) {
                ManagerFactory.getSharedContext().getImageLoaderManager().loadThumbNailImage(activity, chat.user.profileImageUrl, holder.userAddedImage);
                holder.userAddedImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.didClickProfileImage(chat.user);
                    }
                });

            }

            //set the texts
            holder.addedYouText.setText(getContext().getString(R.string.added_you_format, chat.user.name));
            holder.addToContactsText.setText(getContext().getString(R.string.add_contact_format, chat.user.name));
            TextUtil.setJottIconFont(holder.star);
            holder.addToContactsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addUserToContacts(message);
                }
            });
        }
    }

    /**
     * Picks a loader from type and location. Type 18 with an existing local file loads a video
     * thumbnail. Type 19 uses the sticker file if it exists, or else the URL with a fallback
     * drawable. Other http URLs load directly for type 7 and with a GlideCallback for the message
     * otherwise. Anything else is read as a local file. A type 18 whose file is missing falls
     * through to the URL and file cases.
     */
    private void displayImage(final ViewHolder holder, final Message message){
        Log.d("stickerLoading", "display Image Type:"+message.type);
        if(message.type == 18  && ViewUtil.isNotEmpty(message.image) && new File(message.image).exists()) {
            ManagerFactory.getSharedContext().getImageLoaderManager().loadVideoThumbNailImage(activity, message.image, holder.imageMessage);
        }
        else if(message.type == 19){
            if(message.getStickerFilePath() != null && new File(message.getStickerFilePath()).exists()) {
                String file = message.getStickerFilePath();
                Log.d("stickerLoading", "file:" + file);
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImageFromFile(activity, file, holder.imageMessage);
            }
            else {
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(activity, message.image, R.drawable.ic_sticker_unavailable, holder.imageMessage);
            }
        }
        else if(message.image.startsWith("http")) {
            Log.d("stickerLoading", "Image Type:"+message.type);
            //download image from network
            if(message.type == 7) {
                Log.d("stickerLoading", "Image Type loading direct:");
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(activity, message.image, holder.imageMessage);
            }
            else {
                Log.d("stickerLoading", "Image Type loading callback:");
                // This branch passes getContext() cast to Activity rather than the activity field,
                // so the adapter's context must be an Activity.
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage((Activity) getContext(), message.image, holder.imageMessage, new GlideCallback(message));
            }
        }
        else {
            Log.d("stickerLoading", "Image Type loading local direct:");
            ManagerFactory.getSharedContext().getImageLoaderManager().loadImageFromFile(activity, message.image, holder.imageMessage);
        }
    }

    /**
     * Downloads a remote video to a local file on a background thread. The result reaches
     * onPostExecute on the UI thread, so message and downloadQueue change only there.
     */
    private class SaveVideoAsyncTask extends AsyncTask<Void, Integer, String> {

        private Message message;

        public SaveVideoAsyncTask(Message message) {
            this.message = message;
        }

        protected String doInBackground(Void... params) {
            URL url;
            try {
                L.i("start the download of " + message.image);
                url = new URL(message.image);
                //create the new connection
                long startTime = System.currentTimeMillis();
                URLConnection urlConn = url.openConnection();

                // ChatImageUtil derives the target file from the URL, so the same URL maps to the
                // path it returns for it.
                File file = ChatImageUtil.getOutputMediaVideoFile(message.image);
                L.i("to " + file.getAbsolutePath());

                // The connection attempt gives up after 5 seconds, and each read gives up after 30
                // seconds of silence. Either failure surfaces as an IOException and the method
                // returns null.
                urlConn.setConnectTimeout(5000);
                urlConn.setReadTimeout(30000);

                InputStream is = urlConn.getInputStream();
                BufferedInputStream inStream = new BufferedInputStream(is, 5120);
                FileOutputStream outStream = new FileOutputStream(file);
                byte[] buff = new byte[5120];

                int len;
                // Copies in 5120-byte chunks. read returns -1 only at end of stream, and the last
                // chunk may be shorter, which is why write uses len.
                while ((len = inStream.read(buff)) != -1) {

                    outStream.write(buff, 0, len);
                }

                outStream.flush();
                outStream.close();
                inStream.close();

                L.i("download completed in "
                        + ((System.currentTimeMillis() - startTime) / 1000)
                        + " sec");
                return file.getAbsolutePath();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A null result tells onPostExecute the download failed.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String fileName) {
            super.onPostExecute(fileName);
            if(fileName != null){
                // point the message at the downloaded local video
                message.image = fileName;
                // update writes back the local path, so fill's next bind sees a non-http path and
                // shows the thumbnail. The GUID stays in downloadQueue.
                update(message);
            } else {
                // allow the download to be started again on the next bind
                downloadQueue.remove(message.messageGuid);
            }
        }
    }

    /**
     * Asks the server to add the chat partner as a contact. Success and failure both mark the user
     * as a contact locally and turn this message into the type 15 notice. The failure path also
     * queues the add with PendingMessageManager. Nothing but the dialog dismissal happens when the
     * listener or chat user is null.
     */
    private void addUserToContacts(final Message message){
        progressDialog.show();
        ManagerFactory.getSharedContext().getNetworkCallManager().addContact(chat.user.userId, new JLResponseManagerListener<SimpleStatusResponse>() {
            @Override
            public void onResponse(SimpleStatusResponse data) {
            	
            	progressDialog.dismiss();

                if (listener != null) {
                if (chat.user != null) {
                    UserManager.getInstance().insertOrUpdateContact(chat.user);
                    listener.addedContact(chat.user.userId);
                    chat.user.isUserContact = true;

                    //turn the message into an "is now a contact" notice
                    message.text = getContext().getString(R.string.is_now_a_contact_format, chat.user.name);
                    message.type = 15;
                    update(message);
                }
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            	progressDialog.dismiss();

                if (listener != null) {
                if (chat.user != null) {
                    UserManager.getInstance().insertOrUpdateContact(chat.user);
                    listener.addedContact(chat.user.userId);
                    chat.user.isUserContact = true;

                    //turn the message into an "is now a contact" notice
                    message.text = getContext().getString(R.string.is_now_a_contact_format, chat.user.name);
                    message.type = 15;
                    update(message);
                    //retry the add later
                    PendingMessageManager.getInstance().addContact(chat.user.userId);
                }
                }
            }

            @Override
            public SimpleStatusResponse parseResponse(String responseString) {
                return JottContextWrapper.readValue(responseString, SimpleStatusResponse.class);
            }
        });
    }

    private void verifyUser(final Message message) {
        // The progress dialog is passed to userConfirm and is not dismissed in this method. The
        // listener is called without a null check on failure.
        ManagerFactory.getSharedContext().getNetworkCallManager().userConfirm(progressDialog, chat.user.userId, new JLResponseManagerListener<SimpleStatusResponse>() {
            @Override
            public void onResponse(SimpleStatusResponse data) {
                // Recording the verification means later binds see didUserVerifyMe for this user.
                // MQTTUtil then notifies the sender, and update writes back isVerified, which
                // hides the buttons.
                UserVerificationManager.getInstance().setIVerifiedUser(chat.user.userId);
                message.isVerified = true;
                MQTTUtil.notifyVerified( message.senderUserId, false);
                update(message);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onAPIError(error.getMessage());
            }

            @Override
            public SimpleStatusResponse parseResponse(String responseString) {
                return JottContextWrapper.readValue(responseString, SimpleStatusResponse.class);
            }
        });
    }

    /**
     * Starts a one-second countdown for an opened timed message. Each tick runs on the UI thread:
     * while the value is 0 or more it redraws and subtracts 1, and once it is below 0 it
     * interrupts the timer thread. With expiry 3 the value goes 3, 2, 1, 0, -1, and the fifth tick
     * ends the thread.
     */
    private void registerMessageToTimer(final Message message){
        timerMap.put(message.messageGuid, message.expiry);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Thread timerThread = Thread.currentThread();
                while(!Thread.currentThread().isInterrupted()){
                    try {
                        Thread.sleep(1000);
                        // timerMap and the adapter are touched only on the UI thread; the
                        // background thread only sleeps and posts.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(message != null && timerMap.get(message.messageGuid) >= 0){
                                    //count down once per second and redraw
                                    notifyDataSetChanged();
                                    timerMap.put(message.messageGuid, timerMap.get(message.messageGuid) - 1);
                                } else {
                                    //countdown finished, stop the timer thread
                                    timerThread.interrupt();
                                }

                            }
                        });

                    }catch (InterruptedException e){
                        //restore the flag so the loop ends
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }).start();
    }

    /**
     * Marks the chat partner as a contact and has MessageManager add a notice with the formatted
     * text for this chat. The cursor requeries only if that succeeds.
     */
    public void addedUserToMyContacts(){
        chat.user.isUserContact = true;
        boolean success = MessageManager.getInstance().addedUserToMyContacts(chat.chatId, getContext().getString(R.string.added_to_your_contacts_because_you_replied_format, chat.user.name));
        requeryOnSuccess(success);
    }

    /**
     * Returns the stored count plus one, or 0 when no countdown exists. A stored 4 gives 5, and a
     * finished countdown stored at -1 gives 0.
     */
    public int getTimerCount(Message message){
        return timerMap.containsKey(message.messageGuid) ? timerMap.get(message.messageGuid) + 1 : 0;
    }

    private void deleteMessage(Message message) {
        boolean success = MessageManager.getInstance().deleteMessage(message);
        requeryOnSuccess(success);
    }

    /**
     * Reloads the cursor only after a successful database change, so a failed delete or insert
     * leaves the list as it is. The flag is returned unchanged.
     */
    private boolean requeryOnSuccess(boolean success) {
        if (success) {
            requeryData();
        }
        return success;
    }

}
