package in.renvalio.Yuki.tablet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.usepropeller.routable.Router;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import in.renvalio.Yuki.tablet.data.CachedData;
import in.renvalio.Yuki.tablet.data.DBOpenHelper;
import in.renvalio.Yuki.tablet.data.DataMgr;
import in.renvalio.Yuki.tablet.data.User;
import in.renvalio.Yuki.tablet.data.deserializer.DeserializerUtils;
import in.renvalio.Yuki.tablet.download.VideoDownloadManager;

import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.view.HHApiListLoader;

import stubserver.StubServer;

import tv.renvalio.hhdownloadmanager.service.HHDownloadManager;

/** Test helper: does the host's part (server, services, started activities) and waits as a user would. */
public final class AppRun {
    private static StubServer server;
    private static final Map<String, Service> services = new HashMap<>();

    private AppRun() {
    }

    /** Starts the stand-in server once and points the app at it; call before the application is created. */
    public static synchronized StubServer server() {
        if (server == null) {
            server = StubServer.start(0);
        }
        System.setProperty("yuki.server", server.url());
        return server;
    }

    /** Runs the main looper (its clock going with the wall clock) while worker threads finish, until cond holds; fails after 15 s. */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            runServices();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for ms of wall time, so that pending calls finish. */
    public static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** A tap as a finger makes it near the view's top left corner: down, then up 50 ms later. */
    public static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Starts the services the app asked for, and hands each its start command, as the host does. */
    public static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            Service service = services.get(name);
            if (service == null || shadowOf(service).isStoppedBySelf()) {
                service = Robolectric.buildService(classOf(name).asSubclass(Service.class), intent).create().get();
                services.put(name, service);
            }
            service.onStartCommand(intent, 0, 1);
        }
    }

    /**
     * Call after each test: each test gets a new application, so the services and the app's stores,
     * which the app keeps in statics from its first start, are forgotten (the next start makes new ones).
     */
    public static void reset() {
        services.clear();
        try {
            // Calls still running answer nobody: their screens are gone with the test.
            networkListeners().clear();
            for (Class<?> type : new Class<?>[] {DataMgr.class, DBOpenHelper.class, VideoDownloadManager.class, HHDownloadManager.class}) {
                Field instance = type.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs in a user of the server's seed data, caching it as LoginActivity does with the login reply. */
    public static User signIn(String userId) {
        User user;
        try {
            user = DeserializerUtils.DEFAULT_OBJECT_MAPPER.readValue("{\"_id\":\"" + userId + "\",\"token\":\"token-" + userId
                    + "\",\"avatar\":{\"url\":\"" + server().url() + "/media/avatar1.png\"}}", User.class);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        CachedData userData = new CachedData();
        userData.setData(user);
        userData.setUpdatedAt(System.currentTimeMillis());
        userData.save(DataMgr.getInstance(), "User");
        return user;
    }

    /** Creates and shows the activity that the app started last. */
    public static <T extends Activity> T follow() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity was started");
        }
        return open(intent);
    }

    /** Opens a route as a link or a push does, and shows its screen. */
    public static <T extends Activity> T route(String url) {
        Router.sharedRouter().open(url);
        return follow();
    }

    /** The intent of the activity the app started last, which must be of the given type. */
    public static Intent started(Class<? extends Activity> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getName() + " to start, not " + intent);
        }
        return intent;
    }

    /** Creates and shows the activity of an explicit intent, as the host does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        Class<? extends Activity> type = classOf(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (T) Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Class<?> classOf(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts a user sees on the screen. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Writes a PNG of the activity's window (needs graphics mode NATIVE). */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** How many list loaders the app's network calls report to. */
    public static long listLoaders() {
        try {
            return networkListeners().stream().filter(l -> l instanceof HHApiListLoader).count();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The listeners that NetworkMgr reports each finished call to. */
    private static List<?> networkListeners() throws ReflectiveOperationException {
        Field listeners = NetworkMgr.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        return (List<?>) listeners.get(NetworkMgr.getInstance());
    }
}
