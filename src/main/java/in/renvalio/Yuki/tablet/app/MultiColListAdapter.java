/*
 * Turns a flat list into rows of colNum items each, so a single-column list view shows a grid.
 * Each row is a RelativeLayout whose children come from the subclass's getItemView. The children
 * are chained left to right through view ids and RIGHT_OF rules, and each gets the same fixed
 * width.
 */
package in.renvalio.Yuki.tablet.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import in.renvalio.peterson.misc.DensityUtil;

import java.util.List;

public abstract class MultiColListAdapter<T> extends BaseAdapter {

    protected List<T> list;
    protected Activity activity;
    protected int colNum;
    protected int width;

    protected MultiColListAdapter(Activity activity, int colNum) {
        this.activity = activity;
        this.colNum =colNum;
        // The width of each column is the decor view's width minus 6dp, divided by colNum, e.g.
        // 1206 px minus 6 px at density 1, over 3 columns, gives 400 px; it is computed only once,
        // here.
        width = (activity.getWindow().getDecorView().getWidth() - DensityUtil.dip2px(activity.getApplicationContext(), 6)) / colNum;
    }

    protected MultiColListAdapter(Activity activity, int colNum, List<T> list){
        this.activity = activity;
        this.colNum = colNum;
        this.list = list;
        width = (activity.getWindow().getDecorView().getWidth() - DensityUtil.dip2px(activity.getApplicationContext(), 6)) / colNum;

    }

    @Override
    public int getCount() {
        // The row count is the ceiling of size / colNum, e.g. 7 items in 3 columns give 3 rows.
        return list == null ? 0 : (list.size() % colNum == 0 ? list.size() / colNum : list.size() / colNum + 1) ;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    protected abstract View getItemView(int innerPosition, final View convertView, final ViewGroup parent);

    @Override
    public View getView(int position, final View convertView, final ViewGroup parent) {

        View cellView;

        if (convertView == null) {
            cellView = new RelativeLayout(activity.getApplicationContext());
        } else if (convertView instanceof RelativeLayout) {
            cellView = convertView;
            ((RelativeLayout) cellView).removeAllViews();
        } else {
            cellView = new RelativeLayout(activity.getApplicationContext());
        }

        for (int i = 0; i < colNum; i++) {
            // Row 2 of a 3-column grid covers flat positions 6, 7 and 8; slots past the end of the
            // list are left empty.
            int innerPosition = position * colNum + i;

            if (innerPosition < list.size()) {
                View itemView;

                if (cellView instanceof RelativeLayout && ((RelativeLayout) cellView).getChildAt(i) != null) {
                    View childView = ((RelativeLayout) cellView).getChildAt(i);
                    ((RelativeLayout) cellView).removeView(childView);
                    // getItemView always receives a null convertView, so subclasses build a fresh
                    // view each time.
                    itemView = getItemView(innerPosition, null, parent);
                } else {
                    itemView = getItemView(innerPosition, null, parent);
                }

                // Ids start at 1, so item k anchors RIGHT_OF id k, which is the previous item; the
                // first item's anchor belongs to no child of this row, so it sits at the left
                // edge.
                itemView.setId(innerPosition + 1);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams.width = width;
                layoutParams.addRule(RelativeLayout.RIGHT_OF, innerPosition);
                ((RelativeLayout) cellView).addView(itemView, layoutParams);
            }
        }
        return cellView;
    }
}
