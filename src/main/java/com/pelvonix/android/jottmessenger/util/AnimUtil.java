/*
 * Slides a SlidingRelativeLayout in from or out to the bottom by animating its yFraction property,
 * which ObjectAnimator drives through the view's setYFraction setter.
 */
package com.pelvonix.android.jottmessenger.util;

import android.animation.ObjectAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.pelvonix.android.jottmessenger.view.SlidingRelativeLayout;

import org.droidparts.util.L;

public class AnimUtil {
    public final static int TRANSLATION_DURATION = 300;

    public static void slideUpFromBottom(SlidingRelativeLayout v, boolean animate) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(v, "yFraction", 1f, 0);
        // With animate false the duration is 0, so the view jumps straight to the end value.
        anim.setDuration(animate ? TRANSLATION_DURATION : 0);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.start();
        // show is called right after start, not when the animation ends.
        v.show(true);
    }

    public static void slideToBottom(SlidingRelativeLayout v, boolean animate) {
        // Only logs computed start and end positions; these values do not feed into the animation.
        L.i("slide from " + (ViewUtil.getDeviceHeight() - v.getHeight()) + " to " + ViewUtil.getDeviceHeight());

        ObjectAnimator anim = ObjectAnimator.ofFloat(v, "yFraction", 0, 1f);
        anim.setDuration(animate ? TRANSLATION_DURATION : 0);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.start();
        v.show(false);
    }

}
