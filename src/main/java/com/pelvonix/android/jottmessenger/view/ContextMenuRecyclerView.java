/*
 * A RecyclerView that tells its context menu which adapter row was long-pressed.
 * showContextMenuForChild records the child's adapter position before asking the framework for the
 * menu. getContextMenuInfo then hands that record to the menu callbacks as a
 * RecyclerViewContextMenuInfo.
 */
package com.pelvonix.android.jottmessenger.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;

public class ContextMenuRecyclerView extends RecyclerView {

    /**
     * Set for the most recent row a menu was shown for; null until then.
     */
    private RecyclerViewContextMenuInfo mContextMenuInfo;

    public ContextMenuRecyclerView(Context context) {
        super(context);
    }

    public ContextMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContextMenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return mContextMenuInfo;
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        // A child with no adapter position, such as one being removed, gets NO_POSITION (-1), so
        // no menu opens and false is returned.
        int position = getChildAdapterPosition(originalView);
        if (position >= 0) {
            mContextMenuInfo = new RecyclerViewContextMenuInfo(position);
            return super.showContextMenuForChild(originalView);
        }
        return false;
    }

    public static class RecyclerViewContextMenuInfo implements ContextMenu.ContextMenuInfo {
        public int position;

        public RecyclerViewContextMenuInfo(int position) {
            this.position = position;
        }
    }
}
