// Stand-in for com.daimajia.swipe.SwipeLayout (AndroidSwipeLayout, not served by any registry): the last child is the
// surface; open/close or a sideways drag moves it to show the bottom view of that edge, and tells the swipe listeners.
package com.daimajia.swipe;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class SwipeLayout extends FrameLayout {

    /**
     * Only the horizontal edges exist in this stub; the library's DragEdge also has Top and
     * Bottom.
     */
    public enum DragEdge {Left, Right}

    public enum ShowMode {LayDown, PullOut}

    public enum Status {Middle, Open, Close}

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> mListeners = new ArrayList<>();
    private final Map<DragEdge, View> mBottomViews = new EnumMap<>(DragEdge.class);
    private DragEdge mCurrentEdge = DragEdge.Right;
    private ShowMode mShowMode = ShowMode.PullOut;
    private boolean mSwipeEnabled = true;
    private boolean mRightSwipeEnabled = true;
    private float mFraction;
    private boolean mMoving;
    private ValueAnimator mAnimator;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private float mDownX, mDownY, mDownFraction;
    private boolean mDragging;

    /**
     * This stub ignores the XML attributes, such as the drag edge and show mode, that the library
     * reads here. It also lacks the one-argument constructor that the library offers for creating
     * the layout in code.
     */
    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addSwipeListener(SwipeListener listener) {
        mListeners.add(listener);
    }

    public void setShowMode(ShowMode mode) {
        mShowMode = mode;
        requestLayout();
    }

    public void setDragEdge(DragEdge edge) {
        mBottomViews.clear();
        if (getChildCount() >= 2) {
            mBottomViews.put(edge, getChildAt(getChildCount() - 2));
        }
        mCurrentEdge = edge;
        requestLayout();
    }

    public void addDrag(DragEdge edge, View bottomView) {
        mBottomViews.put(edge, bottomView);
        requestLayout();
    }

    public void setSwipeEnabled(boolean enabled) {
        mSwipeEnabled = enabled;
    }

    public void setRightSwipeEnabled(boolean enabled) {
        mRightSwipeEnabled = enabled;
    }

    public Status getOpenStatus() {
        return mFraction == 0 ? Status.Close : mFraction == 1 ? Status.Open : Status.Middle;
    }

    public void open(boolean smooth, boolean notify, DragEdge edge) {
        if (mFraction > 0 && edge != mCurrentEdge) {
            setFraction(0, false);
        }
        mCurrentEdge = edge;
        moveTo(1, smooth, notify);
    }

    public void close(boolean smooth, boolean notify) {
        moveTo(0, smooth, notify);
    }

    private void moveTo(float fraction, boolean smooth, boolean notify) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        if (!smooth) {
            setFraction(fraction, notify);
            return;
        }
        mAnimator = ValueAnimator.ofFloat(mFraction, fraction);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setFraction((Float) animation.getAnimatedValue(), true);
            }
        });
        mAnimator.start();
    }

    private void setFraction(float fraction, boolean notify) {
        if (fraction == mFraction) {
            return;
        }
        boolean opening = fraction > mFraction;
        mFraction = fraction;
        int offset = layoutChildren();
        if (!notify) {
            mMoving = false;
            return;
        }
        Status status = getOpenStatus();
        for (SwipeListener listener : new ArrayList<>(mListeners)) {
            if (!mMoving) {
                if (opening) listener.onStartOpen(this);
                else listener.onStartClose(this);
            }
            listener.onUpdate(this, offset, 0);
        }
        mMoving = status == Status.Middle;
        for (SwipeListener listener : new ArrayList<>(mListeners)) {
            if (status == Status.Open) listener.onOpen(this);
            else if (status == Status.Close) listener.onClose(this);
        }
    }

    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutChildren();
    }

    private int layoutChildren() {
        View surface = getSurfaceView();
        int offset = 0;
        for (Map.Entry<DragEdge, View> entry : mBottomViews.entrySet()) {
            View bottomView = entry.getValue();
            int width = bottomView.getMeasuredWidth();
            boolean right = entry.getKey() == DragEdge.Right;
            int shown = entry.getKey() == mCurrentEdge ? Math.round(width * mFraction) : 0;
            int l;
            if (mShowMode == ShowMode.LayDown && shown > 0) {
                l = right ? getWidth() - width : 0;
            } else {
                l = right ? getWidth() - shown : shown - width;
            }
            bottomView.layout(l, bottomView.getTop(), l + width, bottomView.getBottom());
            if (entry.getKey() == mCurrentEdge) {
                offset = right ? -shown : shown;
            }
        }
        if (surface != null) {
            int l = getPaddingLeft() + offset;
            surface.layout(l, surface.getTop(), l + surface.getWidth(), surface.getBottom());
        }
        return offset;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mSwipeEnabled) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mDownFraction = mFraction;
            mDragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !mDragging) {
            float dx = ev.getX() - mDownX;
            if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                DragEdge edge = mFraction > 0 ? mCurrentEdge : dx < 0 ? DragEdge.Right : DragEdge.Left;
                if (mBottomViews.containsKey(edge) && (edge != DragEdge.Right || mRightSwipeEnabled)) {
                    mCurrentEdge = edge;
                    mDragging = true;
                    mVelocityTracker = VelocityTracker.obtain();
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mDragging) {
            return super.onTouchEvent(ev);
        }
        mVelocityTracker.addMovement(ev);
        int width = Math.max(1, mBottomViews.get(mCurrentEdge).getMeasuredWidth());
        float dx = ev.getX() - mDownX;
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float fraction = mDownFraction + (mCurrentEdge == DragEdge.Right ? -dx : dx) / width;
            setFraction(Math.max(0, Math.min(1, fraction)), true);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            mDragging = false;
            mVelocityTracker.computeCurrentVelocity(1000);
            float xvel = mVelocityTracker.getXVelocity();
            float yvel = mVelocityTracker.getYVelocity();
            mVelocityTracker.recycle();
            for (SwipeListener listener : new ArrayList<>(mListeners)) {
                listener.onHandRelease(this, xvel, yvel);
            }
            moveTo(mFraction > 0.5f ? 1 : 0, true, true);
        }
        return true;
    }
}
