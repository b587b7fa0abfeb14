package in.renvalio.Yuki.tablet.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import in.renvalio.Yuki.tablet.AppRun;
import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.data.VideoPlayInfo;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every activity of the manifest inflates its layout and finds its views; every tab of RootActivity shows its fragment. */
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
    public void everyScreenOpens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo[] activities = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        assertEquals(28, activities.length);

        VideoPlayInfo video = new VideoPlayInfo();
        video.setVideoPageUrl(AppRun.server().url() + "/");
        for (ActivityInfo info : activities) {
            // The extras the screens read, naming records of the stand-in server's seed data.
            Intent intent = new Intent().setClassName(app, info.name)
                    .putExtra("animeId", "a1").putExtra("epNumber", 1).putExtra("episodeId", "a1e1")
                    .putExtra("commentId", "cm1").putExtra("keyword", "a").putExtra("groupId", "g1")
                    .putExtra("userId", "u1").putExtra("topicId", "t1").putExtra("title", "t")
                    .putExtra("url", AppRun.server().url() + "/").putExtra("videoPlayInfo", video);
            Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
                    .setup().get();
            ViewGroup content = activity.findViewById(android.R.id.content);
            assertTrue(info.name, content.getChildCount() > 0);

            if (activity instanceof RootActivity) {
                RadioGroup tabbar = activity.findViewById(R.id.tabbar);
                ViewGroup tab = activity.findViewById(R.id.content);
                for (int id : new int[] {R.id.tabbar_btn_circle, R.id.tabbar_btn_group, R.id.tabbar_btn_mine, R.id.tabbar_btn_home}) {
                    tabbar.check(id);
                    shadowOf(Looper.getMainLooper()).idle();
                    assertEquals(1, tab.getChildCount());
                }
            }
        }
    }
}
