/*
 * Draws a vertical gradient bar and turns touches on it into colors. onMeasure sizes the view and
 * bar and builds the gradient paint. A touch must start on the bar. Each down or move then sets
 * mLength, the offset from the bar's top, which calculateColor maps to a color stored in mColor
 * and sent to the listener. The pointer circle is drawn only during a drag, and mLength and mColor
 * are saved and restored through Icepick.
 */
package com.pelvonix.android.jottmessenger.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelvonix.android.jottmessenger.util.CameraUtil;

import icepick.Icepick;
import icepick.Icicle;

/**
 * Vertical color bar; the user drags a pointer along it to pick a color.
 */
public class ColorPicker extends View {

    /**
     * Seven stops spread evenly along the bar; the first and last are the same value, so both ends
     * show one color.
     */
    private static final int[] COLORS = new int[]{0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000};

    private Paint mColorBarPaint;
    private RectF mColorBarRectangle = new RectF();

    private Paint mPointerHaloPaint;
    private Paint mPointerColor;

    private int mColorBarThickness;

    private int mColorBarLength;

    private int mColorPointerRadius;
    private int mColorPointerHaloRadius;
    @Icicle
    private float mLength;

    private boolean mUserIsMovingPointer = false;

    @Icicle
    private int mColor;

    private OnColorChangedListener onColorChangedListener;

    private int margin;

    public ColorPicker(Context context) {
        super(context);
        init(context, null);
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        mColorBarThickness = CameraUtil.dpToPx(context, 10);

        margin = CameraUtil.dpToPx(context, 5);

        mColorPointerRadius = CameraUtil.dpToPx(context, 20);
        mColorPointerHaloRadius = CameraUtil.dpToPx(context, 21);

        mLength = 0;

        mPointerHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPointerHaloPaint.setColor(Color.BLACK);
        mPointerHaloPaint.setAlpha(0x50);

        mPointerColor = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Before measuring, mColorBarLength is 0, so 0/0 gives NaN. (int) NaN and Math.round(NaN)
        // are both 0, so this still yields COLORS[0].
        mPointerColor.setColor(calculateColor(mLength));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Width is the halo diameter plus margin plus bar thickness, e.g. at 2x density 84 + 10 +
        // 20 = 114px.
        int width = mColorPointerHaloRadius * 2 + margin + mColorBarThickness;
        // The bar leaves one halo radius above and below it, e.g. a 600px height gives a 516px
        // bar. With no size limit it falls back to 300px.
        if (heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST) mColorBarLength = heightSize - mColorPointerHaloRadius * 2;
        else mColorBarLength = 300;
        int height = mColorBarLength + mColorPointerHaloRadius * 2;
        setMeasuredDimension(width, height);

        // The bar sits at the right edge: with the numbers above, it runs from (94, 42) to (114,
        // 558).
        mColorBarRectangle.set(width - mColorBarThickness, mColorPointerHaloRadius, width, height - mColorPointerHaloRadius);

        Shader gradient = new LinearGradient(0, mColorPointerHaloRadius, 0, mColorPointerHaloRadius + mColorBarLength, COLORS, null, Shader.TileMode.REPEAT);

        mColorBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mColorBarPaint.setShader(gradient);
        mColorBarPaint.setStyle(Paint.Style.STROKE);
        mColorBarPaint.setStrokeWidth(mColorBarThickness);
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.drawRect(mColorBarRectangle, mColorBarPaint);

        float pointerPosition[] = calculatePointerPosition(mLength);
        // The pointer is hidden unless a drag is in progress.
        if(!mUserIsMovingPointer) return;
        canvas.drawCircle(pointerPosition[0], pointerPosition[1], mColorPointerHaloRadius, mPointerHaloPaint);
        canvas.drawCircle(pointerPosition[0], pointerPosition[1], mColorPointerRadius, mPointerColor);
    }

    private float[] calculatePointerPosition(float length) {
        // The pointer sits left of the bar, centered one halo radius in, at the height of the
        // selected offset.
        return new float[]{mColorPointerHaloRadius, mColorPointerHaloRadius + length};
    }

    /**
     * Function to select color from the gradient
     */
    private int calculateColor(float length) {
        // Maps the offset onto the six segments between the seven stops. For example, unit 0.25
        // gives p 1.5, so i is 1 and the color lies halfway between COLORS[1] and COLORS[2].
        float unit = length / mColorBarLength;

        if (unit == 0) return mColor = COLORS[0];
        // Handled apart because unit 1 would give i = 6, and i + 1 would read past the array.
        if (unit == 1.f) return mColor = COLORS[COLORS.length - 1];

        float p = unit * (COLORS.length - 1);
        int i = (int) p;
        p -= i;

        // now p is just the fractional part [0...1) and i is the index
        int c0 = COLORS[i];
        int c1 = COLORS[i + 1];
        int a = ave(Color.alpha(c0), Color.alpha(c1), p);
        int r = ave(Color.red(c0), Color.red(c1), p);
        int g = ave(Color.green(c0), Color.green(c1), p);
        int b = ave(Color.blue(c0), Color.blue(c1), p);

        return mColor = Color.argb(a, r, g, b);
    }

    /**
     * Moves s toward d by a rounded step, e.g. s 255, d 0 and p 0.5 give 255 + round(-127.5) =
     * 128.
     */
    private int ave(int s, int d, float p) {
        return s + Math.round(p * (d - s));
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // Stops parents such as scroll containers from taking the gesture. It is released below
        // when the touch is not for this view.
        getParent().requestDisallowInterceptTouchEvent(true);   //Keep the parent from intercepting the touch
        float x = event.getX(), y = event.getY();
        float totalWidth = mColorPointerHaloRadius * 2 + margin + mColorBarThickness;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The hit area is the bar widened by margin on both sides, over the bar's length
                // vertically, so no clamping is needed here.
                if (x >= totalWidth - mColorBarThickness - margin
                        && x <= margin + totalWidth
                        && y >= mColorPointerHaloRadius
                        && y <= mColorBarLength + mColorPointerHaloRadius) {

                    mLength = y - mColorPointerHaloRadius;
                    mPointerColor.setColor(calculateColor(mLength));
                    mUserIsMovingPointer = true;
                    invalidate();
                    if(onColorChangedListener != null) onColorChangedListener.onColorChanged(mColor);
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return false;   //Do not consume the touch event. Nothing happen.
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mUserIsMovingPointer) {
                    mLength = y - mColorPointerHaloRadius;
                    // Moves beyond the bar keep the pointer at its ends.
                    if (mLength < 0) mLength = 0;
                    else if (mLength > mColorBarLength) mLength = mColorBarLength;
                    mPointerColor.setColor(calculateColor(mLength));
                    invalidate();
                    if(onColorChangedListener != null) onColorChangedListener.onColorChanged(mColor);
                } else {
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return false;   //Do not consume the touch event. Nothing happen.
                }
                break;

            case MotionEvent.ACTION_UP:
                // Ends the drag and redraws, which hides the pointer; the chosen color stays in
                // mColor.
                mUserIsMovingPointer = false;
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Only stores the value; the pointer offset, the drawing and the listener are unchanged.
     */
    public void setColor(int color) {
        mColor = color;
    }

    public void setColor(int a, int r, int g, int b) {
        mColor = Color.argb(a, r, g, b);
    }

    public int getColor() {
        return mColor;
    }

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    public void setOnColorChangedListener(OnColorChangedListener onColorChangedListener) {
        this.onColorChangedListener = onColorChangedListener;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Saves the @Icicle fields. mUserIsMovingPointer is not among them, so a restored view
        // shows no pointer.
        return Icepick.saveInstanceState(this, super.onSaveInstanceState());
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(Icepick.restoreInstanceState(this, state));
    }

}
