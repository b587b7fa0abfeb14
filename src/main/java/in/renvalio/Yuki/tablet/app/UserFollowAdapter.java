/*
 * Adapter for rows of users, each with a nickname, a round avatar and a follow toggle. The
 * button's selected state stands for "not yet following", so tapping a selected button follows and
 * tapping an unselected one unfollows. A tap updates the User object and the button at once and
 * then sends the matching request. It shows a login reminder on the given Activity when no account
 * is logged in.
 */
package in.renvalio.Yuki.tablet.app;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.api.UserFollowApi;
import in.renvalio.Yuki.tablet.api.UserUnfollowApi;
import in.renvalio.Yuki.tablet.data.DataReader;
import in.renvalio.Yuki.tablet.data.User;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.Yuki.tablet.view.CircleImageTarget;
import in.renvalio.Yuki.tablet.view.CircleImageView;
import in.renvalio.Yuki.tablet.view.LoginReminderWindow;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.misc.DensityUtil;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.view.IHHListAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserFollowAdapter extends BaseAdapter implements IHHListAdapter<User> {

    private List<User> users;
    /**
     * Used only to host the login reminder popup.
     */
    private Activity activity;

    public UserFollowAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return users == null ? 0 : users.size();
    }

    @Override
    public Object getItem(int position) {
        return users == null ? null : users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup viewGroup) {
        LayoutInflater vi = (LayoutInflater) YukiApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewHolder holder;
        if (v == null) {
            v = vi.inflate(R.layout.user_follow_item, null);
            holder = new ViewHolder();
            holder.userName = (TextView) v.findViewById(R.id.userName);
            holder.userName.setTypeface(FontUtil.getLTHTypeface());
            holder.userImage = (CircleImageView) v.findViewById(R.id.userImage);
            holder.followBtn = (TextView) v.findViewById(R.id.followBtn);
            holder.followBtn.setTypeface(FontUtil.getLTHTypeface());
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        final User user = (User) getItem(position);
        holder.userName.setText(user.getNickname());
        holder.userImage.setTag(R.id.userImage, user.get_id());
        // A load still running for the row's previous user is dropped, so it cannot land here.
        Picasso.with(YukiApplication.getInstance()).cancelRequest(holder.avatarTarget);
        if (user.getAvatar() != null) {
            // The avatar is requested at 32dp square. fetch() warms Picasso's cache, then the same
            // URL is loaded into a target for this row.
            Picasso.with(YukiApplication.getInstance()).load(user.getAvatar().getUrl(DensityUtil.dip2px(YukiApplication.getInstance(), 32),
                    DensityUtil.dip2px(YukiApplication.getInstance(), 32))).fetch();
            // Picasso keeps only a weak reference to a Target, so the holder keeps a strong one.
            // The holder also keeps it so the next bind of this row can cancel it.
            holder.avatarTarget = new CircleImageTarget(holder.userImage);
            Picasso.with(YukiApplication.getInstance()).load(user.getAvatar().getUrl(DensityUtil.dip2px(YukiApplication.getInstance(), 32),
                    DensityUtil.dip2px(YukiApplication.getInstance(), 32))).into(holder.avatarTarget);
        } else {
            // No picture and no tap left over from the row's previous user.
            holder.userImage.setImageResource(R.drawable.global_avatar);
            holder.userImage.setOnClickListener(null);
        }

        // Already following gives the label "已关注" and an unselected button. Not following gives
        // "关注" and a selected button, which the click handler reads as "follow".
        if (user.isFollowing()) {
            holder.followBtn.setText("已关注");
            holder.followBtn.setSelected(false);
        } else {
            holder.followBtn.setText("关注");
            holder.followBtn.setSelected(true);
        }

        // A new listener is set on each bind so that it captures this row's user and holder, not
        // those of the row's earlier occupant.
        holder.followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                User currentUser = DataReader.getInstance().getCurrentUser();
                if (currentUser == null) {
                    LoginReminderWindow.init(activity).show();
                } else {
                    // view is the follow button itself, so its current selected state, from the
                    // last bind or click, decides which request is sent.
                    AbsApi<Serializable> api = null;
                    // follow or unfollow the user shown in this row
                    if (view.isSelected()) {
                        api = new UserFollowApi(user.get_id());
                        user.followUser();
                        holder.followBtn.setSelected(false);
                        holder.followBtn.setText("已关注");
                    } else {
                        api = new UserUnfollowApi(user.get_id());
                        user.unFollowUser();
                        holder.followBtn.setSelected(true);
                        holder.followBtn.setText("关注");
                    }
                    // The User object changes with the button, so when the row is bound again
                    // getView sets the same label from user.isFollowing().
                    NetworkMgr.getInstance().startSync(api);
                }
            }
        });

        return v;
    }

    @Override
    public List<User> getListData() {
        return users == null ? new ArrayList<User>() : users;
    }

    @Override
    public boolean setListData(List<User> data) {
        this.users = data;
        notifyDataSetChanged();
        return true;
    }

    /**
     * avatarTarget stays null until this row first binds a user who has an avatar.
     */
    private class ViewHolder {
        public TextView userName;
        public CircleImageView userImage;
        public TextView followBtn;
        public CircleImageTarget avatarTarget;
    }
}
