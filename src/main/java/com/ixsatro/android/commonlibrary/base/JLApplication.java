/*
 * Keeps process-wide state in statics: the application context, stored when onCreate runs, and a
 * shared map from names to Typeface objects.
 */
package com.ixsatro.android.commonlibrary.base;

import android.content.Context;
import android.graphics.Typeface;

import org.droidparts.AbstractApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Base application: holds the application context and the loaded typefaces for the whole process.
 */
public class JLApplication extends AbstractApplication {

    private static Context mAppContext;

    public static Map<String, Typeface> mTypeFaces = new HashMap<String, Typeface>();

    @Override
    public void onCreate() {
        // Stored before super.onCreate runs, so code run during the base class's initialisation
        // already gets a non-null context.
        setAppContext(this);
        super.onCreate();
    }

    /**
     * Null until onCreate or setAppContext has run.
     */
    public static Context getAppContext() {
        return mAppContext;
    }

    public static void setAppContext(Context context) {
        mAppContext = context;
    }
}
