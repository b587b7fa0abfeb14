/*
 * Lets the user pick episodes of one anime to cache and hands each pick to VideoDownloadService.
 * onCreate wires the source spinner, quality spinner, episode grid and buttons, then starts an
 * AnimeVideoDownloadableApi request through the shared NetworkMgr. onApiCallFinished stores the
 * returned videos, and sortAnimeDownloadableVideos groups them by source and fills both spinners.
 * Each source or quality choice rebuilds the grid through setupDownloadBtnView, which also empties
 * downloadList. Episode buttons add or remove their Video in downloadList, and setupDownloadBtn
 * keeps the download button's label and state in step with that list.
 */
package in.renvalio.Yuki.tablet.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.api.AnimeVideoDownloadableApi;
import in.renvalio.Yuki.tablet.data.Video;
import in.renvalio.Yuki.tablet.data.VideoQuality;
import in.renvalio.Yuki.tablet.download.Constant;
import in.renvalio.Yuki.tablet.download.VideoDownloadService;
import in.renvalio.Yuki.tablet.misc.DeviceUtils;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.Yuki.tablet.misc.TrackUtil;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.misc.DensityUtil;
import in.renvalio.peterson.network.NetworkMgr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class AnimeDownloadActivity extends BaseActivity implements NetworkMgr.OnApiCallFinishedListener {

    /**
     * Highest episode number over all returned videos of every source; it sets how many buttons
     * the grid gets, so a source missing episodes still shows them, disabled.
     */
    private int maxEpNumber;
    /**
     * Backing list of qualtiesAdapter, shared by reference, so it is refilled in place with clear
     * and addAll followed by notifyDataSetChanged instead of being replaced.
     */
    private ArrayList<String> qualtiesWordings;
    private ArrayList<String> sourcesWordings;
    private ArrayList<VideoQuality> qualityList;
    /**
     * Videos grouped by source wording, each list kept sorted by Video's natural ordering; filled
     * once in sortAnimeDownloadableVideos.
     */
    private HashMap<String, ArrayList<Video>> sourceDict;
    private Spinner qualitySpinner;
    private Spinner sourceSpinner;
    private ArrayAdapter<String> qualtiesAdapter;
    private ArrayAdapter<String> sourcesAdapter;
    private AnimeVideoDownloadableApi videoDownloadableApi;
    /**
     * Null until the API call succeeds; the source listener iterates it, so it relies on sources
     * only appearing after this is set.
     */
    private Video[] allVideos;
    /**
     * Index into qualtiesWordings of the chosen quality; the grid and the download intents both
     * match videos by the description at this index.
     */
    private int selectedQualityIndex;
    private int selectedSourceIndex;
    /**
     * Videos currently chosen for caching; rebuilt from scratch whenever the grid is rebuilt, so
     * choices never carry over to another source or quality.
     */
    private ArrayList<Video> downloadList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_anime_download);

        TrackUtil.trackPageView("anime_download");

        final Bundle intentExtras = getIntent().getExtras();
        final String animeId = (String)intentExtras.get("animeId");

        ImageView naviBackBtn = (ImageView)findViewById(R.id.naviBackBtn);
        naviBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        qualtiesWordings = new ArrayList<String>();
        sourcesWordings = new ArrayList<String>();
        downloadList = new ArrayList<Video>();

        qualitySpinner = (Spinner) findViewById(R.id.qualitySpinner);
        sourceSpinner = (Spinner) findViewById(R.id.sourceSpinner);
        sourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // The spinner shows source wordings, so the chosen item is the key used in
                // sourceDict.
                String selectedSourceName = (String) parent.getAdapter().getItem(position);

                ArrayList<String> existedQuality = new ArrayList<String>();
                // Collects the distinct quality descriptions offered by the chosen source's
                // videos, in first-seen order; e.g. videos offering [HD, SD] and [SD] give [HD,
                // SD].
                for (Video v : allVideos) {
                    for(VideoQuality vq : v.getDownloadableQualities()) {
                        // 只显示指定源下的清晰度
                        if (!selectedSourceName.equals(v.getSourceWording()) || existedQuality.contains(vq.getDescription())) {
                            continue;
                        }
                        existedQuality.add(vq.getDescription());
                    }

                }
                qualtiesWordings.clear();
                qualtiesWordings.addAll(existedQuality);
                qualtiesAdapter.notifyDataSetChanged();
                // The chosen quality is the new source's first one, so it lies in the new list.
                selectedQualityIndex = 0;
                qualitySpinner.setSelection(0);

                // Set before the grid is rebuilt, since setupDownloadBtnView reads this index to
                // find the source's videos.
                selectedSourceIndex = position;
                TrackUtil.trackEvent("anime_download", "info.module_" + sourcesWordings.get(selectedSourceIndex) + ".click");
                setupDownloadBtnView();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        qualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any quality change rebuilds the grid so episode buttons are enabled only where
                // the chosen source offers this quality.
                selectedQualityIndex = position;
                TrackUtil.trackEvent("anime_download", "info.module_" + qualtiesWordings.get(selectedQualityIndex) + ".click");
                setupDownloadBtnView();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        qualityList = new ArrayList<VideoQuality>();
        sourceDict = new HashMap<String, ArrayList<Video>>();
        qualtiesAdapter = new ArrayAdapter<String>(this, R.layout.spinner_checked_text_view, qualtiesWordings);
        qualtiesAdapter.setDropDownViewResource(R.layout.spinner_checked_text_view);

        qualitySpinner.setAdapter(qualtiesAdapter);

        sourcesAdapter = new ArrayAdapter<String>(this, R.layout.spinner_checked_text_view, sourcesWordings);
        sourcesAdapter.setDropDownViewResource(R.layout.spinner_checked_text_view);

        sourceSpinner.setAdapter(sourcesAdapter);

        final Button downloadChooseBtn = (Button)findViewById(R.id.chooseAllBtn);
        downloadChooseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's selected state records whether everything is chosen, so one button
                // both selects and clears all episodes.
                if (!v.isSelected()) {
                    TrackUtil.trackEvent("anime_download", "ep.module.ep_all.click");
                    downloadList.clear();
                    v.setSelected(true);
                    downloadChooseBtn.setText("全部取消");
                    GridLayout epsLayout = (GridLayout)findViewById(R.id.epsLayout);
                    for (int i=0; i<epsLayout.getChildCount(); i++) {
                        // Each child is unselected first so performClick toggles it to selected
                        // and adds its Video once; disabled episodes have no click listener, so
                        // clicking them adds nothing.
                        Button btn = (Button)epsLayout.getChildAt(i);
                        btn.setSelected(false);
                        btn.performClick();
                    }
                    
                } else {

                    downloadChooseBtn.setText("全选");
                    v.setSelected(false);
                    downloadList.clear();
                    GridLayout epsLayout = (GridLayout)findViewById(R.id.epsLayout);
                    for (int i=0; i<epsLayout.getChildCount(); i++) {
                        Button btn = (Button)epsLayout.getChildAt(i);
                        btn.setSelected(false);
                    }
                }
                // Refreshes the count shown on the download button after the list was rebuilt or
                // emptied.
                setupDownloadBtn();
            }
        });

        Button downloadBtn = (Button)findViewById(R.id.downloadBtn);
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the service once per chosen episode, each intent carrying the anime
                // extras from this screen's intent plus the episode's video id and number.
                for (Video downloadVideo : downloadList) {
                    Intent intent = new Intent(AnimeDownloadActivity.this, VideoDownloadService.class);
                    intent.putExtra("command", Constant.Command.ADD);
                    intent.putExtra("animeId", intentExtras.getString("animeId"));
                    intent.putExtra("animeName", intentExtras.getString("naviTitle"));
                    intent.putExtra("animeImageUrl", intentExtras.getString("animeImageUrl"));
                    intent.putExtra("epNumber", downloadVideo.getEpNumber().toString());
                    intent.putExtra("sourceDescription", sourcesWordings.get(selectedSourceIndex));
                    intent.putExtra("videoId", downloadVideo.getId());
                    // The type of the chosen quality (matched by its description) is sent as a string.
                    for (VideoQuality q : downloadVideo.getDownloadableQualities()) {
                        if (q.getDescription().equals(qualtiesWordings.get(selectedQualityIndex))) {
                            // If several qualities of this video share the chosen description, the
                            // last match sets the extra; with no match no quality_type is sent.
                            intent.putExtra("quality_type", "" + q.getType());
                        }
                    }

                    startService(intent);

                }
                TrackUtil.trackEvent("anime_download", "ep.module_ep_download.click");
                Toast.makeText(AnimeDownloadActivity.this, "已开始缓存", Toast.LENGTH_LONG).show();
                // The screen closes after queuing, so each visit queues one batch.
                finish();
            }
        });

        // Runs before any video is chosen, so the download button starts disabled.
        setupDownloadBtn();

        String naviTitle = (String)intentExtras.get("naviTitle");
        if (naviTitle != null) {
            TextView naviTextView = (TextView)findViewById(R.id.naviTextView);
            naviTextView.setTypeface(FontUtil.getLTHTypeface());
            naviTextView.setText(naviTitle);
        }

        // The request is kept in a field so onApiCallFinished can tell its own response apart from
        // others delivered by the shared NetworkMgr.
        videoDownloadableApi = new AnimeVideoDownloadableApi(animeId);
        NetworkMgr.getInstance().addOnApiCallFinishedListener(this);
        NetworkMgr.getInstance().startSync(videoDownloadableApi);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the NetworkMgr singleton so it no longer calls back into this finished
        // activity.
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
    }

    @Override
    public void onApiCallFinished(ApiCallResponse<?> result) {
        // Other calls' responses, failures and null data are ignored, leaving the spinners empty.
        if (result.getApi().equals(videoDownloadableApi) && result.isSucceeded() && result.getData() != null) {

            allVideos = ((Video[])result.getData());
            if (allVideos.length == 0) {
                // An empty list means nothing can be cached, so the user is told and the screen
                // closes.
                showUnableDownload();
            } else {
                sortAnimeDownloadableVideos();
            }
        }
    }

    /**
     * Builds maxEpNumber, qualityList and sourceDict in one pass over allVideos, then refills both
     * spinner lists; the grid itself is built later by setupDownloadBtnView from the selection
     * listeners.
     */
    private void sortAnimeDownloadableVideos() {
        maxEpNumber = 0;
        for (Video video : allVideos) {
            maxEpNumber = Math.max(maxEpNumber, video.getEpNumber());

            for (VideoQuality videoQuality : video.getDownloadableQualities()) {
                // Duplicates are detected with VideoQuality.equals, so equal qualities from
                // different videos appear once.
                if (!qualityList.contains(videoQuality)) {
                    // 添加新的不重复的清晰度
                    qualityList.add(videoQuality);
                }
            }
            ArrayList<Video> videos = sourceDict.get(video.getSourceWording());
            if (videos == null) {
                videos = new ArrayList<Video>();
            }
            videos.add(video);
            // The list is re-sorted after each add, so every source's list stays ordered as videos
            // arrive in any order.
            Collections.sort(videos);
            sourceDict.put(video.getSourceWording(), videos);

        }
        sourcesWordings.clear();
        // Source order follows HashMap key iteration order, not the order of the response.
        sourcesWordings.addAll(sourceDict.keySet());

        ArrayList<String> wordingsList = new ArrayList<String>();
        // Holds every quality across all sources; the source listener later narrows it to the
        // chosen source.
        for (VideoQuality q : qualityList){
            wordingsList.add(q.getDescription());
        }

        qualtiesWordings.clear();
        qualtiesWordings.addAll(wordingsList);

        qualtiesAdapter.notifyDataSetChanged();
        sourcesAdapter.notifyDataSetChanged();
    }

    /**
     * Recreates one button per episode number from 1 to maxEpNumber for the chosen source and
     * quality, and empties downloadList because the old buttons and their choices are discarded.
     */
    private void setupDownloadBtnView() {

        final GridLayout epsLayout = (GridLayout)findViewById(R.id.epsLayout);
        epsLayout.removeAllViews();
        downloadList.clear();



        final Context context = YukiApplication.getInstance();
        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Guards against a call before sources are loaded, when the index would be out of range.
        if (selectedSourceIndex < sourcesWordings.size()) {

            ArrayList<Video> vds = sourceDict.get(sourcesWordings.get(selectedSourceIndex));

            if (vds != null) {

                for (int i=0; i < maxEpNumber; i++) {

                    final Button videoBtn = (Button)inflater.inflate(R.layout.element_btn,null);

                    int width;
                    if (getResources().getBoolean(R.bool.is_hot_comment_multi)) {
                        // Five buttons share the width left after 24 dp margins on both sides;
                        // e.g. a 1080 px width with the 48 dp converting to 96 px gives (1080 -
                        // 96) / 5 = 196 px wide and (int)(196 * 0.55) = 107 px high.
                        width = (getWindow().getDecorView().getWidth() -
                                DeviceUtils.dip2px(context, 24 * 2, true)) / 5;
                    } else {
                        width = (context.getResources().getDisplayMetrics().widthPixels -
                                DensityUtil.dip2px(context, 24 * 2)) / 5;
                    }
                    int height = (int) (width * 0.55);
                    GridLayout.LayoutParams lp = new GridLayout.LayoutParams();

                    lp.width = width;
                    lp.height = height;

                    lp.setMargins(DensityUtil.dip2px(context, 4),
                            DensityUtil.dip2px(context, 5),
                            DensityUtil.dip2px(context, 4),
                            DensityUtil.dip2px(context, 5));
                    videoBtn.setLayoutParams(lp);
                    videoBtn.setText(String.valueOf(i+1));

                    boolean enabled = false;
                    Video tempVideo = null;
                    // Finds the first video of this episode that offers the chosen quality; that
                    // video becomes the button's tag and is what gets downloaded.
                    for (Video v : vds) {
                        if (v.getEpNumber() == (i+1)) {
                            if (v.getSourceWording().equals(sourcesWordings.get(selectedSourceIndex))) {
                                for (VideoQuality vq : v.getDownloadableQualities()) {
                                    if (vq.getDescription().equals(qualtiesWordings.get(selectedQualityIndex))) {
                                        enabled = true;
                                        tempVideo = v;
                                        break;
                                    }
                                }
                                if (enabled) {
                                    break;
                                }
                            }
                        }
                    }

                    videoBtn.setEnabled(enabled);
                    if (enabled) {

                        videoBtn.setTag(tempVideo);

                        videoBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Toggles the episode: selected buttons drop their Video from
                                // downloadList, others add it, so a video is in the list exactly
                                // while its button is selected.
                                if (v.isSelected()) {
                                    v.setSelected(false);
                                    downloadList.remove((Video)v.getTag());
                                } else {
                                    videoBtn.setSelected(true);
                                    downloadList.add((Video) v.getTag());
                                }
                                TrackUtil.trackEvent("anime_download", "ep.module_ep.click");
                                setupDownloadBtn();
                            }
                        });
                    }

                    epsLayout.addView(videoBtn);
                }
                // Resets the button to its empty state, matching the just-cleared downloadList.
                setupDownloadBtn();
            }

        }
    }

    private void showUnableDownload() {
        Toast.makeText(this, "没有可缓存的源", Toast.LENGTH_SHORT).show();
        TrackUtil.trackEvent("anime_download", "empty");
        // Closing here prevents an empty selection screen from staying open.
        finish();
    }

    private void setupDownloadBtn() {

        Button downloadBtn = (Button)findViewById(R.id.downloadBtn);

        // With items chosen the button is enabled, orange and shows the count, e.g. three episodes
        // give "缓存 (3)"; otherwise it is disabled, grey and shows the plain label.
        if (downloadList.size() > 0) {
            downloadBtn.setEnabled(true);
            downloadBtn.setText(String.format("缓存 (%d)", downloadList.size()));
            downloadBtn.setTextColor(getResources().getColor(R.color.Orange));
        } else {
            downloadBtn.setTextColor(getResources().getColor(R.color.LightGray));
            downloadBtn.setEnabled(false);
            downloadBtn.setText("缓存");
        }
    }
}
