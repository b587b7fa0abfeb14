package in.renvalio.Yuki.tablet;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import in.renvalio.Yuki.tablet.app.BaseActivity;
import in.renvalio.Yuki.tablet.data.VideoPlayInfo;
import in.renvalio.Yuki.tablet.misc.FontUtil;

/**
 * Plays a video on its source's web page (VideoPlayInfo.getVideoPageUrl) when it cannot be played
 * directly. The bar shows the "title" extra, or the page address when there is none.
 */
public class WebVideoActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web_video);

        VideoPlayInfo video = (VideoPlayInfo) getIntent().getSerializableExtra("videoPlayInfo");
        String title = getIntent().getStringExtra("title");

        findViewById(R.id.Back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView urlText = (TextView) findViewById(R.id.UrlText);
        urlText.setTypeface(FontUtil.getLTHTypeface());
        urlText.setText(TextUtils.isEmpty(title) ? video.getVideoPageUrl() : title);

        webView = (WebView) findViewById(R.id.WebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // Lets the page's HTML5 video player run.
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl(video.getVideoPageUrl());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the page, so the video does not keep playing after the screen is closed.
        webView.destroy();
    }
}
