/*
 * Shows a list of Selection entries in a RecyclerView and picks the layout per entry. An entry
 * whose address is -1 uses the action layout. Every other entry uses the item layout, with its
 * address set as the icon's image resource. getItemCount reads the list supplied by setData, so
 * setData has to be called before the RecyclerView asks for rows. A tap on any row is reported to
 * the AdapterInteractionListener as a Bundle holding a fixed interaction value and the row's
 * position.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.listeners.AdapterInteractionListener;
import com.pelvonix.android.jottmessenger.model.Selection;
import com.ixsatro.android.commonlibrary.views.JLTextView;

import java.util.List;

/**
 * An adapter used to display various different options to selections
 */
public class BottomSheetListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These are view type codes. onCreateViewHolder switches on the literal values 0 and 1, so
     * these constants have to keep those values.
     */
    private static int TYPE_ITEM = 0;
    private static int TYPE_ACTION = 1;

    private List<Selection> mSelections;
    private AdapterInteractionListener mListener;
    private Context mContext;

    public BottomSheetListAdapter(Context context, AdapterInteractionListener listener) {
        this.mContext = context;
        this.mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View itemView;
        // An unknown view type falls back to the item layout. Both layouts are wrapped in the same
        // holder class.
        switch (viewType) {
            case 0:
                itemView = inflater.inflate(R.layout.view_bottom_sheet_item, parent, false);
                break;
            case 1:
                itemView = inflater.inflate(R.layout.view_bottom_sheet_action, parent, false);
                break;
            default:
                itemView = inflater.inflate(R.layout.view_bottom_sheet_item, parent, false);
                break;
        }
        return new SelectionHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ((SelectionHolder) holder).selection.setText(mSelections.get(position).name);
        // A layout may lack the subtitle or icon view, in which case the holder field is null and
        // that part of the row is skipped.
        if (((SelectionHolder) holder).subTitle != null) {
            // An empty or null subtitle is set to GONE so it takes no space. VISIBLE is set again
            // each time because holders are recycled between entries.
            if (!TextUtils.isEmpty(mSelections.get(position).subTitle)) {
                ((SelectionHolder) holder).subTitle.setVisibility(View.VISIBLE);
                ((SelectionHolder) holder).subTitle.setText(mSelections.get(position).subTitle);
            } else {
                ((SelectionHolder) holder).subTitle.setVisibility(View.GONE);
            }
        }
        if (((SelectionHolder) holder).icon != null){
            // An address of -1 marks an action entry, which has no icon resource. For example,
            // address -1 yields TYPE_ACTION and skips setImageResource.
            if (mSelections.get(position).address != -1){
                ((SelectionHolder) holder).icon.setImageResource(mSelections.get(position).address);
            }
        }
        ((SelectionHolder) holder).container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("interaction_adapter", 28);
                    // This is the position captured when the row was bound, and the receiver uses
                    // it to find the tapped entry.
                    bundle.putInt("POSITION", position);
                    mListener.onAdaptertInteraction(bundle);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mSelections.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Decides the view type from the same -1 address test that onBindViewHolder uses for the
        // icon.
        return mSelections.get(position).address == -1 ? TYPE_ACTION : TYPE_ITEM;
    }

    public void setData(List<Selection> selections) {
        // Keeps the caller's list reference and redraws all rows.
        this.mSelections = selections;
        notifyDataSetChanged();
    }

    /**
     * Each view is looked up once when the holder is created, and any id missing from the inflated
     * layout leaves its field null.
     */
    private class SelectionHolder extends RecyclerView.ViewHolder {

        protected JLTextView selection, subTitle;
        protected LinearLayout container;
        protected ImageView icon;

        public SelectionHolder(View itemView) {
            super(itemView);
            selection = (JLTextView) itemView.findViewById(R.id.bottom_text);
            subTitle = (JLTextView) itemView.findViewById(R.id.bottom_subtext);
            container = (LinearLayout) itemView.findViewById(R.id.bottom_item_container);
            icon = (ImageView) itemView.findViewById(R.id.bottom_icon);
        }
    }
}
