/*
 * An ImageView that hands its drawing, image changes and size changes to a GroupImageShader. It
 * forwards caption, count, mute and selection settings to that shader's GroupCircleHelper and
 * invalidates after each change. When the shader's onDraw returns false, the standard ImageView
 * drawing runs instead.
 */
package com.ixsatro.android.commonlibrary.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GroupCircleImageView extends ImageView {
  private GroupImageShader mCircleImageShader;

  public GroupCircleImageView(Context context) {
    super(context);
    setUp(context, null, 0);
  }

  public GroupCircleImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setUp(context, attrs, 0);
  }

  public GroupCircleImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setUp(context, attrs, defStyle);
  }

  private void setUp(Context context, AttributeSet attrs, int defStyle) {
    getCircleImageShader().init(context, attrs, defStyle);
  }

  /**
   * The field has no initializer, and the shader is created on first use. The ImageView
   * constructor can call the overridden image setters before this class's fields are set up, and a
   * shader created then is kept rather than overwritten.
   */
  private GroupImageShader getCircleImageShader() {
    if (mCircleImageShader == null) {
      mCircleImageShader = new GroupImageShader();
    }
    return mCircleImageShader;
  }

  public void setShimmedText(String text) {
    getCircleImageShader().getGroupCircleHelper().setShimmedText(text);
    // invalidate only schedules a redraw; the helper's geometry is rebuilt only when its
    // generatePoints runs.
    invalidate();
  }

  public void setCount(int count) {
    getCircleImageShader().getGroupCircleHelper().setCount(count);
    invalidate();
  }

  @Override
  public void setImageBitmap(Bitmap bm) {
    super.setImageBitmap(bm);
    // Passes the drawable the ImageView actually holds, read back with getDrawable, so all three
    // image setters report it the same way.
    getCircleImageShader().onImageDrawableReset(getDrawable());
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    getCircleImageShader().onImageDrawableReset(getDrawable());
  }

  @Override
  public void setImageResource(int resId) {
    super.setImageResource(resId);
    getCircleImageShader().onImageDrawableReset(getDrawable());
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    getCircleImageShader().onSizeChanged(w, h);
  }

  @Override
  public void onDraw(Canvas canvas) {
    // A false result means the shader did not draw, so the plain ImageView drawing is used.
    if (!getCircleImageShader().onDraw(canvas)) {
      super.onDraw(canvas);
    }
  }

  public void showShimmedText(boolean shouldShow) {
    getCircleImageShader().getGroupCircleHelper().showShimmedText(shouldShow);
    invalidate();
  }

  public void showMute(boolean showMute) {
    getCircleImageShader().getGroupCircleHelper().showMute(showMute);
    invalidate();
  }

  public void showSelected(boolean showSelected) {
    getCircleImageShader().getGroupCircleHelper().showSelected(showSelected);
    invalidate();
  }
}
