/*
 * Opens WebVideoActivity with a VideoPlayInfo extra that carries only a page URL, then checks that
 * the same URL is both shown in the URL text view and recorded by Robolectric's WebView shadow as
 * the last URL loaded. AppRun.server runs once before the class, and AppRun.reset runs after each
 * test.
 */
package in.renvalio.Yuki.tablet.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import in.renvalio.Yuki.tablet.AppRun;
import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.WebVideoActivity;
import in.renvalio.Yuki.tablet.data.VideoPlayInfo;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screen that the job tests only start and never open: WebVideoActivity. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @BeforeClass
    public static void server() {
        AppRun.server();
    }

    @After
    public void reset() {
        AppRun.reset();
    }

    @Test
    public void webVideoLoadsTheSourcePage() {
        String url = "http://v.example/a3e2/203.html";
        VideoPlayInfo video = new VideoPlayInfo();
        video.setVideoPageUrl(url);
        // The extra key "videoPlayInfo" has to match the key the activity reads, or neither
        // assertion below can see the URL.
        WebVideoActivity page = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), WebVideoActivity.class)
                .putExtra("videoPlayInfo", video));
        assertEquals(url, ((TextView) page.findViewById(R.id.UrlText)).getText().toString());
        // getLastLoadedUrl is the shadow's record of the last loadUrl call, so this proves the
        // page was actually requested and not only displayed as text.
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.WebView)).getLastLoadedUrl());
    }
}
