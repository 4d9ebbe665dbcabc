/*
 * Sets child margins in a RecyclerView when overlays are drawn: a top margin on each child and
 * tighter side margins, with the last child getting its own left and right values. The first child
 * is never changed.
 */
package com.pelvonix.android.jottmessenger.util;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class RecentUserDecoration extends RecyclerView.ItemDecoration {
    private int mOneDpValue;

    public RecentUserDecoration(Context context) {
        // The pixel size of one dp is truncated to an int. At a density of 2 it is 2, so the
        // shadow size is 30 px and the offset is 20 px.
        mOneDpValue = (int) TextUtil.dpToPixel(1.0f, context);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        final int shadowSize = 15 * mOneDpValue;
        final int shadowOffset = 10 * mOneDpValue;

        int childCount = parent.getChildCount();
        int childLeft;
        int childRight;

        // Starting at index 1 leaves the first child's margins as they were.
        for (int i = 1; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            if (i == childCount - 1) {
                childLeft = shadowOffset;
                childRight = shadowSize;
            } else {
                // Integer division: at 2 px per dp, 30 / 2 gives 15 px on each side.
                int margin = shadowSize / 2;
                childLeft = margin;
                childRight = margin;
            }

            params.setMargins(childLeft, shadowSize, childRight, 0);

            child.setLayoutParams(params);
        }

    }
}
