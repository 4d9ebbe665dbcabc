/*
 * Converts one kind of text span into another, attaching a click listener, as
 * DeepLinkSpanConverter does for URL spans.
 */
package com.pelvonix.android.jottmessenger.util.strings;

import android.text.style.CharacterStyle;
import android.view.View;

public interface SpanConverter<A extends CharacterStyle, B extends CharacterStyle> {

    public B convert(A span, View.OnClickListener clickListener);

}
