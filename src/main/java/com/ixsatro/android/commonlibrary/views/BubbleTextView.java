/*
 * Draws a TextView as a chat bubble through a BubbleTextShader, which the superclass obtains from
 * getTextViewHelper. The public setters change shader state and then invalidate so the view
 * redraws. An optional bitmap becomes a left or right compound drawable through setBitmap,
 * generateDrawable and finishGeneratingDrawable.
 */
package com.ixsatro.android.commonlibrary.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

public class BubbleTextView extends ShaderTextView{
	private BubbleTextShader mShader;

	public BubbleTextView(Context context) {
		super(context);
	}

	public BubbleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BubbleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected ShaderHelper getTextViewHelper() {
		// The shader is created on first request and reused afterwards; each setter below
		// dereferences mShader, so this must have run first.
		if(mShader == null) {
			mShader = new BubbleTextShader();
		}
		
		return mShader;
	}
	
	public void setMode(boolean isMyMessage, BubbleHelper.Mode mode, int color, int textColor) {
		mShader.bubbleHelper.setMode(mode);
		setTextColor(textColor);
		mShader.updateBorderColor(color);
		invalidate();
	}

	public void setBubbleColor(int color) {
		mShader.updateBorderColor(color);
		invalidate();
	}
	
	public void setBubbleEffect(boolean showEffect) {
		if(!showEffect) {
			// Passing null instead of arrowPosition drops the arrow-side padding when the effect
			// is off.
			setLeftAndRightPadding(null);
		} else {
			setLeftAndRightPadding(arrowPosition);
		}
		
		mShader.showShadow = showEffect;
		mShader.showBubbleEffect = showEffect;
		invalidate();
	}
	
	public void setLeftBitmap(Bitmap bitmap) {
		setBitmap(bitmap, true);
	}
	
	public void setRightBitmap(Bitmap bitmap) {
		setBitmap(bitmap, false);
	}
	
	private void setBitmap(Bitmap bitmap, boolean isLeft) {
		// If images are hidden, the bitmap is neither stored nor turned into a drawable.
		if (mShader.mShowDrawableImage) {
			mShader.mBubbleTextBitmap = bitmap;
			// isLeft records which side finishGeneratingDrawable places the drawable on.
			this.isLeft = isLeft;
			mShader.generateDrawable();
			finishGeneratingDrawable();
		}
	}
	
	public void setRadius(int radius) {
		mShader.radius = radius;
		invalidate();
	}
	
	public void hideBitmap() {
		// This only affects later setLeftBitmap and setRightBitmap calls; a drawable that is
		// already set stays in place.
		mShader.mShowDrawableImage = false;
	}
	
	public void showBitmap() {
		mShader.mShowDrawableImage = true;
	}
	
	@Override
	public void finishGeneratingDrawable() {
		// Intrinsic bounds size the drawable by its own width and height, and the other three
		// slots are cleared.
		if (isLeft) {
            setCompoundDrawablesWithIntrinsicBounds(mShader.bubbleHelper.getBubbleTextDrawable(), null, null, null);
		} else {
	        setCompoundDrawablesWithIntrinsicBounds(null,null,mShader.bubbleHelper.getBubbleTextDrawable(),null);
		}
	}
}
