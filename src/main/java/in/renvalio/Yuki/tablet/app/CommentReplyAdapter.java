/*
 * Backs a list of comment replies through the IHHListAdapter contract. A loader hands in the list
 * with setListData, and getView builds each row from that list. Inflated rows are reused through a
 * ViewHolder kept in the row's tag. getCount and getItem treat a null list as empty.
 */
package in.renvalio.Yuki.tablet.app;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.data.CommentReply;
import in.renvalio.Yuki.tablet.misc.TimeUtils;
import in.renvalio.Yuki.tablet.view.CircleImageTarget;
import in.renvalio.Yuki.tablet.view.CircleImageView;
import in.renvalio.peterson.view.IHHListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Replies to a comment, one row each: avatar, nickname, time and content. A reply to another
 * reply starts with "@nickname：". Same rows as TopicReplyAdapter, without images.
 */
public class CommentReplyAdapter extends BaseAdapter implements IHHListAdapter<CommentReply> {

    /**
     * Used both to inflate rows and as Picasso's context.
     */
    private Activity activity;
    private List<CommentReply> commentReplies;

    public CommentReplyAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public List<CommentReply> getListData() {
        // With no data set, a new empty list is returned, so changes to it are not kept by the
        // adapter.
        return this.commentReplies == null ? new ArrayList<CommentReply>() : this.commentReplies;
    }

    /**
     * Replaces the whole list rather than appending to it, then redraws. It always returns false.
     */
    @Override
    public boolean setListData(List<CommentReply> data) {
        this.commentReplies = data;
        this.notifyDataSetChanged();
        return false;
    }

    @Override
    public int getCount() {
        return this.commentReplies == null ? 0 : this.commentReplies.size();
    }

    @Override
    public Object getItem(int i) {
        return this.commentReplies == null ? null : this.commentReplies.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Inflates a row only when no recycled view is given; otherwise it takes the ViewHolder back
     * from the recycled view's tag and rebinds every field, so no value from the previous reply is
     * left behind.
     */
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
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CommentReply commentReply = this.commentReplies.get(i);
        // Keyed tag on the avatar view, separate from the plain tag that holds the row's
        // ViewHolder on convertView; it records which user the avatar shows.
        holder.userImage.setTag(R.id.userImage, commentReply.getUser().get_id());
        // Loads the avatar's plain url, not a sized one, into a target that draws it round.
        Picasso.with(activity).load(commentReply.getUser().getAvatar().getUrl()).into(new CircleImageTarget(holder.userImage));
        holder.userName.setText(commentReply.getUser().getNickname());
        holder.time.setText(TimeUtils.format(commentReply.getInsertedTime()));

        // In this branch String.valueOf turns a null nickname or content into the text "null"
        // instead of throwing.
        if (commentReply.getRelatedReply() != null) {
            // The nickname and content are HTML-escaped because they go into markup for
            // Html.fromHtml.
            StringBuilder htmlStr = new StringBuilder();
            htmlStr.append("<font color='#FF7D2B'>").append("@").append(TextUtils.htmlEncode(String.valueOf(commentReply.getRelatedReply().getUser().getNickname()))).append("：</font>");
            htmlStr.append(TextUtils.htmlEncode(String.valueOf(commentReply.getContent())));
            holder.content.setText(Html.fromHtml(htmlStr.toString()));
        } else {
            holder.content.setText(commentReply.getContent());
        }
        // Must follow setText, because it scans the text now in the view. It makes web addresses,
        // emails and phone numbers in either branch's text tappable.
        Linkify.addLinks(holder.content, Linkify.ALL);

        return convertView;
    }

    /**
     * Caches the four child views, so findViewById runs once per inflated row instead of once per
     * bind.
     */
    private class ViewHolder {
        CircleImageView userImage;
        TextView time;
        TextView userName;
        TextView content;
    }
}
