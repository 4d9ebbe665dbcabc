/*
 * Lists device contacts for inviting, filtered by a search word on their names. It shows one row
 * per match, or a single "no results" row when nothing matches. setContacts and setSearchWord both
 * rebuild filteredContacts from contacts and refresh the list, and getView reads only the filtered
 * list. Tapping a row marks the contact selected, stores the invite time and reports the contact
 * to the Listener. The button then shows a check mark until a day has passed since the stored
 * invite time.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.model.DeviceContact;
import com.pelvonix.android.jottmessenger.util.TimeUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.pelvonix.android.jottmessenger.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class InviteListAdapter extends BaseAdapter {

    private Context ctx;
    /**
     * Starts empty, so filter lets every contact through until a word is set.
     */
    private String searchWord = "";
    private List<DeviceContact> contacts = new ArrayList<>();
    /**
     * Rebuilt by filter from contacts and searchWord, and every row is read from here.
     */
    private List<DeviceContact> filteredContacts = new ArrayList<>();
    private Listener mListener;

    public InviteListAdapter(Context context, Listener listener) {
        this.ctx = context;
        this.mListener = listener;
    }

    /**
     * Marks every contact as selected, filtered or not. The row click handler skips selected
     * contacts, so taps then send no invites. The button look does not change, since it depends on
     * the stored invite time.
     */
    public void setAllSelected() {
        for (DeviceContact c : contacts)
            c.selected = true;
        notifyDataSetChanged();
    }

    public void setSearchWord(String s) {
        searchWord = s;
        filter();
        notifyDataSetChanged();
    }

    public void setContacts(List<DeviceContact> contacts) {
        this.contacts = contacts;
        filter();
        notifyDataSetChanged();
    }

    public List<DeviceContact> getContacts() {
        return contacts;
    }

    @Override
    public int getCount() {
        // An empty filter result still reports one row so the list can show the no-results
        // message.
        return filteredContacts.size() == 0 ? 1 : filteredContacts.size();
    }

    @Override
    public Object getItem(int position) {
        // For an empty result a new empty DeviceContact is returned for that single row.
        return filteredContacts.size() == 0 ? new DeviceContact() : filteredContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder viewHolder;
        if (convertView == null) {
            viewHolder = new Holder();
            convertView = LayoutInflater.from(ctx).inflate(R.layout.list_item_invite,
                    parent, false);
            viewHolder.background = convertView.findViewById(R.id.background);
            viewHolder.addButton = (TextView) convertView.findViewById(R.id.btn_add);
            viewHolder.keyText = (TextView) convertView.findViewById(R.id.text_key);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.text_name);
            viewHolder.noResultsText = (TextView) convertView.findViewById(R.id.text_no_results);
            // Clearing the transformation method shows the button text exactly as set, without a
            // transform such as all-caps from its style.
            viewHolder.addButton.setTransformationMethod(null);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (Holder) convertView.getTag();
        }

        // Only row 0 of an empty result shows the message, and all contact views are hidden there.
        if (position == 0 && filteredContacts.size() == 0) {
            ViewUtil.setGone(true, viewHolder.addButton, viewHolder.keyText, viewHolder.nameText);
            ViewUtil.setGone(false, viewHolder.noResultsText);
        } else {
            ViewUtil.setGone(false, viewHolder.addButton, viewHolder.keyText, viewHolder.nameText);
            ViewUtil.setGone(true, viewHolder.noResultsText);
            final DeviceContact contact = (DeviceContact) getItem(position);
            viewHolder.nameText.setText(contact.name);
            // The second line shows the first phone number when one exists with a number, and
            // otherwise the first email if there is any.
            if (contact.phones == null || contact.phones.size() <= 0
                    || contact.phones.get(0) == null || contact.phones.get(0).number == null) {
                if (contact.emails != null && contact.emails.size() > 0) {
                    viewHolder.keyText.setText(contact.emails.get(0));
                }
            } else {
                viewHolder.keyText.setText(contact.phones.get(0).number);
            }
            // A stored time of 0 means no invite yet. Otherwise the check mark stays while less
            // than 24*1000*60*60 = 86,400,000 has passed since that time, which is one day when
            // the times are in milliseconds.
            if (UserPrefs.getInstance().getInviteTime(contact.recordId) != 0 &&
                    TimeUtil.getCurrentGMTTime() - UserPrefs.getInstance()
                            .getInviteTime(contact.recordId) < 24 * 1000 * 60 * 60) {
                viewHolder.addButton.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources()
                        .getDrawable(R.drawable.ic_check_mark_gray), null, null, null);
                viewHolder.addButton.setText("");
            } else {
                viewHolder.addButton.setCompoundDrawables(null, null, null, null);
                viewHolder.addButton.setText(ctx.getString(R.string.add));
            }
            // The click handler uses this final copy to update the button of the row it was
            // attached to.
            final Holder buttonHolder = viewHolder;
            viewHolder.background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A contact is invited once per selection, and further taps on a selected
                    // contact do nothing.
                    if (!contact.selected) {
                        contact.selected = true;
                        // The invite time is stored before the listener is told, so later binds of
                        // this row keep the check mark for the next day.
                        UserPrefs.getInstance().setInviteTime(contact.recordId);
                        buttonHolder.addButton.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources()
                                .getDrawable(R.drawable.ic_check_mark_gray), null, null, null);
                        buttonHolder.addButton.setText("");
                        mListener.addInvite(contact);
                    }
                }
            });
        }
        return convertView;
    }

    private void filter() {
        filteredContacts.clear();
        if (ViewUtil.isEmpty(searchWord)) {
            filteredContacts.addAll(contacts);
        } else {
            for (DeviceContact contact : contacts) {
                // A case-insensitive substring match on the name, so the word "AN" matches any
                // name containing "an".
                if (contact.name.toLowerCase().contains(searchWord.toLowerCase())) {
                    filteredContacts.add(contact);
                }
            }
        }
    }

    private class Holder {
        View background;
        TextView addButton;
        TextView keyText;
        TextView nameText;
        TextView noResultsText;
    }

    public interface Listener {
        void addInvite(DeviceContact contact);
    }
}
