/*
 * Underlines all its text by adding UNDERLINE_TEXT_FLAG to the paint flags once, when inflated
 * from XML.
 */
package com.ixsatro.android.commonlibrary.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class UnderLineTextView extends TextView {

    public UnderLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }
}
