/*
 * Adapter for a list of a user's anime. Each row shows the cover, the title, the last watched
 * episode and how far the show has aired. The list is handed in through setListData. removeItem
 * and setEditable change it or its display and then ask the list to redraw. When editable is set,
 * every row shows its delete button.
 */
package in.renvalio.Yuki.tablet.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.data.Image;
import in.renvalio.Yuki.tablet.data.UserAnime;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.Yuki.tablet.view.RoundImageView;
import in.renvalio.peterson.misc.DensityUtil;
import in.renvalio.peterson.view.IHHListAdapter;

import java.util.ArrayList;
import java.util.List;

public class UserAnimeListAdapter extends BaseAdapter implements IHHListAdapter<UserAnime> {

    /**
     * Held by reference, not copied, so removeItem changes the same List object the caller passed
     * to setListData.
     */
    private List<UserAnime> userAnimes;
    private boolean editable = false;

    public void setEditable(boolean editable) {
        this.editable = editable;
        notifyDataSetChanged();
    }

    public void removeItem(UserAnime userAnime) {
        if (userAnimes != null && userAnime != null) {
            // List.remove(Object) drops the first element equal to the argument. When nothing
            // matches, the list is left unchanged but the redraw still happens.
            userAnimes.remove(userAnime);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return userAnimes == null ? 0 : userAnimes.size();
    }

    @Override
    public Object getItem(int position) {
        return userAnimes == null ? null : userAnimes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public List<UserAnime> getListData() {
        // With no data, a new empty list is returned on each call, so anything added to it is not
        // kept.
        return userAnimes == null ? new ArrayList<UserAnime>() : userAnimes;
    }

    @Override
    public boolean setListData(List<UserAnime> data) {
        this.userAnimes = data;
        notifyDataSetChanged();
        return false;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // Rows are inflated with the application context rather than the hosting activity.
        Context context = YukiApplication.getInstance();
        LayoutInflater vi = (LayoutInflater) YukiApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final ViewHolder holder;
        // Views are looked up, and fonts and corner radius set, only when a row is first inflated.
        // Recycled rows reuse the holder stored in the tag.
        if (v == null) {
            v = vi.inflate(R.layout.element_user_anime, null);
            holder = new ViewHolder();
            holder.deleteBtn = (ImageView) v.findViewById(R.id.deleteBtn);
            holder.imageView = (RoundImageView) v.findViewById(R.id.imageView);
            holder.imageView.setRectAdius(DensityUtil.dip2px(context, 6));
            holder.titleTextView = (TextView) v.findViewById(R.id.titleTextView);
            holder.titleTextView.setTypeface(FontUtil.getLTHTypeface());
            holder.categoriesTextView = (TextView) v.findViewById(R.id.categoriesTextView);
            holder.categoriesTextView.setTypeface(FontUtil.getLTHTypeface());
            holder.onairTextView = (TextView) v.findViewById(R.id.onairTextView);
            holder.onairTextView.setTypeface(FontUtil.getLTHTypeface());
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        UserAnime anime = (UserAnime) getItem(position);

        // Both branches set visibility because a recycled row keeps whatever the previous item
        // left.
        if (editable) {
            holder.deleteBtn.setVisibility(View.VISIBLE);
        } else {
            holder.deleteBtn.setVisibility(View.GONE);
        }

        // Left null when the anime has no image. Picasso, given a null path, makes no request and
        // shows the placeholder.
        String imageUrl = null;
        Image image = anime.getAnime().getImage();
        if (image != null) {
            // The URL is requested at the pixel size the layout gives the image view.
            int width = holder.imageView.getLayoutParams().width;
            int height = holder.imageView.getLayoutParams().height;
            imageUrl = image.getUrl(width, height);
        }
        Picasso.with(context).load(imageUrl).placeholder(R.drawable.placeholder).into(holder.imageView);

        String title = anime.getAnime().getName();
        holder.titleTextView.setText(title);

        // The text is cleared when nothing has been watched, so a recycled row does not keep the
        // previous anime's label.
        if (anime.getLatestWatchedEpNumber() != null) {
            holder.categoriesTextView.setText("看到第 " + anime.getLatestWatchedEpNumber() + " 话");
        } else {
            holder.categoriesTextView.setText(null);
        }

        // A total of 0 is treated as unknown and always shows progress. With 12 total and 8 aired,
        // the row shows "更新到 8 话". With 12 total and 12 aired, it shows "12 话全".
        if (anime.getAnime().getTotalEpCount() == 0 || anime.getAnime().getTotalEpCount() > anime.getAnime().getOnairEpNumber()) {
            holder.onairTextView.setText("更新到 " + anime.getAnime().getOnairEpNumber() + " 话");
        } else {
            holder.onairTextView.setText(anime.getAnime().getTotalEpCount() + " 话全");
        }
        return v;
    }

    public class ViewHolder {
        RoundImageView imageView;
        TextView titleTextView;
        TextView categoriesTextView;
        ImageView deleteBtn;
        TextView onairTextView;
    }
}
