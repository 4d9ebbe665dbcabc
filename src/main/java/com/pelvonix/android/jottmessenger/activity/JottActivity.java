/*
 * Base activity that turns app-wide errors into screens and actions. While it is resumed, a local
 * broadcast receiver reads the network-error kind and logs out, opens the update or maintenance
 * dialog, shows the locked-school dialog, or shows a message. Between onCreate and onDestroy it is
 * also registered on the default EventBus, where a LogoutEvent calls the subclass's doLogout. The
 * JLActivity hooks get empty defaults.
 */
package com.pelvonix.android.jottmessenger.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.ixsatro.android.commonlibrary.base.JLActivity;
import com.ixsatro.android.commonlibrary.networks.listeners.JLConstants;
import com.pelvonix.android.jottmessenger.model.LogoutEvent;
import com.pelvonix.android.jottmessenger.util.CroutonUtil;
import com.pelvonix.android.jottmessenger.util.DialogUtil;
import com.pelvonix.android.jottmessenger.util.UserPrefs;

import de.greenrobot.event.EventBus;

public abstract class JottActivity extends JLActivity {

    private BroadcastReceiver networkErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The error kind is an extra stored under the NETWORK_ERROR_ACTION key; values
            // matching no branch do nothing.
            String action = intent.getStringExtra(JLConstants.NETWORK_ERROR_ACTION);
            if (JLConstants.NETWORK_ERROR_FORCE_LOGOUT.equals(action)) {
                doLogout();
            } else if (JLConstants.NETWORK_ERROR_FORCE_UPDATE.equals(action)) {
                startActivity(DialogActivity.getUpdateIntent(JottActivity.this));
            } else if (JLConstants.NETWORK_ERROR_MAINTENCE.equals(action)) {
                startActivity(DialogActivity.getMaintenanceIntent(JottActivity.this));
            } else if (JLConstants.NETWORK_ERROR_SCHOOL_LOCKED.equals(action)) {
                DialogUtil.showLockedDirectoryDialog(JottActivity.this, null, UserPrefs.getInstance().getUserSchool().name, false);
            } else if (JLConstants.NETWORK_ERROR_MESSAGE.equals(action)) {
                // the screen that made the call may have shown this message already
                CroutonUtil.cancelAllCroutons();
                CroutonUtil.showCrouton(JottActivity.this, intent.getStringExtra(JLConstants.NETWORK_ERROR_MESSAGE));
            }
        }
    };

    protected abstract void doLogout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onEventMainThread to be called; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so errors broadcast while this activity is
        // in the background are not handled by it.
        LocalBroadcastManager.getInstance(this).registerReceiver(networkErrorReceiver, new IntentFilter(JLConstants.NETWORK_ERROR));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(networkErrorReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * EventBus calls methods with this name on the main thread, so doLogout may touch views.
     */
    public void onEventMainThread(LogoutEvent event) {
        doLogout();
    }

    @Override
    public void cleanUp() {
    }

    @Override
    public void extractIntentData() {
    }

    @Override
    public void initView() {
    }

    @Override
    public void initData() {
    }

    @Override
    public void registerReceiver() {
    }

    @Override
    public void unRegisterReceiver() {
    }
}
