/*
 * A clickable text span that carries a deep-link string and, when clicked, hands it to an
 * OnClickListener by storing it as the clicked view's tag.
 */
package com.pelvonix.android.jottmessenger.util.strings;

import android.text.style.ClickableSpan;
import android.view.View;

import org.droidparts.util.L;

public class ClickableDeepLinkSpan extends ClickableSpan {

    private View.OnClickListener onClickListener;
    private View.OnTouchListener onTouchListener;
    private String deepLinkString = null;

    public ClickableDeepLinkSpan(String deepLinkString, View.OnClickListener clickListener) {
        this.deepLinkString = deepLinkString;
        this.onClickListener = clickListener;
    }

    public ClickableDeepLinkSpan(String deepLinkString, View.OnTouchListener clickListener){
        this.deepLinkString = deepLinkString;
        this.onTouchListener = clickListener;
    }

    @Override
    public void onClick(View widget) {
        // Without a link string nothing reaches the listener; the click is only logged.
        if (deepLinkString == null) {
            L.i("deepLinkString is null");
            return;
        }

        L.d("clicked deepLink - " + deepLinkString);
        if (onClickListener != null) {
            // The tag is set before the listener runs so the listener can read the link from
            // widget.getTag().
            widget.setTag(deepLinkString);
            onClickListener.onClick(widget);
            L.d("widget class:"+widget.getClass().getName());
        }

    }
}
