/*
 * Plain field holder for a row's SwipeLayout; it assigns nothing itself.
 */
package com.pelvonix.android.jottmessenger.adapter.viewholders;

import com.daimajia.swipe.SwipeLayout;

public class SwipeHolder {

    public SwipeLayout rootLayout;
}
