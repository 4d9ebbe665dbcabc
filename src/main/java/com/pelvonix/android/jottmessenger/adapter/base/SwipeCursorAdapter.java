/*
 * Cursor-backed counterpart of SwipeBaseAdapter over droidparts entities. newView builds each row
 * with a SwipeHolder tag, and initView gives it the same right-edge pull-out setup. onOpen and
 * onClose keep only one row open at a time.
 */
package com.pelvonix.android.jottmessenger.adapter.base;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.swipe.SwipeLayout;
import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.adapter.viewholders.SwipeHolder;
import com.pelvonix.android.jottmessenger.application.Application;

import org.droidparts.adapter.cursor.EntityCursorAdapter;
import org.droidparts.model.Entity;
import org.droidparts.persist.sql.EntityManager;

public abstract class SwipeCursorAdapter<T extends Entity> extends EntityCursorAdapter<T> implements SwipeLayout.SwipeListener {

    private SwipeLayout openedSwipeLayout = null;

    public SwipeCursorAdapter(EntityManager<T> entityManager) {
        // Uses the application context and starts with no cursor, so the list is empty until a
        // cursor is supplied.
        super(Application.getAppContext(), entityManager, null);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        SwipeHolder holder = new SwipeHolder();

        View view = LayoutInflater.from(getContext()).inflate(0, parent, false);
        initView(view, holder);
        // The holder is stored as the tag so later binding can read the swipe root back from the
        // view.
        view.setTag(holder);

        return view;
    }

    public void initView(View view, SwipeHolder holder) {
        holder.rootLayout = ((SwipeLayout) view.findViewById(R.id.layout_root));
        holder.rootLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        holder.rootLayout.setDragEdge(SwipeLayout.DragEdge.Right);
        holder.rootLayout.addSwipeListener(this);
    }

    @Override
    public void onStartOpen(SwipeLayout layout) {
    }

    @Override
    public void onOpen(SwipeLayout layout) {
        // Closes the previously open row before tracking the new one.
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
        // Forgets the tracked layout only when that same layout closes.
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
