/*
 * Adds nothing to SwipeRefreshLayout; it only provides the constructor used when inflating from
 * XML.
 */
package com.ixsatro.android.commonlibrary.views;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class JLSwipeRefreshLayout extends SwipeRefreshLayout {

    public JLSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
