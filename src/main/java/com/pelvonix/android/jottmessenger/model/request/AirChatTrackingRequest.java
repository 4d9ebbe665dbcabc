package com.pelvonix.android.jottmessenger.model.request;

import com.pelvonix.android.jottmessenger.model.TrackingStat;

import java.util.ArrayList;
import java.util.List;

public class AirChatTrackingRequest {
    public List<TrackingStat> data = new ArrayList<TrackingStat>();

    /**
     * Stats of the same type and category are sent as one entry with all their times.
     */
    public void addStat(TrackingStat stat) {
        for (TrackingStat item : data) {
            if (item.type.equals(stat.type) && item.category.equals(stat.category)) {
                item.times.add(stat.time);
                return;
            }
        }
        stat.times.add(stat.time);
        data.add(stat);
    }
}
