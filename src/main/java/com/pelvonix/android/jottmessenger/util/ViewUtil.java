/*
 * Gathers small view helpers used across the app. Most delegate to droidparts utilities; the rest
 * read display metrics from the application context, detect the soft keyboard, format US phone
 * numbers for UsPhoneNumberFormatter, and apply the app's fonts. Fonts are loaded from assets once
 * per path and kept in JLApplication's shared typeface map, so later calls reuse the same
 * Typeface.
 */
package com.pelvonix.android.jottmessenger.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.ixsatro.android.commonlibrary.base.JLApplication;
import com.pelvonix.android.jottmessenger.application.Application;

import org.droidparts.util.ResourceUtils;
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

    public static void setInvisible(boolean invisible, View... views) {
        ViewUtils.setInvisible(invisible, views);
    }

    public static void showKeyboard(View view) {
        ViewUtils.showKeyboard(view);
    }

    public static void hideKeyboard(View view) {
        ViewUtils.setKeyboardVisible(view, false);
    }

    /**
     * The value is in pixels and is read from the application context's resources rather than from
     * an activity window.
     */
    public static int getDeviceWidth() {
        return Application.getAppContext().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDeviceHeight() {
        return Application.getAppContext().getResources().getDisplayMetrics().heightPixels;
    }

    public static int getIntFromDp(Context context, int dp) {
        return ResourceUtils.dpToPx(context, dp);
    }

    public static void setKeyboardVisible(View view, boolean visible) {
        ViewUtils.setKeyboardVisible(view, visible);
    }

    /**
     * Reports whether the input method is attached to a text editor, which can be true while the
     * keyboard is hidden. isKeyboardShowed measures the window instead.
     */
    public static boolean isKeyboardActive(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        return imm.isAcceptingText();
    }

    /** Whether the soft keyboard covers part of the window the view is in. */
    public static boolean isKeyboardShowed(View view) {
        Rect r = new Rect();
        view.getWindowVisibleDisplayFrame(r);
        // The visible frame shrinks by the keyboard height. Only a gap over 100 dp counts as a
        // keyboard, which leaves room for the status and navigation bars. At density 3, a root of
        // 1920 px and a visible frame of 1000 px give a gap of 920 px, which is over 300 px, so
        // the result is true.
        return view.getRootView().getHeight() - r.height() > getIntFromDp(view.getContext(), 100);
    }

    /** "5551234567" -> "(555) 123-4567", formatting as far as the digits go. */
    public static String formatUsNumber(String number) {
        // Non-digits are dropped first, and digits past ten are cut off. "555-1234" becomes "(555)
        // 123-4", and "15551234567" keeps "1555123456", giving "(155) 512-3456".
        String d = number.replaceAll("\\D", "");
        if (d.length() > 10) d = d.substring(0, 10);
        // No digits gives the empty string, so clearing the field leaves no stray parenthesis.
        if (d.length() == 0) return d;
        if (d.length() <= 3) return "(" + d;
        if (d.length() <= 6) return "(" + d.substring(0, 3) + ") " + d.substring(3);
        return "(" + d.substring(0, 3) + ") " + d.substring(3, 6) + "-" + d.substring(6);
    }

    public static void setNormalStyle(Context context, TextView textView) {
        textView.setTypeface(getTypeface(context, "fonts/ProximaNova-Regular.otf"));
    }

    public static void setNormalLightGreyStyle(Context context, TextView textView) {
        setNormalStyle(context, textView);
        textView.setTextColor(Color.parseColor("#9B9B9B"));
    }

    public static void setItalicStyle(Context context, TextView textView) {
        textView.setTypeface(getTypeface(context, "fonts/ProximaNova-RegularIt.otf"));
    }

    /**
     * Checks the shared cache first. On a miss the font is read from assets and stored under its
     * path.
     */
    private static Typeface getTypeface(Context context, String font) {
        Typeface typeface = JLApplication.mTypeFaces.get(font);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), font);
            JLApplication.mTypeFaces.put(font, typeface);
        }
        return typeface;
    }
}
