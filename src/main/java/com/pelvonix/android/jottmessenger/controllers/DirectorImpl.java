/*
 * Holds one instance of each app-wide manager and the current Android context, and serves both
 * through the JottContext getters. The constructor passes itself to every manager, so each can
 * reach the director and its siblings. setAndroidContext stores the new context first and then
 * tells every manager in turn, so each sees the new value when it is notified.
 */
package com.pelvonix.android.jottmessenger.controllers;

import android.content.Context;

/**
 * Implementation class for {@link JottContext}
 * <p>
 * {@link JottContext#setAndroidContext(Context)} calls are handled here, but also propagated to all components
 * that need the Android context.
 * In this way, all Android components will have the latest Android context
 *
 */
public class DirectorImpl implements JottContext {

    /**
     * Created once in the constructor and final, so each getter always returns the same manager
     * for the life of this director.
     */
    private final ImageLoaderManager mImageLoaderManager;
    private final NetworkCallManager mNetworkCallManager;
    private final NotificationManager mNotificationManager;
    private final SharedPreferenceManager mSharedPreferenceManager;
    private final RxEventBusManager mEventBusManager;
    private final HydraManager mHydraManager;

    /**
     * Null from construction until the first setAndroidContext call; managers that read it before
     * then get null.
     */
    private Context mContext;

    /**
     * Each manager receives this half-built director; a manager that used the context inside its
     * own constructor would find it still null.
     */
    public DirectorImpl() {
        this.mImageLoaderManager = new GlideImageLoader(this);
        this.mNetworkCallManager = new NetworkCallManagerImpl(this);
        this.mNotificationManager = new NotificationManagerImpl(this);
        this.mSharedPreferenceManager = new SharedPreferenceManagerImpl(this);
        this.mEventBusManager = new RxEventBusManagerImpl(this);
        this.mHydraManager = new HydraManagerImpl(this);
    }

    @Override
    public Context getAndroidContext() {
        return this.mContext;
    }

    @Override
    public void setAndroidContext(final Context context) {
        // Assigned before the notifications below so each manager's onAndroidContextChange can
        // read the new context through the director.
        this.mContext = context;
        this.mImageLoaderManager.onAndroidContextChange();
        this.mNetworkCallManager.onAndroidContextChange();
        this.mNotificationManager.onAndroidContextChange();
        this.mSharedPreferenceManager.onAndroidContextChange();
        this.mEventBusManager.onAndroidContextChange();
        this.mHydraManager.onAndroidContextChange();
    }

    @Override
    public void onAndroidContextChange() {

    }

    @Override
    public ImageLoaderManager getImageLoaderManager() {
        return this.mImageLoaderManager;
    }

    @Override
    public NetworkCallManager getNetworkCallManager() {
        return this.mNetworkCallManager;
    }

    @Override
    public NotificationManager getNotificationManager() {
        return this.mNotificationManager;
    }

    @Override
    public SharedPreferenceManager getSharedPreferenceManager() {
        return this.mSharedPreferenceManager;
    }

    @Override
    public RxEventBusManager getEventBusManager() {
        return this.mEventBusManager;
    }

    @Override
    public HydraManager getHydraManager() {
        return this.mHydraManager;
    }

}
