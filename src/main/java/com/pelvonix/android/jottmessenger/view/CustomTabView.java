/*
 * A tab view that inflates the custom_tab_view layout into itself and keeps its text view, so
 * callers can set the tab label or style the text view directly.
 */
package com.pelvonix.android.jottmessenger.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.pelvonix.android.jottmessenger.R;
import com.ixsatro.android.commonlibrary.views.JLTextView;

public class CustomTabView extends LinearLayout {

    private JLTextView mTextView;
    private LinearLayout mTabBackground;
    private Context mContext;

    public CustomTabView(Context context) {
        super(context);
        init(context);
    }

    public CustomTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomTabView(Context context, AttributeSet attrs, int defStyle) {
        // Unlike the other constructors, this one does not call init, so getTextView returns null
        // and setTabText does nothing.
        super(context, attrs, defStyle);
    }

    public CustomTabView(Context context, String text) {
        super(context);
        init(context);
        setTabText(text);
    }

    private void init(Context context) {
        mContext = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this layout first is what lets findViewById find the inflated children.
        inflater.inflate(R.layout.custom_tab_view, this, true);
        mTextView = (JLTextView) findViewById(R.id.custom_tab_view_text);
        mTabBackground = (LinearLayout) findViewById(R.id.custom_tab_view_container);
    }

    public JLTextView getTextView() {
        return mTextView;
    }

    public void setTabText(String text) {
        if (mTextView != null)
            mTextView.setText(text);
    }
}
