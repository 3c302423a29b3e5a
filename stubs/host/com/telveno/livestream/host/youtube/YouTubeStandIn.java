// Stands in for Google sign-in (OAuth 2.0 authorization and token endpoints) and the YouTube Data API v3
// (channels, videoCategories, liveBroadcasts, liveStreams, videos, thumbnails, liveChatMessages) as the app
// and its viewers call them, with state in memory; the ingest (Ingest) reports publish and play to it.
package com.telveno.livestream.host.youtube;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.model.*;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public class YouTubeStandIn {
    public static final String CLIENT_ID = "livestream-android";
    public static final String REDIRECT_URI = "com.telveno.livestream:/oauth2redirect";
    public static final String INGEST = "rtmp://127.0.0.1:" + Ingest.PORT + "/live2";
    public static final String INGEST_BACKUP = "rtmp://127.0.0.1:" + Ingest.PORT + "/live2b";
    static final JsonFactory JSON = GsonFactory.getDefaultInstance();
    static final String[][] CATEGORIES = {{"1", "Film & Animation"}, {"2", "Autos & Vehicles"}, {"10", "Music"},
            {"15", "Pets & Animals"}, {"17", "Sports"}, {"18", "Short Movies"}, {"19", "Travel & Events"},
            {"20", "Gaming"}, {"22", "People & Blogs"}, {"23", "Comedy"}, {"24", "Entertainment"},
            {"25", "News & Politics"}, {"26", "Howto & Style"}, {"27", "Education"}, {"28", "Science & Technology"}};
    static final String NOT_ASSIGNABLE = "18";

    final int port;
    final String base;
    Ingest ingest;
    private HttpServer server;
    private ExecutorService pool;
    private final SecureRandom rnd = new SecureRandom();
    private String owner = "Telveno Tester";
    private boolean refuseSignIn, notEnabled, noPermission;
    private int dailyLimit = Integer.MAX_VALUE, inserted, lowKbps;
    private final Map<String, String[]> codes = new HashMap<>();
    private final Map<String, String> refresh = new HashMap<>(), access = new HashMap<>();
    private final Map<String, Long> expiry = new HashMap<>();
    private final Map<String, Bc> bcs = new LinkedHashMap<>();
    private final Map<String, St> sts = new LinkedHashMap<>();
    private final Map<String, Up> uploads = new HashMap<>();

    static class Bc { LiveBroadcast b; Video v; String owner; byte[] thumb; String thumbType; long views; int thumbs;
        final List<LiveChatMessage> chat = new ArrayList<>(); final Set<String> likers = new HashSet<>(); }
    static class St { LiveStream s; String owner; long since; final Set<String> publishers = new HashSet<>(), players = new HashSet<>(); }
    static class Up { String videoId, type; long total = -1; final ByteArrayOutputStream data = new ByteArrayOutputStream(); }
    static class Reply { int code; String type; byte[] body; final Map<String, String> h = new HashMap<>();
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; } }
    static class ApiError extends RuntimeException { final int code; final String domain, reason;
        ApiError(int code, String domain, String reason) { super(reason); this.code = code; this.domain = domain; this.reason = reason; } }
    static final String LB = "youtube.liveBroadcast", LS = "youtube.liveStream", VI = "youtube.video", CH = "youtube.liveChat",
            TH = "youtube.thumbnail", GL = "global";

    public YouTubeStandIn(int port) { this.port = port; this.base = "http://localhost:" + port; }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "youtube-standin"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() { if (server != null) { server.stop(0); pool.shutdownNow(); server = null; } }

    // settings
    public synchronized void setChannelTitle(String title) { owner = title; }
    public synchronized void setSignInRefused(boolean refused) { refuseSignIn = refused; }
    public synchronized void setLiveStreamingNotEnabled(boolean v) { notEnabled = v; }
    public synchronized void setInsufficientLivePermissions(boolean v) { noPermission = v; }
    public synchronized void setDailyBroadcastLimit(int max) { dailyLimit = max; }
    public synchronized void setLowBitrateKbps(int kbps) { lowKbps = kbps; }

    // state for tests
    public synchronized String channelTitle() { return owner; }
    public synchronized String accessToken(String user) { return newAccess(user); }
    public synchronized boolean knowsRefreshToken(String token) { return refresh.containsKey(token); }
    public synchronized List<LiveBroadcast> broadcasts() {
        List<LiveBroadcast> l = new ArrayList<>(); for (Bc c : bcs.values()) l.add(c.b.clone()); return l; }
    public synchronized LiveBroadcast broadcast(String id) { Bc c = bcs.get(id); return c == null ? null : c.b.clone(); }
    public synchronized Video video(String id) { Bc c = bcs.get(id); return c == null ? null : video(c).clone(); }
    public synchronized byte[] thumbnail(String videoId) { Bc c = bcs.get(videoId); return c == null ? null : c.thumb; }
    public synchronized LiveStream stream(String id) { St s = sts.get(id); return s == null ? null : health(s).s.clone(); }
    public synchronized LiveStream streamByName(String name) { St s = byName(name); return s == null ? null : health(s).s.clone(); }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding")))
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            synchronized (this) { r = route(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), q, body, ex.getRequestHeaders()); }
        } catch (ApiError e) {
            Map<String, Object> e1 = new LinkedHashMap<>(), e2 = new LinkedHashMap<>();
            e1.put("domain", e.domain); e1.put("reason", e.reason); e1.put("message", e.getMessage());
            e2.put("code", e.code); e2.put("message", e.getMessage()); e2.put("errors", List.of(e1));
            r = json(e.code, Map.of("error", e2));
        } catch (Exception e) {
            r = new Reply(500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        }
        r.h.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        if (r.type != null) ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, r.body == null ? -1 : r.body.length);
        if (r.body != null) ex.getResponseBody().write(r.body);
        ex.close();
    }

    private Reply route(String m, String p, Map<String, String> q, byte[] body, Headers h) throws IOException {
        if (p.equals("/o/oauth2/auth")) return authorize(q);
        if (p.equals("/token")) return token(form(new String(body, UTF_8)));
        if (p.startsWith("/ingest/")) return ingestCall(p.substring(8), form(new String(body, UTF_8)));
        if (p.startsWith("/img/avatar/")) return new Reply(200, "image/png", avatar(dec(p.substring(12).replace(".png", "")), num(q, "s", 88)));
        if (p.startsWith("/img/thumb/")) {
            Bc c = bcs.get(p.substring(11));
            if (c == null || c.thumb == null) return new Reply(404, "text/plain", "not found".getBytes(UTF_8));
            return new Reply(200, c.thumbType, c.thumb);
        }
        if (p.equals("/upload/youtube/v3/thumbnails/set")) return thumbnail(q, body, h);
        String user = user(h.getFirst("Authorization"));
        String part = q.getOrDefault("part", "");
        switch (m + " " + p) {
            case "GET /youtube/v3/channels": return channels(q, part, user);
            case "GET /youtube/v3/videoCategories": return categories(q, part);
            case "POST /youtube/v3/liveBroadcasts": return insertBroadcast(part, body, user);
            case "GET /youtube/v3/liveBroadcasts": return listBroadcasts(q, part, user);
            case "PUT /youtube/v3/liveBroadcasts": return updateBroadcast(part, body, user);
            case "DELETE /youtube/v3/liveBroadcasts": bcs.remove(bc(q.get("id"), user).b.getId()); return new Reply(204, null, null);
            case "POST /youtube/v3/liveBroadcasts/bind": return bind(q, part, user);
            case "POST /youtube/v3/liveBroadcasts/transition": return transition(q, part, user);
            case "POST /youtube/v3/liveStreams": return insertStream(part, body, user);
            case "GET /youtube/v3/liveStreams": return listStreams(q, part, user);
            case "DELETE /youtube/v3/liveStreams": return deleteStream(q, user);
            case "GET /youtube/v3/videos": return listVideos(q, part);
            case "PUT /youtube/v3/videos": return updateVideo(part, body, user);
            case "POST /youtube/v3/videos/rate": return rate(q, user);
            case "GET /youtube/v3/liveChat/messages": return listChat(q, part);
            case "POST /youtube/v3/liveChat/messages": return insertChat(part, body, user);
            default: throw new ApiError(404, GL, "notFound");
        }
    }

    // sign-in
    private Reply authorize(Map<String, String> q) {
        if (!CLIENT_ID.equals(q.get("client_id"))) return new Reply(401, "text/plain", "Error 401: invalid_client".getBytes(UTF_8));
        String uri = q.get("redirect_uri");
        if (!REDIRECT_URI.equals(uri)) return new Reply(400, "text/plain", "Error 400: redirect_uri_mismatch".getBytes(UTF_8));
        String state = q.get("state") == null ? "" : "&state=" + enc(q.get("state"));
        if (refuseSignIn) return redirect(uri + "?error=access_denied" + state);
        if (!"code".equals(q.get("response_type"))) return redirect(uri + "?error=unsupported_response_type" + state);
        String code = "4/" + id(40), scope = q.getOrDefault("scope", "");
        codes.put(code, new String[]{q.getOrDefault("login_hint", owner), q.get("code_challenge"), q.get("code_challenge_method"), scope});
        return redirect(uri + "?code=" + enc(code) + "&scope=" + enc(scope) + state);
    }

    private Reply token(Map<String, String> f) throws IOException {
        if (!CLIENT_ID.equals(f.get("client_id"))) return oauthError(401, "invalid_client", "The OAuth client was not found.");
        Map<String, Object> r = new LinkedHashMap<>();
        String g = f.get("grant_type"), user;
        if ("authorization_code".equals(g)) {
            String[] c = codes.remove(f.getOrDefault("code", ""));
            if (c == null) return oauthError(400, "invalid_grant", "Malformed auth code.");
            if (!REDIRECT_URI.equals(f.get("redirect_uri"))) return oauthError(400, "redirect_uri_mismatch", "Bad Request");
            if (c[1] != null && !c[1].equals(challenge(f.get("code_verifier"), c[2])))
                return oauthError(400, "invalid_grant", "Invalid code verifier.");
            user = c[0];
            String rt = "1//" + id(60);
            refresh.put(rt, user);
            r.put("refresh_token", rt);
            r.put("scope", c[3]);
        } else if ("refresh_token".equals(g)) {
            user = refresh.get(f.getOrDefault("refresh_token", ""));
            if (user == null) return oauthError(400, "invalid_grant", "Bad Request");
        } else return oauthError(400, "unsupported_grant_type", "Invalid grant_type: " + g);
        r.put("access_token", newAccess(user));
        r.put("expires_in", 3599);
        r.put("token_type", "Bearer");
        return json(200, r);
    }

    private Reply oauthError(int code, String error, String description) throws IOException {
        return json(code, Map.of("error", error, "error_description", description));
    }

    private String challenge(String verifier, String method) {
        if (verifier == null || !"S256".equals(method)) return verifier;
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(d);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private String newAccess(String user) {
        String t = "ya29." + id(60);
        access.put(t, user);
        expiry.put(t, System.currentTimeMillis() + 3599_000L);
        return t;
    }

    private String user(String auth) {
        String t = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        String u = access.get(t);
        if (u == null || expiry.get(t) < System.currentTimeMillis()) throw new ApiError(401, GL, "authError");
        return u;
    }

    // channels, categories
    private Reply channels(Map<String, String> q, String part, String user) throws IOException {
        List<Channel> items = new ArrayList<>();
        if ("true".equals(q.get("mine"))) {
            Channel c = new Channel().setKind("youtube#channel").setId(channelId(user)).setSnippet(new ChannelSnippet()
                    .setTitle(user).setThumbnails(new ThumbnailDetails()
                            .setDefault(avatarThumb(user, 88)).setMedium(avatarThumb(user, 240)).setHigh(avatarThumb(user, 800))));
            items.add(parts(c, part));
        }
        return json(200, new ChannelListResponse().setKind("youtube#channelListResponse").setItems(items)
                );
    }

    private Thumbnail avatarThumb(String user, long size) {
        return new Thumbnail().setUrl(avatarUrl(user, size)).setWidth(size).setHeight(size);
    }

    private String avatarUrl(String user, long size) { return base + "/img/avatar/" + enc(user) + ".png?s=" + size; }

    private Reply categories(Map<String, String> q, String part) throws IOException {
        if (q.get("id") == null && q.get("regionCode") == null)
            throw new ApiError(400, "youtube.parameter", "missingRequiredParameter");
        List<String> ids = q.get("id") == null ? null : Arrays.asList(q.get("id").split(","));
        List<VideoCategory> items = new ArrayList<>();
        for (String[] c : CATEGORIES)
            if (ids == null || ids.contains(c[0]))
                items.add(parts(new VideoCategory().setKind("youtube#videoCategory").setId(c[0]).setSnippet(new VideoCategorySnippet()
                        .setTitle(c[1]).setAssignable(!NOT_ASSIGNABLE.equals(c[0]))), part));
        return json(200, new VideoCategoryListResponse().setKind("youtube#videoCategoryListResponse").setItems(items));
    }

    // live broadcasts
    private void canStream(String domain) {
        if (notEnabled) throw new ApiError(403, domain, "liveStreamingNotEnabled");
        if (noPermission) throw new ApiError(403, domain, "insufficientLivePermissions");
    }

    private Reply insertBroadcast(String part, byte[] body, String user) throws IOException {
        canStream("youtube.liveBroadcast");
        if (inserted >= dailyLimit) throw new ApiError(403, "usageLimits", "dailyLimitExceeded");
        LiveBroadcast b = parse(body, LiveBroadcast.class);
        LiveBroadcastSnippet sn = b.getSnippet();
        if (sn == null || empty(sn.getTitle())) throw new ApiError(400, LB, "titleRequired");
        if (sn.getScheduledStartTime() == null) throw new ApiError(400, LB, "scheduledStartTimeRequired");
        inserted++;
        String id = id(11), privacy = b.getStatus() == null || b.getStatus().getPrivacyStatus() == null ? "private" : b.getStatus().getPrivacyStatus();
        DateTime now = new DateTime(System.currentTimeMillis());
        b.setId(id).setKind("youtube#liveBroadcast");
        sn.setChannelId(channelId(user)).setPublishedAt(now).setLiveChatId("Cg0KC" + id(30)).setIsDefaultBroadcast(false);
        b.setStatus(new LiveBroadcastStatus().setLifeCycleStatus("created").setRecordingStatus("notRecording").setPrivacyStatus(privacy));
        LiveBroadcastContentDetails cd = b.getContentDetails() == null ? new LiveBroadcastContentDetails() : b.getContentDetails();
        if (cd.getMonitorStream() == null) cd.setMonitorStream(new MonitorStreamInfo().setEnableMonitorStream(true).setBroadcastStreamDelayMs(0L));
        if (cd.getEnableAutoStart() == null) cd.setEnableAutoStart(false);
        b.setContentDetails(cd.setBoundStreamId(null));
        Bc c = new Bc();
        c.b = b;
        c.owner = user;
        c.v = new Video().setId(id).setKind("youtube#video").setStatus(new VideoStatus().setPrivacyStatus(privacy).setUploadStatus("uploaded"))
                .setSnippet(new VideoSnippet().setTitle(sn.getTitle()).setDescription(sn.getDescription()).setChannelId(sn.getChannelId())
                        .setChannelTitle(user).setPublishedAt(now).setCategoryId("22"));
        bcs.put(id, c);
        return json(200, parts(b, part));
    }

    private Bc bc(String id, String user) {
        Bc c = id == null ? null : bcs.get(id);
        if (c == null || !c.owner.equals(user)) throw new ApiError(404, LB, "liveBroadcastNotFound");
        return c;
    }

    private static String life(Bc c) { return c.b.getStatus().getLifeCycleStatus(); }

    private static boolean in(String v, String... set) { return Arrays.asList(set).contains(v); }

    private Reply listBroadcasts(Map<String, String> q, String part, String user) throws IOException {
        List<String> ids = q.get("id") == null ? null : Arrays.asList(q.get("id").split(","));
        String status = q.getOrDefault("broadcastStatus", "all"), type = q.getOrDefault("broadcastType", "event");
        long max = ids != null ? Long.MAX_VALUE : Long.parseLong(q.getOrDefault("maxResults", "5"));
        List<LiveBroadcast> items = new ArrayList<>();
        int total = 0;
        for (Bc c : bcs.values()) {
            String l = life(c);
            if (!c.owner.equals(user) || ids != null && !ids.contains(c.b.getId())) continue;
            if (ids == null && ("persistent".equals(type) || "upcoming".equals(status) && !in(l, "created", "ready", "testStarting", "testing")
                    || "active".equals(status) && !in(l, "liveStarting", "live") || "completed".equals(status) && !in(l, "complete", "revoked"))) continue;
            if (total++ < max) items.add(parts(c.b, part));
        }
        return json(200, new LiveBroadcastListResponse().setKind("youtube#liveBroadcastListResponse").setItems(items));
    }

    private Reply updateBroadcast(String part, byte[] body, String user) throws IOException {
        LiveBroadcast in = parse(body, LiveBroadcast.class);
        Bc c = bc(in.getId(), user);
        if (has(part, "status") && in.getStatus() != null && in.getStatus().getPrivacyStatus() != null) {
            c.b.getStatus().setPrivacyStatus(in.getStatus().getPrivacyStatus());
            c.v.getStatus().setPrivacyStatus(in.getStatus().getPrivacyStatus());
        }
        if (has(part, "snippet") && in.getSnippet() != null) {
            LiveBroadcastSnippet s = in.getSnippet();
            if (empty(s.getTitle())) throw new ApiError(400, LB, "titleRequired");
            c.b.getSnippet().setTitle(s.getTitle()).setDescription(s.getDescription()).setScheduledStartTime(s.getScheduledStartTime());
            c.v.getSnippet().setTitle(s.getTitle()).setDescription(s.getDescription());
        }
        return json(200, parts(c.b, part));
    }

    private Reply bind(Map<String, String> q, String part, String user) throws IOException {
        canStream("youtube.liveBroadcast");
        Bc c = bc(q.get("id"), user);
        if (in(life(c), "complete", "revoked")) throw new ApiError(403, LB, "liveBroadcastBindingNotAllowed");
        LiveBroadcastContentDetails cd = c.b.getContentDetails();
        String sid = q.get("streamId");
        if (sid == null) {
            cd.setBoundStreamId(null);
            if ("ready".equals(life(c))) c.b.getStatus().setLifeCycleStatus("created");
        } else {
            St s = st(sid, user);
            cd.setBoundStreamId(sid).setBoundStreamLastUpdateTimeMs(new DateTime(System.currentTimeMillis()));
            if ("created".equals(life(c))) c.b.getStatus().setLifeCycleStatus("ready");
            if (active(s)) autoStart(c);
        }
        return json(200, parts(c.b, part));
    }

    private Reply transition(Map<String, String> q, String part, String user) throws IOException {
        Bc c = bc(q.get("id"), user);
        String to = q.get("broadcastStatus"), l = life(c);
        St s = c.b.getContentDetails().getBoundStreamId() == null ? null : sts.get(c.b.getContentDetails().getBoundStreamId());
        boolean monitor = Boolean.TRUE.equals(c.b.getContentDetails().getMonitorStream().getEnableMonitorStream());
        if (!in(to, "testing", "live", "complete")) throw new ApiError(400, LB, "invalidValue");
        if (to.equals(l) || "live".equals(to) && "liveStarting".equals(l) || "testing".equals(to) && "testStarting".equals(l))
            throw new ApiError(403, LB, "redundantTransition");
        boolean ok = "testing".equals(to) ? "ready".equals(l) && monitor
                : "live".equals(to) ? "testing".equals(l) || "ready".equals(l) && !monitor
                : in(l, "testing", "liveStarting", "live");
        if (!ok) throw new ApiError(403, LB, "invalidTransition");
        if (!"complete".equals(to) && (s == null || !active(s)))
            throw new ApiError(403, LB, "errorStreamInactive");
        if ("testing".equals(to)) c.b.getStatus().setLifeCycleStatus("testing");
        else if ("live".equals(to)) goLive(c);
        else complete(c);
        return json(200, parts(c.b, part));
    }

    private void goLive(Bc c) {
        c.b.getStatus().setLifeCycleStatus("live").setRecordingStatus("recording");
        c.b.getSnippet().setActualStartTime(new DateTime(System.currentTimeMillis()));
    }

    private void complete(Bc c) {
        c.b.getStatus().setLifeCycleStatus("complete").setRecordingStatus("recorded");
        c.b.getSnippet().setActualEndTime(new DateTime(System.currentTimeMillis()));
    }

    private void autoStart(Bc c) {
        if (Boolean.TRUE.equals(c.b.getContentDetails().getEnableAutoStart()) && in(life(c), "ready", "testing")) goLive(c);
    }

    private List<Bc> boundTo(St s) {
        List<Bc> l = new ArrayList<>();
        for (Bc c : bcs.values()) if (s.s.getId().equals(c.b.getContentDetails().getBoundStreamId())) l.add(c);
        return l;
    }

    // live streams
    private Reply insertStream(String part, byte[] body, String user) throws IOException {
        canStream("youtube.liveStream");
        LiveStream s = parse(body, LiveStream.class);
        CdnSettings cdn = s.getCdn();
        if (s.getSnippet() == null || empty(s.getSnippet().getTitle())) throw new ApiError(400, LS, "titleRequired");
        if (cdn == null || empty(cdn.getIngestionType())) throw new ApiError(400, LS, "ingestionTypeRequired");
        if (empty(cdn.getFormat()) && (empty(cdn.getResolution()) || empty(cdn.getFrameRate())))
            throw new ApiError(400, LS, "resolutionRequired");
        String name;
        do name = String.join("-", key(), key(), key(), key()); while (byName(name) != null);
        cdn.setIngestionInfo(new IngestionInfo().setIngestionAddress(INGEST).setBackupIngestionAddress(INGEST_BACKUP).setStreamName(name));
        s.setId(channelId(user).substring(2) + System.currentTimeMillis() % 10_000_000_000L).setKind("youtube#liveStream");
        s.getSnippet().setChannelId(channelId(user)).setPublishedAt(new DateTime(System.currentTimeMillis()));
        s.setStatus(new LiveStreamStatus().setStreamStatus("ready").setHealthStatus(new LiveStreamHealthStatus().setStatus("noData")));
        if (s.getContentDetails() == null) s.setContentDetails(new LiveStreamContentDetails().setIsReusable(true));
        while (sts.containsKey(s.getId())) s.setId(s.getId() + rnd.nextInt(10));
        St st = new St();
        st.s = s;
        st.owner = user;
        sts.put(s.getId(), st);
        return json(200, parts(s, part));
    }

    private St st(String id, String user) {
        St s = id == null ? null : sts.get(id);
        if (s == null || !s.owner.equals(user)) throw new ApiError(404, LS, "liveStreamNotFound");
        return s;
    }

    private St byName(String name) {
        for (St s : sts.values()) if (s.s.getCdn().getIngestionInfo().getStreamName().equals(name)) return s;
        return null;
    }

    private static boolean active(St s) { return !s.publishers.isEmpty(); }

    private Reply listStreams(Map<String, String> q, String part, String user) throws IOException {
        List<String> ids = q.get("id") == null ? null : Arrays.asList(q.get("id").split(","));
        List<LiveStream> items = new ArrayList<>();
        for (St s : sts.values())
            if (s.owner.equals(user) && (ids == null ? "true".equals(q.get("mine")) : ids.contains(s.s.getId())))
                items.add(parts(health(s).s, part));
        return json(200, new LiveStreamListResponse().setKind("youtube#liveStreamListResponse").setItems(items));
    }

    private Reply deleteStream(Map<String, String> q, String user) {
        St s = st(q.get("id"), user);
        for (Bc c : boundTo(s)) {
            c.b.getContentDetails().setBoundStreamId(null);
            if ("ready".equals(life(c))) c.b.getStatus().setLifeCycleStatus("created");
        }
        sts.remove(s.s.getId());
        return new Reply(204, null, null);
    }

    // status and health from what reaches the ingest: the growing recording of the stream
    private St health(St s) {
        LiveStreamHealthStatus h = new LiveStreamHealthStatus().setStatus("noData")
                .setLastUpdateTimeSeconds(BigInteger.valueOf(System.currentTimeMillis() / 1000));
        File f = active(s) && ingest != null ? ingest.latestRecording(s.s.getCdn().getIngestionInfo().getStreamName()) : null;
        if (f != null && f.lastModified() >= s.since - 1000 && f.length() > 1024) {
            long now = System.currentTimeMillis(), kbps = f.length() * 8 / Math.max(1, f.lastModified() - s.since);
            if (now - f.lastModified() > 3000) h.setStatus("bad").setConfigurationIssues(list(new LiveStreamConfigurationIssue()
                    .setType("videoIngestionStarved").setSeverity("error").setReason("Video ingestion starved")
                    .setDescription("The stream is not receiving enough data to maintain a steady video.")));
            else if (kbps < lowKbps) h.setStatus("ok").setConfigurationIssues(list(new LiveStreamConfigurationIssue()
                    .setType("bitrateLow").setSeverity("warning").setReason("Video bitrate is low")
                    .setDescription("The stream's current bitrate (" + kbps + " Kbps) is lower than the recommended bitrate.")));
            else h.setStatus("good");
        }
        s.s.getStatus().setHealthStatus(h);
        return s;
    }

    private Reply ingestCall(String call, Map<String, String> f) {
        St s = byName(f.getOrDefault("name", ""));
        if (s == null) return new Reply(404, "text/plain", "unknown stream".getBytes(UTF_8));
        String who = f.get("app") + "/" + f.get("clientid");
        switch (call) {
            case "publish":
                if (!active(s)) s.since = System.currentTimeMillis();
                s.publishers.add(who);
                s.s.getStatus().setStreamStatus("active");
                for (Bc c : boundTo(s)) autoStart(c);
                break;
            case "publish_done":
                s.publishers.remove(who);
                if (active(s)) break;
                s.s.getStatus().setStreamStatus("inactive");
                for (Bc c : boundTo(s))
                    if (Boolean.TRUE.equals(c.b.getContentDetails().get("enableAutoStop")) && in(life(c), "live", "liveStarting")) complete(c);
                break;
            case "play":
                if (s.players.add(who)) for (Bc c : boundTo(s)) c.views++;
                break;
            case "play_done":
                s.players.remove(who);
                break;
            default:
                return new Reply(404, "text/plain", "unknown call".getBytes(UTF_8));
        }
        return new Reply(200, "text/plain", "ok".getBytes(UTF_8));
    }

    // videos
    private Video video(Bc c) {
        LiveBroadcastSnippet bs = c.b.getSnippet();
        String l = life(c);
        boolean live = in(l, "live", "liveStarting"), over = in(l, "complete", "revoked");
        c.v.getSnippet().setLiveBroadcastContent(live ? "live" : over ? "none" : "upcoming");
        c.v.setStatistics(new VideoStatistics().setViewCount(BigInteger.valueOf(c.views)).setLikeCount(BigInteger.valueOf(c.likers.size()))
                .setDislikeCount(BigInteger.ZERO).setFavoriteCount(BigInteger.ZERO).setCommentCount(BigInteger.ZERO));
        VideoLiveStreamingDetails d = new VideoLiveStreamingDetails().setScheduledStartTime(bs.getScheduledStartTime())
                .setActualStartTime(bs.getActualStartTime()).setActualEndTime(bs.getActualEndTime());
        St s = c.b.getContentDetails().getBoundStreamId() == null ? null : sts.get(c.b.getContentDetails().getBoundStreamId());
        if (live) d.setConcurrentViewers(BigInteger.valueOf(s == null ? 0 : s.players.size()));
        if (!over) d.setActiveLiveChatId(bs.getLiveChatId());
        return c.v.setLiveStreamingDetails(d);
    }

    private Bc videoOf(String id) {
        Bc c = id == null ? null : bcs.get(id);
        if (c == null) throw new ApiError(404, VI, "videoNotFound");
        return c;
    }

    private Reply listVideos(Map<String, String> q, String part) throws IOException {
        List<Video> items = new ArrayList<>();
        for (String id : q.getOrDefault("id", "").split(",")) if (bcs.containsKey(id)) items.add(parts(video(bcs.get(id)), part));
        return json(200, new VideoListResponse().setKind("youtube#videoListResponse").setItems(items));
    }

    private Reply updateVideo(String part, byte[] body, String user) throws IOException {
        Video in = parse(body, Video.class);
        Bc c = videoOf(in.getId());
        if (!c.owner.equals(user)) throw new ApiError(403, VI, "forbidden");
        if (has(part, "snippet")) {
            VideoSnippet s = in.getSnippet();
            if (s == null || empty(s.getTitle())) throw new ApiError(400, VI, "invalidTitle");
            if (s.getCategoryId() == null || NOT_ASSIGNABLE.equals(s.getCategoryId())
                    || Arrays.stream(CATEGORIES).noneMatch(k -> k[0].equals(s.getCategoryId())))
                throw new ApiError(400, VI, "invalidCategoryId");
            c.v.getSnippet().setTitle(s.getTitle()).setDescription(s.getDescription()).setTags(s.getTags()).setCategoryId(s.getCategoryId());
            c.b.getSnippet().setTitle(s.getTitle()).setDescription(s.getDescription());
        }
        if (has(part, "status") && in.getStatus() != null && in.getStatus().getPrivacyStatus() != null) {
            c.v.getStatus().setPrivacyStatus(in.getStatus().getPrivacyStatus());
            c.b.getStatus().setPrivacyStatus(in.getStatus().getPrivacyStatus());
        }
        return json(200, parts(video(c), part));
    }

    private Reply rate(Map<String, String> q, String user) {
        Bc c = videoOf(q.get("id"));
        String r = q.getOrDefault("rating", "");
        if (!in(r, "like", "dislike", "none")) throw new ApiError(400, VI, "invalidRating");
        if (r.equals("like")) c.likers.add(user); else c.likers.remove(user);
        return new Reply(204, null, null);
    }

    // thumbnails: resumable (initiation, then PUT of the bytes) or direct media upload
    private Reply thumbnail(Map<String, String> q, byte[] body, Headers h) throws IOException {
        String uid = q.get("upload_id");
        if (uid == null) {
            String user = user(h.getFirst("Authorization"));
            Bc c = videoOf(q.get("videoId"));
            if (!c.owner.equals(user)) throw new ApiError(403, TH, "forbidden");
            if (!"resumable".equals(q.get("uploadType"))) return setThumb(c, body, h.getFirst("Content-Type"));
            Up u = new Up();
            u.videoId = c.b.getId();
            u.type = h.getFirst("X-Upload-Content-Type");
            if (h.getFirst("X-Upload-Content-Length") != null) u.total = Long.parseLong(h.getFirst("X-Upload-Content-Length"));
            String id = id(32);
            uploads.put(id, u);
            Reply r = new Reply(200, null, null);
            r.h.put("Location", base + "/upload/youtube/v3/thumbnails/set?videoId=" + enc(u.videoId) + "&uploadType=resumable&upload_id=" + id);
            return r;
        }
        Up u = uploads.get(uid);
        if (u == null) throw new ApiError(404, GL, "notFound");
        String cr = h.getFirst("Content-Range");
        if (cr != null && cr.startsWith("bytes ")) {
            String[] range = cr.substring(6).split("/");
            if (!range[1].equals("*")) u.total = Long.parseLong(range[1]);
            if (!range[0].equals("*") && Long.parseLong(range[0].split("-")[0]) == u.data.size()) u.data.write(body);
        } else u.data.write(body);
        if (u.total < 0 || u.data.size() < u.total) {
            Reply r = new Reply(308, null, null);
            if (u.data.size() > 0) r.h.put("Range", "bytes=0-" + (u.data.size() - 1));
            return r;
        }
        uploads.remove(uid);
        return setThumb(videoOf(u.videoId), u.data.toByteArray(), u.type);
    }

    private Reply setThumb(Bc c, byte[] bytes, String type) throws IOException {
        BufferedImage img = bytes.length == 0 ? null : ImageIO.read(new ByteArrayInputStream(bytes));
        if (img == null) throw new ApiError(400, TH, "invalidImage");
        c.thumb = bytes;
        c.thumbType = type == null ? "image/jpeg" : type;
        ThumbnailDetails td = new ThumbnailDetails().setDefault(new Thumbnail().setUrl(base + "/img/thumb/" + c.b.getId() + "?v=" + ++c.thumbs)
                .setWidth((long) img.getWidth()).setHeight((long) img.getHeight()));
        c.v.getSnippet().setThumbnails(td);
        c.b.getSnippet().setThumbnails(td);
        return json(200, new ThumbnailSetResponse().setKind("youtube#thumbnailSetResponse").setItems(list(td)));
    }

    // live chat
    private Bc chat(String liveChatId) {
        for (Bc c : bcs.values()) if (c.b.getSnippet().getLiveChatId().equals(liveChatId)) {
            if (in(life(c), "complete", "revoked")) throw new ApiError(403, CH, "liveChatEnded");
            return c;
        }
        throw new ApiError(404, CH, "liveChatNotFound");
    }

    private Reply listChat(Map<String, String> q, String part) throws IOException {
        Bc c = chat(q.get("liveChatId"));
        int from = Integer.parseInt(q.getOrDefault("pageToken", "0")), n = num(q, "maxResults", 500);
        long size = num(q, "profileImageSize", 88);
        List<LiveChatMessage> items = new ArrayList<>();
        for (int i = from; i < c.chat.size() && items.size() < n; i++) {
            LiveChatMessage m = parts(c.chat.get(i), part);
            if (m.getAuthorDetails() != null) m.getAuthorDetails().setProfileImageUrl(avatarUrl(m.getAuthorDetails().getDisplayName(), size));
            items.add(m);
        }
        return json(200, new LiveChatMessageListResponse().setKind("youtube#liveChatMessageListResponse").setItems(items)
                .setNextPageToken(String.valueOf(from + items.size())).setPollingIntervalMillis(2000L));
    }

    private Reply insertChat(String part, byte[] body, String user) throws IOException {
        LiveChatMessageSnippet in = parse(body, LiveChatMessage.class).getSnippet();
        if (in == null || in.getLiveChatId() == null) throw new ApiError(400, CH, "liveChatIdRequired");
        Bc c = chat(in.getLiveChatId());
        if (!"textMessageEvent".equals(in.getType())) throw new ApiError(400, CH, "invalidValue");
        String text = in.getTextMessageDetails() == null ? null : in.getTextMessageDetails().getMessageText();
        if (empty(text)) throw new ApiError(400, CH, "messageTextRequired");
        String ch = channelId(user);
        LiveChatMessage m = new LiveChatMessage().setKind("youtube#liveChatMessage").setId("LCC." + id(40))
                .setSnippet(new LiveChatMessageSnippet().setType("textMessageEvent").setLiveChatId(in.getLiveChatId()).setAuthorChannelId(ch)
                        .setPublishedAt(new DateTime(System.currentTimeMillis())).setHasDisplayContent(true).setDisplayMessage(text)
                        .setTextMessageDetails(new LiveChatTextMessageDetails().setMessageText(text)))
                .setAuthorDetails(new LiveChatMessageAuthorDetails().setChannelId(ch).setDisplayName(user).setProfileImageUrl(avatarUrl(user, 88)).setIsChatOwner(user.equals(c.owner)));
        c.chat.add(m);
        return json(200, parts(m, part));
    }

    // helpers
    @SuppressWarnings("unchecked")
    static <T extends GenericJson> T parts(T o, String part) {
        T c = (T) o.clone();
        for (String k : c.getClassInfo().getNames()) if (!in(k, "id", "kind", "etag") && !has(part, k)) c.set(k, null);
        return c;
    }

    static boolean has(String part, String p) {
        for (String s : part.split(",")) if (s.trim().equals(p)) return true;
        return false;
    }

    static <T> T parse(byte[] body, Class<T> c) {
        try { return JSON.fromString(new String(body, UTF_8), c); }
        catch (Exception e) { throw new ApiError(400, GL, "parseError"); }
    }

    static Reply json(int code, Object o) throws IOException {
        return new Reply(code, "application/json; charset=UTF-8", JSON.toString(o).getBytes(UTF_8));
    }

    static Reply redirect(String to) { Reply r = new Reply(302, null, null); r.h.put("Location", to); return r; }

    @SafeVarargs
    static <T> List<T> list(T... x) { return new ArrayList<>(Arrays.asList(x)); }

    static boolean empty(String s) { return s == null || s.isEmpty(); }

    static String enc(String s) { return URLEncoder.encode(s, UTF_8); }

    static String dec(String s) { return URLDecoder.decode(s, UTF_8); }

    static int num(Map<String, String> q, String k, int d) { return q.get(k) == null ? d : Integer.parseInt(q.get(k)); }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null) for (String kv : s.split("&")) if (!kv.isEmpty()) {
            int i = kv.indexOf('=');
            m.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
        return m;
    }

    private String id(int n) {
        String a = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(a.charAt(rnd.nextInt(a.length())));
        return b.toString();
    }

    private String key() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 4; i++) b.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(rnd.nextInt(36)));
        return b.toString();
    }

    static String channelId(String user) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(user.getBytes(UTF_8));
            return "UC" + Base64.getUrlEncoder().encodeToString(d).substring(0, 22);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static byte[] avatar(String name, int size) throws IOException {
        int s = Math.max(16, Math.min(800, size));
        BufferedImage img = new BufferedImage(s, s, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.55f, 0.8f));
        g.fillRect(0, 0, s, s);
        g.setColor(new Color(250, 250, 250));
        g.fillOval(s * 3 / 10, s / 6, s * 2 / 5, s * 2 / 5);
        g.fillOval(s / 6, s * 3 / 5, s * 2 / 3, s * 2 / 3);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
