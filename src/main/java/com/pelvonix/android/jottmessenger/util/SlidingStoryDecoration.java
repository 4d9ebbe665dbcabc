/*
 * Resets the layout margins of every attached child on each overlay draw pass. Each child gets 3dp
 * at top and bottom and 3dp on its outer edge if it is first or last, and half that on inner
 * edges, so two neighbours together leave a gap of about 3dp.
 */
package com.pelvonix.android.jottmessenger.util;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SlidingStoryDecoration extends RecyclerView.ItemDecoration {
    private int mOneDpValue;

    public SlidingStoryDecoration(Context context) {

        // dpToPixel scales by densityDpi / 160, so at 480 dpi this is 3 px.
        mOneDpValue = (int)TextUtil.dpToPixel(1, context);
    }


    @Override
    public void onDrawOver(Canvas c, RecyclerView parent ,RecyclerView.State state) {
        // At 3 px per dp this is 9 px, and fullMargin / 2 is 4 after integer division.
        int fullMargin = mOneDpValue * 3;

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            if (i == 0) {
                params.setMargins(fullMargin,fullMargin, fullMargin/2, fullMargin);
            } else if (i == childCount - 1) {
                params.setMargins(fullMargin/2,fullMargin, fullMargin, fullMargin);
            } else {
                params.setMargins(fullMargin/2,fullMargin, fullMargin/2, fullMargin);
            }
            view.setLayoutParams(params);
        }
    }

}
