/*
 * Drives VideoDownloadService end to end under Robolectric against a local HTTP server that serves
 * a video's play info and the bytes of its two sections. Each test sends intents as the app's
 * screens do, then pump() hands started intents to the services and idles the main looper, while
 * runUntil polls files on disk and the task events the listener collects. Static flags set by a
 * test (cutFirstSection, lastSectionGate) make the media handler drop or stall a section, and
 * every Range header it receives is recorded in ranges. setUp clears the download singletons and
 * that static state so one test's downloads don't leak into the next.
 */
package in.renvalio.Yuki.tablet.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import in.renvalio.Yuki.tablet.data.VideoPlayInfo;
import in.renvalio.Yuki.tablet.data.VideoSection;
import in.renvalio.Yuki.tablet.data.deserializer.DeserializerUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import in.renvalio.Yuki.tablet.AppRun;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import tv.renvalio.hhdownloadmanager.data.HHDownloadTaskInfo;
import tv.renvalio.hhdownloadmanager.service.HHDownloadManager;
import tv.renvalio.hhdownloadmanager.service.HHDownloadManagerListener;

@RunWith(RobolectricTestRunner.class)
public class VideoDownloadServiceTest {
    /**
     * Two sections of 100000 and 60000 bytes with fixed seeds, so the served copy and the expected
     * arrays compare byte for byte with the files written.
     */
    private static final byte[][] SECTIONS = {random(100000, 1), random(60000, 2)};

    private static HttpServer server;
    private static final List<String> ranges = new CopyOnWriteArrayList<>(); // "section:Range" of each resumed request
    private static volatile boolean cutFirstSection; // its next response stops halfway
    private static volatile CountDownLatch lastSectionGate; // when set, the last section stalls halfway until it opens

    private Application app;
    /**
     * One controller per service class, so later intents reach the same created service rather
     * than a fresh one.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<VideoDownloadTaskInfo> finished = new CopyOnWriteArrayList<>();
    private volatile long progress = -1; // largest downloaded size reported through VideoDownloadManager

    // Started before the application, whose start-up already calls the server.
    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system pick a free port; serverUrl() reads it back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Without a pool the handlers would run on the server's single dispatcher thread, and a
        // section stalled at the gate would hold up every other request.
        server.setExecutor(Executors.newCachedThreadPool());
        // Answers with the same play info for any video: one section per entry of SECTIONS,
        // numbered from 1, each pointing at /media/<number>; only a path like
        // /api/v1/video/v1/download_info/ gets 200, any other gets the same body with 404.
        server.createContext("/api/v1/video/", exchange -> {
            VideoPlayInfo playInfo = new VideoPlayInfo();
            VideoSection[] sections = new VideoSection[SECTIONS.length];
            for (int i = 0; i < sections.length; i++) {
                sections[i] = new VideoSection();
                sections[i].setNumber(i + 1);
                sections[i].setVideoUrl(serverUrl() + "/media/" + (i + 1));
            }
            playInfo.setSections(sections);
            byte[] body = DeserializerUtils.DEFAULT_OBJECT_MAPPER.writeValueAsBytes(playInfo);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().matches("/api/v1/video/v\\d/download_info/") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/media/", exchange -> {
            // The number after /media/ selects the section, so /media/2 serves SECTIONS[1].
            int number = Integer.parseInt(exchange.getRequestURI().getPath().substring("/media/".length()));
            byte[] data = SECTIONS[number - 1];
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Dropping every non-digit from a header such as bytes=50000- leaves the start offset,
            // 50000; with no header the whole section is sent from 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (range != null) {
                ranges.add(number + ":" + range);
                exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            }
            // The announced length is what remains after the offset, so a resumed first section
            // announces 100000 - 50000 = 50000 bytes with status 206.
            exchange.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
            OutputStream out = exchange.getResponseBody();
            try {
                int half = data.length / 2;
                CountDownLatch gate = lastSectionGate;
                // Only a response that starts before the midpoint is altered: the first section
                // while cutFirstSection is set, the last one while a gate is set; a request
                // starting at or past half is served whole.
                if (from < half && (number == 1 && cutFirstSection || number == SECTIONS.length && gate != null)) {
                    out.write(data, from, half - from);
                    out.flush();
                    if (number == 1) {
                        // Cleared before returning so the resumed request is served in full and
                        // only one drop happens.
                        cutFirstSection = false;
                        exchange.close(); // fewer bytes than announced: the connection drops
                        return;
                    }
                    // The last section, of 60000 bytes, holds here after 30000 bytes until the
                    // test opens the gate or 20 seconds pass, then sends the rest from the
                    // midpoint.
                    gate.await(20, TimeUnit.SECONDS);
                    from = half;
                }
                out.write(data, from, data.length - from);
                exchange.close();
            } catch (IOException | InterruptedException e) {
                exchange.close(); // the app stopped reading
            }
        });
        server.start();
        // Puts the server's address in yuki.server only once the server is listening and its port
        // is known.
        System.setProperty("yuki.server", serverUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
        System.clearProperty("yuki.server");
    }

    @After
    public void reset() {
        AppRun.reset();
    }

    @Before
    public void setUp() throws Exception {
        for (Class<?> singleton : new Class<?>[] {VideoDownloadManager.class, HHDownloadManager.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null); // each test starts them anew with its own application
        }
        // Every test downloads episode 3 of its anime, so a1-3, a2-3 and a3-3 are the directories
        // that can remain on disk.
        for (String animeId : new String[] {"a1", "a2", "a3"}) {
            FileUtils.deleteDirectory(new File(VideoDownloadUtils.getBasePath() + animeId + "-3")); // left by an earlier run
        }
        ranges.clear();
        cutFirstSection = false;
        lastSectionGate = null;
        app = RuntimeEnvironment.getApplication();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Registered before any command is sent, so progress and finished see every event of the
        // test's downloads.
        VideoDownloadManager.getInstance(app).addListener(new VideoDownloadManagerListener() {
            public void onVideoDownloadTaskProgressChanged(VideoDownloadTaskInfo info) {
                // Keeps the largest size seen, so a smaller later report doesn't lower it.
                progress = Math.max(progress, info.getDownloadedSize());
            }

            public void onVideoDownloadTaskFinished(VideoDownloadTaskInfo info) {
                finished.add(info);
            }

            public void onVideoDownloadTaskCanceled(VideoDownloadTaskInfo info) {
            }

            public void onVideoDownloadTaskError(VideoDownloadTaskInfo info, String errorDescription) {
            }

            public void onDownloadManagerError(String errorDescription) {
            }
        });
    }

    @Test
    public void downloadsTheSectionsAndPausesContinuesAndDeletes() throws Exception {
        // Makes the last section stall at its midpoint, giving the test time to pause while that
        // section is only partly written.
        lastSectionGate = new CountDownLatch(1);
        sendCommand(Constant.Command.ADD, "v1", "a1");
        File dir = new File(VideoDownloadUtils.getBasePath() + "a1-3");
        File first = new File(dir, "1");
        File last = new File(dir, "2");
        // Waits until exactly 30000 of the 60000 bytes are on disk, the point where the server
        // holds the response.
        runUntil("the last section half way", () -> last.length() == SECTIONS[1].length / 2);
        assertArrayEquals(SECTIONS[0], Files.readAllBytes(first.toPath()));
        assertTrue(progress >= SECTIONS[0].length);

        sendCommand(Constant.Command.PAUSE, "v1", null);
        // Opening the gate after the pause lets the server send the rest, which a paused task must
        // neither complete on disk nor report as finished.
        lastSectionGate.countDown();
        Thread.sleep(1000);
        pump();
        assertTrue(last.length() < SECTIONS[1].length);
        assertTrue(finished.isEmpty());

        sendCommand(Constant.Command.CONTINUE, "v1", null); // starts the video over
        runUntil("the download to finish", () -> !finished.isEmpty());
        assertTrue(finished.get(0).isCompleted());
        assertArrayEquals(SECTIONS[0], Files.readAllBytes(first.toPath()));
        assertArrayEquals(SECTIONS[1], Files.readAllBytes(last.toPath()));
        // Continuing fetched both sections from the start, so no request carried a Range header.
        assertTrue(ranges.isEmpty());

        sendCommand(Constant.Command.DELETE, "v1", null);
        runUntil("the files to go", () -> !dir.exists());
        assertTrue(VideoDownloadManager.getInstance(app).getAllTaskInfos().isEmpty());
    }

    @Test
    public void aDroppedSectionResumesWithRangeFromTheBytesOnDisk() throws Exception {
        // The first response for section 1 ends after 50000 of its 100000 bytes, so the download
        // can only finish by asking for the rest.
        cutFirstSection = true;
        sendCommand(Constant.Command.ADD, "v2", "a2");
        runUntil("the download to finish", () -> !finished.isEmpty());
        // Exactly one resumed request, for section 1, starting from the 50000 bytes already
        // written.
        assertEquals(List.of("1:bytes=" + SECTIONS[0].length / 2 + "-"), ranges);
        assertArrayEquals(SECTIONS[0], Files.readAllBytes(new File(VideoDownloadUtils.getBasePath() + "a2-3", "1").toPath()));
    }

    @Test
    public void aStartAfterAStopKeepsTheTasksItHasAndTheirFiles() throws Exception {
        sendCommand(Constant.Command.ADD, "v1", "a1");
        runUntil("the download to finish", () -> !finished.isEmpty());
        // STOP comes after the first download has finished; the next ADD must bring the manager
        // back without losing that task's files.
        sendCommand(Constant.Command.STOP, null, null);
        sendCommand(Constant.Command.ADD, "v2", "a2"); // starts the manager again
        runUntil("the second download to finish", () -> finished.size() == 2);
        // The first task's section is still complete on disk after the stop and the second
        // download.
        assertArrayEquals(SECTIONS[0], Files.readAllBytes(new File(VideoDownloadUtils.getBasePath() + "a1-3", "1").toPath()));
    }

    @Test
    public void sizesReadInALocaleWithADecimalComma() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // 3 * 512 * 1024 = 1572864 bytes is 1.5 MB; the expected text keeps a dot even though
            // the German default locale writes decimals with a comma.
            assertEquals("1.5MB", VideoDownloadUtils.getReadableSize(3 * 512 * 1024));
        } finally {
            // Restored in finally so a failed assertion doesn't leave the German locale in place
            // for later tests.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void wifiOnlyDownloadsWaitForWifi() throws Exception {
        // YukiApplication sets HHDownloadService to Wi-Fi only, as no "3G" setting is saved.
        List<String> managerErrors = new CopyOnWriteArrayList<>();
        HHDownloadManager.getInstance(app).addListener(new HHDownloadManagerListener() {
            public void onDownloadTaskProgressChanged(HHDownloadTaskInfo info) {
            }

            public void onDownloadTaskFinished(HHDownloadTaskInfo info) {
            }

            public void onDownloadTaskCanceled(HHDownloadTaskInfo info) {
            }

            public void onDownloadTaskError(HHDownloadTaskInfo info, String errorCode) {
            }

            public void onDownloadManagerError(String event) {
                managerErrors.add(event);
            }
        });
        // A connected mobile network, on which a Wi-Fi-only manager must hold the new task.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        sendCommand(Constant.Command.ADD, "v3", "a3");
        runUntil("the manager to report waiting", () -> !managerErrors.isEmpty());
        assertTrue(managerErrors.get(0).contains("Wi-Fi"));
        // A short wait and pump before checking that nothing of section 1 was written while the
        // task waits.
        Thread.sleep(500);
        pump();
        assertFalse(new File(VideoDownloadUtils.getBasePath() + "a3-3", "1").exists());

        setNetwork(ConnectivityManager.TYPE_WIFI);
        // After switching to Wi-Fi the change is broadcast, so receivers of CONNECTIVITY_ACTION
        // see the new active network.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runUntil("the download to finish", () -> !finished.isEmpty());
    }

    // As AnimeDownloadActivity (ADD), AnimeDownloadManagerListAdapter (PAUSE, CONTINUE) and
    // AnimeDownloadManagerActivity (DELETE) send them.
    private void sendCommand(int command, String videoId, String animeId) throws Exception {
        Intent intent = new Intent(app, VideoDownloadService.class);
        intent.putExtra("command", command);
        intent.putExtra("videoId", videoId);
        // Only ADD carries the anime extras; epNumber 3 matches the <animeId>-3 directories the
        // tests read.
        if (animeId != null) {
            intent.putExtra("animeId", animeId);
            intent.putExtra("animeName", "Anime " + animeId);
            intent.putExtra("animeImageUrl", serverUrl() + "/media/cover.png");
            intent.putExtra("epNumber", "3");
            intent.putExtra("sourceDescription", "source");
            intent.putExtra("quality_type", "2");
        }
        // Under Robolectric startService only queues the intent; pump() delivers it to the
        // service.
        app.startService(intent);
        pump();
    }

    // Runs the main looper and hands every started service its intents, as Android would.
    @SuppressWarnings("unchecked")
    private void pump() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Drains started intents until none remain, since a service handling one may start another
        // service or itself.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
            if (service == null) {
                // Built and created on the first intent for its class, then kept in services for
                // the later ones.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName())).create();
                services.put(intent.getComponent().getClassName(), service);
            }
            service.withIntent(intent).startCommand(0, 0);
            // Idles again so main-thread work posted by onStartCommand runs before the next intent
            // is handed out.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void runUntil(String what, BooleanSupplier done) throws Exception {
        // Gives up after 20 seconds with a message naming what was awaited; until then it pumps
        // every 20 ms so results posted to the main looper by background threads get delivered.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            pump();
            Thread.sleep(20);
        }
    }

    private void setNetwork(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with a connected one of the given type, such as TYPE_WIFI or
        // TYPE_MOBILE.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static String serverUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The same size and seed give the same bytes on every run, as java.util.Random is
     * deterministic for a seed.
     */
    private static byte[] random(int size, long seed) {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }
}
