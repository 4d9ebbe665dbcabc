/*
 * Draws a translucent dark square as wide as the device, with a transparent circle cut out of its
 * middle. The square's side is twice radius, which is half the device width. The circle is drawn
 * with a CLEAR transfer mode, so it erases those pixels instead of painting them.
 */
package com.pelvonix.android.jottmessenger.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.pelvonix.android.jottmessenger.util.ViewUtil;

public class CircularIndicator extends View {

    private Rect rect;
    private Paint rectPaint;
    private Paint circlePaint;
    private int radius;
    private final float STROKE_WIDTH = 3;

    public CircularIndicator(Context ctx) {
        super(ctx);
        init(ctx);
    }

    public CircularIndicator(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        init(ctx);
    }

    public CircularIndicator(Context ctx, AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        init(ctx);
    }

    public void init(Context context) {
        // Taken from the device width, not the view's measured size; e.g. 1080px gives radius 540
        // and a 1080px square.
        radius = ViewUtil.getDeviceWidth() / 2;
        //Draw a translucent dark rectangle
        rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        // Black at alpha 60 of 255.
        rectPaint.setARGB(60, 0, 0, 0);
        rectPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        //Set the blending mode to CLEAR to create the transparent part
        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);

        circlePaint.setColor(context.getResources().getColor(android.R.color.transparent));
        circlePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(0, 0, radius * 2, radius * 2, rectPaint);
        // The circle radius is 3 less than radius, so 540 gives 537, leaving a 3px dark band where
        // the circle meets the square's edges.
        canvas.drawCircle(radius, radius, radius - STROKE_WIDTH, circlePaint);

    }
}
