package com.ixsatro.android.commonlibrary.base;

import android.content.Context;

/**
 * It will be used to ALL the clases who will use the Context of the Application for particular Task.
 */
public interface JLContext {
    /**
     * The Context is supplied by the caller. onAndroidContextChange notifies the implementer after
     * it changes.
     */
    public void setAndroidContext(Context context);

    public Context getAndroidContext();

    public void onAndroidContextChange();
}
