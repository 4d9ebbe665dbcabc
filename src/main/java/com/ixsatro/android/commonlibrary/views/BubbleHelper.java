/*
 * Builds the geometry and paints for an image clipped to a speech bubble: a rounded rectangle and,
 * in SINGLE and END modes, a curved tail on the left or right edge. generateBubblePath is the
 * entry point. It first places the five tail points from the container size. It then resets and
 * refills mBubblePath and, when setShowDropShadow(true) was called, mDropShadowPath and the
 * gradient shadow paint; callers read all three through the getters. Every coordinate is divided
 * by scale and inset by multiples of mOneDpValue, so that value and setMode must be set before a
 * path is generated. Separately, setDrawableSize followed by generateDrawable crops a bitmap to a
 * centred square and wraps it in an oval ShapeDrawable.
 */
package com.ixsatro.android.commonlibrary.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.Log;

public class BubbleHelper {

    /**
     * Returned unchanged by getsImageWidthToTailPartWidthRatio; no geometry in this class reads
     * it.
     */
    private static int sImageWidthToTailPartWidthRatio = 13;
    /**
     * Divisor for the smaller corner radius: a scaled radius of 10 gives small corners of 2.5.
     */
    private static int sLargeCornerToSmallCornerRadiusRatio = 4;

    public enum Type {TEXT, IMAGE}

    /**
     * Chooses which corners get the small radius and whether the tail is drawn; only SINGLE and
     * END draw a tail.
     */
    public enum Mode {SINGLE, START, MIDDLE, END}

    private int mDrawableSize;
    /**
     * Pixels in one dp. It stays 0 when no Context is given and setOneDpValue is not called, which
     * turns every inset and shadow offset into zero.
     */
    private int mOneDpValue;

    private boolean mShowDropShadow = false;

    /**
     * Corner radii as x/y pairs in the order Path.addRoundRect expects: top-left, top-right,
     * bottom-right, bottom-left. The bubble and the shadow both use this array, and each
     * overwrites it before use.
     */
    private float[] mRadii = new float[8];
    /**
     * Tail geometry from generatePoints, in scaled coordinates. The two joints lie on the body
     * edge next to the tail, mTailPoint is the tip, and the two base points are the quadratic
     * control points that curve the tail. All are null until generateBubblePath runs.
     */
    private PointF mImageAndTailUpperJoint;
    private PointF mImageAndTailBottomJoint;
    private PointF mTailBottomBasePoint;
    private PointF mTailUpperBasePoint;
    private PointF mTailPoint;

    private ShapeDrawable mShapeDrawable;
    private Mode mMode = Mode.SINGLE;

    /**
     * Rebuilt by generateDropShadow; mImageRectF is the bubble body without the tail.
     */
    private RectF mDropShadowRectF;
    private Path mDropShadowPath;
    private Paint mDropShadowPaint;
    private Shader mDropShadowShader;
    private RectF mImageRectF;
    private Path mBubblePath;

    public interface CircleImageListener {
        void finishGeneratingDrawable();
    }

    private CircleImageListener mListener;

    public BubbleHelper(int dropShadowLayerCounts) {
        setUp(null, dropShadowLayerCounts);
    }

    public BubbleHelper(Context context, int dropShadowLayerCounts) {
        setUp(context, dropShadowLayerCounts);
    }

    public void setDrawableSize(int drawableSize) {
        Log.d("test", "setDrawableSize:" + drawableSize);
        this.mDrawableSize = drawableSize;
    }

    public void setListener(CircleImageListener mListener) {
        this.mListener = mListener;
    }

    /**
     * Only the Context is used here; without it mOneDpValue keeps its current value.
     */
    private void setUp(Context context, int dropShadowLayerCounts) {
        mDropShadowRectF = new RectF();
        mDropShadowPath = new Path();
        mBubblePath = new Path();
        mImageRectF = new RectF();
        if (context != null)
            mOneDpValue = ViewUtils.dpToPx(context.getResources().getDisplayMetrics(), 1);

    }

    public Path getmDropShadowPath() {
        return mDropShadowPath;
    }

    public Path getmBubblePath() {
        return mBubblePath;
    }

    public void setOneDpValue(int mOneDpValue) {
        this.mOneDpValue = mOneDpValue;
    }

    public void setShowDropShadow(boolean showDropShadow) {
        this.mShowDropShadow = showDropShadow;
    }

    public int getsImageWidthToTailPartWidthRatio() {
        return sImageWidthToTailPartWidthRatio;
    }

    public int getmOneDpValue() {
        return mOneDpValue;
    }

    /**
     * Builds a shadow outline 2dp larger than the bubble on every side, using the same mode-driven
     * corner pattern with radius + 2. Example: radius 20 at scale 2 gives round(22 / 2) = 11 and
     * small corners of 2.75. Reads mImageRectF and the tail points, so it depends on
     * generateBubblePath having just set them.
     */
    public void generateDropShadow(boolean isLeft, int radius, float scale) {
        float newRadius = Math.round((radius + 2) / scale);
        float newSmallRadius = newRadius / sLargeCornerToSmallCornerRadiusRatio;

        // Grows the body rect by 2 * mOneDpValue / scale on each side; with one dp of 3px at scale
        // 1.5 that is 4 units.
        mDropShadowRectF.set(mImageRectF.left - 2 * mOneDpValue / scale, mImageRectF.top - 2 * mOneDpValue /
                        scale, mImageRectF.right + 2 * mOneDpValue / scale,
                mImageRectF.bottom + 2 * mOneDpValue / scale);

        // Left tail: bottom-right is always large, and bottom-left, where the tail joins, is 0 in
        // SINGLE and END and small otherwise.
        if (isLeft) {
            mRadii[4] = newRadius;
            mRadii[5] = newRadius;
            switch (mMode) {
                case START:
                    mRadii[0] = newRadius;
                    mRadii[1] = newRadius;
                    mRadii[2] = newRadius;
                    mRadii[3] = newRadius;
                    mRadii[6] = newSmallRadius;
                    mRadii[7] = newSmallRadius;
                    break;
                case MIDDLE:
                    mRadii[0] = newSmallRadius;
                    mRadii[1] = newSmallRadius;
                    mRadii[2] = newRadius;
                    mRadii[3] = newRadius;
                    mRadii[6] = newSmallRadius;
                    mRadii[7] = newSmallRadius;
                    break;
                case SINGLE:
                    mRadii[0] = newRadius;
                    mRadii[1] = newRadius;
                    mRadii[2] = newRadius;
                    mRadii[3] = newRadius;
                    mRadii[6] = 0;
                    mRadii[7] = 0;
                    break;
                case END:
                default:
                    mRadii[0] = newSmallRadius;
                    mRadii[1] = newSmallRadius;
                    mRadii[2] = newRadius;
                    mRadii[3] = newRadius;
                    mRadii[6] = 0;
                    mRadii[7] = 0;
                    break;
            }
        } else {
            // Right tail mirrors this: top-left is always large, and bottom-right, next to the
            // tail, is 0 in SINGLE and END and small otherwise.
            mRadii[0] = newRadius;
            mRadii[1] = newRadius;
            switch (mMode) {
                case START:
                    mRadii[2] = newRadius;
                    mRadii[3] = newRadius;
                    mRadii[6] = newRadius;
                    mRadii[7] = newRadius;
                    mRadii[4] = newSmallRadius;
                    mRadii[5] = newSmallRadius;
                    break;
                case MIDDLE:
                    mRadii[2] = newSmallRadius;
                    mRadii[3] = newSmallRadius;
                    mRadii[6] = newRadius;
                    mRadii[7] = newRadius;
                    mRadii[4] = newSmallRadius;
                    mRadii[5] = newSmallRadius;
                    break;
                case SINGLE:
                    mRadii[2] = newRadius;
                    mRadii[3] = newRadius;
                    mRadii[6] = newRadius;
                    mRadii[7] = newRadius;
                    mRadii[4] = 0;
                    mRadii[5] = 0;
                    break;
                case END:
                default:
                    mRadii[2] = newSmallRadius;
                    mRadii[3] = newSmallRadius;
                    mRadii[6] = newRadius;
                    mRadii[7] = newRadius;
                    mRadii[4] = 0;
                    mRadii[5] = 0;
                    break;
            }
        }

        // The tail outline goes in first; addRoundRect below appends the body to the same path and
        // does not replace it.
        generateShadowPath(isLeft, scale);

        mDropShadowPath.addRoundRect(mDropShadowRectF, mRadii, Path.Direction.CW);
        // The gradient is built last because it spans mDropShadowRectF, which is set above.
        generateDropShadowPaint();
    }

    /**
     * Traces the same tail as the bubble but shifted 2dp outward horizontally (left for a left
     * tail, right for a right one) and by 1 to 2dp vertically, so the shadow shows around the
     * tail. In START and MIDDLE it adds nothing, matching the bubble.
     */
    private void generateShadowPath(boolean isLeft, float scale) {
        if (mMode == Mode.SINGLE || mMode == Mode.END) {
            if (isLeft) {
                mDropShadowPath.moveTo(mTailPoint.x - 2 * mOneDpValue / scale, mTailPoint.y);
                mDropShadowPath.quadTo(mTailBottomBasePoint.x - 2 * mOneDpValue / scale,
                        mTailBottomBasePoint.y + mOneDpValue / scale, mImageAndTailBottomJoint.x -
                                2 * mOneDpValue /
                                scale, mImageAndTailBottomJoint.y + 2 * mOneDpValue / scale);
                mDropShadowPath.lineTo(mImageAndTailUpperJoint.x - 2 * mOneDpValue / scale,
                        mImageAndTailUpperJoint.y - mOneDpValue / scale);
                mDropShadowPath.quadTo(mTailUpperBasePoint.x - 2 * mOneDpValue / scale,
                        mTailUpperBasePoint.y - 2 * mOneDpValue / scale,
                        mTailPoint.x - 2 * mOneDpValue / scale, mTailPoint.y - mOneDpValue / scale);
            } else {
                mDropShadowPath.moveTo(mTailPoint.x + 2 * mOneDpValue / scale, mTailPoint.y);
                mDropShadowPath.quadTo(mTailBottomBasePoint.x + 2 * mOneDpValue / scale,
                        mTailBottomBasePoint.y + mOneDpValue / scale, mImageAndTailBottomJoint.x +
                                2 * mOneDpValue /
                                scale, mImageAndTailBottomJoint.y + 2 * mOneDpValue / scale);
                mDropShadowPath.lineTo(mImageAndTailUpperJoint.x + 2 * mOneDpValue / scale,
                        mImageAndTailUpperJoint.y - mOneDpValue / scale);
                mDropShadowPath.quadTo(mTailUpperBasePoint.x + 2 * mOneDpValue / scale,
                        mTailUpperBasePoint.y - 2 * mOneDpValue / scale,
                        mTailPoint.x + 2 * mOneDpValue / scale, mTailPoint.y - mOneDpValue / scale);
            }
        }
    }

    /**
     * Rebuilds the bubble outline, and optionally the shadow, for a container and tail given in
     * unscaled pixels. The steps must run in this order. Points come first because the body rect
     * is taken from the tail joints. Both paths are then reset, since the tail calls and
     * addRoundRect only append. The shadow comes last because it overwrites mRadii, which is safe
     * only after the bubble rect has been added.
     */
    public void generateBubblePath(float containerWidth, float containerHeight, float scale, int radius, boolean isLeft, float tailPartWidth, float tailPartHeight, float tailPointHeight) {
        generatePoints(containerWidth, containerHeight, isLeft, tailPartWidth, tailPartHeight, tailPointHeight, scale);

        mBubblePath.reset();
        mDropShadowPath.reset();
        // Example: radius 20 at scale 2 gives round(10) = 10 and small corners of 10 / 4 = 2.5.
        float newRadius = Math.round(radius / scale);
        float newRadiusSmall = newRadius / sLargeCornerToSmallCornerRadiusRatio;
        if (isLeft) {
            // Left tail: the body runs from the tail joints to 4dp inside the right edge and
            // starts 4dp below the top. With width 200, height 100, tail width 20, one dp of 2px
            // and scale 1, that gives left 28, top 8, right 192 and bottom 92.
            mImageRectF.set(mImageAndTailBottomJoint.x, (4 * mOneDpValue) / scale, containerWidth / scale - (4 * mOneDpValue) / scale, mImageAndTailBottomJoint.y);
            mRadii[4] = newRadius;
            mRadii[5] = newRadius;
            switch (mMode) {
                case START:
                    mRadii[0] = newRadius;
                    mRadii[1] = newRadius;
                    mRadii[2] = newRadius;
                    mRadii[3] = newRadius;
                    mRadii[6] = newRadiusSmall;
                    mRadii[7] = newRadiusSmall;
                    break;
                case MIDDLE:
                    mRadii[0] = newRadiusSmall;
                    mRadii[1] = newRadiusSmall;
                    mRadii[2] = newRadius;
                    mRadii[3] = newRadius;
                    mRadii[6] = newRadiusSmall;
                    mRadii[7] = newRadiusSmall;
                    break;
                case SINGLE:
                    mRadii[0] = newRadius;
                    mRadii[1] = newRadius;
                    mRadii[2] = newRadius;
                    mRadii[3] = newRadius;
                    mRadii[6] = 0;
                    mRadii[7] = 0;
                    break;
                case END:
                default:
                    mRadii[0] = newRadiusSmall;
                    mRadii[1] = newRadiusSmall;
                    mRadii[2] = newRadius;
                    mRadii[3] = newRadius;
                    mRadii[6] = 0;
                    mRadii[7] = 0;
                    break;
            }
        } else {
            // Right tail: the body starts 4dp in from the left and top and ends at the tail
            // joints.
            mImageRectF.set((4 * mOneDpValue) / scale, (4 * mOneDpValue) / scale, mImageAndTailBottomJoint.x, mImageAndTailBottomJoint.y);
            mRadii[0] = newRadius;
            mRadii[1] = newRadius;
            switch (mMode) {
                case START:
                    mRadii[2] = newRadius;
                    mRadii[3] = newRadius;
                    mRadii[6] = newRadius;
                    mRadii[7] = newRadius;
                    mRadii[4] = newRadiusSmall;
                    mRadii[5] = newRadiusSmall;
                    break;
                case MIDDLE:
                    mRadii[2] = newRadiusSmall;
                    mRadii[3] = newRadiusSmall;
                    mRadii[6] = newRadius;
                    mRadii[7] = newRadius;
                    mRadii[4] = newRadiusSmall;
                    mRadii[5] = newRadiusSmall;
                    break;
                case SINGLE:
                    mRadii[2] = newRadius;
                    mRadii[3] = newRadius;
                    mRadii[6] = newRadius;
                    mRadii[7] = newRadius;
                    mRadii[4] = 0;
                    mRadii[5] = 0;
                    break;
                case END:
                default:
                    mRadii[2] = newRadiusSmall;
                    mRadii[3] = newRadiusSmall;
                    mRadii[6] = newRadius;
                    mRadii[7] = newRadius;
                    mRadii[4] = 0;
                    mRadii[5] = 0;
                    break;
            }
        }

        // The tail is a closed loop: from the tip it curves down to the lower joint, runs straight
        // up the body edge, and curves back to the tip. START and MIDDLE leave it out.
        if (mMode == Mode.SINGLE || mMode == Mode.END) {
            mBubblePath.moveTo(mTailPoint.x, mTailPoint.y);
            mBubblePath.quadTo(mTailBottomBasePoint.x, mTailBottomBasePoint.y, mImageAndTailBottomJoint.x, mImageAndTailBottomJoint.y);
            mBubblePath.lineTo(mImageAndTailUpperJoint.x, mImageAndTailUpperJoint.y);
            mBubblePath.quadTo(mTailUpperBasePoint.x, mTailUpperBasePoint.y, mTailPoint.x, mTailPoint.y);
        }

        mBubblePath.addRoundRect(mImageRectF, mRadii, Path.Direction.CW);

        if (mShowDropShadow)
            generateDropShadow(isLeft, radius, scale);
    }


    /**
     * Places the tail points, with heights measured up from the container bottom. With height 100,
     * tail part height 30, tip height 10, tail width 20, one dp of 2px and scale 1, a left tail
     * gets lower joint (28, 92), upper joint (28, 70), tip (8, 90), lower control (13, 92) and
     * upper control (28, 90). A right tail mirrors each x against the container width. New PointF
     * objects are allocated on every call.
     */
    private void generatePoints(float containerWidth, float containerHeight, boolean isLeft, float tailPartWidth, float tailPartHeight, float tailPointHeight, float scale) {
        if (isLeft) {
            mImageAndTailBottomJoint = new PointF(tailPartWidth / scale + 4 * mOneDpValue / scale, containerHeight / scale - 4 * mOneDpValue / scale);
            mImageAndTailUpperJoint = new PointF(tailPartWidth / scale + 4 * mOneDpValue / scale, (containerHeight - tailPartHeight) / scale);
            mTailPoint = new PointF(4 * mOneDpValue / scale, (containerHeight - tailPointHeight) / scale);

            mTailBottomBasePoint = new PointF(tailPartWidth / 4f / scale + 4 * mOneDpValue / scale, containerHeight / scale - 4 * mOneDpValue / scale);
            mTailUpperBasePoint = new PointF(tailPartWidth / scale + 4 * mOneDpValue / scale, (containerHeight - tailPointHeight) / scale);
        } else {
            mImageAndTailBottomJoint = new PointF((containerWidth - tailPartWidth) / scale - 4 * mOneDpValue / scale, containerHeight / scale - 4 * mOneDpValue / scale);
            mImageAndTailUpperJoint = new PointF((containerWidth - tailPartWidth) / scale - 4 * mOneDpValue / scale, (containerHeight - tailPartHeight) / scale);
            mTailPoint = new PointF((containerWidth) / scale - 4 * mOneDpValue / scale, (containerHeight - tailPointHeight) / scale);

            mTailBottomBasePoint = new PointF((containerWidth - tailPartWidth / 4f) / scale - 4 * mOneDpValue / scale, containerHeight / scale - 4 * mOneDpValue / scale);
            mTailUpperBasePoint = new PointF((containerWidth - tailPartWidth) / scale - 4 * mOneDpValue / scale, (containerHeight - tailPointHeight) / scale);
        }
    }

    /**
     * Makes a fresh Paint with a vertical gradient over the shadow rect: three colour stops at 0,
     * 0.4 and 1, clamped beyond the ends. An alpha of 63 out of 255 makes it roughly a quarter
     * opaque.
     */
    private void generateDropShadowPaint() {
        mDropShadowPaint = new Paint();

        int[] colors = new int[]{0xFFE6E6E6, 0xFFCCCCCC, 0xFF888888};
        float[] positions = new float[]{0f, 0.4f, 1f};
        mDropShadowShader = new LinearGradient(mDropShadowRectF.left, mDropShadowRectF.top,
                mDropShadowRectF.left, mDropShadowRectF.bottom, colors, positions,
                Shader.TileMode.CLAMP);
        mDropShadowPaint.setShader(mDropShadowShader);
        mDropShadowPaint.setAlpha(Float.valueOf(63.0F).intValue());
    }

    // Scales the bitmap so its shorter side equals mDrawableSize and crops the centered square
    private Bitmap generateBitmap(Bitmap bitmap){
        // The width check guards the ratio division; a null or zero-width bitmap yields null.
        // Example: a 400x200 bitmap with mDrawableSize 100 has ratio 0.5, scales to 200x100 and is
        // cropped from x = 50 to a 100x100 square. Relies on mDrawableSize having been set through
        // setDrawableSize.
        if (bitmap != null && bitmap.getWidth() > 0) {
            float ratio = bitmap.getHeight() / (float) bitmap.getWidth();
            // A square bitmap takes the else branch with a crop offset of zero.
            if (bitmap.getHeight() < bitmap.getWidth()) {
                Bitmap target = Bitmap.createScaledBitmap(bitmap, (int) (mDrawableSize / ratio),
                        mDrawableSize, false);
                bitmap = Bitmap.createBitmap(target, (target.getWidth() - target.getHeight()) / 2, 0, mDrawableSize, mDrawableSize);
            } else {
                Bitmap target = Bitmap.createScaledBitmap(bitmap, mDrawableSize,
                        (int) (mDrawableSize * ratio), false);
                bitmap = Bitmap.createBitmap(target, 0, (target.getHeight() - target.getWidth()) / 2, mDrawableSize, mDrawableSize);
            }
        } else {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Expects a non-null bitmap, since its size is read for the log before cropping. Each call
     * replaces mShapeDrawable. The oval shape, painted with a clamped shader of the cropped
     * square, shows the image as a circle mDrawableSize across in both directions.
     */
    public void generateDrawable(Bitmap bitmap ) {
        Log.d("zzzz", "generateDrawable:");
        mShapeDrawable = new ShapeDrawable(new OvalShape());

        Log.d("bubbleTestTest","generateDrawable called "
                + " height:" + bitmap.getHeight()
                + "//width:" + bitmap.getWidth()
                + "//mDrawableSize:" + mDrawableSize
                );

        Math.min(bitmap.getHeight(), bitmap.getWidth());
        mShapeDrawable.setIntrinsicHeight(mDrawableSize);
        mShapeDrawable.setIntrinsicWidth(mDrawableSize);

        Shader shader = new BitmapShader(generateBitmap(bitmap), Shader.TileMode
                .CLAMP, Shader.TileMode.CLAMP);
        mShapeDrawable.getPaint().setShader(shader);


    }

    /**
     * Null until a shadow has been generated.
     */
    public Paint getDropShadowPaint() {
        return mDropShadowPaint;
    }

    public void setMode(Mode mode) {
        this.mMode = mode;
    }

    /**
     * Null until generateDrawable has run.
     */
    public Drawable getBubbleTextDrawable() {
        return mShapeDrawable;
    }


}
