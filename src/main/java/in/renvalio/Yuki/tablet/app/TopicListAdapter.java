/*
 * Binds a list of Topic objects to list rows that show the text with links, vote and reply counts,
 * the author's avatar and nickname, the time, and a grid of attached images. setListData swaps in
 * the backing list and refreshes, and getView reuses rows through a ViewHolder stored as each
 * row's tag. The grid width comes from the screen width read in the constructor or from
 * setDialogWidth, chosen by the is_hot_comment_multi resource flag. In the multi layout
 * setDialogWidth must be called before image rows are built, since the field starts at zero.
 */
package in.renvalio.Yuki.tablet.app;

import android.app.Activity;
import android.content.Context;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.api.TopicUnvoteApi;
import in.renvalio.Yuki.tablet.api.TopicVoteApi;
import in.renvalio.Yuki.tablet.data.DataReader;
import in.renvalio.Yuki.tablet.data.Topic;
import in.renvalio.Yuki.tablet.misc.TimeUtils;
import in.renvalio.Yuki.tablet.view.CircleImageTarget;
import in.renvalio.Yuki.tablet.view.CircleImageView;
import in.renvalio.Yuki.tablet.view.LoginReminderWindow;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.misc.DensityUtil;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.view.IHHListAdapter;

import java.util.ArrayList;
import java.util.List;

public class TopicListAdapter extends BaseAdapter implements IHHListAdapter<Topic> {
    private Activity activity;
    /**
     * Null until setListData is first called, so getCount, getItem and getListData each check for
     * null.
     */
    private List<Topic> topics;
    /**
     * Pixel width, read only when is_hot_comment_multi is true.
     */
    private int dialogWidth;

    /**
     * Filled only in the single-list layout and otherwise left null, so only the non-multi branch
     * of getView reads it.
     */
    private DisplayMetrics displaymetrics;

    public TopicListAdapter(Activity _activity) {
        activity = _activity;
        if(!activity.getResources().getBoolean(R.bool.is_hot_comment_multi)) {
            // single-list layout sizes images from the screen width
            displaymetrics = new DisplayMetrics();
            _activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        }else {
            Log.i("fuluchii", dialogWidth + " size.");
        }
    }

    @Override
    public List<Topic> getListData() {
        // With no data a fresh empty list is returned, so adding to it does not reach the adapter.
        return topics == null ? new ArrayList<Topic>() : topics;
    }

    @Override
    public boolean setListData(List<Topic> items) {
        // Keeps the caller's list reference, so later changes to that list show after the next
        // refresh; the result is false on every call.
        topics = items;
        notifyDataSetChanged();
        return false;
    }

    @Override
    public int getCount() {
        return topics == null ? 0 : topics.size();
    }

    @Override
    public Object getItem(int position) {
        return topics == null ? null : topics.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = vi.inflate(R.layout.comment_list_item, null);

            holder.commentText = (TextView) convertView.findViewById(R.id.commentText);
            holder.commentView = convertView.findViewById(R.id.commentView);

            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.diggText = (TextView) convertView.findViewById(R.id.diggText);
            holder.diggIcon = (ImageView) convertView.findViewById(R.id.diggIcon);
            holder.diggView = convertView.findViewById(R.id.diggView);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.userImage = (CircleImageView) convertView.findViewById(R.id.userImage);
            holder.userName = (TextView) convertView.findViewById(R.id.userName);

            holder.imageContainer = (LinearLayout) convertView.findViewById(R.id.imageContainer);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // getView is only asked for positions below getCount, so the list is non-null here.
        final Topic topic = topics.get(position);
        holder.content.setText(topic.getContent());
        Linkify.addLinks(holder.content, Linkify.ALL);
        holder.diggText.setText("" + topic.getVoteCount());
        holder.commentText.setText("" + topic.getReplyCount());

        holder.diggIcon.setSelected(topic.getVoted());
        // The listener is replaced on every bind so that it captures this row's topic, not the one
        // a recycled row last showed.
        holder.diggView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DataReader.getInstance().getCurrentUser() == null) {
                    LoginReminderWindow.init(activity).show();
                }else {
                    // These views are looked up under the clicked view, so the icon and count must
                    // sit inside the diggView layout.
                    ImageView diggIcon = (ImageView) v.findViewById(R.id.diggIcon);
                    TextView diggText = (TextView) v.findViewById(R.id.diggText);

                    AbsApi<Topic> topicVoteApi = null;
                    // The shown state decides vote or unvote, and the count is adjusted from the
                    // displayed text. The topic object takes the new state, so that a rebound row
                    // shows it.
                    if(diggIcon.isSelected()) {
                          topicVoteApi = new TopicUnvoteApi(topic.get_id());
                          // For example, a shown count of "12" becomes "11"; this parse needs
                          // plain digits, as set from getVoteCount at bind time.
                          diggText.setText((Integer.parseInt(diggText.getText().toString()) - 1) + "");
                          diggIcon.setSelected(false);
                    }else {
                          topicVoteApi = new TopicVoteApi(topic.get_id());
                          diggText.setText((Integer.parseInt(diggText.getText().toString()) + 1) + "");
                          diggIcon.setSelected(true);
                    }
                    topic.setVoted(diggIcon.isSelected());
                    topic.setVoteCount(Integer.parseInt(diggText.getText().toString()));
                    // The request is started only after the row and the topic already show the new
                    // state.
                    NetworkMgr.getInstance().startSync(topicVoteApi);
                }
            }
        });

        holder.time.setText(TimeUtils.format(topic.getInsertedTime()));
        holder.userName.setText(topic.getUser().getNickname());
        if (topic.getUser().getAvatar() != null) {
            // A 32 dp square converted to pixels, for example 64 px at density 2, is the size
            // requested from the avatar URL.
            int avatarSize = DensityUtil.dip2px(activity, 32);
            // The author's id is stored under the userImage id key on the view itself.
            holder.userImage.setTag(R.id.userImage, topic.getUser().get_id());
            Picasso.with(activity)
                    .load(topic.getUser().getAvatar().getUrl(avatarSize, avatarSize))
                    .placeholder(R.drawable.global_avatar)
                    .fetch();
            // CircleImageTarget receives the loaded bitmap and sets it on the round image view.
            Picasso.with(activity)
                    .load(topic.getUser().getAvatar().getUrl(avatarSize, avatarSize))
                    .placeholder(R.drawable.global_avatar)
                    .into(new CircleImageTarget(holder.userImage));
        } else {
            // A recycled row must not keep the previous user's picture or link.
            holder.userImage.setImageResource(R.drawable.global_avatar);
            holder.userImage.setOnClickListener(null);
        }

        // Null and empty image arrays are treated alike and hide the grid.
        if (topic.getImages() == null || topic.getImages().length == 0) {
            holder.imageContainer.setVisibility(View.GONE);
        } else {
            holder.imageContainer.setVisibility(View.VISIBLE);
            // A recycled row still holds the previous topic's image rows, so they are cleared
            // before new ones are added.
            holder.imageContainer.removeAllViews();

            // three images per row
            int rowCount = (topic.getImages().length + 2) / 3;
            for (int i=0; i<rowCount; i++){
                LinearLayout rowLayout = new LinearLayout(activity);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                int spareWidth = 0;
                if(activity.getResources().getBoolean(R.bool.is_hot_comment_multi)) {
                    // For example, a dialog width of 600 px at density 2 gives 600 - 8 = 592, so
                    // each row is 197 px tall.
                    spareWidth = dialogWidth - DensityUtil.dip2px(activity, 4);
                    Log.i("fuluchii", "size:" + dialogWidth);
                }else {
                    // For example, a screen 1080 px wide at density 2 gives 1080 - 32 = 1048, so
                    // rows are 349 px tall and each image 333 px square.
                    spareWidth = displaymetrics.widthPixels - DensityUtil.dip2px(activity, 16);
                }
                LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spareWidth / 3);
                rowLayout.setLayoutParams(llParam);
                // Row i takes images i*3 up to but not including the smaller of (i+1)*3 and the
                // image count; with 7 images the third row takes index 6 only.
                for (int j = i *3; j < Math.min((i + 1) * 3, topic.getImages().length); j++) {
                    ImageView imageView = new ImageView(activity);
                    // first width, second height
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(spareWidth / 3 - 8 * 2, spareWidth / 3 - 8 * 2);
                    // The 8 px margin on each side adds 16 per axis, which is the amount taken off
                    // the cell size, so three cells fit the row width and height.
                    params.setMargins(8,8,8,8);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setBackgroundResource(R.color.PlaceholderBackground);
                    Picasso.with(activity)
                            .load(topic.getImages()[j].getUrl(spareWidth / 3 - 8* 2, spareWidth / 3 - 8 * 2))
                            .placeholder(R.drawable.global_thumb)
                            .into(imageView);
                    rowLayout.addView(imageView, params);
                }

                holder.imageContainer.addView(rowLayout);
            }
        }

        return convertView;
    }

    /**
     * Caches the row's child views so a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {
        TextView commentText;
        View commentView;
        TextView content;
        TextView diggText;
        ImageView diggIcon;
        View diggView;
        TextView time;
        CircleImageView userImage;
        TextView userName;
        LinearLayout imageContainer;
    }

    // Set to fix the width;
    public void setDialogWidth(int width){
        // Read only while rows are bound, so a new width affects rows bound after the call, not
        // rows already shown.
        this.dialogWidth = width;
    }
}
