/*
 * Adapts BubbleHelper to the drawing flow inherited from ShaderHelper. init creates the helper and
 * reads the corner radius attribute. calculate turns the inherited arrow position, tail sizes and
 * shadow flag into bubble and shadow paths. draw paints those paths through the inherited matrix.
 * calculate has to run before draw, because draw uses whatever paths the helper built last.
 */
package com.ixsatro.android.commonlibrary.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;

import com.ixsatro.android.commonlibrary.R;

public class BubbleImageShader extends ShaderHelper {


    private BubbleHelper mBubbleHelper;

    @Override
    public void init(Context context, AttributeSet attrs, int defStyleAttr) {
        super.init(context, attrs, defStyleAttr);
        // Passing the Context lets the helper work out one dp in pixels.
        mBubbleHelper = new BubbleHelper(context,dropShadowLayerCounts);
        borderWidth = 0;
        if (attrs != null) {
            final TypedArray attributes = context.obtainStyledAttributes(attrs,
                    R.styleable.ShaderImageView, defStyleAttr, 0);
            // Keeps the inherited radius when the attribute is absent.
            this.radius = attributes.getDimensionPixelSize(R.styleable.ShaderImageView_mRadius,
                    this.radius);
            attributes.recycle();
        }
    }

    @Override
    public void draw(Canvas canvas, Paint bitmapPaint, Paint xferPaint) {
        canvas.save();
        // The paths are drawn through the inherited matrix; save and restore keep that transform
        // off the caller's canvas.
        canvas.concat(matrix);

        if (showShadow) {
            // The shadow is drawn first so the bubble covers all of it except the 2dp rim.
            canvas.drawPath(mBubbleHelper.getmDropShadowPath(), mBubbleHelper.getDropShadowPaint());
        }
        canvas.drawPath(mBubbleHelper.getmBubblePath(), bitmapPaint);

        if (showPlaceHolder) {
            // The placeholder paint is laid over the same outline, on top of the image.
            canvas.drawPath(mBubbleHelper.getmBubblePath(), xferPaint);
        }
        canvas.restore();
    }

    @Override
    public void reset() {

    }

    @Override
    public void calculate(int bitmapWidth, int bitmapHeight, float containerWidth, float containerHeight, float scale, float translateX, float translateY) {
        // Set before generating, because generateBubblePath reads this flag to decide whether to
        // build the shadow.
        mBubbleHelper.setShowDropShadow(showShadow);
        Log.d("BubbleTest", "BubbleImageShader calculate scale:" + scale);
        switch (arrowPosition) {
            case LEFT:
                mBubbleHelper.generateBubblePath(containerWidth, containerHeight, scale, radius, true, tailPartWidth, tailPartHeight, tailPointHeight);
                break;
            case RIGHT:
                mBubbleHelper.generateBubblePath(containerWidth, containerHeight, scale, radius, false, tailPartWidth, tailPartHeight, tailPointHeight);
                break;
            // Any other arrow position leaves the previous paths in place.
            default:
                break;
        }
    }

    public void setMode(BubbleHelper.Mode mode) {
        mBubbleHelper.setMode(mode);
    }

    public BubbleHelper getmBubbleHelper() {
        return mBubbleHelper;
    }

}
