/*
 * Shapes the rounded background of this text view by rewriting the corner radii and color of its
 * GradientDrawable. Callers use the four-argument setMode, which resets all corners to
 * LARGE_RADIUS and stores the mode and side. It then has setRadiusAndColor tighten or square the
 * right-hand corners when isMyMessage is true, and the left-hand ones otherwise. mRadius is shared
 * state, so it must be reset before each mode is applied.
 */
package com.pelvonix.android.jottmessenger.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;

import com.ixsatro.android.commonlibrary.views.JLTextView;

public class BubbleTextView extends JLTextView {

    private Mode mMode = Mode.SINGLE;
    private boolean mIsMyMessage = false;

    /**
     * Radii are in pixels, as setCornerRadii takes them.
     */
    private float LARGE_RADIUS = 55.0f;
    private float SMALL_RADIUS = 8.0f;

    /**
     * Eight values in setCornerRadii order: x and y radius pairs for top-left, top-right,
     * bottom-right and bottom-left.
     */
    private float[] mRadius = new float[]{
            LARGE_RADIUS,
            LARGE_RADIUS,
            LARGE_RADIUS,
            LARGE_RADIUS,
            LARGE_RADIUS,
            LARGE_RADIUS,
            LARGE_RADIUS,
            LARGE_RADIUS,
    };

    private GradientDrawable mGradientDrawable;

    public BubbleTextView(Context context) {
        super(context);
        // The attribute constructor skips this call and relies on the same field defaults.
        setMode(Mode.SINGLE, false);
    }

    public BubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only stores the mode and side and does not touch the background, so nothing changes on
     * screen until setRadiusAndColor runs.
     */
    public void setMode(Mode mode, boolean isMyMessage) {
        mMode = mode;
        mIsMyMessage = isMyMessage;
    }

    /**
     * JELLY_BEAN is the API level setBackground needs. The background must already be a
     * GradientDrawable or the cast fails. mutate gives this view its own drawable state, so other
     * views sharing the resource keep their corners.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setRadiusAndColor(int color, int textColor) {
        if (mIsMyMessage) {
            switch (mMode) {
                case SINGLE:
                    mGradientDrawable = (GradientDrawable) getBackground().mutate();
                    // SINGLE squares the bottom-right corner fully, while START only shrinks it to
                    // SMALL_RADIUS.
                    mRadius[4] = 0;
                    mRadius[5] = 0;
                    mGradientDrawable.setCornerRadii(mRadius);
                    mGradientDrawable.setColor(color);
                    setBackground(mGradientDrawable);
                    break;

                case START:
                    mGradientDrawable = (GradientDrawable) getBackground().mutate();
                    mRadius[4] = SMALL_RADIUS;
                    mRadius[5] = SMALL_RADIUS;
                    mGradientDrawable.setCornerRadii(mRadius);
                    mGradientDrawable.setColor(color);
                    setBackground(mGradientDrawable);
                    break;

                case MIDDLE:
                    mGradientDrawable = (GradientDrawable) getBackground().mutate();
                    // MIDDLE also shrinks the top-right corner, so both right-hand corners are
                    // small.
                    mRadius[2] = SMALL_RADIUS;
                    mRadius[3] = SMALL_RADIUS;
                    mRadius[4] = SMALL_RADIUS;
                    mRadius[5] = SMALL_RADIUS;
                    mGradientDrawable.setCornerRadii(mRadius);
                    mGradientDrawable.setColor(color);
                    setBackground(mGradientDrawable);
                    break;

                case END:
                    mGradientDrawable = (GradientDrawable) getBackground().mutate();
                    mRadius[2] = SMALL_RADIUS;
                    mRadius[3] = SMALL_RADIUS;
                    // END keeps the top-right corner small and squares the bottom-right one.
                    mRadius[4] = 0;
                    mRadius[5] = 0;
                    mGradientDrawable.setCornerRadii(mRadius);
                    mGradientDrawable.setColor(color);
                    setBackground(mGradientDrawable);
                    break;
            }
        } else {
            Log.d("BubbleTextView", "setting other Message:" + mMode.name());

            switch (mMode) {
                case SINGLE:
                    mGradientDrawable = (GradientDrawable) getBackground().mutate();
                    // Mirrors the branch above on the left side: indices 6 and 7 are bottom-left,
                    // and 0 and 1 are top-left.
                    mRadius[6] = 0;
                    mRadius[7] = 0;
                    mGradientDrawable.setCornerRadii(mRadius);
                    mGradientDrawable.setColor(color);
                    setBackground(mGradientDrawable);
                    break;

                case START:
                    mGradientDrawable = (GradientDrawable) getBackground().mutate();
                    mRadius[6] = SMALL_RADIUS;
                    mRadius[7] = SMALL_RADIUS;
                    mGradientDrawable.setCornerRadii(mRadius);
                    mGradientDrawable.setColor(color);
                    setBackground(mGradientDrawable);
                    break;

                case MIDDLE:
                    mGradientDrawable = (GradientDrawable) getBackground().mutate();
                    mRadius[0] = SMALL_RADIUS;
                    mRadius[1] = SMALL_RADIUS;
                    mRadius[6] = SMALL_RADIUS;
                    mRadius[7] = SMALL_RADIUS;
                    mGradientDrawable.setCornerRadii(mRadius);
                    mGradientDrawable.setColor(color);
                    setBackground(mGradientDrawable);
                    break;

                case END:
                    mGradientDrawable = (GradientDrawable) getBackground().mutate();
                    mRadius[0] = SMALL_RADIUS;
                    mRadius[1] = SMALL_RADIUS;
                    mRadius[6] = 0;
                    mRadius[7] = 0;
                    mGradientDrawable.setCornerRadii(mRadius);
                    mGradientDrawable.setColor(color);
                    setBackground(mGradientDrawable);
                    break;
            }
        }
        // The text color is applied for every mode and side.
        setTextColor(textColor);
    }

    public void setMode(boolean isMyMessage, Mode mode, int color, int textColor) {
        // Needed because setRadiusAndColor writes only the corners each mode changes. Without it,
        // MIDDLE followed by SINGLE would keep the small top-right corner.
        resetMode();
        setMode(mode, isMyMessage);
        setRadiusAndColor(color, textColor);
    }

    public void resetMode() {
        mRadius[0] = LARGE_RADIUS;
        mRadius[1] = LARGE_RADIUS;
        mRadius[2] = LARGE_RADIUS;
        mRadius[3] = LARGE_RADIUS;
        mRadius[4] = LARGE_RADIUS;
        mRadius[5] = LARGE_RADIUS;
        mRadius[6] = LARGE_RADIUS;
        mRadius[7] = LARGE_RADIUS;
    }

    /**
     * Joins the values with a trailing comma, e.g. "55.0,8.0," for two entries.
     */
    private String printRadiues(float[] radius) {
        StringBuilder b = new StringBuilder();
        for (float r : radius) {
            b.append(r).append(",");
        }
        return b.toString();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("myMessage:").append(mIsMyMessage);
        b.append(" Mode:").append(mMode.name());
        b.append(" radius:").append(printRadiues(mRadius));
        return b.toString();
    }

    /**
     * Only forwards to JLTextView.
     */
    @Override
    public void setFont(String fontKey) {
        super.setFont(fontKey);
    }

    /**
     * Picks which corners setRadiusAndColor changes on the chosen side.
     */
    public enum Mode {
        SINGLE,
        START,
        MIDDLE,
        END;
    }
}
