/*
 * Android service whose lifetime brackets the AirChat layer: creating it initializes AirchatUtil
 * and destroying it terminates it.
 */
package com.pelvonix.android.jottmessenger.airchat;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import org.droidparts.util.L;

public class AirchatService extends Service {

    private static final String TAG = AirchatService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which reruns
        // onCreate and so AirchatUtil.init.
        return Service.START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients can only start the service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        L.i("airchat service created");
        AirchatUtil.init();
    }

    @Override
    public void onDestroy() {
        L.i("airchat service destroyed");
        AirchatUtil.terminate();
        super.onDestroy();


    }
}
