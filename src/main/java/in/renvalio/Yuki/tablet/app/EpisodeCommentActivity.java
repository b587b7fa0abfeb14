/*
 * Lets the user write a comment on one episode and send it. onCreate reads the episode id from the
 * intent, sets up the back and send buttons, and registers a listener with the shared NetworkMgr;
 * onDestroy removes that listener and dismisses any progress dialog. Sending builds an
 * EpCommentApi and shows a progress dialog. The listener reacts only to the response of the latest
 * request: on success it clears the text and closes the screen, and on failure it keeps the text.
 */
package in.renvalio.Yuki.tablet.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.api.EpCommentApi;
import in.renvalio.Yuki.tablet.misc.TrackUtil;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;

public class EpisodeCommentActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read once from the "episodeId" intent extra; when it is missing or empty, sendComment does
     * nothing.
     */
    private String episodeId;
    private ProgressDialog progressDialog;
    private EpCommentApi epCommentApi;
    private EditText commentEdit;

    private NetworkMgr.OnApiCallFinishedListener onApiCallFinishedListener = new NetworkMgr.OnApiCallFinishedListener() {
        @Override
        public void onApiCallFinished(ApiCallResponse<?> response) {
            // NetworkMgr reports finished calls to every registered listener, so a response is
            // matched by identity against the latest request. Each send replaces epCommentApi, so
            // the response of an earlier request is ignored.
            if (response.getApi() == epCommentApi) {
                if (response.isSucceeded()) {
                    Toast.makeText(EpisodeCommentActivity.this, "吐槽成功", Toast.LENGTH_SHORT).show();
                    // The progress dialog is not dismissed on this path; finish leads to
                    // onDestroy, which dismisses it.
                    commentEdit.setText("");
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm.isActive()) {
                        imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
                    }
                    finish();
                } else {
                    // Failure keeps the typed text, so the user can send it again.
                    hideProgressDialog();
                    Toast.makeText(EpisodeCommentActivity.this, "吐槽失败，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackUtil.trackPageView("add_comment");
        setContentView(R.layout.episode_comment);
        NetworkMgr.getInstance().addOnApiCallFinishedListener(onApiCallFinishedListener);
        episodeId = getIntent().getStringExtra("episodeId");
        initView();
    }

    private void initView() {
        findViewById(R.id.naviBackBtn).setOnClickListener(this);
        TextView sendBtn = (TextView)findViewById(R.id.naviRightBtn);
        commentEdit = (EditText)findViewById(R.id.commentEditText);
        sendBtn.setText("发送");
        sendBtn.setVisibility(View.VISIBLE);
        sendBtn.setOnClickListener(this);

        ((TextView)findViewById(R.id.naviTextView)).setText("吐槽");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(onApiCallFinishedListener);
        hideProgressDialog();
    }

    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.naviBackBtn: {
                finish();
                break;
            }
            case R.id.naviRightBtn: {
                sendComment();
                break;
            }
        }
    }

    private void hideProgressDialog() {
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void sendComment(){
        // Whitespace-only input trims to an empty string and is not sent.
        String content = commentEdit.getText().toString().trim();
        if(!TextUtils.isEmpty(content) && !TextUtils.isEmpty(episodeId)) {
            // The dialog is cancelable, so back can dismiss it; that does not touch the request
            // already being built.
            progressDialog = ProgressDialog.show( this, "请稍后", "正在发送……", false, true );
            epCommentApi = new EpCommentApi(episodeId, content);
            NetworkMgr.getInstance().startSync( epCommentApi );
        }
    }

}
