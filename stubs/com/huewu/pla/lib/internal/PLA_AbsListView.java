// Stand-in for PinterestLikeAdapterView's PLA_AbsListView: a vertically scrolled list of child views that reports scrolling.
package com.huewu.pla.lib.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;

/**
 * The children are laid out by the subclass in list order (headers, items, footers) over a
 * content height; this class scrolls them and tells the OnScrollListener which are visible.
 */
public abstract class PLA_AbsListView extends PLA_AdapterView<ListAdapter> {

    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChanged(PLA_AbsListView view, int scrollState);

        void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    public static class LayoutParams extends android.view.ViewGroup.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    private OnScrollListener onScrollListener;
    /** Height of the laid-out children, set by the subclass in onLayout. */
    protected int contentHeight;
    private final int touchSlop;
    private float lastY;
    private boolean dragging;

    public PLA_AbsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    /** Tells the listener which children lie in the visible part. */
    private void reportScroll() {
        if (onScrollListener == null) {
            return;
        }
        int first = -1;
        int visible = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getBottom() > getScrollY() && getChildAt(i).getTop() < getScrollY() + getHeight()) {
                if (first < 0) {
                    first = i;
                }
                visible++;
            }
        }
        onScrollListener.onScroll(this, Math.max(first, 0), visible, getChildCount());
    }

    private void setScrollState(int state) {
        if (onScrollListener != null) {
            onScrollListener.onScrollStateChanged(this, state);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        int maxY = Math.max(0, contentHeight - getHeight());
        super.scrollTo(0, Math.max(0, Math.min(maxY, y)));
        reportScroll();
    }

    /** A vertical drag is taken from the children, which keep their taps. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastY = event.getY();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getY() - lastY) > touchSlop) {
            startDrag(event);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getY() - lastY) > touchSlop) {
                    startDrag(event);
                }
                if (dragging) {
                    scrollBy(0, (int) (lastY - event.getY()));
                    lastY = event.getY();
                }
                break;
            // A released drag stops at once and the state goes straight to idle, so
            // SCROLL_STATE_FLING is never reported in this stub, unlike the library, which keeps
            // scrolling after a fling and reports that state.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    setScrollState(OnScrollListener.SCROLL_STATE_IDLE);
                }
                break;
        }
        return true;
    }

    private void startDrag(MotionEvent event) {
        dragging = true;
        lastY = event.getY();
        getParent().requestDisallowInterceptTouchEvent(true);
        setScrollState(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
    }
}
