// Stand-in for android-viewflow's ViewFlow: shows one adapter view at a time, switched by a horizontal fling or setSelection.
package org.taptwo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;

public class ViewFlow extends AdapterView<Adapter> {

    public interface ViewSwitchListener {
        void onSwitched(View view, int position);
    }

    private Adapter adapter;
    private int currentPosition;
    private ViewSwitchListener viewSwitchListener;
    private float downX;
    private final int touchSlop;

    public ViewFlow(Context context) {
        this(context, null);
    }

    /** sideBuffer (views kept beside the shown one) does not matter here: only the shown view exists. */
    public ViewFlow(Context context, int sideBuffer) {
        this(context, null);
    }

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnViewSwitchListener(ViewSwitchListener listener) {
        viewSwitchListener = listener;
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        setSelection(0);
    }

    @Override
    public View getSelectedView() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    /** Shows the adapter's view at position and tells the listener. */
    @Override
    public void setSelection(int position) {
        removeAllViewsInLayout();
        if (adapter == null || position < 0 || position >= adapter.getCount()) {
            requestLayout();
            return;
        }
        currentPosition = position;
        // Each switch asks the adapter for a fresh view with no convertView and swaps it in
        // without animation in this stub, unlike the library, which keeps the side views and
        // scrolls between them.
        View view = adapter.getView(position, null, this);
        addViewInLayout(view, 0, generateDefaultLayoutParams(), true);
        requestLayout();
        invalidate();
        if (viewSwitchListener != null) {
            viewSwitchListener.onSwitched(view, position);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }

    /** A horizontal drag is taken from the shown view, which handles taps itself. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop;
    }

    /** A fling to the left shows the next view, to the right the previous one. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                // The switch depends only on the drag distance past the touch slop at release, not
                // on velocity, and the view doesn't follow the finger during the drag as it does
                // in the library.
                float dx = event.getX() - downX;
                if (dx < -touchSlop && adapter != null && currentPosition + 1 < adapter.getCount()) {
                    setSelection(currentPosition + 1);
                } else if (dx > touchSlop && currentPosition > 0) {
                    setSelection(currentPosition - 1);
                }
                break;
        }
        return true;
    }
}
