/*
 * Assorted static helpers that read app, device, preference, resource and location state through
 * the Application context and singletons. updateUser fetches a user from the server, parses the
 * response with JottContextWrapper and stores it through saveUserData. getStickersFromInfo reads a
 * sticker pack's info.json into Sticker objects, and the location helpers check providers and
 * return the last known fix.
 */
package com.pelvonix.android.jottmessenger.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.android.volley.VolleyError;
import com.ixsatro.android.commonlibrary.networks.listeners.JLResponseManagerListener;
import com.ixsatro.android.commonlibrary.tools.DeviceUtils;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.controllers.JottContextWrapper;
import com.pelvonix.android.jottmessenger.controllers.ManagerFactory;
import com.pelvonix.android.jottmessenger.db.UserManager;
import com.pelvonix.android.jottmessenger.model.Sticker;
import com.pelvonix.android.jottmessenger.model.response.UserDataResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.droidparts.util.AppUtils;
import org.droidparts.util.IOUtils;

public class MiscUtil {

    public static String getDeviceId() {
        return DeviceUtils.getDeviceId();
    }

    public static String getAndroidAppVersionName() {
        return DeviceUtils.getAndroidAppVersionName();
    }

    /**
     * Returns the same value as getAndroidAppVersionName.
     */
    public static String getAppVersionName() {
        return getAndroidAppVersionName();
    }

    public static int getAppVersionCode() {
        Context context = Application.getAppContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns 0 when the app's own package info cannot be found.
            return 0;
        }
    }

    public static String loadString(int resId) {
        return Application.getAppContext().getString(resId);
    }

    public static String loadString(int resId, Object... formatArgs) {
        return Application.getAppContext().getString(resId, formatArgs);
    }

    /** The school's options show for a user who has a school. */
    public static boolean shouldDisplaySchoolTab() {
        return UserPrefs.getInstance().getUser().hasSchool();
    }

    public static String getCountryCode() {
        return DefaultPrefs.getInstance().getCountryCode();
    }

    /** Phone numbers are entered and verified in US format only. */
    public static boolean isInPhoneSupportedCountry() {
        // The stored code is compared exactly, so null or lowercase "us" gives false.
        return "US".equals(getCountryCode());
    }

    public static boolean isIGInstalled(Context context) {
        return AppUtils.isInstalled(context, "com.instagram.android");
    }

    /** info.json of an unpacked sticker pack: a JSON array of stickers. */
    public static List<Sticker> getStickersFromInfo(File infoJson) throws IOException {
        // A missing file throws FileNotFoundException here, before the try; once open, the stream
        // is closed in finally even if reading fails.
        FileInputStream in = new FileInputStream(infoJson);
        String json;
        try {
            json = IOUtils.readToString(in);
        } finally {
            IOUtils.silentlyClose(in);
        }
        // Arrays.asList returns a fixed-size list backed by the parsed array, so callers cannot
        // add or remove stickers.
        return Arrays.asList(JottContextWrapper.readValue(json, Sticker[].class));
    }

    public static void saveUserData(UserDataResponse response) {
        // The single user is wrapped in a list because insertOrUpdate takes a list.
        UserManager.getInstance().insertOrUpdate(Collections.singletonList(response.user));
    }

    /** Fetches the user's data from the server and saves it. */
    public static void updateUser(String userId) {
        // The call is asynchronous: it returns at once, and the user is saved only when the
        // response arrives.
        ManagerFactory.getSharedContext().getNetworkCallManager().getUserData(null, userId, new JLResponseManagerListener<UserDataResponse>() {
            @Override
            public UserDataResponse parseResponse(String response) {
                return JottContextWrapper.readValue(response, UserDataResponse.class);
            }

            @Override
            public void onResponse(UserDataResponse response) {
                saveUserData(response);
            }

            // Errors are dropped, so a failed fetch leaves the stored user unchanged.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    /** Whether a location provider is on; if not and prompt is set, asks the user to turn one on. */
    public static boolean isLocationAvailableOrPrompt(Activity activity, DialogUtil.ConfirmListener listener, boolean prompt) {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider being enabled counts as available.
        boolean available = lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // The dialog shows only when prompt is set and receives the listener; the return value is
        // the same either way.
        if (!available && prompt) {
            DialogUtil.showCustomConfirmDialog(activity.getString(R.string.enable_location_msg), activity, listener);
        }
        return available;
    }

    /** The last known [latitude, longitude]; 0,0 when unknown. */
    public static double[] getCurrentLocation() {
        LocationManager lm = (LocationManager) Application.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        // getProviders(true) lists only enabled providers, and the first one in that order with a
        // cached fix is used, with no comparison of accuracy or age.
        for (String provider : lm.getProviders(true)) {
            try {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null) {
                    return new double[]{location.getLatitude(), location.getLongitude()};
                }
            } catch (SecurityException e) {
                // no location permission
            }
        }
        // Reached when no enabled provider has a fix or when every lookup threw SecurityException.
        return new double[]{0, 0};
    }
}
