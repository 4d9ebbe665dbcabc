/*
 * Base adapter for rows built on a SwipeLayout that keeps at most one row swiped open at a time.
 * initView sets each row's layout to pull out from the right edge and registers the adapter as its
 * swipe listener, and onOpen and onClose then track the open layout. Subclasses override the
 * count, item and fill methods, which by default give an empty list and do no binding.
 */
package com.pelvonix.android.jottmessenger.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.daimajia.swipe.SwipeLayout;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.viewholders.SwipeHolder;

public abstract class SwipeBaseAdapter extends BaseAdapter implements SwipeLayout.SwipeListener {

    private Context context;
    /**
     * The one layout currently open, or null; shared by every row of this adapter.
     */
    private SwipeLayout openedSwipeLayout = null;

    public SwipeBaseAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        SwipeHolder holder;
        if (view == null) {
            holder = new SwipeHolder();
            view = LayoutInflater.from(getContext()).inflate(0, parent, false);
            initView(view, holder);
            view.setTag(holder);
        } else {
            holder = (SwipeHolder) view.getTag();
        }

        // Runs on fresh and recycled rows alike, so fill must reset every view it touches.
        fill(holder, position);

        return view;
    }

    public void initView(View view, SwipeHolder holder) {
        holder.rootLayout = ((SwipeLayout) view.findViewById(R.id.layout_root));
        holder.rootLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.rootLayout.setDragEdge(SwipeLayout.DragEdge.Right);
        holder.rootLayout.addSwipeListener(this);
    }

    public void fill(SwipeHolder holder, int position) {
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void onStartOpen(SwipeLayout layout) {
    }

    @Override
    public void onOpen(SwipeLayout layout) {
        // Opening a different row closes the previous one first, while reopening the same row
        // changes nothing.
        if (layout != openedSwipeLayout) {
            if (openedSwipeLayout != null) {
                openedSwipeLayout.close(true, false);
            }
            openedSwipeLayout = layout;
        }
    }

    @Override
    public void onStartClose(SwipeLayout layout) {
    }

    @Override
    public void onClose(SwipeLayout layout) {
        // Cleared only when the closing layout is the tracked one, so a late close from an earlier
        // row does not drop the current one.
        if (openedSwipeLayout == layout) {
            openedSwipeLayout = null;
        }
    }

    @Override
    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
    }

    @Override
    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
    }
}
