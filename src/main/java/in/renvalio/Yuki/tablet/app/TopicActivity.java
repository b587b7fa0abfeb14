/*
 * Shows one topic, chosen by the topicId intent extra. The list header holds the owner, content,
 * an image grid and voter avatars; replies are loaded page by page below, and a reply box can
 * attach up to six images. onStart registers the activity with the shared NetworkMgr and starts
 * the topic, vote-list and reply-list requests. Each result comes back through onApiCallFinished,
 * which compares the response's api object by identity with topicApi, topicReplyApi,
 * topicVoteListApi and voteApi, then updates the matching part of the screen. A reply with images
 * first uploads each image through doUpload and collects the links in imageUrls; topicReplyApi is
 * sent only once every slot is filled.
 */
package in.renvalio.Yuki.tablet.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qiniu.auth.JSONObjectRet;
import com.qiniu.conf.Conf;
import com.qiniu.io.IO;
import com.qiniu.io.PutExtra;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.usepropeller.routable.Router;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.api.TopicApi;
import in.renvalio.Yuki.tablet.api.TopicReplyApi;
import in.renvalio.Yuki.tablet.api.TopicReplyListApi;
import in.renvalio.Yuki.tablet.api.TopicUnvoteApi;
import in.renvalio.Yuki.tablet.api.TopicVoteApi;
import in.renvalio.Yuki.tablet.api.TopicVoteListApi;
import in.renvalio.Yuki.tablet.constant.IntentKeyConstants;
import in.renvalio.Yuki.tablet.data.CommentVote;
import in.renvalio.Yuki.tablet.data.DataReader;
import in.renvalio.Yuki.tablet.data.Image;
import in.renvalio.Yuki.tablet.data.Topic;
import in.renvalio.Yuki.tablet.data.TopicReply;
import in.renvalio.Yuki.tablet.data.User;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.Yuki.tablet.misc.TimeUtils;
import in.renvalio.Yuki.tablet.view.CircleImageTarget;
import in.renvalio.Yuki.tablet.view.CircleImageView;
import in.renvalio.Yuki.tablet.view.KeyboardLayout;
import in.renvalio.Yuki.tablet.view.LoginReminderWindow;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.misc.DensityUtil;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;
import in.renvalio.peterson.view.ExtendedViewPager;
import in.renvalio.peterson.view.HHApiListLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

import tv.renvalio.hhdownloadmanager.utils.StorageUtils;

/**
 * A single onClick switch on the view id serves every clickable view registered in initView and
 * loadTopicDetail. Network results arrive through onApiCallFinished while the activity is
 * registered with NetworkMgr.
 */
public class TopicActivity extends BaseActivity implements View.OnClickListener, NetworkMgr.OnApiCallFinishedListener{
    /**
     * The two request codes must differ, because onActivityResult uses them to tell a camera
     * result from an album result.
     */
    private static final int PHOTO_REQUEST_TAKEPHOTO = 900;
    private static final int PHOTO_REQUEST_SELECT_ALBUM = 700;
    /**
     * Computed once when the class loads, from the external storage root. takePhoto creates it and
     * puts camera output here.
     */
    private static final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/DCIM/Camera");

    private ListView listView;
    private EditText replyEdit;
    private Button replySendBtn;
    private Button loadingIndicator;
    private ExtendedViewPager imageViewer;
    private CircleImageView ownerImage;
    private TextView ownerName;
    private TextView groupNameText;
    private TextView commentTime;
    private TextView commentContent;
    private LinearLayout imageContainer;
    private LinearLayout voteContainer;
    private LinearLayout voteImageContainer;
    private View voteLine;
    private View viewPagerContainer;
    private View cameraBtn;

    private LinearLayout imagePicker;
    private CircleImageView userImage;
    private TopicApi topicApi;
    private TopicReplyApi topicReplyApi;
    private TopicReplyListApi topicReplyListApi;
    private AbsApi<Topic> voteApi;
    private TopicVoteListApi topicVoteListApi;
    /**
     * Replaced by a new loader on each loadReplyList call. onStop unregisters whichever loader is
     * held at that moment.
     */
    private HHApiListLoader<TopicReply> listLoader;
    private Topic topic;
    private User currentUser;
    private TopicReplyAdapter adapter;
    /**
     * The last vote list received. loadVoteView reads it and shows at most eight of its users.
     */
    private CommentVote[] commentVotes;
    /**
     * Set in takePhoto before the camera starts, and read back in onActivityResult. The camera
     * returns no data of its own, so this field is the only link to the photo.
     */
    private File mCurrentPhotoFile;
    private DisplayMetrics displaymetrics;

    /**
     * Kept current by the pager's page listener, so downloadImage saves the image the user is
     * looking at.
     */
    private int currentPagerPosition = 0;
    private String topicId;
    /**
     * Null means the reply goes to the topic itself. A list item click sets it to that reply's id,
     * and a keyboard hide clears it again.
     */
    private String relatedReplyId = null;
    /**
     * Avatar side in pixels, from 36dp. It is used for both the requested image size and the
     * circular target.
     */
    private int AVATOR_SIZE;
    private TextView diggText;
    private ImageView diggIcon;
    private View diggView;
    private TextView promptTextView;
    private TouchImageAdapter viewPagerAdapter;

    /**
     * The list order is the upload order. Index i of this list fills slot i of imageUrls.
     */
    private List<Uri> selectedImages;
    /**
     * Holds the most recently decoded picture. It is recycled after a reply is posted.
     */
    private Bitmap bitmap;
    private InputMethodManager imm;
    private ProgressDialog progressDialog;
    /**
     * One slot per selected image. A slot stays null until its upload succeeds, and the reply is
     * sent once no null remains.
     */
    private String[] imageUrls;
    /**
     * Stays 0 until the layout listener measures a keyboard taller than 100 px. After that it
     * sizes the image picker and the thumbnails.
     */
    private int keyBoardHeight = 0;
    /**
     * Set by the keyboard state listener. handleImagePickerView reads it to avoid opening the
     * picker while the keyboard is still up.
     */
    private boolean isKeyboardShow =false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic);
        // Created before initView so that addImage and sendReply always find a list.
        selectedImages = new ArrayList<Uri>();
        // Read before onStart, which passes it to every request. If the extra is missing it stays
        // null.
        topicId = getIntent().getStringExtra("topicId");
        initView();
    }

    private void initView() {
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        AVATOR_SIZE = DensityUtil.dip2px(this, 36);
        displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        findViewById(R.id.naviBackBtn).setOnClickListener(this);
        TextView titleText = (TextView) findViewById(R.id.naviTextView);
        titleText.setTypeface(FontUtil.getLTHTypeface());
        titleText.setText("帖子详情");
        ((TextView) findViewById(R.id.LoadingTips)).setText("正在加载");
        userImage = (CircleImageView) findViewById(R.id.userImage);
        replyEdit = (EditText) findViewById(R.id.replyEditText);
        replySendBtn = (Button) findViewById(R.id.replySendBtn);
        listView = (ListView) findViewById(R.id.listView);
        imageViewer = (ExtendedViewPager) findViewById(R.id.imageViewer);
        viewPagerContainer = findViewById(R.id.viewPagerContainer);
        // Inflated once. onLoadingSucceeded adds it as an extra list header only while the reply
        // list is empty.
        promptTextView = (TextView) getLayoutInflater().inflate(R.layout.element_textview, null);
        View headerView = getLayoutInflater().inflate(R.layout.topic_header, null);
        groupNameText = (TextView) headerView.findViewById(R.id.groupName);
        groupNameText.setOnClickListener(this);
        voteContainer = (LinearLayout) headerView.findViewById(R.id.voteContainer);
        voteImageContainer = (LinearLayout) headerView.findViewById(R.id.imageContainer);
        ownerImage = (CircleImageView) headerView.findViewById(R.id.userImage);
        ownerName = (TextView) headerView.findViewById(R.id.userName);
        commentTime = (TextView) headerView.findViewById(R.id.time);
        commentContent = (TextView) headerView.findViewById(R.id.content);
        voteLine = headerView.findViewById(R.id.voteLine);
        diggView = headerView.findViewById(R.id.diggView);
        diggIcon = (ImageView) headerView.findViewById(R.id.diggIcon);
        diggText = (TextView) headerView.findViewById(R.id.diggText);
        // The topic header reuses a layout that also has a comment area, which is hidden here.
        headerView.findViewById(R.id.commentView).setVisibility(View.GONE);
        diggView.setOnClickListener(this);

        loadingIndicator = (Button) getLayoutInflater().inflate(R.layout.btn_loading_indicator, null);
        // Header and footer are added with null data and isSelectable false. This happens before
        // setAdapter, which older ListView versions require for header views.
        listView.addHeaderView(headerView, null, false);
        listView.addFooterView(loadingIndicator, null, false);
        adapter = new TopicReplyAdapter(this);
        listView.setAdapter(adapter);
        replySendBtn.setOnClickListener(this);

        loadUserView();
        cameraBtn = findViewById(R.id.cameraBtn);
        cameraBtn.setOnClickListener(this);
        findViewById(R.id.selectImageBtn).setOnClickListener(this);
        imagePicker = (LinearLayout) findViewById(R.id.imagePicker);
        imageContainer = (LinearLayout) findViewById(R.id.imageContainerView);
        final KeyboardLayout view = (KeyboardLayout) findViewById(R.id.parent);
        // 监听键盘弹出状态
        view.setOnkbdStateListener(new KeyboardLayout.onKybdsChangeListener() {
            // Shows and hides of the soft keyboard arrive here from KeyboardLayout.
            @Override
            public void onKeyBoardStateChange(int state) {
                switch (state) {
                    case KeyboardLayout.KEYBOARD_STATE_SHOW: // 键盘弹出
                        isKeyboardShow = true;
                        Log.i("gongming", "STATE_SHOW: isKeyboardShow = " + isKeyboardShow);
                        break;
                    case KeyboardLayout.KEYBOARD_STATE_HIDE: // 键盘隐藏
                        // Hiding the keyboard drops any reply target, so the next reply goes to
                        // the topic owner unless a reply item is tapped again.
                        replyEdit.setHint("回复楼主: ");
                        relatedReplyId = null;
                        isKeyboardShow = false;
                        Log.i("gongming", "STATE_HIDE: isKeyboardShow = " + isKeyboardShow);
                        break;
                }
            }
        });
        // 监听键盘高度变化
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Keeps measuring on every layout pass until a plausible keyboard height has been
            // found. After that the outer check skips all the work.
            @Override
            public void onGlobalLayout() {
                if ( keyBoardHeight <= 100) {
                    Rect r = new Rect();
                    view.getWindowVisibleDisplayFrame(r);
                    int screenHeight = view.getRootView().getHeight();
                    // The root view height minus the visible frame is the keyboard plus the status
                    // bar. Example: root 1920, visible frame 1000 tall, status bar 50 gives 1920 -
                    // 1000 - 50 = 870, which is stored.
                    int heightDifference = screenHeight - (r.bottom - r.top);
                    // Looks the status bar height up by name. When the lookup returns 0, nothing
                    // is subtracted.
                    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        heightDifference -= getResources().getDimensionPixelSize(resourceId);
                    }
                    // Differences of 100 px or less are treated as no keyboard, so the status bar
                    // or small insets alone are never stored as a height.
                    if (heightDifference > 100) {
                        // 记住键盘高度，图片选择区域使用同样的高度
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        keyBoardHeight = heightDifference;
                        imagePicker.getLayoutParams().height = keyBoardHeight;
                    }
                }
            }
        });

        // 设置 ListView 点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The adapter here is the ListView's wrapper, so positions count the header.
                // Header and footer rows carry null data, and the null check skips them.
                TopicReply reply = (TopicReply) adapterView.getAdapter().getItem(position);
                if (reply != null) {
                    replyEdit.setHint("回复" + reply.getUser().getNickname() + ": ");
                    relatedReplyId = reply.get_id();
                    // 点击后弹出键盘
                    replyEdit.requestFocus();
                    imm.showSoftInput(replyEdit, InputMethodManager.SHOW_FORCED);
                }
            }
        });

        findViewById(R.id.dismissBtn).setOnClickListener(this);
        findViewById(R.id.downloadBtn).setOnClickListener(this);

        imageViewer.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                // Only the final selected page matters; scroll progress is ignored.
                currentPagerPosition = i;
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    /**
     * A user must be logged in, otherwise the login reminder shows and nothing is sent. Content is
     * trimmed, and whitespace-only text is refused even when images are attached.
     */
    private void sendReply() {
        if (DataReader.getInstance().getCurrentUser() == null) {
            LoginReminderWindow.init(this).show();
        } else {
            String content = replyEdit.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                Toast.makeText(this, "回复内容为空", Toast.LENGTH_SHORT).show();
            } else {
                // 隐藏键盘
                imm.hideSoftInputFromWindow(replyEdit.getWindowToken(), 0);
                // Built before any upload starts, so the upload callbacks can later attach the
                // image links to this same object. onApiCallFinished recognizes the reply by this
                // object.
                topicReplyApi = new TopicReplyApi(topicId, content, relatedReplyId);

                // A reply without images is sent at once. With images, it is sent only after every
                // upload has reported success.
                if (selectedImages == null || selectedImages.size() == 0) {
                    progressDialog = ProgressDialog.show(this, "请稍候", "正在发表回复(☆_☆)", false, true);
                    NetworkMgr.getInstance().startSync(topicReplyApi);
                } else {
                    // A fresh array of nulls, one slot per selected image. doUpload fills the
                    // slots as uploads succeed.
                    imageUrls = new String[selectedImages.size()];
                    progressDialog = ProgressDialog.show(this, "请稍候", "正在上传", false, true);
                    for (int i = 0; i < selectedImages.size(); i++) {
                        Uri currentImage = selectedImages.get(i);
                        progressDialog.setMessage("正在上传第" + (i + 1) + "张, 共" + selectedImages.size() + "张");
                        // Each upload gets its loop index, so its callback writes into its own
                        // slot whatever order the uploads finish in.
                        doUpload(currentImage, i);
                    }
                }
            }
        }
    }

    /**
     * Called from onStart and again after a reply is posted. Each call builds a new request and
     * loader, so the list restarts from its first page.
     */
    private void loadReplyList() {
        // The loader of an earlier load no longer serves the list, so it stops listening.
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(listLoader);
        topicReplyListApi = new TopicReplyListApi(topicId);
        // The loader drives the adapter, the list and the loading footer for this request.
        listLoader = new HHApiListLoader<TopicReply>(adapter, listView, topicReplyListApi);
        listLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
            @Override
            public void onLoadingFailed() {
                // Tells a server failure from lost connectivity by checking the network at the
                // moment of failure.
                if (NetworkUtils.isNetworkAvailable(YukiApplication.getInstance())) {
                    loadingIndicator.setText("服务器开小差了，稍等一会吧...");
                } else {
                    loadingIndicator.setText("您的网络好像不给力哦～");
                }
            }

            @Override
            public void onLoadingFinished() {
                // The footer is removed when loading finishes. Later reloads in the same activity
                // start without it.
                listView.removeFooterView(loadingIndicator);
            }

            @Override
            public void onLoadingSucceeded() {
                // Removed before the count check so the prompt header never appears twice. It is
                // added back only when no reply was loaded.
                listView.removeHeaderView(promptTextView);
                if (adapter.getCount() == 0) {
                    promptTextView.setText("来第一个回复吧 >.<");
                    listView.addHeaderView(promptTextView, null, false);
                }
            }

            @Override
            public void onStartLoading() {
                loadingIndicator.setText("载入中...");
            }
        });
        // Each call creates a new loader and registers it with the shared NetworkMgr in place of
        // the previous one. onStop unregisters the loader held at that time.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(listLoader);
        listLoader.init();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered before any request starts, so no response reaches NetworkMgr while this
        // activity is not listening.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(this);
        // Fresh request objects each time the activity becomes visible. Responses are matched
        // against these new objects, so results of requests from before onStop are not matched
        // against the new ones.
        topicApi = new TopicApi(topicId);
        NetworkMgr.getInstance().startSync(topicApi);
        topicVoteListApi = new TopicVoteListApi(topicId);
        NetworkMgr.getInstance().startSync(topicVoteListApi);
        loadReplyList();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both listeners are removed so NetworkMgr does not call into a stopped activity or into
        // its loader.
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(listLoader);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.downloadBtn:
                downloadImage();
                break;
            case R.id.replySendBtn:
                sendReply();
                break;
            case R.id.naviBackBtn:
                // Back first closes the full-screen image viewer when it is open, and leaves the
                // activity only on a second press.
                if (viewPagerContainer.getVisibility() == View.VISIBLE) {
                    viewPagerContainer.setVisibility(View.GONE);
                } else {
                    finish();
                }
                break;
            case R.id.cameraBtn:
                handleImagePickerView();
                break;
            case R.id.selectImageBtn:
                selectImageDialog();
                break;
            case R.id.dismissBtn:
                viewPagerContainer.setVisibility(View.GONE);
                break;
            case R.id.diggView:
                diggTopic(view);
                break;
            case R.id.groupName:
                // Opens the group screen through the router with a path such as group/ followed by
                // the group id of the loaded topic. This case then falls through to default, which
                // only breaks.
                Router.sharedRouter().open("group/" + topic.getGroup().get_id());
            default:
                break;
        }
    }

    /**
     * Saves the page shown in the image viewer. Picasso loads the image URL into a Target, and the
     * bitmap is written as a JPEG at quality 100 under a random UUID file name in a folder under
     * the SD card root.
     */
    private void downloadImage() {
        Toast.makeText(this, "正在保存图片...", Toast.LENGTH_SHORT).show();
        Image currentImage = (Image) viewPagerAdapter.getItem(currentPagerPosition);
        Picasso.with(this).load(currentImage.getUrl()).into(new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                FileOutputStream fos = null;
                try {
                    String SDCardPath = StorageUtils.SDCARD_ROOT + "/CrazyPudding";
                    File file = new File(SDCardPath);
                    // mkdirs creates the whole folder chain on the first save.
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    String pathName = SDCardPath + "/" + UUID.randomUUID() + ".jpg";
                    file = new File(pathName);
                    file.createNewFile();
                    fos = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    Toast.makeText(TopicActivity.this, "图片保存至" + pathName, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(TopicActivity.this, "图片保存失败", Toast.LENGTH_SHORT).show();
                } finally {
                    if (fos != null) {
                        try {
                            fos.flush();
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onBitmapFailed(Drawable drawable) {

            }

            @Override
            public void onPrepareLoad(Drawable drawable) {

            }
        });
    }

    /**
     * Always hides the keyboard first. If the keyboard was up, this tap only closes it, and the
     * picker toggles on a later tap once the hide has been reported.
     */
    private void handleImagePickerView() {
        // 隐藏键盘
        imm.hideSoftInputFromWindow(replyEdit.getWindowToken(), 0);
        if (!isKeyboardShow) {              // 当键盘在收缩过程中，避免用警告窗
            Log.i("gongming", "CLICK: isKeyboardShow = " + isKeyboardShow);
            if (imagePicker.getVisibility() == View.VISIBLE) {
                imagePicker.setVisibility(View.GONE);
            } else if (imagePicker.getVisibility() == View.GONE) {
                // Gives the picker the measured keyboard height each time it opens, so it takes
                // the place the keyboard used.
                imagePicker.getLayoutParams().height = keyBoardHeight;
                imagePicker.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A user must be logged in. The count and icon change at once, before the server answers: text
     * 5 on an unselected icon sends TopicVoteApi, then shows 6 and selects the icon. A successful
     * answer reloads the vote list.
     */
    private void diggTopic(View view) {
        if (DataReader.getInstance().getCurrentUser() == null) {
            LoginReminderWindow.init(this).show();
        } else {
            // Looks the views up inside the clicked view, which is the header's digg area, so the
            // locals point at the same views as the fields.
            ImageView diggIcon = (ImageView) view.findViewById(R.id.diggIcon);
            TextView diggText = (TextView) view.findViewById(R.id.diggText);
            if (diggIcon.isSelected()) {
                voteApi = new TopicUnvoteApi(topic.get_id());
                // The new count is taken from the text on screen, not from the topic object.
                diggText.setText("" + (Integer.parseInt(diggText.getText().toString()) - 1));
                diggIcon.setSelected(false);
            } else {
                voteApi = new TopicVoteApi(topic.get_id());
                diggText.setText("" + (Integer.parseInt(diggText.getText().toString()) + 1));
                diggIcon.setSelected(true);
            }
            // voteApi is replaced on each tap, so onApiCallFinished reacts only to the latest vote
            // request.
            NetworkMgr.getInstance().startSync(voteApi);
        }
    }

    /**
     * Runs when the topic response arrives and fills the list header from topic. It then swaps the
     * loading placeholder for the main view.
     */
    private void loadTopicDetail() {
        ownerImage.setTag(R.id.userImage, topic.getUser().get_id());
        // Starts the avatar download into Picasso's cache; the next call draws the same URL into
        // the circular target.
        Picasso.with(this).load(topic.getUser().getAvatar().getUrl(AVATOR_SIZE, AVATOR_SIZE)).fetch();
        Picasso.with(this).load(topic.getUser().getAvatar().getUrl(AVATOR_SIZE, AVATOR_SIZE)).into(new CircleImageTarget(ownerImage));
        ownerName.setText(topic.getUser().getNickname());
        commentTime.setText(TimeUtils.format(topic.getInsertedTime()));
        commentContent.setText(topic.getContent());
        Linkify.addLinks(commentContent, Linkify.ALL);
        // Shows the icon as voted when the server says this user already voted, so diggTopic picks
        // the right request.
        diggIcon.setSelected(topic.getVoted());
        diggText.setText("" + topic.getVoteCount());
        diggView.setOnClickListener(this);

        groupNameText.setText(topic.getGroup().getName());

        // Without images the grid is hidden and no pager adapter is set.
        if (topic.getImages() != null && topic.getImages().length != 0) {
            viewPagerAdapter = new TouchImageAdapter(this, topic.getImages());
            imageViewer.setAdapter(viewPagerAdapter);
            voteImageContainer.setVisibility(View.VISIBLE);
            voteImageContainer.removeAllViews();
            // Ceiling division for rows of three: 7 images give (7 + 2) / 3 = 3 rows, 3 give 1,
            // and 1 gives 1.
            int count = (topic.getImages().length + 2) / 3; //行数，每行显示3张
            for (int i = 0; i < count; i++) {
                LinearLayout linearLayout = new LinearLayout(this);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                // Row height is a third of the window width less 16dp. Example: width 1200 and 32
                // px of padding give 1168, so rows of 389 px and images of 373 px with 8 px
                // margins.
                int width = getWindow().getDecorView().getWidth() - DensityUtil.dip2px(this, 16);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, width / 3);
                linearLayout.setLayoutParams(layoutParams);
                // Fills row i with indexes i*3 up to the next multiple of three, capped at the
                // image count. With 7 images the third row holds only index 6.
                for (int j = i * 3; j < Math.min((i + 1) * 3, topic.getImages().length); j++) {
                    // A final copy of the index so the click listener opens the pager at this
                    // image.
                    final int position = j;
                    ImageView imageView = new ImageView(this);
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width / 3 - 16, width / 3 - 16);
                    p.setMargins(8, 8, 8, 8);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setBackgroundResource(R.color.PlaceholderBackground);
                    Picasso.
                            with(this).
                            load(topic.getImages()[j].getUrl(width / 3 - 16, width / 3 - 16)).
                            placeholder(R.drawable.global_thumb).
                            into(imageView);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            viewPagerContainer.setVisibility(View.VISIBLE);
                            imageViewer.setCurrentItem(position);
                        }
                    });
                    linearLayout.addView(imageView, p);
                }
                voteImageContainer.addView(linearLayout);
            }
        } else {
            voteImageContainer.setVisibility(View.GONE);
        }

        findViewById(R.id.LoadingContainer).setVisibility(View.GONE);
        findViewById(R.id.mainView).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == IntentKeyConstants.USER_INFO_REQUEST) {
            loadUserView();
        }
        if (resultCode == RESULT_OK) {
            Uri sourceImgUri = null;
            switch (requestCode) {
                case PHOTO_REQUEST_SELECT_ALBUM:
                    // The album picker returns the chosen image as a URI in the result intent.
                    sourceImgUri = data.getData();
                    if (sourceImgUri != null) {
                        bitmap = decodeUriAsBitmap(sourceImgUri);
                        addImage(bitmap, sourceImgUri);
                    }
                    break;
                case PHOTO_REQUEST_TAKEPHOTO:
                    // The camera wrote to the file named in takePhoto, so the URI is rebuilt from
                    // that file rather than read from data.
                    sourceImgUri = Uri.fromFile(mCurrentPhotoFile);
                    if (sourceImgUri != null) {
                        bitmap = decodeUriAsBitmap(sourceImgUri);
                        addImage(bitmap, sourceImgUri);
                    }
                    break;
            }
        }
    }

    private void loadUserView() {
        currentUser = DataReader.getInstance().getCurrentUser();
        // Nothing is loaded when no one is logged in or the user has no avatar, so the reply-box
        // image stays as the layout sets it.
        if (currentUser != null && currentUser.getAvatar() != null) {
            Picasso.with(this).load(currentUser.getAvatar().getUrl(AVATOR_SIZE, AVATOR_SIZE)).fetch();
            Picasso.with(this).load(currentUser.getAvatar().getUrl(AVATOR_SIZE, AVATOR_SIZE)).into(new CircleImageTarget(userImage));
        }
    }

    @Override
    public void onApiCallFinished(ApiCallResponse<?> response) {
        // Matched by object identity. Each request field points at the latest request of its kind,
        // and responses to older request objects match none of these branches.
        if (response.getApi() == topicApi) {
            if (response.isSucceeded() && response.getData() != null) {
                topic = (Topic) response.getData();
                loadTopicDetail();
            }
        } else if (response.getApi() == topicReplyApi) {
            if (response.isSucceeded() && response.getData() != null) {
                Toast.makeText(this, "回复成功", Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
                replyEdit.setHint("回复楼主: ");
                replyEdit.setText("");
                // After a successful reply, the selected images, their thumbnails and the
                // collected links are all cleared, so the next reply starts empty.
                selectedImages.clear();
                imageContainer.removeAllViews();
                if (bitmap != null) {
                    bitmap.recycle();
                }
                imageUrls = null;
                // Reloads the reply list from its start so the new reply appears.
                loadReplyList();
            } else {
                dismissProgressDialog();
            }
        } else if (response.getApi() == topicVoteListApi) {
            if (response.isSucceeded() && response.getData() != null) {
                commentVotes = (CommentVote[]) response.getData();
                loadVoteView();
            }
        } else if (response.getApi() == voteApi) {
            if (response.isSucceeded() && response.getData() != null) {
                // After a vote or unvote succeeds, the voter list is fetched again, creating the
                // request if none exists yet.
                if (topicVoteListApi == null) {
                    topicVoteListApi = new TopicVoteListApi(topicId);
                }
                NetworkMgr.getInstance().startSync(topicVoteListApi);
            }
        }
    }

    /**
     * Rebuilds the voter row from commentVotes. The divider is hidden when there are no votes.
     */
    private void loadVoteView() {
        if (commentVotes.length == 0) {
            voteLine.setVisibility(View.GONE);
        }
        voteContainer.removeAllViews();
        // No more than eight avatars are shown: twelve votes show the first eight, three show
        // three.
        int count = 8;
        for (int i = 0; i < Math.min(commentVotes.length, count); i++) {
            CommentVote commentVote = commentVotes[i];
            CircleImageView userView = (CircleImageView) getLayoutInflater().inflate(R.layout.circleimage_item, null);
            userView.setTag(R.id.userImage, commentVote.getUser().get_id());
            // Each avatar is tagged with its user id and a comment marker; both tags are stored on
            // the view.
            userView.setTag(R.id.name, "comment");
            Picasso.with(this).load(commentVote.getUser().getAvatar().getUrl(DensityUtil.dip2px(this, 32), DensityUtil.dip2px(this, 32))).fetch();
            Picasso.with(this).load(commentVote.getUser().getAvatar().getUrl(DensityUtil.dip2px(this, 32), DensityUtil.dip2px(this, 32))).into(new CircleImageTarget(userView));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DensityUtil.dip2px(this, 32), DensityUtil.dip2px(this, 32));
            layoutParams.setMargins(0, 0, DensityUtil.dip2px(this, 12), 0);
            voteContainer.addView(userView, layoutParams);
        }
    }

    private void selectImageDialog() {
        // The check is size greater than 5, so a sixth image may still be picked at size 5, and a
        // seventh is refused.
        if (selectedImages != null && selectedImages.size() > 5) {
            Toast.makeText(this, "最多只能添加6张图片", Toast.LENGTH_SHORT).show();
            return;
        }
        String[] items = new String[]{"相册", "拍照"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("图片上传");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Index 0 of the items array opens the album and index 1 opens the camera.
                switch (i) {
                    case 0: //相册
                        selectAlbum();
                        break;
                    case 1:
                        takePhoto();
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Needs mounted external storage. It names a file in PHOTO_DIR from the current time and asks
     * the camera to write there through EXTRA_OUTPUT.
     */
    private void takePhoto() {
        String storageState = Environment.getExternalStorageState();
        if (storageState.equals(android.os.Environment.MEDIA_MOUNTED)) {
            PHOTO_DIR.mkdirs();
            mCurrentPhotoFile = new File(PHOTO_DIR, getPhotoFileName());
            final Intent intent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(mCurrentPhotoFile));
            startActivityForResult(intent, PHOTO_REQUEST_TAKEPHOTO);
        } else {
            Toast.makeText(this, "没有存储空间", Toast.LENGTH_SHORT).show();
        }
    }

    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());
        // The quoted IMG is literal, so names look like IMG_yyyy-MM-dd HH-mm-ss.jpg, with no colons,
        // which FAT storage cards refuse. Two photos taken in the same second get the same name.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyy-MM-dd HH-mm-ss");
        return dateFormat.format(date) + ".jpg";
    }

    private void selectAlbum() {
        // GET_CONTENT with an image type lets any installed picker answer. The extras are hints
        // that pickers may ignore.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        intent.putExtra("scale", true);
        intent.putExtra("return-data", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        startActivityForResult(intent, PHOTO_REQUEST_SELECT_ALBUM);
    }

    /**
     * Decodes the full image behind the URI. The result is null for a null URI, a missing stream
     * or data that is not an image.
     */
    private Bitmap decodeUriAsBitmap(Uri uri) {
        Bitmap bitmap = null;
        try {
            bitmap = uri == null ? null : BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private void doUpload(Uri uri, final int position) {
        // A random UUID as the key, so uploads of the same file never share a name in the bucket.
        String key = UUID.randomUUID().toString();
        PutExtra extra = new PutExtra();
        extra.checkCrc = 1;
        extra.params.put("x:from", "android");
        // The bucket is set on the shared upload configuration before the token is read, so the
        // token is issued for that bucket.
        Conf.setBUCKET_NAME("yuki-group");
        String UP_TOKEN = Conf.getToken();
        IO.putFile(this, UP_TOKEN, key, uri, extra, new JSONObjectRet() {
                    @Override
                    public void onSuccess(JSONObject resp) {
                        String key = resp.optString("key", "");
                        String redirect = "http://" + Conf.getDomain() + "/" + key;
                        imageUrls[position] = redirect;
                        // The reply request is fired from the callback that fills the last empty
                        // slot, once every upload has finished, whatever their order.
                        if (!Arrays.asList(imageUrls).contains(null)) {
                            progressDialog.setMessage("正在发表回复(☆_☆)");
                            topicReplyApi.setImageUrls(imageUrls);
                            NetworkMgr.getInstance().startSync(topicReplyApi);
                        }
                    }

                    @Override
                    public void onFailure(Exception ex) {
                        Toast.makeText(TopicActivity.this, "第" + (position + 1) + "张图片上传失败，下次再试吧ˊ_>ˋ", Toast.LENGTH_SHORT).show();
                        dismissProgressDialog();
                        ex.printStackTrace();
                    }
                }
        );
    }

    /**
     * Thumbnails keep the picture's aspect ratio. Example: height 600 px with a 4000x3000 bitmap
     * gives width 4000 / 3000 * 600 = 800.
     */
    private void addImage(Bitmap bitmap, final Uri imageUri) {
        // Expects a keyboard height that has already been measured. Thumbnails are sized to fit
        // inside the picker, which uses that height. An image that could not be decoded is not
        // added.
        if (bitmap == null) {
            return;
        }
        // The URI is stored rather than the bitmap; doUpload later reads the image again from this
        // URI.
        selectedImages.add(imageUri);
        int height = keyBoardHeight - DensityUtil.dip2px(this, 72);
        int width = (int) (bitmap.getWidth() * 1.0F / bitmap.getHeight() * height);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        final View imageElement = getLayoutInflater().inflate(R.layout.image_upload_element, null);
        ImageView completedImage = (ImageView) imageElement.findViewById(R.id.image);
        // Only the scaled copy is shown. The full bitmap passed in is not kept by this view.
        completedImage.setImageBitmap(Bitmap.createScaledBitmap(bitmap, width, height, false));
        ImageView deleteBtn = (ImageView) imageElement.findViewById(R.id.deleteBtn);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes both the thumbnail and its URI. remove(Object) drops the first equal
                // URI, so sending no longer includes it.
                imageContainer.removeView(imageElement);
                selectedImages.remove(imageUri);
            }
        });
        imageContainer.addView(imageElement, params);
    }

    private void dismissProgressDialog() {
        // Callable whether or not a dialog was ever shown, or already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
