/*
 * Wakeful receiver that sends every broadcast it gets on to MQTTIntentService and holds a wake
 * lock until that service releases it.
 */
package com.pelvonix.android.jottmessenger.mqtt;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class MQTTBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        ComponentName comp = new ComponentName(context.getPackageName(), MQTTIntentService.class.getName());
        // setComponent changes the received intent in place and keeps its action.
        startWakefulService(context, (intent.setComponent(comp)));

    }
}
