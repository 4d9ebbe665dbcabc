/*
 * Computes and caches the geometry and paints for drawing a circular group image with up to four
 * overlays: a caption over a darkened area, a small bottom-left badge holding a drawable, a
 * top-right count badge that is either a circle or a rounded rectangle, and a centred selection
 * drawable. Callers first set the drawables, flags, count, text sizes and typeface. They then call
 * generatePoints with the container size, the image scale and one dp in pixels, and read the
 * results back through the getters. Most positions are divided by the image scale, so they lie in
 * unscaled image space. The selection point and the left badge stay in container pixels.
 */
package com.ixsatro.android.commonlibrary.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class GroupCircleHelper {
  /**
   * Shape of the count badge, chosen from the count in initRightPaintsBasedOnCount: a circle below
   * 10, and a rounded rectangle from 10 to 99 and for anything above.
   */
  public static enum Mode {
    CIRCLE,
    DOUBLE_DIGITS,
    TRIPLE_DIGITS
  }

  private Paint mTextPaint;
  private PointF mTextCenter;
  private Paint mShimBackgroundPaint;
  private RectF mShimRectF;
  private Point mShimmedTextCenter;
  private PointF mImageCenter;
  private PointF mLeftCircleCenter;
  private Paint mLeftCirclePaint;
  private int mOneDpValue;
  private float mMainCircleImageRadius;
  private float mMainCircleScale;
  private float mSubCircleScale;
  private Matrix mMatrix;
  /**
   * Stays -1 until initLeftCircle computes it.
   */
  private float mSubCircleImageRadius = -1;
  private String mShimmedText;
  private Drawable mLeftBottomDrawable;
  private PointF mRightCircleCenter;
  /**
   * Stays -1 until initRightCircle computes it.
   */
  private float mRightCircleRadius = -1;
  private Paint mRightCircleCountPaint;
  private Paint mRightCirclePaint;
  private Paint mRightCountTextPaint;
  private RectF mRightRectangularRectF;
  private Path mRightRectangularPath;
  private RectF mRightRectangularCountRectF;
  private Path mRightRectangularCountPath;
  private boolean mShowShimmedText = false;
  private boolean mShowCounts = false;
  private boolean mShowMute = false;
  private boolean mShowSelected = false;
  private Mode mMode = Mode.CIRCLE;
  /**
   * Corner radius in dp for the rounded count badge; initRadii divides it by the image scale.
   */
  private final int mRadius = 28;
  private final int mBorderWidth = 2;
  /**
   * Eight values, an x and a y radius for each of the four corners, in the layout
   * Path.addRoundRect expects.
   */
  private float[] mRadii = new float[8];
  private PointF mCountCenter;
  private int mCount;
  private boolean mTextSizeStatic = false;
  private Typeface mTypeface;
  private int mShimTextSize = -1;
  private int mCountTextSize = -1;

  private String mTripleDigitsCount;
  /**
   * Container size in pixels from the last generatePoints call; generateSelectedPointF centres the
   * selection bitmap within it.
   */
  public float mContainerWidth;

  private PointF mSelectedPointF;

  public float mContainerHeight;

  private Drawable mSelectedDrawable;

  public void setShimmedText(String shimmedText) {
    mShimmedText = shimmedText;
  }

  public void setLeftBottomDrawable(Drawable leftBottomDrawable) {
    mLeftBottomDrawable = leftBottomDrawable;
  }

  public void setSelectedDrawable(Drawable selectedDrawable) {
    mSelectedDrawable = selectedDrawable;
  }

  /**
   * Finds the left baseline origin that centres the count string on the right badge. With ascent
   * -10 and descent 3, the box height is 13 and the leading is 3, so the baseline sits 3.5 below
   * the centre and the glyphs span from 6.5 above it to 6.5 below it. mRightCountTextPaint and
   * mRightCircleCenter must be set first, and counts above 99 need a string from
   * setTripleDigitsCount.
   */
  private void generateCountTextCenter() {
    mCountCenter = new PointF();
    String count = getCount();
    float textWidth = mRightCountTextPaint.measureText(count, 0, count.length());
    float textBoundsHeight = mRightCountTextPaint.descent() - mRightCountTextPaint.ascent();
    float leading = Math.min(mRightCountTextPaint.descent(), -mRightCountTextPaint.ascent());
    float textX = mRightCircleCenter.x - textWidth / 2;
    float textY = mRightCircleCenter.y + textBoundsHeight / 2 - leading;
    mCountCenter.set(textX, textY);
  }

  private void initLeftCircle(float containerWidth) {
    // The radius is the horizontal gap between the container edge and the main circle's 45-degree
    // point, w/2·(1-1/√2), minus 5 dp; with w 100 and one dp of 1 that is 14.64 - 5 = 9.64.
    mSubCircleImageRadius = (float)((containerWidth * (1 - 1 / Math.sqrt(2)) - 10 * mOneDpValue) / 2);
    // Must come after the radius is assigned, because the matrix scale is derived from it.
    generateMatrix();

    // x puts the badge 5 dp in from the left edge, and y is the main circle's lower 45-degree
    // point, (1+1/√2)·w/2, which is 85.36 for w 100; neither is divided by the image scale.
    mLeftCircleCenter = new PointF(mSubCircleImageRadius + 5 * mOneDpValue, (float)((1 + 1 / Math.sqrt(2)) * containerWidth / 2));

    mLeftCirclePaint = new Paint();
    mLeftCirclePaint.setAntiAlias(true);
    mLeftCirclePaint.setColor(Color.WHITE);
    mLeftCirclePaint.setStyle(Paint.Style.FILL);
    
  }

  private void initRightCircle(float containerWidth) {
    // Uses the same corner-gap sizing as the left badge but with a 3 dp margin, converted to image
    // space. With w 100, one dp 1 and scale 1, the radius is 14.64 - 3 = 11.64 and the centre is
    // (85.36, 14.64), so the badge sits 3 dp below the top.
    mRightCircleRadius = (float)((containerWidth * (1 - 1 / Math.sqrt(2)) - 6 * mOneDpValue) / 2) / mMainCircleScale;
    mRightCircleCenter = new PointF((float)((1 + 1 / Math.sqrt(2)) * containerWidth / 2) / mMainCircleScale, mRightCircleRadius + mOneDpValue * 3 / mMainCircleScale);

    // Only the two multi-digit modes build the rounded-rectangle paths; in CIRCLE mode the path
    // fields keep whatever they held before.
    switch (mMode) {
      case DOUBLE_DIGITS:
        generateRectangularPaths();
        break;
      case TRIPLE_DIGITS:
        generateRectangularPaths();
      default:
        break;
    }
  }

  /**
   * The count rectangle is the badge's bounding square widened by 2 dp on the left and right. The
   * border rectangle grows it by another 2 dp on every side, so the border path shows as a 2 dp
   * ring around the count path, all in image space.
   */
  private void generateRectangularPaths() {
    initRadii();

    float borderWidth = mOneDpValue * 2 / mMainCircleScale;
    //right rectangle holding the count
    mRightRectangularCountRectF = new RectF(mRightCircleCenter.x - mRightCircleRadius - 2 * mOneDpValue / mMainCircleScale,
                                       mRightCircleCenter.y - mRightCircleRadius,
                                       mRightCircleCenter.x + mRightCircleRadius + 2 * mOneDpValue / mMainCircleScale,
                                       mRightCircleCenter.y + mRightCircleRadius);
    mRightRectangularCountPath = new Path();
    mRightRectangularCountPath.addRoundRect(mRightRectangularCountRectF, mRadii, Path.Direction.CW);

    //for border paint
    mRightRectangularRectF = new RectF(mRightRectangularCountRectF.left - borderWidth, mRightRectangularCountRectF.top - borderWidth, mRightRectangularCountRectF.right + borderWidth,
           mRightRectangularCountRectF.bottom + borderWidth);
    mRightRectangularPath = new Path();
    mRightRectangularPath.addRoundRect(mRightRectangularRectF, mRadii, Path.Direction.CW);
  }

  private void initRadii() {
    for (int i = 0; i < mRadii.length; i++) {
      mRadii[i] = mOneDpValue * mRadius / mMainCircleScale;
    }
  }

  private void generateMatrix() {
    mMatrix = new Matrix();

    // Scales the badge bitmap so its width matches the badge diameter. getBitmap renders a new
    // bitmap here, and it is non-null only because generatePoints calls initLeftCircle only when a
    // drawable is set.
    mSubCircleScale = 2 * mSubCircleImageRadius / getBitmap().getWidth();
    mMatrix.setScale(mSubCircleScale, mSubCircleScale);
  }

  /**
   * Renders the bottom-left drawable into a new ARGB_8888 bitmap at its intrinsic size, or at 1×1
   * when either intrinsic dimension is not positive. Returns null when no drawable is set, and
   * allocates a new bitmap on every call.
   */
  public Bitmap getBitmap() {
    Bitmap result = null;

    if (mLeftBottomDrawable != null) {
      if (mLeftBottomDrawable.getIntrinsicWidth() > 0 && mLeftBottomDrawable.getIntrinsicHeight() > 0) {
        result = Bitmap.createBitmap(mLeftBottomDrawable.getIntrinsicWidth(), mLeftBottomDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
      } else {
        result = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
      }

      Canvas canvas = new Canvas(result);
      // Bounds matching the bitmap make the drawable fill it rather than draw at whatever bounds
      // it had before.
      mLeftBottomDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
      mLeftBottomDrawable.draw(canvas);
    }
    return result;
  }

  /**
   * Same rendering as getBitmap, for the selection drawable.
   */
  public Bitmap getSelectedBitmap() {
    Bitmap result = null;

    if (mSelectedDrawable != null) {
      if (mSelectedDrawable.getIntrinsicWidth() > 0 && mSelectedDrawable.getIntrinsicHeight() > 0) {
        result = Bitmap.createBitmap(mSelectedDrawable.getIntrinsicWidth(), mSelectedDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
      } else {
        result = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
      }

      Canvas canvas = new Canvas(result);
      mSelectedDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
      mSelectedDrawable.draw(canvas);
    }
    return result;
  }

  public Paint getLeftCirclePaint() {
    return mLeftCirclePaint;
  }

  public float getSubCircleRadius() {
    return mSubCircleImageRadius;
  }

  /**
   * Sets the badge mode and the badge paints; the last branch is reached for every count above 99.
   * The right fill paint is the very same object as the left badge paint when that exists, so a
   * change to one shows in the other; otherwise it is a new white fill.
   */
  private void initRightPaintsBasedOnCount(int count) {
    if (count < 10) {
      // one single digit
      mMode = Mode.CIRCLE;
    } else if (count <= 99) {
      // two digits
      mMode = Mode.DOUBLE_DIGITS;
    } else if (count > 99) {
      // three or more digits
      mMode = Mode.TRIPLE_DIGITS;
    }

    mRightCircleCountPaint = new Paint();
    mRightCircleCountPaint.setAntiAlias(true);
    mRightCircleCountPaint.setColor(Color.parseColor("#FF8D17B2"));
    mRightCircleCountPaint.setStyle(Paint.Style.FILL);

    if (mLeftCirclePaint != null) {
      mRightCirclePaint = mLeftCirclePaint;
    } else {
      mRightCirclePaint = new Paint();
      mRightCirclePaint.setAntiAlias(true);
      mRightCirclePaint.setColor(Color.WHITE);
      mRightCirclePaint.setStyle(Paint.Style.FILL);
    }
  }

  /**
   * A zero or negative count hides the badge and leaves the mode and paints from the last positive
   * count. The badge geometry is built only on the next generatePoints.
   */
  public void setCount(int count) {
    mCount = count;

    if (count <= 0) {
      mShowCounts = false;
    } else {
      mShowCounts = true;
      initRightPaintsBasedOnCount(count);
    }
  }

  private void generateSelectedPointF() {
    Log.d("groupChatReady", "generateSelectedPointF() called");

    mSelectedPointF = new PointF();

    // Top-left corner that centres the selection bitmap in the container, in container pixels; a
    // 40×30 bitmap in a 100×100 container lands at (30, 35). getSelectedBitmap renders a new
    // bitmap on each of its two calls.
    mSelectedPointF.set((mContainerWidth - getSelectedBitmap().getWidth()) / 2,
        (mContainerHeight - getSelectedBitmap().getHeight()) / 2);
  }

  public PointF getSelectedPointF() {
    return mSelectedPointF;
  }

  /**
   * Builds all geometry from the current flags and setters, so those must be set first, and later
   * changes take effect only when this runs again. imageScale converts container pixels into image
   * space and oneDP is one dp in pixels; the main radius uses only the width.
   */
  public void generatePoints(float containerWidth, float containerHeight, float imageScale, int oneDP) {
    mImageCenter = new PointF(containerWidth / 2 / imageScale, containerHeight / 2 / imageScale);
    mMainCircleImageRadius = containerWidth / 2 / imageScale;

    mOneDpValue = oneDP;
    mMainCircleScale = imageScale;

    mContainerWidth = containerWidth;
    mContainerHeight = containerHeight;

    Log.d("groupChatReady", "mSelectedDrawable != null:" + (mSelectedDrawable != null) + " mShowSelected:" + mShowSelected);

    // Runs whenever a selection drawable exists, whatever the showSelected flag says.
    if (mSelectedDrawable != null) {
      generateSelectedPointF();
    }

    // Needs both the drawable and the mute flag, because generateMatrix reads the drawable's
    // bitmap.
    if (mLeftBottomDrawable != null && mShowMute) {
      initLeftCircle(containerWidth);
    }

    // Needs non-null text from setShimmedText, because generateShimmedText measures it.
    if (mShowShimmedText) {
      generateShimmedText();
    }

    // initRightCircle must run first, because the count text size and position read the badge
    // radius and centre it sets.
    if (mShowCounts) {
      initRightCircle(containerWidth);
      generateCountText();
    }
  }

  private void generateCountText() {
    Log.d("zzzz", "generateCountText()  + mMainCircleScale:" + mMainCircleScale);

    mRightCountTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mRightCountTextPaint.setColor(Color.WHITE);
    mRightCountTextPaint.setTextAlign(Paint.Align.LEFT);

    // Static sizes are in pixels and are divided by the scale into image space; otherwise the text
    // is as tall as the badge radius.
    if (mTextSizeStatic) {
      mRightCountTextPaint.setTextSize(mCountTextSize / mMainCircleScale);
    } else {
      mRightCountTextPaint.setTextSize(getRightCircleRadius());
    }

    generateCountTextCenter();
  }

  private void generateShimmedText() {
    mTextPaint = new Paint();
    mTextPaint.setColor(Color.WHITE);
    mTextPaint.setTextAlign(Paint.Align.LEFT);
    if (mTextSizeStatic) {
      mTextPaint.setTextSize(mShimTextSize / mMainCircleScale);
    } else {
      // The dynamic caption size is a quarter of the main radius.
      mTextPaint.setTextSize(mMainCircleImageRadius / 4);
    }

    mTextPaint.setTypeface(mTypeface);

    float textWidth = mTextPaint.measureText(mShimmedText, 0, mShimmedText.length());
    float textBoundsHeight = mTextPaint.descent() - mTextPaint.ascent();
    float leading = Math.min(mTextPaint.descent(), -mTextPaint.ascent());
    float textX = mImageCenter.x - textWidth / 2;
    // Centres the caption horizontally and at 7/8 of the unscaled height, since 7/4 of the centre
    // y is 7h/8. The baseline offset uses the same centring as generateCountTextCenter.
    float textY = mImageCenter.y * 7 / 4 + textBoundsHeight / 2 - leading;

    mTextCenter = new PointF(textX, textY);

    mShimBackgroundPaint = new Paint();
    mShimBackgroundPaint.setAntiAlias(true);
    // Partly transparent black that darkens the image under the caption.
    mShimBackgroundPaint.setColor(Color.parseColor("#32000000"));
    mShimBackgroundPaint.setStyle(Paint.Style.FILL);

    // The darkened area covers the whole image, twice the centre in each direction.
    mShimRectF = new RectF(0, 0, 2 * mImageCenter.x, 2 * mImageCenter.y);
  }

  public Paint getShimBackgroundPaint() {
    return mShimBackgroundPaint;
  }

  public void showShimmedText(boolean shouldShow) {
    mShowShimmedText = shouldShow;
  }

  public Paint getShimmedTextPaint() {
    return mTextPaint;
  }

  public RectF getShimRectF() {
    return mShimRectF;
  }

  public boolean shouldShowShimmedText() {
    return mShowShimmedText;
  }

  public PointF getTextCenter() {
    return mTextCenter;
  }

  public PointF getImageCenter() {
    return mImageCenter;
  }

  public PointF getLeftCircleCenter() {
    return mLeftCircleCenter;
  }

  public float getMainCircleScale() {
    return mMainCircleScale;
  }

  public float getMainCircleImageRadius() {
    return mMainCircleImageRadius;
  }

  public Matrix getMatrix() {
    return mMatrix;
  }

  public float getSubCircleScale() {
    return mSubCircleScale;
  }

  public boolean shouldShowCounts() {
    return mShowCounts;
  }

  public PointF getRightCircleCenter() {
    return mRightCircleCenter;
  }

  public Path getRightRectangularPath() {
    return mRightRectangularPath;
  }

  public Path getRightRectangularCountPath() {
    return mRightRectangularCountPath;
  }

  public String getCount() {
    // Above 99 the displayed string comes from setTripleDigitsCount rather than the number, and it
    // is null if that was never called.
    return (mMode == Mode.TRIPLE_DIGITS) ? mTripleDigitsCount : Integer.toString(mCount);
  }

  public Paint getRightCountTextPaint() {
    return mRightCountTextPaint;
  }

  public float getRightCircleRadius() {
    return mRightCircleRadius;
  }

  public Paint getRightCircleCountPaint() {
    return mRightCircleCountPaint;
  }

  public PointF getCountCenter() {
    return mCountCenter;
  }

  public Mode getMode() {
    return mMode;
  }

  public Paint getRightCirclePaint() {
    return mRightCirclePaint;
  }

  public float getRightCirclePaintRadius() {
    // Radius of the inner fill in image space, leaving a 2 dp ring of the badge visible around it.
    return mRightCircleRadius - mOneDpValue * 2 / mMainCircleScale;
  }

  public void setTripleDigitsCount(String tripleDigitsCount) {
    mTripleDigitsCount = tripleDigitsCount;
  }

  public boolean shouldShowMute() {
    return mShowMute;
  }

  public void showMute(boolean showMute) {
    if (showMute) {
      mShowMute = true;
    } else {
      mShowMute = false;
    }
  }

  public void showSelected(boolean showSelected) {
    Log.d("groupChatReady", "showSelected() called" + showSelected);

    if (showSelected) {
      mShowSelected = true;
    } else {
      mShowSelected = false;
    }
  }

  /**
   * Returns a new fill paint on every call.
   */
  public Paint getSelectedPaint() {
    Paint paint = new Paint();
    paint.setStyle(Paint.Style.FILL);
    paint.setAntiAlias(true);
    paint.setColor(Color.parseColor("#32000000"));

    return paint;
  }

  public boolean shouldShowSelected() {
    return mShowSelected;
  }

  public String getShimmedText() {
    return mShimmedText;
  }

  public void setTypeface(Typeface typeface) {
    mTypeface = typeface;
  }

  public void setTextSizeStatic(boolean isStatic) {
    mTextSizeStatic = isStatic;
  }

  public void setCountTextSize(int textSize) {
    mCountTextSize = textSize;
  }

  public void setShimTextSize(int textSize) {
    mShimTextSize = textSize;
  }
}
