/*
 * Backs the on-air anime waterfall grid, holding a list that is set through setListData and
 * drawing each entry as a rounded cover, the anime name and an episode-progress line. getView
 * recycles rows through a ViewHolder kept in the view tag. It sizes each cover to one column's
 * width and the image's aspect ratio, then asks Picasso to load a URL built for that size.
 */
package in.renvalio.Yuki.tablet.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.data.Anime;
import in.renvalio.Yuki.tablet.data.Image;
import in.renvalio.Yuki.tablet.data.OnairAnime;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.Yuki.tablet.view.RoundImageView;
import in.renvalio.peterson.misc.DensityUtil;
import in.renvalio.peterson.view.IHHListAdapter;

import java.util.ArrayList;
import java.util.List;

public class OnairAnimeListAdapter extends BaseAdapter implements IHHListAdapter<OnairAnime> {

    /**
     * This pixel height is used when the image gives no positive width and height.
     */
    private final int DEFAULT_IMAGE_HEIGHT = 300;
    /**
     * The cap applies only when the is_hot_comment_multi flag is false.
     */
    private final int MAX_IMAGE_HEIGHT = 800;

    private List<OnairAnime> onairAnimes;


    @Override
    public int getCount() {
        // A list that was never set counts as empty, so the grid shows no rows.
        return onairAnimes == null ? 0 : onairAnimes.size();
    }

    @Override
    public Object getItem(int position) {
        return onairAnimes == null ? null : onairAnimes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // The application context supplies the display metrics, column count and Picasso instance.
        Context context = YukiApplication.getInstance();
        ViewHolder viewHolder;

        // New rows are inflated, looked up and styled once, and recycled rows reuse the holder
        // from their tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)YukiApplication.getInstance().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            convertView  = inflater.inflate(R.layout.element_onair_anime, null);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (RoundImageView) convertView.findViewById(R.id.imageView);
            viewHolder.imageView.setRectAdius(4.0F);
            viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
            viewHolder.detailTextView = (TextView) convertView.findViewById(R.id.detailTextView);

            viewHolder.titleTextView.setTypeface(FontUtil.getLTHTypeface());
            viewHolder.detailTextView.setTypeface(FontUtil.getLTHTypeface());

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // construct the anime image
        OnairAnime onairAnime = (OnairAnime)getItem(position);
        String imageUrl = null;
        Image image = onairAnime.getImage();
        // An entry without its own image falls back to its anime's image.
        if (image == null && onairAnime.getAnime() != null) {  // 某些条目没有专属图片
            image = onairAnime.getAnime().getImage();
        }
        if (image != null) {
            // Width is the screen width divided by the column count, minus a 10dp margin. With a
            // 1200 px screen, 3 columns and density 2, it is 400 - 20 = 380 px.
            int width = (context.getResources().getDisplayMetrics().widthPixels /
                    context.getResources().getInteger(R.integer.home_waterfall_cols)) -
                    DensityUtil.dip2px(context, 10.0F);
            int height = DEFAULT_IMAGE_HEIGHT;
            if (image.getWidth() > 0 && image.getHeight() > 0) {
                // The float cast keeps the aspect-ratio division from truncating. For example, a
                // 400x1200 image at width 380 gives 1200*380/400 = 1140, which the single-column
                // cap below cuts to 800.
                height = Math.round((float)image.getHeight()* width / image.getWidth());

                if (!convertView.getResources().getBoolean(R.bool.is_hot_comment_multi)) {
                    // 防止过长的图片把内容挤出windows
                    if (height > MAX_IMAGE_HEIGHT) {
                        height = MAX_IMAGE_HEIGHT;
                    }
                }
            }
            // When no image is found, imageUrl stays null and the view's size is left unchanged.
            imageUrl = image.getUrl(width, height);

            // Setting both layout dimensions before loading fixes the cell size ahead of the image
            // and resizes recycled rows.
            viewHolder.imageView.getLayoutParams().width = width;
            viewHolder.imageView.getLayoutParams().height = height;
        }

        Picasso.with(context)
                .load(imageUrl)
                .into(viewHolder.imageView);


        // construct name
        String name = onairAnime.getAnime() == null ? null : onairAnime.getAnime().getName();
        viewHolder.titleTextView.setText(name);

        // construct detail text
        Anime anime = onairAnime.getAnime();
        if (anime != null) {
            // A known total (above zero) that the aired count has reached shows the "N episodes,
            // complete" label. For example, total 12 with 12 aired gives "12 话全", while total 0
            // with 5 aired gives "更新到 5 话".
            if (anime.getTotalEpCount() > 0
                    && anime.getTotalEpCount() <= anime.getOnairEpNumber()) {
                viewHolder.detailTextView.setText(anime.getOnairEpNumber() + " 话全");
            } else {
                viewHolder.detailTextView.setText("更新到 " + anime.getOnairEpNumber() + " 话");
            }
        }

        return convertView;
    }

    @Override
    public List<OnairAnime> getListData() {
        // When no list is set, this returns a new empty list, so changes made to it are not kept
        // by the adapter.
        return onairAnimes == null ? new ArrayList<OnairAnime>() : onairAnimes;
    }

    @Override
    public boolean setListData(List<OnairAnime> data) {
        // The list reference is stored as given and the view refreshed. The method returns false
        // in every case.
        this.onairAnimes = data;
        notifyDataSetChanged();
        return false;
    }

    private class ViewHolder {
        public RoundImageView imageView;
        public TextView titleTextView;
        public TextView detailTextView;
    }
}
