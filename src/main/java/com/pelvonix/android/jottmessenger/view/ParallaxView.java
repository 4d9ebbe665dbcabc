/*
 * Coordinator behavior for a ViewPager that ties it to any RelativeLayout sibling. Whenever that
 * sibling changes, it only logs the pager's current item and child count.
 */
package com.pelvonix.android.jottmessenger.view;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

public class ParallaxView extends CoordinatorLayout.Behavior<ViewPager> {

    private DisplayMetrics mDensity;
    private float mPeekHeightY = -1;

    public ParallaxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics();
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, ViewPager child, View dependency) {
        Log.d("ProfileActivity", "layoutDependsOn:" + dependency);
        Log.d("ProfileActivity", "layoutDependsOn:" + (dependency instanceof RelativeLayout));
        // Every RelativeLayout in the coordinator counts as a dependency, so each of them triggers
        // onDependentViewChanged for the pager.
        return dependency instanceof RelativeLayout;
    }
    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, ViewPager child,
                                          View dependency) {
        Log.d("ProfileActivity", "onDependentViewChanged:"+dependency);
        modifyAvatarDependingDependencyState(child,dependency);
        // Returns the base behavior's result, which is false, so the coordinator is told the
        // pager's size and position were not changed.
        return super.onDependentViewChanged(parent, child, dependency);
    }

    private void modifyAvatarDependingDependencyState(ViewPager pager,
                                                      View dependency) {
        Log.d("ProfileActivity", "modifyAvatarDependingDependencyState pager index:"+pager.getCurrentItem());
        Log.d("ProfileActivity", "modifyAvatarDependingDependencyState pager count:"+pager.getChildCount());

    }
}
