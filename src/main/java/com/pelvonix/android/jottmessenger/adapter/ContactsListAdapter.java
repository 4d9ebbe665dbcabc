/*
 * Shows User contacts in a sorted swipe list with an alphabetical header before each section.
 * setContacts sorts and stores the list, and getView inflates or reuses a row that fill then binds
 * with initials, avatar, name, a second line and the block and remove buttons. isHeaderShown and
 * getHeaderText compare the first letters of neighbouring names, so the headers depend on the list
 * staying sorted. Taps are passed to the Listener given at construction, and removal asks for
 * confirmation first. Each bind reads the blocked state and school names from the UserManager and
 * SchoolManager singletons.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.base.HeaderSwipeAdapter;
import com.pelvonix.android.jottmessenger.adapter.base.HeaderSwipeHolder;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.SchoolManager;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.ViewUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.droidparts.util.L;

public class ContactsListAdapter extends HeaderSwipeAdapter {

    private List<User> contacts = new ArrayList<>();
    /**
     * When false, rows hide the remove button and the school-name line.
     */
    private boolean isContactsList = true;
    private Listener listener;
    private SchoolManager schoolManager;
    private UserManager userManager;

    public ContactsListAdapter(Context ctx, Listener listener) {
        super(ctx);
        this.listener = listener;
        this.schoolManager = SchoolManager.getInstance();
        this.userManager = UserManager.getInstance();
    }

    /**
     * Inverts its argument: passing true means this is not a contacts list.
     */
    public void setNotContactsList(boolean yes) {
        isContactsList = !yes;
    }

    /**
     * Reset all the contacts with the parameter passed in
     */
    public void setContacts(List<User> contacts) {
        // Sorts the caller's list in place by User's natural order and then keeps it. The list is
        // not copied, so the caller and the adapter share it.
        Collections.sort(contacts);
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    public void removeContactAt(final int position) {
        // The change reaches the screen through closeOpenItems, which only calls
        // notifyDataSetChanged.
        contacts.remove(position);
        closeOpenItems();
    }

    public void closeOpenItems() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_contact, parent, false);
            initView(convertView, holder);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        fill(holder, position);

        return convertView;
    }

    public void initView(View convertView, ViewHolder holder) {
        // Runs the base setup first so its part of the holder is filled in, then looks up this
        // layout's own views.
        super.initView(convertView, holder);

        holder.profileImg = (ImageView) convertView.findViewById(R.id.profile_img);
        holder.schoolNameText = (TextView) convertView.findViewById(R.id.text_school_name);
        holder.contactNameText = (TextView) convertView.findViewById(R.id.text_contact_name);
        holder.background = (RelativeLayout) convertView.findViewById(R.id.front);
    }

    public void fill(ViewHolder holder, final int position) {
        super.fill(holder, position);

        // Non-contact mode hides the remove button and the school line. Contact mode makes only
        // the remove button visible again.
        if (!isContactsList) {
            ViewUtil.setGone(true, holder.removeButton, holder.schoolNameText);
        } else {
            ViewUtil.setGone(false, holder.removeButton);
        }

        final User contact = (User) getItem(position);

        // The initials label is a sibling of the avatar and is found through the avatar's parent.
        TextView initialsView = (TextView) ((ViewGroup) holder.profileImg.getParent())
                .findViewById(R.id.label_user_initials);

        String initials = "";
        // Builds initials from the upper-cased first letter of each space-separated word and skips
        // the empty parts that repeated spaces produce. For example, "ann  lee" splits into "ann",
        // "" and "lee", which gives "AL".
        String[] splitName = contact.name.trim().split(" ");
        for (String namePart : splitName) {
            if (namePart.length() > 0) {
                initials += namePart.substring(0, 1).toUpperCase();
            }
        }

        initialsView.setText(initials);

        boolean urlIsFine = true;

        // Reads the blocked flag again on every bind and stores it on the User, so the button
        // label and its click both use the current value.
        contact.blocked = userManager.isUserBlocked(contact.userId);

        // Parses the URL only as a check. A null or malformed value throws, which clears urlIsFine
        // and skips loading the image.
        try {
            new URI(contact.profileImageUrl);
        } catch (Exception e) {
            urlIsFine = false;
            e.printStackTrace();
        }

        // Clears the old image first, so a recycled row doesn't keep the previous contact's avatar
        // while a new one loads or when there is none.
        holder.profileImg.setImageDrawable(null);
        if (urlIsFine) {
            String profileImageUrl = contact.profileImageUrl;
            if (!ViewUtil.isEmpty(profileImageUrl)) {
                // Casts the context to Activity, so the adapter must be built with an Activity
                // context.
                ManagerFactory.getSharedContext().getImageLoaderManager().loadImage((Activity) getContext(), profileImageUrl, holder.profileImg);
            }
        }
        holder.contactNameText.setText(contact.name);
        // The second line shows the school's name when a school id is set. Otherwise it shows the
        // username when isJottUser is false, and otherwise it is blank. If the school lookup
        // returns null, the text is left as it was.
        if (contact.schoolId != null) {
            School school = schoolManager.selectSchoolWithId(contact.schoolId);
            if (school != null) {
                holder.schoolNameText.setText(school.name);
            }
        } else if (!contact.isJottUser()) {
            holder.schoolNameText.setText(contact.userName);
        } else {
            holder.schoolNameText.setText("");
        }

        holder.blockButton.setText(contact.blocked ? R.string.unblock : R.string.block);
        holder.blockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requests the opposite of the current state, so a blocked contact asks to be
                // unblocked.
                listener.didClickBlock(contact.userId, !contact.blocked);
            }
        });
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only confirming the dialog reaches the listener, and it passes the position
                // captured when the row was bound.
                DialogUtil.showCustomConfirmDialog(
                        getContext().getString(R.string.remove_contact_confirm_msg, contact.name),
                        getContext(),
                        new DialogUtil.ConfirmListener() {
                            @Override
                            public void didConfirm() {
                                listener.didClickRemove(contact, position);
                            }

                            @Override
                            public void didCancel() {
                            }
                        },
                        R.string.remove, R.string.cancel);
            }
        });
        holder.profileImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.didClickProfile(contact, position);
            }
        });
        holder.background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If no listener is set, the row tap does nothing.
                if (ContactsListAdapter.this.listener != null) {
                    ContactsListAdapter.this.listener.didSelectContact(contact);
                }
            }
        });
    }

    @Override
    public boolean isHeaderShown(int position) {
        // Row 0 always starts a section. Any other row gets a header when its lower-cased first
        // letter differs from the previous row's. For example, "amy" followed by "Ben" gives 'b' -
        // 'a' = 1, so Ben's row shows a header.
        if (position == 0)
            return true;

        char userN = (contacts.get(position).name.toLowerCase()).charAt(0);
        char userNMinusOne = (contacts.get(position - 1).name.toLowerCase()).charAt(0);

        L.d(userN + " - " + userNMinusOne + " == " + (userN - userNMinusOne));

        return (userN - userNMinusOne) != 0;
    }

    @Override
    public String getHeaderText(int position) {
        // The header is the upper-cased first character of the name, so "amy" gives "A".
        return "" + (contacts.get(position).name.toUpperCase()).charAt(0);
    }

    class ViewHolder extends HeaderSwipeHolder {
        public ImageView profileImg;
        public TextView schoolNameText;
        public TextView contactNameText;
        public TextView blockButton;
        public TextView removeButton;
        public RelativeLayout background;
    }

    public interface Listener {
        void didClickBlock(String userId, boolean blocked);

        void didClickRemove(User user, int position);

        void didClickProfile(User user, int position);

        void didSelectContact(User user);
    }

}
