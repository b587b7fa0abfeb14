/*
 * Splits the aired episodes into pages of PAGE_SIZE and labels each page. No list is stored: the
 * count, the item and the label are all worked out from the index and onairEpNumber.
 */
package in.renvalio.Yuki.tablet.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import in.renvalio.Yuki.tablet.R;

/**
 * One row per page of 15 episodes, labelled with its range. For example, 40 aired episodes give
 * "1-15", "16-30" and "31-40". getItem is the page's first episode number as an Integer.
 */
public class EpisodeNumberAdapter extends BaseAdapter {

    private static final int PAGE_SIZE = 15;

    private Context context;
    private int onairEpNumber;

    public EpisodeNumberAdapter(Context context, int onairEpNumber) {
        this.context = context;
        this.onairEpNumber = onairEpNumber;
    }

    @Override
    public int getCount() {
        // Rounds the division up. For example, (40 + 14) / 15 = 3 pages, 15 episodes give 1 page
        // and 0 episodes give 0 rows.
        return (onairEpNumber + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    @Override
    public Object getItem(int i) {
        return i * PAGE_SIZE + 1;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        TextView textView = (TextView) convertView;
        if (textView == null) {
            textView = (TextView) LayoutInflater.from(context).inflate(R.layout.element_textview, null);
        }
        int first = i * PAGE_SIZE + 1;
        // Clamps the last page's end. With 40 episodes and i = 2, first is 31 and min(45, 40)
        // gives "31-40".
        textView.setText(first + "-" + Math.min(first + PAGE_SIZE - 1, onairEpNumber));
        return textView;
    }
}
