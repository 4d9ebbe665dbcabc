/*
 * Runs scheduled GCM network tasks that keep contacts in sync, choosing the work by task tag. The
 * upload tag starts the device-contacts reader, and the download tag fetches the server's contact
 * list and stores it locally. The lifecycle overrides only delegate to the superclass.
 */
package com.pelvonix.android.jottmessenger.services;

import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.model.response.UserContactsResponse;
import com.pelvonix.android.jottmessenger.util.GetContacts;
import com.pelvonix.android.jottmessenger.util.UserPrefs;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;

public class BackgroundTaskService extends GcmTaskService {

    private final String TAG = BackgroundTaskService.class.getName();

    public static final String SYNC_UP_DEVICE_CONTACTS = "sync_up_contacts";
    public static final String SYNC_DOWN_CONTACTS = "sync_down_contacts";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public void onInitializeTasks() {
        super.onInitializeTasks();
    }

    /**
     * Returns RESULT_SUCCESS for both known tags as soon as their work has been started, without
     * waiting for it to finish. Any other tag yields RESULT_FAILURE, so scheduled tags must match
     * the two constants exactly.
     */
    @Override
    public int onRunTask(TaskParams taskParams) {
        int result = GcmNetworkManager.RESULT_SUCCESS;
        switch (taskParams.getTag()) {
            case SYNC_UP_DEVICE_CONTACTS:
                Log.i(TAG, "sync_up_contacts");
                GetContacts getContacts = new GetContacts(null);
                getContacts.execute();
                break;
            case SYNC_DOWN_CONTACTS:
                Log.i(TAG, "sync_down_contacts");
                syncDown();
                break;
            default:
                result = GcmNetworkManager.RESULT_FAILURE;
        }
        return result;
    }

    /**
     * The request goes through the shared network call manager. A failed request is dropped
     * silently, so the last-sync time keeps its old value.
     */
    private void syncDown() {
        ManagerFactory.getSharedContext().getNetworkCallManager().getUserContacts(new JLResponseManagerListener<UserContactsResponse>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // do nothing
            }

            @Override
            public void onResponse(UserContactsResponse success) {
                // The sync time is stamped only after the returned users are written, so it marks
                // a completed download.
                UserManager.getInstance().insertOrUpdateContacts(success.users);
                // finish sync down contacts,  set last sync contacts time
                UserPrefs.getInstance().setLastSyncContactsTime();
            }

            @Override
            public UserContactsResponse parseResponse(String json) {
                // Converts the raw JSON body into a UserContactsResponse.
                return JottContextWrapper.readValue(json, UserContactsResponse.class);
            }
        });
    }
}
