/*
 * Multi-column variant of the group adapter that fills one cell at a time for MultiColListAdapter,
 * which supplies the list and activity fields. Each cell shows name, icon and counts, and attaches
 * its own click handler that routes to the group page, since GroupFragment sets no item click
 * listener in this mode. The loader swaps data in through setListData.
 */
package in.renvalio.Yuki.tablet.app;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.usepropeller.routable.Router;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.data.Group;
import in.renvalio.Yuki.tablet.view.RoundImageView;
import in.renvalio.peterson.misc.DensityUtil;
import in.renvalio.peterson.view.IHHListAdapter;

import java.util.List;

public class GroupFragmentMultiListAdapter extends MultiColListAdapter<Group> implements IHHListAdapter<Group> {

    public GroupFragmentMultiListAdapter(Activity activity,
                                         int colNum) {
        super(activity, colNum);
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        final Group group = list.get(position);

        ViewHolder holder;
        View view;
        // A holder is created both for a fresh view and for a recycled view without a tag, so only
        // views tagged by this method are reused.
        if (convertView == null || (convertView != null && convertView.getTag() == null)) {
            holder = new ViewHolder();
            view = activity.getLayoutInflater().inflate(R.layout.group_list_item, null);
            holder.groupImage = (RoundImageView) view.findViewById(R.id.groupImage);
            holder.groupName = (TextView) view.findViewById(R.id.groupName);
            holder.groupNumber = (TextView) view.findViewById(R.id.groupNumber);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // This only logs the state; execution continues to the lines below either way.
        if(group==null||holder==null||holder.groupName==null) {
            Log.i("dev_user", "list:"+list+";holder:"+holder);
        }
        holder.groupName.setText(group.getName());
        Picasso.with(activity)
                .load(group.getIcon().getUrl(DensityUtil.dip2px(activity, 54), DensityUtil.dip2px(activity, 54)))
                .placeholder(R.drawable.global_thumb)
                .into(holder.groupImage);
        holder.groupNumber.setText("成员: " + group.getMemberCount() + "  |  帖子: " + group.getTopicCount());

        // The listener is set again on every bind, so a recycled cell always routes to the group
        // it currently shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Router.sharedRouter().open("group/" + group.get_id());
            }
        });
        return view;
    }

    @Override
    public List<Group> getListData() {
        // Returns the list or null, unlike the single-column adapter, which returns an empty list
        // when unset.
        return list == null ? null : list;
    }

    @Override
    public boolean setListData(List<Group> data) {
        // Replaces the inherited list reference with the caller's list and refreshes the cells;
        // always returns false.
        list = data;
        this.notifyDataSetChanged();
        return false;
    }

    private class ViewHolder {
        public RoundImageView groupImage;
        public TextView groupName;
        public TextView groupNumber;

    }
}
