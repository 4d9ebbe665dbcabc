/*
 * ImageView that draws a timer string supplied by the caller, centered horizontally, over whatever
 * image it holds. The text color and size come from the TimerImageView attributes, with a grey
 * default color and a size of -1 when none is given, and the typeface is loaded from a font file
 * in the app assets. onLayout records the width and height. Each onDraw with a non-null string
 * rebuilds the paint and the text position from them before drawing, and setTimer stores the
 * string and requests a redraw.
 */
package com.ixsatro.android.commonlibrary.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixsatro.android.commonlibrary.R;

/**
 * ImageView that draws a timer text near its bottom.
 * 
 */
public class TimerImageView extends ImageView {

	private PointF mTimerCountCenter;
	private Paint mDrawablePaint;
	private String mTimerCount;
	private int mWidth;
	private int mHeight;

	// Timer text style.
	private int mColor;
	private int mTextSize;
	private Typeface mTypeface;

	public TimerImageView(Context context) {
		this(context, null);
	}

	public TimerImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TimerImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.TimerImageView, defStyle, 0);
		mTextSize = typedArray.getDimensionPixelSize(
				R.styleable.TimerImageView_timerTextSize, -1);
		mColor = typedArray.getColor(R.styleable.TimerImageView_timerTextColor,
				Color.parseColor("#777777"));
		mTypeface = Typeface.createFromAsset(context.getAssets(),
				"fonts/ProximaNova-Regular.otf");
		typedArray.recycle();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// generateCountTextCenter reads these values to position the text.
		mWidth = right - left;
		mHeight = bottom - top;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mTimerCount != null) {
			// The paint and position are rebuilt on every draw, so each new string from setTimer
			// is measured and centered again.
			getTextPaint();
			canvas.drawText(mTimerCount, mTimerCountCenter.x,
					mTimerCountCenter.y, mDrawablePaint);
		}
	}

	private void getTextPaint() {
		mDrawablePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mDrawablePaint.setColor(mColor);
		mDrawablePaint.setTextSize(mTextSize);
		mDrawablePaint.setTextAlign(Paint.Align.LEFT);
		mDrawablePaint.setTypeface(mTypeface);
		generateCountTextCenter();
	}

	public void setTimer(String timer) {
		mTimerCount = timer;
		this.invalidate();
	}

	private void generateCountTextCenter() {
		mTimerCountCenter = new PointF();
		// The x value centers the measured text. The y value puts the text's vertical center
		// mWidth / 2 above the bottom edge, the middle of a width-sized square at the bottom: a
		// 100 by 150 view centers it at 150 - 50 = 100 px.
		mTimerCountCenter.set(mWidth / 2
				- mDrawablePaint.measureText(mTimerCount, 0,
						mTimerCount.length()) / 2, mHeight - mWidth / 2
				+ (mDrawablePaint.descent() - mDrawablePaint.ascent()) / 2
				- Math.min(mDrawablePaint.descent(), -mDrawablePaint.ascent()));
	}
}
