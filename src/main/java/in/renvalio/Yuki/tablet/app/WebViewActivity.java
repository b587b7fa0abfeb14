/*
 * Reads the "title" and "url" extras once, in onCreate, and keeps no other state.
 */
package in.renvalio.Yuki.tablet.app;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.misc.FontUtil;

/**
 * Shows the page in the "url" extra under the title in the "title" extra.
 */
public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because the platform rejects window features requested
        // afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_webview);

        TextView titleText = (TextView) findViewById(R.id.naviTextView);
        titleText.setTypeface(FontUtil.getLTHTypeface());
        // A missing "title" extra gives null, and TextView shows null as empty text.
        titleText.setText(getIntent().getStringExtra("title"));
        findViewById(R.id.naviBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        WebView webView = (WebView) findViewById(R.id.webView);
        // Turns on JavaScript so that script-driven pages work.
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this view instead of in a browser.
        webView.setWebViewClient(new WebViewClient());
        // Loaded once in onCreate; the page is not saved across a recreate.
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
