/*
 * Shows the notification list that HHApiListLoader fills through setListData, which swaps in the
 * whole list and redraws. getView recycles rows, keeping each row's two TextViews in a ViewHolder
 * stored as the view's tag. readAll changes the Notification objects in place, so the greyed text
 * shows on the next redraw.
 */
package in.renvalio.Yuki.tablet.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.data.Notification;
import in.renvalio.Yuki.tablet.misc.TimeUtils;
import in.renvalio.peterson.view.IHHListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Notifications fed by HHApiListLoader, one row each with its text and time. Read notifications
 * show their text disabled (greyed). A null list counts as empty.
 */
public class NotificationListAdapter extends BaseAdapter implements IHHListAdapter<Notification> {

	private List<Notification> notifications;
	private Activity activity;

	public NotificationListAdapter(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Marks every loaded notification read, locally only, and redraws the rows.
	 */
	public void readAll() {
		for (Notification notification : getListData()) {
			notification.setIsRead(true);
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return notifications == null ? 0 : notifications.size();
	}

	@Override
	public Object getItem(int i) {
		return notifications == null ? null : notifications.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position serves as the id, so ids change when setListData replaces the list.
		return i;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		View view;
		if (convertView == null) {
			holder = new ViewHolder();
			view = activity.getLayoutInflater().inflate(R.layout.notification_list_item, null);
			holder.content = (TextView) view.findViewById(R.id.content);
			holder.time = (TextView) view.findViewById(R.id.time);
			// Stores the holder so that a recycled row skips the findViewById lookups.
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		Notification notification = notifications.get(position);

		holder.content.setText(notification.getContent());
		holder.content.setEnabled(!notification.getIsRead());
		holder.time.setText(TimeUtils.format(notification.getInsertedTime()));

		return view;
	}

	@Override
	public List<Notification> getListData() {
		// A fresh empty list when none is held, so readAll and the loader can iterate without a
		// null check; items added to it are not kept.
		return notifications == null ? new ArrayList<Notification>() : notifications;
	}

	@Override
	public boolean setListData(List<Notification> data) {
		this.notifications = data;
		this.notifyDataSetChanged();
		// Never asks the loader to stop; the end comes from an empty or short page.
		return false;
	}

	private class ViewHolder {
		public TextView content;
		public TextView time;
	}
}
