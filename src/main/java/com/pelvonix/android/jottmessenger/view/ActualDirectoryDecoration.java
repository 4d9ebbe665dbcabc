/*
 * Spaces RecyclerView items: each gets half of one dp on top and bottom, plus half on its right
 * side when its adapter position is even, or on its left side when it is odd.
 */
package com.pelvonix.android.jottmessenger.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.pelvonix.android.jottmessenger.util.TextUtil;

public class ActualDirectoryDecoration extends RecyclerView.ItemDecoration {

    private int oneDpValue;

    public ActualDirectoryDecoration(Context context) {
        super();
        // Truncated to whole pixels, and the halves below use integer division, so 3px gives 1px
        // per side and 1px gives 0.
        oneDpValue = (int) TextUtil.dpToPixel(1, context);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();
        Log.d("decorationTest", "itemPosition:" + itemPosition);
        if (itemPosition % 2 == 0) {
            outRect.set(0, (oneDpValue / 2), (oneDpValue / 2), (oneDpValue / 2));
        } else {
            outRect.set((oneDpValue / 2), (oneDpValue / 2), 0, (oneDpValue / 2));
        }
    }
}
