/*
 * Exercises the shared network library against a local HTTP server started for each test, which
 * records every request's query parameters together with its method, path and body, and answers
 * with whatever status and reply the test has set. Calls go through NetworkMgr.startSync, and
 * responses are caught by finished-listeners matched on the Api instance, since calls made by the
 * application's own start-up can reach the same server. The tests cover request signing, JSON
 * parsing, error messages, form bodies, listener dispatch and the paging list loader; stopServer
 * restores the earlier yuki.server property.
 */
package in.renvalio.peterson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import in.renvalio.Yuki.tablet.AppRun;
import in.renvalio.Yuki.tablet.R;
import in.renvalio.Yuki.tablet.api.AnimeListOfCategoryApi;
import in.renvalio.Yuki.tablet.api.CommentVoteApi;
import in.renvalio.Yuki.tablet.api.NotificationReadApi;
import in.renvalio.Yuki.tablet.data.Anime;
import in.renvalio.Yuki.tablet.data.ApiErrorMessage;
import in.renvalio.peterson.api.AbsApi;
import in.renvalio.peterson.api.ApiCallResponse;
import in.renvalio.peterson.network.NetworkMgr;
import in.renvalio.peterson.view.HHApiListLoader;
import in.renvalio.peterson.view.IHHListAdapter;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The maker's library against a local HTTP server: signed calls, replies, errors, paging. */
@RunWith(RobolectricTestRunner.class)
public class PetersonTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    /**
     * volatile because the server's handler threads read status and reply while the test thread
     * sets them.
     */
    private volatile int status = 200;
    /**
     * By default every request gets an empty JSON array.
     */
    private volatile Function<Map<String, String>, String> reply = request -> "[]";
    private HttpServer server;
    private String previousServer;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Query parameters go in first, then METHOD, PATH and BODY, so these upper-case keys
            // win over a query parameter of the same name.
            Map<String, String> request = params(exchange.getRequestURI().getRawQuery());
            request.put("METHOD", exchange.getRequestMethod());
            request.put("PATH", exchange.getRequestURI().getPath());
            request.put("BODY", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            requests.add(request);
            byte[] body = reply.apply(request).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // setProperty returns the earlier value, kept for stopServer to put back, or null when
        // none was set.
        previousServer = System.setProperty("yuki.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        AppRun.reset();
        server.stop(0);
        if (previousServer == null) {
            System.clearProperty("yuki.server");
        } else {
            System.setProperty("yuki.server", previousServer);
        }
    }

    @Test
    public void signedCallReachesTheServerAndItsJsonComesBackOnTheMainThread() throws Exception {
        reply = request -> "[{\"_id\":\"a1\",\"name\":\"Anime one\"}]";
        AnimeListOfCategoryApi api = new AnimeListOfCategoryApi();
        api.setCategoryId("c7");
        ApiCallResponse<?> response = call(api);

        Map<String, String> request = requestsTo("/api/v1/category/c7/anime").get(0);
        assertEquals("GET", request.get("METHOD"));
        // Without paging arguments the list call asks for the first page of 20.
        assertEquals("0/20", request.get("offset") + "/" + request.get("limit"));
        assertEquals(app.getString(R.string.AppKey), request.get("apiKey"));
        // The signature is recomputed from the secret and the timestamp the request itself sent,
        // so the test doesn't depend on the clock.
        assertEquals(md5(app.getString(R.string.AppSecret) + request.get("timestamp")), request.get("auth1"));
        assertTrue(response.getApi() == api && response.isSucceeded());
        // The JSON array was parsed into Anime[] with its name field mapped.
        assertEquals("Anime one", ((Anime[]) response.getData())[0].getName());
    }

    @Test
    public void refusedCallGivesTheServersErrorMessage() {
        // A 403 whose body is the error JSON; the call must fail and expose that description.
        status = 403;
        reply = request -> "{\"description\":\"already voted\"}";
        ApiCallResponse<?> response = call(new CommentVoteApi("c9"));

        assertEquals("PUT", requestsTo("/api/v1/comment/c9/vote").get(0).get("METHOD"));
        assertFalse(response.isSucceeded());
        assertEquals("already voted", ((ApiErrorMessage) response.getErrorMessage()).getDescription());
    }

    @Test
    public void postSendsItsParamsAsFormBody() {
        reply = request -> "{}";
        assertTrue(call(new NotificationReadApi("n1")).isSucceeded());

        Map<String, String> request = requestsTo("/api/v1/notification/n1/mark_as_read").get(0);
        // The notification id travels in the POST's form body, not in the query.
        assertEquals("POST notificationId=n1", request.get("METHOD") + " " + request.get("BODY"));
    }

    @Test
    public void everyListenerGetsEachResponseButNoneANullOne() {
        List<String> got = new ArrayList<>();
        NetworkMgr mgr = NetworkMgr.getInstance();
        // Returns the library's empty response, which still carries this api, as the listeners
        // below must match it to record anything.
        AbsApi<String> api = new AbsApi<String>() {
            @Override
            public ApiCallResponse<String> call(Context context) {
                return getEmptyApiCallResponse();
            }
        };
        mgr.addOnApiCallFinishedListener(new NetworkMgr.OnApiCallFinishedListener() {
            @Override
            public void onApiCallFinished(ApiCallResponse<?> response) {
                if (response.getApi() == api) {
                    got.add("once");
                    // Removes itself while being notified, which must not stop the next listener
                    // getting the same response.
                    mgr.removeOnApiCallFinishedListener(this);
                }
            }
        });
        mgr.addOnApiCallFinishedListener(response -> {
            if (response.getApi() == api) {
                got.add("always");
            }
        });
        // A null listener must be skipped rather than called.
        mgr.addOnApiCallFinishedListener(null);
        // Handed out, a null response would make the listeners above throw.
        mgr.startSync(new AbsApi<String>() {
            @Override
            public ApiCallResponse<String> call(Context context) {
                return null;
            }
        });
        mgr.startSync(api);
        mgr.startSync(api);
        AppRun.waitFor(() -> got.size() == 3);
        // Waits a little longer after the three expected entries, so a late or repeated delivery
        // would still show up in the list.
        AppRun.settle(200);
        assertEquals(Arrays.asList("once", "always", "always"), got);
    }

    @Test
    public void loaderPagesUntilAShortPageAndAReloadReplacesOnlyItsOwnItems() {
        // Offset 0 gets a full page of two, offset 2 a short page of one, which ends the paging;
        // any other offset gets an empty page.
        reply = request -> "0".equals(request.get("offset")) ? "[{\"name\":\"a\"},{\"name\":\"b\"}]"
                : "2".equals(request.get("offset")) ? "[{\"name\":\"c\"}]" : "[]";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ListView listView = new ListView(activity);
        activity.setContentView(listView);
        Names adapter = new Names();
        Anime entrance = new Anime();
        entrance.setName("entrance");
        // An item already in the adapter before loading, which loading must keep.
        adapter.names.add(entrance);
        listView.setAdapter(adapter);

        List<String> events = load(adapter, listView);
        // Two pages load, each with its start and ok, then finished follows the short page.
        assertEquals(Arrays.asList("start", "ok", "start", "ok", "finished"), events);
        assertEquals(Arrays.asList("entrance", "a", "b", "c"), adapter.shown());
        assertEquals(2, requestsTo("/api/v1/category/c1/anime").size());

        // The screen comes back and builds a new loader on the same adapter.
        load(adapter, listView);
        // The second load replaces a, b and c instead of adding them again, and still keeps
        // entrance.
        assertEquals(Arrays.asList("entrance", "a", "b", "c"), adapter.shown());
        // Two more requests, for the same two pages.
        assertEquals(4, requestsTo("/api/v1/category/c1/anime").size());
    }

    private List<String> load(Names adapter, ListView listView) {
        List<String> events = new ArrayList<>();
        // A category call starting at offset 0 with a page of 2, written as an anonymous subclass
        // so its category can be set in an initializer.
        HHApiListLoader<Anime> loader = new HHApiListLoader<>(adapter, listView, new AnimeListOfCategoryApi(0, 2) {
            { setCategoryId("c1"); }
        });
        loader.setOnLoadListener(new HHApiListLoader.OnLoadListener() {
            public void onStartLoading() { events.add("start"); }
            public void onLoadingSucceeded() { events.add("ok"); }
            public void onLoadingFailed() { events.add("failed"); }
            public void onLoadingFinished() { events.add("finished"); }
        });
        loader.init();
        // The loader listens only for the length of this load and is removed below, so a loader
        // from an earlier load doesn't act on a later load's responses.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(loader);
        AppRun.waitFor(() -> events.contains("finished") || events.contains("failed"));
        AppRun.settle(200);
        NetworkMgr.getInstance().removeOnApiCallFinishedListener(loader);
        return events;
    }

    private ApiCallResponse<?> call(AbsApi<?> api) {
        List<ApiCallResponse<?>> got = new ArrayList<>();
        // Matched on the api by identity, as start-up calls may finish through the same manager;
        // the assertion checks the response arrives on the main thread.
        NetworkMgr.getInstance().addOnApiCallFinishedListener(response -> {
            if (response.getApi() == api) {
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                got.add(response);
            }
        });
        NetworkMgr.getInstance().startSync(api);
        AppRun.waitFor(() -> !got.isEmpty());
        return got.get(0);
    }

    /** The requests for one path (the application's own start-up calls may reach the server too). */
    private List<Map<String, String>> requestsTo(String path) {
        List<Map<String, String>> to = new ArrayList<>();
        for (Map<String, String> request : requests) {
            if (path.equals(request.get("PATH"))) {
                to.add(request);
            }
        }
        return to;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        // A null query, as for a request without one, gives an empty map; a pair without '=' maps
        // its key to an empty string.
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            // Splitting at most once keeps any '=' inside the value.
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static String md5(String text) throws Exception {
        // Signum 1 makes the digest a positive number, and %032x puts back leading zeros that
        // BigInteger drops, so a digest starting with byte 0x0a still gives 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
    }

    /** A list adapter as the app's screens have: one row of text per item. */
    private static class Names extends BaseAdapter implements IHHListAdapter<Anime> {
        List<Anime> names = new ArrayList<>();

        List<String> shown() {
            List<String> shown = new ArrayList<>();
            for (Anime anime : names) {
                shown.add(anime.getName());
            }
            return shown;
        }

        public List<Anime> getListData() { return names; }
        /**
         * Swaps in the given list wholesale and notifies the list view; it always returns false.
         */
        public boolean setListData(List<Anime> data) { names = data; notifyDataSetChanged(); return false; }
        public int getCount() { return names.size(); }
        public Object getItem(int position) { return names.get(position); }
        public long getItemId(int position) { return position; }

        public View getView(int position, View view, ViewGroup parent) {
            // A new TextView on every call, with the row's name as its text.
            TextView text = new TextView(parent.getContext());
            text.setText(names.get(position).getName());
            return text;
        }
    }
}
