/*
 * Supplies square category cells, each opening either an AnimeListActivity for that category or
 * the category's own URL. Cell size is the screen width minus a fixed margin, divided by the
 * column count, which getCount refreshes from the categoryColsNum resource. While locked, which is
 * the default, the cell at SHARE_SHOW_INDEX shows a share panel wired to the setShareListener
 * listener, and that cell and every later one is disabled behind a lock overlay. setCategoryLocked
 * redraws all cells.
 */
package in.renvalio.Yuki.tablet.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.data.Category;
import in.renvalio.Yuki.tablet.data.Image;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.Yuki.tablet.misc.TrackUtil;
import in.renvalio.Yuki.tablet.view.RoundImageView;
import in.renvalio.peterson.misc.DensityUtil;
import in.renvalio.peterson.view.IHHListAdapter;

import java.util.ArrayList;
import java.util.List;

public class CategoryCellAdapter extends BaseAdapter implements
        IHHListAdapter<Category> {
    private List<Category> categories;
    /**
     * Starts true in the constructor; it decides whether the share panel and lock overlays appear.
     */
    private boolean isCategoryLocked;
    /**
     * The share panel appears only at this position, and positions at or past it are locked.
     */
    private static final int SHARE_SHOW_INDEX = 7;
    private View.OnClickListener shareBtnListener;
    /**
     * Defaults to 3 and is overwritten in getCount whenever the resource value is positive.
     */
    private int columnNum;
    private Activity activity;

    private class ViewHolder {
        public View categoryView1;
        public RoundImageView imageView1, lockView1;
        public TextView titleTextView1;
        public View shareView;
        public Button shareBtn;
    }

    /**
     * Each cell gets its own listener holding its category, so a recycled view opens the category
     * it was last bound to.
     */
    private class CategoryListener implements View.OnClickListener {
        private Category category;

        public CategoryListener(Category category) {
            this.category = category;
        }

        public void onClick(View view) {
            TrackUtil.trackEvent("category.list",
                    "category." + category.getName() + ".click");
            // With no URL, the tap opens AnimeListActivity with categoryId and naviTitle extras,
            // which makes that activity list this category.
            if (TextUtils.isEmpty(category.getUrl())) {
                Intent intent = new Intent(YukiApplication.getInstance(),
                        AnimeListActivity.class);
                intent.putExtra("categoryId", category.get_id());
                intent.putExtra("naviTitle", category.getName());
                activity.startActivity(intent);
            } else {
                YukiApplication.getInstance().openUrl(category.getUrl());
            }
        }
    }

    public CategoryCellAdapter(Activity activity) {
        this.categories = new ArrayList<Category>();
        this.isCategoryLocked = true;
        this.columnNum = 3;
        this.activity = activity;
    }

    public void setCategoryLocked(boolean isLocked) {
        this.isCategoryLocked = isLocked;
        notifyDataSetChanged();
    }

    /**
     * Item i is inserted at index i, so the batch goes to the front in its own order: [C] plus [A,
     * B] becomes [A, B, C].
     */
    public void addItems(Category[] itemArray) {
        for (int i = 0; i < itemArray.length; i++) {
            this.categories.add(i, itemArray[i]);
        }
        notifyDataSetChanged();
    }

    public int getCount() {
        // The column count is refreshed here because the list asks for the count before it asks
        // for views, so getView divides by the current value.
        int colsNumConfig = activity.getResources().getInteger(R.integer.categoryColsNum);
        if (colsNumConfig > 0) {
            this.columnNum = colsNumConfig;
        }
        return (categories == null) ? 0 : categories.size();
    }

    public Object getItem(int position) {
        return (categories == null) ? null : categories.get(position);
    }
    
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = YukiApplication.getInstance();
        // For example, a 1080-pixel-wide screen with dip2px(26) returning 78 and 3 columns gives
        // (1080 - 78) / 3 = 334 pixels per cell. Height equals width, so cells are square.
        int width = (context.getResources().getDisplayMetrics().widthPixels - DensityUtil
                .dip2px(context,26.0F)) / columnNum;
        int height = width;
        ViewHolder viewHolder;
        
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) YukiApplication.getInstance()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.element_category,null);
            
            viewHolder = new ViewHolder();
            viewHolder.categoryView1 = convertView.findViewById(R.id.categoryView1);
            viewHolder.imageView1 = (RoundImageView) convertView
                    .findViewById(R.id.imageView1);
            viewHolder.imageView1.setRectAdius(DensityUtil.dip2px(context, 6.0F));
            viewHolder.titleTextView1 = (TextView) convertView
                    .findViewById(R.id.titleTextView1);
            viewHolder.titleTextView1.setTypeface(FontUtil.getLTHTypeface());
            viewHolder.lockView1 = (RoundImageView) convertView.findViewById(R.id.lockView1);
            viewHolder.shareView = convertView.findViewById(R.id.shareView);
            viewHolder.shareBtn = (Button) convertView.findViewById(R.id.shareBtn);
            
            // Sizes and padding are only set when a view is first inflated, so recycled views keep
            // the sizes computed at that time.
            viewHolder.lockView1.getLayoutParams().height = height;
            viewHolder.lockView1.getLayoutParams().width = width;
            // The lock icon is inset by a fraction of the cell on each side; a 334-pixel cell with
            // 3 columns gets 111 pixels of padding.
            viewHolder.lockView1.setPadding(width/columnNum,height/columnNum,width/columnNum,height/columnNum);
            Log.i("sample_dev","width:"+width+",height:"+height);
            viewHolder.imageView1.getLayoutParams().width = width;
            viewHolder.imageView1.getLayoutParams().height = height;
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)convertView.getTag();
        }
        

        Category category = categories.get(position);
        // The share button keeps any listener set on it earlier when shareBtnListener is null.
        if (isCategoryLocked && position == SHARE_SHOW_INDEX) {
            viewHolder.shareView.setVisibility(View.VISIBLE);
            if (shareBtnListener != null) {
                viewHolder.shareBtn.setOnClickListener(shareBtnListener);
            }
        } else {
            viewHolder.shareView.setVisibility(View.GONE);
        }
        
        // Locked cells are disabled, so their click listener does not fire while the lock overlay
        // covers them.
        if (isCategoryLocked && position >= SHARE_SHOW_INDEX) {
            viewHolder.categoryView1.setEnabled(false);
            viewHolder.lockView1.setVisibility(View.VISIBLE);
        } else {
            viewHolder.categoryView1.setEnabled(true);
            viewHolder.lockView1.setVisibility(View.GONE);
        }

        // A null entry hides the cell with INVISIBLE, so it still takes up its place among the
        // cells.
        if (category != null) {
            viewHolder.categoryView1.setVisibility(View.VISIBLE);
            viewHolder.categoryView1.setOnClickListener(new CategoryCellAdapter.CategoryListener(category));

            String imageUrl = null;
            Image image = category.getImage();
            if (image != null) {
            	// The image is requested at the computed cell size.
            	imageUrl = image.getUrl(width, height);
            }
            Picasso.with(context).load(imageUrl).into(viewHolder.imageView1);

            String name = category.getName();
            viewHolder.titleTextView1.setText(name);
        } else {
            viewHolder.categoryView1.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }



    public List<Category> getListData() {
        // A null list yields a new empty list, so additions to it are not kept.
        return categories == null ? new ArrayList<Category>() : categories;
    }



    public boolean setListData(List<Category> data) {
        // This replaces the whole list, including anything added through addItems, and always
        // returns false.
        this.categories = data;
        notifyDataSetChanged();
        return false;
    }

    public Activity getActivity() {
		return activity;
	}

	/**
	 * The activity given here launches AnimeListActivity when a cell without a URL is tapped, and
	 * getCount reads its resources.
	 */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * A listener set here only applies to the share button on the next bind of the share cell.
	 */
	public void setShareListener(View.OnClickListener listener) {
        shareBtnListener = listener;
    }
}
