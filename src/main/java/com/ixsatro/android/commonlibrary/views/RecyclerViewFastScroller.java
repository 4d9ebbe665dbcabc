/*
 * Holds only the interface that supplies bubble text per position.
 */
package com.ixsatro.android.commonlibrary.views;

public class RecyclerViewFastScroller {

    public interface BubbleTextGetter {
        String getTextToShowInBubble(int pos);
    }
}
