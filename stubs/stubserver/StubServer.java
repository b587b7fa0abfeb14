// Stand-in for the app's API server (every /api/v1/ route of the app's API classes), its media files and the Qiniu upload endpoint.
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Comparator.comparingLong;

/**
 * Serves the app's API on data it loads from seed.json and keeps in memory. Requests must carry
 * auth1 = md5(AppSecret + timestamp) for a known apiKey; with currentUserId also auth2 =
 * md5(token + timestamp) for the token that login issued. Guests are known by deviceKey.
 */
public class StubServer {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final HttpServer http;
    private final JsonNode seed;
    private final Map<String, List<ObjectNode>> db = new HashMap<>();
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, ObjectNode> images = new HashMap<>();
    private final Map<String, Long> counters = new HashMap<>();
    private int seq;

    interface Handler { Object run(Req r) throws Exception; }

    static class Fail extends RuntimeException {
        final int status;
        Fail(int status, String description) { super(description); this.status = status; }
    }

    class Req {
        String deviceKey;
        List<String> ids = new ArrayList<>();
        Map<String, String> params;
        ObjectNode user;
        String id(int i) { return ids.get(i); }
        String need(String k) { String v = params.get(k); if (v == null || v.trim().isEmpty()) throw new Fail(400, "缺少参数 " + k); return v; }
        int num(String k, int def) { return params.containsKey(k) ? Integer.parseInt(params.get(k)) : def; }
        String uid() { return user == null ? "-" : user.get("_id").asText(); }
        String login() { if (user == null) throw new Fail(401, "请先登录"); return uid(); }
        String owner() { return user == null ? "d:" + deviceKey : uid(); }
    }

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8090).url());
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        seed = MAPPER.readTree(new String(resource("seed.json"), UTF_8).replace("@SERVER@", url()));
        seed.properties().forEach(e -> {
            if (e.getValue().isArray()) e.getValue().forEach(n -> rows(e.getKey()).add((ObjectNode) n));
        });
        anime(); comments(); groups(); users(); others();
        http.createContext("/", this::serve);
        http.start();
    }

    // ---- routes: literal paths before :id paths of the same shape ----

    private void anime() {
        on("GET anime/search", r -> page(r, all("anime").filter(a -> hit(a, r.need("keyword"), "name", "aliases", "seiyuNames", "directorNames", "scenaristNames"))).map(a -> anime(a, r)));
        on("GET anime/search_suggestion", r -> all("anime").filter(a -> hit(a, r.need("keyword"), "name", "aliases")).limit(10).map(a -> a.get("name").asText()));
        on("GET anime/:id/relatedAnime", r -> {
            List<String> cs = texts(need("anime", r.id(0)).get("categoryIds"));
            ToLongFunction<ObjectNode> shared = b -> texts(b.get("categoryIds")).stream().filter(cs::contains).count();
            return page(r, all("anime").filter(b -> !id(b).equals(r.id(0)) && shared.applyAsLong(b) > 0).sorted(comparingLong(shared).reversed())).map(b -> anime(b, r));
        });
        on("GET anime/:id/video/downloadable", r -> where("episodes", "animeId", id(need("anime", r.id(0)))).sorted(comparingLong(e -> e.get("number").asLong()))
                .flatMap(e -> where("videos", "epId", id(e)).filter(v -> v.get("downloadable").size() > 0).map(v -> video(v, e))));
        on("GET anime/:id/category", r -> texts(need("anime", r.id(0)).get("categoryIds")).stream().map(c -> img(need("categories", c), "image")));
        on("GET anime/:id/ep_comment", r -> page(r, sort(r, where("comments", "animeId", id(need("anime", r.id(0)))), "insertedTime DESC", this::hot)).map(c -> comment(c, r)));
        on("GET anime/:id/ep/:n", r -> episode(where("episodes", "animeId", r.id(0), "number", r.id(1)).findFirst().orElseThrow(() -> new Fail(404, "没有这一集")), r, true));
        on("POST anime/:id/watch", r -> { userAnime(r, id(need("anime", r.id(0)))).put("watched", true).put("updatedTime", now()); return userAnimeOf(r, r.id(0)); });
        on("GET category", r -> page(r, all("categories")).map(c -> img(c, "image")));
        on("GET category/:id/anime", r -> page(r, all("anime").filter(a -> texts(a.get("categoryIds")).contains(id(need("categories", r.id(0)))))).map(a -> anime(a, r)));
        on("GET onair_anime", r -> page(r, all("onair")).map(x -> {
            ObjectNode a = need("anime", x.get("animeId").asText());
            return o("_id", id(a), "anime", anime(a, r), "image", img(x.has("image") ? x.get("image") : a.get("image")));
        }));
        on("GET timetable", r -> all("timetable").sorted(comparingLong(t -> t.get("weekday").asLong())).map(t -> o("_id", "weekday" + t.get("weekday"),
                "date", LocalDate.now(ZoneOffset.UTC).with(DayOfWeek.of(t.get("weekday").asInt())).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
                "animes", texts(t.get("animeIds")).stream().map(a -> anime(need("anime", a), r)).toList())));
        on("GET user_anime/watched", r -> page(r, sort(r, where("userAnime", "owner", r.owner(), "watched", true), "updatedTime DESC", null)).map(u -> userAnimeOf(r, u.get("animeId").asText())));
        on("GET user_anime/:id", r -> userAnimeOf(r, id(need("anime", r.id(0)))));
        on("POST user_anime/:id/mark_as_unwatched", r -> { userAnime(r, id(need("anime", r.id(0)))).put("watched", false).put("updatedTime", now()); return userAnimeOf(r, r.id(0)); });
        on("GET video/:id/play_info", r -> playInfo(r, false));
        on("GET video/:id/download_info", r -> playInfo(r, true));
        on("POST video/:id/watch", r -> {
            ObjectNode v = need("videos", r.id(0)), e = need("episodes", v.get("epId").asText());
            v.put("playCount", v.path("playCount").asInt() + 1);
            userAnime(r, e.get("animeId").asText()).put("latestWatchedEpNumber", e.get("number").asInt()).put("updatedTime", now());
            return anime(need("anime", e.get("animeId").asText()), r);
        });
        on("POST video/play_report", r -> add("reports", "deviceKey", r.deviceKey, "userId", r.user == null ? null : r.uid(), "report", r.params));
    }

    private void comments() {
        on("PUT ep/:id/comment", r -> {
            ObjectNode e = need("episodes", r.id(0));
            ObjectNode c = add("comments", "epId", id(e), "animeId", e.get("animeId"), "userId", r.login(), "content", r.need("content"), "insertedTime", now());
            add("activities", "type", 10001, "userId", r.uid(), "commentId", id(c), "postedTime", now());
            return comment(c, r);
        });
        on("GET ep/:id/comment", r -> page(r, sort(r, where("comments", "epId", id(need("episodes", r.id(0)))), "hot DESC", this::hot)).map(c -> comment(c, r)));
        on("GET comment/search", r -> page(r, sort(r, all("comments").filter(c -> hit(c, r.need("keyword"), "content")), "insertedTime DESC", this::hot)).map(c -> comment(c, r)));
        on("GET comment/:id", r -> comment(need("comments", r.id(0)), r));
        on("PUT comment/:id/reply", r -> reply(r, need("comments", r.id(0))));
        on("GET comment/:id/reply", r -> replies(r, need("comments", r.id(0))));
        on("PUT comment/:id/vote", r -> vote(r, need("comments", r.id(0)), true));
        on("POST comment/:id/unvote", r -> vote(r, need("comments", r.id(0)), false));
        on("GET comment/:id/vote", r -> votes(r, need("comments", r.id(0))));
        on("GET activity", r -> activities(r, all("activities"), false));
        on("GET activity/popular", r -> activities(r, all("activities"), true));
    }

    private void groups() {
        on("GET group/joined", r -> page(r, where("members", "userId", r.params.getOrDefault("userId", r.uid()))).map(m -> group(need("groups", m.get("groupId").asText()), r)));
        on("GET group/recommended", r -> page(r, all("groups").sorted(comparingLong((ObjectNode g) -> count("members", "groupId", id(g))).reversed())).map(g -> group(g, r)));
        on("GET group/:id", r -> group(need("groups", r.id(0)), r));
        on("POST group/:id/join", r -> {
            ObjectNode g = need("groups", r.id(0));
            if (count("members", "groupId", id(g), "userId", r.login()) == 0) add("members", "groupId", id(g), "userId", r.uid(), "insertedTime", now());
            return group(g, r);
        });
        on("POST group/:id/quit", r -> { ObjectNode g = need("groups", r.id(0)); remove("members", "groupId", id(g), "userId", r.login()); return group(g, r); });
        on("GET group/:id/topic", r -> page(r, sort(r, where("topics", "groupId", id(need("groups", r.id(0)))), "insertedTime DESC", this::hot)).map(t -> topic(t, r)));
        on("PUT group/:id/topic", r -> {
            ObjectNode g = need("groups", r.id(0));
            String uid = r.login(), content = r.params.getOrDefault("content", ""), urls = r.params.getOrDefault("imageUrls", "");
            if (content.trim().isEmpty() && urls.isEmpty()) throw new Fail(400, "帖子内容不能为空");
            return topic(add("topics", "groupId", id(g), "userId", uid, "content", content, "images", urls.isEmpty() ? List.of() : List.of(urls.split(",")), "insertedTime", now()), r);
        });
        on("GET topic/:id", r -> topic(need("topics", r.id(0)), r));
        on("PUT topic/:id/reply", r -> reply(r, need("topics", r.id(0))));
        on("GET topic/:id/reply", r -> replies(r, need("topics", r.id(0))));
        on("PUT topic/:id/vote", r -> { ObjectNode t = need("topics", r.id(0)); vote(r, t, true); return topic(t, r); });
        on("POST topic/:id/unvote", r -> { ObjectNode t = need("topics", r.id(0)); vote(r, t, false); return topic(t, r); });
        on("GET topic/:id/vote", r -> votes(r, need("topics", r.id(0))));
    }

    private void users() {
        on("POST user/login_by_third_party_account", r -> {
            String type = r.need("type"), key = r.need("key");
            ObjectNode u = all("users").filter(x -> has(x, type, key)).findFirst().orElseGet(() -> add("users", "nickname", r.params.getOrDefault("nickname", "新用户"),
                    "avatar", r.params.getOrDefault("avatarUrl", ""), "token", UUID.randomUUID().toString(), "isCategoryLocked", 1,
                    "accounts", List.of(o("type", Integer.parseInt(type), "key", key)))), dev = device(r);
            if (r.params.get("nickname") != null) u.put("nickname", r.params.get("nickname"));
            if (r.params.get("avatarUrl") != null) u.put("avatar", r.params.get("avatarUrl"));
            dev.put("userId", id(u));
            for (ObjectNode d : where("userAnime", "owner", "d:" + r.deviceKey).toList()) { // the device's history moves to the user
                ObjectNode mine = where("userAnime", "owner", id(u), "animeId", d.get("animeId").asText()).findFirst().orElse(null);
                if (mine == null) d.put("owner", id(u));
                else {
                    mine.put("watched", mine.get("watched").asBoolean() || d.get("watched").asBoolean());
                    if (d.get("updatedTime").asLong() > mine.get("updatedTime").asLong())
                        mine.put("updatedTime", d.get("updatedTime").asLong()).set("latestWatchedEpNumber", d.get("latestWatchedEpNumber"));
                    rows("userAnime").remove(d);
                }
            }
            return self(u, r);
        });
        on("POST user/bind_third_party_account", r -> {
            String type = r.need("type"), key = r.need("key");
            if (all("users").anyMatch(x -> has(x, type, key) && !id(x).equals(r.login()))) throw new Fail(400, "该账号已绑定其他用户");
            if (!has(r.user, type, key)) ((ArrayNode) r.user.get("accounts")).add(o("type", Integer.parseInt(type), "key", key));
            return self(r.user, r);
        });
        on("POST user/unbind_third_party_account", r -> {
            String type = r.need("type");
            ArrayNode kept = MAPPER.createArrayNode();
            need("users", r.login()).withArray("accounts").forEach(a -> { if (!a.get("type").asText().equals(type)) kept.add(a); });
            r.user.set("accounts", kept);
            return self(r.user, r);
        });
        on("PUT user", r -> {
            r.login();
            String nick = r.params.get("nickname");
            if (nick != null && (nick.trim().isEmpty() || all("users").anyMatch(x -> x != r.user && x.get("nickname").asText().equals(nick))))
                throw new Fail(400, "昵称已被使用或为空");
            if (nick != null) r.user.put("nickname", nick);
            if (r.params.get("avatarUrl") != null) r.user.put("avatar", r.params.get("avatarUrl"));
            return self(r.user, r);
        });
        on("GET user/:id", r -> user(need("users", r.id(0)), r));
        on("GET user/:id/activity", r -> activities(r, where("activities", "userId", id(need("users", r.id(0)))), false));
        on("GET user/:id/user_config", r -> userConfig(r, false));
        on("PUT user/:id/user_config", r -> userConfig(r, true));
        on("POST user/:id/follow", r -> {
            ObjectNode u = need("users", r.id(0));
            if (id(u).equals(r.login())) throw new Fail(400, "不能关注自己");
            if (count("follows", "from", r.uid(), "to", id(u)) == 0) add("follows", "from", r.uid(), "to", id(u), "insertedTime", now());
            return user(u, r);
        });
        on("POST user/:id/unfollow", r -> { ObjectNode u = need("users", r.id(0)); remove("follows", "from", r.login(), "to", id(u)); return user(u, r); });
        on("GET user/:id/follower", r -> where("follows", "to", id(need("users", r.id(0)))).map(f -> user(need("users", f.get("from").asText()), r)));
        on("GET user/:id/following", r -> page(r, where("follows", "from", id(need("users", r.id(0))))).map(f -> user(need("users", f.get("to").asText()), r)));
    }

    private void others() {
        on("GET notification", r -> page(r, sort(r, where("notifications", "userId", r.uid()), "insertedTime DESC", null)).map(StubServer::notification));
        on("POST notification/mark_all_as_read", r -> {
            List<ObjectNode> mine = where("notifications", "userId", r.login()).toList();
            mine.forEach(n -> n.put("isRead", true));
            return o("count", mine.size());
        });
        on("POST notification/:id/mark_as_read", r -> {
            ObjectNode n = where("notifications", "_id", r.id(0), "userId", r.login()).findFirst().orElseThrow(() -> new Fail(404, "没有这条通知"));
            return notification(n.put("isRead", true));
        });
        on("GET config", r -> {
            ObjectNode c = seed.get("config").deepCopy(), out = o();
            c.withArray("custom_entrances").forEach(e -> ((ObjectNode) e).set("image", img(e.get("image"))));
            c.withArray("promoted_apps").forEach(e -> ((ObjectNode) e).set("icon", img(e.get("icon"))));
            for (String f : r.params.getOrDefault("fields", String.join(",", (Iterable<String>) c::fieldNames)).split(",")) out.set(f, c.get(f));
            return out;
        });
        on("PUT device", r -> {
            ObjectNode d = device(r);
            for (String k : List.of("brand", "model", "os", "osv", "version", "channelId", "cpuArch", "umengToken")) if (r.params.get(k) != null) d.put(k, r.params.get(k));
            if (r.user != null) d.put("userId", r.uid());
            return d;
        });
        on("POST device/unbind_user", r -> device(r).putNull("userId"));
        on("GET device/specification", r -> o("vlcHardwareAccelerationDisabled", all("deviceSpecs").anyMatch(s -> s.get("brand").asText().equalsIgnoreCase(r.params.getOrDefault("brand", ""))
                && s.get("model").asText().equalsIgnoreCase(r.params.getOrDefault("model", "")) && s.get("vlcHardwareAccelerationDisabled").asBoolean())));
        on("POST counter/count", r -> {
            ObjectNode out = o();
            MAPPER.readTree(r.need("data")).properties().forEach(e -> out.put(e.getKey(), counters.merge(e.getKey(), e.getValue().asLong(), Long::sum)));
            return out;
        });
        on("POST push/:event", r -> add("pushLogs", "event", r.id(0), "key", r.params.get("key"), "deviceKey", r.deviceKey, "insertedTime", now()));
    }

    // ---- replies of the entities, computed for the caller ----

    private ObjectNode user(ObjectNode u, Req r) {
        return u == null ? null : o("_id", id(u), "nickname", u.get("nickname"), "avatar", img(u.get("avatar")),
                "following", count("follows", "from", r.uid(), "to", id(u)) > 0,
                "followingCount", count("follows", "from", id(u)), "followerCount", count("follows", "to", id(u)));
    }

    private ObjectNode self(ObjectNode u, Req r) { return user(u, r).put("token", u.get("token").asText()); }

    private ObjectNode anime(ObjectNode a, Req r) {
        ObjectNode n = img(a, "image");
        n.set("categoryNames", MAPPER.valueToTree(texts(n.remove("categoryIds")).stream().map(c -> need("categories", c).get("name").asText()).toList()));
        return n.put("commentCount", count("comments", "animeId", id(a))).put("watched", count("userAnime", "owner", r.owner(), "animeId", id(a), "watched", true) > 0);
    }

    private ObjectNode userAnime(Req r, String animeId) {
        return where("userAnime", "owner", r.owner(), "animeId", animeId).findFirst()
                .orElseGet(() -> add("userAnime", "owner", r.owner(), "animeId", animeId, "watched", false, "latestWatchedEpNumber", null, "updatedTime", now()));
    }

    /** The caller's UserAnime of an anime; its _id is the anime id, so it exists before any record does. */
    private ObjectNode userAnimeOf(Req r, String animeId) {
        ObjectNode u = where("userAnime", "owner", r.owner(), "animeId", animeId).findFirst().orElse(null);
        return o("_id", animeId, "anime", anime(need("anime", animeId), r), "latestWatchedEpNumber", u == null ? null : u.get("latestWatchedEpNumber"));
    }

    private ObjectNode episode(ObjectNode e, Req r, boolean withVideos) {
        ObjectNode a = anime(need("anime", e.get("animeId").asText()), r);
        ObjectNode n = o("_id", id(e), "number", e.get("number"), "animeId", id(a), "animeName", a.get("name"),
                "animeImageUrl", a.get("image").get("url"), "animeCategoryNames", a.get("categoryNames"));
        return withVideos ? n.set("videos", MAPPER.valueToTree(where("videos", "epId", id(e)).map(v -> video(v, e)).toList())) : n;
    }

    private ObjectNode video(ObjectNode v, ObjectNode e) {
        return o("_id", id(v), "epId", id(e), "epNumber", e.get("number"), "source", v.get("source"), "sourceWording", seed.get("sources").path(v.get("source").asText()).asText("其他"),
                "downloadableQualities", qualities(v.get("downloadable")), "url", v.get("videoPageUrl"));
    }

    private List<ObjectNode> qualities(JsonNode types) {
        return texts(types).stream().map(t -> o("type", Integer.parseInt(t), "description", seed.get("qualities").get(t))).toList();
    }

    /** Play or download info at the requested quality, or the best one below it, else the lowest one. */
    private ObjectNode playInfo(Req r, boolean download) {
        ObjectNode v = need("videos", r.id(0));
        List<Integer> have = texts(v.get(download ? "downloadable" : "qualities")).stream().map(Integer::valueOf).sorted().toList();
        if (have.isEmpty()) throw new Fail(404, "这个视频不能缓存");
        int want = r.num("quality", 3), q = have.stream().filter(t -> t <= want).reduce((a, b) -> b).orElse(have.get(0));
        List<ObjectNode> sections = new ArrayList<>();
        double total = 0;
        for (JsonNode d : v.get("sections")) {
            sections.add(o("number", sections.size(), "duration", d, "videoUrl", url() + "/media/video.mp4?video=" + id(v) + "&quality=" + q + "&section=" + sections.size()));
            total += d.asDouble();
        }
        return o("videoId", id(v), "sections", sections, "playDirectly", download || v.get("playDirectly").asBoolean(), "duration", (int) total,
                "availableQualities", qualities(MAPPER.valueToTree(have)), "quality", qualities(MAPPER.valueToTree(List.of(q))).get(0), "videoPageUrl", v.get("videoPageUrl"));
    }

    private ObjectNode comment(ObjectNode c, Req r) {
        return o("_id", id(c), "content", c.get("content"), "insertedTime", c.get("insertedTime"), "user", user(need("users", c.get("userId").asText()), r),
                "ep", episode(need("episodes", c.get("epId").asText()), r, false), "replyCount", count("replies", "on", id(c)),
                "voteCount", count("votes", "on", id(c)), "voted", count("votes", "on", id(c), "userId", r.uid()) > 0);
    }

    private long hot(ObjectNode n) { return count("votes", "on", id(n)) + count("replies", "on", id(n)) + count("replies", "relatedReplyId", id(n)); }

    private ObjectNode topic(ObjectNode t, Req r) {
        ObjectNode g = need("groups", t.get("groupId").asText());
        return o("_id", id(t), "content", t.get("content"), "insertedTime", t.get("insertedTime"), "user", user(need("users", t.get("userId").asText()), r),
                "group", o("_id", id(g), "name", g.get("name"), "icon", img(g.get("icon"))), "images", texts(t.get("images")).stream().map(u -> img(MAPPER.valueToTree(u))).toList(),
                "voteCount", count("votes", "on", id(t)), "replyCount", count("replies", "on", id(t)), "voted", count("votes", "on", id(t), "userId", r.uid()) > 0);
    }

    private ObjectNode group(ObjectNode g, Req r) {
        return o("_id", id(g), "name", g.get("name"), "intro", g.get("intro"), "icon", img(g.get("icon")), "creator", user(get("users", g.path("creatorId").asText()), r),
                "memberCount", count("members", "groupId", id(g)), "topicCount", count("topics", "groupId", id(g)), "joined", count("members", "groupId", id(g), "userId", r.uid()) > 0);
    }

    /** A comment reply or topic reply: same shape, on = the comment or topic id. */
    private ObjectNode reply(ObjectNode x, Req r) {
        ObjectNode rel = get("replies", x.path("relatedReplyId").asText());
        return o("_id", id(x), "content", x.get("content"), "insertedTime", x.get("insertedTime"), "user", user(need("users", x.get("userId").asText()), r),
                "images", texts(x.get("images")).stream().map(u -> img(MAPPER.valueToTree(u))).toList(), "relatedReply", rel == null ? null : o("_id", id(rel), "content", rel.get("content"),
                        "insertedTime", rel.get("insertedTime"), "user", user(need("users", rel.get("userId").asText()), r)));
    }

    private ObjectNode reply(Req r, ObjectNode on) {
        String uid = r.login(), rel = r.params.get("relatedReplyId"), content = r.params.getOrDefault("content", ""), urls = r.params.getOrDefault("imageUrls", "");
        if (rel != null && where("replies", "_id", rel, "on", id(on)).findAny().isEmpty()) throw new Fail(404, "回复的楼层不存在");
        if (content.trim().isEmpty() && urls.isEmpty()) throw new Fail(400, "回复内容不能为空");
        return reply(add("replies", "on", id(on), "userId", uid, "content", content, "images", urls.isEmpty() ? List.of() : List.of(urls.split(",")),
                "relatedReplyId", rel, "insertedTime", now()), r);
    }

    private Stream<ObjectNode> replies(Req r, ObjectNode on) { return page(r, sort(r, where("replies", "on", id(on)), "insertedTime ASC", this::hot)).map(x -> reply(x, r)); }

    /** Adds (idempotent) or removes the caller's vote on a comment or topic; returns the vote. */
    private ObjectNode vote(Req r, ObjectNode on, boolean up) {
        String vid = id(on) + "-" + r.login();
        ObjectNode v = get("votes", vid);
        if (up && v == null) v = add("votes", "_id", vid, "on", id(on), "userId", r.uid(), "insertedTime", now());
        if (!up) rows("votes").remove(v);
        return o("_id", vid, "insertedTime", v == null ? now() : v.get("insertedTime").asLong(), "user", user(r.user, r));
    }

    private Stream<ObjectNode> votes(Req r, ObjectNode on) {
        return page(r, sort(r, where("votes", "on", id(on)), "insertedTime DESC", v -> count("follows", "to", v.get("userId").asText())))
                .map(v -> o("_id", id(v), "insertedTime", v.get("insertedTime"), "user", user(need("users", v.get("userId").asText()), r)));
    }

    private Stream<ObjectNode> activities(Req r, Stream<ObjectNode> s, boolean popular) {
        List<String> types = List.of(r.params.getOrDefault("types", "10001").split(","));
        ToLongFunction<ObjectNode> key = popular ? a -> hot(need("comments", a.get("commentId").asText())) : a -> a.get("postedTime").asLong();
        return page(r, s.filter(a -> types.contains(a.get("type").asText())).sorted(comparingLong(key).reversed())).map(a -> o("_id", id(a), "type", a.get("type"),
                "postedTime", a.get("postedTime"), "ownerObject", user(need("users", a.get("userId").asText()), r), "relatedObject", comment(need("comments", a.get("commentId").asText()), r)));
    }

    private static ObjectNode notification(ObjectNode n) {
        return o("_id", id(n), "content", n.get("content"), "insertedTime", n.get("insertedTime"), "url", n.get("url"), "isRead", n.get("isRead"));
    }

    private ObjectNode userConfig(Req r, boolean save) {
        if (!r.login().equals(id(need("users", r.id(0))))) throw new Fail(403, "只能查看自己的设置");
        if (save) r.user.put("isCategoryLocked", Integer.parseInt(r.need("isCategoryLocked")));
        return o("userId", r.uid(), "isCategoryLocked", r.user.path("isCategoryLocked").asInt(1));
    }

    private ObjectNode device(Req r) {
        return where("devices", "deviceKey", r.deviceKey).findFirst().orElseGet(() -> add("devices", "deviceKey", r.deviceKey, "userId", null));
    }

    // ---- store ----

    private List<ObjectNode> rows(String c) { return db.computeIfAbsent(c, k -> new ArrayList<>()); }

    private Stream<ObjectNode> all(String c) { return new ArrayList<>(rows(c)).stream(); }

    /** Rows whose fields (as text) equal the given values: where(c, field, value, field, value...). */
    private Stream<ObjectNode> where(String c, Object... kv) {
        return all(c).filter(n -> {
            for (int i = 0; i < kv.length; i += 2) if (!n.path((String) kv[i]).asText().equals(kv[i + 1] instanceof JsonNode j ? j.asText() : String.valueOf(kv[i + 1]))) return false;
            return true;
        });
    }

    private long count(String c, Object... kv) { return where(c, kv).count(); }

    private ObjectNode get(String c, String id) { return where(c, "_id", id).findFirst().orElse(null); }

    private ObjectNode need(String c, String id) { ObjectNode n = get(c, id); if (n == null) throw new Fail(404, "找不到 " + id); return n; }

    private ObjectNode add(String c, Object... kv) {
        ObjectNode n = o("_id", c + (++seq)).setAll(o(kv));
        rows(c).add(n);
        return n;
    }

    private void remove(String c, Object... kv) { rows(c).removeAll(where(c, kv).toList()); }

    private static boolean has(ObjectNode u, String type, String key) {
        for (JsonNode a : u.withArray("accounts")) if (a.get("type").asText().equals(type) && a.get("key").asText().equals(key)) return true;
        return false;
    }

    private static boolean hit(JsonNode n, String keyword, String... fields) {
        for (String f : fields) for (JsonNode v : n.path(f).isArray() ? n.path(f) : MAPPER.createArrayNode().add(n.path(f)))
            if (v.asText().toLowerCase().contains(keyword.toLowerCase())) return true;
        return false;
    }

    private static List<String> texts(JsonNode a) { List<String> l = new ArrayList<>(); if (a != null) a.forEach(x -> l.add(x.asText())); return l; }

    private static String id(JsonNode n) { return n.get("_id").asText(); }

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static ObjectNode o(Object... kv) {
        ObjectNode n = MAPPER.createObjectNode();
        for (int i = 0; i < kv.length; i += 2) n.set((String) kv[i], MAPPER.valueToTree(kv[i + 1]));
        return n;
    }

    private Stream<ObjectNode> page(Req r, Stream<ObjectNode> s) { return s.skip(r.num("offset", 0)).limit(r.num("limit", 20)); }

    /** Orders by the `sort` param ("insertedTime DESC", "hot DESC", ...) or the default; hot may be null where it makes no sense. */
    private Stream<ObjectNode> sort(Req r, Stream<ObjectNode> s, String def, ToLongFunction<ObjectNode> hot) {
        String[] by = r.params.getOrDefault("sort", def).trim().split("\\s+");
        Comparator<ObjectNode> c = by[0].equals("hot") && hot != null ? comparingLong(hot)
                : by[0].equals(def.split(" ")[0]) || by[0].equals("insertedTime") ? comparingLong((ObjectNode n) -> n.path(by[0]).asLong()) : null;
        if (c == null) throw new Fail(400, "不支持的排序 " + by[0]);
        return s.sorted(by.length > 1 && by[1].equalsIgnoreCase("desc") ? c.reversed() : c);
    }

    /** A copy of n with its image URL fields turned into Image objects. */
    private ObjectNode img(ObjectNode n, String... fields) {
        ObjectNode c = n.deepCopy();
        for (String f : fields) c.set(f, img(n.get(f)));
        return c;
    }

    /** An Image {url, width, height}, the size read from the file when the server holds it. */
    private ObjectNode img(JsonNode url) {
        return images.computeIfAbsent(url.asText(), u -> {
            int w = 0, h = 0;
            try {
                byte[] b = u.startsWith(url()) ? file(URI.create(u).getPath()) : null;
                BufferedImage bi = b == null ? null : ImageIO.read(new ByteArrayInputStream(b));
                if (bi != null) { w = bi.getWidth(); h = bi.getHeight(); }
            } catch (IOException e) { /* not an image: no size */ }
            return o("url", u, "width", w, "height", h);
        });
    }

    // ---- HTTP ----

    private void on(String route, Handler handler) { routes.put(route, handler); }

    private synchronized void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            int api = path.indexOf("/api/v1/");
            if (api >= 0) {
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                if (type == null || type.startsWith("application/x-www-form-urlencoded")) q.putAll(params(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
                send(ex, 200, MAPPER.writeValueAsBytes(api(method, path.substring(api + 8), q)), "application/json; charset=utf-8");
            } else if (path.equals("/upload") && method.equals("POST")) { // Qiniu stand-in
                // Only the presence of a token is checked, unlike Qiniu, which rejects an upload
                // token whose signature or policy does not check out.
                if (q.get("token") == null) throw new Fail(401, "缺少上传凭证");
                // A missing key becomes a random UUID, whereas Qiniu names a keyless upload by its
                // file hash unless the token's policy sets a save key.
                String key = q.computeIfAbsent("key", k -> UUID.randomUUID().toString());
                uploads.put(key, ex.getRequestBody().readAllBytes());
                // The reply holds only the key, while Qiniu's default reply also carries the
                // file's hash.
                send(ex, 200, MAPPER.writeValueAsBytes(o("key", key)), "application/json");
            } else {
                byte[] b = file(path);
                if (b == null) throw new Fail(404, "没有这个文件");
                media(ex, b, path.endsWith(".png") ? "image/png" : path.endsWith(".mp4") ? "video/mp4" : "application/octet-stream");
            }
        } catch (Fail f) {
            send(ex, f.status, MAPPER.writeValueAsBytes(o("code", f.status, "description", f.getMessage())), "application/json; charset=utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, MAPPER.writeValueAsBytes(o("code", 500, "description", String.valueOf(e))), "application/json; charset=utf-8");
        }
    }

    private Object api(String method, String path, Map<String, String> params) throws Exception {
        String[] parts = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
        Req r = new Req();
        r.params = params;
        r.deviceKey = params.getOrDefault("deviceKey", ""); // absent when the device has no ANDROID_ID: one anonymous device
        String secret = seed.get("apps").path(params.getOrDefault("apiKey", "")).asText(null), ts = params.getOrDefault("timestamp", "");
        if (secret == null || !md5(secret + ts).equals(params.get("auth1"))) throw new Fail(401, "应用签名不对");
        if (params.get("currentUserId") != null) {
            r.user = get("users", params.get("currentUserId"));
            if (r.user == null || !md5(r.user.get("token").asText() + ts).equals(params.get("auth2"))) throw new Fail(401, "登录已失效，请重新登录");
        }
        for (Map.Entry<String, Handler> e : routes.entrySet()) {
            String[] rp = e.getKey().split("[ /]");
            if (!rp[0].equals(method) || rp.length != parts.length + 1) continue;
            r.ids.clear();
            int i = 0;
            while (i < parts.length && (rp[i + 1].startsWith(":") ? r.ids.add(parts[i]) : rp[i + 1].equals(parts[i]))) i++;
            if (i < parts.length) continue;
            Object out = e.getValue().run(r);
            return out instanceof Stream<?> s ? s.toList() : out;
        }
        throw new Fail(404, "没有这个接口 " + method + " " + path);
    }

    private static Map<String, String> params(String query) {
        Map<String, String> m = new HashMap<>();
        if (query != null) for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            if (!kv.isEmpty()) m.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), UTF_8));
        }
        return m;
    }

    /** A media file or an upload, whole or the Range asked for. */
    private static void media(HttpExchange ex, byte[] b, String type) throws IOException {
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "" : range);
        if (!m.matches()) { send(ex, 200, b, type); return; }
        long start = m.group(1).isEmpty() ? Math.max(0, b.length - Long.parseLong(m.group(2))) : Long.parseLong(m.group(1));
        long end = m.group(1).isEmpty() || m.group(2).isEmpty() ? b.length - 1 : Math.min(Long.parseLong(m.group(2)), b.length - 1);
        if (start > end) { ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length); send(ex, 416, new byte[0], type); return; }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + b.length);
        send(ex, 206, Arrays.copyOfRange(b, (int) start, (int) end + 1), type);
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { if (!head) os.write(body); }
    }

    private byte[] file(String path) throws IOException { return path.startsWith("/media/") ? resource(path.substring(1)) : uploads.get(path.substring(1)); }

    private static byte[] resource(String name) throws IOException {
        if (name.contains("..")) return null;
        try (InputStream in = StubServer.class.getResourceAsStream(name)) { return in == null ? null : in.readAllBytes(); }
    }

    private static String md5(String s) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))));
    }
}
