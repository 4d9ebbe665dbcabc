/*
 * Runs each intent forwarded by MQTTBroadcastReceiver on a worker thread and drives the MQTT
 * connection according to its action and the login state. While logged in, connectivity changes
 * set ERROR or reconnect, keep-alive ticks reconnect, and shutdown disconnects. While logged out,
 * only keep-alive is acted on, and it stops its alarm. Every path ends by releasing the receiver's
 * wake lock.
 */
package com.pelvonix.android.jottmessenger.mqtt;

import android.app.IntentService;
import android.content.Intent;

import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.application.LifecycleManager;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.util.NetworkUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;

import org.droidparts.util.L;

public class MQTTIntentService extends IntentService {

    public static final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    public static final String ACTION_MQTT_KEEP_ALIVE = "com.pelvonix.android.jottmessenger.MQTT_KEEP_ALIVE";
    public static final String ACTION_MQTT_SHUTDOWN = "com.pelvonix.android.jottmessenger.MQTT_SHUTDOWN";
    
    public MQTTIntentService() {
        super("MQTTIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        // The process may have started only for this intent, so the app context is restored before
        // the managers below are used.
        if (Application.getAppContext() == null) {
            Application.setAppContext(getApplicationContext());
        }

        L.d("MQTTIntentService Received %s", action);

        if (UserPrefs.getInstance().isLoggedIn()) {
            if (ACTION_CONNECTIVITY_CHANGE.equals(action)) {
               
                // In the background or offline, the status is marked ERROR. For example, if the
                // app goes to the background, the status becomes ERROR, and the next connectivity
                // change while in the foreground and online reconnects because of that ERROR.
                if (!LifecycleManager.isApplicationInForeground() || !NetworkUtil.isConnected()) {
                    ManagerFactory.getSharedContext().getHydraManager().setStatus(MQTTUtil.Status.ERROR);
                } else if (MQTTUtil.Status.ERROR == ManagerFactory.getSharedContext().getHydraManager().getStatus()) {
                    L.d("Connectivity is back");
                    ManagerFactory.getSharedContext().getHydraManager().connect(MQTTCallbackHandler.getInstance());
                }

            } else if (ACTION_MQTT_KEEP_ALIVE.equals(action) &&
                    ManagerFactory.getSharedContext().getHydraManager().isKeepAliveEnabled()) {
                // A keep-alive tick reconnects only when keep-alive is enabled and a network is
                // up; otherwise it does nothing.
                if (NetworkUtil.isConnected() ) {
                    ManagerFactory.getSharedContext().getHydraManager().connect(MQTTCallbackHandler.getInstance());
                }
            } else if (ACTION_MQTT_SHUTDOWN.equals(action)) {
                ManagerFactory.getSharedContext().getHydraManager().disconnect();
            }
        } else {
            if (ACTION_MQTT_KEEP_ALIVE.equals(action)) {
                // Once logged out, the alarm is stopped so keep-alive ticks stop arriving, and
                // every other action is ignored.
                ManagerFactory.getSharedContext().getHydraManager().stopKeepAliveAlarm();
            }
        }

        // This is reached on every branch, so the wake lock taken by startWakefulService is always
        // released.
        MQTTBroadcastReceiver.completeWakefulIntent(intent);
    }

 

}
