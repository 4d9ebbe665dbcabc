/*
 * Backs the start-chat screen's list, switching between a sectioned contact list and search
 * results. In the list modes, position 0 holds a nested horizontal list of recent users, position
 * 1 a friends header, then one row per Jott user, a device-contacts header, and one row per device
 * contact. updateSearchResult and updateUserNameSearch switch to the two search modes, and only
 * updateData returns the adapter to a list mode by calling assignMode. Every bind runs all six
 * handle methods in turn, and each one decides from mMode and the position whether the row is its
 * own. Row taps are passed to the listener as a Bundle holding an action code plus a user or a
 * user name.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.listeners.AdapterInteractionListener;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.util.ProfileStoryManager;
import com.pelvonix.android.jottmessenger.util.RecentUserDecoration;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.views.JLTextView;
import com.ixsatro.android.commonlibrary.views.ProfileCenterCountDownImage;

import java.util.ArrayList;

/**
 * Adapter class for chat search RecyclerView
 */
public class ChatSearchRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used for inflating layouts, reading strings, colors and drawables, loading images, and
     * building the nested recent-user adapter.
     */
    private Context mContext;
    private ArrayList<User> mJottUserData;  // user that is already registered in Jott
    private ArrayList<User> mRecentUserData;    // recently chatted user
    private ArrayList<User> mDeviceContactData; // device contact that is not Jott user yet
    /**
     * Stays null until updateSearchResult runs. getItemCount and handleSearchResult read it only
     * in SEARCH_USER mode, and that method sets this field and that mode together.
     */
    private ArrayList<User> mResultData;    // result populated based on search input
    /**
     * Replaced each time a recent-user RecyclerView without a layout manager is bound, so it
     * refers to the most recently set up one.
     */
    private LinearLayoutManager mLinearLayoutManager;
    private AdapterInteractionListener mListener;
    /**
     * Created lazily when the first recent-user row is created, and rebuilt in updateData so the
     * horizontal list shows the new recent users when position 0 is next bound.
     */
    private StartChatRecentUserAdapter mStartChatRecentUserAdapter;
    /**
     * Chooses both the row layout scheme and the item count. It is set by assignMode in the
     * constructor and updateData, and overwritten by the two search update methods.
     */
    private Mode mMode;
    /**
     * The search text, shown after " @" in the user-name search row and sent with that row's tap.
     */
    private String mInputString;
    /**
     * Null means the user-name lookup found no one, and the single row then shows the no-results
     * text.
     */
    private User mSearchedUserNameUser;

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder. Both
     * divider types share one layout, and the three row types share another.
     */
    private final int TYPE_RECENT_USER = 0;
    private final int TYPE_USER = 1;
    private final int TYPE_DEVICE_CONTACT = 2;
    private final int TYPE_DEVICE_CONTACT_DIVIDER = 3;
    private final int TYPE_SEARCH_RESULT = 4;
    private final int TYPE_FRIENDS_DIVIDER = 5;
    private LayoutInflater mLayoutInflater;


    /**
     * getItemViewType and getItemCount treat the four list modes the same. They differ only in
     * handleDeviceContact and updateUser, where the WITHOUT_DEVICE_CONTACT modes bind or look up
     * no device contact.
     */
    public enum Mode {
        WITH_RECENT_USER_WITH_DEVICE_CONTACT,     // Jott users + recently chatted user + device contact
        WITH_RECENT_USER_WITHOUT_DEVICE_CONTACT,  // Jott users + recently chatted user
        WITHOUT_RECENT_USER_WITH_DEVICE_CONTACT,  // Jott users + device contact
        WITHOUT_RECENT_USER_WITHOUT_DEVICE_CONTACT,
        SEARCH_USER,        // search input result
        USER_NAME_SEARCH_RESULT  // user name search result
    }


    /**
     * Constructs an instance of this adapter populated with list of user and device contacts
     *
     * @param userData      Jott users that are already Jott users
     * @param deviceContact device contact that is not registered yet
     */
    public ChatSearchRecyclerViewAdapter(
            Context context,
            ArrayList<User> userData,
            ArrayList<User> recentUser,
            ArrayList<User> deviceContact,
            final AdapterInteractionListener listener
    ) {
        mContext = context;
        mJottUserData = userData;
        mRecentUserData = recentUser;
        mDeviceContactData = deviceContact;
        // Reads size() on both lists, so neither may be null. The recent-user adapter is not built
        // here; onCreateViewHolder builds it when it first creates the recent row.
        assignMode(mRecentUserData.size() > 0, mDeviceContactData.size() > 0);
        mListener = listener;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    public void updateData(ArrayList<User> userData, ArrayList<User> recentUser, ArrayList<User> deviceContact) {
        mJottUserData = userData;
        mRecentUserData = recentUser;
        // A new nested adapter is needed because the old one was built around the previous
        // recent-user list. handleRecentUser attaches it on the next bind of position 0, which
        // notifyDataSetChanged triggers.
        mStartChatRecentUserAdapter = new StartChatRecentUserAdapter(mContext, mRecentUserData, mListener);
        mDeviceContactData = deviceContact;
        assignMode(mRecentUserData.size() > 0, mDeviceContactData.size() > 0);
        notifyDataSetChanged();
    }

    /**
     * Picks one of the four list modes from whether the recent and device lists are non-empty. For
     * example, 2 recent users and 0 contacts gives WITH_RECENT_USER_WITHOUT_DEVICE_CONTACT.
     */
    private void assignMode(boolean withRecent, boolean withDevice) {
        if (withRecent && withDevice) {
            mMode = Mode.WITH_RECENT_USER_WITH_DEVICE_CONTACT;
        } else if (withRecent && !withDevice) {
            mMode = Mode.WITH_RECENT_USER_WITHOUT_DEVICE_CONTACT;
        } else if (!withRecent && withDevice) {
            mMode = Mode.WITHOUT_RECENT_USER_WITH_DEVICE_CONTACT;
        } else {
            mMode = Mode.WITHOUT_RECENT_USER_WITHOUT_DEVICE_CONTACT;
        }
    }

    /**
     * Called when RecyclerView needs a new {@link RecyclerView.ViewHolder} of the given type to represent
     * an item.
     * This new ViewHolder should be constructed with a new View that can represent the items
     * of the given type. You can either create a new View manually or inflate it from an XML
     * layout file.
     *
     * @param parent
     * @param viewType
     * @return ChatSearchHolder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case TYPE_DEVICE_CONTACT_DIVIDER: // fall through
            case TYPE_FRIENDS_DIVIDER:
                holder = new ChatSearchHolder(mLayoutInflater.inflate(R.layout.item_divider, parent, false));
                break;
            case TYPE_RECENT_USER:
                // Lazy creation means the recent adapter exists before handleRecentUser attaches
                // it to this row.
                if (mStartChatRecentUserAdapter == null) {
                    mStartChatRecentUserAdapter = new StartChatRecentUserAdapter(mContext, mRecentUserData, mListener);
                }
                holder = new ChatSearchHolder(mLayoutInflater.inflate(R.layout.view_recent_user, parent, false));
                break;
            case TYPE_USER: // fall through
            case TYPE_DEVICE_CONTACT:
            case TYPE_SEARCH_RESULT:
                holder = new ChatSearchHolder(mLayoutInflater.inflate(R.layout.view_item_search, parent, false));
                break;
            default:
                holder = new ChatSearchHolder(mLayoutInflater.inflate(R.layout.view_item_search, parent, false));
                break;
        }
        return holder;
    }

    /**
     * Binds the view for given position
     *
     * @param holder
     * @param position
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every handler runs for every position. Each one returns without work unless mMode and
        // the position match its own row kind, and each one null-checks the holder views its
        // layout may lack.
        handleRecentUser((ChatSearchHolder) holder, position);
        handleFriendsDivider((ChatSearchHolder) holder, position);
        handleUser((ChatSearchHolder) holder, position);
        handleDeviceDivider((ChatSearchHolder) holder, position);
        handleDeviceContact((ChatSearchHolder) holder, position);
        handleSearchResult((ChatSearchHolder)holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        switch (mMode) {
            case WITH_RECENT_USER_WITH_DEVICE_CONTACT: // fall through
            case WITH_RECENT_USER_WITHOUT_DEVICE_CONTACT:
            case WITHOUT_RECENT_USER_WITH_DEVICE_CONTACT:
            case WITHOUT_RECENT_USER_WITHOUT_DEVICE_CONTACT:
                // Worked layout with 4 Jott users and 2 contacts: 0 recent row, 1 friends divider,
                // 2 to 5 users, 6 device divider, 7 and 8 contacts. Position 0 is the recent row
                // even in WITHOUT_RECENT modes.
                if (position == 0) {  // recent user item
                    type = TYPE_RECENT_USER;
                } else if (position == 1) {  // Jott users divider
                    type = TYPE_FRIENDS_DIVIDER;
                } else if (position > mJottUserData.size() + 1) {    // device contact section
                    if (position == mJottUserData.size()+2) {  // device contact divider
                        type = TYPE_DEVICE_CONTACT_DIVIDER;
                    } else {
                        type = TYPE_DEVICE_CONTACT;
                    }
                } else {  // Jott user position
                    type = TYPE_USER;
                }
                break;
            case SEARCH_USER: // fall through
            case USER_NAME_SEARCH_RESULT:
                type = TYPE_SEARCH_RESULT;
                break;
            default:
                type = -1;
        }
        return type;
    }

    /**
     * Get the number of items in the data set held by the adapter
     *
     * @return the total number of items held by the adapter
     */
    @Override
    public int getItemCount() {
        int count;
        switch (mMode) {
            case WITH_RECENT_USER_WITH_DEVICE_CONTACT:
            case WITH_RECENT_USER_WITHOUT_DEVICE_CONTACT:
            case WITHOUT_RECENT_USER_WITH_DEVICE_CONTACT:
            case WITHOUT_RECENT_USER_WITHOUT_DEVICE_CONTACT:
                // The 3 extra rows are the recent-user row, the friends divider and the device
                // divider. They are counted in every list mode, so with no contacts the list still
                // ends in the device divider at position size + 2.
                count = mJottUserData.size()+mDeviceContactData.size()+3;
                break;
            case SEARCH_USER:
                // One row more than the results, for the user-name search row at position 0. With
                // no results the count is 2: that row plus the "no results" row at position 1.
                count = mResultData.size() > 0 ? mResultData.size()+1 : 2;
                break;
            case USER_NAME_SEARCH_RESULT:
                count = 1;
                break;
            default:
                count = mJottUserData.size();
        }
        return count;
    }

    private void handleRecentUser(final ChatSearchHolder holder, int position) {
        // Only position 0 in a list mode is the recent-user row; search modes use position 0 for
        // other rows.
        if (!Mode.SEARCH_USER.equals(mMode) && !Mode.USER_NAME_SEARCH_RESULT.equals(mMode) && position == 0) {
            if (holder.recentRecyclerView != null) {
                holder.recentRecyclerView.setHasFixedSize(true);
                // A recycled recent row keeps its layout manager and decoration, so this block
                // runs once per nested RecyclerView and avoids adding a second decoration, because
                // addItemDecoration appends.
                if (holder.recentRecyclerView.getLayoutManager() == null) {
                    mLinearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
                    holder.recentRecyclerView.setLayoutManager(mLinearLayoutManager);
                    holder.recentRecyclerView.addItemDecoration(new RecentUserDecoration(mContext));
                }
                holder.recentRecyclerView.setAdapter(mStartChatRecentUserAdapter);
            }
        }
    }

    private void handleFriendsDivider(final ChatSearchHolder holder, int position) {
        // Checks only the position; the dividerText null check keeps it from changing search rows,
        // whose layout is looked up through the same holder.
        if (position == 1) {    // Jott user section header
            if (holder.dividerText != null) {
                holder.dividerText.setText(mContext.getString(R.string.friends));    // friends title
            }
        }
    }

    private void handleDeviceDivider(final ChatSearchHolder holder, int position) {
        // With 4 Jott users, the device header is at 6: recent row and friends divider before the
        // users, and the 4 users at 2 to 5.
        if (position == mJottUserData.size() + 2) {    // recent user(1) + divider(1)
            if (holder.dividerText != null) {
                holder.dividerText.setText(mContext.getString(R.string.device_contacts));    // device contact title
            }
        }
    }

    private void handleUser(final ChatSearchHolder holder, int position) {
        User user;
        switch (mMode) {
            case WITH_RECENT_USER_WITH_DEVICE_CONTACT:  // recent user(1) + divider(1)
            case WITH_RECENT_USER_WITHOUT_DEVICE_CONTACT:
            case WITHOUT_RECENT_USER_WITH_DEVICE_CONTACT:
            case WITHOUT_RECENT_USER_WITHOUT_DEVICE_CONTACT:
                // Jott users occupy positions 2 to size + 1. With 4 users, position 5 maps to
                // index 3.
                if (position > 1 && position <= mJottUserData.size()+1) {
                    user = mJottUserData.get(position-2); // recent user(1) + divider(1)
                    initDataForJottUser(holder, user);
                    // Runs after initDataForJottUser made the divider visible, so the first user
                    // row under the header ends up with its divider hidden.
                    hideFirstDivider(holder, position == 2);
                }
                break;
        }
    }

    private void initDataForJottUser(final ChatSearchHolder holder, final User user) {

        // Every view is reset to a known state on each bind, because a recycled holder may have
        // been used by a device contact, a search row or a different user.
        if (user != null) {
            if (holder.image != null) {
                handleIndicator(holder, user);
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(mContext, user.profileImageUrl, holder.image);
                holder.image.setOnClickListener(getUserImageClickListener(user));
            }
            if (holder.title != null) {
                holder.title.setText(user.getProperName());
            }
            if (holder.body != null) {
                // An empty or null status hides the body line instead of leaving a blank one.
                if (TextUtil.isEmptyOrNull(user.status)) {
                    holder.body.setVisibility(View.GONE);
                } else {
                    holder.body.setVisibility(View.VISIBLE);
                    holder.body.setText(user.status);
                }
            }

            if (holder.rightImage != null) {
                holder.rightImage.setVisibility(View.GONE);
            }
            if (holder.rightText != null) {
                // The add button appears only for Jott users not yet in the user's contacts. Other
                // rows hide it, so a recycled row never keeps a stale button.
                if (user.isJottUser() && !user.isUserContact) {  // unknown Jott user
                    holder.rightText.setVisibility(View.VISIBLE);
                    holder.rightText.setText(mContext.getString(R.string.add));
                    holder.rightText.setOnClickListener(new View.OnClickListener() {
                        /** Callback for add button. This gets called when user taps add button
                         * @param v : View that was clicked (add button)
                         */
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                Bundle args = new Bundle();
                                args.putInt("action_code", 151);
                                args.putSerializable("user", user);
                                mListener.onAdaptertInteraction(args);
                            }
                            // Swaps the button for the right image in place at once, without
                            // rebinding the row.
                            holder.rightText.setVisibility(View.GONE);
                            holder.rightImage.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    holder.rightText.setVisibility(View.GONE);
                }
            }

            // Makes the divider visible; for list rows, hideFirstDivider then sets the final
            // state.
            if (holder.horizontalDivider != null) {
                if (!holder.horizontalDivider.isShown()) {
                    holder.horizontalDivider.setVisibility(View.VISIBLE);
                }
            }
            if (holder.container != null) {
                holder.container.setOnClickListener(getStartChatListener(user));
            }
        }
    }

    private View.OnClickListener getStartChatListener(final User user) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    Bundle args = new Bundle();
                    args.putInt("action_code", 144);
                    args.putSerializable("user", user);
                    mListener.onAdaptertInteraction(args);
                }
            }
        };
    }

    /**
     * Binds a device-contact row. Its invite state comes from the stored invite time for the
     * user's id, not from the User object.
     */
    private void initDataForDeviceContact(final ChatSearchHolder holder, final User user, final int position) {
        if (user != null) {
            if (holder.image != null) {
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(mContext, user.profileImageUrl, holder.image);
                holder.image.setOnClickListener(getUserImageClickListener(user));
            }
            if (holder.title != null) {
                holder.title.setText(user.getProperName());
            }
            if (holder.body != null) {
                holder.body.setVisibility(View.GONE);
            }
            if (holder.rightText != null) {
                // The invite button shows only when the current time minus the stored invite time
                // exceeds 86400000; otherwise the right image shows instead, because the
                // rightImage block below uses the same test.
                long inviteTime = UserPrefs.getInstance().getInviteTime(user.userId);;
                if (TimeUtil.getCurrentGMTTime() - inviteTime > 86400000L) {
                    holder.rightText.setVisibility(View.VISIBLE);
                    holder.rightText.setText(mContext.getString(R.string.invite));
                    holder.rightText.setOnClickListener(new View.OnClickListener() {
                        /** Callback for invite button. This gets called when user taps invite button
                         * @param v : View that was clicked (invite button)
                         */
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                Bundle args = new Bundle();
                                args.putInt("action_code", 181);
                                args.putSerializable("user", user);
                                mListener.onAdaptertInteraction(args);
                            }
                            // Rebinds this row, so the row re-reads the stored invite time and
                            // shows the matching button or image. The position is the one captured
                            // at bind time.
                            notifyItemChanged(position);
                        }
                    });
                } else {
                    holder.rightText.setVisibility(View.GONE);
                }
            }
            if (holder.rightImage != null) {
                // Same test as the invite button with the opposite result, so exactly one of the
                // two is visible when both views exist.
                long inviteTime = UserPrefs.getInstance().getInviteTime(user.userId);;
                if (TimeUtil.getCurrentGMTTime() - inviteTime > 86400000L) {
                    holder.rightImage.setVisibility(View.GONE);
                } else {
                    holder.rightImage.setVisibility(View.VISIBLE);
                }
            }
            if (holder.container != null) {
                holder.container.setOnClickListener(getStartChatListener(user));
            }
        }
    }

    private void handleIndicator(final ChatSearchHolder holder, User user) {
        if (holder.image != null) {
            // Clears any countdown left from the holder's previous user before deciding whether
            // this user has story media.
            holder.image.hideTimerEffect();
            if (user != null && ProfileStoryManager.hasMedia(user.userId)) {
                holder.image.showCountDown((int)ProfileStoryManager.getExpiration(user.userId));
                // setClicked(false) marks a user with a new story, and setClicked(true) one whose
                // media is already seen.
                if (ProfileStoryManager.hasNewStory(user.userId)) {
                    holder.image.setClicked(false);
                } else {
                    holder.image.setClicked(true);
                }
            }
        }
    }

    /**
     * Image taps send their own action code, separate from row taps, so opening a profile does not
     * start a chat.
     */
    private View.OnClickListener getUserImageClickListener(final User user) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    Bundle args = new Bundle();
                    args.putInt("action_code", 190);
                    args.putSerializable("user", user);
                    mListener.onAdaptertInteraction(args);
                }
            }
        };
    }

    /**
     * Sets visibility both ways because holders are recycled; a hidden divider would otherwise
     * carry over to a later row.
     */
    private void hideFirstDivider(final ChatSearchHolder holder, boolean hide) {
        if (holder.horizontalDivider != null) {
            if (hide) {
                holder.horizontalDivider.setVisibility(View.GONE);
            } else {
                holder.horizontalDivider.setVisibility(View.VISIBLE);
            }
        }
    }

    private void handleDeviceContact(final ChatSearchHolder holder, int position) {
        switch (mMode) {
            case WITH_RECENT_USER_WITH_DEVICE_CONTACT :    // device contact
            case WITHOUT_RECENT_USER_WITH_DEVICE_CONTACT:
                // Contacts occupy positions size + 3 to size + 2 + contacts. With 4 users and 2
                // contacts, position 8 maps to index 8 - 4 - 3 = 1.
                if (position > mJottUserData.size()+2 && position <= mDeviceContactData.size()+2+mJottUserData.size()) {
                    User user = mDeviceContactData.get(position-mJottUserData.size()-3);
                    initDataForDeviceContact(holder, user, position);
                    hideFirstDivider(holder, position == mJottUserData.size()+3);
                }
                break;
        }
    }

    /**
     * Passing 0 as the rule subject removes CENTER_IN_PARENT, so text centered for a message row
     * does not stay centered once the holder shows a user again.
     */
    private void centerNoResultText(final ChatSearchHolder holder, boolean init) {
        if (holder.textContainer != null) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.textContainer.getLayoutParams();
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, init ? RelativeLayout.TRUE : 0);
            holder.textContainer.setLayoutParams(layoutParams);
        }
    }

    private void handleSearchResult(final ChatSearchHolder holder, int position) {
        if (Mode.SEARCH_USER.equals(mMode)) {   // search result
            // Results fill positions 1 to size. With 3 results, position 2 shows
            // mResultData.get(1).
            if (position <= mResultData.size() && position > 0 && mResultData.size() != 0) {   // result found
                // Shows again the views the no-result and user-name rows may have hidden on this
                // recycled holder.
                ViewUtil.setGone(false, holder.image, holder.body, holder.rightText, holder.rightImage);
                centerNoResultText(holder, false);
                User user = mResultData.get(position - 1);  // position = 0 reserved for user name search item
                initDataForJottUser(holder, user);
            } else if (position == 1 && mResultData.size() == 0) { // no result
                ViewUtil.setGone(true, holder.image, holder.body, holder.rightText, holder.rightImage);
                if (holder.title != null) {
                    holder.title.setText(mContext.getString(R.string.no_results_found));
                }
                centerNoResultText(holder, true);
                if (holder.container != null) {
                    holder.container.setOnClickListener(null);
                }
            } else if (position == 0) { // user name search item
                // The user-name search row keeps only the image and title; the search icon
                // replaces any profile image left from a previous bind.
                ViewUtil.setGone(true, holder.body, holder.rightText, holder.rightImage);
                ViewUtil.setGone(false, holder.image);
                if (holder.title != null) {
                    SpannableString spannableString = new SpannableString(mContext.getString(R.string.hint_chat_search_username_cap) + " @" + mInputString);
                    // Two fixed ranges color the text: gray over characters 0 to 15 and light
                    // purple from 16 to the end, with the user's input in the second range.
                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.text_gray_x)), 0, 15, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.text_light_purple)), 16, spannableString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    holder.title.setText(spannableString);
                }
                centerNoResultText(holder, false);
                if(holder.image != null){
                    holder.image.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_search_sub));
                }
                if (holder.container != null) {
                    holder.container.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mListener != null) {
                                Bundle args = new Bundle();
                                // Sends the raw input string rather than a User, since this row
                                // stands for a lookup not yet made.
                                args.putInt("action_code", 191);
                                args.putString("user_name", mInputString);
                                mListener.onAdaptertInteraction(args);
                            }
                        }
                    });
                }
            }
        } else if (Mode.USER_NAME_SEARCH_RESULT.equals(mMode)) { // only 1 item for Mode.USER_NAME_SEARCH_RESULT
            if (position == 0) {
                if (mSearchedUserNameUser != null) {    // if result found
                    // Searching your own user id returns a message row with no tap action in place
                    // of a chat row.
                    if (mSearchedUserNameUser.userId.equals(UserPrefs.getInstance().getUser().userId)) {
                        ViewUtil.setGone(true, holder.image, holder.body, holder.rightText, holder.rightImage);
                        if (holder.title != null) {
                            holder.title.setText(mContext.getString(R.string.current_user_id_search_msg));
                        }
                        centerNoResultText(holder, true);
                        if (holder.container != null) {
                            holder.container.setOnClickListener(null);
                        }
                    } else {
                        ViewUtil.setGone(false, holder.image, holder.body, holder.rightText, holder.rightImage);
                        centerNoResultText(holder, false);
                        initDataForJottUser(holder, mSearchedUserNameUser);
                    }
                } else {    // if no result
                    ViewUtil.setGone(true, holder.image, holder.body, holder.rightText, holder.rightImage);
                    if (holder.title != null) {
                        holder.title.setText(mContext.getString(R.string.no_results_found));
                    }
                    centerNoResultText(holder, true);
                    if (holder.container != null) {
                        holder.container.setOnClickListener(null);
                    }
                }
            }
        }
    }

    /**
     * Switches to result mode. The list-mode data is kept, and a later updateData call rebuilds
     * the list view.
     */
    public void updateSearchResult(ArrayList<User> resultData, String inputString) {
        mMode = Mode.SEARCH_USER;
        mResultData = resultData;
        mInputString = inputString;
        notifyDataSetChanged();
    }

    /**
     * Makes the list a single row (getItemCount returns 1); a null user shows the no-results text.
     */
    public void updateUserNameSearch(User resultData) {
        mMode = Mode.USER_NAME_SEARCH_RESULT;
        mSearchedUserNameUser = resultData;
        notifyDataSetChanged();
    }

    /**
     * Finds the row showing the given user in the current mode and redraws only that row. If the
     * id is not found, nothing is redrawn.
     */
    public void updateUser(final User user) {
        if (mMode == null || user == null) return;
        int position = -1;
        if (Mode.USER_NAME_SEARCH_RESULT.equals(mMode)) {
            if (user != null && mSearchedUserNameUser != null) {
                if (user.userId.equals(mSearchedUserNameUser.userId)) {
                    position = 0;
                }
            }
        } else if (Mode.SEARCH_USER.equals(mMode)) {
            // Search results are shifted by 1 because position 0 is the user-name search row. If
            // the id appears more than once, the last match wins.
            for (int i = 0; i < mResultData.size(); i++) {
                if (user.userId != null && user.userId.equals(mResultData.get(i).userId)) {
                    position = i + 1;   // position = 0 reserved for user name search item
                }
            }
        } else if (user.isJottUser()) {
            for (int i = 0; i < mJottUserData.size(); i++) {
                if (user.userId != null && user.userId.equals(mJottUserData.get(i).userId)) {
                    position = i;
                }
            }
            switch (mMode) {
                case WITH_RECENT_USER_WITH_DEVICE_CONTACT:
                case WITH_RECENT_USER_WITHOUT_DEVICE_CONTACT: // recent user
                case WITHOUT_RECENT_USER_WITH_DEVICE_CONTACT:
                case WITHOUT_RECENT_USER_WITHOUT_DEVICE_CONTACT:
                    // Adds the recent row and the friends divider. With a user at index 3, the row
                    // redrawn is 5.
                    if (position != -1) position += 2;  // recent user(1) + divider(1)
                    break;
            }
        } else {
            for (int i = 0; i < mDeviceContactData.size(); i++) {
                if (user.userId != null && user.userId.equals(mDeviceContactData.get(i).userId)) {
                    position = i;
                }
            }
            switch (mMode) {
                case WITH_RECENT_USER_WITH_DEVICE_CONTACT: // recent user
                case WITHOUT_RECENT_USER_WITH_DEVICE_CONTACT:
                    // With 4 Jott users and a contact at index 1, the row is 4 + 1 + 3 = 8, after
                    // recent row, divider, users and device divider.
                    if (position != -1) position = mJottUserData.size() + position + 3;  // recent user(1) + divider(1) + users + divider(1)
                    break;
                case WITH_RECENT_USER_WITHOUT_DEVICE_CONTACT:
                case WITHOUT_RECENT_USER_WITHOUT_DEVICE_CONTACT:
                    // These modes bind no device contacts, so no row is redrawn.
                    position = -1;
                    break;
                default:
                    position = -1;
            }

        }

        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    /**
     * This custom ViewHolder is used by this custom Adapter.
     */
    public class ChatSearchHolder extends RecyclerView.ViewHolder {
        /**
         * Each field is found by id in whichever layout was inflated. findViewById returns null
         * for ids not in that layout, which is why every bind step null-checks these fields.
         */
        protected ProfileCenterCountDownImage image;
        protected JLTextView title;
        protected JLTextView body;
        protected JLTextView dividerText;
        protected ImageView rightImage;
        protected JLTextView rightText;
        protected RecyclerView recentRecyclerView;
        protected View horizontalDivider;
        protected RelativeLayout container;
        protected LinearLayout textContainer;

        /**
         * @param itemView The view for this ViewHolder that was created either be inflating an
         *                 XML layout file or instantiating a new View manually by the adapter
         */
        public ChatSearchHolder(View itemView) {
            super(itemView);
            image = (ProfileCenterCountDownImage) itemView.findViewById(R.id.search_image);
            title = (JLTextView) itemView.findViewById(R.id.search_title);
            body = (JLTextView) itemView.findViewById(R.id.search_body);
            dividerText = (JLTextView) itemView.findViewById(R.id.divider_text);
            rightImage = (ImageView) itemView.findViewById(R.id.search_right_image);
            rightText = (JLTextView) itemView.findViewById(R.id.search_right_text);
            recentRecyclerView = (RecyclerView) itemView.findViewById(R.id.recent_recyclerView);
            horizontalDivider =  itemView.findViewById(R.id.search_divider);
            container = (RelativeLayout) itemView.findViewById(R.id.search_container);
            textContainer = (LinearLayout) itemView.findViewById(R.id.text_container);
        }
    }
}
