/*
 * Shows messages in a swipeable list and picks one of two row layouts from each message's type.
 * Each recycled row is filled from the message at its position. The list is either replaced whole
 * by add(ArrayList) or grown by add(Message), and both refresh the list. A type 13 row whose
 * sender or sender picture is missing starts a network lookup. Its reply updates every matching
 * message, stores the user and refreshes again. Row taps, heart toggles, deletions and deep link
 * taps go to a Listener, which must be set before rows are tapped because the row, heart and
 * delete handlers call it directly.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.base.SwipeBaseAdapter;
import com.pelvonix.android.jottmessenger.adapter.viewholders.SwipeHolder;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.response.UserDataResponse;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.pelvonix.android.jottmessenger.util.strings.DeepLinkSpanConverter;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.droidparts.util.L;

public class JottMessageListAdapter extends SwipeBaseAdapter {

    //List Adapter View Types
    private static final int TYPE_USER_JOINED_SCHOOL = 0;
    /**
     * getItemViewType returns these values as indices, so they must stay between 0 and
     * TYPE_MAX_COUNT - 1 for ListView to recycle rows by type.
     */
    private static final int TYPE_TEXT_MESSAGE = 1;
    private static final int TYPE_MAX_COUNT = 2;

    private User jottUser;
    private Listener listener;
    /**
     * Marker stored as a fetched user's picture URL when the server sent none. The URL is then
     * non-empty, so fill does not fetch that user again and shows a blank picture.
     */
    private final String NO_PROFILE_PIC = "no_profile_pic";

    /**
     * add(ArrayList) swaps in the caller's list object itself, so the caller and this adapter
     * share it after that call.
     */
    private ArrayList<Message> messages = new ArrayList<>();
    private LayoutInflater mInflater = null;

    public JottMessageListAdapter(Context ctx) {
        super(ctx);
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setJottUser(User jottUser) {
        this.jottUser = jottUser;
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
        // Ids are plain positions, so they shift when a message is deleted.
        return position;
    }

    @Override
    public int getItemViewType(int position) {

        Message message = messages.get(position);
        int type;

        // text messages (0) and app update messages (21) use the text layout, all others the user layout
        switch (message.type) {

            case 0:
            case 21:
                type = TYPE_TEXT_MESSAGE;
                break;
            default:
                // Type 13 and every other type except 0 and 21 use the user-joined layout.
                type = TYPE_USER_JOINED_SCHOOL;
                break;
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    /**
     * Looks up each child view once per inflated row. A view that the chosen layout lacks comes
     * back null, which is why fill checks userImage, textMessage, fullName and heartBtn before
     * using them.
     */
    public void initView(View convertView, ViewHolder viewHolder) {
        super.initView(convertView, viewHolder);
        viewHolder.frontView = convertView.findViewById(R.id.front);
        viewHolder.jottImage = (CircleImageView) convertView.findViewById(R.id.jott_image);
        viewHolder.textMessage = (TextView) convertView.findViewById(R.id.text_msg);
        viewHolder.userImage = (CircleImageView) convertView.findViewById(R.id.single_user_image);
        viewHolder.fullName = (TextView) convertView.findViewById(R.id.text_name);
        viewHolder.userName = (TextView) convertView.findViewById(R.id.text_user_name);
        viewHolder.heartBtn = (ImageButton) convertView.findViewById(R.id.btn_heart);
        viewHolder.timestamp = (TextView) convertView.findViewById(R.id.text_timestamp);
        viewHolder.deleteText = (TextView) convertView.findViewById(R.id.text_delete);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        // only inflate the view if it's null
        ViewHolder viewHolder;
        // ListView only hands back a convertView of the same type, because getViewTypeCount
        // reports two types. That is why the tag's holder always matches the layout.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            //create view based on type
            convertView = getConvertView(parent, type);
            initView(convertView, viewHolder);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        fill(viewHolder, position);

        return convertView;
    }

    /**
     * Runs on every bind, including rebinds of recycled rows. Click handlers are created again
     * each time so they capture the current message and position.
     */
    public void fill(final ViewHolder holder, final int position) {
        super.fill(holder, position);

        final Message message = messages.get(position);

        // The avatar uses the bundled jott drawable when no user is set or the user has no picture
        // URL.
        if(jottUser != null) {
            if(!ViewUtil.isEmpty(jottUser.profileImageUrl)) {
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage((Activity) getContext(), jottUser.profileImageUrl, holder.jottImage);
            } else {
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage((Activity) getContext(), R.drawable.jott, holder.jottImage);
            }
        } else {
            ManagerFactory.getSharedContext().getImageLoaderManager().loadImage((Activity) getContext(), R.drawable.jott, holder.jottImage);
        }

        // A type 13 row with no sender, or a sender with no picture URL, asks for the user on each
        // bind until the reply fills message.user. The reply then refreshes the list.
        if(message.type == 13) {
            if(message.user == null || ViewUtil.isEmpty(message.user.profileImageUrl)) {
                getUserData(message);
            }
        }

        if (holder.userImage != null && message.user != null && !ViewUtil.isEmpty(message.user.profileImageUrl)) {

           // The NO_PROFILE_PIC marker means the user was fetched but has no picture, so the image
           // is cleared instead of loaded.
           if(!message.user.profileImageUrl.equals(NO_PROFILE_PIC)) {
               ManagerFactory.getSharedContext().getImageLoaderManager().loadImage((Activity) getContext(), message.user.profileImageUrl, holder.userImage);
           } else {
               holder.userImage.setImageBitmap(null);
           }
        } else {
           // Clears the picture a recycled row may still show from its last message.
           if(holder.userImage != null){
               holder.userImage.setImageBitmap(null);
           }
        }

        if (holder.textMessage != null) {
            if (message.type == 0) {
                holder.textMessage.setText(message.text);
            } else if(message.type == 13) {
                // Server text wins if present. Otherwise the line is built from the sender's name,
                // with message.school's name added when schoolId is set, and stays blank while the
                // sender is still being fetched. The school branch needs message.school to be
                // non-null whenever schoolId is non-empty.
                if(ViewUtil.isEmpty(message.text)) {
                    if(message.user == null) {
                        holder.textMessage.setText("");
                    } else if(ViewUtil.isEmpty(message.schoolId)) {
                        holder.textMessage.setText(getContext().getString(R.string.your_friend_joined_jott_format, message.user.name));
                    } else {
                        holder.textMessage.setText(getContext().getString(R.string.your_friend_joined_school_format, message.user.name, message.school.name));
                    }
                } else {
                    holder.textMessage.setText(message.text);
                }

            } else if(message.type == 21 && message.text != null) {

                // The clickable spans from linkDeepLinks only receive taps with LinkMovementMethod
                // set. A tap reports the message's link field to the listener.
                holder.textMessage.setMovementMethod(LinkMovementMethod.getInstance());
                holder.textMessage.setText(TextUtil.linkDeepLinks(message.text, new DeepLinkSpanConverter(), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        L.i("clicked deep link");
                        if(listener != null) {
                            listener.doDeepLinkAction(message.link);
                        }
                    }
                }));
            }
        }

        if (holder.fullName != null && message.user != null) {
            // userName is set whenever fullName exists, so any layout with text_name must also
            // contain text_user_name.
            holder.fullName.setText(message.user.name);
            holder.userName.setText(message.user.userName);
        }

        holder.frontView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.didClickJottMessage(message);
            }
        });

        if(holder.heartBtn != null) {
            holder.heartBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the message at the bound position when tapped and flips its heart. It
                    // updates the icon at once, then reports that message.
                    Message m = messages.get(position);
                    m.isHearted = !m.isHearted;

                    holder.heartBtn.setImageResource(m.isHearted ? R.drawable.btn_heart_active : R.drawable.btn_heart_default);
                    listener.onHeartClicked(messages.get(position));
                }
            });

            // Sets the icon from the stored state on each bind, so a recycled row does not keep
            // another message's heart.
            holder.heartBtn.setImageResource(message.isHearted ? R.drawable.btn_heart_active : R.drawable.btn_heart_default);
        }


        // No null checks here, so both layouts must contain text_timestamp and text_delete.
        holder.timestamp.setText(TimeUtil.getFormattedChatTime(message.sentTime));


        holder.deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told first, then the message is removed by position. Later rows
                // shift up, for example deleting index 2 of 5 moves old index 3 to 2, and
                // notifyDataSetChanged rebinds them with their new positions.
                listener.onDeleteClicked(messages.get(position));
                messages.remove(position);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Requests the sender's data by msg.userId. Only the id is taken from msg; the reply is
     * matched against the whole list.
     */
    private void getUserData(final Message msg) {

        ManagerFactory.getSharedContext()
                .getNetworkCallManager()
                .getUserData(null, msg.userId,
                        new JLResponseManagerListener<UserDataResponse>() {
                            @Override
                            public void onResponse(UserDataResponse success) {
                                Log.d("newNetworkCall", "getUserData Response:");

                                // Gives the fetched user to every type 13 message from that
                                // sender, not only the one that asked. The loop variable hides the
                                // outer msg, and each type 13 message needs a non-null userId for
                                // equals.
                                for(Message msg : messages) {
                                    if (msg.type == 13 && msg.userId.equals(success.user.userId)) {

                                        // Swapping an empty URL for the marker stops fill from
                                        // fetching this user again on later binds.
                                        if(ViewUtil.isEmpty(success.user.profileImageUrl)) {
                                            success.user.profileImageUrl = NO_PROFILE_PIC;
                                        }

                                            msg.user = success.user;
                                        }
                                }

                                // Saves the user to local storage as a one-item list before the
                                // list is refreshed.
                                ArrayList<User> users = new ArrayList<>();
                                users.add(success.user);
                                UserManager.getInstance().insertOrUpdate(users);
                                notifyDataSetChanged();
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Errors are only logged. message.user stays unset, so the next
                                // bind of that row asks again.
                                Log.d("newNetworkCall", "getUserData Error Response:" + error.toString());
                            }

                            @Override
                            public UserDataResponse parseResponse(String responseString) {
                                // Turns the raw reply text into a UserDataResponse.
                                return JottContextWrapper.readValue(responseString, UserDataResponse.class);
                            }
                });
    }

    /**
     * Inflates without attaching to parent, as ListView adds the row itself. Any unknown type
     * falls back to the text layout.
     */
    private View getConvertView(ViewGroup parent, int type) {
        View convertView;
        switch (type) {
            case TYPE_TEXT_MESSAGE:
                convertView = mInflater.inflate(R.layout.jott_text_msg, parent, false);
                break;
            case TYPE_USER_JOINED_SCHOOL:
                convertView = mInflater.inflate(R.layout.jott_user_joined_school, parent, false);
                break;
            default:
                convertView = mInflater.inflate(R.layout.jott_text_msg, parent, false);

        }
        return convertView;
    }

    /**
     * Replaces the list and refreshes it.
     */
    public void add(ArrayList<Message> messages) {
        this.messages = messages;
        this.notifyDataSetChanged();
    }


    /**
     * Appends to the current list, which after add(ArrayList) is the caller's list.
     */
    public void add(Message message) {
        this.messages.add(message);
        this.notifyDataSetChanged();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for user actions on rows. setListener has to be called before rows can take taps.
     */
    public interface Listener {

        public void onDeleteClicked(Message message);
        public void onHeartClicked(Message message);
        public void didClickJottMessage(Message message);
        public void doDeepLinkAction(String link);
    }


    /**
     * Holds the child views of either layout. A field for a view that the inflated layout lacks
     * stays null.
     */
    public static class ViewHolder extends SwipeHolder {
        public View frontView;
        public CircleImageView jottImage;
        public TextView textMessage;
        public CircleImageView userImage;
        public TextView fullName;
        public TextView userName;
        public ImageButton heartBtn;
        public TextView timestamp;
        public TextView deleteText;
    }
}
