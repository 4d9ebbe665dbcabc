/*
 * Holds a public reference to a SwipeLayout used as a root view.
 */
package com.pelvonix.android.jottmessenger.adapter.base;

import com.daimajia.swipe.SwipeLayout;

public class SwipeHolder {

    public SwipeLayout rootLayout;
}
