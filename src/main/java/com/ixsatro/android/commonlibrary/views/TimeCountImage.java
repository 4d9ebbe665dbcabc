/*
 * Draws overlays on top of the image that ScaledImageView draws: a countdown badge in the top
 * right corner, a delete bitmap near the bottom right, and a bitmap centered in the view. Each
 * overlay has a show flag that the public show and hide methods set. Showing the badge or the
 * delete button builds its paints and positions at once if the view already has a width, and
 * onSizeChanged rebuilds them for every shown overlay. onDraw only reads the prepared points,
 * rectangles and bitmaps, and skips overlays whose positions are still null. All sizes are
 * multiples of one dp or one sp in pixels, which setUp computes once.
 */
package com.ixsatro.android.commonlibrary.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.ixsatro.android.commonlibrary.R;

/**
 * Shows a Image with its time left drawn as an arc in a top right circle, and optionally a delete
 * image and a center image.
 */
public class TimeCountImage extends ScaledImageView {

	private Bitmap mDeleteBitmap;
	private Drawable mDeleteDrawable;
	private Drawable mCenterDrawable;
	private PointF mDeleteButtonPoint;
	private PointF mTopRightCircleCenter;
	private PointF mTopRightLikeCenter;

	private RectF mStrokeRectF;
	private Drawable mDrawable;
	private TextPaint mTextPaint;

	private Paint mImagePaint;
	private Paint mInsidePaint;
	private Paint mOutsiderPaint;
	private Paint mStrokePaint;
	private Path mImagePath;
	private PointF mTextCenter;
	private String mDisplayText;
	private BitmapShader mShader;
	/**
	 * Hours shown by the arc, capped at 24; each hour is 15 degrees, so 24 fills the whole ring.
	 */
	private int mTimeLeft;
	private boolean mShowDelete;
	private boolean mShowTime;
	private boolean mShowCenter;
	private PointF mCenterImagePoint;
	private Bitmap mCenterBitmap;
	/**
	 * One dp and one sp in pixels, the units for all badge and button geometry.
	 */
	private int mOneDpValue;
	private int mOneSpValue;

	public TimeCountImage(Context context) {
		super(context);
		setUp(context, null, 0);

	}

	public TimeCountImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		setUp(context, attrs, 0);
	}

	public TimeCountImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setUp(context, attrs, defStyle);
	}

	/**
	 * The delete and center drawables come only from the TimeCountImageView attributes; without
	 * attributes both stay null, so the delete bitmap is null and initCenterImage returns early,
	 * and neither is drawn.
	 */
	private void setUp(Context context, AttributeSet attrs, int defStyle) {
		mOneDpValue = ViewUtils.dpToPx(context.getResources()
				.getDisplayMetrics(), 1);
		mOneSpValue = ViewUtils.convertSpToPixels(1.0F, context);
		if (attrs != null) {
			TypedArray typedArray = context.obtainStyledAttributes(attrs,
					R.styleable.TimeCountImageView, defStyle, 0);
			mDeleteDrawable = typedArray
					.getDrawable(R.styleable.TimeCountImageView_deleteDrawable);
			mCenterDrawable = typedArray
					.getDrawable(R.styleable.TimeCountImageView_centerDrawable);
			typedArray.recycle();
		}

	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		mDrawable = getDrawable();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		mDrawable = getDrawable();
	}

	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		mDrawable = getDrawable();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// mShowTime is only set by showTimeLeft, which also sets mDisplayText, so
		// initTimeLeftButton always has a string to measure here.
		if (mShowTime) {
			initTimeLeftButton(w, h);
			initTimeStroke(w, h);
		}
		if (mShowDelete) {
			initDeleteButton(w, h);
		}
		if (mShowCenter) {
			initCenterImage(w, h);
		}

	}

	/**
	 * Renders the drawable into a new bitmap of its intrinsic size (1x1 if it has none).
	 */
	protected Bitmap getBitmap(Drawable drawable) {
		Bitmap bitmap = null;
		if (drawable != null) {
			if (drawable.getIntrinsicWidth() > 0
					&& drawable.getIntrinsicHeight() > 0) {
				bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
						drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			} else {
				bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			}

			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (mShowTime) {
			if (mTopRightCircleCenter != null) {
				canvas.drawCircle(mTopRightCircleCenter.x, mTopRightCircleCenter.y,
						mOneDpValue * 20, mOutsiderPaint);
				canvas.drawCircle(mTopRightCircleCenter.x, mTopRightCircleCenter.y,
						mOneDpValue * 15, mInsidePaint);
			}

			if (mStrokeRectF != null) {
				// The arc ends at 270 degrees (twelve o'clock) and reaches back 15 degrees per
				// hour; 6 hours starts at 180 (nine o'clock) and sweeps 90 clockwise to the top,
				// and 24 hours closes the ring.
				canvas.drawArc(mStrokeRectF, 270 - 15 * mTimeLeft, 15 * mTimeLeft,
						false, mStrokePaint);
			}

			if (mTextCenter != null) {
				canvas.drawText(mDisplayText, mTextCenter.x, mTextCenter.y,
						mTextPaint);
			}
		}

		if (mShowDelete && mDeleteButtonPoint != null && mDeleteBitmap != null) {
			canvas.drawBitmap(mDeleteBitmap, mDeleteButtonPoint.x,
					mDeleteButtonPoint.y, null);
		}

		if (mShowCenter && mCenterImagePoint != null) {
			canvas.drawBitmap(mCenterBitmap, mCenterImagePoint.x,
					mCenterImagePoint.y, null);
		}
	}

	private void initTimeLeftButton(int w, int h) {
		mOutsiderPaint = new Paint();
		mInsidePaint = new Paint();
		mTextPaint = new TextPaint();
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.LEFT);
		mTextPaint.setTextSize(11 * mOneSpValue);
		mOutsiderPaint.setAntiAlias(true);
		mInsidePaint.setAntiAlias(true);
		mOutsiderPaint.setStyle(Paint.Style.FILL);
		mInsidePaint.setStyle(Paint.Style.FILL);
		mOutsiderPaint.setColor(Color.parseColor("#ffffff"));
		mOutsiderPaint.setAlpha(125);
		mInsidePaint.setColor(Color.parseColor("#000000"));
		mInsidePaint.setAlpha(125);

		mTextCenter = new PointF();

		// The badge center is 25dp in from the right edge and 25dp down, so the 20dp outer circle
		// keeps a 5dp margin from the top and right edges.
		mTopRightCircleCenter = new PointF(w - mOneDpValue * 25, mOneDpValue * 25);

		// The left-aligned text is shifted left by half its measured width to center it; the
		// baseline moves down by half the text height minus the smaller of descent and ascent, so
		// the glyphs sit around the circle center.
		mTextCenter
				.set(mTopRightCircleCenter.x
						- mTextPaint.measureText(mDisplayText, 0, mDisplayText
								.length()) / 2,
						mTopRightCircleCenter.y
								+ (mTextPaint.descent() - mTextPaint.ascent()) / 2
								- Math.min(mTextPaint.descent(),
										-mTextPaint.ascent()));

	}

	private void initTimeStroke(int w, int h) {
		mStrokePaint = new Paint();
		mStrokePaint.setAntiAlias(true);
		mStrokePaint.setColor(Color.parseColor("#BAF743"));
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setStrokeWidth(mOneDpValue * 5);
		mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
		// This square shares the badge center (w - 25dp, 25dp) and has a 17dp radius, so the 5dp
		// stroke lies roughly in the band between the 15dp inner and 20dp outer circles.
		mStrokeRectF = new RectF(w - mOneDpValue * 42, mOneDpValue * 8, w
				- mOneDpValue * 8, mOneDpValue * 42);
	}

	private void initDeleteButton(int w, int h) {
		mDeleteBitmap = getBitmap(mDeleteDrawable);
		// The bitmap's top-left corner is 60dp in from the right and bottom edges.
		mDeleteButtonPoint = new PointF(w - mOneDpValue * 60, h - mOneDpValue
				* 60);
	}

	private void initCenterImage(int w, int h) {
		if (mCenterDrawable == null) {
			return;
		}
		mCenterBitmap = getBitmap(mCenterDrawable);
		// Subtracting half the intrinsic size from the view center centers the bitmap, because
		// getBitmap makes it exactly that size when both dimensions are positive.
		mCenterImagePoint = new PointF(w / 2
				- mCenterDrawable.getIntrinsicWidth() / 2, h / 2
				- mCenterDrawable.getIntrinsicHeight() / 2);
	}

	/**
	 * This only toggles the flag; the center position is built only in onSizeChanged, so the image
	 * appears once a size change happens while the flag is set.
	 */
	public void showCenterText() {
		mShowCenter = true;
		this.invalidate();
	}

	public void hideCenterText() {
		mShowCenter = false;
		this.invalidate();
	}

	public void showDeleteButton() {
		mShowDelete = true;
		// Before the first layout the width is 0, so onSizeChanged builds the button later
		// instead.
		if (getWidth() > 0) {
			initDeleteButton(getWidth(), getHeight());
		}
		this.invalidate();
	}

	public void hideDeleteButton() {
		mShowDelete = false;
		this.invalidate();
	}

	/**
	 * Above 24 hours the text is whole days rounded up and the arc is full: 30 gives 30 % 24 = 6
	 * and 30 / 24 = 1, plus 1 day, so "2d" and mTimeLeft 24. At 24 or less the day text is
	 * replaced by hours, so 20 gives "20h" and a 20-hour arc.
	 */
	private void setDisplayText(int hours) {
		int left = hours % 24;
		int day = Math.round(hours / 24);
		
		if (left != 0) {
			day += 1;
		}
		mDisplayText = day + "d";

		if (hours > 24) {
			mTimeLeft = 24;
		} else {
			mTimeLeft = hours;
			mDisplayText = mTimeLeft + "h";
		}

	}

	/**
	 * The text is set before the badge is laid out because initTimeLeftButton measures
	 * mDisplayText.
	 */
	public void showTimeLeft(int hours) {
		mShowTime = true;
		setDisplayText(hours);
		if (getWidth() > 0) {
			initTimeLeftButton(getWidth(), getHeight());
			initTimeStroke(getWidth(), getHeight());
		}
		this.invalidate();
	}

	public void hideTimeLeft() {
		mShowTime = false;
		this.invalidate();
	}
}
