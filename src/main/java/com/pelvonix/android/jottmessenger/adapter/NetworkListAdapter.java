/*
 * Lists schools in an Android ListView, binding each School's name and a "city, state" line into a
 * recycled row, and passes the School of a tapped row to a registered Listener. The public schools
 * list is the only backing store. add(School) moves one entry to the front, add(List) replaces the
 * list with a copy and clear empties it, and each of them then calls notifyDataSetChanged.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.model.School;

import java.util.ArrayList;
import java.util.List;

public class NetworkListAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null;

    /**
     * Public, and add(List) replaces it wholesale, so callers should not keep the old reference.
     */
    public ArrayList<School> schools = new ArrayList<>();

    private Listener listener;
    private Context ctx;

    public NetworkListAdapter(Context ctx) {
        this.ctx = ctx;
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public int getCount() {
        return schools.size();
    }

    public School getItem(int position) {
        return schools.get(position);
    }

    public long getItemId(int position) {
        // The row id is just the position, so ids are not stable across list changes.
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        // Views are looked up once per inflated row and kept in its tag; a recycled convertView
        // reuses its ViewHolder.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.view_network_listview_item, parent, false);
            holder.backgroundView = convertView.findViewById(R.id.view_background);
            holder.schoolName = (TextView) convertView.findViewById(R.id.text_name);
            holder.schoolLocation = (TextView) convertView.findViewById(R.id.text_location);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.schoolName.setText(schools.get(position).name);
        // Example: city X and state Y display as "X, Y"; a null field prints as "null" through
        // string concatenation.
        holder.schoolLocation.setText(schools.get(position).city +", " + schools.get(position).state);

        // A new listener is set on each bind so a click reports the School at this row's current
        // position; setListener must have been called before a tap.
        holder.backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onNetworkSelected(schools.get(position));
            }
        });

        return convertView;
    }

    public void add(School school) {
        // Entries with the same schoolId are removed first, then the school goes to index 0, so
        // re-adding a school moves it to the top instead of listing it twice.
        for(int i = 0; i < schools.size(); i++) {
            if(schools.get(i).schoolId.equals(school.schoolId)) {
                schools.remove(i);
            }
        }
        schools.add(0, school);
        this.notifyDataSetChanged();
    }

    public void add(List<School> schools) {
        // Copies the given list, so later changes to the caller's list do not reach the adapter.
        this.schools = new ArrayList<School>(schools);
        this.notifyDataSetChanged();
    }

    public void clear() {
        schools.clear();
        this.notifyDataSetChanged();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public static interface Listener {
        public void onNetworkSelected(School school);
    }

    public static class ViewHolder {
        public View backgroundView;
        public TextView schoolName;
        public TextView schoolLocation;
    }

}
