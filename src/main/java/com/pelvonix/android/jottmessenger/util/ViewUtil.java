package com.pelvonix.android.jottmessenger.util;

import android.view.View;

import com.pelvonix.android.jottmessenger.application.Application;

import org.droidparts.util.Strings;
import org.droidparts.util.ui.ViewUtils;

public class ViewUtil {

    public static boolean isEmpty(String str) {
        return Strings.isEmpty(str);
    }

    public static boolean isNotEmpty(String str) {
        return Strings.isNotEmpty(str);
    }

    public static void setGone(boolean gone, View... views) {
        ViewUtils.setGone(gone, views);
    }

    public static void showKeyboard(View view) {
        ViewUtils.showKeyboard(view);
    }

    public static void hideKeyboard(View view) {
        ViewUtils.setKeyboardVisible(view, false);
    }

    public static int getDeviceWidth() {
        return Application.getAppContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDeviceHeight() {
        return Application.getAppContext().getResources().getDisplayMetrics().heightPixels;
    }
}
