/*
 * Adapts a list of video download tasks into rows for a list view, one row per task. Each row
 * shows an episode label, the source description, a status line with downloaded and total size,
 * and a percentage progress bar, all derived from the task's completed and paused flags. In normal
 * mode the row's action button plays the downloaded files, resumes a paused download or pauses a
 * running one, through the player activity or the download service. In edit mode a delete button
 * replaces it, and its selection is tracked by an outside listener. A delete listener must be set
 * and data supplied through setListData before rows are bound.
 */
package in.renvalio.Yuki.tablet.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.api.VideoWatchApi;
import in.renvalio.Yuki.tablet.constant.IntentKeyConstants;
import in.renvalio.Yuki.tablet.data.VideoPlayInfo;
import in.renvalio.Yuki.tablet.data.VideoSection;
import in.renvalio.Yuki.tablet.download.Constant;
import in.renvalio.Yuki.tablet.download.VideoDownloadService;
import in.renvalio.Yuki.tablet.download.VideoDownloadTaskInfo;
import in.renvalio.Yuki.tablet.download.VideoDownloadUtils;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.Yuki.tablet.misc.TrackUtil;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.view.IHHListAdapter;

import java.util.ArrayList;
import java.util.List;

public class AnimeDownloadManagerListAdapter extends BaseAdapter
        implements IHHListAdapter<VideoDownloadTaskInfo> {

    /**
     * Backing list, null until setListData is first called; the count and item lookups treat null
     * as an empty list.
     */
    private List<VideoDownloadTaskInfo> videoDownloadTaskInfos;

    /**
     * Used only to start the player for a result, so the result returns to this activity;
     * everything else uses the application context.
     */
    private final Activity activity;

    /**
     * Required by getView, which both reports delete taps to it and reads its list of selected
     * tasks to restore each row's delete state.
     */
    private OnDeleteBtnPressedListener mOnDeletePressedListener;

    /**
     * Decides per row whether the delete button or the action button is shown.
     */
    private boolean inEditMode;

    public AnimeDownloadManagerListAdapter(Activity mActivity) {
        activity = mActivity;
    }

    public List<VideoDownloadTaskInfo> getVideoDownloadTaskInfos() {
        return videoDownloadTaskInfos;
    }

    public void setmOnDeletePressedListener(OnDeleteBtnPressedListener mOnDeletePressedListener) {
        this.mOnDeletePressedListener = mOnDeletePressedListener;
    }

    public boolean isInEditMode() {
        return inEditMode;
    }

    /**
     * Takes effect only on the next getView pass, because this setter does not call
     * notifyDataSetChanged.
     */
    public void setInEditMode(boolean inEditMode) {
        this.inEditMode = inEditMode;
    }

    @Override
    public int getCount() {
        return videoDownloadTaskInfos == null ? 0 : videoDownloadTaskInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return videoDownloadTaskInfos == null ? null : videoDownloadTaskInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so an id names a slot in the list rather than a particular task.
        return position;
    }

    @Override
    public List<VideoDownloadTaskInfo> getListData() {
        // Never returns null; before any data is set it hands back a fresh empty list that the
        // adapter does not keep.
        return videoDownloadTaskInfos == null ? new ArrayList<VideoDownloadTaskInfo>() : videoDownloadTaskInfos;
    }

    @Override
    public boolean setListData(List<VideoDownloadTaskInfo> videoDownloadTaskInfos) {
        // True only when both the old and new lists exist and are the same size, for example 5
        // rows replaced by 5 rows; a first load or a null list gives false.
        Boolean isEnd = false;
        if (videoDownloadTaskInfos != null && this.videoDownloadTaskInfos != null) {
            isEnd = videoDownloadTaskInfos.size() == this.videoDownloadTaskInfos.size();
        }
        this.videoDownloadTaskInfos = videoDownloadTaskInfos;
        notifyDataSetChanged();

        return isEnd;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflation and toasts use the application context, not the activity.
        final Context context = YukiApplication.getInstance();
        LayoutInflater inflater = (LayoutInflater) YukiApplication.getInstance().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated with no parent; a recycled row skips this and reuses the holder stored in
            // its tag.
            convertView = inflater.inflate(R.layout.element_anime_download, null);

            viewHolder = new ViewHolder();
            viewHolder.deleteBtn = (Button) convertView.findViewById(R.id.deleteBtn);
            viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.titleTextView);
            viewHolder.titleTextView.setTypeface(FontUtil.getLTHTypeface());
            viewHolder.descriptionTextView = (TextView) convertView.findViewById(R.id.descriptionTextView);
            viewHolder.descriptionTextView.setTypeface(FontUtil.getLTHTypeface());

            viewHolder.sourceTextView = (TextView) convertView.findViewById(R.id.sourceTextView);
            viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
            viewHolder.actionBtn = (TextView) convertView.findViewById(R.id.actionBtn);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final VideoDownloadTaskInfo videoDownloadTaskInfo = (VideoDownloadTaskInfo) getItem(position);

        // The episode label is built once here and reused in the player title when a completed
        // episode is played.
        final String epTitle = "第 " + videoDownloadTaskInfo.getEpNumber() + " 话";

        viewHolder.titleTextView.setText(epTitle);

        viewHolder.sourceTextView.setText(videoDownloadTaskInfo.getSourceDescription());

        //第一个是当前，第二个是 总共
        if (videoDownloadTaskInfo.isCompleted()) {
            viewHolder.descriptionTextView.setText(
                    "已缓存: " + VideoDownloadUtils.getReadableSize(
                            videoDownloadTaskInfo.getDownloadedSize()) + " / " +
                            VideoDownloadUtils.getReadableSize(videoDownloadTaskInfo.getTotalSize()));
        } else if (videoDownloadTaskInfo.isPaused()) {
            viewHolder.descriptionTextView.setText(
                    "等待中: " + VideoDownloadUtils.getReadableSize(
                            videoDownloadTaskInfo.getDownloadedSize()) + " / " +
                            VideoDownloadUtils.getReadableSize(videoDownloadTaskInfo.getTotalSize()));
        } else {
            viewHolder.descriptionTextView.setText(
                    "缓存中: " + VideoDownloadUtils.getReadableSize(
                            videoDownloadTaskInfo.getDownloadedSize()) + " / " +
                            VideoDownloadUtils.getReadableSize(videoDownloadTaskInfo.getTotalSize()));
        }

        // A zero total size sets the bar to 0, which avoids division by zero before the size is
        // known.
        if (videoDownloadTaskInfo.getTotalSize() == 0) {
            viewHolder.progressBar.setProgress(0);
        } else {
            // Multiplies in long before dividing so integer division does not truncate early; 30
            // MB of 120 MB gives 3000 / 120 = 25.
            viewHolder.progressBar.setProgress(
                    (int) (100L * videoDownloadTaskInfo.getDownloadedSize() / videoDownloadTaskInfo.getTotalSize()));
        }

        // The button label follows the same three-way state check as the status text: completed,
        // then paused, then in progress.
        if (videoDownloadTaskInfo.isCompleted()) {
            viewHolder.actionBtn.setText("播放");
        } else if (videoDownloadTaskInfo.isPaused()) {
            viewHolder.actionBtn.setText("开始");
        } else {
            viewHolder.actionBtn.setText("暂停");
        }

        // The final copy lets the click handlers change this row's buttons after getView returns.
        final ViewHolder holder = viewHolder;

        viewHolder.actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The branch is picked from the task's state when clicked; the task object is the
                // one bound when this row was last drawn.
                if (videoDownloadTaskInfo.isCompleted()) {
                    // 播放Video
                    TrackUtil.trackEvent("anime_download_manage", "ep.state_play");
                    List<String> filePathList = videoDownloadTaskInfo.getFilePathList();
                    // A completed task with no file paths cannot be played, so only a toast is
                    // shown.
                    if (filePathList == null || filePathList.size() == 0) {
                        Toast.makeText(context, "下载文件损坏，请重新尝试下载。", Toast.LENGTH_LONG).show();
                    } else {
                        VideoPlayInfo videoPlayInfo = new VideoPlayInfo();
                        videoPlayInfo.setVideoId(videoDownloadTaskInfo.getVideoId());
                        videoPlayInfo.setVideoPageUrl(videoDownloadTaskInfo.getVideoPlayInfo().getVideoPageUrl());
                        // Each downloaded file becomes one section, kept in the order of the
                        // task's path list.
                        videoPlayInfo.setSections(new VideoSection[filePathList.size()]);
                        for (int i = 0; i < filePathList.size(); i++) {
                            videoPlayInfo.getSections()[i] = new VideoSection();
                            videoPlayInfo.getSections()[i].setVideoUrl(filePathList.get(i));
                        }

                        Intent intent = new Intent(context, VideoPlayerActivity.class);
                        intent.putExtra("videoPlayInfo", videoPlayInfo);
                        intent.putExtra("playLocalFile", true);
                        intent.putExtra("title", videoDownloadTaskInfo.getAnimeName() + " " + epTitle);
                        // The playLocalFile flag and the video page URL are passed along with the
                        // sections built from local paths.
                        activity.startActivityForResult(intent, IntentKeyConstants.START_PLAYER_CODE);

                        // Alongside starting playback, a watch report for this video id is sent
                        // through the network manager.
                        VideoWatchApi videoWatchApi = new VideoWatchApi(videoDownloadTaskInfo.getVideoId());
                        NetworkMgr.getInstance().startSync(videoWatchApi);
                    }
                } else if (videoDownloadTaskInfo.isPaused()) {
                    //继续下载
                    TrackUtil.trackEvent("anime_download_manage", "ep.state_start");
                    // The service receives the command and the video id as extras; CONTINUE here
                    // and PAUSE in the branch below.
                    Intent intent = new Intent(context, VideoDownloadService.class);
                    intent.putExtra("command", Constant.Command.CONTINUE);
                    intent.putExtra("videoId", videoDownloadTaskInfo.getVideoId());
                    context.startService(intent);
                    // The label changes right away rather than waiting for the list to be redrawn
                    // with new task state.
                    holder.actionBtn.setText("暂停");
                } else {
                    //暂停下载
                    TrackUtil.trackEvent("anime_download_manage", "ep.state_pause");
                    Intent intent = new Intent(context, VideoDownloadService.class);
                    intent.putExtra("command", Constant.Command.PAUSE);
                    intent.putExtra("videoId", videoDownloadTaskInfo.getVideoId());
                    context.startService(intent);
                    holder.actionBtn.setText("开始");
                }
            }
        });

        viewHolder.deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is told first; the button's selected state is then flipped locally
                // so the row shows the change without a redraw.
                mOnDeletePressedListener.onDeleteSelected(videoDownloadTaskInfo);
                holder.deleteBtn.setSelected(!holder.deleteBtn.isSelected());
            }
        });

        // On every bind the selection is reset from the listener's list, so a recycled row never
        // carries another task's delete state.
        if (mOnDeletePressedListener.getDeletedVideoDownloadTaskInfos().contains(videoDownloadTaskInfo)) {
            viewHolder.deleteBtn.setSelected(true);
        } else {
            viewHolder.deleteBtn.setSelected(false);
        }

        // Edit mode shows only the delete button; normal mode shows only the action button.
        if (inEditMode) {
            viewHolder.deleteBtn.setVisibility(View.VISIBLE);
            viewHolder.actionBtn.setVisibility(View.GONE);
        } else {
            viewHolder.deleteBtn.setVisibility(View.GONE);
            viewHolder.actionBtn.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Implemented by the screen that collects tasks marked for deletion; getView reads
     * getDeletedVideoDownloadTaskInfos on every row it binds.
     */
    public interface OnDeleteBtnPressedListener {
        public void onDeleteSelected(VideoDownloadTaskInfo videoDownloadTaskInfo);

        public ArrayList<VideoDownloadTaskInfo> getDeletedVideoDownloadTaskInfos();
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip repeated findViewById
     * calls.
     */
    public class ViewHolder {
        Button deleteBtn;
        TextView titleTextView;
        TextView descriptionTextView;
        TextView sourceTextView;
        ProgressBar progressBar;
        TextView actionBtn;
    }
}
