/*
 * Fills the view with one solid colour except for a centred circle, whose diameter is the shorter
 * side; the circle is left transparent.
 */
package com.ixsatro.android.commonlibrary.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Covers everything outside the centred circle with the given colour (a round mask over a camera preview).
 */
public class CircularMockView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public CircularMockView(Context context, int color) {
        super(context);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        path.reset();
        // Under EVEN_ODD, points inside both the rectangle and the circle are enclosed twice and
        // stay unfilled, which cuts the hole; e.g. a 200x100 view gets a hole of radius 50 centred
        // at (100, 50).
        path.setFillType(Path.FillType.EVEN_ODD);
        path.addRect(0, 0, w, h, Path.Direction.CW);
        path.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        canvas.drawPath(path, paint);
    }
}
