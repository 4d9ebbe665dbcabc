package com.pelvonix.android.jottmessenger.airchat;

import com.pelvonix.android.jottmessenger.util.UserPrefs;

import org.droidparts.util.L;

/**
 * Restarts the AirChat Bluetooth scan when UserPrefs says the refresh is due.
 */
public class AirChatBlueToothManager {

    public static void updateBlueToothState() {
        if (UserPrefs.getInstance().canRefreshBlueToothTime()) {
            L.i("refresh airchat bluetooth");
            UserPrefs.getInstance().setLastRefreshBlueToothTime();
            AirchatUtil.stopScan();
            AirchatUtil.startScan();
        }
    }
}
