package com.pelvonix.android.jottmessenger.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.activity.NewChatActivity;
import com.pelvonix.android.jottmessenger.adapter.listeners.AdapterInteractionListener;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.ChatManager;
import com.pelvonix.android.jottmessenger.db.GroupManager;
import com.pelvonix.android.jottmessenger.db.MessageManager;
import com.pelvonix.android.jottmessenger.db.PendingMessageManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.eventbus.event.CreateGroupBackgroundEvent;
import com.pelvonix.android.jottmessenger.eventbus.event.UpdateGroupBackgroundEvent;
import com.pelvonix.android.jottmessenger.fragment.ChatConsoleFragment;
import com.pelvonix.android.jottmessenger.model.Chat;
import com.pelvonix.android.jottmessenger.model.Group;
import com.pelvonix.android.jottmessenger.model.Message;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.model.Suggestion;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.response.SimpleStatusResponse;
import com.pelvonix.android.jottmessenger.model.response.UserDataResponse;
import com.pelvonix.android.jottmessenger.util.AlarmUtil;
import com.pelvonix.android.jottmessenger.util.DefaultPrefs;
import com.pelvonix.android.jottmessenger.util.MiscUtil;
import com.pelvonix.android.jottmessenger.util.ProfileStoryManager;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;
import com.ixsatro.android.commonlibrary.views.JLTextView;
import com.ixsatro.android.commonlibrary.views.ProfileCenterCountDownImage;
import com.ixsatro.android.commonlibrary.views.UnderLineTextView;

import de.greenrobot.event.EventBus;
import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ChatRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int TYPE_SINGLE_CHAT = 0;
    private final int TYPE_GROUP_CHAT = 1;
    private final int TYPE_SEE_ALL_SUGGESTIONS = 2;
    private final int TYPE_NO_SUGGESTIONS = 3;
    private final int TYPE_HEADER = 100;
    private final int TYPE_FOOTER = 101;
    private final int TYPE_SUGGESTIONS = 102;
    private Context mContext;
    private ArrayList<Chat> mData;
    private LayoutInflater mInflater;
    private AdapterInteractionListener mListener;
    private boolean mNoHeader = true;
    private boolean mNoFooter = true;
    private School mSchool;
    private User mUser;
    private ArrayList<Suggestion> mSuggestions = new ArrayList<>();
    private int mCurrentIndex = 0;
    private HashMap<Integer, Suggestion> mCurrentSuggestions = new HashMap<>();
    private boolean mNoChat;
    private boolean mHasInsertedSuggestion = false;

    public ChatRecyclerViewAdapter(Context context, ArrayList<Chat> data, AdapterInteractionListener listener) {
        mContext = context;
        mData = data;
        mInflater = LayoutInflater.from(context);
        mListener = listener;
        handleFooterData();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ChatHolder holder;
        switch (viewType) {
            case TYPE_SINGLE_CHAT:
            case TYPE_GROUP_CHAT:
                holder = new ChatHolder(mInflater.inflate(R.layout.view_chat_list_item_new, parent, false));
                break;
            case TYPE_SEE_ALL_SUGGESTIONS:
                holder = new ChatHolder(mInflater.inflate(R.layout.item_single_text, parent, false));
                break;
            case TYPE_NO_SUGGESTIONS:
                holder = new ChatHolder(mInflater.inflate(R.layout.item_empty_contacts, parent, false));
                break;
            case TYPE_HEADER:
                holder = new ChatHolder(mInflater.inflate(R.layout.view_mascot, parent, false));
                break;
            case TYPE_FOOTER:
                holder = new ChatHolder(mInflater.inflate(R.layout.view_start_chat, parent, false));
                break;
            case TYPE_SUGGESTIONS:
                holder = new ChatHolder(mInflater.inflate(R.layout.home_suggestions_layout, parent, false));
                break;
            default:
                holder = new ChatHolder(mInflater.inflate(R.layout.view_chat_list_item_new, parent, false));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (mData != null) {
            if (position < mData.size() && null != mData.get(position)) {
                switch (mData.get(position).type) {
                    case TYPE_SINGLE_CHAT:
                        handleSingleChatView((ChatHolder) holder, position);
                        break;
                    case TYPE_GROUP_CHAT:
                        handleGroupChatView((ChatHolder) holder, position);
                        break;
                    case TYPE_HEADER:
                        handleHeaderView((ChatHolder) holder, position);
                        break;
                    case TYPE_FOOTER:
                        handleFooterView((ChatHolder) holder, position);
                        break;
                    case TYPE_SUGGESTIONS:
                        initSuggestionView(mSuggestions, (ChatHolder) holder);
                        break;
                    default:
                        break;
                }
            } else if (mData.size() == 0 && position == 0) {
                handleEmptyContacts((ChatHolder) holder);
            } else if (position == mData.size()) {
                handleSeeAllSuggestions((ChatHolder) holder);
            }
        }
    }

    private void initSuggestionView(ArrayList<Suggestion> suggestions, ChatHolder holder) {
        if (suggestions.size() > 0 && !mCurrentSuggestions.isEmpty()) {
            shuffleSuggestions(holder, suggestions);
        } else if (suggestions.size() > 0) {
            for (int i = 0; i < holder.NO_SUGGESTIONS; i++) {
                if (i < suggestions.size()) {
                    holder.SuggestionViews[i].setVisibility(View.VISIBLE);
                    generateSuggestion(holder, suggestions, i);
                } else {
                    holder.SuggestionViews[i].setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    private void generateSuggestion(ChatHolder holder, ArrayList<Suggestion> suggestions, int position) {
        Suggestion suggestion = suggestions.get(position);
        mCurrentSuggestions.put(position, suggestion);

        if (position < holder.SuggestionViews.length) {
            if (position > mCurrentIndex) {
                mCurrentIndex = position;
            }
            updateSuggestionHolderView(holder, suggestions, suggestion, position);

            if (holder.SuggestionUserAction[position] != null) {
                holder.SuggestionUserAction[position].setText(mContext.getString(R.string.add_friends));
                holder.SuggestionUserAction[position].setBackgroundResource(0);
                holder.SuggestionUserAction[position].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.SuggestionUserAction[position].setText("");
                        holder.SuggestionUserAction[position].setBackgroundResource(R.drawable.ic_check_mark_gray);
                        Bundle bundle = new Bundle();
                        bundle.putInt("action_code", 161);
                        bundle.putString("user_id", suggestion.userId);
                        mListener.onAdaptertInteraction(bundle);
                        Handler handler = new Handler();
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                updateNewSuggestions(holder, suggestions, position);
                            }
                        };
                        handler.postDelayed(runnable, 1000);
                    }
                });
            }
        }
    }

    private void updateSuggestionHolderView(ChatHolder holder, ArrayList<Suggestion> suggestions, Suggestion suggestion, int position) {
        if (holder.SuggestionUserImage[position] != null) {
            ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(mContext, suggestion.profile, holder.SuggestionUserImage[position]);
            holder.SuggestionUserImage[position].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    User user = UserManager.getInstance().getUserByIdWithAll(suggestion.userId);
                    if (mListener != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("action_code", 184);
                        bundle.putSerializable("user", user);
                        mListener.onAdaptertInteraction(bundle);
                    }
                }
            });
        }
        if (holder.SuggestionUserName[position] != null) {
            holder.SuggestionUserName[position].setText(suggestion.name);
        }

        if (holder.SuggestionUserType[position] != null) {
            holder.SuggestionUserType[position].setVisibility(View.INVISIBLE);
        }
        if (holder.SuggestionUserCancel[position] != null) {
            holder.SuggestionUserCancel[position].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ignoreSuggestions(suggestion.userId);
                    updateNewSuggestions(holder, suggestions, position);
                }
            });
        }
    }

    private void ignoreSuggestions(String toFriend) {
        UserManager.getInstance().setSuggestionAction(toFriend, User.SuggestionAction.IGNORE.ordinal());
        ManagerFactory.getSharedContext().getNetworkCallManager().ignoreSuggestion(toFriend, new JLResponseManagerListener<SimpleStatusResponse>() {

            @Override
            public void onResponse(SimpleStatusResponse success) {
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                PendingMessageManager.getInstance().ignoreSuggestion(toFriend);
            }

            @Override
            public SimpleStatusResponse parseResponse(String response) {
                return JottContextWrapper.readValue(response, SimpleStatusResponse.class);
            }
        });
    }

    private void updateNewSuggestions(ChatHolder holder, ArrayList<Suggestion> suggestions, int position) {
        mCurrentSuggestions.remove(position);
        mCurrentIndex++;
        if (mCurrentIndex < (suggestions.size())) {
            Suggestion suggestion = suggestions.get(mCurrentIndex);
            if (position < holder.SuggestionViews.length) {
                if (position > mCurrentIndex) {
                    mCurrentIndex = position;
                }
                mCurrentSuggestions.put(position, suggestion);
                updateSuggestionHolderView(holder, suggestions, suggestion, position);
                if (holder.SuggestionUserCancel[position] != null) {
                    holder.SuggestionUserCancel[position].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ignoreSuggestions(suggestion.userId);
                            updateNewSuggestions(holder, suggestions, position);
                        }
                    });
                }
                if (holder.SuggestionUserAction[position] != null) {
                    holder.SuggestionUserAction[position].setBackgroundResource(0);
                    holder.SuggestionUserAction[position].setText(mContext.getString(R.string.add_friends));
                    holder.SuggestionUserAction[position].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            holder.SuggestionUserAction[position].setText("");
                            holder.SuggestionUserAction[position].setBackgroundResource(R.drawable.ic_check_mark_gray);
                            updateNewSuggestions(holder, suggestions, position);
                            Bundle bundle = new Bundle();
                            bundle.putInt("action_code", 161);
                            bundle.putString("user_id", suggestion.userId);
                            mListener.onAdaptertInteraction(bundle);
                        }
                    });
                }
            }
        } else {
            shuffleSuggestions(holder, suggestions);
        }
    }

    private void shuffleSuggestions(ChatHolder holder, ArrayList<Suggestion> suggestions) {
        Iterator<Map.Entry<Integer, Suggestion>> iterator = mCurrentSuggestions.entrySet().iterator();
        ArrayList<Suggestion> activeSuggestions = new ArrayList<>();

        while (iterator.hasNext()) {
            Map.Entry<Integer, Suggestion> pair = iterator.next();
            activeSuggestions.add(pair.getValue());
        }

        for (int i = 0; i < holder.NO_SUGGESTIONS; i++) {
            if (i < activeSuggestions.size()) {
                holder.SuggestionViews[i].setVisibility(View.VISIBLE);
                updateShuffleSuggestion(holder, suggestions, activeSuggestions.get(i), i);
            } else {
                mCurrentSuggestions.remove(i);
                holder.SuggestionViews[i].setVisibility(View.INVISIBLE);
                if (i == 0) {
                    removeSuggestions();
                }
            }
        }
    }

    private void updateShuffleSuggestion(ChatHolder holder, ArrayList<Suggestion> suggestions, Suggestion suggestion, int position) {
        mCurrentSuggestions.put(position, suggestion);
        updateSuggestionHolderView(holder, suggestions, suggestion, position);
        if (holder.SuggestionUserAction[position] != null) {
            holder.SuggestionUserAction[position].setText(mContext.getString(R.string.add_friends));
            holder.SuggestionUserAction[position].setBackgroundResource(0);
            holder.SuggestionUserAction[position].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.SuggestionUserAction[position].setText("");
                    holder.SuggestionUserAction[position].setBackgroundResource(R.drawable.ic_check_mark_gray);
                    Bundle bundle = new Bundle();
                    bundle.putInt("action_code", 161);
                    bundle.putString("user_id", suggestion.userId);
                    mListener.onAdaptertInteraction(bundle);
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            updateNewSuggestions(holder, suggestions, position);
                        }
                    };
                    handler.postDelayed(runnable, 1000);
                }
            });
        }
    }


    @Override
    public int getItemCount() {
        if (mData.size() != 0) {
            // If there's no suggestions, then don't add 1 here
            return mData.size() + ((null != mSuggestions && mSuggestions.size() > 0) ? 1 : 0);
        }
        // A single item for the empty contacts view
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (mData != null) {
            if (mData.size() == 0 && position == 0) {
                return TYPE_NO_SUGGESTIONS;
            }

            if (position == mData.size()) {
                return TYPE_SEE_ALL_SUGGESTIONS;
            } else if (mData.get(position) != null) {
                return mData.get(position).type;
            }
        }
        return TYPE_SINGLE_CHAT;
    }

    private void handleSeeAllSuggestions(ChatHolder holder) {
        if (holder.seeAllText != null) {
            holder.seeAllText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("action_code", 204);
                        mListener.onAdaptertInteraction(bundle);
                    }
                }
            });
        }
    }

    public void refreshSchool() {
        if (mData != null && mData.size() == 0) {
            notifyItemChanged(0);
        }
    }

    private void handleEmptyContacts(ChatHolder holder) {
        if (holder.emptyButton != null && holder.emptyImage != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.emptyImage.getLayoutParams();
            int dp = (int) TextUtil.dpToPixel(1, mContext);
            holder.emptyButton.setPadding(22 * dp, 18 * dp, 22 * dp, 19 * dp);
            if (TextUtil.isEmptyOrNull(UserPrefs.getInstance().getUserSchool().name)) {
                holder.emptyImage.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_jott_confirm_school));
                params.setMargins(0, 50 * dp, 0, 50 * dp);
                holder.emptyButton.setText(mContext.getString(R.string.connect_your_school));
                holder.emptyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("action_code", 206);
                            mListener.onAdaptertInteraction(bundle);
                        }
                    }
                });
            } else if (!UserPrefs.getInstance().getDidSyncContacts()) {
                holder.emptyImage.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.icon_add_your_contacts));
                params.setMargins(0, 12 * dp, 0, 37 * dp);
                holder.emptyButton.setText(mContext.getString(R.string.sync_your_contacts));
                holder.emptyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("action_code", 149);
                            mListener.onAdaptertInteraction(bundle);
                        }
                    }
                });
            } else {
                holder.emptyImage.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_jott_friends));
                params.setMargins(0, 50 * dp, 0, 50 * dp);
                holder.emptyButton.setText(mContext.getString(R.string.invite));
                holder.emptyButton.setPadding(85 * dp, 18 * dp, 85 * dp, 19 * dp);
                holder.emptyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("action_code", 205);
                            mListener.onAdaptertInteraction(bundle);
                        }
                    }
                });
            }
            holder.emptyImage.setLayoutParams(params);
        }
    }

    private void handleFooterData() {
        if (mData != null) {
            if (mNoHeader && mNoFooter) {
                mNoChat = (mData.size() == 0);
            } else if (!mNoFooter && !mNoHeader) {
                mNoChat = (mData.size() <= 2);
            } else {
                mNoChat = (mData.size() <= 1);
            }
        }
    }

    public void updateUser(String id) {
        if (mData != null) {
            for (int i = 0; i < mData.size(); i++) {
                if (mData.get(i).type == TYPE_SINGLE_CHAT) {
                    if (mData.get(i).user != null) {
                        if (id.equals(mData.get(i).user.userId)) {
                            notifyItemChanged(i);
                        }
                    }
                }
            }
        }
    }


    public void handleHeaderData() {
        if (mData != null) {
            mUser = UserPrefs.getInstance().getUser();
            DefaultPrefs defaultPrefs = DefaultPrefs.getInstance();

            mSchool = UserPrefs.getInstance().getUserSchool();

            // No header once the school is connected and unlocked, or when the country isn't supported
            if ((mSchool.locked == 0 && !TextUtil.isEmptyOrNull(mSchool.name)) || !defaultPrefs.isCountrySupported()) {
                if (hasHeader()) {
                    removeHeader();
                }
                mNoHeader = true;
            } else {
                if (!hasHeader()) {
                    Chat chat = new Chat();
                    chat.type = TYPE_HEADER;
                    mData.add(0, chat);
                    mNoHeader = false;
                }
            }
        }
    }

    public void handleSuggestionData(ArrayList<Suggestion> suggestions) {
        Log.d("ChatList", "handleSuggestionData:" + String.valueOf(mData));
        mSuggestions = suggestions;
        mCurrentSuggestions.clear();
        mCurrentIndex = 0;

        if (null != mData && !mHasInsertedSuggestion) {
            Chat chat = new Chat();
            chat.type = TYPE_SUGGESTIONS;
            mData.add(chat);
            mHasInsertedSuggestion = true;
        }

        notifyDataSetChanged();
    }

    public void removeSuggestions() {
        if (mData != null) {
            for (int i = 0; i < mData.size(); i++) {
                if ((mData.get(i) != null) && (TYPE_SUGGESTIONS == mData.get(i).type)) {
                    mData.remove(i);
                    if (null != mSuggestions) {
                        mSuggestions.clear();
                    }
                    notifyDataSetChanged();
                    return;
                }
            }
        }
    }


    private void removeHeader() {
        if (mData != null && mData.size() > 0 && mData.get(0) != null && TYPE_HEADER == mData.get(0).type) {
            mData.remove(0);
        }
    }

    private boolean hasHeader() {
        return mData != null && mData.size() > 0 && mData.get(0) != null && TYPE_HEADER == mData.get(0).type;
    }

    private void updateSingleChatUser(Chat chat, User user, int position) {
        if (chat != null && user != null && chat.user != null) {
            if (user.userId.equals(chat.user.userId)) {
                Log.d("updateNickNameTest", "ChatRecyclerViewAdapter updateSingleChatUser called chat.type before nickName: " + chat.user.getProperName());
                chat.user = user;
                Log.d("updateNickNameTest", "ChatRecyclerViewAdapter updateSingleChatUser called chat.type after nickName:" + chat.user.getProperName());
                notifyItemChanged(position);
            }
        }
    }

    private void updateGroupChatUser(Chat chat, User user, int position) {
        if (chat != null && user != null && chat.users != null) {
            for (int i = 0; i < chat.users.size(); i++) {
                User chatUser = chat.users.get(i);
                if (chatUser != null) {
                    if ((user.userId).equals(chatUser.userId)) {
                        chat.users.remove(i);
                        chat.users.add(i, user);
                        notifyItemChanged(position);
                        return;
                    }
                }
            }
        }
    }

    public void updateUserNickName(User user) {
        Log.d("updateNickNameTest", "ChatRecyclerViewAdapter updateUserNickName called");
        if (user != null && mData != null) {
            for (int i = 0; i < mData.size(); i++) {
                Chat chat = mData.get(i);
                if (chat != null) {
                    Log.d("updateNickNameTest", "ChatRecyclerViewAdapter updateUserNickName called chat.type:" + chat.type);
                    switch (chat.type) {
                        case TYPE_SINGLE_CHAT:
                            updateSingleChatUser(chat, user, i);
                            break;
                        case TYPE_GROUP_CHAT:
                            updateGroupChatUser(chat, user, i);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void handleFooterView(ChatHolder holder, int position) {
        if (TYPE_FOOTER == mData.get(position).type) {
            if (holder.inviteButton != null) {
                holder.inviteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("action_code", 181);
                            mListener.onAdaptertInteraction(bundle);
                        }
                    }
                });
            }

            if (holder.newChatButton != null) {
                if (mNoChat) {
                    holder.newChatButton.setVisibility(View.VISIBLE);
                } else {
                    holder.newChatButton.setVisibility(View.GONE);
                }
                holder.newChatButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("action_code", 182);
                            mListener.onAdaptertInteraction(bundle);
                        }
                    }
                });
            }

        }
    }

    private void handleHeaderView(ChatHolder holder, int position) {
        if (TYPE_HEADER == mData.get(position).type) {
            if (holder.mascotLeftImage != null) {
                if (!TextUtil.isEmptyOrNull(mSchool.profile)) {
                    ManagerFactory.getSharedContext().getImageLoaderManager().loadImage((Activity) mContext, mSchool.profile, holder.mascotLeftImage);
                } else {
                    holder.mascotLeftImage.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_mascot_avatar));
                }
            }

            if (holder.mascotRightImage != null && holder.mascotTitle != null) {
                if (!TextUtil.isEmptyOrNull(mSchool.name)) {
                    holder.mascotTitle.setText(mSchool.name);
                    holder.mascotRightImage.getDrawable().setColorFilter(ContextCompat.getColor(mContext, R.color.black), PorterDuff.Mode.SRC_ATOP);
                } else {
                    holder.mascotTitle.setText(mContext.getString(R.string.connect_school));
                    holder.mascotRightImage.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_arrow_purple));
                }
                holder.mascotRightImage.setOnClickListener(getHeaderClickListener());
                holder.mascotTitle.setOnClickListener(getHeaderClickListener());
            }

            if (holder.mascotContainer != null) {
                holder.mascotContainer.setOnClickListener(getHeaderClickListener());
            }
        }
    }

    private View.OnClickListener getHeaderClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("action_code", 183);
                    mListener.onAdaptertInteraction(bundle);
                }
            }
        };
    }

    private void handleGroupChatView(ChatHolder holder, final int position) {
        final Chat chat = mData.get(position);
        if (chat != null && TYPE_GROUP_CHAT == chat.type) {
            preSetChat(holder);
            if (holder.userImage != null) {
                holder.userImage.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_group_default));
                if ((null != GroupManager.getInstance().getGroup(chat.chatId) && !TextUtil.isEmptyOrNull(GroupManager.getInstance().getGroup(chat.chatId).cover))) {
                    ManagerFactory.getSharedContext().getImageLoaderManager().loadImage((Activity) mContext, GroupManager.getInstance().getGroup(chat.chatId).cover, holder.userImage);
                }
            }

            if (holder.title != null) {
                if ((null != GroupManager.getInstance().getGroup(chat.chatId) && !TextUtil.isEmptyOrNull(GroupManager.getInstance().getGroup(chat.chatId).name))) {
                    holder.title.setText(GroupManager.getInstance().getGroup(chat.chatId).name);
                } else if ((null != GroupManager.getInstance().getGroup(chat.chatId))) {
                    holder.title.setText(GroupManager.getInstance().getGroup(chat.chatId).getDefaultName());
                }
                holder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_group_avatar, 0, 0, 0);
                holder.title.setCompoundDrawablePadding(10);
            }

            if (chat.muted > 0) {
                if (holder.lastChat != null) {
                    holder.lastChat.setTextColor(ContextCompat.getColor(mContext, R.color.text_gray_muted));
                }
                if (holder.muteIcon != null) {
                    holder.muteIcon.setVisibility(View.VISIBLE);
                }
            } else {
                if (null != GroupManager.getInstance().getGroup(chat.chatId)) {
                    if (!TextUtil.isEmptyOrNull(GroupManager.getInstance().getGroup(chat.chatId).status)) {
                        if (GroupManager.getInstance().getGroup(chat.chatId).status.equals(mContext.getString(R.string.disbanded))) {
                            if (holder.userImage != null) {
                                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage((Activity) mContext, R.drawable.ic_group_muted, holder.userImage);
                            }
                        }
                    }
                }
            }

            handleCommonChat(holder, chat, position);
        }
    }

    private void handleProfileStory(ChatHolder holder, int position) {
        if (holder.userImage != null && holder.userImage instanceof ProfileCenterCountDownImage) {
            ((ProfileCenterCountDownImage) holder.userImage).hideTimerEffect();
            User user = mData.get(position).user;
            if (user != null) {
                if (ProfileStoryManager.hasMedia(user.userId)) {
                    Log.d("setIndicatorTest", "hasMedia UserId:" + user.userId);
                    ((ProfileCenterCountDownImage) holder.userImage).showCountDown((int) ProfileStoryManager.getExpiration(user.userId));
                    if (ProfileStoryManager.hasNewStory(user.userId)) {
                        Log.d("setIndicatorTest", "setClick(false) UserId:" + user.userId);
                        ((ProfileCenterCountDownImage) holder.userImage).setClicked(false);
                    } else {
                        Log.d("setIndicatorTest", "setClick(true) UserId:" + user.userId);
                        ((ProfileCenterCountDownImage) holder.userImage).setClicked(true);
                    }
                }
            }
        }
    }


    private void handleSingleChatView(ChatHolder holder, int position) {
        Chat chat = mData.get(position);

        if (chat.type == TYPE_SINGLE_CHAT) {
            preSetChat(holder);
            handleProfileStory(holder, position);
            if (chat.user != null && !chat.user.isPartial() && (holder.title != null)) {
                if (chat.user.isJottUser()) {
                    String[] userNameSplit = chat.user.getProperName().trim().split(" ");
                    if (userNameSplit.length > 1) {
                        chat.name = userNameSplit[0] + ((userNameSplit[1].length() > 0) ? (" " + userNameSplit[1].charAt(0)) : "");
                        holder.title.setText(chat.name);
                    } else {
                        chat.name = chat.user.getProperName();
                        holder.title.setText(chat.name);
                    }
                    if (chat.user.userId.equals("1")) {
                        holder.title.setText("Jott");
                    }
                } else {
                    holder.title.setText(chat.user.getProperName());
                }
            } else {
                getUserData(chat.chatId);
            }
            if (holder.userImage != null) {
                if (chat.user != null) {
                    if (!ViewUtil.isEmpty(chat.user.profileImageUrl)) {
                        ManagerFactory.getSharedContext().getImageLoaderManager().loadImage((Activity) mContext, chat.user.profileImageUrl, holder.userImage);
                    } else if ("1".equals(chat.user.userId)) {
                        ManagerFactory.getSharedContext().getImageLoaderManager().loadImage((Activity) mContext, R.drawable.jott, holder.userImage);
                    } else {
                        holder.userImage.setImageBitmap(null);
                    }
                } else {
                    holder.userImage.setImageBitmap(null);
                }
            }
            handleCommonChat(holder, chat, position);
        }
    }

    private void handleCommonChat(ChatHolder holder, final Chat chat, final int position) {
        if (holder.lastChat != null) {
            if (chat.pendingImage != null) {
                holder.lastChat.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.btn_camera_gray_default), null, null, null);
                holder.lastChat.setText(mContext.getString(R.string.sent_a_photo));
            } else {
                holder.lastChat.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                holder.lastChat.setText(chat.getProperPendingText());
            }
        }

        if (holder.timeStamp != null) {
            holder.timeStamp.setText(TimeUtil.getFormattedChatTime(chat.recentTime));
        }

        if (holder.unreadIndicator != null) {
            if (chat.seen) {
                holder.unreadIndicator.setVisibility(View.GONE);
            } else {
                holder.unreadIndicator.setVisibility(View.VISIBLE);
            }
        }

        if (holder.userImage != null) {
            holder.userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Prevent clicking on your image redirect to your profile.
                    if (chat != null && chat.user != null && chat.user.userId != null &&
                            !chat.user.userId.equals(UserPrefs.getInstance().getUser().userId)) {
                        if (mListener != null) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("action_code", 184);
                            bundle.putSerializable("user", chat.user);
                            mListener.onAdaptertInteraction(bundle);
                        }
                    }
                }
            });
        }

        if (holder.chatContainer != null) {
            holder.chatContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("action_code", 185);
                        bundle.putSerializable("chat", chat);
                        mListener.onAdaptertInteraction(bundle);
                    }
                    //clicking on it will make it "seen" immediately
                    if (MessageManager.getInstance().chatHasUnSeenTimedMessages(chat)) {
                        mData.get(position).seen = false;
                    } else {
                        mData.get(position).seen = true;
                    }
                    notifyItemChanged(position);
                }
            });
        }

    }

    private void preSetChat(ChatHolder holder) {
        if (holder.title != null) {
            holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.title.setText("");
        }
        if (holder.userImage != null) {
            holder.userImage.setImageDrawable(null);
        }
        if (holder.muteIcon != null) {
            holder.muteIcon.setVisibility(View.GONE);
        }
        if (holder.lastChat != null) {
            holder.lastChat.setTextColor(ContextCompat.getColor(mContext, R.color.text_light_gray));
        }
    }


    private void getUserData(String userId) {
        ManagerFactory.getSharedContext().getNetworkCallManager().getUserData(null, userId,
                new JLResponseManagerListener<UserDataResponse>() {

                    @Override
                    public void onResponse(UserDataResponse success) {
                        Log.d("newNetworkCall", "getUserData Response:");
                        for (Chat chat : mData) {
                            if (success.user.userId.equals(chat.chatId)) {
                                chat.user = success.user;
                                MiscUtil.saveUserData(success);
                                Log.d("updateEvent", "getUserData ChatRecycerViewAdapter called");
                                notifyDataSetChanged();
                                return;
                            }
                        }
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


    public void startMutePendingIntent() {
        for (int i = 0; i < mData.size(); i++) {
            long muteTime = mData.get(i).muted;
            String groupId = mData.get(i).chatId;
            if (muteTime > System.currentTimeMillis()) {
                AlarmUtil.setAlarm(mContext, muteTime, groupId);
            }
        }
    }

    public void updateTyping(Chat chat) {
        if (chat != null) {
            for (Chat mChat : mData) {
                if (chat != null && chat.chatId.equals(mChat.chatId)) {
                    Log.d("zzz", "newchatlistadapter update chat:" + chat.isTyping);
                    mChat.isTyping = chat.isTyping;
                }
            }
        }
    }

    public void updateChat(Chat chat) {
        boolean updateSuccess = true;
        for (int i = 0; i < mData.size(); i++) {
            if (chat != null && (chat.chatId).equals(mData.get(i).chatId)) {
                updateSuccess = false;
                mData.remove(i);
                mData.add(i, chat);
            }
        }
        if (updateSuccess) {
            if (mNoHeader) {
                mData.add(0, chat);
            } else {
                mData.add(1, chat);
            }
        }

        notifyDataSetChanged();
    }

    public void addAll(ArrayList<Chat> data) {
        if (mSuggestions.size() != 0) {
            Chat chat = new Chat();
            chat.type = TYPE_SUGGESTIONS;
            data.add(chat);
        }
        mData = data;
        mNoFooter = true;
        mNoHeader = true;
        handleFooterData();
        notifyDataSetChanged();
    }

    public Chat getItem(int position) {
        if (position < 0 || position >= mData.size()) {
            return null;
        }
        return mData.get(position);
    }

    public void deleteItem(int position) {
        mData.remove(position);
        handleFooterData();
        notifyDataSetChanged();
    }

    public void updateReadChat(String id) {
        for (Chat chat : mData) {
            if (!TextUtil.isEmptyOrNull(id) && id.equals(chat.chatId)) {
                if (chat.type == TYPE_SINGLE_CHAT) {
                    chat.seen = MessageManager.getInstance().isChatSeen(chat.id);
                } else {
                    chat.seen = MessageManager.getInstance().isGroupChatSeen(chat.id);
                }
                Log.d("updateEvent", "updateReadChat ChatRecycerViewAdapter called");
                notifyDataSetChanged();

                return;
            }
        }
    }

    public void add(Chat chat) {
        int position = getExistingChatPosition(chat.chatId);
        if (position != -1) {
            chat.id = mData.get(position).id;
            chat.user = mData.get(position).user;
            chat.users = mData.get(position).users;
            mData.remove(position);
        }
        if (mNoHeader) {
            mData.add(0, chat);
        } else {
            mData.add(1, chat);
        }
        handleFooterData();
        notifyDataSetChanged();
    }



    private int getExistingChatPosition(String id) {
        int position = 0;
        for (Chat chat : mData) {
            if (!TextUtil.isEmptyOrNull(id) && id.equals(chat.chatId)) {
                return position;
            }
            position++;
        }
        return -1;
    }

    public void addUserToChat(Chat chat, User user) {
        for (Chat _chat : mData) {
            if (!TextUtil.isEmptyOrNull(chat.chatId) && chat.chatId.equals(_chat.chatId)) {
                _chat.addUser(user);
                return;
            }
        }
    }

    public void update(Chat chat) {
        for (int i = 0; i < mData.size(); i++) {
            if (chat != null && !TextUtil.isEmptyOrNull(chat.chatId) && chat.chatId.equals(mData.get(i).chatId)) {
                mData.remove(i);
            }
        }
        if (mNoHeader) {
            mData.add(0, chat);
        } else {
            mData.add(1, chat);
        }

        handleFooterData();
        Log.d("updateEvent", "updateChat() ChatRecycerViewAdapter called");
        notifyDataSetChanged();
    }

    public Chat getChat(String id) {
        for (Chat chat : mData) {
            if (!TextUtil.isEmptyOrNull(id) && id.equals(chat.chatId)) {
                return chat;
            }
        }
        return null;
    }

    public void delete(String id) {
        for (int i = 0; i < mData.size(); i++) {
            if (!TextUtil.isEmptyOrNull(id) && id.equals(mData.get(i).chatId)) {
                mData.remove(i);
            }
        }
        handleFooterData();
        notifyDataSetChanged();
    }

    public void updateMuteStatus() {
        for (int i = 0; i < mData.size(); i++) {
            Chat chat = mData.get(i);
            if (chat != null && !TextUtil.isEmptyOrNull(chat.chatId) && !TextUtil.isEmptyOrNull(UserPrefs.getInstance().getUnMuteGroup(chat.chatId))) {
                chat.muted = 0;
                ChatManager.getInstance().updateChat(chat);
                Group group = GroupManager.getInstance().getGroup(chat.chatId);
                GroupManager.getInstance().addGroup(group);
                UserPrefs.getInstance().deductUpdateUnMuteNumber();
                UserPrefs.getInstance().deleteUnMuteGroup(chat.chatId);
                updateChat(chat);
            }
        }
    }

    public void updateUI() {
        int unHandledNumber = UserPrefs.getInstance().getUIUpdateNumbers();
        for (int i = 0; i < mData.size(); i++) {
            Chat chat = mData.get(i);
            if (chat != null && !TextUtil.isEmptyOrNull(chat.chatId) && (UserPrefs.getInstance().getUIUpdateGroup(chat.chatId) > 0)) {
                unHandledNumber -= UserPrefs.getInstance().deleteUIUpdateGroup(chat.chatId);
                updateChat(ChatManager.getInstance().getChatById(chat.chatId));
                EventBus.getDefault().post(new UpdateGroupBackgroundEvent(chat.chatId));
            }
        }
        if (unHandledNumber > 0) {
            ArrayList<Chat> newGroupChat = ChatManager.getInstance().getChats(unHandledNumber);
            EventBus.getDefault().post(new CreateGroupBackgroundEvent(unHandledNumber));
            for (int i = newGroupChat.size() - 1; i >= 0; i--) {
                if (!mData.contains(newGroupChat.get(i))) {
                    if (mNoHeader) {
                        mData.add(0, newGroupChat.get(i));
                    } else {
                        mData.add(1, newGroupChat.get(i));
                    }
                    UserPrefs.getInstance().deductUIUpdateNumbers(UserPrefs.getInstance().deleteUIUpdateGroup(newGroupChat.get(i).chatId));
                }
            }
            UserPrefs.getInstance().clearUIUpdateNumbers();

            Log.d("updateEvent", "updateUI ChatRecycerViewAdapter called");
            notifyDataSetChanged();
        }
        if (((NewChatActivity) mContext).getFragment("chatMessageFragment") != null) {
            ((ChatConsoleFragment) ((NewChatActivity) mContext).getFragment("chatMessageFragment")).refreshData();
        }
    }

    public void didClickTimedMessage(Message message) {
        for (Chat chat : mData) {
            if (chat.id == message.messageChatId) {
                if (MessageManager.getInstance().chatHasUnSeenTimedMessages(chat)) {
                    chat.seen = false;
                } else {
                    chat.seen = true;
                }
            }
        }
        notifyDataSetChanged();
    }

    public class ChatHolder extends RecyclerView.ViewHolder {
        public final int NO_SUGGESTIONS = 4;
        protected CircleImageView userImage;
        protected JLTextView timeStamp;
        protected ImageView unreadIndicator;
        protected JLTextView title;
        protected ImageView muteIcon;
        protected JLTextView lastChat;
        protected JLTextView inviteButton;
        protected JLTextView newChatButton;
        protected CircleImageView mascotLeftImage;
        protected ImageView mascotRightImage;
        protected JLTextView mascotTitle;
        protected RelativeLayout mascotContainer;
        protected RelativeLayout chatContainer;
        protected UnderLineTextView seeAllText;
        protected JLTextView emptyTitle;
        protected ImageView emptyImage;
        protected JLTextView emptyButton;

        protected View SuggestionViews[] = new View[NO_SUGGESTIONS];
        public CircleImageView SuggestionUserImage[] = new CircleImageView[NO_SUGGESTIONS];
        public JLTextView SuggestionUserName[] = new JLTextView[NO_SUGGESTIONS];
        public JLTextView SuggestionUserType[] = new JLTextView[NO_SUGGESTIONS];
        public JLTextView SuggestionUserAction[] = new JLTextView[NO_SUGGESTIONS];
        public ImageView SuggestionUserCancel[] = new ImageView[NO_SUGGESTIONS];

        public ChatHolder(View itemView) {
            super(itemView);
            itemView.setLongClickable(true);

            userImage = (CircleImageView) itemView.findViewById(R.id.single_user_image);
            timeStamp = (JLTextView) itemView.findViewById(R.id.text_timestamp);
            unreadIndicator = (ImageView) itemView.findViewById(R.id.unread_indicator);
            title = (JLTextView) itemView.findViewById(R.id.text_title);
            muteIcon = (ImageView) itemView.findViewById(R.id.img_mute_icon);
            lastChat = (JLTextView) itemView.findViewById(R.id.text_last_chat);
            inviteButton = (JLTextView) itemView.findViewById(R.id.btn_invite);
            newChatButton = (JLTextView) itemView.findViewById(R.id.tv_newChat);
            mascotLeftImage = (CircleImageView) itemView.findViewById(R.id.mascot_left_image);
            mascotRightImage = (ImageView) itemView.findViewById(R.id.mascot_right_image);
            mascotTitle = (JLTextView) itemView.findViewById(R.id.mascot_title);
            mascotContainer = (RelativeLayout) itemView.findViewById(R.id.mascot_container);
            chatContainer = (RelativeLayout) itemView.findViewById(R.id.front);
            seeAllText = (UnderLineTextView) itemView.findViewById(R.id.single_text_title);
            emptyTitle = (JLTextView) itemView.findViewById(R.id.empty_contact_title);
            emptyImage = (ImageView) itemView.findViewById(R.id.empty_contact_image);
            emptyButton = (JLTextView) itemView.findViewById(R.id.empty_contact_button);
            SuggestionViews[0] = itemView.findViewById(R.id.squadItem1);
            SuggestionViews[1] = itemView.findViewById(R.id.squadItem2);
            SuggestionViews[2] = itemView.findViewById(R.id.squadItem3);
            SuggestionViews[3] = itemView.findViewById(R.id.squadItem4);
            if (SuggestionViews[0] != null) {
                extractDetailView();
            }
        }

        public void extractDetailView() {
            for (int i = 0; i < SuggestionViews.length; i++) {
                if (SuggestionViews[i] != null) {
                    SuggestionUserImage[i] = (CircleImageView) SuggestionViews[i].findViewById(R.id.find_friends_suggestions_profile);
                    SuggestionUserName[i] = (JLTextView) SuggestionViews[i].findViewById(R.id.find_friends_suggestions_name);
                    SuggestionUserType[i] = (JLTextView) SuggestionViews[i].findViewById(R.id.find_friends_suggestions_type);
                    SuggestionUserAction[i] = (JLTextView) SuggestionViews[i].findViewById(R.id.find_friends_suggestions_action);
                    SuggestionUserCancel[i] = (ImageView) SuggestionViews[i].findViewById(R.id.find_friends_suggestions_cancel);
                }
            }
        }

    }
}
