/*
 * Extends JLContext with getters for the app's managers, which every implementation exposes as one
 * set.
 */
package com.pelvonix.android.jottmessenger.controllers;

import com.ixsatro.android.commonlibrary.base.JLContext;

public interface JottContext extends JLContext {
    public ImageLoaderManager getImageLoaderManager();
    public NetworkCallManager getNetworkCallManager();
    public NotificationManager getNotificationManager();
    public SharedPreferenceManager getSharedPreferenceManager();
    public RxEventBusManager getEventBusManager();
    public HydraManager getHydraManager();
}
