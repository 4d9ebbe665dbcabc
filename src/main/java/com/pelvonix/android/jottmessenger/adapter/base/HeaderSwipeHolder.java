/*
 * A swipe row holder that also keeps the row's header TextView, which HeaderSwipeAdapter fills.
 */
package com.pelvonix.android.jottmessenger.adapter.base;

import android.widget.TextView;

import com.pelvonix.android.jottmessenger.adapter.viewholders.SwipeHolder;

public class HeaderSwipeHolder extends SwipeHolder {

    public TextView headerView;

}
