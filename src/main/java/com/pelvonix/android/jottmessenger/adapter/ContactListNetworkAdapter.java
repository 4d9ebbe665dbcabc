/*
 * Shows School entries as rows, each with the school name and a pluralised count of confirmed
 * users, and passes a tapped row's school to a registered Listener. The adapter keeps its own list
 * of schools. add and clear change that list and then call notifyDataSetChanged so the list view
 * redraws. setListener must be called before any row is tapped, because the row click handler
 * calls the listener without a null check.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.model.School;
import com.pelvonix.android.jottmessenger.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

public class ContactListNetworkAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null;
    /**
     * This field is public, and the constructor and add(List) replace it with a new list. Code
     * that holds the old list won't see later rows.
     */
    public ArrayList<School> schools = new ArrayList<>();
    private Context ctx;
    private Listener listener;

    public ContactListNetworkAdapter(Context ctx, List<School> schools) {
        // Copies the caller's list, so later changes to the caller's list don't reach the adapter.
        this.schools = new ArrayList<>(schools);
        this.ctx = ctx;
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return schools.size();
    }

    @Override
    public School getItem(int position) {
        return schools.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it changes when rows are added or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Rows are recycled. A new row is inflated and its views are looked up once, and the
        // ViewHolder stored as the tag lets later binds reuse them.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.view_network_list_item, parent, false);

            holder.backgroundView = convertView.findViewById(R.id.view_background);
            holder.schoolName = (TextView) convertView.findViewById(R.id.tv_school_name);
            holder.studentsCount = (TextView) convertView.findViewById(R.id.tv_students_count);
            holder.forwardButton = (TextView) convertView.findViewById(R.id.btn_networks);
            holder.forwardButton.setTypeface(TextUtil.getTypeface());

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.schoolName.setText(schools.get(position).name);
        Resources res = ctx.getResources();
        // getQuantityString picks the plural form from the count and formats the same count into
        // it. For example, a count of 1 selects the singular form.
        String items = res.getQuantityString(R.plurals.numberOfStudents, schools.get(position).confirmedUserCount,
                schools.get(position).confirmedUserCount);
        holder.studentsCount.setText(items);

        // A new click listener is set on every bind and replaces the one from the row's previous
        // position, so the callback always gets the school now shown.
        holder.backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onContactListNetworkItemSelected(schools.get(position));
            }
        });

        return convertView;
    }

    public static class ViewHolder {
        public View backgroundView;
        public TextView schoolName;
        public TextView studentsCount;
        public TextView forwardButton;
    }

    public void add(School school) {
        schools.add(school);
        notifyDataSetChanged();
    }

    /**
     * Replaces the whole list with a copy of the given one instead of appending to it.
     */
    public void add(List<School> schools) {
        this.schools = new ArrayList<>(schools);
        notifyDataSetChanged();
    }

    public void clear() {
        schools.clear();
        notifyDataSetChanged();
    }

    public interface Listener {
        void onContactListNetworkItemSelected(School school);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

}
