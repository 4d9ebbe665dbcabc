/*
 * Forwards every getter and the Android context accessors to the wrapped JottContext, so
 * subclasses override only what differs. onAndroidContextChange is an empty hook. A static Gson,
 * shared by all wrappers, backs readValue.
 */
package com.pelvonix.android.jottmessenger.controllers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JottContextWrapper implements JottContext {
    /**
     * Has no custom adapters or exclusions; only HTML escaping is off.
     */
    protected static Gson gson = new GsonBuilder()
            .disableHtmlEscaping()
            .create();
    /**
     * Must be non-null, because every delegating method dereferences it.
     */
    private JottContext mContext;

    public JottContextWrapper(JottContext jottContext) {
        mContext = jottContext;
    }

    @Override
    public Context getAndroidContext() {
        return mContext.getAndroidContext();
    }

    @Override
    public void setAndroidContext(Context context) {
        mContext.setAndroidContext(context);
    }

    @Override
    public void onAndroidContextChange() {
    }

    @Override
    public ImageLoaderManager getImageLoaderManager() {
        return mContext.getImageLoaderManager();
    }

    @Override
    public NetworkCallManager getNetworkCallManager() {
        return mContext.getNetworkCallManager();
    }

    @Override
    public NotificationManager getNotificationManager() {
        return mContext.getNotificationManager();
    }

    @Override
    public SharedPreferenceManager getSharedPreferenceManager() {
        return mContext.getSharedPreferenceManager();
    }

    @Override
    public RxEventBusManager getEventBusManager() {
        return mContext.getEventBusManager();
    }

    @Override
    public HydraManager getHydraManager() {
        return mContext.getHydraManager();
    }

    /**
     * Gson returns null for null or empty content and throws JsonSyntaxException on malformed
     * JSON.
     */
    public static <T> T readValue(String content, Class<T> _class) {
        return gson.fromJson(content, _class);
    }
}
