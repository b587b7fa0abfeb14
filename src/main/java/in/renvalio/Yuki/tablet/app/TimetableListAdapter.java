/*
 * Supplies timetable rows to a ListView, each showing a date title, a second description line and
 * a GridLayout of anime tiles. The loader writes data through setListData and reads it through
 * getListData. getView reuses row views through a ViewHolder but rebuilds the tile grid on every
 * bind, sizing each tile from the screen width, loading its image with Picasso and routing a click
 * to "anime/<id>".
 */
package in.renvalio.Yuki.tablet.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.usepropeller.routable.Router;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.data.Anime;
import in.renvalio.Yuki.tablet.data.Timetable;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.Yuki.tablet.misc.TrackUtil;
import in.renvalio.Yuki.tablet.view.RoundImageView;
import in.renvalio.peterson.misc.DensityUtil;
import in.renvalio.peterson.view.IHHListAdapter;

import java.util.ArrayList;
import java.util.List;

public class TimetableListAdapter extends BaseAdapter implements IHHListAdapter<Timetable> {

    private List<Timetable> timetables;

    @Override
    public int getCount() {
        // An unset list counts as empty, so the list renders nothing before the first load.
        return timetables == null ? 0 : timetables.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null while the list is unset; getView is only asked for positions below
        // getCount.
        return timetables == null ? null : timetables.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The application context is used for inflation, resources and Picasso rather than the
        // parent's context.
        Context context = YukiApplication.getInstance();
        LayoutInflater inflater = (LayoutInflater) YukiApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder viewHolder;
        // The row and its text views are inflated and styled once; recycled rows reuse the views
        // cached in the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.element_timetable, null);
            viewHolder = new ViewHolder();
            viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
            viewHolder.titleTextView.setTypeface(FontUtil.getLTHTypeface());
            viewHolder.animesView = (GridLayout) convertView.findViewById(R.id.animesView);
            viewHolder.lineTextView = (TextView) convertView.findViewById(R.id.lineTextView);
            viewHolder.lineTextView.setTypeface(FontUtil.getLTHTypeface());
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final Timetable timetable = (Timetable) getItem(position);
        viewHolder.titleTextView.setText(timetable.getDateChineseDescription());
        viewHolder.lineTextView.setText(timetable.getDataJapaneseDescription());

        // Only the first row's line is selected, and recycled views must have the flag cleared,
        // hence the explicit false branch.
        if (position == 0) {
            viewHolder.lineTextView.setSelected(true);
        } else {
            viewHolder.lineTextView.setSelected(false);
        }

        // A recycled row still holds the previous day's tiles, so they are removed before new ones
        // are added.
        viewHolder.animesView.removeAllViews();
        // Each tile is a quarter of the screen width minus 20 dp converted by dip2px, with height
        // 1.33 times that; for example, 1280 px wide and dip2px returning 40 gives width 280 and
        // height (int) 372.4 = 372.
        int width = (context.getResources().getDisplayMetrics().widthPixels / 4) - DensityUtil.dip2px(context,20);
        int height = (int)(width * 1.33);
        for (final Anime anime : timetable.getAnimes()) {
            View animeView = inflater.inflate(R.layout.element_timetable_anime, null);
            viewHolder.animesView.addView(animeView);

            RoundImageView imageView = (RoundImageView) animeView.findViewById(R.id.imageView);
            imageView.getLayoutParams().width = width;
            imageView.getLayoutParams().height = height;
            // Corner radius is 6 dp converted by dip2px.
            imageView.setRectAdius(DensityUtil.dip2px(context,6));

            // Tiles without an image keep their layout's empty view; each tile is freshly
            // inflated, so no older image can show.
            if (anime.getImage() != null){
                String imageUrl = anime.getImage().getUrl(width, height);
                Picasso.with(context).load(imageUrl).into(imageView);
            }

            TextView textView = (TextView) animeView.findViewById(R.id.textView);
            textView.setTypeface(FontUtil.getLTHTypeface());
            textView.setText(anime.getName());

            animeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TrackUtil.trackEvent("onair.timetable", "anime.click");
                    // The anime id is appended to "anime/" and opened through the shared Router.
                    String url = "anime/"+anime.get_id();
                    Router.sharedRouter().open(url);
                }
            });
        }
        return convertView;
    }

    @Override
    public List<Timetable> getListData() {
        // With no data a new empty list is returned and not stored, so changes to it are lost.
        return timetables == null ? new ArrayList<Timetable>() : timetables;
    }

    @Override
    public boolean setListData(List<Timetable> data) {
        // The list is kept by reference and the view is refreshed; the method always reports true.
        timetables = data;
        notifyDataSetChanged();
        return true;
    }

    /**
     * Caches the row's child views in the row tag so getView avoids repeated findViewById on
     * recycled rows.
     */
    private class ViewHolder {
        public TextView titleTextView;
        public TextView lineTextView;
        public GridLayout animesView;
    }
}
