/*
 * Binds the array given to the constructor to rows of icon, name and description. getView reuses
 * inflated rows through a ViewHolder and sets the name's typeface only once, when a row is first
 * inflated. Each icon is loaded with Picasso as a square of the same size in both directions.
 */
package in.renvalio.Yuki.tablet.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.data.PromptedAppItem;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.peterson.misc.DensityUtil;

/**
 * Promoted apps, one row each with icon, name and description. A null array counts as empty.
 */
public class PromptedAppAdapter extends BaseAdapter {

    private Activity activity;
    private PromptedAppItem[] items;

    public PromptedAppAdapter(Activity activity, PromptedAppItem[] items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.length;
    }

    @Override
    public Object getItem(int i) {
        return items == null ? null : items[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = activity.getLayoutInflater().inflate(R.layout.prompted_app_item, null);
            holder.appImage = (ImageView) convertView.findViewById(R.id.appImage);
            holder.appName = (TextView) convertView.findViewById(R.id.appName);
            holder.appDesc = (TextView) convertView.findViewById(R.id.appDesc);
            // Set only when the row is inflated, because a recycled row keeps its typeface.
            holder.appName.setTypeface(FontUtil.getLTHTypeface());
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Indexes the array directly. This is only reached when getCount is above 0, so items is
        // not null here.
        PromptedAppItem item = items[i];
        holder.appName.setText(item.getName());
        holder.appDesc.setText(item.getDescription());
        // Without an icon Picasso gets a null url and shows the placeholder.
        int size = DensityUtil.dip2px(activity, 48);
        // Passes the same size for width and height, so Image.getUrl asks for a square crop. If
        // size is 0 or less, the plain url is used instead.
        Picasso.with(activity).load(item.getIcon() == null ? null : item.getIcon().getUrl(size, size)).placeholder(R.drawable.global_thumb).into(holder.appImage);
        return convertView;
    }

    /**
     * Holds the row's three child views, so findViewById runs once per inflated row.
     */
    private class ViewHolder {
        ImageView appImage;
        TextView appName;
        TextView appDesc;
    }
}
