/*
 * Draws a countdown badge over the image that ScaledImageView renders. The badge is a translucent
 * double disc, a ring arc whose length follows the remaining-hours value, that value as a number
 * inside the disc, and an "N HOURS LEFT" caption below. Two typefaces named by XML attributes are
 * loaded once in setUp and shared through the JLApplication.mTypeFaces cache. onSizeChanged builds
 * every paint and position from the view size, so the badge has coordinates only after the first
 * size change. setTimeLeft and setTimeDisplay only store state and request a redraw.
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

import com.ixsatro.android.commonlibrary.R;
import com.ixsatro.android.commonlibrary.base.JLApplication;

@SuppressWarnings("SameParameterValue")
public class MessageDetailsTopImage extends ScaledImageView {
    private int mOneDpValue;
    private int mOneSpValue;
    /**
     * Remaining count, shown both as text and as the arc. Each unit adds 15 degrees of sweep, so a
     * value of 24 closes the ring.
     */
    private int mTimeLeft;
    private Paint mInsidePaint;
    private Paint mOutsiderPaint;
    private Paint mStrokePaint;
    private RectF mStrokeRectF;
    private TextPaint mTextPaint;
    private TextPaint mTextTitlePaint;
    private PointF mTextCenter;
    private PointF mTextTitleCenter;
    private PointF mCircleCenter;
    /**
     * Gate for the whole badge. It is false by default, so only the base image draws until
     * setTimeDisplay(true) is called.
     */
    private boolean mShouldDisplay;
    //font
    private Typeface mTitleFont;
    private Typeface mTimeoutFont;

    public MessageDetailsTopImage(Context context) {
        super(context);
        setUp(context, null, 0);
    }

    public MessageDetailsTopImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp(context, attrs, 0);
    }

    public MessageDetailsTopImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setUp(context, attrs, defStyle);
    }

    /**
     * Caches the pixel size of one dp and one sp, which every later dimension multiplies. Then
     * reads the two font attributes. For each name the shared cache is checked first; on a miss
     * the asset is loaded and cached. Any RuntimeException from loading is swallowed, so the field
     * stays null and the paints keep their default typeface. Without attrs neither font is set.
     */
    private void setUp(Context context, AttributeSet attrs, int defStyle) {
        mOneDpValue = ViewUtils.dpToPx(context.getResources().getDisplayMetrics(), 1);
        mOneSpValue = ViewUtils.convertSpToPixels((float) 1, context);
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(
                    attrs, R.styleable.MessageDetailsTopImage, defStyle, 0);
            // font
            String fontName = typedArray.getString(R.styleable.MessageDetailsTopImage_titlefont);
            try {
                if (JLApplication.mTypeFaces.get(fontName) == null) {
                    mTitleFont = Typeface.createFromAsset(getResources().getAssets(), fontName);
                    if (mTitleFont != null) {
                        JLApplication.mTypeFaces.put(fontName, mTitleFont);
                    }
                } else {
                    mTitleFont = JLApplication.mTypeFaces.get(fontName);
                }
            } catch (RuntimeException e) {
            }
            fontName = typedArray.getString(R.styleable.MessageDetailsTopImage_timeoutfont);
            try {
                if (JLApplication.mTypeFaces.get(fontName) == null) {
                    mTimeoutFont = Typeface.createFromAsset(getResources().getAssets(), fontName);
                    if (mTimeoutFont != null) {
                        JLApplication.mTypeFaces.put(fontName, mTimeoutFont);
                    }
                } else {
                    mTimeoutFont = JLApplication.mTypeFaces.get(fontName);
                }
            } catch (RuntimeException e) {
            }
            // Returns the TypedArray to the framework pool; it must not be read after this.
            typedArray.recycle();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Every paint and anchor depends on the view size, so all of them are rebuilt on each size
        // change.
        initPaints(w, h);
    }

    @Override
    public void setImageBitmap(Bitmap resId) {
        super.setImageBitmap(resId);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
    }

    @Override
    public void onDraw(Canvas canva) {
        super.onDraw(canva);//draw the bitmap
        if (!mShouldDisplay)
            return;
        // draw circle in center
        if (mCircleCenter != null) {
            // Draws a 20dp translucent disc, then a 15dp darker disc on top of it, which leaves a
            // 5dp rim. The 17dp-radius arc runs through that rim.
            canva.drawCircle(mCircleCenter.x, mCircleCenter.y, mOneDpValue * 20, mOutsiderPaint);
            // The arc that follows starts at 270 - 15t and sweeps 15t degrees, so it always ends
            // at twelve o'clock. For example, t = 6 starts at 180 (nine o'clock) and sweeps a
            // quarter ring, while t = 24 draws a full ring.
            canva.drawCircle(mCircleCenter.x, mCircleCenter.y, mOneDpValue * 15, mInsidePaint);
        }
        // draw time counter line
        if (mStrokeRectF != null)
            canva.drawArc(mStrokeRectF, 270 - mTimeLeft * 15, mTimeLeft * 15, false, mStrokePaint);
        if (mTextCenter != null) {
            // The number is drawn at the anchor measured in initPaints.
            String timeString = String.valueOf(mTimeLeft);
            canva.drawText(timeString, mTextCenter.x, mTextCenter.y, mTextPaint);
        }

        // hours left
        String hourLeft = mTimeLeft + " HOURS LEFT";
        // Unlike the disc and the number, the caption is drawn without a null check on its anchor,
        // so it relies on initPaints having run.
        canva.drawText(hourLeft, mTextTitleCenter.x, mTextTitleCenter.y, mTextTitlePaint);
    }

    /**
     * Creates fresh paints on every call and derives all anchors from the given size.
     */
    private void initPaints(int width, int height) {
        mOutsiderPaint = new Paint();
        mInsidePaint = new Paint();
        mTextPaint = new TextPaint();
        mStrokePaint = new Paint();
        mTextTitlePaint = new TextPaint();

        // line
        mStrokePaint.setAntiAlias(true);
        mStrokePaint.setColor(Color.parseColor("#BAF743"));
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(mOneDpValue * 5);
        mStrokePaint.setStrokeCap(Paint.Cap.ROUND);

        // time
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        // Sizes are multiples of one sp in pixels, so 17 here means 17sp.
        mTextPaint.setTextSize(mOneSpValue * 17);
        if (mTimeoutFont != null) {
            mTextPaint.setTypeface(mTimeoutFont);
        }
        // hours left
        mTextTitlePaint.setColor(Color.WHITE);
        mTextTitlePaint.setTextAlign(Paint.Align.LEFT);
        mTextTitlePaint.setTextSize(mOneSpValue * 25);
        if (mTitleFont != null) {
            mTextTitlePaint.setTypeface(mTitleFont);
        }
        // Adds a shadow behind the caption with a blur radius of 5, offset 10 px right and 10 px
        // down.
        mTextTitlePaint.setShadowLayer(5, 10, 10, Color.GRAY);

        // circle
        mOutsiderPaint.setAntiAlias(true);
        mInsidePaint.setAntiAlias(true);
        mOutsiderPaint.setStyle(Paint.Style.FILL);
        mInsidePaint.setStyle(Paint.Style.FILL);
        mOutsiderPaint.setColor(Color.parseColor("#ffffff"));
        // An alpha of 125 out of 255 makes both discs roughly half transparent.
        mOutsiderPaint.setAlpha(125);
        mInsidePaint.setColor(Color.parseColor("#000000"));
        mInsidePaint.setAlpha(125);

        mTextCenter = new PointF();
        mTextTitleCenter = new PointF();

        String timeString = String.valueOf(mTimeLeft);
        String hourLeft = mTimeLeft + " HOURS LEFT";

        // The disc centre sits 25dp above the view centre. For example, a 400x300 px view with 1dp
        // = 2 px gives (200, 100).
        mCircleCenter = new PointF(width / 2, height / 2 - mOneDpValue * 25);
        // Left-aligned text is shifted left by half its measured width to centre it. Vertically,
        // with ascent -20 and descent 5, the baseline lands 12.5 - 5 = 7.5 px below the disc
        // centre, so the glyph box spans 12.5 px above and below that centre.
        mTextCenter.set(mCircleCenter.x - mTextPaint.measureText(timeString, 0, timeString.length()) / 2,
                mCircleCenter.y
                        + (mTextPaint.descent() - mTextPaint.ascent()) / 2
                        - Math.min(mTextPaint.descent(), -mTextPaint.ascent()));// fix the baseline

        // The caption is centred the same way, 55dp further down.
        mTextTitleCenter.set(mCircleCenter.x - mTextTitlePaint.measureText(hourLeft, 0, hourLeft.length()) / 2,
                mCircleCenter.y
                        + mOneDpValue * 55
                        + (mTextTitlePaint.descent() - mTextTitlePaint.ascent()) / 2
                        - Math.min(mTextTitlePaint.descent(), -mTextTitlePaint.ascent()));// fix the baseline

        // This is a 34dp square whose top is 42dp and bottom 8dp above the view centre. Its centre
        // therefore matches the disc centre, which gives the arc a 17dp radius.
        mStrokeRectF = new RectF(width / 2 - mOneDpValue * 17,
                height / 2 - mOneDpValue * 42,
                width / 2 + mOneDpValue * 17,
                height / 2 - mOneDpValue * 8);
    }

    /**
     * Stores the value and redraws. The text anchors keep the widths measured in initPaints for
     * the digit count at the last size change.
     */
    public void setTimeLeft(int timeleft) {
        mTimeLeft = timeleft;
        invalidate();
    }

    /**
     * Toggles the badge only; the base image is drawn either way.
     */
    public void setTimeDisplay(boolean shouldDisplay) {
        mShouldDisplay = shouldDisplay;
        invalidate();
    }
}
