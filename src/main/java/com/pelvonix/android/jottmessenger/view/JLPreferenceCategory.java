/*
 * A preference category header that uses the app's preferences_header layout; both constructors
 * set it right after super, so instances inflated from XML and ones built in code look the same.
 */
package com.pelvonix.android.jottmessenger.view;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

import com.pelvonix.android.jottmessenger.R;

/**
 * {@link android.preference.PreferenceCategory} using the app's own header layout.
 */
public class JLPreferenceCategory extends PreferenceCategory {
    public JLPreferenceCategory(Context context, AttributeSet attrs) {

        super(context, attrs);
        setLayoutResource(R.layout.preferences_header);
    }
    public JLPreferenceCategory(Context context) {
        super(context);
        setLayoutResource(R.layout.preferences_header);
    }
}
