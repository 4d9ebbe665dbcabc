package com.ixsatro.android.commonlibrary.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * This is the implementation of RelativeLayout to handle animation.
 */
public class AnimationRelativeLayout extends RelativeLayout {

	/**
	 * Both sizes are set only in onSizeChanged and stay 0 before the first layout, so an earlier
	 * call targets x = -55 dp.
	 */
	private int mContainerWidth;
	private int mContainerHeight;
	/**
	 * Pixel count of 1 dp from ViewUtils.dpToPx. At 3 px per dp, the target is x = width − 165, y
	 * = 45 and a size of 120.
	 */
	private int mOneDpValue;

	/**
	 * Default constructor where View is created by code.
	 * 
	 * @param context
	 *            This is the instance of a view's context.
	 */
	public AnimationRelativeLayout(final Context context) {
		super(context);
		setUp(context, null, 0);
	}

	/**
	 * This constructor is used by LayoutInflater
	 */
	public AnimationRelativeLayout(final Context context,
			final AttributeSet attrs) {
		super(context, attrs);
		setUp(context, attrs, 0);
	}

	/**
	 * This constructor is used by LayoutInflater with default style
	 */
	public AnimationRelativeLayout(final Context context,
			final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		setUp(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w,
			int h,
			int oldw,
			int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mContainerWidth = w;
		mContainerHeight = h;
	}

	/**
	 * Initialize and set the default values of the components of this view.
	 * 
	 * @param context
	 *            This brings the instance of view's context.
	 * @param attrs
	 *            This is just the pass through parameter we don't do anything
	 *            with it.
	 * @param defStyle
	 *            This is just the pass through parameter we don't do anything
	 *            with it.
	 */
	private void setUp(final Context context,
			final AttributeSet attrs,
			final int defStyle) {
		// attrs and defStyle are not used.
		mOneDpValue = ViewUtils.dpToPx(context.getResources()
				.getDisplayMetrics(), 1);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed,
			int l,
			int t,
			int r,
			int b) {
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * Animates the child view with the given id up to the top right corner,
	 * shrinking it.
	 * 
	 * @param view_id
	 *            The id of the child view to be animated.
	 */
	public void animateToTopRight(final int view_id) {
		// Every child with a matching id is animated; if none matches, nothing happens.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i).getId() == view_id) {
				final View view = getChildAt(i);
				// The final 40 dp box sits 55 dp from the right edge, which leaves a 15 dp right
				// margin matching the 15 dp top offset.
				ObjectAnimator mAnimationX = ObjectAnimator.ofFloat(view, "x",
						new float[] { mContainerWidth - (55 * mOneDpValue) });
				ObjectAnimator mAnimationY = ObjectAnimator.ofFloat(view, "y",
						new float[] { 15 * mOneDpValue });
				// The animation starts from the measured size, not the current layout params.
				ValueAnimator mAnimationWidth = ValueAnimator.ofInt(view
						.getMeasuredWidth(), 40 * mOneDpValue);
				ValueAnimator mAnimationHeight = ValueAnimator.ofInt(view
						.getMeasuredHeight(), 40 * mOneDpValue);
				mAnimationWidth.addUpdateListener(getListener(view, true));
				mAnimationHeight.addUpdateListener(getListener(view, false));

				AnimatorSet mAnimationSet = new AnimatorSet();
				mAnimationSet.playTogether(mAnimationX, mAnimationY,
						mAnimationWidth, mAnimationHeight);
				mAnimationSet.start();
			}
		}
	}

	/**
	 * This is a change listener to set the new layout params.
	 * 
	 * @param view
	 *            The view on which the new parameters are to be set.
	 * @param isWidth
	 *            The boolean value describing whether to change the width or
	 *            the height.
	 * @return Returns an instance of <code>ValueAnimator.AnimatorUpdateListener
	 *         </code>
	 */
	private ValueAnimator.AnimatorUpdateListener getListener(
			final View view, final boolean isWidth) {
		return new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(
					final ValueAnimator animation) {
				final int temp = (Integer) animation.getAnimatedValue();
				// Fires when the value equals 40 dp exactly, which the last frame reaches. The
				// width and height listeners both check, so setAfterAnimate can run twice.
				if (temp == (40 * mOneDpValue)
						&& view instanceof ProfileCenterCountDownImage) {
					((ProfileCenterCountDownImage) view).setAfterAnimate();
				}
				ViewGroup.LayoutParams lp = view
						.getLayoutParams();
				if (isWidth) {
					lp.width = temp;
				} else {
					lp.height = temp;
				}

				// Reassigning the params requests a new layout, so each frame's size takes effect.
				view.setLayoutParams(lp);
			}
		};
	}

	/**
	 * Animates the specified view to the top right position.
	 * 
	 * @param view
	 *            The the view to be animated must not be null.
	 */
	public void animateToTopRight(final View view) {
		ObjectAnimator mAnimationX = ObjectAnimator.ofFloat(view, "x",
				new float[] { mContainerWidth - (55 * mOneDpValue) });
		ObjectAnimator mAnimationY = ObjectAnimator.ofFloat(view, "y",
				new float[] { 15 * mOneDpValue });
		ValueAnimator mAnimationWidth = ValueAnimator.ofInt(view
				.getMeasuredWidth(), 40 * mOneDpValue);
		ValueAnimator mAnimationHeight = ValueAnimator.ofInt(view
				.getMeasuredHeight(), 40 * mOneDpValue);
		mAnimationWidth.addUpdateListener(getListener(view, true));
		mAnimationHeight.addUpdateListener(getListener(view, false));

		AnimatorSet mAnimationSet = new AnimatorSet();
		mAnimationSet.playTogether(mAnimationX, mAnimationY, mAnimationWidth,
				mAnimationHeight);
		mAnimationSet.start();
	}
}
