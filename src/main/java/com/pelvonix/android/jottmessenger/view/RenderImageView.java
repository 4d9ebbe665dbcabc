/*
 * Image view that records which action its background shows, so callers can ask getMode instead of
 * comparing drawables.
 */
package com.pelvonix.android.jottmessenger.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelvonix.android.jottmessenger.R;

public class RenderImageView extends ImageView {
    private Mode mMode = Mode.EMPTY;
    private Context mContext;

    public enum Mode {
        EDIT_TEXT, UNDO, EMPTY
    }

    public RenderImageView(Context context) {
        super(context);
        mContext = context;
    }

    public RenderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        // The mode comes only from the id passed here: the undo drawable gives UNDO, the add-text
        // drawable gives EDIT_TEXT, and any other id gives EMPTY.
        if (resid == R.drawable.btn_undo) {
            mMode = Mode.UNDO;
        } else if (resid == R.drawable.btn_add_text) {
            mMode = Mode.EDIT_TEXT;
        } else {
            mMode = Mode.EMPTY;
        }
    }

    public Mode getMode() {
        return mMode;
    }
}
