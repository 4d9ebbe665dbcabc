/*
 * Draws the bubble image blurred when mBlur is set, and normally otherwise. The flag comes from
 * the first BlurrableImageView styled attribute in the two-argument constructor, and from setBlur,
 * which invalidates so onDraw runs again. onDraw blurs only when the drawable is not a
 * TransitionDrawable and yields a bitmap. In every other case it defers to BubbleImageView.
 */
package com.pelvonix.android.jottmessenger.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.util.GroupImageUtil;
import com.ixsatro.android.commonlibrary.views.BubbleImageView;

import org.droidparts.util.L;

public class BlurrableBubbleImageView extends BubbleImageView {

    public boolean mBlur;

    public BlurrableBubbleImageView(Context context) {
        super(context);
    }

    public BlurrableBubbleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BlurrableImageView, 0, 0);
        // Index 0 is the first attribute of the BlurrableImageView styleable, and the flag is
        // false when that attribute is not set. The other constructors leave mBlur false.
        mBlur = array.getBoolean(0, false);
    }

    public BlurrableBubbleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDraw(Canvas canvas) {

        if (getDrawable() != null && mBlur && !(getDrawable() instanceof TransitionDrawable)) {
            Bitmap bitmap;
            if (getDrawable() instanceof GlideBitmapDrawable) {
                bitmap = ((GlideBitmapDrawable) getDrawable()).getBitmap();
            } else if (getDrawable() instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
            } else {
                bitmap = null;
            }

            if (bitmap == null) {
                L.i("Can not find the bitmap");
                super.onDraw(canvas);
                return;
            }

            // Bounds follow the bitmap's own pixel size minus padding, not the view size: a
            // 200x100 bitmap with 10px padding is drawn into (10,10)-(190,90).
            RectF bounds = new RectF();
            bounds.top = getPaddingTop();
            bounds.bottom = bitmap.getHeight() - getPaddingBottom();
            bounds.left = getPaddingLeft();
            bounds.right = bitmap.getWidth() - getPaddingRight();
            Bitmap blurredBitmap = GroupImageUtil.fastblur(bitmap, 50);
            // The parent's onDraw is skipped in this branch, so only the blurred bitmap is drawn.
            canvas.drawBitmap(blurredBitmap, null, bounds, null);
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    public void setBlur(boolean blur) {
        mBlur = blur;
        invalidate();
        requestLayout();
    }
}
