// Stand-in for PinterestLikeAdapterView's MultiColumnListView: a waterfall of adapter views in columns between header and footer views.
package com.huewu.pla.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

import com.huewu.pla.lib.internal.PLA_AbsListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Headers span the width on top, then each item goes to the shortest of the columns
 * (plaColumnNumber, default 2), then footers span the width below the longest column.
 */
public class MultiColumnListView extends PLA_AbsListView {

    private final int columnCount;
    private final List<View> headerViews = new ArrayList<View>();
    private final List<View> footerViews = new ArrayList<View>();
    private List<View> itemViews = new ArrayList<View>();
    private ListAdapter adapter;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillChildren();
        }

        @Override
        public void onInvalidated() {
            fillChildren();
        }
    };

    public MultiColumnListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int attr = getResources().getIdentifier("plaColumnNumber", "attr", context.getPackageName());
        int columns = 2;
        if (attr != 0) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attr});
            columns = a.getInt(0, columns);
            a.recycle();
        }
        columnCount = Math.max(1, columns);
    }

    /** The pressed-item highlight; items here are drawn without one. */
    public void setSelector(int resId) {
    }

    /**
     * data and isSelectable are ignored in this stub, unlike the library, which keeps them with
     * the header; headers here never get a click listener.
     */
    public void addHeaderView(View v, Object data, boolean isSelectable) {
        headerViews.add(v);
        fillChildren();
    }

    public boolean removeHeaderView(View v) {
        boolean removed = headerViews.remove(v);
        fillChildren();
        return removed;
    }

    public void addFooterView(View v) {
        footerViews.add(v);
        fillChildren();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        itemViews = new ArrayList<View>();
        fillChildren();
    }

    /** Rebuilds the children from the headers, the adapter's views (reusing the old ones) and the footers. */
    private void fillChildren() {
        // Every adapter item gets a view and a child on each change in this stub, while the
        // library, like ListView, makes views only for visible items and recycles them as they
        // scroll out.
        removeAllViews();
        List<View> views = new ArrayList<View>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            final int position = i;
            final View view = adapter.getView(i, i < itemViews.size() ? itemViews.get(i) : null, this);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    performItemClick(view, position, adapter.getItemId(position));
                }
            });
            views.add(view);
        }
        itemViews = views;
        for (View v : headerViews) {
            addView(v);
        }
        for (View v : itemViews) {
            addView(v);
        }
        for (View v : footerViews) {
            addView(v);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new PLA_AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    private int columnWidth() {
        return (getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) / columnCount;
    }

    private static void measure(View child, int width) {
        int height = child.getLayoutParams().height;
        child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), height >= 0
                ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int fullWidth = width - getPaddingLeft() - getPaddingRight();
        for (View v : headerViews) {
            measure(v, fullWidth);
        }
        for (View v : itemViews) {
            measure(v, columnWidth());
        }
        for (View v : footerViews) {
            measure(v, fullWidth);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        for (View v : headerViews) {
            v.layout(left, top, left + v.getMeasuredWidth(), top + v.getMeasuredHeight());
            top += v.getMeasuredHeight();
        }
        int[] columnBottoms = new int[columnCount];
        Arrays.fill(columnBottoms, top);
        for (View v : itemViews) {
            int column = 0;
            for (int c = 1; c < columnCount; c++) {
                if (columnBottoms[c] < columnBottoms[column]) {
                    column = c;
                }
            }
            int x = left + column * columnWidth();
            v.layout(x, columnBottoms[column], x + v.getMeasuredWidth(), columnBottoms[column] + v.getMeasuredHeight());
            columnBottoms[column] += v.getMeasuredHeight();
        }
        for (int bottom : columnBottoms) {
            top = Math.max(top, bottom);
        }
        for (View v : footerViews) {
            v.layout(left, top, left + v.getMeasuredWidth(), top + v.getMeasuredHeight());
            top += v.getMeasuredHeight();
        }
        contentHeight = top + getPaddingBottom();
        scrollTo(0, getScrollY());
    }
}
