/*
 * Base list adapter that shows one name row per item and highlights a single selected position.
 * getView inflates or reuses a row and then calls fill, which subclasses extend to set the text.
 * Tapping the name calls onSelected, which records the index.
 */
package com.pelvonix.android.jottmessenger.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelvonix.android.jottmessenger.R;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableListAdapter<T> extends BaseAdapter {

    private Context context;

    private List<T> selectableItems = new ArrayList<T>();
    /**
     * Defaults to 0, so the first row is highlighted until another is chosen; clearSelection also
     * returns to 0 rather than to no selection.
     */
    private int selectedItem = 0;

    public SelectableListAdapter(Context context) {
        super();
        this.context = context;
    }

    /**
     * Keeps the given list itself, not a copy.
     */
    public void setItems(List<T> selectableItems) {
        this.selectableItems = selectableItems;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return selectableItems.size();
    }

    @Override
    public T getItem(int position) {
        return selectableItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Tag tag;
        if (convertView == null) {
            tag = new Tag();
            convertView = LayoutInflater.from(context).inflate(R.layout.view_state_listview_item, null);
            tag.name = (TextView) convertView.findViewById(R.id.text_name);

            convertView.setTag(tag);
        } else {
            tag = (Tag) convertView.getTag();
        }

        T item = getItem(position);
        fill(item, tag, position);

        // The listener is replaced on each bind so it carries the row's current position.
        tag.name.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onSelected(position);
            }
        });

        return convertView;
    }

    public void fill(T item, Tag tag, int position) {
        if (position == selectedItem) {
            tag.name.setBackgroundResource(R.color.bg_light_gray);
            tag.name.setTextColor(getContext().getResources().getColor(R.color.white));
        } else {
            tag.name.setBackgroundResource(R.color.light_gray);
            tag.name.setTextColor(getContext().getResources().getColor(R.color.text_gray));
        }
    }

    public void clearSelection() {
        selectedItem = 0;
    }

    /**
     * Only stores the index; the highlight changes when rows are next bound, for example after
     * notifyDataSetChanged.
     */
    public void onSelected(int position) {
        selectedItem = position;
    }

    public Context getContext() {
        return context;
    }

    public class Tag {

        public TextView name;

    }

}
