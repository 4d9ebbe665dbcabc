/*
 * Adds a header TextView to each SwipeBaseAdapter row. Subclasses supply its text and visibility
 * by overriding getHeaderText and isHeaderShown, which by default give empty text and always show
 * the header.
 */
package com.pelvonix.android.jottmessenger.adapter.base;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.util.ViewUtil;

public abstract class HeaderSwipeAdapter extends SwipeBaseAdapter {

    public HeaderSwipeAdapter(Context context) {
        super(context);
    }

    /**
     * Takes a HeaderSwipeHolder, so it overloads rather than overrides the SwipeHolder version and
     * runs only when called with that type; the same holds for fill.
     */
    public void initView(View view, HeaderSwipeHolder holder) {
        super.initView(view, holder);
        holder.headerView = (TextView) view.findViewById(R.id.view_header);
    }

    public void fill(HeaderSwipeHolder iHolder, int position) {
        super.fill(iHolder, position);
        iHolder.headerView.setText(getHeaderText(position));
        ViewUtil.setGone(!isHeaderShown(position), iHolder.headerView);
    }

    public String getHeaderText(int position) {
        return "";
    }

    public boolean isHeaderShown(int position) {
        return true;
    }
}
