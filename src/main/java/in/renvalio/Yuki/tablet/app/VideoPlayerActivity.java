/*
 * Plays a video made of one or more sections through a shared libVLC engine, with a touch overlay,
 * gesture seek and volume, a quality menu and saved playback progress. onCreate reads the intent
 * extras, builds the layout and registers for engine events. onResume turns the saved progress
 * into a start offset and calls initVideo, which is re-entered until every section has a URL and,
 * for multi-section videos, a duration. Script sections are resolved in an off-screen WebView.
 * Missing durations are probed by briefly playing the section. After that, initVideo picks the
 * section and offset to play. Engine events, the static message handler, the seek bar and the
 * gestures all share the fields video, currentSectionIndex, videoStartTime and videoInited.
 * Positions shown to the user are global milliseconds summed across sections.
 */
package in.renvalio.Yuki.tablet.app;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.WebVideoActivity;
import in.renvalio.Yuki.tablet.api.VideoPlayInfoApi;
import in.renvalio.Yuki.tablet.api.VideoPlayerReportApi;
import in.renvalio.Yuki.tablet.data.CachedData;
import in.renvalio.Yuki.tablet.data.DataMgr;
import in.renvalio.Yuki.tablet.data.VideoParseResult;
import in.renvalio.Yuki.tablet.data.VideoPlayInfo;
import in.renvalio.Yuki.tablet.data.VideoQuality;
import in.renvalio.Yuki.tablet.data.VideoSection;
import in.renvalio.Yuki.tablet.data.deserializer.DeserializerUtils;
import in.renvalio.Yuki.tablet.misc.CounterUtils;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.misc.DensityUtil;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.libvlc.LibVlcUtil;
import org.videolan.libvlc.Media;

/**
 * Implements IVideoPlayer so libVLC can report frame sizes through setSurfaceSize. Implements
 * OnApiCallFinishedListener so it receives the play-info response requested when the quality
 * changes.
 */
@SuppressWarnings("deprecation")
public class VideoPlayerActivity extends BaseActivity implements NetworkMgr.OnApiCallFinishedListener, IVideoPlayer {
	public final static String TAG = "HH_VLC/VideoPlayerActivity";

	/**
	 * Milliseconds the overlay stays up before MSG_FADE_OUT hides it. Also used as the delay
	 * before MSG_HIDE_NAV.
	 */
	private final static int OVERLAY_TIMEOUT = 4000;
	/**
	 * One hour. While the seek bar is being dragged this keeps the overlay visible in practice.
	 */
	private final static int OVERLAY_INFINITE = 3600000;
	/**
	 * Message codes for the static handler. Every message carries the target activity as obj.
	 */
	private final static int MSG_FADE_OUT = 1;
	private final static int MSG_SHOW_PROGRESS = 2;
	private final static int MSG_FADE_OUT_INFO = 3;
	private final static int MSG_HIDE_NAV = 4;
	private final static int MSG_SURFACE_SIZE = 5;
	private final static int MSG_CHECK_VIDEO_LOAD = 6;
	private final static int MSG_SHOW_SYSTEM_INFO = 7;
	private final static int MSG_CHECK_VIDEO_PARSE = 0;
	private final static int MSG_CHECK_VIDEO_PLAY_SMOOTHNESS = 8;
	public static final int SHOW_ALERT = 9;

	// Seek-bar
	private static final float STEP_PROGRESS = 10.0f;

	// Volume
	private static final float STEP_VOLUME = 8.0f;
	/**
	 * Values stored in GESTURE_FLAG for the current touch. Zero means no direction has been
	 * decided yet.
	 */
	private static final int GESTURE_MODIFY_PROGRESS = 1;
	private static final int GESTURE_MODIFY_VOLUME = 2;

	private View playButton;
	private boolean mShowing;
	private boolean mDragging;
	/**
	 * Set only when the last section finishes, so recordPlayProgress stores 0 and the next launch
	 * starts from the beginning.
	 */
	private boolean endReached;
	private ImageView networkStatus;
	private ImageView batteryStatusIcon;
	private TextView timeIndicator;

	private ProgressBar mLoadingIndicator;
	/**
	 * Kept so onApiCallFinished can match its own response by reference among all API results.
	 */
	private VideoPlayInfoApi playInfoApi;

	// 清晰度选择
	private ViewGroup qualityContainer;
	private TextView qualityText;
	private View selectedQuality;

	private LibVLC mLibVLC;
	/**
	 * Preferred key for saved progress. When it is empty, the video id is used instead.
	 */
	private String episodeId;
	/**
	 * When true, load, stuck and error reports are not sent to the server.
	 */
	private boolean playLocalFile;
	private String title;
	/**
	 * Surface scaling modes handled by changeSurfaceSize. mCurrentSize starts at SURFACE_BEST_FIT.
	 */
	private final static int SURFACE_16_9 = 0;
	private final static int SURFACE_4_3 = 1;
	private final static int SURFACE_BEST_FIT = 2;
	private final static int SURFACE_FILL = 3;
	private final static int SURFACE_FIT_HORIZONTAL = 4;
	private final static int SURFACE_FIT_VERTICAL = 5;
	private final static int SURFACE_ORIGINAL = 6;

	// progressBar 拖动条
	private View progressContainer;
	// 图片
	private ImageView progressImage;
	// 时间
	private TextView progressText;
	/**
	 * Set by onDown and cleared after the first onScroll, so the gesture direction is decided once
	 * per touch.
	 */
	private boolean firstScroll = false;
	// 记录手势快进快退或调节声音标志
	private int GESTURE_FLAG = 0;
	private boolean gestureScrolling = false; // 记录是否在执行手势时移动
	/**
	 * Ten-second limits: for the parse script to report a URL, for the first load to start
	 * playing, and for the interval between stuck checks.
	 */
	private final static long SCRIPT_PARSE_TIME_OUT = 10000;
	private final static long VIDEO_LOAD_TIME_OUT = 10000;
	private final static long VIDEO_PLAY_SMOOTHNESS_CHECKPOINT = 10000;

	// player
	private SurfaceView mSurface;
	private SurfaceHolder mSurfaceHolder;

	private View mOverlayHeader;
	private View mOverlay;

	// 音量
	private View volumeContainer;
	private ImageView volumeImage;
	private LinearLayout volumeIndicator;

	// currentVolume/maxVolume表示顶部的音线的长度
	private float currentVolumePercent;

	private AudioManager audioManager;

	// 最大声音
	private int maxVolume;

	private TextView mTime;
	private TextView mLength;
	private TextView mInfo;
	private LinearLayout mInfoContainer;
	/**
	 * Sent with the play-info request. It is replaced by the quality carried in the intent and by
	 * picks from the quality menu.
	 */
	private int qualityType = VideoQuality.TYPE_UHD;
	/**
	 * Set on each Playing event so that the first smoothness check after a (re)start sends no
	 * stuck report.
	 */
	private boolean firstPlay;

	/**
	 * Total length in ms, recomputed by setOverlayProgress. Gesture seeking uses it as its upper
	 * bound.
	 */
	private int totalLength;

	// 手势
	private GestureDetector gestureDetector;

	/**
	 * Section currently being resolved by script or probed for its duration. MediaParsedChanged
	 * acts only when this is 0 or more and inside the section array.
	 */
	private int currentParseSectionIndex = -1; // 当前正在处理的session index
	private long parseStartTime;

	private VideoPlayInfo video;

	/**
	 * Pending start offset in ms; -1 means none. It is set as a global offset, turned into an
	 * in-section offset by initVideo, and consumed by loadVideo.
	 */
	private long videoStartTime = -1;
	private int currentSectionIndex = 0;
	private long videoLoadStartTime;
	/**
	 * False while sections are still being resolved or probed. It gates surface resizing, progress
	 * saving and the duration-probe handling.
	 */
	private boolean videoInited;
	/**
	 * True from onCreate until the first load either succeeds or times out, so load statistics are
	 * counted once per activity.
	 */
	private boolean firstLoad;
	private long videoPlaySmoothnessCheckPoint = 0;
	/**
	 * Once an error has been reported for this activity, later engine errors are not reported
	 * again.
	 */
	private boolean sectionErrorReported = false;

	// Screen/Sar
	private int mCurrentSize = SURFACE_BEST_FIT;
	private int mVideoHeight;
	private int mVideoWidth;
	private int mVideoSarNum;
	private int mVideoSarDen;

	/**
	 * Starts at -1 so that the first system UI visibility callback is never treated as a repeat.
	 */
	private int mUiVisibility = -1;

	/**
	 * A single static handler shared by every player instance; each message names its activity in
	 * obj. Because removeMessages(what) is called without an object, it clears that code for every
	 * instance. Messages whose activity is finishing are dropped.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (!(msg.obj instanceof VideoPlayerActivity))
				return;
			VideoPlayerActivity activity = (VideoPlayerActivity) msg.obj;
			if (activity.isFinishing())
				return;

			switch (msg.what) {
			case MSG_SHOW_PROGRESS:
				// Reschedules at the next whole second of playback. For example, position 12345
				// gives a delay of 1000 - 345 = 655 ms. The loop stops when dragging, when the
				// overlay is hidden or when playback is paused.
				int pos = activity.setOverlayProgress();
				if (activity.canShowProgress()) {
					msg = handler.obtainMessage(MSG_SHOW_PROGRESS, activity);
					handler.sendMessageDelayed(msg, 1000 - (pos % 1000));
				}
				break;
			case MSG_FADE_OUT:
				// Check if progressbar is visible
				if (!(activity.qualityContainer.getVisibility() == View.VISIBLE) && activity.mLibVLC.isPlaying())
					activity.hideOverlay(false);
				else {
					msg = handler.obtainMessage(MSG_FADE_OUT, activity);
					handler.sendMessageDelayed(msg, OVERLAY_TIMEOUT);
				}
				break;
			case MSG_FADE_OUT_INFO:
				activity.fadeOutInfo();
				break;
			case MSG_HIDE_NAV:
				Log.i("Handler", "HIDE_NAV ");
				activity.dimStatusBar(true);
				break;
			case MSG_SURFACE_SIZE:
				activity.changeSurfaceSize();
				break;
			// Sent only by parseVideo and removed when the script returns a URL, so reaching
			// this case means the script timed out. Playback is abandoned.
			case MSG_CHECK_VIDEO_PARSE:
				if (activity.video != null && !TextUtils.isEmpty(activity.video.getVideoId())) {
					CounterUtils.countEvent("field:video_play_stat;video_id:" + activity.video.getVideoId()
							+ ";key:front_end_parse_failed;reason:timeout;duration:"
							+ (System.currentTimeMillis() - activity.parseStartTime) / 1000.0);
				}
				Toast.makeText(activity.getApplicationContext(), "获取视频信息失败", Toast.LENGTH_SHORT).show();
				activity.finish();
				break;
			case MSG_CHECK_VIDEO_LOAD:
				// Reaching this case means no Playing event arrived within 10 s of the first load.
				// Clearing firstLoad prevents a later success from also being counted.
				if (activity.firstLoad && activity.video != null && !TextUtils.isEmpty(activity.video.getVideoId())) {
					CounterUtils.countEvent("field:video_play_stat;video_id:" + activity.video.getVideoId()
							+ ";key:video_load_failed;reason:timeout;duration:"
							+ (System.currentTimeMillis() - activity.videoLoadStartTime) / 1000.0);
					activity.firstLoad = false;
				}
				break;
			case MSG_SHOW_SYSTEM_INFO:
				activity.updateSystemInfo();
				if (activity.mShowing) {
					msg = handler.obtainMessage(MSG_SHOW_SYSTEM_INFO, activity);
					// The delay is 60 s minus the millisecond part of the wall clock. For example,
					// at hh:mm:05.300 it is 59700 ms. The loop repeats only while the overlay is
					// showing.
					handler.sendMessageDelayed(msg, 60000 - (System.currentTimeMillis() % 1000));
				}
				break;
			case MSG_CHECK_VIDEO_PLAY_SMOOTHNESS:
				// Sends a stuck report when playback advanced less than 9000 ms during the 10 s
				// window. Local files and the first check after Playing are skipped. For example,
				// checkpoint 20000 and time 27000 give 7000 < 9000, which reports 7.0.
				if (!activity.playLocalFile && !activity.firstPlay && activity.video != null
						&& !TextUtils.isEmpty(activity.video.getVideoId())
						&& activity.mLibVLC.getTime() - activity.videoPlaySmoothnessCheckPoint < 9000) {
					VideoPlayerReportApi videoPlayerErrorReportApi = new VideoPlayerReportApi("videoPlayStuck");
					videoPlayerErrorReportApi.setVideoPlayInfo(activity.video);
					videoPlayerErrorReportApi.setSection(activity.currentSectionIndex);
					videoPlayerErrorReportApi.setStuckDuration((activity.mLibVLC.getTime() - activity.videoPlaySmoothnessCheckPoint) / (double) 1000);
					NetworkMgr.getInstance().startSync(videoPlayerErrorReportApi);
				}
				// The next check is always scheduled and the checkpoint moved forward. Paused and
				// Stopped events remove the pending check.
				activity.firstPlay = false;
				handler.sendMessageDelayed(handler.obtainMessage(MSG_CHECK_VIDEO_PLAY_SMOOTHNESS, activity),
						VIDEO_PLAY_SMOOTHNESS_CHECKPOINT);
				activity.videoPlaySmoothnessCheckPoint = activity.mLibVLC.getTime();
				break;
			}
		}
	};

	/**
	 * Progress refresh continues only while the overlay is visible, the seek bar is not being
	 * dragged and the engine is playing.
	 */
	private boolean canShowProgress() {
		return !mDragging && mShowing && mLibVLC.isPlaying();
	}

	private static boolean checkCompatibility(Context context) {
		boolean ret = true;
		if (!LibVlcUtil.hasCompatibleCPU(context)) {
			Log.e(TAG, LibVlcUtil.getErrorMsg());
			ret = false;
		}
		return ret;
	}

	/**
	 * 调整surface大小
	 */
	private void changeSurfaceSize() {
		// get screen size
		int dw = getWindow().getDecorView().getWidth();
		int dh = getWindow().getDecorView().getHeight();
		final boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		if (dw > dh && isPortrait || dw < dh && !isPortrait) {
			int d = dw;
			dw = dh;
			dh = d;
		}

		// The decor is not yet measured; a later size report schedules another attempt.
		if (dw * dh == 0)
			return;
		double ar, vw;
		// get video size
		vw = mVideoWidth;
		double vh = mVideoHeight;

		// Only called after setSurfaceSize stored a nonzero width and height, so the aspect ratio
		// is finite.
		final double videoAR = vw / vh;
		final double dar = (double) dw / (double) dh;

		switch (mCurrentSize) {
		case SURFACE_BEST_FIT:
			// Best fit example: a 1280x720 video has ratio 1.778. On a 1920x1200 screen the ratio
			// is 1.6 < 1.778, so dh = 1920 / 1.778 = 1080 and the surface is 1920x1080.
			if (dar < videoAR)
				dh = (int) (dw / videoAR);
			else
				dw = (int) (dh * videoAR);
			break;
		case SURFACE_FIT_HORIZONTAL:
			dh = (int) (dw / videoAR);
			break;
		case SURFACE_FIT_VERTICAL:
			dw = (int) (dh * videoAR);
			break;
		case SURFACE_FILL:
			break;
		case SURFACE_16_9:
			ar = 16.0 / 9.0;
			if (dar < ar)
				dh = (int) (dw / ar);
			else
				dw = (int) (dh * ar);
			break;
		case SURFACE_4_3:
			ar = 4.0 / 3.0;
			if (dar < ar)
				dh = (int) (dw / ar);
			else
				dw = (int) (dh * ar);
			break;
		case SURFACE_ORIGINAL:
			dh = mVideoHeight;
			dw = mVideoWidth;
			break;
		}

		// The buffer keeps the video's pixel size while the layout params scale the view to dw by
		// dh.
		mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
		lp.width = dw;
		lp.height = dh;
		mSurface.setLayoutParams(lp);
		mSurface.invalidate();
	}

	@SuppressLint("InlinedApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void dimStatusBar(boolean dim) {
		if (!LibVlcUtil.isHoneycombOrLater())
			return;
		if (dim) {
			mSurface.setSystemUiVisibility(LibVlcUtil.hasNavBar() ? View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : View.STATUS_BAR_HIDDEN);
		} else {
			mSurface.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
	}

	/**
	 * 播放结束事件
	 */
	private void endReached() {

		currentSectionIndex += 1;

		if (video == null || video.getSections() == null || video.getSections().length <= currentSectionIndex) {
			endReached = true;
			recordPlayProgress();
			finish();
		} else {
			playSection();
		}
	}

	/**
	 * 除去info信息
	 */
	private void fadeOutInfo() {
		if (mInfoContainer.getVisibility() == View.VISIBLE)
			mInfoContainer.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
		mInfoContainer.setVisibility(View.INVISIBLE);
	}

	/**
	 * 保存进度
	 */
	@Override
	public void finish() {
		super.finish();
		recordPlayProgress();
	}

	/**
	 * Reads the saved global position in ms under the episode id, or the video id when the episode
	 * id is empty. Returns 0 when neither key is present or nothing has been stored.
	 */
	private long getPlayProgress() {
		String key = episodeId;
		if (TextUtils.isEmpty(key) && video != null && !TextUtils.isEmpty(video.getVideoId())) {
			key = video.getVideoId();
		}
		if (!TextUtils.isEmpty(key)) {
			CachedData cachedData = CachedData.readFromDatabase("VideoPlayer.PlayProgress" + key);
			if (cachedData != null)
				return (Long) cachedData.getData();
		}
		return 0;
	}

	/**
	 * hide the info message at the center of the screen
	 */
	private void hideInfo() {
		hideInfo(0);
	}

	/**
	 * Fades through the handler so that showInfo can cancel a pending fade with removeMessages.
	 */
	private void hideInfo(int delay) {
		handler.sendMessageDelayed(handler.obtainMessage(MSG_FADE_OUT_INFO, this), delay);
	}

	private void hideLoadingTips() {
		hideInfo();
		mLoadingIndicator.setVisibility(View.GONE);
	}

	private void hideGestureContainer() {
		if (volumeContainer.getVisibility() == View.VISIBLE)
			volumeContainer.setVisibility(View.GONE);
		if (progressContainer.getVisibility() != View.GONE)
			progressContainer.setVisibility(View.GONE);
	}

	/**
	 * hide the overlay.
	 * 
	 * @param fromUser
	 *            true 表示由用户触发，不播放淡出动画
	 */
	private void hideOverlay(boolean fromUser) {
		if (mShowing) {
			handler.removeMessages(MSG_SHOW_PROGRESS);
			if (!fromUser) {
				mOverlayHeader.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
				mOverlay.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
			}
			mOverlayHeader.setVisibility(View.INVISIBLE);
			mOverlay.setVisibility(View.INVISIBLE);
			mShowing = false;
			dimStatusBar(true);
		}
		hideQualityContainer();
		hideGestureContainer();
	}

	private void hideQualityContainer() {
		qualityContainer.setVisibility(View.GONE);
		qualityText.setTextColor(getResources().getColor(R.color.text_player));
	}

	/**
	 * initialise the layout
	 */
	private void initLayout() {
		setContentView(R.layout.player);

		mOverlayHeader = findViewById(R.id.player_overlay_header);
		mOverlay = findViewById(R.id.player_overlay);

		playButton = findViewById(R.id.play);
		mTime = (TextView) findViewById(R.id.player_overlay_time);
		mTime.setTypeface(FontUtil.getLTHTypeface());
		mLength = (TextView) findViewById(R.id.player_overlay_length);
		mLength.setTypeface(FontUtil.getLTHTypeface());
		mInfo = (TextView) findViewById(R.id.player_overlay_info);
		mInfo.setTypeface(FontUtil.getLTHTypeface());
		mInfoContainer = (LinearLayout) findViewById(R.id.player_overlay_info_container);
		mLoadingIndicator = (ProgressBar) findViewById(R.id.loading_progress_bar);

		selectedQuality = findViewById(R.id.SelectedQuality);
		qualityText = (TextView) findViewById(R.id.QualityText);
		qualityText.setTypeface(FontUtil.getLTHTypeface());
		qualityContainer = (ViewGroup) findViewById(R.id.QualityContainer);

		// 获取progressBar等各组件
		progressContainer = findViewById(R.id.progressOverlay);
		progressImage = (ImageView) findViewById(R.id.progressImage);
		progressText = (TextView) findViewById(R.id.progressText);

		// 获取volume等各组件
		volumeContainer = findViewById(R.id.volumeOverlay);
		volumeImage = (ImageView) findViewById(R.id.volumeImage);
		volumeIndicator = (LinearLayout) findViewById(R.id.volumeIndicator);

		operateTips = (ImageView) findViewById(R.id.operation_tips);

		audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Initial level as a fraction. For example, volume 6 of 15 gives 0.4.
		currentVolumePercent = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) maxVolume;

		gestureDetector = new GestureDetector(this, new GestureControlListener());

		networkStatus = (ImageView) findViewById(R.id.NetworkStatus);
		batteryStatusIcon = (ImageView) findViewById(R.id.BatteryStatusIcon);
		timeIndicator = (TextView) findViewById(R.id.TimeIndicator);
		timeIndicator.setTypeface(FontUtil.getLTHTypeface());
		final TextView originalUrlTextView = (TextView) findViewById(R.id.original_url);
		originalUrlTextView.setTypeface(FontUtil.getLTHTypeface());
		if (video == null || TextUtils.isEmpty(video.getVideoPageUrl())) {
			originalUrlTextView.setVisibility(View.GONE);
		} else {
			originalUrlTextView.setText(video.getVideoPageUrl());
		}

		final TextView videoTitle = (TextView) findViewById(R.id.videoTitle);
		videoTitle.setTypeface(FontUtil.getLTHTypeface());
		if (!TextUtils.isEmpty(title)) {
			videoTitle.setText(title);
		} else {
			videoTitle.setVisibility(View.GONE);
		}

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mLibVLC.isPlaying()) {
					pause();
				} else {
					play();
				}
			}
		});

		mSurface = (SurfaceView) findViewById(R.id.player_surface);
		mSurfaceHolder = mSurface.getHolder();
		mSurfaceHolder.setFormat(PixelFormat.RGBX_8888);
		mSurfaceHolder.addCallback(mSurfaceCallback);

		mSeekbar = (SeekBar) findViewById(R.id.player_overlay_seekbar);
		mSeekbar.setOnSeekBarChangeListener(mSeekListener);

		findViewById(R.id.backText).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		final TextView showWebButton = (TextView) findViewById(R.id.ShowWebButton);

		if (video != null && !TextUtils.isEmpty(video.getVideoPageUrl())) {
			showWebButton.setTypeface(FontUtil.getLTHTypeface());
			showWebButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes the same extras to the web player, then closes this player, which
					// saves progress.
					Intent intent = new Intent(getApplicationContext(), WebVideoActivity.class);
					intent.putExtra("videoPlayInfo", video);
					intent.putExtra("episodeId", episodeId);
					intent.putExtra("title", title);
					startActivity(intent);
					finish();
				}
			});
		} else {
			showWebButton.setVisibility(View.GONE);
		}

		initPopView();
		initGestureTips();
	}

	/**
	 * Shows the gesture hint only until the flag is stored. The flag is saved on first display, so
	 * the hint does not return even if it was never tapped.
	 */
	private void initGestureTips() {
		CachedData cachedData = CachedData.readFromDatabase("VideoPlayer.Gesture.Tips");
		if (cachedData == null || !(Boolean) cachedData.getData()) {
			operateTips.setVisibility(View.VISIBLE);
			operateTips.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					operateTips.setVisibility(View.GONE);
				}
			});
			CachedData saveData = new CachedData();
			saveData.setData(true);
			saveData.setUpdatedAt(System.currentTimeMillis());
			saveData.save(DataMgr.getInstance(), "VideoPlayer.Gesture.Tips");
		}
	}

	/**
	 * init player
	 */
	private void initPlayer() {
		if (!checkCompatibility(getApplicationContext())) {
			Toast.makeText(this, "抱歉，播放器与您的设备不兼容...", Toast.LENGTH_LONG).show();
			finish();
		} else if (LibVlcUtil.isICSOrLater()) {
			getWindow().getDecorView().findViewById(android.R.id.content)
					.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							// Repeated reports of the same visibility are ignored. When the system
							// bars reappear while the overlay is hidden, the overlay is shown and
							// the bars are hidden again after 4 s.
							if (visibility == mUiVisibility)
								return;
							setSurfaceSize(mVideoWidth, mVideoHeight, mVideoWidth, mVideoHeight, mVideoSarNum, mVideoSarDen);
							if (visibility == SurfaceView.SYSTEM_UI_FLAG_VISIBLE && !mShowing) {
								showOverlay();
								final Message msg = handler.obtainMessage(MSG_HIDE_NAV, VideoPlayerActivity.this);
								handler.sendMessageDelayed(msg, OVERLAY_TIMEOUT);
							}
							mUiVisibility = visibility;
						}
					});
		}

		try {
			mLibVLC = LibVLC.getInstance(this);
		} catch (LibVlcException e) {
			e.printStackTrace();
			Toast.makeText(this, "抱歉，播放器与您的设备不兼容...", Toast.LENGTH_LONG).show();
			finish();
		}

		EventHandler em = EventHandler.getInstance();
		em.addHandler(eventHandler);
	}

	/**
	 * 初始化码率选择按钮
	 */
	private void initPopView() {
		if (video == null || video.getAvailableQualities() == null || video.getAvailableQualities().length <= 1 || video.getQuality() == null) {
			selectedQuality.setVisibility(View.GONE);
		} else {
			for (VideoQuality quality : video.getAvailableQualities()) {
				TextView qualityItem = (TextView) getLayoutInflater().inflate(R.layout.video_quality_item, null);
				qualityItem.setTypeface(FontUtil.getLTHTypeface());
				qualityItem.setText(quality.getDescription());
				qualityItem.setTag(quality);
				qualityItem.setOnClickListener(menuClick);
				qualityItem.setTextColor(getResources().getColor(
						quality.getType() == video.getQuality().getType() ? R.color.text_player_selected : R.color.text_player));
				qualityContainer.addView(qualityItem);
			}

			selectedQuality.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (qualityContainer.getVisibility() == View.VISIBLE)
						hideQualityContainer();
					else
						showQualityContainer();
				}
			});

			qualityText.setText(video.getQuality().getDescription());
		}
	}

	/**
	 * Runs in three phases and returns after starting the first unfinished one. Script parsing and
	 * duration probing each call initVideo again when done. Only the final phase sets videoInited
	 * and starts playback.
	 */
	private void initVideo() {

		videoInited = false;

		// 查找需要解析的section
		if (video != null && video.getSections() != null) {
			// A section needs parsing when it has no URL but has both a parse host and a script.
			// Sections are parsed one at a time.
			for (int index = 0; index < video.getSections().length; ++index) {
				if (!TextUtils.isEmpty(video.getSections()[index].getVideoUrl())
						|| TextUtils.isEmpty(video.getSections()[index].getDirectParseHost())
						|| TextUtils.isEmpty(video.getSections()[index].getDirectParseScript()))
					continue;
				currentParseSectionIndex = index;
				parseVideo(video.getSections()[index].getDirectParseHost(), video.getSections()[index].getDirectParseScript());
				return;
			}
		}

		// 查找需要读取时长的section
		if (video != null && video.getSections() != null && video.getSections().length > 1) {
			for (int index = 0; index < video.getSections().length; ++index) {
				final VideoSection section = video.getSections()[index];
				if (TextUtils.isEmpty(section.getVideoUrl()) || section.getDuration() > 0)
					continue;
				currentParseSectionIndex = index;
				mLibVLC.stop();
				mLibVLC.setMediaList();
				mLibVLC.getPrimaryMediaList().clear();
				mLibVLC.getMediaList().add(new Media(mLibVLC, section.getVideoUrl()));
				mLibVLC.playIndex(0);
				return;
			}
		}

		// Converts the global start offset into a section and an in-section offset. With durations
		// 300 s and 200 s and an offset of 400000 ms, the offset is above 300000, so it becomes
		// 100000; that is at most 200000, giving section 1 at 100000. If the offset exceeds all
		// durations, the section stays 0.
		if (video != null && video.getSections() != null && video.getSections().length > 0) {
			int section = 0;
			int index = 0;
			while (index < video.getSections().length) {
				if (videoStartTime <= video.getSections()[index].getDuration() * 1000) {
					section = index;
					break;
				}
				videoStartTime -= (int) video.getSections()[index].getDuration() * 1000;
				++index;
			}
			currentSectionIndex = section;
		}

		videoInited = true;
		playSection();
	}

	/**
	 * play video
	 */
	private void loadVideo() {
		if (firstLoad && video != null && !TextUtils.isEmpty(video.getVideoId())) {
			videoLoadStartTime = System.currentTimeMillis();
			CounterUtils.countEvent("field:video_play_stat;video_id:" + video.getVideoId() + ";key:video_load_start");
			handler.removeMessages(MSG_CHECK_VIDEO_LOAD);
			handler.sendMessageDelayed(handler.obtainMessage(MSG_CHECK_VIDEO_LOAD, this), VIDEO_LOAD_TIME_OUT);
		}
		if (!playLocalFile && video != null && !TextUtils.isEmpty(video.getVideoId())) {
			VideoPlayerReportApi videoPlayerErrorReportApi = new VideoPlayerReportApi("videoLoadStart");
			videoPlayerErrorReportApi.setVideoPlayInfo(video);
			videoPlayerErrorReportApi.setSection(currentSectionIndex);
			NetworkMgr.getInstance().startSync(videoPlayerErrorReportApi);
		}
		mLibVLC.stop();
		mLibVLC.setMediaList();
		mLibVLC.getPrimaryMediaList().clear();
		mLibVLC.getMediaList().add(new Media(mLibVLC, video.getSections()[currentSectionIndex].getVideoUrl()));
		mLibVLC.playIndex(0);
		// The pending offset is applied once and reset, so a later reload starts at the beginning
		// of its section.
		if (videoStartTime > 0) {
			mLibVLC.setTime(videoStartTime);
			videoStartTime = -1;
		}
		mSurface.setKeepScreenOn(true);
	}

	/**
	 * Needs a video id, otherwise it shows a toast and closes. The response arrives in
	 * onApiCallFinished.
	 */
	private void loadVideoInfo() {
		if (video == null || TextUtils.isEmpty(video.getVideoId())) {
			Toast.makeText(getApplicationContext(), "获取视频信息失败", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		showLoadingTips();
		playInfoApi = new VideoPlayInfoApi(video.getVideoId());
		playInfoApi.setSectionNumber(currentSectionIndex);
		playInfoApi.setQuality(qualityType);
		NetworkMgr.getInstance().startSync(playInfoApi);
	}

	@Override
	public void onApiCallFinished(ApiCallResponse<?> response) {
		if (response.getApi() == playInfoApi) {
			if (response.isSucceeded() && response.getData() != null) {
				video = (VideoPlayInfo) response.getData();
			}
			videoStartTime = getPlayProgress();
			videoStartTime = Math.max(0, videoStartTime - 2000);
			initVideo();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		setSurfaceSize(mVideoWidth, mVideoHeight, mVideoWidth, mVideoHeight, mVideoSarNum, mVideoSarDen);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		video = (VideoPlayInfo) getIntent().getSerializableExtra("videoPlayInfo");

		episodeId = getIntent().getStringExtra("episodeId");

		playLocalFile = getIntent().getBooleanExtra("playLocalFile", false);

		title = getIntent().getStringExtra("title");

		if (video != null && video.getQuality() != null) {
			qualityType = video.getQuality().getType();
		}

		NetworkMgr.getInstance().addOnApiCallFinishedListener(this);

		firstLoad = true;
		initLayout();
		initPlayer();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
	}

	/**
	 * 暂停时，保存进度；如果未锁屏，则停止播放
	 */
	@Override
	public void onPause() {
		super.onPause();

		KeyguardManager kgMgr = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		boolean showing = kgMgr.inKeyguardRestrictedInputMode();

		recordPlayProgress();

		if (!showing) {
			mLibVLC.stop();
			mSurface.setKeepScreenOn(false);
		}
	}

	/**
	 * resume（回复时）， 如果未锁屏， 加载视频并显示出来
	 */
	@Override
	public void onResume() {
		super.onResume();

		KeyguardManager kgMgr = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		boolean showing = kgMgr.inKeyguardRestrictedInputMode();

		if (!showing) {
			showLoadingTips();
			dimStatusBar(true);
			videoStartTime = getPlayProgress();
			videoStartTime = Math.max(0, videoStartTime - 2000);
			initVideo();
		}
	}

	/**
	 * 通过手势或屏幕触摸 来显示
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (!mShowing) {
				showOverlay();
			} else {
				hideOverlay(true);
				if (LibVlcUtil.isICSOrLater()) {
					final Message msg = handler.obtainMessage(MSG_HIDE_NAV, VideoPlayerActivity.this);
					handler.sendMessageDelayed(msg, OVERLAY_TIMEOUT);
				}
			}
			if (gestureScrolling) {
				if (GESTURE_FLAG == GESTURE_MODIFY_PROGRESS) {
					mSeekListener.onStopTrackingTouch(mSeekbar);
				}
				gestureScrolling = false;
			}
			GESTURE_FLAG = 0;
			break;
		}
		return gestureDetector.onTouchEvent(event);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void parseVideo(final String url, final String script) {
		parseWebView = new WebView(getApplicationContext());
		parseWebView.addJavascriptInterface(new JavaScriptHandler(), "AndroidUtils");
		WebSettings webSettings = parseWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		parseWebView.loadDataWithBaseURL(url, script, "text/html", "utf-8", script);
		if (video != null && !TextUtils.isEmpty(video.getVideoId())) {
			CounterUtils.countEvent("field:video_play_stat;video_id:" + video.getVideoId() + ";key:parse_start");
		}
		parseStartTime = System.currentTimeMillis();
		handler.removeMessages(MSG_CHECK_VIDEO_PARSE);
		handler.sendMessageDelayed(handler.obtainMessage(MSG_CHECK_VIDEO_PARSE, this), SCRIPT_PARSE_TIME_OUT);
	}

	/**
	 * Bridge object exposed to the parse script. WebView calls these methods off the UI thread,
	 * which is why initVideo is posted with runOnUiThread.
	 */
	public class JavaScriptHandler {
		@JavascriptInterface
		public void setResult(String result) {
			// The URL and duration are written only when the result has them. A result that fails
			// to parse, or has no URL, leaves the parse timeout pending, and that timeout finishes
			// the activity.
			if (video != null && video.getSections() != null && currentParseSectionIndex < video.getSections().length) {
				try {
					// The JSON may carry a URL, a duration or both for the section being parsed.
					VideoParseResult videoParseResult = DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue(result, VideoParseResult.class);
					if (!TextUtils.isEmpty(videoParseResult.getUrl())) {
						video.getSections()[currentParseSectionIndex].setVideoUrl(videoParseResult.getUrl());
					}
					if (videoParseResult.getDuration() > 0) {
						video.getSections()[currentParseSectionIndex].setDuration(videoParseResult.getDuration());
					}
					if (TextUtils.isEmpty(video.getSections()[currentParseSectionIndex].getVideoUrl())) {
						return; // parsing again would give the same result
					}
					handler.removeMessages(MSG_CHECK_VIDEO_PARSE);
					if (video != null && !TextUtils.isEmpty(video.getVideoId())
							&& !TextUtils.isEmpty(video.getSections()[currentParseSectionIndex].getVideoUrl())) {
						CounterUtils.countEvent("field:video_play_stat;video_id:" + video.getVideoId() + ";key:parse_success;duration:"
								+ (System.currentTimeMillis() - parseStartTime) / 1000.0);
					}
					runOnUiThread(new Runnable() {
						public void run() {
							initVideo();
						}
					});
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The screen stays awake only while playing.
	 */
	private void pause() {
		mLibVLC.pause();
		mSurface.setKeepScreenOn(false);
	}

	private void play() {
		mLibVLC.play();
		mSurface.setKeepScreenOn(true);
	}

	/**
	 * Shows a failure toast and closes when there are no sections or the chosen section has no
	 * URL. Past the last section it closes without a toast.
	 */
	private void playSection() {
		if (video == null || video.getSections() == null || video.getSections().length == 0) {
			Toast.makeText(getApplicationContext(), "获取视频信息失败", Toast.LENGTH_LONG).show();
			finish();
		} else if (video.getSections().length <= currentSectionIndex) {
			finish();
		} else {
			VideoSection videoSection = video.getSections()[currentSectionIndex];
			if (videoSection != null && !TextUtils.isEmpty(videoSection.getVideoUrl())) {
				loadVideo();
			} else {
				Toast.makeText(getApplicationContext(), "获取视频信息失败", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	/**
	 * 保存播放进度
	 */
	private void recordPlayProgress() {
		recordPlayProgress(-1);
	}

	/**
	 * Does nothing until videoInited is set. The global position is the engine time plus the
	 * durations of earlier sections. For example, with durations 300 s and 200 s, section 1 at
	 * 50000 ms saves 350000. After the end, 0 is saved instead.
	 */
	private void recordPlayProgress(long currentTime) {
		if (!videoInited || mLibVLC == null || video == null || video.getSections() == null || video.getSections().length == 0)
			return;
		String key = episodeId;
		if (TextUtils.isEmpty(key) && !TextUtils.isEmpty(video.getVideoId())) {
			key = video.getVideoId();
		}
		if (!TextUtils.isEmpty(key)) {
			if (endReached) {
				currentTime = 0;
			} else {
				if (currentTime < 0) {
					currentTime = mLibVLC.getTime();
					for (int index = 0; index < video.getSections().length && index < currentSectionIndex; ++index) {
						currentTime += video.getSections()[index].getDuration() * 1000;
					}
				}
			}
			if (currentTime >= 0) {
				CachedData cachedData = new CachedData();
				cachedData.setData(currentTime);
				cachedData.setUpdatedAt(System.currentTimeMillis());
				cachedData.save(DataMgr.getInstance(), "VideoPlayer.PlayProgress" + key);
			}
		}
	}

	/**
	 * Stores the chosen quality type under a fixed key, without using the episode id.
	 */
	private void recordQualitySelection() {
		CachedData cachedData = new CachedData();
		cachedData.setData(qualityType);
		cachedData.setUpdatedAt(System.currentTimeMillis());
		cachedData.save(DataMgr.getInstance(), "VideoPlayer.QualitySelection");
	}

	/**
	 * Returns the global position in ms, or 0 when the engine time is 0. As side effects it
	 * updates the current section's duration from the engine length and recomputes totalLength. If
	 * the video duration is 0, totalLength is the sum of section durations: 300 s and 200 s give
	 * 500000. Section 1 at 50000 then gives position 350000.
	 */
	private int setOverlayProgress() {
		if (mLibVLC == null || video == null || video.getSections() == null || currentSectionIndex >= video.getSections().length)
			return 0;
		int time = (int) mLibVLC.getTime();
		if (time != 0) {
			int length = (int) mLibVLC.getLength();
			int position = time;

			totalLength = video.getDuration() * 1000;
			if (length > 0) {
				video.getSections()[currentSectionIndex].setDuration(length / 1000);
			}
			if (totalLength == 0) {
				int index = 0;
				while (index < video.getSections().length) {
					totalLength += video.getSections()[index].getDuration() * 1000;
					++index;
				}
			}

			for (int index = 0; index < video.getSections().length; ++index) {
				if (index >= currentSectionIndex) {
					break;
				}
				position += video.getSections()[index].getDuration() * 1000;
			}

			mSeekbar.setMax(totalLength);
			mSeekbar.setProgress(position);

			mTime.setText(LibVlcUtil.millisToString(position));
			mLength.setText(LibVlcUtil.millisToString(totalLength));
			return position;
		} else {
			return time;
		}
	}

	@Override
	public void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den) {
		if (width * height == 0 || !videoInited)
			return;
		mVideoHeight = height;
		mVideoWidth = width;
		mVideoSarNum = sar_num;
		mVideoSarDen = sar_den;
		Message msg = handler.obtainMessage(MSG_SURFACE_SIZE, this);
		handler.sendMessage(msg);
	}

	/**
	 * 显示文字
	 * 
	 * @param text
	 *            要显示的文字.
	 */
	private void showInfo(String text) {
		mInfoContainer.setVisibility(View.VISIBLE);
		mInfo.setText(text);
		handler.removeMessages(MSG_FADE_OUT_INFO);
	}

	private void showLoadingTips() {
		showInfo("食材准备中（≧∇≦）");
		mLoadingIndicator.setVisibility(View.VISIBLE);
	}

	private void showOverlay() {
		showOverlay(OVERLAY_TIMEOUT);
	}

	/**
	 * Starts the progress and system-info loops and shows the overlay. Unless the timeout is 0,
	 * only the latest fade-out stays pending.
	 */
	private void showOverlay(int timeout) {
		handler.removeMessages(MSG_HIDE_NAV);
		Message msg = handler.obtainMessage(MSG_SHOW_PROGRESS, this);
		handler.sendMessage(msg);
		handler.sendMessage(handler.obtainMessage(MSG_SHOW_SYSTEM_INFO, this));

		if (!mShowing) {
			mShowing = true;
			mOverlayHeader.setVisibility(View.VISIBLE);
			mOverlay.setVisibility(View.VISIBLE);
			dimStatusBar(false);
		}

		if (timeout != 0) {
			msg = handler.obtainMessage(MSG_FADE_OUT, this);
			handler.removeMessages(MSG_FADE_OUT);
			handler.sendMessageDelayed(msg, timeout);
		}
		updateOverlayPausePlay();
	}

	private void showQualityContainer() {
		qualityContainer.setVisibility(View.VISIBLE);
		qualityText.setTextColor(getResources().getColor(R.color.text_player_selected));
	}

	/**
	 * update the overlay
	 */
	private void updateOverlayPausePlay() {
		if (mLibVLC == null) {
			return;
		}
		playButton.setSelected(mLibVLC.isPlaying());
	}

	/**
	 * registerReceiver with a null receiver returns the last battery broadcast. For example, level
	 * 45 on scale 100 gives 45, which is above 40, so the 60 icon is shown. Levels of 10 or less
	 * keep the 10 icon.
	 */
	private void updateSystemInfo() {
		int level = -1;
		Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (batteryIntent != null) {
			int rawlevel = batteryIntent.getIntExtra("level", -1);
			int scale = batteryIntent.getIntExtra("scale", -1);
			level = rawlevel * 100 / scale;
		}
		if (level == -1) {
			batteryStatusIcon.setVisibility(View.GONE);
		} else {
			batteryStatusIcon.setVisibility(View.VISIBLE);
			int resId = R.drawable.player_icon_batery_10;
			if (level > 80) {
				resId = R.drawable.player_icon_batery_100;
			} else if (level > 60) {
				resId = R.drawable.player_icon_batery_80;
			} else if (level > 40) {
				resId = R.drawable.player_icon_batery_60;
			} else if (level > 20) {
				resId = R.drawable.player_icon_batery_40;
			} else if (level > 10) {
				resId = R.drawable.player_icon_batery_20;
			}
			batteryStatusIcon.setImageResource(resId);
		}
		if (NetworkUtils.isWifiConnected(getApplicationContext())) {
			networkStatus.setImageResource(R.drawable.player_icon_wifi);
		} else if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			networkStatus.setImageResource(R.drawable.player_icon_cellphone);
		} else {
			networkStatus.setVisibility(View.GONE);
		}

		timeIndicator.setText(new SimpleDateFormat("HH:mm").format(new Date()));
	}

	/**
	 * 播放器事件Handler， 保证UI操作在主线程之中
	 */
	private static class VideoPlayerEventHandler extends WeakHandler<VideoPlayerActivity> {
		/**
		 * WeakHandler keeps the activity only weakly, so libVLC events after the activity is gone
		 * find no owner and are dropped. Until then events reaching a finishing activity are
		 * dropped too, as the shared engine may already play for the next player.
		 */
		public VideoPlayerEventHandler(VideoPlayerActivity owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			VideoPlayerActivity activity = getOwner();
			if (activity == null || activity.isFinishing())
				return;

			// The libVLC event code arrives in the message bundle under "event".
			int event = msg.getData().getInt("event");
			switch (event) {
			case EventHandler.MediaParsedChanged:
				Log.i(TAG, "MediaParsedChanged");
				// Handled only during duration probing: the section's length in seconds is stored,
				// the probe is stopped and initVideo continues.
				if (!activity.videoInited && activity.mLibVLC != null && activity.video != null && activity.video.getSections() != null
						&& activity.currentParseSectionIndex >= 0 && activity.currentParseSectionIndex < activity.video.getSections().length) {
					activity.video.getSections()[activity.currentParseSectionIndex].setDuration(activity.mLibVLC.getLength() / (double) 1000);
					activity.mLibVLC.stop();
					activity.initVideo();
				}
				break;
			case EventHandler.MediaPlayerPlaying:
				Log.i(TAG, "MediaPlayerPlaying");
				// Hides the loading tips and counts the first load once. It cancels the load
				// timeout and restarts the stuck checks from the current time.
				if (activity.mLibVLC.isPlaying()) {
					activity.hideLoadingTips();
				}
				if (activity.videoInited && activity.firstLoad && activity.video != null && !TextUtils.isEmpty(activity.video.getVideoId())) {
					CounterUtils.countEvent("field:video_play_stat;video_id:" + activity.video.getVideoId() + ";key:video_load_success;duration:"
							+ (System.currentTimeMillis() - activity.videoLoadStartTime) / 1000.0);
					activity.firstLoad = false;
				}
				handler.removeMessages(MSG_CHECK_VIDEO_LOAD);
				handler.removeMessages(MSG_CHECK_VIDEO_PLAY_SMOOTHNESS);
				handler.sendMessageDelayed(handler.obtainMessage(MSG_CHECK_VIDEO_PLAY_SMOOTHNESS, activity), VIDEO_PLAY_SMOOTHNESS_CHECKPOINT);
				activity.videoPlaySmoothnessCheckPoint = activity.mLibVLC.getTime();
				activity.firstPlay = true;
				break;
			case EventHandler.MediaPlayerPaused:
				Log.i(TAG, "MediaPlayerPaused");
				// Pausing saves progress and pauses the stuck checks.
				activity.recordPlayProgress();
				handler.removeMessages(MSG_CHECK_VIDEO_PLAY_SMOOTHNESS);
				break;
			case EventHandler.MediaPlayerStopped:
				Log.i(TAG, "MediaPlayerStopped");
				handler.removeMessages(MSG_CHECK_VIDEO_PLAY_SMOOTHNESS);
				break;
			case EventHandler.MediaPlayerEndReached:
				Log.i(TAG, "MediaPlayerEndReached");
				activity.endReached();
				break;
			case EventHandler.MediaPlayerEncounteredError:
				Log.i(TAG, "MediaPlayerEncounteredError");
				// At most one error report per activity, and none for local files.
				if (!activity.playLocalFile && !activity.sectionErrorReported && activity.video != null
						&& !TextUtils.isEmpty(activity.video.getVideoId())) {
					VideoPlayerReportApi videoPlayerErrorReportApi = new VideoPlayerReportApi("videoLoadError");
					videoPlayerErrorReportApi.setVideoPlayInfo(activity.video);
					videoPlayerErrorReportApi.setSection(activity.currentSectionIndex);
					NetworkMgr.getInstance().startSync(videoPlayerErrorReportApi);
				}
				activity.sectionErrorReported = true;
				break;
			case EventHandler.MediaPlayerVout:
				Log.i(TAG, "MediaPlayerVout");
				break;
			default:
				Log.e(TAG, String.format("Event not handled (0x%x)", msg.getData().getInt("event")));
				break;
			}
			// Keeps the play button in step with the engine after every event.
			activity.updateOverlayPausePlay();
		}
	};

	/**
	 * 手势监听回调.
	 */
	private class GestureControlListener implements GestureDetector.OnGestureListener {
		// 音量手势累计的滑动距离
		private float volumeGestureStock = 0.0f;

		/**
		 * Working seek target in global ms, taken from the seek bar when a horizontal gesture
		 * starts.
		 */
		private int playerCurrentPosition;

		@Override
		public boolean onDown(MotionEvent e) {
			firstScroll = true;
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
			if (firstScroll) {
				// 横向移动
				if (Math.abs(distanceX) >= Math.abs(distanceY) && Math.abs(distanceX) >= DensityUtil.dip2px(VideoPlayerActivity.this, 10)) {
					volumeContainer.setVisibility(View.GONE);
					progressContainer.setVisibility(View.VISIBLE);
					GESTURE_FLAG = GESTURE_MODIFY_PROGRESS;
					mSeekListener.onStartTrackingTouch(mSeekbar);
					playerCurrentPosition = mSeekbar.getProgress();
					gestureScrolling = true;
				} else if (Math.abs(distanceY) >= Math.abs(distanceX) && Math.abs(distanceY) >= DensityUtil.dip2px(VideoPlayerActivity.this, 8)) {
					volumeContainer.setVisibility(View.VISIBLE);
					progressContainer.setVisibility(View.GONE);
					GESTURE_FLAG = GESTURE_MODIFY_VOLUME;
					gestureScrolling = true;
				}
			}
			// 如果每次触摸屏幕后第一次scroll是调节进度，那之后的scroll事件都处理进度，直到离开屏幕执行下一次操作
			if (GESTURE_FLAG == GESTURE_MODIFY_PROGRESS) {
				// 横向滑动
				if (Math.abs(distanceX) > Math.abs(distanceY)) {
					// GestureDetector distances are previous minus current, so a positive
					// distanceX means the finger moved left. Each step rewinds 8000 ms: 20000
					// becomes 12000, and 5000 becomes 8000.
					if (distanceX >= DensityUtil.dip2px(VideoPlayerActivity.this, 2.5f)) { // 快退
						progressImage.setImageResource(R.drawable.player_icon_rewind);
						if (playerCurrentPosition > 8000) // 避免为负
						{
							playerCurrentPosition -= 8000;
						} else {
							playerCurrentPosition = 8000;
						}
					} else if (distanceX <= -DensityUtil.dip2px(VideoPlayerActivity.this, 2.5f)) { // 快进
						progressImage.setImageResource(R.drawable.player_icon_advance);
						// Each step advances 3000 ms. Near the end the target becomes totalLength
						// - 10000: with a total of 600000, a position of 590000 (not below 584000)
						// becomes 590000.
						if (playerCurrentPosition < (totalLength - 16000))// 避免超过总时长
						{
							playerCurrentPosition += 3000;
						} else {
							playerCurrentPosition = totalLength - 10000;
						}
					}
				}

				// Only the display changes here. The actual seek happens on finger lift through
				// onStopTrackingTouch.
				progressText.setText(LibVlcUtil.millisToString(playerCurrentPosition) + "/" + LibVlcUtil.millisToString(totalLength));
				mTime.setText(LibVlcUtil.millisToString(playerCurrentPosition));
				mSeekbar.setProgress(playerCurrentPosition);
			} else if (GESTURE_FLAG == GESTURE_MODIFY_VOLUME) {
				// The level is re-read on every scroll, so changes made outside the gesture are
				// picked up.
				currentVolumePercent = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) maxVolume;
				volumeGestureStock += distanceY;

				// Every 16 dp of accumulated movement changes the volume by 10%; a positive
				// distance means the finger moved up. For example, with max 15, 0.4 becomes 0.5,
				// and Math.round(7.5) sets 8. The bars at indexes 0 to 4 are then selected.
				if (volumeGestureStock >= DensityUtil.dip2px(VideoPlayerActivity.this, 16)) {
					currentVolumePercent = Math.min(1f, currentVolumePercent + 0.1f);
					volumeGestureStock = 0;
				} else if (volumeGestureStock <= -DensityUtil.dip2px(VideoPlayerActivity.this, 16)) {
					currentVolumePercent = Math.max(0f, currentVolumePercent - 0.1f);
					volumeGestureStock = 0;
				}
				volumeImage.setImageResource(currentVolumePercent == 0f ? R.drawable.player_icon_mute : R.drawable.player_icon_volume);

				for (int index = 0; index < volumeIndicator.getChildCount(); index++) {
					volumeIndicator.getChildAt(index).setSelected(index < currentVolumePercent * 10);
				}
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round((float) maxVolume * currentVolumePercent), 0);
			}
			firstScroll = false;
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}
	}

	/**
	 * Registered with the libVLC event source in initPlayer.
	 */
	private final Handler eventHandler = new VideoPlayerEventHandler(this);
	private SeekBar mSeekbar;
	private ImageView operateTips;
	private WebView parseWebView;

	/**
	 * The surface is attached whenever it changes. This is passed as the IVideoPlayer so the
	 * engine can call setSurfaceSize.
	 */
	private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
			mLibVLC.attachSurface(surfaceholder.getSurface(), VideoPlayerActivity.this);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			mLibVLC.detachSurface();
		}
	};

	/**
	 * handle changes of the seekbar (slicing)
	 */
	private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser)
				mTime.setText(LibVlcUtil.millisToString(progress));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// Dragging pauses playback and keeps the overlay up until tracking stops.
			mDragging = true;
			showOverlay(OVERLAY_INFINITE);
			pause();
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Saves the dropped global position, then maps it to a section and offset. With
			// durations 300 s and 200 s, 400000 becomes section 1 at 100000. Staying in the
			// current section seeks in place; otherwise the section is reloaded with that offset
			// as videoStartTime.
			mDragging = false;
			showOverlay();
			hideInfo();
			int progress = seekBar.getProgress();
			recordPlayProgress(progress);

			if (video == null || video.getSections() == null || video.getSections().length == 0)
				return;

			int newJumpToSection = 0;
			for (int index = 0; index < video.getSections().length; ++index) {
				// A position exactly at a section boundary stays in the earlier section, at its
				// end.
				if (progress > video.getSections()[index].getDuration() * 1000) {
					progress -= (int) video.getSections()[index].getDuration() * 1000;
				} else {
					newJumpToSection = index;
					break;
				}
			}

			if (newJumpToSection == currentSectionIndex) {
				mLibVLC.setTime(progress);
				play();
			} else {
				currentSectionIndex = newJumpToSection;
				videoStartTime = progress;
				playSection();
			}
		}
	};

	/**
	 * 清晰度选择按钮回调
	 */
	private View.OnClickListener menuClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			VideoQuality selectedQuality = (VideoQuality) view.getTag();
			if (selectedQuality.getType() != qualityType) {
				qualityType = selectedQuality.getType();
				for (int i = 0; i < qualityContainer.getChildCount(); ++i) {
					TextView qualityItem = (TextView) qualityContainer.getChildAt(i);
					qualityItem.setTextColor(getResources().getColor(
							qualityType == ((VideoQuality) qualityItem.getTag()).getType() ? R.color.text_player_selected : R.color.text_player));
				}
				qualityText.setText(selectedQuality.getDescription());
				recordPlayProgress();
				if (mLibVLC.isPlaying()) {
					mLibVLC.stop();
				}
				recordQualitySelection();
				loadVideoInfo();
			}
			hideQualityContainer();
		}
	};

}
