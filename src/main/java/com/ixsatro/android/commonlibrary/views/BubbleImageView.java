/*
 * Hosts a single BubbleImageShader inside ShaderImageView and forwards mode, blur, bubble-effect
 * and placeholder settings to it. After mode, bubble-effect and placeholder changes it invalidates
 * the view so the bubble is redrawn.
 */
package com.ixsatro.android.commonlibrary.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An ImageView that clips its image to a speech-bubble shape.
 */
public class BubbleImageView extends ShaderImageView {

    private BubbleImageShader shader;

    public BubbleImageView(Context context) {
        super(context);
    }

    public BubbleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BubbleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected ShaderHelper getImageViewHelper() {
        // Created once and reused, so every call returns the same shader; the field stays null
        // until this first runs.
        if (this.shader == null) {
            this.shader = new BubbleImageShader();
        }
        return this.shader;
    }

    public void setMode(BubbleHelper.Mode mode) {
        if (shader != null) {
            shader.setMode(mode);
        }
        // Redraws even when the shader is absent; the new corner layout only reaches the paths
        // when the shader's calculate runs again.
        invalidate();
    }

    public void setBlur(boolean blur) {
        if (shader != null) {
            shader.setBlur(blur);
        }
    }

    public void setBubbleEffect(boolean showBubbleEffect) {
        // Needs the shader to exist, and invalidates only when the value actually changes.
        if (this.shader.showBubbleEffect != showBubbleEffect) {
            this.shader.showBubbleEffect = showBubbleEffect;
            invalidate();
        }
    }

    public void showPlaceHolder(boolean show) {
        if (shader != null && this.shader.showPlaceHolder != show) {
            this.shader.showPlaceHolder = show;
            invalidate();
        }

    }

    /**
     * Both of these getters need the shader to have been created.
     */
    public int getImageWidthToTailPartRatio() {
        return shader.getmBubbleHelper().getsImageWidthToTailPartWidthRatio();
    }

    public int getOneDpValue() {
        return shader.getmBubbleHelper().getmOneDpValue();
    }

    /**
     * Runs the shader's no-argument init again, then redraws.
     */
    public void init() {
        this.getImageViewHelper().init();
        invalidate();
    }
}
