/*
 * Supplies a list view with the replies of a topic, one row per TopicReply, showing avatar,
 * nickname, time, text and image thumbnails in rows of three. setListData swaps the data as a
 * whole and refreshes the list. getView reuses row views through a ViewHolder kept in each row's
 * tag and rebuilds the image grid on every bind.
 */
package in.renvalio.Yuki.tablet.app;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.data.TopicReply;
import in.renvalio.Yuki.tablet.misc.TimeUtils;
import in.renvalio.Yuki.tablet.view.CircleImageTarget;
import in.renvalio.Yuki.tablet.view.CircleImageView;
import in.renvalio.peterson.misc.DensityUtil;
import in.renvalio.peterson.view.IHHListAdapter;

import java.util.ArrayList;
import java.util.List;

public class TopicReplyAdapter extends BaseAdapter implements IHHListAdapter<TopicReply> {

    private Activity activity;
    private List<TopicReply> topicReplies;
    /**
     * Filled with the display metrics in the constructor.
     */
    private DisplayMetrics displaymetrics;

    public TopicReplyAdapter(Activity activity) {
        this.activity = activity;
        this.displaymetrics = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
    }

    @Override
    public List<TopicReply> getListData() {
        // Before any data is set this returns a new empty list; changes made to it are not kept by
        // the adapter.
        return this.topicReplies == null ? new ArrayList<TopicReply>() : this.topicReplies;
    }

    @Override
    public boolean setListData(List<TopicReply> data) {
        this.topicReplies = data;
        this.notifyDataSetChanged();
        return false;
    }

    @Override
    public int getCount() {
        return this.topicReplies == null ? 0 : this.topicReplies.size();
    }

    @Override
    public Object getItem(int i) {
        return this.topicReplies == null ? null : this.topicReplies.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so an id follows the row's place and not the reply.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = activity.getLayoutInflater().inflate(R.layout.comment_reply_item, null);
            holder.userImage = (CircleImageView) convertView.findViewById(R.id.userImage);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.userName = (TextView) convertView.findViewById(R.id.userName);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.container = (LinearLayout) convertView.findViewById(R.id.itemContainer);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TopicReply topicReply = this.topicReplies.get(i);
        holder.userImage.setTag(R.id.userImage, topicReply.getUser().get_id());
        // fetch fills Picasso's cache, and the second load draws the avatar into the holder's view
        // through CircleImageTarget.
        Picasso.with(activity).load(topicReply.getUser().getAvatar().getUrl()).fetch();
        Picasso.with(activity).load(topicReply.getUser().getAvatar().getUrl()).into(new CircleImageTarget(holder.userImage));
        holder.userName.setText(topicReply.getUser().getNickname());
        holder.time.setText(TimeUtils.format(topicReply.getInsertedTime()));

        if (topicReply.getRelatedReply() != null) {
            StringBuilder htmlStr = new StringBuilder();
            // Nickname and content are HTML-escaped, so only the font tag is interpreted;
            // String.valueOf turns a null into the text null.
            htmlStr.append("<font color='#FF7D2B'>").append("@").append(TextUtils.htmlEncode(String.valueOf(topicReply.getRelatedReply().getUser().getNickname()))).append("：</font>");
            htmlStr.append(TextUtils.htmlEncode(String.valueOf(topicReply.getContent())));
            holder.content.setText(Html.fromHtml(htmlStr.toString()));
        } else {
            holder.content.setText(topicReply.getContent());
        }

        // Runs after setText, so links are found in the final text, reply prefix included.
        Linkify.addLinks(holder.content, Linkify.ALL);

        if (topicReply.getImages() != null && topicReply.getImages().length != 0) {
            holder.container.setVisibility(View.VISIBLE);
            // Clearing first stops a recycled row from keeping the previous reply's images.
            holder.container.removeAllViews();
            // Rounds up to whole rows of three: 4 images give (4 + 2) / 3 = 2 rows, 3 images give
            // 1.
            int row = (topicReply.getImages().length + 2) / 3;
            for (int j=0; j<row; ++j) {
                LinearLayout rowView = new LinearLayout(activity);
                rowView.setOrientation(LinearLayout.HORIZONTAL);
                // Usable width is the decor view less 16 dp. Each row is a third of it high and
                // each image that third minus 16 px for its 8 px margins. At 1080 px and density
                // 2, 1048 px gives 349 px rows and 333 px images.
                int spareWidth = activity.getWindow().getDecorView().getWidth() - DensityUtil.dip2px(activity, 16);
                rowView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, spareWidth / 3));
                // k covers this row's slice, from j*3 up to the smaller of (j+1)*3 and the image
                // count, so the last row may hold fewer than three.
                for (int k=j*3; k<Math.min((j + 1) * 3, topicReply.getImages().length); ++k) {
                    ImageView image = new ImageView(activity);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(spareWidth / 3 - 16,
                            spareWidth / 3 - 16);
                    lp.setMargins(8, 8, 8, 8);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    image.setBackgroundResource(R.color.PlaceholderBackground);
                    // Each image is requested at the cell size in pixels, with a placeholder shown
                    // until it loads.
                    Picasso.with(activity).load(topicReply.getImages()[k].getUrl(spareWidth / 3 - 16, spareWidth / 3 - 16)).placeholder(R.drawable.global_thumb).into(image);
                    rowView.addView(image, lp);
                }
                holder.container.addView(rowView);
            }
        } else {
            holder.container.setVisibility(View.GONE);
        }

        return convertView;
    }

    private class ViewHolder {
        CircleImageView userImage;
        TextView time;
        TextView userName;
        TextView content;
        LinearLayout container;
    }
}
