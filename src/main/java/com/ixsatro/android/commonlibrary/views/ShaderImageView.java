/*
 * Connects an ImageView to the ShaderHelper a subclass returns: each constructor runs the helper's
 * init with the XML attributes, each setImage call hands over the new drawable so the shader is
 * rebuilt, size changes reach the helper, and onDraw lets the helper draw, using ImageView's own
 * drawing when the helper cannot.
 */
package com.ixsatro.android.commonlibrary.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its image through the shape of a {@link ShaderHelper}.
 */
public abstract class ShaderImageView extends ImageView {

    public ShaderImageView(Context context) {
        super(context);
        setup(context, null, 0);
    }

    public ShaderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs, 0);
    }

    public ShaderImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context, attrs, defStyle);
    }

    private void setup(Context context, AttributeSet attrs, int defStyle) {
        // Runs during construction, before a subclass's field initialisers, so getImageViewHelper
        // must not depend on them.
        getImageViewHelper().init(context, attrs, defStyle);
    }

    protected abstract ShaderHelper getImageViewHelper();

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // Passes getDrawable() rather than bm, so the helper gets the drawable ImageView actually
        // holds.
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

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        getImageViewHelper().onSizeChanged(w, h);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!getImageViewHelper().onDraw(canvas)) {
            super.onDraw(canvas);
        }
    }
}
