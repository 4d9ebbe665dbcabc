// Stand-in for play-services-gcm's com.google.android.gms.gcm.GcmNetworkManager (not served by any registry): the result
// codes, and schedule(), which hands the task to its service as the platform does when it runs it: the service is
// started with ACTION_TASK_READY and the task's tag (here at once, the start of its execution window).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context.getApplicationContext());
    }

    public void schedule(OneoffTask task) {
        context.startService(new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK).setClassName(context, task.getServiceName())
                .putExtra("tag", task.getTag()));
    }
}
