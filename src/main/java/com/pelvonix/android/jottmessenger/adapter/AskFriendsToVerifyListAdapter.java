/*
 * List adapter for choosing friends to ask for verification. It keeps the full user list plus a
 * filtered list of users whose names match the search word, and it always shows at least one row.
 * setSuggestions and setSearchWord both rebuild the filtered list before notifying the view;
 * getCount, getItem and getView read only the filtered list. When nothing matches, row 0 shows a
 * no-results message instead of a user. Tapping an unselected row marks it selected, shows a check
 * icon and reports the user to the Listener; rows already selected ignore taps.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.model.Suggestion;
import com.pelvonix.android.jottmessenger.model.User;
import com.pelvonix.android.jottmessenger.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;

public class AskFriendsToVerifyListAdapter extends BaseAdapter {
    /**
     * Called for a user the first time that user's unselected row is tapped.
     */
    public interface Listener {
        void askFriend(User suggestion);
    }



    private Context ctx;
    private String searchWord = "";
    private List<User> suggestions = new ArrayList<User>();
    /**
     * The subset of suggestions the list actually shows. Only filter() rebuilds it.
     */
    private List<User> filteredSuggestions = new ArrayList<User>();
    private Listener mListener;

    public AskFriendsToVerifyListAdapter(Context ctx,Listener listener) {
        this.ctx = ctx;
        this.mListener = listener;
    }

    /**
     * Keeps the caller's list itself as suggestions, then re-applies the current search word.
     */
    public void setSuggestions(ArrayList<User> suggestions) {
        this.suggestions = suggestions;
        filter();
        notifyDataSetChanged();
    }

    /**
     * Marks every user in the full list as selected, including users hidden by the search. The
     * filtered list holds the same objects, so visible rows show the change.
     */
    public void setAllSelected() {
        for (User suggestion : suggestions) {
            suggestion.selected = true;
        }
        notifyDataSetChanged();
    }

    public void setSearchWord(String searchWord) {
        this.searchWord = searchWord;
        filter();
        notifyDataSetChanged();
    }

    public List<User> getSuggestions() {
        return suggestions;
    }

    @Override
    public int getCount() {
        // Reports one row when nothing matches, so the no-results row can be drawn. For example, 0
        // matches gives a count of 1 and 3 matches gives 3.
        return filteredSuggestions.size() == 0 ? 1 : filteredSuggestions.size();
    }

    @Override
    public Object getItem(int i) {
        // With no matches this returns a placeholder Suggestion. getView never casts it, because
        // it takes the no-results branch first.
        return filteredSuggestions.size() == 0 ? new Suggestion() : filteredSuggestions.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            convertView = LayoutInflater.from(ctx).inflate(R.layout.list_item_invite, parent, false);
            holder.background = convertView.findViewById(R.id.background);
            holder.addButton = (TextView) convertView.findViewById(R.id.btn_add);
            holder.keyText = (TextView) convertView.findViewById(R.id.text_key);
            holder.nameText = (TextView) convertView.findViewById(R.id.text_name);
            holder.noResultsText = (TextView) convertView.findViewById(R.id.text_no_results);

            // Clearing the transformation method keeps the button label from being shown in all
            // capitals.
            holder.addButton.setTransformationMethod(null);
            convertView.setTag(holder);
        } else holder = (Holder) convertView.getTag();

        // The only no-results case is position 0 with an empty filtered list, which matches the
        // single row getCount reports.
        if (position == 0 && filteredSuggestions.size() == 0) {
            ViewUtil.setGone(true, holder.addButton, holder.keyText, holder.nameText);
            ViewUtil.setGone(false, holder.noResultsText);
        } else {
            ViewUtil.setGone(false, holder.addButton, holder.keyText, holder.nameText);
            ViewUtil.setGone(true, holder.noResultsText);

            final User suggestion = (User) getItem(position);

            holder.nameText.setText(suggestion.name);
            holder.keyText.setText(suggestion.typeText);


            // Both states are set explicitly because a recycled row may still carry the previous
            // user's check icon or label.
            if (suggestion.selected) {
                holder.addButton.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(R.drawable.ic_check_blue), null, null, null);
                holder.addButton.setText("");
            } else {

                holder.addButton.setCompoundDrawables(null, null, null, null);
                holder.addButton.setText(ctx.getString(R.string.send));
            }
            // The click listener is attached again on every bind, so a recycled row always acts on
            // the user currently bound to it.
            final Holder clickHolder = holder;
            holder.background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the first tap on an unselected user notifies the listener. The button
                    // is updated directly instead of waiting for a rebind.
                    if (!suggestion.selected) {
                        suggestion.selected = true;
                        clickHolder.addButton.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(R.drawable.ic_check_blue), null, null, null);
                        clickHolder.addButton.setText("");
                        mListener.askFriend(suggestion);
                    }

                }
            });
        }


        return convertView;
    }

    private void filter() {
        filteredSuggestions.clear();
        // An empty search keeps every user. Otherwise the match is a case-insensitive substring of
        // the name, so "an" matches both "Anna" and "Dan".
        if (ViewUtil.isEmpty(searchWord)) {
            filteredSuggestions.addAll(suggestions);
        } else {
            for (User s : suggestions) {
                if (s.name.toLowerCase().contains(searchWord.toLowerCase())) {
                    filteredSuggestions.add(s);
                }
            }
        }
    }

    private class Holder extends Object {
        View background;
        TextView addButton;
        TextView noResultsText;
        TextView keyText;
        TextView nameText;
    }
}
