/*
 * Shows one episode: it reads the anime id, episode number and name from the intent, looks for a
 * finished download of that episode, builds the header and comment list, and then requests the
 * episode through the shared NetworkMgr. Every result comes back through onApiCallFinished, which
 * picks a branch by comparing the response's api object with the stored episodeApi or playInfoApi.
 * The episode result sets selectedEpId, loads hot-ordered comments and adds one button per video
 * source. Tapping a source requests play info, and that result opens either the native player or a
 * web player. Comments are loaded by an HHApiListLoader that is rebuilt each time the ordering
 * changes, and both listeners are unregistered in onDestroy.
 */
package in.renvalio.Yuki.tablet.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.WebVideoActivity;
import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.api.EpCommentListApi;
import in.renvalio.Yuki.tablet.api.EpisodeApi;
import in.renvalio.Yuki.tablet.api.VideoPlayInfoApi;
import in.renvalio.Yuki.tablet.api.VideoWatchApi;
import in.renvalio.Yuki.tablet.constant.IntentKeyConstants;
import in.renvalio.Yuki.tablet.data.CachedData;
import in.renvalio.Yuki.tablet.data.DataReader;
import in.renvalio.Yuki.tablet.data.EpComment;
import in.renvalio.Yuki.tablet.data.Episode;
import in.renvalio.Yuki.tablet.data.User;
import in.renvalio.Yuki.tablet.data.Video;
import in.renvalio.Yuki.tablet.data.VideoPlayInfo;
import in.renvalio.Yuki.tablet.data.VideoSection;
import in.renvalio.Yuki.tablet.download.VideoDownloadManager;
import in.renvalio.Yuki.tablet.download.VideoDownloadTaskInfo;
import in.renvalio.Yuki.tablet.misc.CounterUtils;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.Yuki.tablet.misc.TrackUtil;
import in.renvalio.Yuki.tablet.view.CircleImageTarget;
import in.renvalio.Yuki.tablet.view.CircleImageView;
import in.renvalio.Yuki.tablet.view.LineBreakLayout;
import in.renvalio.Yuki.tablet.view.LoginReminderWindow;
import in.renvalio.Yuki.tablet.view.RemarkReminderWindow;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.misc.DensityUtil;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;
import in.renvalio.peterson.view.HHApiListLoader;

import java.util.List;

/**
 * Handles its own clicks and API results. It is registered with NetworkMgr in onCreate and removed
 * in onDestroy, so responses to requests started by other screens also arrive here and must be
 * filtered by api identity.
 */
public class AnimeEpisodeActivity extends BaseActivity implements
        View.OnClickListener, NetworkMgr.OnApiCallFinishedListener {

	/**
	 * Null when DataReader reports no logged-in user; startComment uses that null to show the
	 * login reminder instead. loadUserView refreshes it.
	 */
	private User currentUser;
	private TextView naviTitle;
	/**
	 * Kept after onCreate so cacheEpisode can forward naviTitle and animeImageUrl, which are not
	 * copied into fields.
	 */
	private Bundle intentExtras = null;
	private String animeId;
	private String animeName;
	/**
	 * Defaults to 0 when the extra is absent. It is used both to match downloads and to build
	 * titles such as "第 3 话".
	 */
	private int epNumber;
	/**
	 * Null until the episode response arrives; the comment list request and the comment-posting
	 * screen both take whatever value it holds when they are built.
	 */
	private String selectedEpId;
	private EpisodeApi episodeApi;
	/**
	 * Replaced on every source tap, so only the response to the most recent request matches in
	 * onApiCallFinished.
	 */
	private VideoPlayInfoApi playInfoApi;
	/**
	 * Set only when a completed download has the same animeId and epNumber; otherwise null and no
	 * local button is shown.
	 */
	private VideoDownloadTaskInfo localInfo;
	private View headerView;

	/**
	 * listView
	 */
	private ListView listView;
	private Button loadingIndicator;
	private EpisodeCommentAdapter adapter;
	private EpCommentListApi commentListApi;
	private HHApiListLoader<EpComment> listLoader;

	/** 控件获取 **/
	private LineBreakLayout sourceContainer;
	private TextView cacheBtn;
    private CircleImageView userImage;
	private View timeLine;
	private View hotLine;
	private View hotRemark;
	private View newRemark;
	private TextView prompt;

	/**
	 * Menu
	 */
	private static final int MENU_HOT = 1;
	private static final int MENU_NEW = 2;
	/**
	 * -1 means no ordering is chosen. loadComment reloads only when the requested menu differs
	 * from this value, and refreshLineView leaves both indicator lines untouched while it is -1.
	 */
	private int MENU_CURRENT = -1;
	private TextView commentBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.episode);
        TrackUtil.trackPageView("ep");
		NetworkMgr.getInstance().addOnApiCallFinishedListener(this);

		intentExtras = getIntent().getExtras();
        animeId = intentExtras.getString("animeId");
		epNumber = intentExtras.getInt("epNumber", 0);
		animeName = intentExtras.getString("animeName");
		// Must run before initView, because initView adds the local-play button only when
		// localInfo is already set.
		getLocalEpisode();

		initView();
		// Starts the episode request last, after the views its result fills in (sourceContainer,
		// listView) exist.
		startSync();
	}

	/**
	 * 查询缓存的集数信息
	 */
	private void getLocalEpisode() {
		VideoDownloadManager manager = VideoDownloadManager
				.getInstance(YukiApplication.getInstance());

		// Scans every task and keeps the first one that matches and is completed; partial
		// downloads of the same episode are skipped.
		List<VideoDownloadTaskInfo> all = manager.getAllTaskInfos();

		for (VideoDownloadTaskInfo info : all) {
			if (animeId.equals(info.getAnimeId()) && epNumber == info.getEpNumber()
					&& info.isCompleted()) {
				localInfo = info;
				break;
			}
		}
	}

	private void initView() {
        // =============Navi==============
		findViewById(R.id.naviBackBtn).setOnClickListener(this);
		naviTitle = (TextView)findViewById(R.id.naviTextView);
		naviTitle.setTypeface(FontUtil.getLTHTypeface());
		naviTitle.setText("第 " + epNumber + " 话");

		cacheBtn = (TextView)findViewById(R.id.naviRightBtn);
		cacheBtn.setVisibility(View.VISIBLE);
		cacheBtn.setText("缓存");

        // =============User Image==============
        userImage = (CircleImageView) findViewById(R.id.userImage);

		// Inflated without a parent and then added as a non-selectable list header, so the source
		// buttons and ordering tabs scroll with the comments.
		headerView = getLayoutInflater().inflate(R.layout.episode_header, null);

		sourceContainer = (LineBreakLayout) headerView.findViewById(R.id.sourceContainer);
		sourceContainer.setDividerCol(10);
		sourceContainer.setDividerLine(6);
		if (localInfo != null) {
			addLocalVideo();
		}

		timeLine = headerView.findViewById(R.id.timeLine);
		hotLine = headerView.findViewById(R.id.hotLine);

		hotRemark = headerView.findViewById(R.id.hotRemark);
		newRemark = headerView.findViewById(R.id.newRemark);
		commentBtn = (TextView) findViewById(R.id.commentBtn);
		commentBtn.setOnClickListener(this);
		
		// Text shown as an extra header when a load returns no comments; it is disabled so it does
		// not look tappable.
		prompt = (TextView) getLayoutInflater().inflate(R.layout.element_textview, null);
		prompt.setText("来第一个吐槽吧 >.<");
		prompt.setEnabled(false);

		listView = (ListView)findViewById(R.id.listView);
		loadingIndicator = (Button) getLayoutInflater().inflate(R.layout.btn_loading_indicator, null);
		loadingIndicator.setTypeface(FontUtil.getLTHTypeface());
		listView.addHeaderView(headerView, null, false);
		// Added as a non-selectable footer; reloadCurrentComment removes it and adds it again for
		// each new load.
		listView.addFooterView(loadingIndicator, null, false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Headers and footers were added with null data, so tapping them yields null here
				// and is ignored; only real comments open the reply screen.
				EpComment epComment = (EpComment) parent.getAdapter().getItem(position);
				if (epComment != null) {
                    TrackUtil.trackEvent("ep", "comment.module_comment.click");
					Intent intent = new Intent(AnimeEpisodeActivity.this, CommentReplyActivity.class);
					intent.putExtra("commentId", epComment.get_id());
                    intent.putExtra("episodePage", false);
					startActivity(intent);
				}
			}
		});

		hotRemark.setOnClickListener(this);
		newRemark.setOnClickListener(this);
		naviTitle.setOnClickListener(this);
		cacheBtn.setOnClickListener(this);

        // 加载用户头像
        loadUserView();
	}

    private void loadUserView(){
        currentUser = DataReader.getInstance().getCurrentUser();
        if (currentUser != null) {
            // 36dp converted to pixels for this screen. For example, at density 2.0 the avatar URL
            // is requested at 72×72, and the same URL is fetched and then loaded into the circular
            // target.
            int size = DensityUtil.dip2px(this, 36.0F);
            Picasso.with(this).load(currentUser.getAvatar().getUrl(size, size)).fetch();
            Picasso.with(this)
                    .load(currentUser.getAvatar().getUrl(size, size))
                    .into(new CircleImageTarget(userImage));
        }
    }
	/**
	 * 本地缓存的视频的按钮
	 */
	private View.OnClickListener playLocalListener
			= new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TrackUtil.trackEvent("episode","ep.module_ep.local.click");

			List<String> list;

			// A null or empty file list shows the corrupted-download toast instead of starting
			// playback.
			if ((list = localInfo.getFilePathList()) != null
					&& list.size() != 0) {

				VideoPlayInfo info = new VideoPlayInfo();
				info.setVideoId(localInfo.getVideoId());
				info.setVideoPageUrl(localInfo.getVideoPlayInfo().getVideoPageUrl());
				// Builds one section per downloaded file, in list order, with each section's URL
				// set to the local path.
				info.setSections(new VideoSection[list.size()]);

				for (int i = 0; i < list.size(); i++) {
					info.getSections()[i] = new VideoSection();
					info.getSections()[i].setVideoUrl(list.get(i));
				}

				// 本地视频播放
				Intent intent = new Intent(AnimeEpisodeActivity.this, VideoPlayerActivity.class);
				intent.putExtra("videoPlayInfo", info);
				intent.putExtra("playLocalFile", true);
                // Uses the same request code as online playback, so returning from the player
                // shows the remark reminder in onActivityResult.
                startActivityForResult(intent, IntentKeyConstants.START_PLAYER_CODE);

                // Sends a watch request for local playback too, just as online source taps do.
                VideoWatchApi videoWatchApi = new VideoWatchApi(localInfo.getVideoId());
                NetworkMgr.getInstance().startSync(videoWatchApi);
			} else {
				Toast.makeText(getApplicationContext(), "下载文件损坏，请重新尝试下载。", Toast.LENGTH_LONG).show();
			}
		}
	};
	
	
	/**
	 * Maps the numeric source code from a Video to its icon. Any code not listed, including 209,
	 * falls through to the default drawable.
	 */
	private int getImageBySource(int source) {
		int imageId = 0;
		
		switch (source) {
		case 201:
			imageId = R.drawable.detail_source_youku;
			break;
		case 202:
			imageId = R.drawable.detail_source_tudou;
			break;			
		case 203:
			imageId = R.drawable.detail_source_letv;
			break;			
		case 204:
			imageId = R.drawable.detail_source_iqiyi;
			break;
		case 205:
			imageId = R.drawable.detail_source_sohu;
			break;
		case 206:
			imageId = R.drawable.detail_source_qq;
			break;
		case 207:
			imageId = R.drawable.detail_source_pptv;
			break;
		case 208:
			imageId = R.drawable.detail_source_funshion;
			break;
		case 210:
			imageId = R.drawable.detail_source_pps;
			break;

		default:
			imageId = R.drawable.detail_source_pudding;
			break;
		}

		return imageId;
	}
    
    /**
     * 播放界面回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode and resultCode are checked in separate switches, so one result can trigger
        // both a request-specific action and the user refresh.
        switch (requestCode) {
            case IntentKeyConstants.START_PLAYER_CODE: // 视频播放
                RemarkReminderWindow.init(this).showReminderWindow();
                break;

            case IntentKeyConstants.EPISODE_COMMENT_REFRESH: // 视频评论
                // Resetting the current menu makes loadComment reload even when newest-first is
                // already selected, so the comment just posted shows.
                MENU_CURRENT = -1;
                loadComment(MENU_NEW);
                break;
        }

        switch (resultCode) {
            case IntentKeyConstants.USER_INFO_RESULT:
                loadUserView();
                break;
        }
    }


	/**
	 * 本地视频
	 */
	private void addLocalVideo() {
		// Uses the same button layout as the online sources, but with a fixed label and the
		// default icon, and opens local playback.
		LinearLayout source = (LinearLayout) getLayoutInflater().inflate(R.layout.episode_source_btn, null);
		TextView sourceNameText = (TextView) source.findViewById(R.id.sourceText);
		ImageView sourceImage = (ImageView) source.findViewById(R.id.sourceImage);
		sourceNameText.setText("本地");
		sourceImage.setImageResource(R.drawable.detail_source_pudding);
		source.setOnClickListener(playLocalListener);
		sourceContainer.addView(source);
	}

	// 刷新menu指示状态
	private void refreshLineView() {
		if (MENU_CURRENT == MENU_HOT) {
			timeLine.setVisibility(View.GONE);
			hotLine.setVisibility(View.VISIBLE);
		} else if (MENU_CURRENT == MENU_NEW) {
			timeLine.setVisibility(View.VISIBLE);
			hotLine.setVisibility(View.GONE);
		}
	}

    private void startSync() {
		episodeApi = new EpisodeApi(animeId, epNumber);
		NetworkMgr.getInstance().startSync(episodeApi);
	}

	/**
	 * 加载评论
	 * @param menu
	 */
	public void loadComment(int menu) {
        // Calling this again with the ordering already selected does nothing, so repeated tab taps
        // do not restart loading.
        if (MENU_CURRENT != menu) {
            MENU_CURRENT = menu;
            if (MENU_CURRENT == MENU_NEW) {
                TrackUtil.trackEvent("ep", "comment.module_new.switch");
            } else if (MENU_CURRENT == MENU_HOT) {
                TrackUtil.trackEvent("ep", "comment.module_hot.switch");
            }
            refreshLineView();
            reloadCurrentComment();
        }
	}

	/**
	 * 加载评论Item
	 */
	private void reloadCurrentComment() {
		// Builds the request for the current ordering; with MENU_CURRENT at -1 nothing is loaded.
		if (MENU_CURRENT == MENU_HOT) {
			commentListApi = new EpCommentListApi(selectedEpId, "hot DESC");
		} else if (MENU_CURRENT == MENU_NEW) {
			commentListApi = new EpCommentListApi(selectedEpId, "insertedTime DESC");
		} else {
			return;
		}

		// A new adapter drops the previous ordering's comments before the new ones arrive.
		adapter = new EpisodeCommentAdapter(AnimeEpisodeActivity.this);
		// The empty-list prompt is cleared before loading and added back only if the new load
		// returns nothing. The footer, removed when a load finishes, is put back for this load.
		listView.removeHeaderView(prompt);
		listView.removeFooterView(loadingIndicator);
		listView.addFooterView(loadingIndicator, null, false);
		listView.setAdapter(adapter);
		// The previous ordering's loader stops listening; onDestroy removes only the last one.
		NetworkMgr.getInstance().removeOnApiCallFinishedListener(listLoader);
		// The loader binds the adapter, list and request; it must be registered with NetworkMgr to
		// receive the responses for its request.
		listLoader = new HHApiListLoader<EpComment>(adapter, listView, commentListApi);
		NetworkMgr.getInstance().addOnApiCallFinishedListener(listLoader);
		listLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
			/**
			 * 载入开始
			 */
			@Override
			public void onStartLoading() {
				loadingIndicator.setText("载入中...");
			}

			/**
			 * 载入完成，移除加载图标
			 */
			@Override
			public void onLoadingFinished() {
				// Runs whether the load succeeded or failed; the footer is added again only by the
				// next reload.
				listView.removeFooterView(loadingIndicator);
			}

			/**
			 * 载入成功，判断评论结果
			 */
			@Override
			public void onLoadingSucceeded() {
				// An empty result adds the prompt as a header, and the next reload removes it
				// again.
				if (adapter.getCount() == 0) {
					listView.addHeaderView(prompt);
				}
			}

			/**
			 * 载入失败
			 */
			@Override
			public void onLoadingFailed() {
				// Chooses the failure text by checking connectivity: a server problem if the
				// network is up, a network problem otherwise.
				if (NetworkUtils.isNetworkAvailable(YukiApplication.getInstance())) {
					loadingIndicator.setText("服务器开小差了，稍等一会吧...");
				} else {
					loadingIndicator.setText("您的网络好像不给力哦～");
				}
			}
		});
		// Starts the first load; the callbacks above then drive the footer and prompt.
		listLoader.init();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
		// Removes only the most recent loader; earlier ones were already removed in
		// reloadCurrentComment.
		NetworkMgr.getInstance().removeOnApiCallFinishedListener(listLoader);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.commentBtn:
				startComment();
				break;
			case R.id.naviBackBtn: // 返回
				finish();
				break;

			case R.id.naviRightBtn:
				cacheEpisode();
				break;
			case R.id.hotRemark:
                loadComment(MENU_HOT);
                break;
            case R.id.newRemark:
                loadComment(MENU_NEW);
                break;
            default:
                break;
		}
	}

    private void startComment() {
        // Uses the user read by loadUserView, which runs again after a USER_INFO_RESULT, so
        // logging in elsewhere and returning updates this check.
        if (currentUser == null) {
            TrackUtil.trackEvent("ep", "comment.module_add.comment.click_not.login");
            LoginReminderWindow.init(this).show();
        } else {
            TrackUtil.trackEvent("ep", "comment.module_add.comment.click");
            Intent intent = new Intent(this, EpisodeCommentActivity.class);
            intent.putExtra("episodeId", selectedEpId);
            // Started for a result so that, on return, onActivityResult reloads newest-first
            // comments.
            startActivityForResult(intent, IntentKeyConstants.EPISODE_COMMENT_REFRESH);
        }
    }

	/**
	 *	 缓存Activity
	 */
	private void cacheEpisode() {
		// The download screen receives animeId plus two extras passed through unchanged from this
		// activity's intent.
		if (intentExtras != null) {
            TrackUtil.trackEvent("ep", "download.module_download_enter");
            Intent intent = new Intent(this, AnimeDownloadActivity.class);
            intent.putExtra("naviTitle", intentExtras.getString("naviTitle"));
            intent.putExtra("animeId", animeId);
            intent.putExtra("animeImageUrl", intentExtras.getString("animeImageUrl"));
            startActivity(intent);
        }
	}

	/**
	 * 回调
     */
    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {
        // Episode Info
        if (response.getApi() == episodeApi) {
            // A failed response or one with no data leaves the screen without sources or comments;
            // nothing is retried or shown.
            if (!response.isSucceeded() || response.getData() == null) {
                return;
            } else {
                Episode episode = (Episode) response.getData();

                Video[] videos = episode.getVideos();
                // Set before loadComment so the comment request is built with this episode's id.
                selectedEpId = episode.getId();

                // Selects hot ordering on first load. If a tab was already chosen and it is hot,
                // loadComment does nothing and no reload happens.
                loadComment(MENU_HOT);

                if (videos != null) {
                    // Each source button is appended after the local button, if any, in the order
                    // the episode lists its videos.
                    for (final Video video : videos) {
                        LinearLayout source = (LinearLayout)getLayoutInflater().inflate(R.layout.episode_source_btn, null);
                        TextView sourceNameText = (TextView)source.findViewById(R.id.sourceText);
                        ImageView sourceImage  = (ImageView)source.findViewById(R.id.sourceImage);
                        sourceNameText.setText(video.getSourceWording());
                        sourceImage.setImageResource(getImageBySource(video.getSource()));
                        sourceContainer.addView(source);

                        source.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CounterUtils.countEvent("field:video_play_stat;video_id:" + video.getId() + ";key:play");
                                TrackUtil.trackEvent("ep", "download.module_video." + video.getSourceWording() + ".play");

                                playInfoApi = new VideoPlayInfoApi(video.getId());
                                // The stored quality choice, if present, is applied to the
                                // request; otherwise the request keeps its own default.
                                CachedData qualitySelection = CachedData.readFromDatabase("VideoPlayer.QualitySelection");
                                if (qualitySelection != null) {
                                    playInfoApi.setQuality((Integer)qualitySelection.getData());
                                }
                                NetworkMgr.getInstance().startSync(playInfoApi);

                                // The watch request is sent together with the play-info request,
                                // before the play info has come back.
                                VideoWatchApi videoWatchApi = new VideoWatchApi(video.getId());
                                NetworkMgr.getInstance().startSync(videoWatchApi);
                            }
                        });
                    }
                }
            }
        }
        // Video Play Info == Activity
        else if (response.getApi() == playInfoApi) {

            // A failed or empty play-info response shows a short toast and opens nothing.
            if (!response.isSucceeded() || response.getData() == null) {
                Toast.makeText(getApplicationContext(), "加载数据出错", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent;
                // The play info decides the screen: a direct-play flag opens the native player,
                // otherwise the web video activity opens. Both get the same extras.
                if (((VideoPlayInfo) response.getData()).isPlayDirectly()) {
                    intent = new Intent(getApplicationContext(), VideoPlayerActivity.class);
                    intent.putExtra("videoPlayInfo", (VideoPlayInfo) response.getData());
                    if (!TextUtils.isEmpty(selectedEpId)) {
                        intent.putExtra("episodeId", selectedEpId);
                    }
                    if (!TextUtils.isEmpty(animeName)) {
                        // For example, animeName "X" with epNumber 3 gives the title "X 第 3 话";
                        // the title is omitted when the name is empty.
                        intent.putExtra("title", new StringBuilder(animeName).append(" 第 ").append(epNumber).append(" 话").toString());
                    }
                } else {
                    intent = new Intent(getApplicationContext(), WebVideoActivity.class);
                    intent.putExtra("videoPlayInfo", (VideoPlayInfo) response.getData());
                    if (!TextUtils.isEmpty(selectedEpId)) {
                        intent.putExtra("episodeId", selectedEpId);
                    }
                    if (!TextUtils.isEmpty(animeName)) {
                        intent.putExtra("title", new StringBuilder(animeName).append(" 第 ").append(epNumber).append(" 话").toString());
                    }
                }

                // Both players share START_PLAYER_CODE, so either one shows the remark reminder
                // when it returns.
                startActivityForResult(intent, IntentKeyConstants.START_PLAYER_CODE);
            }
        }
    }
}
