/*
 * A ListView that watches its own scrolling and tells a registered BoundaryListener when the first
 * or last item is on screen. Calling setmListener also makes the view its own scroll listener, so
 * boundary callbacks start only after that call.
 */
package com.ixsatro.android.commonlibrary.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ListView;

public class JLListView extends ListView implements AbsListView.OnScrollListener {
    private BoundaryListener mListener;

    public JLListView(Context context) {
        super(context);
    }

    public JLListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JLListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public JLListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        Log.d("JLListView", "firstVisibleItem:" + firstVisibleItem + " visibleItemCount:" + visibleItemCount + " total:" + totalItemCount);
        // The last item is visible when first plus visible count equals the total, e.g. 15 + 5 ==
        // 20. This fires again on each scroll pass while that holds, and an empty list (0 + 0 ==
        // 0) fires it too.
        if ((firstVisibleItem + visibleItemCount) == totalItemCount && mListener != null)
            mListener.onBottomReached();
        // This is checked independently of the bottom test, so a list that fits on screen (0 + 5
        // == 5) reports bottom and then top in the same pass.
        if ((firstVisibleItem == 0) && mListener != null)
            mListener.onTopReached();
    }

    public void setmListener(BoundaryListener mListener) {
        this.mListener = mListener;
        // Installs this view as the scroll listener, replacing any earlier one, so that onScroll
        // runs the boundary checks.
        setOnScrollListener(this);
    }

    public interface BoundaryListener {
        void onTopReached();

        void onBottomReached();
    }
}
