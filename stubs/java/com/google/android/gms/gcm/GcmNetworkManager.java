// Stand-in for play-services-gcm's com.google.android.gms.gcm.GcmNetworkManager (not served by any registry): result codes only.
package com.google.android.gms.gcm;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;
}
