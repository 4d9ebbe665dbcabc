/*
 * Backs a list of User contacts, sorted so that rows sharing a first letter sit together; each row
 * shows a letter header where the initial changes, the contact's initials, a profile image, the
 * name and a school name looked up through SchoolManager. setContacts replaces the list, refreshes
 * the views and sends an action bundle to the optional AdapterInteractionListener; removeContactAt
 * sends that bundle only when the list becomes empty. While the header flag is set, getItem and
 * removeContactAt subtract one from positions above zero, but fill and isHeaderShown index
 * mContacts directly. Taps on a profile image are passed to Listener.didClickProfile.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.base.HeaderSwipeHolder;
import com.pelvonix.android.jottmessenger.adapter.listeners.AdapterInteractionListener;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.SchoolManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.util.ViewUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.droidparts.util.L;

public class NewContactListAdapter extends BaseAdapter {

    /**
     * Starts empty so getCount returns 0 before setContacts; after that it is the caller's own
     * list, which removeContactAt mutates.
     */
    private List<User> mContacts = new ArrayList<User>();
    private Listener mListener;
    private Context mContext;
    /**
     * Toggled only by addHeaderView and removeHeaderView, each of which also refreshes the list.
     */
    private boolean mIsHeaderViewAdded;
    private AdapterInteractionListener mAdapterInteractionListener;

    public NewContactListAdapter(Context ctx, Listener listener, AdapterInteractionListener adapterInteractionListener) {
        mListener = listener;
        mContext = ctx;
        mAdapterInteractionListener = adapterInteractionListener;
    }

    public boolean isHeaderViewAdded() {
        return mIsHeaderViewAdded;
    }

    public void setContacts(List<User> contacts) {
        mContacts = contacts;
        notifyDataSetChanged();
        updateFooterView();
    }

    /**
     * With the header flag set, position 3 removes index 2, while position 0 removes index 0.
     */
    public void removeContactAt(int position) {
        if (mIsHeaderViewAdded && position > 0) {
            mContacts.remove(position - 1);
        } else {
            mContacts.remove(position);
        }
        // Refreshes the rows so they rebind to the shortened list.
        closeOpenItems();
        if (mContacts.size() == 0) {
            updateFooterView();
        }
    }

    public void closeOpenItems() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mContacts.size();
    }

    @Override
    public Object getItem(int position) {
        // Same mapping as removeContactAt: with the header flag set, position 1 returns the first
        // contact, and position 0 also returns it.
        return isHeaderViewAdded() && position > 0 ? mContacts.get(position - 1) : mContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift after a removal.
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        NewContactListViewHolder holder;

        // A holder is created only when a row is inflated and is kept as the view's tag, so
        // recycled rows skip the findViewById lookups.
        if (convertView == null) {
            holder = new NewContactListViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_contact, viewGroup, false);

            initView(convertView, holder);

            convertView.setTag(holder);
        } else {
            holder = (NewContactListViewHolder) convertView.getTag();
        }

        fill(holder, position);
        return convertView;
    }

    public void initView(View convertView, NewContactListViewHolder holder) {
        holder.headerView = (TextView) convertView.findViewById(R.id.view_header);
        holder.profileImg = (ImageView) convertView.findViewById(R.id.profile_img);
        holder.schoolNameText = (TextView) convertView.findViewById(R.id.text_school_name);
        holder.contactNameText = (TextView) convertView.findViewById(R.id.text_contact_name);
        holder.background = (RelativeLayout) convertView.findViewById(R.id.front);
    }

    /**
     * Does nothing when no interaction listener was supplied; otherwise sends a bundle whose
     * "action_code" is 165.
     */
    private void updateFooterView() {
        if (mAdapterInteractionListener != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("action_code", 165);
            mAdapterInteractionListener.onAdaptertInteraction(bundle);
        }
    }

    public void fill(NewContactListViewHolder holder, final int position) {
        // charAt(0) throws on an empty proper name.
        holder.headerView.setText("" + mContacts.get(position).getProperName().toUpperCase().charAt(0));

        ViewUtil.setGone(!isHeaderShown(position), holder.headerView);

        final User contact = mContacts.get(position);
        // The initials label is found through the profile image's parent, not through the holder.
        TextView initials = (TextView) ((ViewGroup) holder.profileImg.getParent()).findViewById(R.id.label_user_initials);

        // Splitting on single spaces leaves empty pieces where spaces repeat, which the length
        // check skips: " anna  marie lee" gives "AML".
        String[] properNameArr = contact.getProperName().trim().split(" ");
        String properName = "";

        for (String prop : properNameArr) {
            if (prop.length() > 0) {
                properName += prop.substring(0, 1).toUpperCase();
            }
        }

        initials.setText(properName);

        boolean validUrl = true;

        // The blocked flag is written onto the shared User object every time its row is bound.
        contact.blocked = UserManager.getInstance().isUserBlocked(contact.userId);

        // Only used to check that the profile image URL parses
        try {
            new URI(contact.profileImageUrl);
        } catch (Exception e) {
            // A null URL also throws here, so no load is started and a recycled row keeps the
            // image it showed before.
            validUrl = false;
            e.printStackTrace();
        }

        final String url = contact.profileImageUrl;
        if (validUrl && !ViewUtil.isEmpty(url)) {
            // The context is cast to Activity, so the adapter must be built with an Activity or
            // this throws ClassCastException.
            ManagerFactory.getSharedContext().getImageLoaderManager().loadImage((Activity) mContext, url, holder.profileImg);
        }

        holder.contactNameText.setText(contact.getProperName());

        // A schoolId of "0" counts as no school.
        if (contact.schoolId != null && !contact.schoolId.equals("0")) {
            School school = SchoolManager.getInstance().selectSchoolWithId(contact.schoolId);
            if (school != null) {
                holder.schoolNameText.setVisibility(View.VISIBLE);
                holder.schoolNameText.setText(school.name);
            } else {
                // INVISIBLE keeps the row's layout height while the old text stays hidden.
                holder.schoolNameText.setVisibility(View.INVISIBLE);
            }
        } else if (!contact.isJottUser()) {
            holder.schoolNameText.setVisibility(View.INVISIBLE);
            holder.schoolNameText.setText("");
        } else {
            holder.schoolNameText.setVisibility(View.INVISIBLE);
            holder.schoolNameText.setText("");
        }

        // A new listener is set on each bind so it captures this row's contact and position.
        holder.profileImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mListener.didClickProfile(contact, position);
            }
        });
    }


    public interface Listener {
        void didClickBlock(String userId, boolean block);

        void didClickRemove(User user, int pos);

        void didSelectContact(User contact);

        void didClickProfile(User contact, int position);
    }

    // A header is shown when the first letter differs from the previous contact's
    public boolean isHeaderShown(int position) {
        boolean isHeaderShown = true;
        // The first row always gets a header; otherwise initials are compared case-insensitively:
        // "Bob" after "ann" gives 1, so a header shows, while "Anna" after "adam" gives 0, so none
        // shows.
        if (position != 0) {
            char currentInitial = mContacts.get(position).getProperName().toLowerCase().charAt(0);
            char previousInitial = mContacts.get(position - 1).getProperName().toLowerCase().charAt(0);
            L.d("" + currentInitial + " - " + previousInitial + " == " + (currentInitial - previousInitial));
            isHeaderShown = currentInitial - previousInitial != 0;
        }
        return isHeaderShown;
    }

    /**
     * Fields are filled once by initView and reused by fill on every rebind.
     */
    class NewContactListViewHolder extends HeaderSwipeHolder {
        public TextView headerView;
        public ImageView profileImg;
        public RelativeLayout background;
        public TextView contactNameText;
        public TextView schoolNameText;
    }

    public void addHeaderView() {
        mIsHeaderViewAdded = true;
        notifyDataSetChanged();
    }

    public void removeHeaderView() {
        mIsHeaderViewAdded = false;
        notifyDataSetChanged();
    }
}
