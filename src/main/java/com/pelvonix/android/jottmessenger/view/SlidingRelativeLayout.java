/*
 * A layout whose vertical offset is kept as a share of its own height, set through setYFraction by
 * a property animator. onSizeChanged reapplies that share when the height changes. The shown flag
 * is separate bookkeeping that callers set with show.
 */
package com.pelvonix.android.jottmessenger.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** A panel that AnimUtil slides in from / out to the bottom by animating "yFraction" (share of its own height). */
public class SlidingRelativeLayout extends RelativeLayout {

    private boolean mShown;
    private float mYFraction;

    public SlidingRelativeLayout(Context context) {
        super(context);
    }

    public SlidingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setYFraction(float fraction) {
        mYFraction = fraction;
        // Fraction 1 with a height of 400 px moves the panel 400 px down, just below its laid-out
        // spot; fraction 0 leaves it in place.
        setTranslationY(fraction * getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Before the first layout the height is 0, so the translation is computed again once the
        // real height is known.
        setTranslationY(mYFraction * h);
    }

    public void show(boolean show) {
        mShown = show;
    }

    public boolean isViewShown() {
        return mShown;
    }

    public boolean isViewHidden() {
        return !mShown;
    }
}
