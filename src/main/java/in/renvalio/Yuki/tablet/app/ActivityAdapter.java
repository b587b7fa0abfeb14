/*
 * Binds a list of Activity items to comment rows, where each item holds an EpComment as its
 * related object and a User as its owner. Each row shows the author, text, vote count and an
 * episode block. getView reuses rows through a ViewHolder stored in the view's tag. Tapping the
 * vote area updates the row at once, writes the new state back into the EpComment, then starts a
 * vote or unvote request; tapping the episode block opens the anime route. The prefix is passed as
 * the tracking category for every event.
 */
package in.renvalio.Yuki.tablet.app;

import android.text.TextUtils;
import android.text.util.Linkify;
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
import in.renvalio.Yuki.tablet.data.Activity;
import in.renvalio.Yuki.tablet.data.CommentVote;
import in.renvalio.Yuki.tablet.data.DataReader;
import in.renvalio.Yuki.tablet.data.EpComment;
import in.renvalio.Yuki.tablet.data.Image;
import in.renvalio.Yuki.tablet.data.User;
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

import java.util.List;
import java.util.regex.Pattern;

public class ActivityAdapter extends BaseAdapter implements IHHListAdapter<Activity> {

	/**
	 * setListData replaces this list as a whole. It may be null, and getCount and getItem then
	 * treat it as empty.
	 */
	private List<Activity> data;
	private android.app.Activity activity;
	/**
	 * Decides only whether the avatar view gets the user id tag; the shorter constructor passes
	 * true.
	 */
	private boolean isImageClickable = true;
	private String prefix = "";

	public ActivityAdapter(android.app.Activity activity,
						   boolean isImageClickable, String prefix) {
		this.activity = activity;
		this.isImageClickable = isImageClickable;
		this.prefix = prefix;
	}
	public ActivityAdapter(android.app.Activity activity, String prefix) {
		this(activity, true, prefix);
	}

	@Override
	public List<Activity> getListData() {
		return this.data;
	}

	@Override
	public boolean setListData(List<Activity> data) {
		this.data = data;
		this.notifyDataSetChanged();
		
		// Always returns false after refreshing the list.
		return false;
	}
	
	@Override
	public int getCount() {
		return this.data == null ? 0 : this.data.size();
	}

	@Override
	public Object getItem(int i) {
		return this.data == null ? null : this.data.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View v, ViewGroup vg) {
		ViewHolder vh;
		
		if (v == null) {
			vh = new ViewHolder();
			
			v = this.activity.getLayoutInflater().inflate(R.layout.comment_list_item, null);
			
			vh.commentText = (TextView) v.findViewById(R.id.commentText);
			vh.commentView = v.findViewById(R.id.commentView);
			vh.content = (TextView) v.findViewById(R.id.content);
			vh.diggText = (TextView) v.findViewById(R.id.diggText);
			vh.diggIcon = (ImageView) v.findViewById(R.id.diggIcon);
			vh.diggView = v.findViewById(R.id.diggView);
			vh.time = (TextView) v.findViewById(R.id.time);
			vh.userImage = (CircleImageView) v.findViewById(R.id.userImage);
			vh.userName = (TextView) v.findViewById(R.id.userName);
			vh.epModule = v.findViewById(R.id.epModule);
			vh.epName = (TextView) v.findViewById(R.id.epName);
			vh.epDesc = (TextView) v.findViewById(R.id.epDesc);
			vh.epImage = (ImageView) v.findViewById(R.id.epImage);

			// The prefix tag is written only once, when the row is inflated, because it is the
			// same for every row.
			vh.userImage.setTag(R.id.name, ActivityAdapter.this.prefix);
			
			v.setTag(vh);
		} else {
			vh = (ViewHolder) v.getTag();
		}

		Activity activity = this.data.get(i);
		// These casts assume every Activity carries an EpComment and a User; any other type throws
		// ClassCastException here.
		final EpComment epComment = (EpComment) activity.getRelatedObject();
		User user = (User) activity.getOwnerObject();

		vh.commentText.setText(epComment.getReplyCount() + "");
		vh.content.setText(epComment.getContent());
		// Hashtag links are added only when the content has no slash. The pattern matches text
		// between two # signs that holds no backslash, #, | or dot, such as #Summer#, and links it
		// under the comment search scheme.
		if (!epComment.getContent().contains("/")) {
			Pattern p = Pattern.compile("#([^\\\\#|.]+)#");
			String scheme = "pudding://comment/search/";

			Linkify.addLinks(vh.content, p, scheme);
		}

		vh.diggText.setText(epComment.getVoteCount() + "");
		vh.diggIcon.setSelected(epComment.isVoted());
		
		// A new listener is set on each bind, so it captures this row's epComment and not the one
		// a recycled view showed before.
		vh.diggView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no logged-in user, nothing changes and the login reminder is shown.
				if (DataReader.getInstance().getCurrentUser() == null) {
					LoginReminderWindow.init(ActivityAdapter.this.activity).show();
				} else {
					// The icon and the count are found under the clicked view, so both must be
					// children of diggView. The icon's selected state, not epComment.isVoted(),
					// decides between vote and unvote.
					ImageView diggIcon = (ImageView) v.findViewById(R.id.diggIcon);
					TextView diggText = (TextView) v.findViewById(R.id.diggText);
					AbsApi<CommentVote> api;

					if (diggIcon.isSelected()) {
						api = new CommentUnvoteApi(epComment.get_id());
						
						// The count is parsed back from the displayed text, so a shown 5 becomes 4
						// on unvote.
						diggText.setText((Integer.parseInt(diggText.getText().toString()) - 1) 
								+ "");
						diggIcon.setSelected(false);

						TrackUtil.trackEvent(ActivityAdapter.this.prefix,
								"unvote." + epComment.get_id() + ".click");
					} else {
						api = new CommentVoteApi(epComment.get_id());
						
						// Example: a shown count of 5 becomes 6, and the icon is marked selected.
						diggText.setText((Integer.parseInt(diggText.getText().toString()) + 1) 
								+ "");
						diggIcon.setSelected(true);

						TrackUtil.trackEvent(ActivityAdapter.this.prefix,
								"vote." + epComment.get_id() + ".click");
					}
					// The activity keeps the new state, so a rebound row shows it too.
					epComment.setVoted(diggIcon.isSelected());
					epComment.setVoteCount(Integer.parseInt(diggText.getText().toString()));
					activity.setRelatedObject(epComment);
					
					// The request starts only after the row and the comment already show the new
					// state.
					NetworkMgr.getInstance().startSync(api);
				}
			}
		});
		
		vh.time.setText(TimeUtils.format(epComment.getInsertedTime()));
		vh.userName.setText(user.getNickname());
		
		if (this.isImageClickable) {
			// The user id tag is set only when avatars are clickable.
			vh.userImage.setTag(R.id.userImage, user.get_id());
		}
		
		if (user.getAvatar() != null) {
			// The avatar is requested at 32 dp, converted to pixels, on both sides. fetch() first
			// loads it into Picasso's cache, then the second load draws it through
			// CircleImageTarget.
			int size = DensityUtil.dip2px(this.activity, 32.0F);
			
			Picasso.with(this.activity)
				.load(user.getAvatar().getUrl(size, size))
				.placeholder(R.drawable.global_avatar).fetch();
			Picasso.with(this.activity)
				.load(user.getAvatar().getUrl(size, size))
				.placeholder(R.drawable.global_avatar)
				.into(new CircleImageTarget(vh.userImage));
		}
		
		vh.epModule.setVisibility(View.VISIBLE);
		// Example: anime name "Foo" with episode number 3 gives "Foo EP3".
		vh.epName.setText(epComment.getEp().getAnimeName() + " EP" + epComment.getEp().getNumber());

		if (!TextUtils.isEmpty(epComment.getEp().getAnimeImageUrl())) {
			Image image = new Image();
			
			image.setUrl(epComment.getEp().getAnimeImageUrl());

			// The requested size comes from the image view's layout params, so the URL asks for
			// the view's declared width and height.
			int w = vh.epImage.getLayoutParams().width;
			int h = vh.epImage.getLayoutParams().height;
			
			Picasso.with(this.activity)
					.load(image.getUrl(w, h))
					.placeholder(R.drawable.placeholder)
					.into(vh.epImage);
		}

		if (epComment.getEp().getAnimeCategoryNames() != null) {
			// Category names are joined by StringUtil.implode with " / " as the separator.
			vh.epDesc.setText(StringUtil.implode(epComment.getEp().getAnimeCategoryNames()
					, " / "));
		}
		
		vh.epModule.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the route built from the episode's anime id, then logs ep.<comment
				// id>.click under the prefix.
				Router.sharedRouter().open("anime/" + epComment.getEp().getAnimeId());

				TrackUtil.trackEvent(ActivityAdapter.this.prefix,
						"ep." + epComment.get_id() + ".click");
			}
		});
		
		return v;
	}
	
	/**
	 * Caches a row's child views so that a recycled row skips findViewById.
	 */
	private class ViewHolder {
		TextView commentText;
		View commentView;
		TextView content;
		TextView diggText;
		View diggView;
		ImageView diggIcon;
		TextView time;
		CircleImageView userImage;
		TextView userName;
		TextView epName;
		TextView epDesc;
		ImageView epImage;
		View epModule;
	}

}
