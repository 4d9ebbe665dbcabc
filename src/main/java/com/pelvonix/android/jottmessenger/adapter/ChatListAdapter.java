package com.pelvonix.android.jottmessenger.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.base.SwipeBaseAdapter;
import com.pelvonix.android.jottmessenger.adapter.viewholders.SwipeHolder;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.ChatManager;
import com.pelvonix.android.jottmessenger.db.MessageManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.model.Chat;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.response.UserDataResponse;
import com.pelvonix.android.jottmessenger.util.GroupImageUtil;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

import java.util.ArrayList;
import java.util.List;

public class ChatListAdapter extends SwipeBaseAdapter {
    private final static String TAG = ChatListAdapter.class.getSimpleName();
    private LayoutInflater mInflater = null;
    private ArrayList<Chat> chats = new ArrayList<>();
    private Listener listener;
    private ChatManager chatManager;
    private MessageManager messageManager;

    private Activity activity;

    public static class ViewHolder extends SwipeHolder {
        public ImageView image;
        public ViewGroup imageHolder;
        public TextView title;
        public TextView lastChatText;
        public TextView timestamp;
        public ImageView unreadIndicator;
        public RelativeLayout background;
    }

    public ChatListAdapter(Activity activity) {
        super(activity);
        this.activity = activity;
        mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        chatManager = ChatManager.getInstance();
        messageManager = MessageManager.getInstance();
    }

    @SuppressWarnings("checkstyle:designforextension")
    @Override
    public int getCount() {
        return chats.size();
    }

    @SuppressWarnings("checkstyle:designforextension")
    @Override
    public Chat getItem(int position) {
        return chats.get(position);
    }

    @SuppressWarnings("checkstyle:designforextension")
    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("checkstyle:designforextension")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.view_chat_list_item, parent, false);
            initView(convertView, holder);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        fill(holder, position);
        return convertView;
    }

    public void initView(View convertView, ViewHolder holder) {
        super.initView(convertView, holder);
        holder.image = (ImageView) convertView.findViewById(R.id.single_user_image);
        holder.title = (TextView) convertView.findViewById(R.id.text_title);
        holder.lastChatText = (TextView) convertView.findViewById(R.id.text_last_chat);
        holder.timestamp = (TextView) convertView.findViewById(R.id.text_timestamp);
        holder.imageHolder = (ViewGroup) convertView.findViewById(R.id.group_picture_combiner);
        holder.unreadIndicator = (ImageView) convertView.findViewById(R.id.unread_indicator);
        holder.background = (RelativeLayout) convertView.findViewById(R.id.front);
    }

    public void fill(ViewHolder holder, int position) {
        super.fill(holder, position);
        final Chat chat = chats.get(position);
        if (chat.type == 0) {
            if (chat.user == null || chat.user.isPartial()) {
                getUserData(chat.chatId);
            } else {
                String[] userNameSplit = chat.user.name.trim().split(" ");
                if (userNameSplit.length > 1) {
                    chat.name = userNameSplit[0] + (userNameSplit[1].length() > 0 ? " " + userNameSplit[1].charAt(0) : "");
                    holder.title.setText(chat.name);
                } else {
                    chat.name = chat.user.name;
                    holder.title.setText(chat.name);
                }

                if(chat.user.userId.equals("1")) {
                    holder.title.setText("Jott");
                }
            }
        } else if (chat.type == 1 && chat.users != null) {
            chat.name = getGroupName(chat);
            holder.title.setText(chat.name);
        }

        if (chat.type == 0 && chat.user != null) {
            holder.imageHolder.setVisibility(View.GONE);
            if (!ViewUtil.isEmpty(chat.user.profileImageUrl)) {
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(activity, chat.user.profileImageUrl, holder.image);
            } else if(chat.user.userId.equals("1")) {
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(activity, R.drawable.jott, holder.image);
            } else {
                holder.image.setImageBitmap(null);
            }
        } else if (chat.type == 1 && chat.users != null) {
            GroupImageUtil.makeGroupImage(activity, holder.imageHolder, chat);
        } else {
            holder.imageHolder.setVisibility(View.GONE);
            holder.image.setImageBitmap(null);
        }

        if (chat.pendingImage != null) {
            holder.lastChatText.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.btn_camera_gray_default), null, null, null);
            holder.lastChatText.setText(activity.getString(R.string.sent_a_photo));
        } else {
            holder.lastChatText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            holder.lastChatText.setText(chat.pendingText);
        }
        holder.timestamp.setText(TimeUtil.getFormattedChatTime(chat.recentTime));
        if (chat.seen) {
            holder.unreadIndicator.setVisibility(View.GONE);
        } else {
            holder.unreadIndicator.setVisibility(View.VISIBLE);
        }

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chat != null && chat.user != null && chat.user.userId != null && !chat.user.userId.equals(UserPrefs.getInstance().getUser().userId)
                        && listener != null) {
                    listener.onProfileClicked(chat.user);
                }
            }
        });
        holder.background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chat != null && listener != null) {
                    listener.onChatClicked(chat);
                }
            }
        });
    }

    private void getUserData(String userId) {
        ManagerFactory.getSharedContext().getNetworkCallManager().getUserData(null,
                userId, new JLResponseManagerListener<UserDataResponse>() {
                    @Override
                    public void onResponse(UserDataResponse success) {
                        Log.d("newNetworkCall", "getUserData Response:");
                        for(Chat chat : chats) {
                            if(chat.chatId.equals(success.user.userId)) {
                                chat.user = success.user;
                                ArrayList<User> users = new ArrayList<>();
                                users.add(success.user);
                                UserManager.getInstance().insertOrUpdate(users);
                                notifyDataSetChanged();
                                break;
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("newNetworkCall", "getUserData Error Response:" + error.toString());
                    }

                    @Override
                    public UserDataResponse parseResponse(String s) {
                        return JottContextWrapper.readValue(s, UserDataResponse.class);
                    }
                });
    }

    private String getGroupName(Chat chat) {
        StringBuilder sb = new StringBuilder();
        if (chat.users.size() <= 4) {
            for (User user : chat.users) {
                if (user.userId.equals(UserPrefs.getInstance().getUser().userId)) {
                    continue;
                }
                String[] userNameSplit = user.name.trim().split(" ");
                sb.append(userNameSplit[0]).append(", ");
                if (sb.length() > 100) {
                    break;
                }
            }
            return sb.length() > 2 ? sb.substring(0, sb.length() - 2).toString() : sb.toString();
        }
        return chat.users.get(0).userId.equals(UserPrefs.getInstance().getUser().userId) ? chat.users.get(1).name.split(" ")[0] + " + " + (chat.users.size() - 1) + " more" : chat.users.get(0).name.split(" ")[0] + " + " + (chat.users.size() - 1) +  " more";
    }


    /**
     * Method use to add a single chat to the list
     */
    public void add(Chat chat) {
        int position;
        if ((position = getExistingChatPosition(chat.chatId)) != -1) {
            chat.id = chats.get(position).id;
            chat.user = chats.get(position).user;
            chat.users = chats.get(position).users;
            chats.remove(position);
        }
        chats.add(0, chat);
        notifyDataSetChanged();
    }

    public void addUserToChat(Chat chat, User user) {
        for(Chat _chat : chats) {
            if(_chat.chatId.equals(chat.chatId)) {
                _chat.addUser(user);
            }
        }
    }

    private int getExistingChatPosition(String chatId) {
        int index = 0;
        for (Chat chat : chats) {
            if (chat.chatId.equals(chatId)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Method used to add a full collection of chats to the list
     */
    public void addAll(List<Chat> chats) {
        this.chats = new ArrayList<Chat>(chats);
        notifyDataSetChanged();
    }

    public void clear() {
        this.chats.clear();
        notifyDataSetChanged();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }


    public interface Listener {
        public void onChatClicked(Chat chat);

        public void onProfileClicked(User user);

        public void onDeleteClicked(Chat chat);
    }

    /**
     * Method user to update a single chat in the list
     */
    public void update(Chat chat) {
        for (int i = 0; i < chats.size(); i++) {
            if (chats.get(i).chatId.equals(chat.chatId)) {
                chats.remove(i);
            }
        }
        chats.add(0, chat);
        notifyDataSetChanged();
    }

    public Chat getChat(String groupId) {
        for (Chat chat : chats) {
            if (chat.chatId.equals(groupId)) {
                return chat;
            }
        }
        return null;
    }

    /**
     * Method that check if a group has unseen timeouts messages and sets the chat one to seen if none are found
     */
    public void didClickTimedMessage(Message message) {
        for (Chat chat : chats) {
            if (chat.id == message.messageChatId) {
                if (messageManager.chatHasUnSeenTimedMessages(chat)) {
                    chat.seen = false;
                } else {
                    chat.seen = true;
                }
            }
        }
        notifyDataSetChanged();
    }
}
