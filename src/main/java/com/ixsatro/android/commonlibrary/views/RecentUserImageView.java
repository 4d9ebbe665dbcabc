/*
 * Draws a circular profile image with two optional overlays: a filled circle holding a centred
 * bitmap, and an emoji glyph near the top-right corner. showCenterDrawable and showTopRightCrown
 * set the overlays and request layout. onLayout then rasterizes and sizes the centre bitmap and
 * builds the glyph's paint and position from the view's size. onDraw paints both overlays over the
 * image CircleImageView draws, and cleanUp clears the overlays and the image.
 */
package com.ixsatro.android.commonlibrary.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import de.hdodenhof.circleimageview.CircleImageView;

public class RecentUserImageView extends CircleImageView {
    private Point mCenterPoint;
    private int mRadius;

    private Bitmap mCenterBitmap;
    private Point mCenterBitmapPoint;
    private Paint mCenterPaint;
    private Drawable mCenterDrawable;

    private boolean mShowCrown = false;
    private final int mCrownUnicode = 128081;
    private Paint mTopRightPaint;
    private Point mTopRightBitmapPoint;

    /**
     * Pixels per dp, computed in each constructor and used to scale the glyph's text size and
     * offsets.
     */
    private int mOneDpValue;
    private Context mContext;

    public RecentUserImageView(Context context) {
        super(context);
        mContext = context;
        mOneDpValue = ViewUtils.dpToPx(mContext.getResources().getDisplayMetrics(), 1);
    }

    public RecentUserImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mOneDpValue = ViewUtils.dpToPx(mContext.getResources().getDisplayMetrics(), 1);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Each overlay is drawn only once onLayout has built its geometry, so nothing appears
        // before the first layout pass.
        if (mCenterBitmap != null && mCenterBitmapPoint != null &&mCenterPoint != null) {
            canvas.drawCircle(mCenterPoint.x, mCenterPoint.y, mRadius, mCenterPaint);
            canvas.drawBitmap(mCenterBitmap, mCenterBitmapPoint.x, mCenterBitmapPoint.y, null);
        }

        if (mShowCrown && mTopRightBitmapPoint != null && mTopRightPaint != null) {
            // It is an Emoji String.
            canvas.drawText(new String(Character.toChars(mCrownUnicode)), mTopRightBitmapPoint.x, mTopRightBitmapPoint.y, mTopRightPaint);
        }
    }

    protected void onLayout(boolean changed, int left, int top,
                            int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Geometry is rebuilt on every layout because it depends on the view's width and height.
        generateCenterBitmap(left, top, right, bottom);
        generateTopRightPaint(left, top, right, bottom);
    }

    private void generateCenterBitmap(int left, int top, int right, int bottom) {
        if (mCenterDrawable != null && getBitmap(mCenterDrawable) != null) {
            int width = right - left;
            int height = bottom - top;

            Bitmap bm = getBitmap(mCenterDrawable);

            // A bitmap smaller than the view in both dimensions keeps its size. Otherwise its
            // longer side is scaled to half the view's matching side, so a 300x150 bitmap in a
            // 200x200 view becomes 100x50.
            if (bm.getHeight() < height && bm.getWidth() < width) {
                mCenterBitmap = bm;
            } else {
                if (bm.getWidth() < bm.getHeight()) {
                    mCenterBitmap = Bitmap.createScaledBitmap(bm, (int) ((height / 2) *
                            ((float) bm.getWidth() / bm.getHeight())), height / 2, false);
                } else {
                    mCenterBitmap = Bitmap.createScaledBitmap(bm, width / 2, (int) ((float) (width / 2) *
                            bm.getHeight() / bm.getWidth()), false);
                }
            }

            // Centres the bitmap in the view: the 100x50 bitmap in a 200x200 view lands at (50,
            // 75).
            mCenterBitmapPoint = new Point((width - mCenterBitmap.getWidth()) / 2, (height - mCenterBitmap.getHeight()) / 2);

            mCenterPaint = new Paint();
            mCenterPaint.setAntiAlias(true);
            mCenterPaint.setColor(Color.parseColor("#FF8D17B2"));
            mCenterPaint.setStyle(Paint.Style.FILL);

            mCenterPoint = new Point(width / 2, height / 2);
            // The backdrop circle spans the shorter view dimension.
            mRadius = Math.min(width / 2, height / 2);
        }
    }

    private void generateTopRightPaint(int left, int top, int right, int bottom) {
        if (mShowCrown) {
            mTopRightPaint = new Paint();
            mTopRightPaint.setColor(Color.parseColor("#FF8D17B2"));
            mTopRightPaint.setAntiAlias(true);
            mTopRightPaint.setTextAlign(Paint.Align.LEFT);
            mTopRightPaint.setTextSize(22 * mOneDpValue);
            mTopRightPaint.setStyle(Paint.Style.FILL);
            // The text's left edge sits 25dp in from the right edge. When descent is smaller than
            // the ascent's size, this baseline puts the middle of the ascent-to-descent box 12.5dp
            // below the top.
            mTopRightBitmapPoint = new Point(
                    (right - left) - (25 * mOneDpValue),
                    (int)((12.5 * mOneDpValue) + (mTopRightPaint.descent() - mTopRightPaint.ascent()) / 2 - Math.min(mTopRightPaint.descent(), -mTopRightPaint.ascent())));
        }
    }

    /**
     * requestLayout makes onLayout rebuild the centre bitmap from the new drawable.
     */
    public void showCenterDrawable(Drawable drawable) {
        mCenterDrawable = drawable;
        requestLayout();
        invalidate();
    }

    public void showTopRightCrown() {
        mShowCrown = true;
        requestLayout();
        invalidate();
    }

    public void cleanUp() {
        // reset center drawable
        mCenterDrawable = null;
        mCenterBitmap = null;
        mShowCrown = false;
        // Nulling mCenterBitmap and the crown flag is enough to stop both overlays in onDraw.
        setImageDrawable(null);
    }

    private Bitmap getBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable != null) {
            if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            } else {
                // A drawable with no positive intrinsic size is rendered into a 1x1 bitmap.
                bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            }

            Canvas canvas = new Canvas(bitmap);
            // The bounds match the bitmap, so the drawable fills it completely.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }
}
