/*
 * Holds the shared drawing state for views that paint a bitmap through a shape: sizes read from
 * XML in init, two paints and two matrices. A subclass builds its shape in image units in
 * calculate, paints it in draw and clears it in reset. A new drawable or setBlur drops the shader;
 * onDraw then rebuilds it through createShader, whose calculateDrawableSizes picks a centre-crop
 * scale, sets matrix and shaderMatrix, and calls calculate. Views without an image use updateSize
 * or onDrawBubbleText, which calculate at scale 1 with no bitmap.
 */
package com.ixsatro.android.commonlibrary.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.ixsatro.android.commonlibrary.R;

/**
 * Draws a view's image (or, for text views and layouts, just a shape) through the shape a subclass calculates.
 * Paths are built in image space: {@link #matrix} scales them to the view, the image is centred by the shader.
 */
public abstract class ShaderHelper {

    public enum ArrowPosition {LEFT, RIGHT}

    /**
     * Set by onSizeChanged or updateSize; onDraw draws nothing until both are positive.
     */
    protected int viewWidth;
    protected int viewHeight;

    public int borderColor = 0x33000000;
    public int borderWidth = 0;
    public int radius;
    /**
     * Pixels in one dp for the display, rounded; the default sizes below are multiples of it.
     */
    public int oneDpValue;
    public int dropShadowLayerCounts = 2;
    public int padding;
    /**
     * A negative value means unset, and init then derives it from the tail width, padding and
     * shadow layers.
     */
    public int tailPadding;
    public float tailPartWidth;
    public float tailPartHeight;
    public float tailPointHeight;

    public ArrowPosition arrowPosition = ArrowPosition.LEFT;
    public boolean showShadow = false;
    public boolean showPlaceHolder = false;
    public boolean showBubbleEffect = true;
    public BubbleHelper bubbleHelper;

    public final Paint borderPaint = new Paint();
    public final Paint imagePaint = new Paint();
    public final Matrix matrix = new Matrix();
    /**
     * Offsets the bitmap inside image space so it is centred; it is set on the shader, not on the
     * canvas.
     */
    private final Matrix shaderMatrix = new Matrix();
    protected BitmapShader shader;
    protected Drawable drawable;
    private boolean blur = false;

    public abstract void draw(Canvas canvas, Paint imagePaint, Paint borderPaint);

    public abstract void reset();

    public abstract void calculate(int bitmapWidth, int bitmapHeight, float width, float height, float scale, float translateX, float translateY);

    public void init(Context context, AttributeSet attrs, int defStyle) {
        oneDpValue = ViewUtils.dpToPx(context.getResources().getDisplayMetrics(), 1);
        radius = 10 * oneDpValue;
        tailPartWidth = 8 * oneDpValue;
        tailPartHeight = 16 * oneDpValue;
        tailPointHeight = 4 * oneDpValue;
        padding = 8 * oneDpValue;
        // Reset to -1 so that only an explicit XML value skips the derived default below.
        tailPadding = -1;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShaderImageView, defStyle, 0);
            // The attribute's integer is used as an ArrowPosition ordinal, so it has to be 0 or 1.
            arrowPosition = ArrowPosition.values()[a.getInt(R.styleable.ShaderImageView_mArrowPosition, arrowPosition.ordinal())];
            showShadow = a.getBoolean(R.styleable.ShaderImageView_mShowShadow, showShadow);
            showPlaceHolder = a.getBoolean(R.styleable.ShaderImageView_mShowPlaceHolder, showPlaceHolder);
            borderColor = a.getColor(R.styleable.ShaderImageView_mBorderColor, borderColor);
            tailPartWidth = a.getDimension(R.styleable.ShaderImageView_mTailPartWidth, tailPartWidth);
            tailPartHeight = a.getDimension(R.styleable.ShaderImageView_mTailPartHeight, tailPartHeight);
            tailPointHeight = a.getDimension(R.styleable.ShaderImageView_mTailPointHeight, tailPointHeight);
            padding = a.getDimensionPixelSize(R.styleable.ShaderImageView_mPadding, padding);
            tailPadding = a.getDimensionPixelSize(R.styleable.ShaderImageView_mTailPadding, tailPadding);
            a.recycle();
        }
        if (tailPadding < 0) {
            // E.g. at density 2 with no XML values: 16 + 16 + (4 + 2) * 2 = 44 px.
            tailPadding = Math.round(tailPartWidth) + padding + (4 + dropShadowLayerCounts) * oneDpValue;
        }
        borderPaint.setColor(borderColor);
        init();
    }

    /** Sets the paints up again and drops the current image shader, so the shape is calculated anew on the next draw. */
    public void init() {
        borderPaint.setStyle(Paint.Style.FILL);
        borderPaint.setAntiAlias(true);
        imagePaint.setAntiAlias(true);
        shader = null;
        imagePaint.setShader(null);
    }

    public void setBlur(boolean blur) {
        this.blur = blur;
        // Blur is applied when the shader is built, so dropping the shader makes createShader run
        // again with the new flag.
        shader = null;
        imagePaint.setShader(null);
    }

    public boolean onDraw(Canvas canvas) {
        // Rebuilt on the first draw after a reset; with still no usable bitmap the shader stays
        // null and this is tried again on the next draw.
        if (shader == null) {
            createShader();
        }
        if (shader != null && viewWidth > 0 && viewHeight > 0) {
            draw(canvas, imagePaint, borderPaint);
            // true tells the view its own drawing is replaced; false lets it fall back to its
            // normal drawing.
            return true;
        }
        return false;
    }

    public void onSizeChanged(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        if (shader != null) {
            calculateDrawableSizes();
        }
    }

    /** For views without an image: the shape fills the view's bounds. */
    public void updateSize(int left, int top, int right, int bottom) {
        viewWidth = right - left;
        viewHeight = bottom - top;
        // No bitmap: the bounds become the shape's width and height at scale 1, so image units
        // equal view pixels.
        calculate(0, 0, viewWidth, viewHeight, 1f, 0, 0);
    }

    public void onDrawBubbleText(Canvas canvas) {
        // Recalculates on every call, so the shape follows the current viewWidth and viewHeight.
        calculate(0, 0, viewWidth, viewHeight, 1f, 0, 0);
        draw(canvas, imagePaint, borderPaint);
    }

    public final void onImageDrawableReset(Drawable drawable) {
        this.drawable = drawable;
        shader = null;
        imagePaint.setShader(null);
    }

    public Bitmap calculateDrawableSizes() {
        Bitmap bitmap = getBitmap();
        if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            // The area inside a border on every side; e.g. a 200 px view with borderWidth 4 gives
            // 192.
            float width = Math.round(viewWidth - 2f * borderWidth);
            float height = Math.round(viewHeight - 2f * borderWidth);

            float scale;
            float translateX = 0;
            float translateY = 0;
            // Compares the aspect ratios without dividing. E.g. a 400x200 bitmap in a 100x100
            // area: 400 * 100 > 100 * 200, so scale = 100 / 200 = 0.5 and translateX = round((100
            // / 0.5 - 400) / 2) = -100, cropping 100 image px on each side.
            if (bitmapWidth * height > width * bitmapHeight) {
                scale = height / bitmapHeight;
                translateX = Math.round((width / scale - bitmapWidth) / 2f);
            } else {
                scale = width / (float) bitmapWidth;
                translateY = Math.round((height / scale - bitmapHeight) / 2f);
            }

            matrix.setScale(scale, scale);
            // postTranslate applies after the scale, so the border offset stays in view pixels.
            matrix.postTranslate(borderWidth, borderWidth);
            shaderMatrix.setTranslate(translateX, translateY);
            // After a resize the existing shader gets the new offset in place instead of being
            // rebuilt.
            if (shader != null) {
                shader.setLocalMatrix(shaderMatrix);
            }

            calculate(bitmapWidth, bitmapHeight, width, height, scale, translateX, translateY);
            return bitmap;
        }

        // No usable bitmap: the subclass clears its shape, and the null return makes createShader
        // leave the shader unset.
        reset();
        return null;
    }

    protected void createShader() {
        Bitmap bitmap = calculateDrawableSizes();
        if (bitmap != null) {
            if (blur) {
                // Blurs by shrinking to 1/16 in each direction (at least 1 px) and scaling back up
                // with filtering; e.g. 800x600 passes through 50x37.
                Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / 16),
                        Math.max(1, bitmap.getHeight() / 16), true);
                bitmap = Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
            }
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(shaderMatrix);
            imagePaint.setShader(shader);
        }
    }

    protected Bitmap getBitmap() {
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Rect bounds = drawable.copyBounds();
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            drawable.draw(new Canvas(bitmap));
            // Puts back the bounds the drawable had, so the view's own use of the drawable is
            // unaffected.
            drawable.setBounds(bounds);
        }
        return bitmap;
    }
}
