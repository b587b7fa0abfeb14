/*
 * Shows one comment with its voter avatars and a paged list of replies, and lets the user reply,
 * vote and share it. onCreate reads the comment id, builds the header and footer views and
 * registers the activity with NetworkMgr. It then starts three requests: the comment detail, the
 * vote list, and a reply list driven by HHApiListLoader. Each finished call comes back through
 * onApiCallFinished, which matches it against the API object held in a field and then fills the
 * header, redraws the avatars or reloads the list. relatedReplyId is shared by the row click
 * handler, the keyboard listener and sendReply; it names the reply being answered, or null for the
 * comment itself.
 */
package in.renvalio.Yuki.tablet.app;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.squareup.picasso.Picasso;
import com.usepropeller.routable.Router;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.api.CommentDetailApi;
import in.renvalio.Yuki.tablet.api.CommentReplyApi;
import in.renvalio.Yuki.tablet.api.CommentReplyListApi;
import in.renvalio.Yuki.tablet.api.CommentUnvoteApi;
import in.renvalio.Yuki.tablet.api.CommentVoteApi;
import in.renvalio.Yuki.tablet.api.CommentVoteListApi;
import in.renvalio.Yuki.tablet.data.CommentReply;
import in.renvalio.Yuki.tablet.data.CommentVote;
import in.renvalio.Yuki.tablet.data.DataReader;
import in.renvalio.Yuki.tablet.data.EpComment;
import in.renvalio.Yuki.tablet.data.User;
import in.renvalio.Yuki.tablet.misc.FontUtil;
import in.renvalio.Yuki.tablet.misc.TimeUtils;
import in.renvalio.Yuki.tablet.misc.TrackUtil;
import in.renvalio.Yuki.tablet.view.CircleImageTarget;
import in.renvalio.Yuki.tablet.view.CircleImageView;
import in.renvalio.Yuki.tablet.view.KeyboardLayout;
import in.renvalio.Yuki.tablet.view.LoginReminderWindow;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.misc.DensityUtil;
import in.renvalio.peterson.misc.StringUtil;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.network.NetworkUtils;
import in.renvalio.peterson.view.HHApiListLoader;

import java.util.HashMap;
import java.util.regex.Pattern;

public class CommentReplyActivity extends BaseActivity implements View.OnClickListener, NetworkMgr.OnApiCallFinishedListener {

    /**
     * Message codes posted to shareHanlder from the share callbacks; each one selects the toast
     * that is shown.
     */
    private static final int MSG_AUTH_CANCEL = 3;
    private static final int MSG_AUTH_ERROR= 4;
    private static final int MSG_AUTH_COMPLETE = 5;

    private ListView listView;
    private HHApiListLoader<CommentReply> listLoader;
    private CommentReplyAdapter adapter;
    private TextView loadingIndicator;
    private View headerView;
    private TextView promptText;

    private InputMethodManager imm;
    private EditText replyEdit;
    private Button replySendBtn;

    private String commentId;
    /**
     * Id of the reply that the next post answers; null means the post answers the comment itself.
     * A tap on a reply row sets it, and hiding the keyboard clears it.
     */
    private String relatedReplyId = null;
    /**
     * Read from the intent with a default of true. When it is false the episode block is hidden
     * and its views are never looked up, so epName, epImage and epDesc stay null.
     */
    private boolean episodePage = true; //是否在集数页

    private User currentUser;
    private EpComment epComment;
    private CommentVote[] commentVotes;
    private CircleImageView userImage;

    private CircleImageView ownerImage;
    private TextView ownerName;
    private TextView commentContent;
    private TextView commentTime;
    private View voteLine;
    private View diggView;
    private ImageView diggIcon;
    private TextView diggText;
    private LinearLayout voteContainer;

    private View epModule;
    private TextView epName;
    private ImageView epImage;
    private TextView epDesc;

    /**
     * Avatar edge in pixels, 36dp converted for this screen in onCreate; it is also passed to
     * getUrl to ask for an image of that size.
     */
    private int AVATOR_SIZE;

    private CommentReplyApi commentReplyApi;
    private CommentDetailApi commentDetailApi;
    private CommentVoteListApi commentVoteListApi;
    private CommentReplyListApi commentReplyListApi;
    /**
     * Holds the latest vote or unvote call so onApiCallFinished can recognise its response. A
     * newer click replaces it, after which the response of the earlier call no longer matches.
     */
    private AbsApi<CommentVote> voteApi;

    private ProgressDialog shareDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackUtil.trackPageView("comment");
        setContentView(R.layout.activity_comment_reply);

        // If there is no commentId, startSync sends nothing and the screen stays empty.
        commentId = getIntent().getStringExtra("commentId");
        episodePage = getIntent().getBooleanExtra("episodePage", true);
        AVATOR_SIZE = DensityUtil.dip2px(this, 36);

        // Registered before any request starts so that no response is missed; onDestroy removes
        // it.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(this);
        initView();

        startSync();

    }

    private void initView() {
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        findViewById(R.id.naviBackBtn).setOnClickListener(this);
        TextView naviTitle = (TextView) findViewById(R.id.naviTextView);
        naviTitle.setTypeface(FontUtil.getLTHTypeface());
        naviTitle.setText("吐槽");
        TextView shareBtn = (TextView) findViewById(R.id.naviRightBtn);
        shareBtn.setTypeface(FontUtil.getLTHTypeface());
        shareBtn.setText("分享");
        shareBtn.setVisibility(View.VISIBLE);
        shareBtn.setOnClickListener(this);

        // Inflated with no parent and added to the list as its header below, so it scrolls with
        // the replies.
        headerView = getLayoutInflater().inflate(R.layout.comment_reply_header, null);
        ownerImage = (CircleImageView) headerView.findViewById(R.id.userImage);
        ownerName = (TextView) headerView.findViewById(R.id.userName);
        commentTime = (TextView) headerView.findViewById(R.id.time);
        commentContent = (TextView) headerView.findViewById(R.id.content);
        voteLine = headerView.findViewById(R.id.voteLine);
        diggView = headerView.findViewById(R.id.diggView);
        diggIcon = (ImageView) headerView.findViewById(R.id.diggIcon);
        diggText = (TextView) headerView.findViewById(R.id.diggText);
        // The header's own comment button is hidden here; replies are typed in the edit box at the
        // bottom.
        headerView.findViewById(R.id.commentView).setVisibility(View.GONE);
        diggView.setOnClickListener(this);

        epModule = headerView.findViewById(R.id.epModule);

        if (episodePage) {
            epModule.setVisibility(View.VISIBLE);
            epName = (TextView) headerView.findViewById(R.id.epName);
            epImage = (ImageView) headerView.findViewById(R.id.epImage);
            epDesc = (TextView) headerView.findViewById(R.id.epDesc);
        } else {
            epModule.setVisibility(View.GONE);
        }

        userImage = (CircleImageView) findViewById(R.id.userImage);
        replyEdit = (EditText) findViewById(R.id.replyEditText);
        replySendBtn = (Button) findViewById(R.id.replySendBtn);
        voteContainer = (LinearLayout) headerView.findViewById(R.id.voteContainer);

        listView = (ListView) findViewById(R.id.listView);
        // The footer shows loading and error text; the load listener's callbacks add it back and
        // remove it.
        loadingIndicator = (Button) getLayoutInflater().inflate(R.layout.btn_loading_indicator, null);
        loadingIndicator.setTypeface(FontUtil.getLTHTypeface());
        // Passing false makes the header unselectable, so taps on it never reach the item click
        // listener.
        listView.addHeaderView(headerView, null, false);
        listView.addFooterView(loadingIndicator, null, false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows added without data, such as promptText, return null here, so only
                // real reply rows set a reply target.
                CommentReply commentReply = (CommentReply) parent.getAdapter().getItem(position);
                if (commentReply != null) {
                    replyEdit.setHint("回复" + commentReply.getUser().getNickname() + ": ");
                    relatedReplyId = commentReply.get_id();
                    replyEdit.requestFocus();
                    imm.showSoftInput(replyEdit, InputMethodManager.SHOW_FORCED);
                }
            }
        });

        replySendBtn.setOnClickListener(this);

        KeyboardLayout view = (KeyboardLayout) findViewById(R.id.parent);
        view.setOnkbdStateListener(new KeyboardLayout.onKybdsChangeListener() {
            @Override
            public void onKeyBoardStateChange(int state) {
                switch (state) {
                    // state -2: reset the reply target to the original comment
                    case KeyboardLayout.KEYBOARD_STATE_HIDE:
                        // Closing the keyboard drops any reply target, so the next post goes to
                        // the comment itself.
                        replyEdit.setHint("回复楼主: ");
                        relatedReplyId = null;
                        break;
                }
            }
        });

        currentUser = DataReader.getInstance().getCurrentUser();
        if (null != currentUser && null != currentUser.getAvatar()) {
            // The first call only puts the image into Picasso's cache; the second draws it cropped
            // to a circle through CircleImageTarget.
            Picasso.with(this)
                    .load(currentUser.getAvatar().getUrl(AVATOR_SIZE, AVATOR_SIZE))
                    .fetch();
            Picasso.with(this)
                    .load(currentUser.getAvatar().getUrl(AVATOR_SIZE, AVATOR_SIZE))
                    .into(new CircleImageTarget(userImage));
        }
    }

    /**
     * Builds a fresh API, adapter and loader each time. After a successful reply this reloads the
     * list from its first page. The previous loader is unregistered first, and the new one must be
     * registered with NetworkMgr before init() so it receives its own results.
     */
    private void loadReplyList() {
        // On the first call listLoader is still null here.
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(listLoader);
        commentReplyListApi = new CommentReplyListApi(commentId);
        adapter = new CommentReplyAdapter(this);
        listView.setAdapter(adapter);
        listLoader = new HHApiListLoader<CommentReply>(adapter, listView, commentReplyListApi);
        listLoader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
            @Override
            public void onStartLoading() {
                // A reload after a reply comes after the last load removed the footer, so it comes back.
                if (listView.getFooterViewsCount() == 0) {
                    listView.addFooterView(loadingIndicator, null, false);
                }
                loadingIndicator.setText("载入中...");
            }

            @Override
            public void onLoadingSucceeded() {
                // The placeholder row is added as a header, so it is not counted in the adapter's
                // items. The one from an earlier load is removed first, as replies may exist now.
                listView.removeHeaderView(promptText);
                if (adapter.getCount() == 0) {
                    promptText = (TextView) getLayoutInflater().inflate(R.layout.element_textview, null);
                    promptText.setText("来第一个回复吧 >.<");
                    promptText.setEnabled(false);
                    listView.addHeaderView(promptText);
                }
            }

            @Override
            public void onLoadingFailed() {
                if (NetworkUtils.isNetworkAvailable(YukiApplication.getInstance())) {
                    loadingIndicator.setText("服务器开小差了，稍等一会吧...");
                } else {
                    loadingIndicator.setText("您的网络好像不给力哦～");
                }
            }

            @Override
            public void onLoadingFinished() {
                listView.removeFooterView(loadingIndicator);
            }
        });
        NetworkMgr.getInstance().addOnApiCallFinishedListener(listLoader);
        listLoader.init();
    }

    /**
     * The three requests run independently and may finish in any order; onApiCallFinished handles
     * each one as it arrives.
     */
    private void startSync() {
        if (!TextUtils.isEmpty(commentId)) {
            commentDetailApi = new CommentDetailApi(commentId);
            NetworkMgr.getInstance().startSync(commentDetailApi);
            commentVoteListApi = new CommentVoteListApi(commentId);
            NetworkMgr.getInstance().startSync(commentVoteListApi);
            loadReplyList();
        }
    }

    /**
     * Needs epComment, which is set only by a successful detail response in onApiCallFinished. The
     * owner's user id is stored as a tag on the avatar under R.id.userImage.
     */
    private void loadCommentReply() {
        ownerImage.setTag(R.id.userImage, epComment.getUser().get_id());
        Picasso.with(this)
                .load(epComment.getUser().getAvatar().getUrl(AVATOR_SIZE, AVATOR_SIZE))
                .fetch();
        Picasso.with(this)
                .load(epComment.getUser().getAvatar().getUrl(AVATOR_SIZE, AVATOR_SIZE))
                .into(new CircleImageTarget(ownerImage));
        ownerName.setText(epComment.getUser().getNickname());
        commentTime.setText(TimeUtils.format(epComment.getInsertedTime()));
        commentContent.setText(epComment.getContent());
        // Hashtags are linked only when the text has no "/". The pattern matches text between two
        // '#' that contains no backslash, '#', '|' or '.'. Linkify appends each whole match,
        // hashes included, to the search schema to build the link, so "#abc#" links to the schema
        // followed by "#abc#".
        if (!epComment.getContent().contains("/")) {
            Pattern pattern = Pattern.compile("#([^\\\\#|.]+)#");
            String schema = "pudding://comment/search/";
            Linkify.addLinks(commentContent, pattern, schema);
        }
        diggIcon.setSelected(epComment.isVoted());
        diggText.setText("" + epComment.getVoteCount());
        diggView.setOnClickListener(this);

        // Runs only on the episode page, where initView looked up the episode views.
        if (episodePage) {
            epName.setText(epComment.getEp().getAnimeName() + " EP" + epComment.getEp().getNumber());
            epDesc.setText(StringUtil.implode(epComment.getEp().getAnimeCategoryNames(), "/"));
            Picasso.with(this).load(epComment.getEp().getAnimeImageUrl()).into(epImage);
            epModule.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the anime route through Routable's shared router, using the id of the
                    // episode's anime.
                    Router.sharedRouter().open("anime/" + epComment.getEp().getAnimeId());
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both listeners are removed so that NetworkMgr no longer calls back into this finished
        // activity or its loader.
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(this);
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(listLoader);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.replySendBtn:
                sendReply();
                break;
            case R.id.naviBackBtn:
                finish();
                break;
            case R.id.diggView:
                diggComment(v);
                break;
            case R.id.naviRightBtn:
                shareComment();
                break;
        }
    }

    private void shareComment() {
        if (epComment != null) {
            shareDialog = ProgressDialog.show(this, "请稍等", "布丁娘正在分享Y(^_^)Y", false, true);
            // Character budget for the whole share text, template and comment together.
            final int MAX_LENGTH = 140;
            StringBuilder builder = new StringBuilder()
                    .append("#").append(epComment.getEp().getAnimeName()).append("#")
                    .append(" 第").append(epComment.getEp().getNumber()).append("话：")
                    .append(":content")
                    .append(" #布丁动画# ")
                    .append("http://share.example/ep_comment/").append(epComment.get_id()).append("/");

            // Measured while the ":content" placeholder is still in the builder. For example, a
            // 60-character template gives an offset of 80, so a 100-character comment is cut to 80
            // characters and "..." is added.
            int offset = MAX_LENGTH - builder.length();
            // If the template alone reaches the budget, nothing is shared.
            if (offset > 0) {
                String content = epComment.getContent();
                if (content.length() > offset) {
                    content = content.substring(0, offset) + "...";
                }
                String shareText = builder.toString().replace(":content", content);
                // The SDK is initialised before getPlatform is used to look up the Weibo platform.
                ShareSDK.initSDK(this);

                SinaWeibo.ShareParams sp = new SinaWeibo.ShareParams();
                sp.setText(shareText);

                Platform weibo = ShareSDK.getPlatform(this, SinaWeibo.NAME);
                weibo.share(sp);
                // The callbacks only post a message code through UIHandler, and shareHanlder then
                // shows the toast and closes the dialog.
                weibo.setPlatformActionListener(new PlatformActionListener() {
                    public void onComplete(Platform platform, int action,
                                           HashMap<String, Object> res) {
                        UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETE, shareHanlder);
                    }

                    public void onError(Platform platform, int action, Throwable t) {
                        UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, shareHanlder);
                    }

                    public void onCancel(Platform platform, int action) {
                        UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, shareHanlder);
                    }
                });


            }
        }
    }

    /**
     * Runs once for each share result: it shows the toast for the message code, then closes the
     * progress dialog opened in shareComment if it is still showing.
     */
    private Handler.Callback shareHanlder = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUTH_CANCEL: {
                    showToast("分享已经取消");
                }
                break;
                case MSG_AUTH_ERROR: {
                    showToast("分享出错，请稍后重试");
                }
                break;
                case MSG_AUTH_COMPLETE: {
                    showToast("分享成功");
                }
                break;
            }
            if (shareDialog != null && shareDialog.isShowing()) {
                shareDialog.dismiss();
            }
            // Returning false from a Handler.Callback lets the handler's own handleMessage run as
            // well.
            return false;
        }
    };

    private void showToast(String string) {
        Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
    }

    private void sendReply() {
        TrackUtil.trackEvent("comment", "reply.click");
        // A logged-out user gets the login prompt instead of posting.
        if (null == DataReader.getInstance().getCurrentUser()) {
            LoginReminderWindow.init(this).show();
        } else {
            String content = replyEdit.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                Toast.makeText(this, "回复内容为空", Toast.LENGTH_SHORT).show();
            } else {
                imm.hideSoftInputFromWindow(replyEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // With relatedReplyId null the post answers the comment itself; the result is
                // handled in onApiCallFinished.
                commentReplyApi = new CommentReplyApi(commentId, content, relatedReplyId);
                NetworkMgr.getInstance().startSync(commentReplyApi);
            }
        }
    }

    /**
     * The selected state of the icon decides whether this click votes or unvotes. The count and
     * icon change at once, before the server answers. Until the comment has loaded, a click does
     * nothing.
     */
    private void diggComment(View v) {
        if (DataReader.getInstance().getCurrentUser() == null) {
            TrackUtil.trackEvent("comment", "vote.click_not.login");
            LoginReminderWindow.init(this).show();
        } else if (epComment != null) {
            ImageView icon = (ImageView) v.findViewById(R.id.diggIcon);
            TextView text = (TextView) v.findViewById(R.id.diggText);

            if (icon.isSelected()) {
                TrackUtil.trackEvent("comment", "unvote.click");
                voteApi = new CommentUnvoteApi(epComment.get_id());
                text.setText("" + (Integer.parseInt(text.getText().toString()) - 1));
                icon.setSelected(false);
            } else {
                TrackUtil.trackEvent("comment", "vote.click");
                voteApi = new CommentVoteApi(epComment.get_id());
                text.setText("" + (Integer.parseInt(text.getText().toString()) + 1));
                icon.setSelected(true);
            }
            NetworkMgr.getInstance().startSync(voteApi);
        }

    }

    /**
     * Responses are told apart by object identity with the API instances held in fields, so only
     * the latest instance of each kind is matched.
     */
    @Override
    public void onApiCallFinished(ApiCallResponse<?> apiCallResponse) {

        if (apiCallResponse.getApi() == commentDetailApi) {
            if (apiCallResponse.isSucceeded() && apiCallResponse.getData() != null) {
                // loadCommentReply runs only once this field is set, and diggComment and
                // shareComment do nothing while it is null.
                epComment = (EpComment) apiCallResponse.getData();
                loadCommentReply();
            }

        } else if (apiCallResponse.getApi() == commentVoteListApi) {
            if (apiCallResponse.isSucceeded() && apiCallResponse.getData() != null) {
                commentVotes = (CommentVote[]) apiCallResponse.getData();
                loadVoteView();
            }

        } else if (apiCallResponse.getApi() == commentReplyApi) {
            if (apiCallResponse.isSucceeded() && apiCallResponse.getData() != null) {
                Toast.makeText(this, "回复成功", Toast.LENGTH_SHORT).show();
                replyEdit.setHint("回复楼主: ");
                replyEdit.setText("");
                // Rebuilds the list from its first page so that the new reply appears.
                loadReplyList();
            }
        } else if (apiCallResponse.getApi() == voteApi) {
            // After a vote or unvote succeeds, the vote list is fetched again so that the avatar
            // row matches the server.
            if (apiCallResponse.isSucceeded() && apiCallResponse.getData() != null) {
                if (commentDetailApi == null) {
                    commentVoteListApi = new CommentVoteListApi(commentId);
                }
                NetworkMgr.getInstance().startSync(commentVoteListApi);
            }
        }
    }

    /**
     * Clears the row first so that a refetch replaces the avatars. It then shows at most 8 voters,
     * each 32dp square with a 12dp right margin, tagged with the user id under R.id.userImage and
     * "comment" under R.id.name.
     */
    private void loadVoteView() {
        // With no voters the divider line above the row is hidden.
        if (commentVotes.length == 0) {
            voteLine.setVisibility(View.GONE);
        }
        voteContainer.removeAllViews();
        for (int i = 0; i < Math.min(commentVotes.length, 8); i++) {
            final CommentVote commentVote = commentVotes[i];
            CircleImageView imageView = (CircleImageView) getLayoutInflater().inflate(R.layout.circleimage_item, null);
            imageView.setTag(R.id.userImage, commentVote.getUser().get_id());
            imageView.setTag(R.id.name, "comment");
            Picasso.with(this)
                    .load(commentVote.getUser().getAvatar().getUrl(DensityUtil.dip2px(this, 32), DensityUtil.dip2px(this, 32)))
                    .fetch();
            Picasso.with(this)
                    .load(commentVote.getUser().getAvatar().getUrl(DensityUtil.dip2px(this, 32), DensityUtil.dip2px(this, 32)))
                    .into(new CircleImageTarget(imageView));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DensityUtil.dip2px(this, 32), DensityUtil.dip2px(this, 32));
            layoutParams.setMargins(0, 0, DensityUtil.dip2px(this, 12), 0);
            voteContainer.addView(imageView, layoutParams);
        }
    }

}
