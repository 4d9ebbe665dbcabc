/*
 * Applies an icon font loaded from the app's assets to text views and builds strings in which "%s"
 * placeholders become icon characters drawn in that font. The typeface is loaded once, in the
 * static initializer, when the class is first used. The CHAR constants are one-letter strings for
 * use with this font.
 */
package com.pelvonix.android.jottmessenger.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.widget.TextView;

import com.pelvonix.android.jottmessenger.application.Application;
import com.pelvonix.android.jottmessenger.util.strings.CustomTypefaceSpan;
import com.pelvonix.android.jottmessenger.util.strings.JottTypefaceEnum;

public class FontUtil {
    public static final String CHAR_LINK_IG = "l";

    public static final String CHAR_TIMER = "z";
    public static final String CHAR_TIMER_NO_COUNT = "J";
    public static final String CHAR_TIMER_5 = "A";
    public static final String CHAR_TIMER_10 = "B";
    public static final String CHAR_TIMER_15 = "C";
    public static final String CHAR_TIMER_20 = "I";

    public static final String CHAR_ADD_CONTACT_DEFAULT = "r";
    public static final String CHAR_ADD_CONTACT_ACTIVE = "q";
    public static final String CHAR_IGNORE_CONTACT_DEFAULT = "h";
    public static final String CHAR_IGNORE_CONTACT_ACTIVE = "g";

    public static final String CHAR_SYNC_CONTACT = "t";


    private static FontUtil util;

    /**
     * Loading happens at class initialisation, so Application.getAppContext() must already return
     * a context the first time this class is touched.
     */
    private static Typeface jottTypeFace = Typeface.createFromAsset(Application.getAppContext().getAssets(), "fonts/jott.ttf");

    public static void setIconFont(TextView... textViews) {
        for (TextView tv : textViews) {
            // OR-ing the flag keeps the view's existing paint flags set.
            tv.setPaintFlags(tv.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            tv.setTypeface(jottTypeFace);
        }
    }

    public static Typeface getTypeface() {
        return jottTypeFace;
    }

    /**
     * Resolves the string resource through the application context and then fills it the same way
     * as the String overload.
     */
    public static Spannable getJottString(int resourceId, JottTypefaceEnum... jottTypefaceEnums){
        String str = Application.getAppContext().getString(resourceId);
        return getJottString(str, jottTypefaceEnums);
    }

    /**
     * Each "%s", in order, is replaced by the next enum's str and covered with a span in the icon
     * font; placeholders beyond the number of enums stay literal. For "Tap %s now" and one enum
     * whose str is "x", i=4 matches, giving "Tap x now" with the span over 4 to 5.
     */
    public static Spannable getJottString(String str, JottTypefaceEnum... jottTypefaceEnums) {
        SpannableStringBuilder sb = new SpannableStringBuilder(str);

        int index = 0;
        // The length is re-read on every pass because replace changes it, and i + 2 <= length
        // keeps subSequence inside the string at the last character.
        for (int i = 0; i + 2 <= sb.length(); i++) {
            CharSequence seq = sb.subSequence(i, i + 2); // get "%" and "s"
            if (index < jottTypefaceEnums.length && seq.toString().equals("%s")) {
                sb.replace(i, i + 2, jottTypefaceEnums[index].str); // replace "%s" with the icon character
                CustomTypefaceSpan customTypefaceSpan = new CustomTypefaceSpan(jottTypeFace);
                // The span end uses the inserted text's length, so a multi-character str is fully
                // covered, and exclusive edges keep text typed later beside it out of the icon
                // font.
                sb.setSpan(customTypefaceSpan, i, i + jottTypefaceEnums[index].str.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                index++;
            }
        }

        return sb;
    }

}
