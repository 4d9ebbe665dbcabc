/*
 * Static shortcuts that pass JLApplication's context to the droidparts AppUtils helpers for the
 * device id and the version name.
 */
package com.ixsatro.android.commonlibrary.tools;

import com.ixsatro.android.commonlibrary.base.JLApplication;

import org.droidparts.util.AppUtils;

public class DeviceUtils {

    public static String getDeviceId() {
        return AppUtils.getDeviceId(JLApplication.getAppContext());
    }

    public static String getAndroidAppVersionName() {
        return AppUtils.getVersionName(JLApplication.getAppContext(), false);
    }
}
