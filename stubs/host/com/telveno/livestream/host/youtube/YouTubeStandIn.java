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
    public static final String CLIENT_ID = "livestream-android", REDIRECT_URI = "com.telveno.livestream:/oauth2redirect";
    public static final String INGEST = "rtmp://127.0.0.1:" + Ingest.PORT + "/live2", INGEST_BACKUP = INGEST + "b";
    static final JsonFactory JSON = GsonFactory.getDefaultInstance();
    static final String[][] CATEGORIES = {{"1", "Film & Animation"}, {"10", "Music"}, {"17", "Sports"}, {"18", "Short Movies"},
            {"20", "Gaming"}, {"22", "People & Blogs"}, {"24", "Entertainment"}, {"27", "Education"}};
    static final String NOT_ASSIGNABLE = "18", LB = "youtube.liveBroadcast", LS = "youtube.liveStream", VI = "youtube.video",
            CH = "youtube.liveChat", GL = "global";

    final int port;
    final String base;
    Ingest ingest;
    private HttpServer server;
    private ExecutorService pool;
    private final SecureRandom rnd = new SecureRandom();
    private String owner = "Telveno Tester";
    private boolean refuseSignIn, notEnabled, noPermission;
    /**
     * The broadcast limit counts every insert since this object was made and never resets, unlike
     * YouTube's daily limit.
     */
    private int dailyLimit = Integer.MAX_VALUE, inserted;
    private final Map<String, String[]> codes = new HashMap<>();
    private final Map<String, String> refresh = new HashMap<>(), access = new HashMap<>();
    private final Map<String, Long> expiry = new HashMap<>();
    private final Map<String, Bc> bcs = new LinkedHashMap<>();
    private final Map<String, St> sts = new LinkedHashMap<>();
    private final Map<String, Up> uploads = new HashMap<>();
    private final Set<String> lostIngest = new HashSet<>(), failing = new HashSet<>();
    private String ingestUrl = INGEST, ingestBackupUrl = INGEST_BACKUP;

    static class Bc { LiveBroadcast b; Video v; String owner, thumbType; byte[] thumb; long views; int thumbs;
        final List<LiveChatMessage> chat = new ArrayList<>(); final Set<String> likers = new HashSet<>(); }
    static class St { LiveStream s; String owner; long since; final Set<String> publishers = new HashSet<>(), players = new HashSet<>(); }
    static class Up { String videoId, type; long total = -1; final ByteArrayOutputStream data = new ByteArrayOutputStream(); }
    static class Reply { final int code; final String type; final byte[] body; final Map<String, String> h = new HashMap<>();
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; } }
    static class ApiError extends RuntimeException { final int code; final String domain;
        ApiError(int code, String domain, String reason) { super(reason); this.code = code; this.domain = domain; } }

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
    /** The ingest addresses handed out with new streams (say, a link to the ingest that the test controls). */
    public synchronized void setIngestAddresses(String primary, String backup) { ingestUrl = primary; ingestBackupUrl = backup; }
    /** What the ingest takes on these applications (live2, live2b) never reaches YouTube: the stream stays inactive. */
    public synchronized void setIngestLost(String... apps) { lostIngest.clear(); lostIngest.addAll(Arrays.asList(apps)); }

    // state for tests
    /** The next call of this kind (e.g. "POST liveBroadcasts/bind") fails, as YouTube's backend does at times. */
    public synchronized void failOnce(String call) { failing.add(call); }
    public synchronized int streamCount() { return sts.size(); }
    public synchronized String accessToken(String user) { return newAccess(user); }
    public synchronized boolean knowsRefreshToken(String token) { return refresh.containsKey(token); }
    public synchronized List<LiveBroadcast> broadcasts() {
        List<LiveBroadcast> l = new ArrayList<>(); for (Bc c : bcs.values()) l.add(c.b.clone()); return l; }
    public synchronized LiveBroadcast broadcast(String id) { Bc c = bcs.get(id); return c == null ? null : c.b.clone(); }
    public synchronized Video video(String id) { Bc c = bcs.get(id); return c == null ? null : video(c).clone(); }
    public synchronized byte[] thumbnail(String videoId) { Bc c = bcs.get(videoId); return c == null ? null : c.thumb; }
    public synchronized LiveStream stream(String id) { St s = sts.get(id); return s == null ? null : health(s).clone(); }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding")))
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            synchronized (this) { r = route(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), q, body, ex.getRequestHeaders()); }
        } catch (ApiError e) {
            Map<String, Object> one = Map.of("domain", e.domain, "reason", e.getMessage(), "message", e.getMessage());
            r = json(e.code, Map.of("error", Map.of("code", e.code, "message", e.getMessage(), "errors", List.of(one))));
        } catch (Exception e) {
            r = text(500, String.valueOf(e));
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
            return c == null || c.thumb == null ? text(404, "not found") : new Reply(200, c.thumbType, c.thumb);
        }
        if (p.equals("/upload/youtube/v3/thumbnails/set")) return thumbnail(q, body, h);
        String user = user(h.getFirst("Authorization")), part = q.getOrDefault("part", "");
        String call = m + " " + p.replace("/youtube/v3/", "");
        if (failing.remove(call)) throw new ApiError(503, GL, "backendError");
        switch (call) {
            case "GET channels": return channels(q, part, user);
            case "GET videoCategories": return categories(part);
            case "POST liveBroadcasts": return insertBroadcast(part, body, user);
            case "GET liveBroadcasts": return listBroadcasts(q, part, user);
            case "PUT liveBroadcasts": return updateBroadcast(part, body, user);
            case "DELETE liveBroadcasts": bcs.remove(bc(q.get("id"), user).b.getId()); return new Reply(204, null, null);
            case "POST liveBroadcasts/bind": return bind(q, part, user);
            case "POST liveBroadcasts/transition": return transition(q, part, user);
            case "POST liveStreams": return insertStream(part, body, user);
            case "GET liveStreams": return listStreams(q, part, user);
            case "DELETE liveStreams": return deleteStream(q, user);
            case "GET videos": return listVideos(q, part);
            case "PUT videos": return updateVideo(part, body, user);
            case "POST videos/rate": return rate(q, user);
            case "GET liveChat/messages": return listChat(q, part);
            case "POST liveChat/messages": return insertChat(part, body, user);
            default: throw new ApiError(404, GL, "notFound");
        }
    }

    // sign-in
    private Reply authorize(Map<String, String> q) {
        if (!CLIENT_ID.equals(q.get("client_id"))) return text(401, "Error 401: invalid_client");
        String uri = q.get("redirect_uri"), state = q.get("state") == null ? "" : "&state=" + enc(q.get("state"));
        if (!REDIRECT_URI.equals(uri)) return text(400, "Error 400: redirect_uri_mismatch");
        if (refuseSignIn) return redirect(uri + "?error=access_denied" + state);
        if (!"code".equals(q.get("response_type"))) return redirect(uri + "?error=unsupported_response_type" + state);
        // No sign-in or consent page is shown. The code is issued at once for the login_hint
        // account, or for the configured channel title, and the requested scope is granted exactly
        // as asked.
        String code = "4/" + id(40), scope = q.getOrDefault("scope", "");
        codes.put(code, new String[]{q.getOrDefault("login_hint", owner), q.get("code_challenge"), q.get("code_challenge_method"), scope});
        return redirect(uri + "?code=" + enc(code) + "&scope=" + enc(scope) + state);
    }

    private Reply token(Map<String, String> f) throws IOException {
        if (!CLIENT_ID.equals(f.get("client_id"))) return oauthError(401, "invalid_client", "The OAuth client was not found.");
        Map<String, Object> r = new HashMap<>();
        String g = f.get("grant_type"), user;
        if ("authorization_code".equals(g)) {
            String[] c = codes.remove(f.getOrDefault("code", ""));
            if (c == null) return oauthError(400, "invalid_grant", "Malformed auth code.");
            if (!REDIRECT_URI.equals(f.get("redirect_uri"))) return oauthError(400, "redirect_uri_mismatch", "Bad Request");
            if (c[1] != null && !c[1].equals(challenge(f.get("code_verifier"), c[2]))) return oauthError(400, "invalid_grant", "Invalid code verifier.");
            String rt = "1//" + id(60);
            refresh.put(rt, user = c[0]);
            r.put("refresh_token", rt);
            r.put("scope", c[3]);
        } else if ("refresh_token".equals(g)) {
            if ((user = refresh.get(f.getOrDefault("refresh_token", ""))) == null) return oauthError(400, "invalid_grant", "Bad Request");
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
        return verifier == null || !"S256".equals(method) ? verifier : Base64.getUrlEncoder().withoutPadding().encodeToString(sha256(verifier));
    }

    private String newAccess(String user) {
        String t = "ya29." + id(60);
        access.put(t, user);
        expiry.put(t, System.currentTimeMillis() + 3599_000L);
        return t;
    }

    private String user(String auth) {
        String t = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "", u = access.get(t);
        if (u == null || expiry.get(t) < System.currentTimeMillis()) throw new ApiError(401, GL, "authError");
        return u;
    }

    // channels, categories
    private Reply channels(Map<String, String> q, String part, String user) throws IOException {
        List<Channel> items = new ArrayList<>();
        // Only mine=true is answered. An id or forUsername filter, which YouTube serves, gives an
        // empty list here.
        if ("true".equals(q.get("mine")))
            items.add(parts(new Channel().setKind("youtube#channel").setId(channelId(user)).setSnippet(new ChannelSnippet().setTitle(user)
                    .setThumbnails(new ThumbnailDetails().setDefault(avatarThumb(user, 88)).setMedium(avatarThumb(user, 240))
                            .setHigh(avatarThumb(user, 800)))), part));
        return json(200, new ChannelListResponse().setKind("youtube#channelListResponse").setItems(items));
    }

    private Thumbnail avatarThumb(String user, long size) { return new Thumbnail().setUrl(avatarUrl(user, size)).setWidth(size).setHeight(size); }

    private String avatarUrl(String user, long size) { return base + "/img/avatar/" + enc(user) + ".png?s=" + size; }

    private Reply categories(String part) throws IOException {
        List<VideoCategory> items = new ArrayList<>();
        // The same eight categories come back whatever regionCode or id is asked for, while
        // YouTube's list depends on those filters.
        for (String[] c : CATEGORIES)
            items.add(parts(new VideoCategory().setKind("youtube#videoCategory").setId(c[0])
                    .setSnippet(new VideoCategorySnippet().setTitle(c[1]).setAssignable(!NOT_ASSIGNABLE.equals(c[0]))), part));
        return json(200, new VideoCategoryListResponse().setKind("youtube#videoCategoryListResponse").setItems(items));
    }

    // live broadcasts
    private void canStream(String domain) {
        if (notEnabled) throw new ApiError(403, domain, "liveStreamingNotEnabled");
        if (noPermission) throw new ApiError(403, domain, "insufficientLivePermissions");
    }

    private Reply insertBroadcast(String part, byte[] body, String user) throws IOException {
        canStream(LB);
        if (inserted >= dailyLimit) throw new ApiError(403, "usageLimits", "dailyLimitExceeded");
        LiveBroadcast b = parse(body, LiveBroadcast.class);
        LiveBroadcastSnippet sn = b.getSnippet();
        if (sn == null || empty(sn.getTitle())) throw new ApiError(400, LB, "titleRequired");
        if (sn.getScheduledStartTime() == null) throw new ApiError(400, LB, "scheduledStartTimeRequired");
        inserted++;
        // A missing privacy status becomes private here, while YouTube's insert requires
        // status.privacyStatus.
        String id = id(11), privacy = b.getStatus() == null || b.getStatus().getPrivacyStatus() == null ? "private" : b.getStatus().getPrivacyStatus();
        DateTime now = new DateTime(System.currentTimeMillis());
        sn.setChannelId(channelId(user)).setPublishedAt(now).setLiveChatId("Cg0KC" + id(30)).setIsDefaultBroadcast(false);
        LiveBroadcastContentDetails cd = b.getContentDetails() == null ? new LiveBroadcastContentDetails() : b.getContentDetails();
        if (cd.getMonitorStream() == null) cd.setMonitorStream(new MonitorStreamInfo().setEnableMonitorStream(true).setBroadcastStreamDelayMs(0L));
        if (cd.getEnableAutoStart() == null) cd.setEnableAutoStart(false);
        Bc c = new Bc();
        c.b = b.setId(id).setKind("youtube#liveBroadcast").setContentDetails(cd.setBoundStreamId(null))
                .setStatus(new LiveBroadcastStatus().setLifeCycleStatus("created").setRecordingStatus("notRecording").setPrivacyStatus(privacy));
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
        // No nextPageToken is ever given, so broadcasts beyond maxResults (default 5, as on
        // YouTube) are simply left out.
        int max = ids != null ? Integer.MAX_VALUE : num(q, "maxResults", 5);
        List<LiveBroadcast> items = new ArrayList<>();
        for (Bc c : bcs.values()) {
            String l = life(c);
            if (!c.owner.equals(user) || ids != null && !ids.contains(c.b.getId()) || items.size() >= max) continue;
            if (ids == null && ("persistent".equals(type) || "upcoming".equals(status) && !in(l, "created", "ready", "testStarting", "testing")
                    || "active".equals(status) && !in(l, "liveStarting", "live") || "completed".equals(status) && !in(l, "complete", "revoked"))) continue;
            items.add(parts(c.b, part));
        }
        return json(200, new LiveBroadcastListResponse().setKind("youtube#liveBroadcastListResponse").setItems(items));
    }

    private Reply updateBroadcast(String part, byte[] body, String user) throws IOException {
        LiveBroadcast in = parse(body, LiveBroadcast.class);
        Bc c = bc(in.getId(), user);
        // Only status.privacyStatus is taken from the body. Changes to snippet and contentDetails,
        // which YouTube's update applies, are ignored.
        if (has(part, "status") && in.getStatus() != null && in.getStatus().getPrivacyStatus() != null) {
            c.b.getStatus().setPrivacyStatus(in.getStatus().getPrivacyStatus());
            c.v.getStatus().setPrivacyStatus(in.getStatus().getPrivacyStatus());
        }
        return json(200, parts(c.b, part));
    }

    private Reply bind(Map<String, String> q, String part, String user) throws IOException {
        canStream(LB);
        Bc c = bc(q.get("id"), user);
        if (in(life(c), "complete", "revoked")) throw new ApiError(403, LB, "liveBroadcastBindingNotAllowed");
        String sid = q.get("streamId");
        St s = sid == null ? null : st(sid, user);
        c.b.getContentDetails().setBoundStreamId(sid).setBoundStreamLastUpdateTimeMs(new DateTime(System.currentTimeMillis()));
        if (in(life(c), "created", "ready")) c.b.getStatus().setLifeCycleStatus(s == null ? "created" : "ready");
        if (s != null && active(s)) autoStart(c);
        return json(200, parts(c.b, part));
    }

    private Reply transition(Map<String, String> q, String part, String user) throws IOException {
        Bc c = bc(q.get("id"), user);
        String to = q.getOrDefault("broadcastStatus", ""), l = life(c);
        boolean monitor = Boolean.TRUE.equals(c.b.getContentDetails().getMonitorStream().getEnableMonitorStream());
        if (!in(to, "testing", "live", "complete")) throw new ApiError(400, LB, "invalidValue");
        if (to.equals(l) || (to + l).equals("liveliveStarting")) throw new ApiError(403, LB, "redundantTransition");
        if (!(to.equals("testing") ? l.equals("ready") && monitor : to.equals("live") ? l.equals("testing") || l.equals("ready") && !monitor
                : in(l, "testing", "liveStarting", "live"))) throw new ApiError(403, LB, "invalidTransition");
        if (!to.equals("complete") && (bound(c) == null || !active(bound(c)))) throw new ApiError(403, LB, "errorStreamInactive");
        // The lifecycle moves straight to testing or live. It skips the testStarting and
        // liveStarting steps that YouTube passes through.
        if (to.equals("live")) goLive(c);
        else if (to.equals("complete")) complete(c);
        else c.b.getStatus().setLifeCycleStatus(to);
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

    private St bound(Bc c) { String id = c.b.getContentDetails().getBoundStreamId(); return id == null ? null : sts.get(id); }

    private List<Bc> boundTo(St s) {
        List<Bc> l = new ArrayList<>();
        for (Bc c : bcs.values()) if (bound(c) == s) l.add(c);
        return l;
    }

    // live streams
    private Reply insertStream(String part, byte[] body, String user) throws IOException {
        canStream(LS);
        LiveStream s = parse(body, LiveStream.class);
        CdnSettings cdn = s.getCdn();
        if (s.getSnippet() == null || empty(s.getSnippet().getTitle())) throw new ApiError(400, LS, "titleRequired");
        if (cdn == null || empty(cdn.getIngestionType())) throw new ApiError(400, LS, "ingestionTypeRequired");
        if (empty(cdn.getFormat()) && (empty(cdn.getResolution()) || empty(cdn.getFrameRate()))) throw new ApiError(400, LS, "resolutionRequired");
        String name, id;
        do name = key() + "-" + key() + "-" + key() + "-" + key(); while (byName(name) != null);
        do id = channelId(user).substring(2) + (1_000_000_000L + rnd.nextInt(1_000_000_000)); while (sts.containsKey(id));
        cdn.setIngestionInfo(new IngestionInfo().setIngestionAddress(ingestUrl).setBackupIngestionAddress(ingestBackupUrl).setStreamName(name));
        s.getSnippet().setChannelId(channelId(user)).setPublishedAt(new DateTime(System.currentTimeMillis()));
        if (s.getContentDetails() == null) s.setContentDetails(new LiveStreamContentDetails().setIsReusable(true));
        St st = new St();
        st.s = s.setId(id).setKind("youtube#liveStream")
                .setStatus(new LiveStreamStatus().setStreamStatus("ready").setHealthStatus(new LiveStreamHealthStatus().setStatus("noData")));
        st.owner = user;
        sts.put(id, st);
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
            if (s.owner.equals(user) && (ids == null ? "true".equals(q.get("mine")) : ids.contains(s.s.getId()))) items.add(parts(health(s), part));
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

    // health from what reaches the ingest: the recording of the current publish grows; its data makes the stream active
    private LiveStream health(St s) {
        // Health is judged only from the local recording file. It is good while the file has grown
        // within the last 3 seconds past 1 KB, bad with videoIngestionStarved after that, and
        // otherwise noData. YouTube's ok and revoked values never appear.
        LiveStreamHealthStatus h = new LiveStreamHealthStatus().setStatus("noData").setLastUpdateTimeSeconds(BigInteger.valueOf(System.currentTimeMillis() / 1000));
        File f = active(s) && ingest != null ? ingest.latestRecording(s.s.getCdn().getIngestionInfo().getStreamName()) : null;
        if (f != null && f.lastModified() >= s.since - 1000 && f.length() > 1024) {
            if (!"active".equals(s.s.getStatus().getStreamStatus())) {
                s.s.getStatus().setStreamStatus("active");
                for (Bc c : boundTo(s)) autoStart(c);
            }
            if (System.currentTimeMillis() - f.lastModified() > 3000) h.setStatus("bad").setConfigurationIssues(list(new LiveStreamConfigurationIssue()
                    .setType("videoIngestionStarved").setSeverity("error").setDescription("Not receiving enough video data.")));
            else h.setStatus("good");
        }
        s.s.getStatus().setHealthStatus(h);
        return s.s;
    }

    private Reply ingestCall(String call, Map<String, String> f) {
        St s = byName(f.getOrDefault("name", ""));
        if (s == null) return text(404, "unknown stream");
        String who = f.get("app") + "/" + f.get("clientid");
        if (call.startsWith("publish") && lostIngest.contains(f.get("app"))) return text(200, "ok");
        if (call.equals("publish")) {
            if (!active(s)) s.since = System.currentTimeMillis();
            s.publishers.add(who);
        } else if (call.equals("publish_done") && s.publishers.remove(who) && !active(s)) {
            s.s.getStatus().setStreamStatus("inactive");
            for (Bc c : boundTo(s))
                if (Boolean.TRUE.equals(c.b.getContentDetails().get("enableAutoStop")) && in(life(c), "live", "liveStarting")) complete(c);
        } else if (call.equals("play") && s.players.add(who)) {
            // Views count each distinct RTMP player client on the ingest, not watch-page viewers
            // as on YouTube. The concurrent viewers in video() come from the same players.
            for (Bc c : boundTo(s)) c.views++;
        } else if (call.equals("play_done")) s.players.remove(who);
        return text(200, "ok");
    }

    // videos
    private Video video(Bc c) {
        LiveBroadcastSnippet bs = c.b.getSnippet();
        boolean live = in(life(c), "live", "liveStarting"), over = in(life(c), "complete", "revoked");
        c.v.getSnippet().setLiveBroadcastContent(live ? "live" : over ? "none" : "upcoming");
        c.v.setStatistics(new VideoStatistics().setViewCount(BigInteger.valueOf(c.views)).setLikeCount(BigInteger.valueOf(c.likers.size()))
                .setDislikeCount(BigInteger.ZERO).setFavoriteCount(BigInteger.ZERO).setCommentCount(BigInteger.ZERO));
        VideoLiveStreamingDetails d = new VideoLiveStreamingDetails().setScheduledStartTime(bs.getScheduledStartTime())
                .setActualStartTime(bs.getActualStartTime()).setActualEndTime(bs.getActualEndTime());
        if (live) d.setConcurrentViewers(BigInteger.valueOf(bound(c) == null ? 0 : bound(c).players.size()));
        if (!over) d.setActiveLiveChatId(bs.getLiveChatId());
        return c.v.setLiveStreamingDetails(d);
    }

    private Bc videoOf(String id, String user) {
        Bc c = id == null ? null : bcs.get(id);
        if (c == null) throw new ApiError(404, VI, "videoNotFound");
        if (user != null && !c.owner.equals(user)) throw new ApiError(403, VI, "forbidden");
        return c;
    }

    private Reply listVideos(Map<String, String> q, String part) throws IOException {
        List<Video> items = new ArrayList<>();
        for (String id : q.getOrDefault("id", "").split(",")) if (bcs.containsKey(id)) items.add(parts(video(bcs.get(id)), part));
        return json(200, new VideoListResponse().setKind("youtube#videoListResponse").setItems(items));
    }

    private Reply updateVideo(String part, byte[] body, String user) throws IOException {
        Video in = parse(body, Video.class);
        Bc c = videoOf(in.getId(), user);
        VideoSnippet s = in.getSnippet();
        // Only the snippet part is applied. Status and any other parts in the body are ignored,
        // while YouTube's update writes each part that is named.
        if (has(part, "snippet")) {
            if (s == null || empty(s.getTitle())) throw new ApiError(400, VI, "invalidTitle");
            if (NOT_ASSIGNABLE.equals(s.getCategoryId()) || Arrays.stream(CATEGORIES).noneMatch(k -> k[0].equals(s.getCategoryId())))
                throw new ApiError(400, VI, "invalidCategoryId");
            c.v.getSnippet().setTitle(s.getTitle()).setDescription(s.getDescription()).setTags(s.getTags()).setCategoryId(s.getCategoryId());
            c.b.getSnippet().setTitle(s.getTitle()).setDescription(s.getDescription());
        }
        return json(200, parts(video(c), part));
    }

    private Reply rate(Map<String, String> q, String user) {
        Bc c = videoOf(q.get("id"), null);
        String r = q.getOrDefault("rating", "");
        if (!in(r, "like", "dislike", "none")) throw new ApiError(400, VI, "invalidRating");
        // A dislike is stored only as the absence of a like, so it is not told apart from "none".
        // Dislike counts in video() stay zero.
        if (r.equals("like")) c.likers.add(user); else c.likers.remove(user);
        return new Reply(204, null, null);
    }

    // thumbnails: resumable (initiation, then PUT of the bytes) or direct media upload
    private Reply thumbnail(Map<String, String> q, byte[] body, Headers h) throws IOException {
        String uid = q.get("upload_id");
        if (uid == null) {
            Bc c = videoOf(q.get("videoId"), user(h.getFirst("Authorization")));
            if (!"resumable".equals(q.get("uploadType"))) return setThumb(c, body, h.getFirst("Content-Type"));
            Up u = new Up();
            u.videoId = c.b.getId();
            u.type = h.getFirst("X-Upload-Content-Type");
            if (h.getFirst("X-Upload-Content-Length") != null) u.total = Long.parseLong(h.getFirst("X-Upload-Content-Length"));
            uploads.put(uid = id(32), u);
            return redirect(200, base + "/upload/youtube/v3/thumbnails/set?videoId=" + enc(u.videoId) + "&uploadType=resumable&upload_id=" + uid);
        }
        Up u = uploads.get(uid);
        if (u == null) throw new ApiError(404, GL, "notFound");
        String[] range = h.getFirst("Content-Range") == null ? new String[]{"0-", "*"} : h.getFirst("Content-Range").substring(6).split("/");
        if (!range[1].equals("*")) u.total = Long.parseLong(range[1]);
        if (!range[0].equals("*") && Long.parseLong(range[0].split("-")[0]) == u.data.size()) u.data.write(body);
        if (u.total < 0 || u.data.size() < u.total) {
            Reply r = new Reply(308, null, null);
            if (u.data.size() > 0) r.h.put("Range", "bytes=0-" + (u.data.size() - 1));
            return r;
        }
        uploads.remove(uid);
        return setThumb(videoOf(u.videoId, null), u.data.toByteArray(), u.type);
    }

    private Reply setThumb(Bc c, byte[] bytes, String type) throws IOException {
        // Any image ImageIO can read is accepted with no size check, though YouTube caps
        // thumbnails at 2 MB. Only a default size is listed, carrying the upload's own dimensions,
        // where YouTube lists several sizes.
        BufferedImage img = bytes.length == 0 ? null : ImageIO.read(new ByteArrayInputStream(bytes));
        if (img == null) throw new ApiError(400, "youtube.thumbnail", "invalidImage");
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
        for (Bc c : bcs.values())
            if (c.b.getSnippet().getLiveChatId().equals(liveChatId)) {
                if (in(life(c), "complete", "revoked")) throw new ApiError(403, CH, "liveChatEnded");
                return c;
            }
        throw new ApiError(404, CH, "liveChatNotFound");
    }

    private Reply listChat(Map<String, String> q, String part) throws IOException {
        Bc c = chat(q.get("liveChatId"));
        int from = num(q, "pageToken", 0), n = num(q, "maxResults", 500), size = num(q, "profileImageSize", 88);
        List<LiveChatMessage> items = new ArrayList<>();
        for (int i = from; i < c.chat.size() && items.size() < n; i++) {
            LiveChatMessage m = parts(c.chat.get(i), part);
            if (m.getAuthorDetails() != null) m.getAuthorDetails().setProfileImageUrl(avatarUrl(m.getAuthorDetails().getDisplayName(), size));
            items.add(m);
        }
        // The page token is just the index of the next message, and the polling interval is fixed
        // at 2000 ms rather than set by the server on each reply.
        return json(200, new LiveChatMessageListResponse().setKind("youtube#liveChatMessageListResponse").setItems(items)
                .setNextPageToken(String.valueOf(from + items.size())).setPollingIntervalMillis(2000L));
    }

    private Reply insertChat(String part, byte[] body, String user) throws IOException {
        LiveChatMessageSnippet in = parse(body, LiveChatMessage.class).getSnippet();
        if (in == null || in.getLiveChatId() == null) throw new ApiError(400, CH, "liveChatIdRequired");
        Bc c = chat(in.getLiveChatId());
        String text = in.getTextMessageDetails() == null ? null : in.getTextMessageDetails().getMessageText(), ch = channelId(user);
        if (!"textMessageEvent".equals(in.getType())) throw new ApiError(400, CH, "invalidValue");
        if (empty(text)) throw new ApiError(400, CH, "messageTextRequired");
        LiveChatMessage m = new LiveChatMessage().setKind("youtube#liveChatMessage").setId("LCC." + id(40))
                .setSnippet(new LiveChatMessageSnippet().setType("textMessageEvent").setLiveChatId(in.getLiveChatId()).setAuthorChannelId(ch)
                        .setPublishedAt(new DateTime(System.currentTimeMillis())).setHasDisplayContent(true).setDisplayMessage(text)
                        .setTextMessageDetails(new LiveChatTextMessageDetails().setMessageText(text)))
                .setAuthorDetails(new LiveChatMessageAuthorDetails().setChannelId(ch).setDisplayName(user)
                        .setProfileImageUrl(avatarUrl(user, 88)).setIsChatOwner(user.equals(c.owner)));
        c.chat.add(m);
        return json(200, parts(m, part));
    }

    // helpers
    @SuppressWarnings("unchecked")
    static <T extends GenericJson> T parts(T o, String part) {
        T c = (T) o.clone();
        // Without a part parameter, only id, kind and etag are kept, where YouTube rejects the
        // request for the missing part. Unknown part names are ignored rather than refused.
        for (String k : c.getClassInfo().getNames()) if (!in(k, "id", "kind", "etag") && !has(part, k)) c.set(k, null);
        return c;
    }

    static boolean has(String part, String p) { return Arrays.asList(part.replace(" ", "").split(",")).contains(p); }

    static <T> T parse(byte[] body, Class<T> c) {
        try { return JSON.fromString(new String(body, UTF_8), c); } catch (Exception e) { throw new ApiError(400, GL, "parseError"); }
    }

    static Reply json(int code, Object o) throws IOException { return new Reply(code, "application/json; charset=UTF-8", JSON.toString(o).getBytes(UTF_8)); }

    static Reply text(int code, String s) { return new Reply(code, "text/plain", s.getBytes(UTF_8)); }

    static Reply redirect(String to) { return redirect(302, to); }

    static Reply redirect(int code, String to) { Reply r = new Reply(code, null, null); r.h.put("Location", to); return r; }

    @SafeVarargs
    static <T> List<T> list(T... x) { return new ArrayList<>(Arrays.asList(x)); }

    static boolean empty(String s) { return s == null || s.isEmpty(); }

    static String enc(String s) { return URLEncoder.encode(s, UTF_8); }

    static String dec(String s) { return URLDecoder.decode(s, UTF_8); }

    static int num(Map<String, String> q, String k, int d) { return q.get(k) == null ? d : Integer.parseInt(q.get(k)); }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null) for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) m.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
        return m;
    }

    private String id(int n) { return rand(n, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-"); }

    private String key() { return rand(4, "abcdefghijklmnopqrstuvwxyz0123456789"); }

    private String rand(int n, String a) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(a.charAt(rnd.nextInt(a.length())));
        return b.toString();
    }

    static byte[] sha256(String s) {
        try { return MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF_8)); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String channelId(String user) { return "UC" + Base64.getUrlEncoder().encodeToString(sha256(user)).substring(0, 22); }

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
