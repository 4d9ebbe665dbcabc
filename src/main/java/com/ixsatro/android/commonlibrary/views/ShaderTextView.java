/*
 * An abstract TextView whose bubble background is drawn by a helper that each subclass supplies
 * through getTextViewHelper. Each constructor runs setup, which initializes the helper, copies its
 * arrow position and sets padding that leaves room for the arrow. The constructor then loads a
 * font asset, caching typefaces by asset path in a shared map on JLApplication. onLayout passes
 * the bounds to the helper, and onDraw paints the bubble before the text.
 */
package com.ixsatro.android.commonlibrary.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ixsatro.android.commonlibrary.R;
import com.ixsatro.android.commonlibrary.base.JLApplication;

public abstract class ShaderTextView extends TextView implements BubbleHelper.CircleImageListener {

    public ShaderHelper.ArrowPosition arrowPosition;

    public boolean isLeft = false;

    public ShaderTextView(Context context) {
        super(context);
        setup(context, null, 0);
        setFont("fonts/ProximaNova-Regular.otf");
    }

    public ShaderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs, 0);
        setFont("fonts/ProximaNova-Regular.otf");
        // Reads from the ShaderImageView styleable; readAttributes can replace the default font
        // set just above and add underlining.
        TypedArray attr = context.obtainStyledAttributes(attrs, R.styleable.ShaderImageView);
        readAttributes(context, attr);
    }

    public ShaderTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context, attrs, defStyle);
        setFont("fonts/ProximaNova-Regular.otf");
    }

    public void setFont(String fontString) {
        try {
            // The cache is keyed by asset path, so a hit reuses the stored Typeface instead of
            // reading the asset again.
            if (JLApplication.mTypeFaces.get(fontString) == null) {
                Typeface tf = Typeface.createFromAsset(getResources().getAssets(), fontString);

                if (tf != null) {
                    JLApplication.mTypeFaces.put(fontString, tf);
                    setTypeface(tf);
                }
            } else {
                setTypeface(JLApplication.mTypeFaces.get(fontString));
            }

            // force a redraw and a relayout
            invalidate();
            requestLayout();
        } catch (RuntimeException e) {
            // Keep the current typeface if the font asset can't be loaded
        }
    }

    private void readAttributes(Context context, TypedArray attr) {
        // Loops only over attributes actually present in the XML, so absent ones keep the
        // constructor's defaults.
        int N = attr.getIndexCount();
        for (int i = 0; i < N; i++) {
            int attribute = attr.getIndex(i);
            if (attribute == R.styleable.ShaderImageView_mFont) {
                try {
                    if (JLApplication.mTypeFaces.get(attr.getString(attribute)) == null) {
                        Typeface tf = Typeface.createFromAsset(getResources().getAssets(), attr.getString(attribute));

                        if (tf != null) {
                            JLApplication.mTypeFaces.put(attr.getString(attribute), tf);
                            setTypeface(tf);
                        }
                    } else {
                        setTypeface(JLApplication.mTypeFaces.get(attr.getString(attribute)));
                    }
                } catch (RuntimeException e) {
                    // Keep the current typeface if the font asset can't be loaded
                }

            } else if (attribute == R.styleable.ShaderImageView_mUnderline) {
                boolean isUnderline = attr.getBoolean(attribute, false);

                // Only ever adds the underline flag; false leaves the existing paint flags
                // untouched.
                if (isUnderline) {
                    setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                }
            }
        }
    }

    /**
     * Runs inside the constructors, so a subclass's getTextViewHelper is called before that
     * subclass's own field initializers have run.
     */
    private void setup(Context context, AttributeSet attrs, int defStyle) {
        getTextViewHelper().init(context, attrs, defStyle);

        arrowPosition = getTextViewHelper().arrowPosition;

        setLeftAndRightPadding(getTextViewHelper().arrowPosition);

        // Only a BubbleTextShader has a bubbleHelper; registering this view makes
        // finishGeneratingDrawable its callback.
        if (getTextViewHelper() instanceof BubbleTextShader) {
            ((BubbleTextShader)getTextViewHelper()).bubbleHelper.setListener(this);
        }
    }

    /**
     * A null position gives equal padding on all sides. With an arrow, the arrow side gets
     * tailPadding minus one dp per drop-shadow layer, and the opposite side gets 1.5 times the
     * padding, rounded down. Any non-null position other than LEFT is laid out as right. Example:
     * padding 15, tailPadding 40, 4 layers and 1dp = 2px with LEFT give left 32, top 15, right 22,
     * bottom 15.
     */
    public void setLeftAndRightPadding(ShaderHelper.ArrowPosition arrowPosition) {
        if (arrowPosition == null) {
            // No arrow layout
            setPadding(getTextViewHelper().padding, getTextViewHelper().padding, getTextViewHelper().padding, getTextViewHelper().padding);
        } else if (arrowPosition == ShaderHelper.ArrowPosition.LEFT) {
            // Left arrow layout
            setPadding(getTextViewHelper().tailPadding - getTextViewHelper().dropShadowLayerCounts * getTextViewHelper().oneDpValue,
                    getTextViewHelper().padding, getTextViewHelper().padding * 3 / 2, getTextViewHelper().padding);
        } else {
            // Right arrow layout
            setPadding(getTextViewHelper().padding * 3 / 2, getTextViewHelper().padding, getTextViewHelper().tailPadding - getTextViewHelper().dropShadowLayerCounts * getTextViewHelper().oneDpValue,
                    getTextViewHelper().padding);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Passes the raw bounds rather than a width and height.
        getTextViewHelper().updateSize(left, top, right, bottom);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Drawn before super.onDraw so the text paints on top of the bubble.
        if (getTextViewHelper().showBubbleEffect) {

            getTextViewHelper().onDrawBubbleText(canvas);
        }

        super.onDraw(canvas);

    }

    /**
     * setup calls this several times and expects the same helper each time: it initializes one
     * result, reads arrow and padding values from later calls, and registers the listener on yet
     * another.
     */
    protected abstract ShaderHelper getTextViewHelper();

    @Override
    public void finishGeneratingDrawable() {

    }
}
