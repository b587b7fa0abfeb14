/*
 * Feeds a list of anime download tasks into rows that show a cover, a title, a delete button and
 * the download progress. setListData swaps in the whole list and removeItem shrinks it, and each
 * change calls notifyDataSetChanged so the list redraws. One editable flag covers every row and
 * decides whether each row shows its delete button, so toggling it redraws every visible row.
 */
package in.renvalio.Yuki.tablet.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.data.Image;
import in.renvalio.Yuki.tablet.download.AnimeDownloadTaskInfo;
import in.renvalio.Yuki.tablet.download.VideoDownloadUtils;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.Yuki.tablet.view.RoundImageView;
import in.renvalio.peterson.misc.DensityUtil;
import in.renvalio.peterson.view.IHHListAdapter;

import java.util.ArrayList;
import java.util.List;

public class MineDownloadedListAdapter extends BaseAdapter implements IHHListAdapter<AnimeDownloadTaskInfo> {

    /**
     * Null until setListData is first called; getCount then reports 0, so getView is not asked for
     * any rows.
     */
    private List<AnimeDownloadTaskInfo> animeDownloadTaskInfos;
    private boolean editable;

    public MineDownloadedListAdapter(){
        editable = false;
    }

    public void setEditable(boolean editable){
        this.editable = editable;
        notifyDataSetChanged();
    }

    /**
     * List.remove(Object) drops only the first element equal to the task; a null list or a null
     * task leaves everything unchanged.
     */
    public void removeItem(AnimeDownloadTaskInfo taskInfo){
        if (animeDownloadTaskInfos != null && taskInfo != null){
            animeDownloadTaskInfos.remove(taskInfo);
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return animeDownloadTaskInfos == null ? 0 : animeDownloadTaskInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return animeDownloadTaskInfos == null ? null : animeDownloadTaskInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * When no data has been set, a new empty list is returned but not stored, so anything added to
     * it does not reach the adapter.
     */
    @Override
    public List<AnimeDownloadTaskInfo> getListData(){
        if (animeDownloadTaskInfos == null){
            return (new ArrayList<AnimeDownloadTaskInfo>());
        }
        return animeDownloadTaskInfos;

    }

    /**
     * Returns true only when both the old and new lists are non-null and the same size, e.g. 20
     * items replaced by 20 gives true, and 20 replaced by 40 gives false; the first call always
     * returns false.
     */
    @Override
    public boolean setListData(List<AnimeDownloadTaskInfo> data){
        Boolean isEnd = false;
        if (data != null && animeDownloadTaskInfos != null){
            isEnd = (data.size() == animeDownloadTaskInfos.size());
        }
        animeDownloadTaskInfos = data;
        notifyDataSetChanged();
        return isEnd;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = YukiApplication.getInstance();
        LayoutInflater inflater = (LayoutInflater) YukiApplication
                .getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder viewHolder;
        // Typeface and corner radius are set only when a row is first inflated; recycled rows keep
        // them and reach their child views through the ViewHolder tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.element_mine_download, null);
            viewHolder = new ViewHolder();

            viewHolder.deleteBtn = (ImageView)convertView.findViewById(R.id.deleteBtn);
            viewHolder.imageView = (RoundImageView) convertView.findViewById(R.id.imageView);
            viewHolder.imageView.setRectAdius(DensityUtil.dip2px(context,6));
            viewHolder.titleTextView = (TextView) convertView
                    .findViewById(R.id.titleTextView);
            viewHolder.titleTextView.setTypeface(FontUtil.getLTHTypeface());
            viewHolder.downloadDescriptionTextView = (TextView)convertView.findViewById(R.id.downloadDescriptionTextView);
            viewHolder.downloadDescriptionTextView.setTypeface(FontUtil.getLTHTypeface());
            viewHolder.progressBar = (ProgressBar)convertView.findViewById(R.id.progressBar);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        AnimeDownloadTaskInfo animeDownloadTaskInfo = (AnimeDownloadTaskInfo) getItem(position);
        String url = null;

        Image image = animeDownloadTaskInfo.getAnimeImage();
        if (image != null) {
            // The image URL is requested at the width and height declared in the inflated layout;
            // url stays null when the task has no image.
            int width = viewHolder.imageView.getLayoutParams().width;
            int height = viewHolder.imageView.getLayoutParams().height;
            url = image.getUrl(width, height);
        }

        Picasso.with(context).load(url)
                .placeholder(R.drawable.placeholder)
                .into(viewHolder.imageView);
        // Read on every bind, which is why setEditable must redraw the list.
        if (editable){
            viewHolder.deleteBtn.setVisibility(View.VISIBLE);
        } else {
            viewHolder.deleteBtn.setVisibility(View.GONE);
        }

        String name = animeDownloadTaskInfo.getAnimeName();
        viewHolder.titleTextView.setText(name);
        // Completed tasks show the number of video tasks and a full bar; the others show
        // downloaded and total sizes in readable form.
        if (animeDownloadTaskInfo.isCompleted()){
            viewHolder.downloadDescriptionTextView.setText("已缓存："+ animeDownloadTaskInfo.getVideoDownloadTaskInfos().size() + "话");
            viewHolder.progressBar.setProgress(100);
        } else {
            viewHolder.downloadDescriptionTextView.setText("缓存中："+ VideoDownloadUtils.getReadableSize(animeDownloadTaskInfo.getDownloadedSize())
                    + " / " + VideoDownloadUtils.getReadableSize(animeDownloadTaskInfo.getTotalSize()));
            // A total of 0 shows 0% instead of dividing by zero; otherwise the percentage is
            // truncated, e.g. 30 of 120 gives 25, and 119 of 120 gives 99.
            if (animeDownloadTaskInfo.getTotalSize() == 0){
                viewHolder.progressBar.setProgress(0);
            } else {
                viewHolder.progressBar.setProgress((int) (100 * animeDownloadTaskInfo.getDownloadedSize() / animeDownloadTaskInfo.getTotalSize()));
            }
        }

        return convertView;
    }

    /**
     * Holds a row's child views on the row through setTag, so recycled rows skip findViewById.
     */
    public class ViewHolder {
        ImageView deleteBtn;
        RoundImageView imageView;
        TextView titleTextView;
        TextView downloadDescriptionTextView;
        ProgressBar progressBar;

    }
}
