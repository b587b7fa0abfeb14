/*
 * Single-column list adapter for group rows that HHApiListLoader fills through setListData. Each
 * row shows a group's name, its icon loaded with Picasso, and its member and topic counts.
 * Inflated rows are reused through a view holder stored in the view's tag.
 */
package in.renvalio.Yuki.tablet.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.data.Group;
import in.renvalio.Yuki.tablet.view.RoundImageView;
import in.renvalio.peterson.misc.DensityUtil;
import in.renvalio.peterson.view.IHHListAdapter;

import java.util.ArrayList;
import java.util.List;

public class GroupFragmentListAdapter extends BaseAdapter implements IHHListAdapter<Group> {

	/**
	 * Null until the first setListData call; getCount then returns 0, so the list asks for no row
	 * views.
	 */
	private List<Group> groups;
	private Activity activity;

	public GroupFragmentListAdapter(Activity activity) {
		this.activity = activity;
	}

	@Override
	public int getCount() {
		return groups == null ? 0 : groups.size();
	}

	@Override
	public Object getItem(int i) {
		return groups == null ? null : groups.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The row position serves as the item id.
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		View view;
		// A recycled row already carries its holder in the tag, so the lookups run only when a row
		// is first inflated.
		if (convertView == null) {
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
		// Relies on groups being non-null here, since getCount is 0 while it is unset.
		Group group = groups.get(position);

		holder.groupName.setText(group.getName());
		Picasso.with(activity)
                .load(group.getIcon().getUrl(DensityUtil.dip2px(activity, 54), DensityUtil.dip2px(activity, 54)))
                .placeholder(R.drawable.global_thumb)
                .into(holder.groupImage);
		holder.groupNumber.setText("成员: " + group.getMemberCount() + "  |  帖子: " + group.getTopicCount());

		return view;
	}

	@Override
	public List<Group> getListData() {
		// Returns a new empty list while no data is set, so callers always get a non-null list,
		// but changes to that list do not reach the adapter.
		return groups == null ? new ArrayList<Group>() : groups;
	}

	@Override
	public boolean setListData(List<Group> data) {
		this.groups = data;
		this.notifyDataSetChanged();
		// Keeps the caller's list reference rather than a copy, refreshes the list, and always
		// returns false.
		return false;
	}

	private class ViewHolder {
		public RoundImageView groupImage;
		public TextView groupName;
		public TextView groupNumber;
	}
}
