/*
 * Draws a circular status overlay on top of a CircleImageView in one of three states, which onDraw
 * picks in priority order. The states are a failure ring with a retry icon and label, an upload
 * progress ring with a cancel icon, and a countdown ring whose arc follows remaining hours with a
 * day or hour label. setUp reads the mode, stroke width, drawables and a cached font from XML
 * attributes. initData rebuilds the centre, paints and rings from the view size. showCountDown,
 * showCancel, setFailure and setClicked change the state, re-derive what they need and redraw.
 */
package com.ixsatro.android.commonlibrary.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;

import com.ixsatro.android.commonlibrary.R;
import com.ixsatro.android.commonlibrary.base.JLApplication;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProfileCenterCountDownImage extends CircleImageView {
    private int mRadius;
    /**
     * Upload progress, already converted to degrees of sweep by showCancel.
     */
    private int mProgress;
    /**
     * Hours drawn by the countdown arc, capped at 24 by setDisplayText, at 15 degrees per hour.
     */
    private int mTimeLeft;
    private int mOneDpValue;
    private int mOneSpValue;
    /**
     * Ring stroke width in pixels from the largeStrokeWidth attribute, or -1 when that attribute
     * is absent. It is also the inset used for the grey centre disc.
     */
    private int mLargeCenterStrokeWidth;
    // animation
    private boolean mNeedAnimate = false;
    private boolean mAfterAnimate;
    // failure
    private boolean mIsFailure = false;
    /**
     * Thin-ring variant, which uses 2dp strokes instead of mLargeCenterStrokeWidth and smaller
     * countdown text.
     */
    private boolean mSliding = false;
    /**
     * In profile mode, selects the full ring and the alternate timer colour.
     */
    private boolean mClicked = false;

    // text center
    private String mDisplayText;
    private boolean mShowCountDown;
    private TextPaint mTextPaint;
    private PointF mTextCenter;

    // retry
    private Bitmap mRetryBitmap;
    private Paint mRedPaint;
    private TextPaint mRetryPaint;
    private PointF mRetryIconCeneter;
    private PointF mRetryTextCenter;

    // center
    private PointF mCenter;
    private Paint mGreyPaint;
    private Paint mStrokePaint;
    private Paint mTimerPaint;
    private RectF mStrokRectF;
    private RectF mOnlyTimerStrokeRectF;
    private Paint mTransparentWhitePaint;

    // ceneter cancel button
    private Bitmap mCancleBitmap;
    private Drawable mCancleDrawable;
    private Drawable mRetryDrawable;
    private Paint mWhitePaint;
    private PointF mCancleXCeneter;

    // font
    private Typeface mFont;

    /**
     * Stays COUNTDOWN_TIMER unless the profileIndicator attribute is true.
     */
    private MODE mMode = MODE.COUNTDOWN_TIMER;

    public enum MODE {
        PROFILE_INDICATOR, COUNTDOWN_TIMER
    }

    public ProfileCenterCountDownImage(Context context) {
        super(context);
        setUp(context, null, 0);
    }

    public ProfileCenterCountDownImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(context, attrs, 0);
    }

    public ProfileCenterCountDownImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUp(context, attrs, defStyle);
    }

    /**
     * Reads the attributes before initData, because initCenter and initStrokePaint branch on mMode
     * and mSliding. The font uses the same JLApplication.mTypeFaces cache as
     * MessageDetailsTopImage. A cached typeface is reused; otherwise it is loaded from assets and
     * cached, and a load failure leaves mFont null.
     */
    private void setUp(Context context, AttributeSet attrs, int defStyle) {
        Log.d("UploadTest", "setUp + attr == null:" + (attrs == null));
        mOneDpValue = ViewUtils.dpToPx(context.getResources().getDisplayMetrics(), 1);
        mOneSpValue = ViewUtils.convertSpToPixels((float) 1, context);
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(
                    attrs, R.styleable.ProfileCenterCountDownImageView, defStyle, 0);
            mNeedAnimate = typedArray.getBoolean(R.styleable.ProfileCenterCountDownImageView_animateFromCenterToTopRight, false);
            mSliding = typedArray.getBoolean(R.styleable.ProfileCenterCountDownImageView_sliding, false);
            mCancleDrawable = typedArray.getDrawable(R.styleable.ProfileCenterCountDownImageView_cancelDrawable);
            mRetryDrawable = typedArray.getDrawable(R.styleable.ProfileCenterCountDownImageView_retryDrawable);
            mLargeCenterStrokeWidth = typedArray.getDimensionPixelSize(R.styleable.ProfileCenterCountDownImageView_largeStrokeWidth, -1);

            boolean profile = typedArray.getBoolean(R.styleable.ProfileCenterCountDownImageView_profileIndicator, false);
            if (profile) {
                mMode = MODE.PROFILE_INDICATOR;
            }

            // font
            String fontName = typedArray.getString(R.styleable.ProfileCenterCountDownImageView_retryfont);
            try {
                if (JLApplication.mTypeFaces.get(fontName) == null) {
                    mFont = Typeface.createFromAsset(getResources().getAssets(), fontName);
                    if (mFont != null) {
                        JLApplication.mTypeFaces.put(fontName, mFont);
                    }
                } else {
                    mFont = JLApplication.mTypeFaces.get(fontName);
                }
            } catch (RuntimeException e) {

            }
        }
        // During construction the view has not been laid out yet, so width and height are zero
        // here. onSizeChanged repeats this with the real size.
        initData(getWidth(), getHeight());
        Log.d("UploadTest", "setUp  mSling:" + mSliding);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d("UploadTest", "onSizeChanged called ");
        initData(w, h);
    }

    /**
     * Order matters here. initCenter sets mCenter, which initCancelButton and initCountDown read
     * to place the icon and the text. The countdown text is remeasured only while it is showing,
     * because it needs the mDisplayText that showCountDown sets.
     */
    private void initData(int w, int h) {
        initCenter(w, h);
        initStrokePaint(w, h);
        if (mNeedAnimate) {
             initCancelButton();
        }
        if (mShowCountDown) {
            initCountDown();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.d("UploadTest", "onDraw mStrokeRectf == null:" + (mStrokRectF == null) + "");
        // No ring rectangle exists until initStrokePaint has run.
        if (mStrokRectF == null)
            return;
        // Failure takes priority over every other state. Its paints and anchors come from
        // setFailure.
        if (mIsFailure) {
            // draw failure mode
            canvas.drawArc(mStrokRectF, -90, 360, false, mWhitePaint);
            // center cancelbutton
            canvas.drawCircle(mCenter.x, mCenter.y, mRadius - mLargeCenterStrokeWidth, mGreyPaint);
            // The red ring is drawn over the white one. Both sweep the full 360 degrees starting
            // at twelve o'clock.
            canvas.drawArc(mStrokRectF, -90, 360, false, mRedPaint);
            canvas.drawBitmap(mRetryBitmap, mRetryIconCeneter.x, mRetryIconCeneter.y, null);
            canvas.drawText(getResources().getString(R.string.retry).toUpperCase(), mRetryTextCenter.x,
                    mRetryTextCenter.y, mRetryPaint);
        } else if (mNeedAnimate && !mAfterAnimate && mCancleDrawable != null) {
            // draw progress bar and uploading mode
            canvas.drawArc(mStrokRectF, -90, 360, false, mWhitePaint);
            // center cancelbutton
            canvas.drawCircle(mCenter.x, mCenter.y, mRadius - mLargeCenterStrokeWidth, mGreyPaint);
            // The sweep equals mProgress degrees starting at twelve o'clock. For example,
            // showCancel(900) gives 90 degrees, a quarter ring.
            canvas.drawArc(mStrokRectF, -90, mProgress, false, mStrokePaint);
            // mCancleXCeneter is the bitmap's top-left corner, chosen so the icon sits centred.
            canvas.drawBitmap(mCancleBitmap, mCancleXCeneter.x, mCancleXCeneter.y, null);
        } else if (mShowCountDown && mTextCenter != null) {// draw time count
            canvas.drawArc(mStrokRectF, -90, 360, false, mTransparentWhitePaint);
            // Countdown mode draws a translucent track, then the remaining-hours arc ending at
            // twelve o'clock, then a grey disc and the label. For 10 hours the arc starts at 120
            // and sweeps 150 degrees. The disc is inset by 2dp when sliding, otherwise by the
            // large stroke width.
            if (mMode != MODE.PROFILE_INDICATOR) {
                canvas.drawArc(mStrokRectF, 270 - mTimeLeft * 15, mTimeLeft * 15, false, mStrokePaint);
                canvas.drawCircle(mCenter.x, mCenter.y, (float) (mSliding ? mRadius - mOneDpValue * 2 :
                        mRadius - mLargeCenterStrokeWidth), mGreyPaint);
                canvas.drawText(mDisplayText, mTextCenter.x, mTextCenter.y, mTextPaint);
            } else {
                // Profile mode draws only the timer arc, on the rectangle inset by 1dp. It draws
                // the whole ring when clicked and the remaining-hours arc otherwise.
                if (mClicked) {
                    canvas.drawArc(mOnlyTimerStrokeRectF, 0, 360, false, mTimerPaint);
                } else {
                    canvas.drawArc(mOnlyTimerStrokeRectF, 270 - mTimeLeft * 15, mTimeLeft * 15, false, mTimerPaint);
                }
            }
        }
    }

    /**
     * The centre is the view midpoint, and mRadius is half the shorter side. For example, a
     * 200x160 px view gives a centre of (100, 80) and a radius of 80.
     */
    private void initCenter(int width, int height) {
        Log.d("UploadTest", "initCenter ");
        mCenter = new PointF(width / 2, height / 2);
        mRadius = Math.min(width / 2, height / 2);
        mGreyPaint = new Paint();
        mGreyPaint.setAntiAlias(true);
        mGreyPaint.setStyle(Paint.Style.FILL);
        mGreyPaint.setColor(Color.parseColor("#000000"));
        // An alpha of 125 out of 255 makes the disc roughly half opaque.
        mGreyPaint.setAlpha(125);

        // transparent white paint
        mTransparentWhitePaint = new Paint();
        mTransparentWhitePaint.setAntiAlias(true);
        mTransparentWhitePaint.setStyle(Paint.Style.STROKE);
        mTransparentWhitePaint.setStrokeCap(Paint.Cap.ROUND);
        mTransparentWhitePaint.setColor(Color.parseColor("#ffffff"));
        // Profile mode keeps the parsed colour's full alpha and uses a fixed 4dp stroke. The other
        // mode gets an alpha of 125 and a width that matches the progress ring.
        if (mMode != MODE.PROFILE_INDICATOR) {
            mTransparentWhitePaint.setAlpha(125);
            mTransparentWhitePaint.setStrokeWidth(!mSliding ? mLargeCenterStrokeWidth :
                    2 * mOneDpValue);
        } else {
            mTransparentWhitePaint.setStrokeWidth(4 * mOneDpValue);
        }


    }

    /**
     * Builds the cancel assets only when a cancel drawable exists. The white ring paint is created
     * once and keeps the stroke width it had at that moment. The bitmap and its centring point are
     * refreshed on each call; the point is set only once mCenter exists.
     */
    private void initCancelButton() {
        Log.d("UploadTest", "initCancelButton ");
        if (mCancleDrawable != null) {
            if (mWhitePaint == null) {
                mWhitePaint = new Paint();
                mWhitePaint.setAntiAlias(true);
                mWhitePaint.setStyle(Paint.Style.STROKE);
                mWhitePaint.setStrokeWidth(mLargeCenterStrokeWidth);
                mWhitePaint.setColor(Color.parseColor("#ffffff"));
            }
            mCancleBitmap = getBitmap(mCancleDrawable, 1);
            if (mCenter != null) {
                mCancleXCeneter = new PointF(mCenter.x - mCancleDrawable.getIntrinsicWidth() / 2,
                        mCenter.y - mCancleDrawable.getIntrinsicHeight() / 2);
            }
        }
    }

    private void setStrokeColor() {
        if (mTimerPaint != null) {
            // Recolours only the paint that onDraw uses for the timer arc. In profile mode this is
            // the same object as mStrokePaint.
            mTimerPaint.setColor(mClicked ? Color.parseColor("#d1d6dc") : Color.parseColor("#9ce116"));
        }
    }

    /**
     * A stroke is centred on its path, so the ring rectangle is inset by half the stroke width to
     * keep the whole stroke inside the view. For example, a 10 px stroke on a 200 px view gives
     * (5, 5, 195, 195). The sliding ring uses a 2dp stroke with a 1dp inset.
     */
    private void initStrokePaint(int width, int height) {
        Log.d("UploadTest", "initStrokePaint");
        mStrokePaint = new Paint();
        mStrokePaint.setAntiAlias(true);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeCap(Paint.Cap.ROUND);
        mStrokePaint.setColor(Color.parseColor("#e1f876"));
        // Recolours whatever mTimerPaint an earlier call left, if there is one. The new paint is
        // tied to the timer and coloured below, but only in profile mode.
        setStrokeColor();
        mStrokePaint.setStrokeWidth(!mSliding ? mLargeCenterStrokeWidth : 2 * mOneDpValue);
        if (mSliding) {
            mStrokRectF = new RectF(mOneDpValue * 1, mOneDpValue * 1, width - mOneDpValue * 1, height - mOneDpValue * 1);
        } else {
            mStrokRectF = new RectF(mLargeCenterStrokeWidth / 2, mLargeCenterStrokeWidth / 2, width - mLargeCenterStrokeWidth /
                    2, height - mLargeCenterStrokeWidth / 2);
        }
        // Profile mode makes the timer paint the same object as this stroke paint, so setClicked
        // can recolour it. It also switches the ring to a 2dp stroke inset by 2dp, while the timer
        // arc uses its own rectangle inset by 1dp.
        if (mMode == MODE.PROFILE_INDICATOR) {
            mTimerPaint = mStrokePaint;
            setStrokeColor();
            mStrokRectF = new RectF(mOneDpValue * 2, mOneDpValue * 2, width - mOneDpValue * 2, height - mOneDpValue * 2);
            mStrokePaint.setStrokeWidth(2 * mOneDpValue);
            mOnlyTimerStrokeRectF = new RectF(mOneDpValue, mOneDpValue, width - mOneDpValue, height - mOneDpValue);
        }
    }

    /**
     * Before the first initStrokePaint, mTimerPaint is null, so only the flag is stored.
     * initStrokePaint applies the colour later.
     */
    public void setClicked(boolean mClicked) {
        this.mClicked = mClicked;
        setStrokeColor();
        invalidate();
    }

    /**
     * Renders the drawable into a new ARGB_8888 bitmap at its intrinsic size, or 1x1 when it has
     * no intrinsic size, and returns null for a null drawable. ratio divides the drawing bounds.
     * For example, ratio 2 on a 48x48 drawable draws it into the top-left 24x24 of a 48x48 bitmap.
     */
    protected Bitmap getBitmap(Drawable drawable, int ratio) {
        Bitmap mutableBitmap = null;
        if (drawable != null) {
            if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                mutableBitmap = Bitmap
                        .createBitmap(drawable.getIntrinsicWidth(),
                                drawable.getIntrinsicHeight(),
                                Bitmap.Config.ARGB_8888);
            } else {
                mutableBitmap = Bitmap.createBitmap(1, 1,
                        Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(mutableBitmap);
            int canvasWidth = canvas.getWidth();

            int canvasHeight = canvas.getHeight();

            drawable.setBounds(0, 0, canvasWidth / ratio, canvasHeight / ratio);
            drawable.draw(canvas);
        }
        return mutableBitmap;
    }

    /**
     * Needs mDisplayText, which only setDisplayText, called from showCountDown, provides. Text
     * size is 29sp while an animated view has not finished animating and 13sp after it. Without
     * animation it is 13sp, or 8sp on the sliding ring.
     */
    private void initCountDown() {
        Log.d("UploadTest", "initCountDown ");
        mTextPaint = new TextPaint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        if (mNeedAnimate) {
            if (!mAfterAnimate) {
                mTextPaint.setTextSize(mOneSpValue * 29);
            } else {
                mTextPaint.setTextSize(13 * mOneSpValue);
            }
        } else {
            mTextPaint.setTextSize(!mSliding ? 13 * mOneSpValue : 8 * mOneSpValue);
        }
        if (mCenter != null) {
            mTextCenter = new PointF();
            // Left-aligned x is moved left by half the measured width. The baseline is moved down
            // by half the glyph height minus the smaller of descent and -ascent, which centres the
            // glyph box on mCenter.
            mTextCenter.set(mCenter.x - mTextPaint.measureText(mDisplayText, 0, mDisplayText.length()) / 2, mCenter.y
                    + (mTextPaint.descent() - mTextPaint.ascent()) / 2
                    - Math.min(mTextPaint.descent(), -mTextPaint.ascent()));// fix the baseline
        }
    }


    /**
     * Only sets the flag, with no redraw. The upload drawing stops at the next redraw, and the
     * smaller text size applies at the next showCountDown or size change.
     */
    public void setAfterAnimate() {
        this.mAfterAnimate = true;
    }

    /**
     * progress is divided by 10 to get degrees of sweep, so 3600 fills the ring and integer
     * division drops the remainder. The countdown is switched off and the cancel assets are
     * refreshed before the redraw.
     */
    public void showCancel(int progress) {
        Log.d("UploadTest", "showCancel ");
        mShowCountDown = false;
        mProgress = progress / 10;
        initCancelButton();
        invalidate();
    }

    /**
     * Turns the countdown on and recomputes the label and arc hours. It then remeasures the text
     * anchor for the new label before redrawing.
     */
    public void showCountDown(final int timeLeft) {
        Log.d("CountDownImage", "set time to:" + timeLeft);
        mShowCountDown = true;
        setDisplayText(timeLeft);
        initCountDown();
        invalidate();
    }

    /**
     * timeLeft is in hours. Above 24 the label shows whole days rounded up and the arc is full.
     * For example, 50 gives remainder 2 and 50 / 24 = 2, bumped to 3, so the label is "3d" with
     * mTimeLeft 24. At 24 or less the label shows hours, so 24 gives "24h" and 10 gives "10h".
     */
    private void setDisplayText(int timeLeft) {
        int remainder = timeLeft % 24;
        int dayLeft = ((Math.round(timeLeft / 24)));
        Log.d("timerTest", "setDisplayText:" + timeLeft);
        Log.d("timerTest", "setDisplayText remainder:" + remainder);
        Log.d("timerTest", "setDisplayText dayLeft:" + dayLeft);
        if (remainder != 0) {
            dayLeft++;
        }
        mDisplayText = dayLeft + "d";
        if (timeLeft > 24) {
            mTimeLeft = 24;
        } else {
            mTimeLeft = timeLeft;
            mDisplayText = mTimeLeft + "h";
        }
    }

    /**
     * Turns off the countdown drawing only; the failure and upload states are unaffected.
     */
    public void hideTimerEffect() {
        mShowCountDown = false;
        invalidate();
    }

    /**
     * On the first call this builds the paints, retry bitmap and both anchors, and later calls
     * reuse them. The anchors keep the centre from that moment and are skipped while mCenter is
     * null. The icon's top sits 1.2 icon heights above the centre, so the icon ends 0.2 heights
     * above it. The label baseline sits three baseline offsets below the centre.
     */
    public void setFailure(boolean isFailure) {
        Log.d("UploadTest", "setFailure " + mRedPaint);
        this.mIsFailure = isFailure;
        if (mRedPaint == null) {
            mRedPaint = new Paint();
            mRedPaint.setAntiAlias(true);
            mRedPaint.setStyle(Paint.Style.STROKE);
            mRedPaint.setStrokeCap(Paint.Cap.ROUND);
            mRedPaint.setColor(Color.parseColor("#ff122f"));
            mRedPaint.setStrokeWidth(mLargeCenterStrokeWidth);
            mRetryBitmap = getBitmap(mRetryDrawable, 1);

            mRetryPaint = new TextPaint();
            mRetryPaint.setColor(Color.WHITE);
            mRetryPaint.setTextAlign(Paint.Align.LEFT);
            mRetryPaint.setTextSize(23 * mOneSpValue);
            if (mFont != null) {
                mRetryPaint.setTypeface(mFont);
            }

            Log.d("UploadTest", "center: " + mCenter);
            if (mCenter != null) {
                mRetryIconCeneter = new PointF(mCenter.x - mRetryBitmap.getWidth() / 2,
                        mCenter.y - (float) (mRetryBitmap.getHeight() * 1.2));
            }
            if (mCenter != null) {
                String word = getResources().getString(R.string.retry);
                mRetryTextCenter = new PointF();
                mRetryTextCenter.set(mCenter.x - mRetryPaint.measureText(word.toUpperCase(), 0, word.length()) / 2, mCenter.y + ((mRetryPaint
                        .descent() - mRetryPaint.ascent()) / 2 - Math.min(mRetryPaint.descent(), -mRetryPaint.ascent())) * 3);
            }
        }
        invalidate();
    }
}
