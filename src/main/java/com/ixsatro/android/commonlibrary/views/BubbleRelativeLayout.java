/*
 * Lays out children like a RelativeLayout, but clips them to a speech-bubble path and can draw a
 * drop shadow under that path. Each constructor builds an inner ViewGroupShader and initialises it
 * from the XML attributes, which currently set only the corner radius. On every layout pass the
 * shader is re-initialised without arguments and given the new bounds. dispatchDraw draws the
 * shadow and clip paths that the shader's BubbleHelper currently holds.
 */
package com.ixsatro.android.commonlibrary.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.ixsatro.android.commonlibrary.R;

public class BubbleRelativeLayout extends RelativeLayout {
	private ViewGroupShader mShader;

	public BubbleRelativeLayout(Context context) {
		super(context);
		setup(context, null, 0);
	}

	public BubbleRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context, attrs, 0);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The superclass positions the children before the shader is reset and sized to the new
		// bounds, which are in parent coordinates.
		super.onLayout(changed, l, t, r, b);
	    mShader.init();
	    mShader.updateSize(l, t, r, b);
	}

	@Override
    public boolean shouldDelayChildPressedState() {
        // False lets children show their pressed state immediately rather than after the delay
        // used inside scrolling containers.
        return false; 
    }
	
	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		boolean result = super.onInterceptTouchEvent(ev);
		return result;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
	    // The shadow is painted before clipping so that it can extend past the bubble outline.
	    if (mShader.showShadow) {
	    	canvas.drawPath(mShader.mBubbleHelper.getmDropShadowPath(), mShader.mBubbleHelper.getDropShadowPaint());
	    }
	    // Children are drawn only inside the bubble shape
	    canvas.clipPath(mShader.mBubbleHelper.getmBubblePath());
	    // Children are drawn only after the clip path is in place.
	    super.dispatchDraw(canvas);
	}

	/**
	 * Both constructors pass 0 as defStyle, so no default style is used.
	 */
	private void setup(Context context, AttributeSet attrs, int defStyle) {
		mShader = new ViewGroupShader();
		mShader.init(context, attrs, defStyle);
	}

	/**
	 * As an inner class, it can read the enclosing layout's measured size and padding in
	 * calculate.
	 */
	public class ViewGroupShader extends ShaderHelper {
		private BubbleHelper mBubbleHelper;
		private Bitmap mBitmap;
		
		private float mRight;
		private float mBottom;
		
		@Override
		public void init(Context context, AttributeSet attrs, int defStyle) {
			super.init(context, attrs, defStyle);
			// The helper is constructed after super.init, using dropShadowLayerCounts as that call
			// leaves it.
			mBubbleHelper = new BubbleHelper(context, dropShadowLayerCounts);
			// Any border width set by super.init is forced to zero.
			borderWidth = 0;
			
			if(attrs != null) {
				TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShaderImageView, defStyle, 0);
				
				// If mRadius is not set in XML, the current radius is kept.
				radius = a.getDimensionPixelSize(R.styleable.ShaderImageView_mRadius, radius);
				
				a.recycle();
			}
		}

		@Override
		public void draw(Canvas canvas, Paint imagePaint, Paint borderPaint) {
			canvas.save();
			// The matrix transform is confined to the save and restore pair around it.
			canvas.concat(matrix);
			if (showShadow) {
				canvas.drawPath(mBubbleHelper.getmDropShadowPath(), mBubbleHelper.getDropShadowPaint());
			}
			canvas.drawPath(mBubbleHelper.getmBubblePath(), imagePaint);
			// In placeholder mode, the bubble outline is also drawn with borderPaint over the
			// image fill.
			if (showPlaceHolder) {
				canvas.drawPath(mBubbleHelper.getmBubblePath(), borderPaint);
			}
			canvas.restore();
		}
		
		@Override
		public void reset() {
		}

		@Override
		public void calculate(int bitmapWidth, int bitmapHeight, float right,
				float bottom, float scale, float dx, float dy) {
			mBubbleHelper.setShowDropShadow(showShadow);
			mBottom = bottom;
			mRight = right;
	
			// Height is measured height minus top and bottom padding; for example, 120 with 8
			// padding top and bottom gives 104.
			float newWidth = getMeasuredWidth()-getPaddingRight()-getPaddingLeft();
			float newHeight = getMeasuredHeight()-getPaddingBottom()-getPaddingTop();
			
			// The left-tail flag is true only for LEFT. RIGHT falls into default, which just
			// breaks, and other positions keep the old path.
			switch (arrowPosition) {
				case LEFT:
					mBubbleHelper.generateBubblePath(newWidth, newHeight, scale, radius,
							true, tailPartWidth, tailPartHeight, tailPointHeight);
					break;
				case RIGHT:
					mBubbleHelper.generateBubblePath(newWidth, newHeight, scale, radius,
							false, tailPartWidth, tailPartHeight, tailPointHeight);
				default:
					break;
			}
		}
	}
}
