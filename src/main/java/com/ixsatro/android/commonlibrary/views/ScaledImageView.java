/*
 * An ImageView that hands its drawing to a ScaledImageShader helper. Each image setter passes the
 * new drawable to the helper, and onLayout passes the laid-out size. onDraw lets the helper draw
 * and falls back to normal ImageView drawing when the helper's onDraw returns false.
 */
package com.ixsatro.android.commonlibrary.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScaledImageView extends ImageView {

    private ScaledImageShader shader;

    public ScaledImageView(Context context) {
        super(context);
        setup(context, null, 0);
    }

    public ScaledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs, 0);
    }

    public ScaledImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context, attrs, defStyle);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // getDrawable is passed instead of bm because the super call has already wrapped the
        // bitmap in a drawable.
        getImageViewHelper().onImageDrawableReset(getDrawable());
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        getImageViewHelper().onImageDrawableReset(getDrawable());
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        getImageViewHelper().onImageDrawableReset(getDrawable());
    }

    /**
     * Created on first use so the overridden setters work even if they are called before setup,
     * such as from the ImageView constructor. The field has no initializer, so an instance made
     * that early is kept after super returns.
     */
    protected ShaderHelper getImageViewHelper() {
        if (shader == null) {
            shader = new ScaledImageShader();
        }
        return shader;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Gives the helper width and height rather than positions.
        getImageViewHelper().onSizeChanged(right - left, bottom - top);
    }

    public void onDraw(Canvas canvas) {
        if (!getImageViewHelper().onDraw(canvas)) {
            super.onDraw(canvas);
        }
    }

    private void setup(Context context, AttributeSet attrs, int defStyle) {
        getImageViewHelper().init(context, attrs, defStyle);
    }
}
