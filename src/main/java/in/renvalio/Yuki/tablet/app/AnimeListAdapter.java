/*
 * Binds Anime items to rows of R.layout.element_anime for the list that AnimeListActivity shows.
 * getListData and setListData implement IHHListAdapter for the HHApiListLoader that the activity
 * builds around this adapter. getView reuses rows through a ViewHolder kept in the row's tag, and
 * fills in the cover image, title, category names, episode progress and score for each item.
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
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.Yuki.tablet.view.EvaluatorView;
import in.renvalio.Yuki.tablet.view.RoundImageView;
import in.renvalio.peterson.misc.DensityUtil;
import in.renvalio.peterson.misc.StringUtil;
import in.renvalio.peterson.view.IHHListAdapter;

import java.util.ArrayList;
import java.util.List;

public class AnimeListAdapter extends BaseAdapter implements
        IHHListAdapter<Anime> {
    /**
     * The list stays null until setListData is called, and every reader treats null as an empty
     * list.
     */
    private List<Anime> animes;

    @Override
    public int getCount() {
        return (animes == null) ? 0 : animes.size();
    }

    @Override
    public Object getItem(int position) {
        return (animes == null) ? null : animes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they are not stable when the data is replaced.
        return position;
    }

    /**
     * Caches a row's child views so that recycled rows skip findViewById.
     */
    public class ViewHolder {
        RoundImageView imageView;
        TextView titleTextView;
        TextView categoriesTextView;
        TextView onairTextView;
        EvaluatorView evaluatorView;
    }

    @Override
    public List<Anime> getListData() {
        // A null list yields a new empty list, so additions to it are not kept by the adapter.
        return (animes == null) ? new ArrayList<Anime>() : animes;
    }

    @Override
    public boolean setListData(List<Anime> data) {
        // The given list reference is stored as is, and notifyDataSetChanged then redraws the
        // rows; the method always returns false.
        this.animes = data;
        notifyDataSetChanged();
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        Context context = YukiApplication.getInstance();

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) YukiApplication.getInstance().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // New rows are set up once here: corner radius, fonts and view lookups. Recycled rows
            // only get their contents rebound below.
            convertView = inflater.inflate(R.layout.element_anime, null);

            viewHolder = new ViewHolder();
            
            viewHolder.imageView = (RoundImageView) convertView.findViewById(R.id.imageView);
            // The corner radius is 6 dip, turned into pixels for this screen by dip2px.
            viewHolder.imageView.setRectAdius(DensityUtil.dip2px(context, 6.0F));
            viewHolder.titleTextView = (TextView) convertView
                    .findViewById(R.id.titleTextView);
            viewHolder.titleTextView.setTypeface(FontUtil.getLTHTypeface());
            viewHolder.categoriesTextView = (TextView) convertView
                    .findViewById(R.id.categoriesTextView);
            viewHolder.categoriesTextView.setTypeface(FontUtil.getLTHTypeface());
            viewHolder.onairTextView = (TextView) convertView
                    .findViewById(R.id.onairTextView);
            viewHolder.onairTextView.setTypeface(FontUtil.getLTHTypeface());
            viewHolder.evaluatorView = (EvaluatorView) convertView
                    .findViewById(R.id.evaluatorView);
            System.out.println(viewHolder.evaluatorView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Anime anime = (Anime) getItem(position);
        
        String imageUrl = null;

        Image image = anime.getImage();
        if (image != null) {
        	// The requested image size is taken from the image view's layout params, so the URL
        	// asks for a picture matching the cell.
        	int width = viewHolder.imageView.getLayoutParams().width;
   			int height = viewHolder.imageView.getLayoutParams().height;
   			imageUrl = image.getUrl(width,height);
        }
        Picasso.with(context).load(imageUrl).placeholder(R.drawable.placeholder).into(viewHolder.imageView);

        String name = anime.getName();
        viewHolder.titleTextView.setText(name);

        if (anime.getCategoryNames() != null) {
            viewHolder.categoriesTextView.setText(StringUtil.implode(
                    anime.getCategoryNames(), " / "));
        }

        // For example, total 12 and on-air 12 gives "12 话全"; total 12 and on-air 5 gives the "更新至第
        // 5 话 / 共 12话" form; a total of 0 or less shows only the on-air number.
        if (anime.getTotalEpCount() > 0) {
            if (anime.getTotalEpCount() <= anime.getOnairEpNumber()) {
                viewHolder.onairTextView.setText(anime.getTotalEpCount()
                        + " 话全");
            } else {
                viewHolder.onairTextView.setText("更新至第 "
                        + anime.getOnairEpNumber() + " 话 / 共 "
                        + anime.getTotalEpCount() + "话");
            }
        } else {
            viewHolder.onairTextView.setText("更新至第 "
                    + anime.getOnairEpNumber() + " 话");
        }

        // A missing or zero score hides the rating view with INVISIBLE, so the row keeps the space
        // the rating takes up.
        if ((anime.getScore() != null) && anime.getScore() != 0F) {
            viewHolder.evaluatorView.setVisibility(View.VISIBLE);
            viewHolder.evaluatorView.setEvaluator(anime.getScore());
        } else {
            viewHolder.evaluatorView.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

}
