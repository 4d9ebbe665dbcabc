/*
 * Static helpers that convert dp and sp to whole pixels, rounded to nearest, and switch several
 * views between VISIBLE and INVISIBLE.
 */
package com.ixsatro.android.commonlibrary.views;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public class ViewUtils {

    public static int dpToPx(DisplayMetrics displayMetrics, int dp) {
        // E.g. 8 dp at density 1.5 is 12 px; 1 dp at 0.75 rounds up to 1.
        return Math.round(dp * displayMetrics.density);
    }

    public static int convertSpToPixels(float sp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()));
    }

    public static void setInvisible(boolean invisible, View... views) {
        for (View view : views) {
            view.setVisibility(invisible ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
