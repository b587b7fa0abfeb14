package in.renvalio.Yuki.tablet;

import android.app.Activity;

import in.renvalio.Yuki.tablet.app.RootActivity;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the host's part. Starts the stand-in server, lets Robolectric create the application
 * from the manifest, then opens RootActivity (or, with -Droute=..., that route through the app's Router),
 * prints the texts on the screen and writes target/start.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land")
public class Start {
    @BeforeClass
    public static void server() {
        System.out.println("stand-in server: " + AppRun.server().url());
    }

    @Test
    public void start() throws Exception {
        AppRun.settle(500);
        String route = System.getProperty("route", "");
        Activity activity;
        if (route.isEmpty()) {
            activity = Robolectric.buildActivity(RootActivity.class).setup().get();
        } else {
            activity = AppRun.route(route);
        }
        AppRun.settle(3000);
        System.out.println("screen: " + activity.getClass().getSimpleName());
        for (String text : AppRun.texts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        File png = new File("target/start.png");
        AppRun.screenshot(activity, png);
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
