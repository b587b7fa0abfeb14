/*
 * Binds a list of episode comments to rows of comment_list_item. Each row shows the author, time,
 * reply and vote counts, and the comment text parsed as HTML, with #tag# runs turned into search
 * links. Two flags add an episode-number prefix to the text and an episode panel that opens the
 * anime page. The vote area toggles a vote locally, stores the new state in the EpComment, and
 * fires a vote or unvote call without waiting for its result. setListData replaces the backing
 * list and redraws.
 */
package in.renvalio.Yuki.tablet.app;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.usepropeller.routable.Router;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.api.CommentUnvoteApi;
import in.renvalio.Yuki.tablet.api.CommentVoteApi;
import in.renvalio.Yuki.tablet.data.CommentVote;
import in.renvalio.Yuki.tablet.data.DataReader;
import in.renvalio.Yuki.tablet.data.EpComment;
import in.renvalio.Yuki.tablet.data.Image;
import in.renvalio.Yuki.tablet.misc.TimeUtils;
import in.renvalio.Yuki.tablet.misc.TrackUtil;
import in.renvalio.Yuki.tablet.view.CircleImageTarget;
import in.renvalio.Yuki.tablet.view.CircleImageView;
import in.renvalio.Yuki.tablet.view.LoginReminderWindow;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.misc.DensityUtil;
import in.renvalio.peterson.misc.StringUtil;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.view.IHHListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class EpisodeCommentAdapter extends BaseAdapter implements IHHListAdapter<EpComment> {

    /**
     * Caches a row's child views, stored as the row's tag, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView   commentText;
        View       commentView;
        TextView   content;
        ImageView  diggIcon;
        TextView   diggText;
        View       diggView;
        TextView   time;
        CircleImageView  userImage;
        TextView   userName;

        View epModule;
        TextView epName;
        TextView epDesc;
        ImageView epImage;
    }

    private Activity activity;

    private List<EpComment> epComments;

    /**
     * When set, the text starts with a colored "#EP<number>" label; this reads each comment's
     * episode, so every comment needs one.
     */
    private boolean showEpNumeber = false;
    /**
     * When set, rows whose comment has an episode show the episode panel; all other rows hide it.
     */
    private boolean showEpModule = false;

    public EpisodeCommentAdapter(Activity activity, boolean showEpNumeber) {
        this.activity = activity;
        this.showEpNumeber = showEpNumeber;
    }

    public EpisodeCommentAdapter(Activity activity) {
        this(activity, false);
    }

    public void setShowEpModule(boolean showEpModule) {
        this.showEpModule = showEpModule;
    }

    /**
     * Never returns null. With no data set it returns a new empty list that is not stored, so
     * adding to it changes nothing.
     */
    public List<EpComment> getListData() {
        return epComments == null ? new ArrayList<EpComment>() : epComments;
    }

    /**
     * Keeps the caller's list object itself, then redraws; always returns false.
     */
    public boolean setListData(List<EpComment> data) {
        this.epComments = data;
        notifyDataSetChanged();
        return false;
    }

    public int getCount() {
        return epComments == null ? 0 : epComments.size();
    }

    /**
     * Returns null before any data is set; otherwise the position must be in range.
     */
    public Object getItem(int position) {
        return epComments == null ? null : epComments.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the data changes.
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;
        if(view == null) {
            holder = new ViewHolder();
            // Inflated without a parent, so the root's layout params from the XML are not applied.
            view = inflater.inflate(R.layout.comment_list_item, null);

            holder.commentText = (TextView)view.findViewById(R.id.commentText);
            holder.commentView = view.findViewById(R.id.commentView);
            holder.content = (TextView)view.findViewById(R.id.content);
            holder.diggText = (TextView)view.findViewById(R.id.diggText);
            holder.diggIcon = (ImageView)view.findViewById(R.id.diggIcon);
            holder.diggView = view.findViewById(R.id.diggView);
            holder.time = (TextView)view.findViewById(R.id.time);
            holder.userImage = (CircleImageView)view.findViewById(R.id.userImage);
            holder.userName = (TextView)view.findViewById(R.id.userName);
            // Tagged once when the row is created, because the value is the same for every
            // comment.
            holder.userImage.setTag(R.id.name, "ep");
            holder.epModule = view.findViewById(R.id.epModule);
            holder.epName = (TextView)view.findViewById(R.id.epName);
            holder.epDesc = (TextView)view.findViewById(R.id.epDesc);
            holder.epImage = (ImageView)view.findViewById(R.id.epImage);

            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        // Reads the list directly, so getView must not run while no data is set.
        final EpComment epComment = epComments.get(position);
        holder.commentText.setText("" + epComment.getReplyCount());

        if ( showEpNumeber ) {
            final StringBuilder htmlStr = new StringBuilder();
            // Example: episode 12 and content "nice" give "#EP12  nice", with the label wrapped in
            // a font color tag; the whole string then goes through Html.fromHtml.
            htmlStr.append("<font color='#FF7D2B'>#EP").append(epComment.getEp().getNumber()).append("  </font>").append(epComment.getContent());
            holder.content.setText( Html.fromHtml(htmlStr.toString()) );
        } else {
            holder.content.setText( Html.fromHtml(epComment.getContent()) );
        }

        // The check looks at the raw content: any "/" anywhere turns off tag links for the whole
        // comment.
        if (!epComment.getContent().contains("/")) {
            // Matches '#', then one or more characters that are not a backslash, '#', '|' or '.',
            // then '#'. Linkify prefixes the whole match with the scheme, so "#spring#" links to
            // the search address ending in "#spring#". Matching runs on the displayed text, after
            // HTML parsing.
            Pattern pattern = Pattern.compile("#([^\\\\#|.]+)#");
            String schema = "pudding://comment/search/";
            Linkify.addLinks(holder.content, pattern, schema);
        }


        // The panel needs both the flag and an episode; otherwise it is hidden, which also clears
        // it on recycled rows.
        if (showEpModule && epComment.getEp() != null) {
            holder.epModule.setVisibility(View.VISIBLE);
            holder.epName.setText(epComment.getEp().getAnimeName() + " EP" + epComment.getEp().getNumber());
            if (!TextUtils.isEmpty(epComment.getEp().getAnimeImageUrl())) {
                Image image = new Image();
                image.setUrl(epComment.getEp().getAnimeImageUrl());
                // Asks for an image sized to the view's layout params, in pixels.
                int width = holder.epImage.getLayoutParams().width;
                int height =  holder.epImage.getLayoutParams().height;
                Picasso.with(activity)
                        .load(image.getUrl(width, height))
                        .placeholder(R.drawable.placeholder)
                        .into(holder.epImage);
            }
            if (epComment.getEp().getAnimeCategoryNames() != null) {
                holder.epDesc.setText(StringUtil.implode(epComment.getEp().getAnimeCategoryNames(), " / "));
            }
            holder.epModule.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Set on every bind and capturing this row's comment, so a recycled row opens
                    // the matching anime.
                    Router.sharedRouter().open("anime/" + epComment.getEp().getAnimeId());
                }
            });
        } else {
            holder.epModule.setVisibility(View.GONE);
        }

        holder.diggText.setText("" + epComment.getVoteCount());
        holder.diggIcon.setSelected(epComment.isVoted());
        // Replaced on every bind, so a click always acts on the comment this row currently shows.
        holder.diggView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Guests get the login prompt, and nothing about the vote changes.
                if(DataReader.getInstance().getCurrentUser() == null){
                    TrackUtil.trackEvent("ep", "comment.module_vote.click_not.login");
                    LoginReminderWindow.init(activity).show();
                } else {
                    // The clicked view is diggView, so the icon and the count must lie inside it
                    // to be found.
                    ImageView imageView = (ImageView) view.findViewById(R.id.diggIcon);
                    TextView voteText = (TextView) view.findViewById(R.id.diggText);

                    AbsApi<CommentVote> voteApi;
                    // The icon's selected state starts as the comment's voted flag at bind time;
                    // selected means the user has voted, so this click takes the vote back.
                    if (imageView.isSelected()) {
                        TrackUtil.trackEvent("ep", "comment.module_unvote.click");
                        voteApi = new CommentUnvoteApi(epComment.get_id());
                        // The new count comes from the displayed number: "5" becomes 4 on unvote
                        // and 6 on vote. A non-numeric label would make parseInt throw
                        // NumberFormatException.
                        voteText.setText("" + (Integer.parseInt(voteText.getText().toString()) - 1));
                        imageView.setSelected(false);
                    } else {
                        TrackUtil.trackEvent("ep", "comment.module_vote.click");
                        voteApi = new CommentVoteApi(epComment.get_id());
                        voteText.setText("" + (Integer.parseInt(voteText.getText().toString()) + 1));
                        imageView.setSelected(true);
                    }
                    // The comment keeps the new state too, so a rebound row shows it. Nothing here
                    // listens for the result, so both keep it whether the call succeeds or fails.
                    epComment.setVoted(imageView.isSelected());
                    epComment.setVoteCount(Integer.parseInt(voteText.getText().toString()));
                    NetworkMgr.getInstance().startSync(voteApi);
                }
            }
        });
        holder.time.setText(TimeUtils.format(epComment.getInsertedTime()));
        holder.userName.setText(epComment.getUser().getNickname());

        // The avatar is requested at 32dp, converted to pixels. fetch first warms Picasso's cache,
        // then the same URL is loaded into a circular target for this row's image view.
        if (epComment.getUser().getAvatar() != null) {
            int size = DensityUtil.dip2px(activity, 32);
            // Stores the author id on the image view under a second tag key.
            holder.userImage.setTag(R.id.userImage, epComment.getUser().get_id());
            Picasso.with(activity)
                    .load(epComment.getUser().getAvatar().getUrl(size, size))
                    .placeholder(R.drawable.global_avatar)
                    .fetch();


            Picasso.with(activity)
                    .load(epComment.getUser().getAvatar().getUrl(size, size))
                    .placeholder(R.drawable.global_avatar)
                    .into(new CircleImageTarget(holder.userImage));
        } else {
            holder.userImage.setImageResource(R.drawable.global_avatar);
            // With no avatar, the default image is shown and any click listener is cleared.
            holder.userImage.setOnClickListener(null);
        }

        return view;
    }
}
