/*
 * Draws the theme's list divider below rows of a RecyclerView. getItemOffsets reserves mHeight
 * pixels under each row that hasDivider accepts, and onDraw paints the divider into that gap. Both
 * rely on hasDivider, so the reserved space and the drawn line stay on the same rows.
 */
package com.pelvonix.android.jottmessenger.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelvonix.android.jottmessenger.util.TextUtil;

/**
 * A line under each row of a vertical list, inset from the left and right by the given dp; under the last row only
 * when asked.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable mDivider;
    private int mHeight;
    private int mLeftInset;
    private int mRightInset;
    private boolean mShowLastDivider;

    public DividerItemDecoration(Context context) {
        // No insets, and a divider under the last row too.
        this(context, 0, 0, true);
    }

    public DividerItemDecoration(Context context, int leftInsetDp, int rightInsetDp, boolean showLastDivider) {
        // Without a listDivider in the theme the drawable is null, and no row gets a divider or
        // any space.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        mDivider = a.getDrawable(0);
        a.recycle();
        // getIntrinsicHeight is -1 for drawables with no size of their own, so the height is
        // raised to at least 1 px.
        mHeight = mDivider == null ? 0 : Math.max(1, mDivider.getIntrinsicHeight());
        mLeftInset = (int) TextUtil.dpToPixel(leftInsetDp, context);
        mRightInset = (int) TextUtil.dpToPixel(rightInsetDp, context);
        mShowLastDivider = showLastDivider;
    }

    private boolean hasDivider(View view, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(view);
        // NO_POSITION rows get nothing. With 5 items and the last divider off, positions 0 to 3
        // get a divider and position 4 does not.
        return mDivider != null && position != RecyclerView.NO_POSITION
                && (mShowLastDivider || position < parent.getAdapter().getItemCount() - 1);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, hasDivider(view, parent) ? mHeight : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft() + mLeftInset;
        int right = parent.getWidth() - parent.getPaddingRight() - mRightInset;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (hasDivider(child, parent)) {
                // The divider starts below the row's bottom margin, inside the space that
                // getItemOffsets added.
                int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
                mDivider.setBounds(left, top, right, top + mHeight);
                mDivider.draw(c);
            }
        }
    }
}
