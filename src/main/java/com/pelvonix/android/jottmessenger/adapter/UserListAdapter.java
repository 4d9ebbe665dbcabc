/*
 * Binds a list of User rows for a ListView. Each row shows initials, a profile image and a display
 * name. Its second line shows either '@' plus the user name or the cached school name, and the row
 * can also carry add and selection controls. getView reads the users list and asks SchoolManager
 * for school names; when a name is missing it calls getSchoolNameCallback, which stores the
 * fetched name and calls notifyDataSetChanged so the row is rebound with it. Row taps go through
 * getOnClickListener, which either forwards to the Listener from setListener or, in selectable
 * mode, checks whether the user may be messaged and otherwise offers a verification request over
 * MQTT.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.listeners.AdapterInteractionListener;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.SchoolManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.db.UserTouchManager;
import com.pelvonix.android.jottmessenger.db.UserVerificationManager;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.model.response.SchoolNameResponse;
import com.pelvonix.android.jottmessenger.mqtt.MQTTUtil;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;
import com.ixsatro.android.commonlibrary.views.JLTextView;

import java.util.ArrayList;
import java.util.List;

public class UserListAdapter extends BaseAdapter {

    /**
     * Callbacks for row taps: the image tap goes to onUserProfileClicked, and the background and
     * both text views go to onUserSelected through getOnClickListener.
     */
    public interface Listener {

        public void onUserProfileClicked(User user);

        public void onUserSelected(User user);
    }

    private static final String TAG = UserListAdapter.class.getSimpleName();
    /**
     * Set through setListener, not the constructor; the click handlers call it without a null
     * check, so it must be set before rows can be tapped.
     */
    private Listener listener;
    private LayoutInflater mInflater = null;
    private Context ctx;
    /**
     * add(ArrayList) replaces this reference rather than copying into it, so after that call
     * clear() empties the caller's list too.
     */
    private ArrayList<User> users = new ArrayList<User>();
    /**
     * When true, the add control is shown for non-contact Jott users even if the current user is
     * not confirmed.
     */
    private boolean mShowAddButton = false;

    /**
     * Receives the add action bundle; when null, add taps only change the label.
     */
    private AdapterInteractionListener mListener;
    /**
     * Chooses the second line: '@' plus userName when true, otherwise the school name.
     */
    public boolean searchByUserName;

    private SchoolManager schoolManager;
    private UserManager userManager;
    private UserTouchManager userTouchManager;

    /**
     * Set only by the three-argument constructor. When false, the select icon is left untouched
     * and row taps go straight to onUserSelected.
     */
    private boolean itemsSelectable;

    /**
     * ctx must be an Activity, because getView casts it to Activity when loading profile images.
     */
    public UserListAdapter(Context ctx, AdapterInteractionListener listener) {
        super();
        this.ctx = ctx;
        mListener = listener;
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        init();
    }

    public UserListAdapter(Context ctx, boolean itemsSelectable, AdapterInteractionListener listener) {
        this(ctx, listener);
        this.itemsSelectable = itemsSelectable;
    }

    /**
     * Both toggles refresh only on an actual change, so repeated calls cause no extra rebind.
     */
    public void showAddButton() {
        if (!mShowAddButton) {
            mShowAddButton = true;
            notifyDataSetChanged();
        }
    }

    public void hideAddButton() {
        if (mShowAddButton) {
            mShowAddButton = false;
            notifyDataSetChanged();
        }
    }

    public static class ViewHolder {
        public View backgroundView;
        public TextView userFullName;
        public TextView userName;
        public ImageView userImage;
        public ImageView selectStatus;
        public JLTextView addTextView;
    }


    /**
     * Caches the manager singletons used while binding rows and handling clicks.
     */
    private void init() {
        schoolManager = SchoolManager.getInstance();
        userManager = UserManager.getInstance();
        userTouchManager = UserTouchManager.getInstance();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public User getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not follow a user when the list is replaced.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Log.d("kkkk", "UserListAdapter + getView(final int position, View convertView, ViewGroup parent)" + position);
        ViewHolder holder;

        // A new row is inflated and its child views are cached in a ViewHolder stored as the tag;
        // recycled rows reuse that holder.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.view_user_list_item, parent, false);

            holder.backgroundView = convertView.findViewById(R.id.background);
            holder.userImage = (ImageView) convertView.findViewById(R.id.image_user);
            holder.userFullName = (TextView) convertView.findViewById(R.id.text_full_name);
            holder.userName = (TextView) convertView.findViewById(R.id.text_user_name);
            holder.selectStatus = (ImageView) convertView.findViewById(R.id.image_select_status);
            holder.addTextView = (JLTextView) convertView.findViewById(R.id.user_list_text_add);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        User user = users.get(position);

        String imageUrl = user.profileImageUrl;

        // Reset on every bind because a recycled row may still show a previous user's visible
        // 'added' label.
        if (holder.addTextView != null) {
            holder.addTextView.setVisibility(View.GONE);
            holder.addTextView.setText(ctx.getString(R.string.add));
        }

        //initials view
        TextView initialLabel = (TextView) convertView.findViewById(R.id.label_user_initials);
        // Initials take the first letter of each space-separated part and skip empty parts left by
        // repeated spaces, so 'ann marie lee' gives 'AML'.
        String[] nameParts = user.getProperName().trim().split(" ");
        String initials = "";
        for (String part : nameParts) {
            if (part.length() > 0) {
                String firstLetter = part.substring(0, 1);
                initials = initials + firstLetter.toUpperCase();
            }
        }
        initialLabel.setText(initials);

        //load image
        if (!ViewUtil.isEmpty(imageUrl)) {
            ManagerFactory.getSharedContext().getImageLoaderManager().loadImage((Activity)ctx, imageUrl, holder.userImage);
        } else if (user.userId.equals("1")) {
            ManagerFactory.getSharedContext().getImageLoaderManager().loadImage((Activity)ctx, imageUrl, holder.userImage);
        } else {
            // Rows without an image URL clear the image so a recycled row does not keep another
            // user's picture.
            holder.userImage.setImageDrawable(null);
        }


        // Jott users show the first name part plus the first letter of the second, so 'Ann Lee'
        // gives 'Ann L', while an empty second part (from a double space) shows only 'Ann'. Other
        // users show the full proper name.
        if (user.isJottUser()) {
            if (nameParts.length > 1 && nameParts[1].length() > 0) { //full name
                holder.userFullName.setText(nameParts[0] + " " + nameParts[1].charAt(0));
            } else {
                holder.userFullName.setText(nameParts[0]);
            }
        } else {
            holder.userFullName.setText(user.getProperName());
        }

        String userNameText = "";

        // A schoolId that is empty or '0' means no school, so the school lookup is skipped.
        if (!ViewUtil.isEmpty(user.schoolId) && !user.schoolId.equals("0")) {
            userNameText = schoolManager.getSchoolNameWithId(user.schoolId);

            // The name is not cached yet, so it is fetched; the callback stores it and triggers a
            // rebind, which then finds it here.
            if (userNameText == null) {
                getSchoolNameCallback(user.schoolId);
            }
        }
        holder.userName.setText(searchByUserName ? "@" + user.userName : userNameText);

        // New listeners are set on each bind so recycled views act on the current user.
        holder.backgroundView.setOnClickListener(getOnClickListener(user, holder));
        holder.userFullName.setOnClickListener(getOnClickListener(user, holder));
        holder.userName.setOnClickListener(getOnClickListener(user, holder));
        // The profile image tap bypasses the selection rules in getOnClickListener.
        holder.userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onUserProfileClicked(user);
            }
        });

        // The add control appears for Jott users who are not contacts, when either showAddButton
        // was called or the current user has confirmed == 1.
        if (user.isJottUser() && !user.isUserContact && (mShowAddButton || UserPrefs.getInstance().getUser().confirmed == 1)) {
            holder.addTextView.setVisibility(View.VISIBLE);
            final ViewHolder holder1 = holder;
            holder.addTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder1.addTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                    // Sends action_code 151 with the user only while the label still compares
                    // equal to the add string. The label then becomes 'added', so repeat taps do
                    // not resend until the row is rebound and reset.
                    if (mListener != null && holder1.addTextView.getText().equals(ctx.getString(R.string.add))) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("action_code", 151);
                        bundle.putSerializable("user", user);
                        mListener.onAdaptertInteraction(bundle);
                    }
                    holder1.addTextView.setText(ctx.getString(R.string.added));
                }
            });
        }

        // A gray check marks users already in the group, a blue check marks selected users and a
        // blue plus marks unselected ones.
        if (itemsSelectable) {
            holder.selectStatus.setVisibility(View.VISIBLE);
            if (user.alreadyInGroup) {
                holder.selectStatus.setImageResource(R.drawable.ic_check_gray);
            } else {
                if (user.selected) {
                    holder.selectStatus.setImageResource(R.drawable.ic_check_blue);
                } else {
                    holder.selectStatus.setImageResource(R.drawable.ic_plus_blue);
                }
            }
        }

        return convertView;
    }


    /**
     * Builds the tap handler shared by the row background and both text views; the holder is
     * captured so the select icon can be updated in place without a rebind.
     */
    private View.OnClickListener getOnClickListener(final User user, final ViewHolder holder) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemsSelectable) {
                    // Users already in the group cannot be toggled.
                    if (user.alreadyInGroup) {
                        return;
                    } else {
                        //check if user is eligible for a text
                        if (UserPrefs.getInstance().getUser().confirmed == 1 || userManager.isUserAContact(user.userId) || userTouchManager.didUserTouchMe(user.userId)) {
                            // Selection is allowed when the current user is confirmed, the user is
                            // a contact, or the user has touched the current user. The listener is
                            // called before selected is flipped, so it still sees the previous
                            // state.
                            listener.onUserSelected(user);
                            user.selected = !user.selected;

                            if (user.selected) {
                                holder.selectStatus.setImageResource(R.drawable.ic_check_blue);
                            } else {
                                holder.selectStatus.setImageResource(R.drawable.ic_plus_blue);
                            }
                        } else {
                            // Otherwise a verification request is offered only when both users
                            // share the same non-empty, non-'0' schoolId; for any other user the
                            // tap does nothing.
                            if (!ViewUtil.isEmpty(UserPrefs.getInstance().getUser().schoolId) && !UserPrefs.getInstance().getUser().schoolId.equals("0") && UserPrefs.getInstance().getUser().schoolId.equals(user.schoolId)) { //same school

                                // The message uses the first word of the user's proper name twice,
                                // along with the current user's school name.
                                String message = ctx.getString(R.string.need_to_verify_to_send_text, user.getProperName().split(" ")[0], UserPrefs.getInstance().getUserSchool().name, user.getProperName().split(" ")[0]);
                                DialogUtil.showCustomConfirmDialog(message, ctx, new DialogUtil.ConfirmListener() {
                                    @Override
                                    public void didConfirm() {
                                        // The request is recorded with status 0 and sent over MQTT
                                        // only once per user, but the confirmation message is
                                        // shown either way.
                                        if (!UserVerificationManager.getInstance().didIRequestUser(user.userId)) {
                                            UserVerificationManager.getInstance().setIRequestedUser(user.userId, 0);
                                            MQTTUtil.sendVerificationRequest(user.userId, UserPrefs.getInstance().getUserSchool().name, user.pushToken, user.blockedBy);
                                        }
                                        DialogUtil.showMessageDialog(ctx.getString(R.string.verification_request_sent_format, user.getProperName().split(" ")[0]), ctx, null);
                                    }

                                    @Override
                                    public void didCancel() {
                                    }

                                }, R.string.yes, R.string.cancel);

                            }

                        }
                    }
                } else {
                    // Without selection mode every tap is forwarded.
                    listener.onUserSelected(user);
                }
            }
        };
    }

    /**
     * Despite the name, this replaces the whole list with this single user.
     */
    public void add(User user) {
        Log.d("kkkk","UserListAdapter add(User user) + " + user.schoolId);
        users.clear();
        users.add(user);
        notifyDataSetChanged();
    }

    /**
     * Keeps a reference to the passed list rather than copying it, so later changes by the caller
     * appear after the next refresh.
     */
    public void add(ArrayList<User> users) {
        Log.d("kkkk", "UserListAdapter add(List<User> users) + " + users.size());
        for (User user : users) {
            Log.d("kkkk", "user name :" + user.getProperName());
        }
        this.users = users;
        notifyDataSetChanged();
    }

    public void clear() {
        users.clear();
        notifyDataSetChanged();
    }

    /**
     * Parses the reply with JottContextWrapper.readValue and saves it through
     * SchoolManager.insertOrUpdate before refreshing, so getView finds the name in the cache.
     * Errors are ignored, leaving the name uncached until a later bind asks again.
     */
    public void getSchoolNameCallback(final String schoolId) {

        ManagerFactory.getSharedContext().getNetworkCallManager().getSchoolName(schoolId, new JLResponseManagerListener<SchoolNameResponse>() {
            @Override
            public SchoolNameResponse parseResponse(String responseStr) {
                return JottContextWrapper.readValue(responseStr, SchoolNameResponse.class);
            }

            @Override
            public void onResponse(SchoolNameResponse response) {
                School school = new School();
                school.schoolId = schoolId;
                school.name = response.name;

                List<School> schools = new ArrayList<>();
                schools.add(school);

                schoolManager.insertOrUpdate(schools);

                notifyDataSetChanged();
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });


    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
