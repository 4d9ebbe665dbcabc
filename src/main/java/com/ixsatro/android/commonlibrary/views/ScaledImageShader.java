/*
 * A ShaderHelper whose shape is one rectangle covering the view's inner area.
 */
package com.ixsatro.android.commonlibrary.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Draws the image scaled to fill the whole view, centred and cropped.
 */
public class ScaledImageShader extends ShaderHelper {

    private final RectF mRect = new RectF();

    @Override
    public void draw(Canvas canvas, Paint imagePaint, Paint borderPaint) {
        canvas.save();
        canvas.concat(matrix);
        canvas.drawRect(mRect, imagePaint);
        canvas.restore();
    }

    @Override
    public void reset() {
        mRect.setEmpty();
    }

    @Override
    public void calculate(int bitmapWidth, int bitmapHeight, float width, float height, float scale, float translateX, float translateY) {
        // Dividing by scale converts the size to image units, and the helper's matrix scales it
        // back; e.g. a 300 px wide area at scale 2 gives a 150-wide rect drawn 300 px wide.
        mRect.set(0, 0, width / scale, height / scale);
    }
}
