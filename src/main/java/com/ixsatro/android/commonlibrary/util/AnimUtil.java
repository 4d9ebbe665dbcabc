package com.ixsatro.android.commonlibrary.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;

import com.ixsatro.android.commonlibrary.R;

/**
 * Animation utilities: Provides methods for common animation types.
 */
public class AnimUtil {

    /**
     * Starts the animation on the view that was passed in.
     * 
     * @param context
     *            The context; if null, nothing is animated.
     * @param view
     *            The view must not be null.
     */
    public static void startAnimation(final Context context,
            final View view) {
        // A null context makes this a no-op.
        if (context != null) {
            Animation wiggle = AnimationUtils.loadAnimation(context,
                    R.anim.rotateleftandright);
            // These calls override the duration and repeat values from the animation resources.
            wiggle.setDuration(350);
            wiggle.setRepeatCount(1);
            wiggle.setRepeatMode(Animation.REVERSE);
            Animation side = AnimationUtils.loadAnimation(context,
                    R.anim.animleftright);
            side.setDuration(350);
            side.setRepeatCount(1);
            side.setRepeatMode(Animation.REVERSE);

            // Moves down 50 px, not dp. Side and wiggle each run 350 ms forward and 350 ms back,
            // 700 ms in total. This starts at 350 ms and ends at 850 ms.
            TranslateAnimation translateAnimation = new TranslateAnimation(0,
                    0, 0, 50);
            translateAnimation.setStartOffset(350);
            translateAnimation.setInterpolator(new BounceInterpolator());
            translateAnimation.setDuration(500);
            // false lets each child keep its own interpolator instead of sharing the set's.
            AnimationSet set = new AnimationSet(false);
            set.setInterpolator(new BounceInterpolator());
            set.setFillEnabled(true);
            set.addAnimation(side);
            set.addAnimation(wiggle);
            set.addAnimation(translateAnimation);
            view.startAnimation(set);
        }
    }
}
