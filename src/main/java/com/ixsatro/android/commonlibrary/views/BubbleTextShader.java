/*
 * Shapes a text view's background into a coloured speech bubble. The constructor creates the
 * BubbleHelper, and init passes it density and attribute values. calculate rebuilds the bubble
 * path for the given size and arrow side. draw paints the shadow and then fills the path with
 * borderPaint, so the bubble colour is the border colour. generateDrawable makes an optional side
 * image, but only while mShowDrawableImage is set.
 */
package com.ixsatro.android.commonlibrary.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.ixsatro.android.commonlibrary.R;

public class BubbleTextShader extends ShaderHelper{
	 /**
	  * This field hides the inherited radius; calculate and BubbleTextView.setRadius use this one.
	  */
	 public int radius = 0;
	 
	 public Bitmap mBubbleTextBitmap;
	 
	 public boolean mShowDrawableImage = false;

	 public BubbleTextShader() {
		 // The helper gets no Context here; its one-dp value is supplied later in init.
		 bubbleHelper = new BubbleHelper(dropShadowLayerCounts);
	 }
	
	@Override
	public void init(Context context, AttributeSet attrs, int defStyle) {
		super.init(context, attrs, defStyle);
		bubbleHelper.setOneDpValue(oneDpValue);
		borderWidth = 0;
		if(attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShaderImageView, defStyle, 0);
			
			radius = a.getDimensionPixelSize(R.styleable.ShaderImageView_mRadius, radius);
			showBubbleEffect = a.getBoolean(R.styleable.ShaderImageView_mShowBubbleEffect, true);
			// A drawable size of -1 is passed when the attribute is absent.
			bubbleHelper.setDrawableSize(a.getDimensionPixelSize(R.styleable.ShaderImageView_mDrawableSize, -1));
			
			a.recycle();
		}
	}
	
	@Override
	public void draw(Canvas canvas, Paint imagePaint, Paint borderPaint) {
		canvas.save();
		if (showShadow) {
			canvas.drawPath(bubbleHelper.getmDropShadowPath(), bubbleHelper.getDropShadowPaint());
		}
		// The bubble body is filled with borderPaint, which updateBorderColor recolours.
		canvas.drawPath(bubbleHelper.getmBubblePath(), borderPaint);
		canvas.restore();
	}
	
	@Override
	public void reset() {
	}
	
	public void updateBorderColor(int color) {
		borderPaint.setColor(color);
	}

	@Override
	public void calculate(int bitmapWidth, int bitmapHeight, float right, float bottom, float scale, float dx, float dy) {
		bubbleHelper.setShowDropShadow(showShadow);
		// Only LEFT and RIGHT build a path; for any other position the previous path is kept.
		switch (arrowPosition) {
			case LEFT:
				bubbleHelper.generateBubblePath(right, bottom, scale, radius, true, tailPartWidth, tailPartHeight, tailPointHeight);
				break;
			case RIGHT:
				bubbleHelper.generateBubblePath(right, bottom, scale, radius, false, tailPartWidth, tailPartHeight, tailPointHeight);
		}
	}
	
	public void generateDrawable() {
		// While images are hidden, no drawable is generated.
		if (mShowDrawableImage) {
			bubbleHelper.generateDrawable(mBubbleTextBitmap);
		}
	}
	
}
