// Stand-in for play-services-gcm's com.google.android.gms.gcm.TaskParams (not served by any registry).
package com.google.android.gms.gcm;

public class TaskParams {
    private final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
