/*
 * Clips a RelativeLayout's children to a rounded rectangle with the same radius on all four
 * corners. setUp reads the radius from the layout attribute, and onSizeChanged builds the clip
 * path from it at the current size. dispatchDraw applies that path before the children draw, so a
 * size change must have built the path before the first draw.
 */
package com.ixsatro.android.commonlibrary.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.ixsatro.android.commonlibrary.R;

public class RoundedRelativeLayout extends RelativeLayout {

    private int mRadius;

    private Path mPath;

    private int mOneDpValue;

    public RoundedRelativeLayout(Context context) {
        super(context);
        setUp(context, null, 0);
        // Set after setUp, which does not read it; only onSizeChanged uses it.
        mOneDpValue = ViewUtils.dpToPx(context.getResources().getDisplayMetrics(), 1);
    }

    public RoundedRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(context, attrs, 0);
        mOneDpValue = ViewUtils.dpToPx(context.getResources().getDisplayMetrics(), 1);
    }

    private void setUp(Context context, AttributeSet attrs, int defStyle) {
        Log.d("UploadTest", "setUp + attr == null:" + (attrs == null));

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundedRelativeLayout, defStyle, 0);

            // -1 marks an absent attribute, which onSizeChanged replaces with 10dp.
            mRadius = a.getDimensionPixelSize(R.styleable.RoundedRelativeLayout_mRoundedRadius, -1);

            a.recycle();
        }
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mPath = new Path();

        // Example: with no attribute and 1dp = 3px, each corner gets a 30px radius.
        float radius = mRadius == -1 ? mOneDpValue * 10 : mRadius;

        // Each corner takes an x and a y radius, so eight equal values give circular corners.
        float[] radii = {
                radius, radius, // Top left radius in px
                radius, radius, // Top right radius in px
                radius, radius, // Bottom right radius in px
                radius, radius  // Bottom left radius in px
        };

        RectF rect = new RectF(0, 0, w, h);

        mPath.addRoundRect(rect, radii, Path.Direction.CW);
    }

    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean handled = super.onInterceptTouchEvent(event);
        return handled;
    }

    protected void dispatchDraw(Canvas canvas) {
        // Clipping before super.dispatchDraw limits only the children's drawing; the layout's own
        // background is drawn before dispatchDraw and is not clipped here.
        canvas.clipPath(mPath);
        super.dispatchDraw(canvas);
    }

    // Children show their pressed state without delay
    public boolean shouldDelayChildPressedState() {
        return false;
    }
}
