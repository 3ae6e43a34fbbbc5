// Stand-in for daimajia AndroidSwipeLayout 1.2.0 SwipeLayout: a FrameLayout whose last child follows a horizontal drag from the set edge.
package com.daimajia.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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
     * The library also offers a LayDown mode, and its setShowMode switches between the two; this
     * stub has only PullOut and setShowMode ignores its argument.
     */
    public enum ShowMode {
        PullOut
    }

    /**
     * The library's DragEdge also has Top and Bottom for vertical swipes; this stub supports only
     * Left and Right.
     */
    public enum DragEdge {
        Left,
        Right
    }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final Map<DragEdge, View> dragViews = new EnumMap<>(DragEdge.class);
    private final int touchSlop;
    private final int minFlingVelocity;
    private boolean leftSwipeEnabled = true;
    private boolean rightSwipeEnabled = true;

    private float downX;
    private float downY;
    private DragEdge dragEdge;
    private VelocityTracker velocityTracker;
    private ValueAnimator settle;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    /** PullOut is the only mode: the surface always slides out with the drag. */
    public void setShowMode(ShowMode mode) {
    }

    /** The view is the one revealed on that edge; an edge with no view cannot be dragged. */
    public void addDrag(DragEdge edge, View child) {
        dragViews.put(edge, child);
    }

    public void setLeftSwipeEnabled(boolean enabled) {
        this.leftSwipeEnabled = enabled;
    }

    public void setRightSwipeEnabled(boolean enabled) {
        this.rightSwipeEnabled = enabled;
    }

    /** Only horizontal drags exist here, so the top and bottom edges have nothing to switch. */
    public void setTopSwipeEnabled(boolean enabled) {
    }

    /**
     * This stub ignores the argument, unlike the library, where it turns swipes from the bottom
     * edge on or off.
     */
    public void setBottomSwipeEnabled(boolean enabled) {
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    private View surface() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    /** The Left edge opens with a drag to the right, the Right edge with a drag to the left. */
    private DragEdge edgeFor(float dx) {
        if (dx > 0 && leftSwipeEnabled && dragViews.containsKey(DragEdge.Left)) {
            return DragEdge.Left;
        }
        if (dx < 0 && rightSwipeEnabled && dragViews.containsKey(DragEdge.Right)) {
            return DragEdge.Right;
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragEdge = null;
                return false;
            case MotionEvent.ACTION_MOVE:
                return dragEdge != null || startDrag(ev);
            default:
                return dragEdge != null;
        }
    }

    private boolean startDrag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy) || surface() == null) {
            return false;
        }
        DragEdge edge = edgeFor(dx);
        if (edge == null) {
            return false;
        }
        if (settle != null) {
            settle.cancel();
        }
        dragEdge = edge;
        velocityTracker = VelocityTracker.obtain();
        getParent().requestDisallowInterceptTouchEvent(true);
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            listener.onStartOpen(this);
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragEdge == null) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = ev.getX();
                downY = ev.getY();
                return true;
            }
            if (ev.getActionMasked() != MotionEvent.ACTION_MOVE || !startDrag(ev)) {
                return ev.getActionMasked() == MotionEvent.ACTION_MOVE;
            }
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveTo(dragEdge, ev.getX() - downX);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float xvel = velocityTracker.getXVelocity();
                float yvel = velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                release(ev.getActionMasked() == MotionEvent.ACTION_UP, xvel, yvel);
                return true;
            default:
                return true;
        }
    }

    /** Keeps the surface between closed (0) and fully open (the layout's width). */
    private void moveTo(DragEdge edge, float offset) {
        int width = getWidth();
        int left = edge == DragEdge.Left
                ? (int) Math.max(0, Math.min(width, offset))
                : (int) Math.min(0, Math.max(-width, offset));
        // Only the surface moves here, so the view added for the edge stays in place; in the
        // library's PullOut mode that view is pulled out together with the surface.
        surface().setTranslationX(left);
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            listener.onUpdate(this, left, 0);
        }
    }

    /**
     * A release past half the width, or a fling towards the open side, completes the swipe and
     * fires onOpen; anything else falls back and fires onStartClose and onClose.
     */
    private void release(boolean up, float xvel, float yvel) {
        final DragEdge edge = dragEdge;
        dragEdge = null;
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            listener.onHandRelease(this, xvel, yvel);
        }
        float offset = surface().getTranslationX();
        float sign = edge == DragEdge.Left ? 1f : -1f;
        boolean fling = Math.abs(xvel) >= minFlingVelocity;
        final boolean open = up && (fling ? xvel * sign > 0 : Math.abs(offset) > getWidth() / 2f);
        if (!open) {
            for (SwipeListener listener : new ArrayList<>(listeners)) {
                listener.onStartClose(this);
            }
        }
        settle = ValueAnimator.ofFloat(offset, open ? sign * getWidth() : 0f);
        settle.setDuration(200);
        settle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveTo(edge, (Float) animation.getAnimatedValue());
            }
        });
        settle.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                for (SwipeListener listener : new ArrayList<>(listeners)) {
                    if (open) {
                        listener.onOpen(SwipeLayout.this);
                    } else {
                        listener.onClose(SwipeLayout.this);
                    }
                }
            }
        });
        settle.start();
    }
}
