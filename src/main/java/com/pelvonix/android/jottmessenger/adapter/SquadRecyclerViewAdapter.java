/*
 * RecyclerView adapter for a directory grid of users, which also gives the fast scroller its
 * bubble letter. In NORMAL mode it binds each user with a short name, a status action and a
 * profile image. In NO_RESULT mode it holds one blank user drawn with a no-result layout. A user
 * list with an odd length is padded with a blank user so the count is even. The update methods
 * either redraw rows or swap in fresh user objects from UserManager or UserPrefs. Taps on images
 * and on the "add" label go to the AdapterInteractionListener as Bundles keyed by action_code.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.listeners.AdapterInteractionListener;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.util.ProfileStoryManager;
import com.pelvonix.android.jottmessenger.util.TextUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.ixsatro.android.commonlibrary.views.JLTextView;
import com.ixsatro.android.commonlibrary.views.ProfileCenterCountDownImage;
import com.ixsatro.android.commonlibrary.views.RecyclerViewFastScroller;

import java.util.ArrayList;

public class SquadRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements RecyclerViewFastScroller.BubbleTextGetter {
    public enum Mode {NORMAL, NO_RESULT}

    private ArrayList<User> users = new ArrayList<User>();
    private Mode mMode = Mode.NORMAL;
    private AdapterInteractionListener listener;
    private Context mContext;

    public SquadRecyclerViewAdapter(Context context, ArrayList<User> users, AdapterInteractionListener listener) {
        this.mContext = context;
        // Keeps the caller's list itself, and addBlankSpace may append a blank user to it.
        this.users = users;
        this.listener = listener;
        addBlankSpace(users);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);

        // View type 0 inflates the directory item and any other type inflates the no-result
        // layout. getItemViewType depends only on the mode, so every row shares one type.
        View view = viewType == 0 ? inflater.inflate(R.layout.view_directory_item, parent, false) : inflater.inflate(R.layout.view_actual_directory_search_no_result, parent, false);

        return new DirectoryHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {


        // Every holder comes from onCreateViewHolder, which only ever builds a DirectoryHolder.
        initView((DirectoryHolder) holder, position);
    }


    @Override
    public int getItemViewType(int position) {
        return mMode == Mode.NORMAL ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    @Override
    public String getTextToShowInBubble(int pos) {
        // The bubble is empty in NO_RESULT mode, for a position out of range, for a null entry or
        // for an empty name. On the signed-in user's row it shows the next user's initial when
        // that user has a name, so [Me, Bob] at position 0 gives "B". Every other row shows its
        // own initial.
        return mMode != Mode.NO_RESULT && users.size() > pos && users.get(pos) != null && users.get(pos).name.length() != 0 ? users.get(pos).equals(UserPrefs.getInstance().getUser()) && users.size() > pos + 1 && users.get(pos + 1).name.length() > 0 ? Character.toString(users.get(pos + 1).name.charAt(0)) : users.get(pos).name.equals("") && pos > 1 && users.get(pos - 1).name.length() > 0
                ? Character.toString(users.get(pos - 1).name.charAt(0)) : Character.toString(users.get(pos).name.charAt(0)) : "";
    }


    public void updateSelf() {
        synchronized (users) {
            // If the first row is the signed-in user, it is swapped for the current copy from
            // UserPrefs. The whole list is redrawn either way.
            if (users.size() > 0 && users.get(0).userId.equals(UserPrefs.getInstance().getUserId())) {
                users.remove(0);
                users.add(0, UserPrefs.getInstance().getUser());

            }
            notifyDataSetChanged();
        }
    }

    /**
     * Redraws matching rows without replacing their data. The rebind reads ProfileStoryManager
     * again for that user's id.
     */
    public void updateUser(String mupUserId) {
        if (users != null) {
            for (int i = 0; i < users.size(); i++) {

                if (users.get(i) != null && mupUserId.equals(users.get(i).userId)) {
                    notifyItemChanged(i);
                }

            }
        }

    }

    /**
     * Replaces each matching entry with a fresh user loaded from UserManager, then redraws that
     * row.
     */
    public void updateUserWithUserId(String userId) {
        synchronized (users) {
            for (int i = 0; i < users.size(); i++) {
                if (users.get(i) != null && userId.equals(users.get(i).userId)) {
                    users.set(i, UserManager.getInstance().getUserByIdWithAll(userId));
                    notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Pads an odd count with a blank user that has an empty name and a null userId, so 5 users
     * become 6. It changes the list passed in, and blank users get no title, no status and no
     * image click.
     */
    private void addBlankSpace(ArrayList<User> users) {
        if (users.size() % 2 != 0) {
            User user = new User();
            user.name = "";
            user.userId = null;
            users.add(user);
        }
    }


    private void initView(DirectoryHolder holder, int position) {
        if (holder == null) {
            return;
        }

        // Data is bound only in NORMAL mode; the no-result row keeps its layout as inflated.
        if (mMode == Mode.NORMAL && position > -1 && position < users.size()) {
            final User user = users.get(position);

            if (!TextUtil.isEmptyOrNull(user.name)) {
                // The title is the first word plus the second word's initial, so "Jane Marie Doe"
                // gives "Jane M". A single word is shown as it is.
                String[] splitString = user.name.trim().split(" ");
                String result = "";
                for(String parts : splitString) {
                    if(parts.length() > 0) result += parts.substring(0,1).toUpperCase();
                }

                if(splitString.length > 1 && splitString[1].length() > 0) {
                    holder.title.setText(splitString[0] + " " + splitString[1].charAt(0));
                }
                else {
                    holder.title.setText(splitString[0]);
                }

            } else holder.title.setText("");

            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

            setNameAndStatus(holder, user);
            setImage(holder, user);

            // Every bind sets fixed layout values: no container margins, a 5dp top margin on the
            // title, and 20dp top and 10dp bottom padding on the container.
            ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) holder.container.getLayoutParams();
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.title.getLayoutParams();
            param.setMargins(0, 0, 0, 0);
            params.setMargins(0, (int) TextUtil.dpToPixel(5, mContext), 0, 0);
            holder.container.setLayoutParams(param);
            holder.title.setLayoutParams(params);
            holder.container.setPadding(0, (int) TextUtil.dpToPixel(20, mContext), 0, (int) TextUtil.dpToPixel(10, mContext));
            holder.container.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
        }
    }

    private void goToUserProfileFragment(User user) {
        if (listener != null) {
            Bundle data = new Bundle();
            // Action code 153 asks the listener to open this user's profile.
            data.putInt("action_code", 153);
            data.putSerializable("user", user);
            listener.onAdaptertInteraction(data);
        }
    }

    private void setNameAndStatus(final DirectoryHolder holder, final User user) {
        // Resets the drawable, text size and margins first, because a recycled view may still show
        // the previous user's check icon or smaller text.
        holder.body.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) holder.body.getLayoutParams();
        param.setMargins(0, 0, 0, 0);
        holder.body.setLayoutParams(param);

        if (user.equals(UserPrefs.getInstance().getUser())) {
            // The signed-in user's row shows "edit" only when confirmed equals 1. Otherwise it is
            // blank, in smaller gray text.
            if (user.confirmed == 1) {
                holder.body.setText(mContext.getString(R.string.edit));
                holder.body.setTextColor(ContextCompat.getColor(mContext, R.color.text_light_purple));
            } else {
                holder.body.setText("");
                holder.body.setTextColor(ContextCompat.getColor(mContext, R.color.light_gray_directory));
                holder.body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            }
        } else {
            // Blank padding users have no userId, so they show nothing.
            if (TextUtil.isEmptyOrNull(user.userId)) {
                holder.body.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                holder.body.setText("");
            } else if (user.isJottUser() && !user.isUserContact && UserPrefs.getInstance().getUser().confirmed != 0) {
                holder.body.setText(mContext.getString(R.string.add));
                holder.body.setTextColor(ContextCompat.getColor(mContext, R.color.text_light_purple));
                holder.body.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                holder.body.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The label check stops a second report once the first tap has cleared the
                        // text. Action code 151 carries the user to add. The row then switches to
                        // a gray check whether or not the listener was called.
                        if (listener != null && holder.body.getText().equals(mContext.getString(R.string.add))) {
                            Bundle data = new Bundle();
                            data.putInt("action_code", 151);
                            data.putSerializable("user", user);
                            listener.onAdaptertInteraction(data);
                        }
                        holder.body.setText("");
                        holder.body.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.ic_check_create_group_gray), null, null, null);

                    }
                });
            } else if (user.isUserContact) {
                // Existing contacts show the gray check with no label.
                holder.body.setText("");
                holder.body.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, R.drawable.ic_check_create_group_gray), null, null, null);
            } else {
                holder.body.setText("");
            }
        }
    }

    private void handleImageIndicator(final DirectoryHolder holder, final User user) {
        if (holder.image == null || user == null) {
            return;
        }

        // Clears any earlier timer effect first. For users with story media it then shows the
        // countdown from the expiration, and marks the image unclicked when a new story exists.
        holder.image.hideTimerEffect();
        if (ProfileStoryManager.hasMedia(user.userId)) {
            holder.image.showCountDown((int) ProfileStoryManager.getExpiration(user.userId));
            if (ProfileStoryManager.hasNewStory(user.userId)) {
                holder.image.setClicked(false);
            } else {
                holder.image.setClicked(true);
            }
        }
    }

    private void setImage(final DirectoryHolder holder, final User user) {
        handleImageIndicator(holder, user);
        // With an image URL, the loader fills a 100dp square image that opens the profile when
        // tapped. Without one, the image is cleared and only users with an id get a profile click.
        if (!TextUtil.isEmptyOrNull(user.profileImageUrl)) {
            ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(mContext, user.profileImageUrl, holder.image);
            ViewGroup.LayoutParams params = holder.image.getLayoutParams();
            params.height = (int) TextUtil.dpToPixel(100, mContext);
            params.width = params.height;
            holder.image.setLayoutParams(params);
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToUserProfileFragment(user);
                }
            });
        } else {

            holder.image.setImageDrawable(null);
            if (TextUtil.isEmptyOrNull(user.userId)) {
                // Clearing the listener stops a recycled view's old click from opening another
                // user's profile.
                holder.image.setOnClickListener(null);
            } else {
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToUserProfileFragment(user);
                    }
                });
            }
        }
    }

    /**
     * Delegates to addUsers(users); the isSearch flag does not change the result.
     */
    public void addUsers(ArrayList<User> users, boolean isSearch) {
        addUsers(users);
    }

    public void addUsers(ArrayList<User> users) {
        synchronized (this.users) {
            // A non-empty list replaces the data by reference and is padded to an even count. An
            // empty list switches to NO_RESULT and holds a single blank user, so exactly one
            // no-result row is drawn.
            if (users.size() != 0) {
                mMode = Mode.NORMAL;
                this.users = users;
                addBlankSpace(this.users);
            } else {
                mMode = Mode.NO_RESULT;
                this.users.clear();
                this.users.add(new User());
            }
            notifyDataSetChanged();
        }
    }



    /**
     * Looks up the title, body, image and container views once for each inflated item.
     */
    public class DirectoryHolder extends RecyclerView.ViewHolder {
        protected JLTextView title, body;
        protected ProfileCenterCountDownImage image;
        protected LinearLayout container;


        public DirectoryHolder(View itemView) {
            super(itemView);

            title = (JLTextView) itemView.findViewById(R.id.item_group_name);
            body = (JLTextView) itemView.findViewById(R.id.item_group_mute_time);
            image = (ProfileCenterCountDownImage) itemView.findViewById(R.id.item_groupCircleImageView);
            container = (LinearLayout) itemView.findViewById(R.id.item_group_container);
        }
    }
}
