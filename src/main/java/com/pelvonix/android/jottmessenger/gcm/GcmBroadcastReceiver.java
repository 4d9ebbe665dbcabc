/*
 * Forwards each incoming push intent to GcmIntentService and starts it as a wakeful service, so
 * the device stays awake while the service handles it.
 */
package com.pelvonix.android.jottmessenger.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        // setComponent retargets the same intent at the service and returns it; the wake lock
        // lasts until the service releases it.
        startWakefulService(context, (intent.setComponent(comp)));

    }
}
