package com.pelvonix.android.jottmessenger.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;
import com.ixsatro.android.commonlibrary.views.JLTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.droidparts.util.L;

public class NodeListAdapter extends BaseAdapter {

    public interface Listener {
        void gotoUserProfile(User user);

        void addContact(User user);

        void requestUserInfo(String userId);

        void didSelectNode(User user);
    }

    ;

    private static final String LOGTAG = "NodeListAdapter";
    private Activity context;
    private Listener mListener;
    private List<User> users = new ArrayList<User>();

    public NodeListAdapter(Activity context, Listener listener) {
        super();
        this.context = context;
        this.mListener = listener;
    }

    public void add(String nodeId) {
        addNode(nodeId);
        notifyDataSetChanged();
    }

    private void addNode(final String userId) {
        if (contains(userId) || (UserPrefs.getInstance().getUserId().equals(userId))) return;

        User user = UserManager.getInstance().selectUserWithId(userId);
        if (user == null) {
            L.i("no user with userId - " + userId);
            user = new User();
            user.userId = userId;
            user.isUserContact = false;
            if (mListener != null) {
                mListener.requestUserInfo(userId);
            }
        }

        if (!user.isPartial()) {
            user.selected = false;
            users.add(user);
        } else {
            mListener.requestUserInfo(userId);
        }
    }

    public void update(final String userId) {
        User updatedUser = UserManager.getInstance().selectUserWithId(userId);
        if (updatedUser != null) {
            boolean updated = false;
            ListIterator iter = users.listIterator();
            while (iter.hasNext()) {
                User u = (User) iter.next();
                if (u.userId.equals(userId)) {
                    iter.set(updatedUser);
                    updated = true;
                    break;
                }
            }
            if (!updated) {
                addNode(userId);
            }
            notifyDataSetChanged();
        }

    }

    public void remove(final String nodeId) {
        removeNode(nodeId);
        notifyDataSetChanged();
    }

    private void removeNode(final String nodeId) {
        ListIterator iter = users.listIterator();
        while (iter.hasNext()) {
            User u = (User) iter.next();
            if (u.userId.equals(nodeId)) {

                iter.remove();
                break;
            }
        }
    }

    private boolean contains(final String nodeId) {
        boolean contains = false;
        ListIterator iter = users.listIterator();
        while (iter.hasNext()) {
            User u = (User) iter.next();
            if (u.userId.equals(nodeId)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    public void setNodes(final List<String> nodes) {
        users.clear();
        for (String n : nodes) {
            addNode(n);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item_node, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.profileImg = (ImageView) convertView
                    .findViewById(R.id.profile_img);
            viewHolder.contactNameText = (TextView) convertView
                    .findViewById(R.id.text_contact_name);
            viewHolder.background = (LinearLayout) convertView
                    .findViewById(R.id.front);
            viewHolder.initialsView = (TextView) convertView.findViewById(R.id.label_user_initials);
            viewHolder.unreadIndicator = (ImageView) convertView.findViewById(R.id.unread_indicator);
            viewHolder.buttonAdd = (JLTextView) convertView.findViewById(R.id.btn_add);
            viewHolder.userAddedCheckMark = (ImageView) convertView.findViewById(R.id.image_user_added);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final User user = (User) getItem(position);

        String name = user.userId;
        if (ViewUtil.isNotEmpty(user.getProperName())) {
            name = user.getProperName();
        }

        viewHolder.contactNameText
                .setText(name);

        String initials = "";
        name = name.trim();
        String[] names = name.split(" ");
        for (String nameSegment : names) {
            if (nameSegment.length() > 0) {
                initials += nameSegment.substring(0, 1).toUpperCase();
            }
        }

        boolean unread = user.selected;
        ViewUtil.setGone(!unread, viewHolder.unreadIndicator);
        viewHolder.initialsView.setText(initials);
        ManagerFactory.getSharedContext().getImageLoaderManager().loadImage(context, user.profileImageUrl, viewHolder.profileImg);

        if (user.isJottUser() && !user.isUserContact) {
            viewHolder.buttonAdd.setVisibility(View.VISIBLE);
            final ViewHolder finalViewHolder = viewHolder;
            viewHolder.buttonAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(LOGTAG, "vieWHolder::onClick(): view == buttonAdd");
                    if (mListener != null) {
                        mListener.addContact(users.get(position));
                        user.selected = false;

                        ViewUtil.setGone(true, finalViewHolder.buttonAdd);
                        ViewUtil.setGone(false, finalViewHolder.userAddedCheckMark);
                    }
                }
            });
        } else {
            viewHolder.buttonAdd.setVisibility(View.GONE);
        }

        viewHolder.profileImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i(LOGTAG, "vieWHolder::onClick(): view == profileImg");
                if (mListener != null) {
                    mListener.gotoUserProfile(users.get(position));
                }
            }
        });

        viewHolder.background.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                if (mListener != null) {
                    Log.i(LOGTAG, "vieWHolder::onClick(): view == background (launching chat)");
                    mListener.didSelectNode(user);
                    user.selected = false;
                }
            }
        });

        return convertView;
    }

    public void setUnread(final boolean unread, final String nodeId) {
        ListIterator iter = users.listIterator();
        while (iter.hasNext()) {
            User u = (User) iter.next();
            if (u.userId.equals(nodeId)) {
                u.selected = unread;
                break;
            }
        }
        notifyDataSetChanged();
    }

    class ViewHolder {
        public JLTextView buttonAdd;
        public ImageView unreadIndicator;
        public TextView initialsView;
        public TextView contactNameText;
        public ImageView profileImg;
        public LinearLayout background;
        public ImageView userAddedCheckMark;

    }
}
