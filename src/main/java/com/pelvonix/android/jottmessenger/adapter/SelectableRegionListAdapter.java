/*
 * Lists regions from a SupportedRegionsResponse, with a "Select ..." header at index 0 built from
 * the response text, and passes any other chosen region to the Listener. With the constructor that
 * takes no response, the list stays empty until addSupportedRegionsResponse is called.
 */
package com.pelvonix.android.jottmessenger.adapter;

import android.content.Context;

import com.pelvonix.android.jottmessenger.adapter.base.SelectableListAdapter;
import com.pelvonix.android.jottmessenger.model.Region;
import com.pelvonix.android.jottmessenger.model.response.SupportedRegionsResponse;

public class SelectableRegionListAdapter extends SelectableListAdapter<Region> {
    public interface Listener {
        void didSelectRegion(Region region);
    }

    ;

    private Listener listener;

    public SelectableRegionListAdapter(Context context, Listener listener) {
        super(context);
        this.listener = listener;
    }

    public SelectableRegionListAdapter(Context context, SupportedRegionsResponse response, Listener listener) {
        super(context);
        this.listener = listener;
        addSupportedRegionsResponse(response);
    }

    /**
     * Inserts the header into response.info itself and hands that list to setItems, so adding the
     * same response twice gives two headers. For text "region" the header reads "Select region".
     */
    public void addSupportedRegionsResponse(SupportedRegionsResponse response) {
        Region dummy = new Region();
        dummy.name = "Select " + response.text;
        response.info.add(0, dummy);
        setItems(response.info);
    }

    @Override
    public void fill(Region item, Tag tag, int position) {
        super.fill(item, tag, position);
        // Runs the base fill first, then shows only the region name.
        tag.name.setText(item.name);

    }

    @Override
    public void onSelected(int which) {
        super.onSelected(which);
        // Index 0 is the header row, so selecting it does not call the listener.
        if (which != 0) {
            listener.didSelectRegion(getItem(which));
        }
    }
}
