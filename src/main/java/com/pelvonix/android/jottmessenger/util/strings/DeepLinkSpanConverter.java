/*
 * Turns a URLSpan into a ClickableDeepLinkSpan wired to the given click listener.
 */
package com.pelvonix.android.jottmessenger.util.strings;

import android.text.style.URLSpan;
import android.view.View;

public class DeepLinkSpanConverter implements SpanConverter<URLSpan, ClickableDeepLinkSpan> {

    @Override
    public ClickableDeepLinkSpan convert(URLSpan span, View.OnClickListener clickListener) {
        // Drops the first three characters of the URL and keeps the rest as the link; a URL
        // shorter than three characters throws.
        return new ClickableDeepLinkSpan(span.getURL().substring(3), clickListener);
    }

}
