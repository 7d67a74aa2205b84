/*
 * Stand-in for the Twitch API servers (kraken API v3, api.twitch.tv's channel access tokens and the
 * usher's HLS playlists), which can't be reached from here. A small working HTTP server on
 * 127.0.0.1 that computes every answer from twitch-data.json beside it and from its own state (the
 * follows that PUT and DELETE change). Image urls point at the stand-in itself, which answers them
 * 404. Started by the tests and by the README's start command; the app reaches it through the
 * vortex.* system properties that ServiceFactory reads.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TwitchApiStandIn {

    public static final File DATA = new File("stubs/servers/standin/twitch-data.json");
    public static final String[] QUALITIES = {"Source", "High", "Medium", "Low", "Mobile"};

    private static final Pattern FOLLOW = Pattern.compile("/kraken/users/([^/]+)/follows/channels(?:/([^/]+))?");
    private static final Pattern TOKEN = Pattern.compile("/api/channels/([^/]+)/access_token");
    private static final Pattern PLAYLIST = Pattern.compile("/api/channel/hls/([^/]+)\\.m3u8");

    private final Gson gson = new Gson();
    private final JsonObject data;
    private final Map<String, JsonObject> channels = new LinkedHashMap<>();
    private final Map<String, JsonObject> games = new HashMap<>();
    private final Map<String, JsonObject> usersByToken = new HashMap<>();
    private final Map<String, Set<String>> follows = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final byte[] secret = Long.toHexString(System.nanoTime()).getBytes(StandardCharsets.UTF_8);
    private HttpServer server;
    private int port;

    public TwitchApiStandIn(File dataFile) throws IOException {
        try (Reader in = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            data = gson.fromJson(in, JsonObject.class);
        }
        for (JsonElement c : data.getAsJsonArray("channels")) {
            channels.put(c.getAsJsonObject().get("name").getAsString(), c.getAsJsonObject());
        }
        for (JsonElement g : data.getAsJsonArray("games")) {
            games.put(g.getAsJsonObject().get("name").getAsString(), g.getAsJsonObject());
        }
        for (JsonElement u : data.getAsJsonArray("users")) {
            usersByToken.put(u.getAsJsonObject().get("token").getAsString(), u.getAsJsonObject());
        }
        for (Map.Entry<String, JsonElement> f : data.getAsJsonObject("follows").entrySet()) {
            Set<String> names = new LinkedHashSet<>();
            f.getValue().getAsJsonArray().forEach(n -> names.add(n.getAsString()));
            follows.put(f.getKey(), names);
        }
    }

    /** Starts serving on 127.0.0.1; port 0 takes a free one. */
    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int getPort() {
        return port;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + port;
    }

    /** The requests answered so far, each as "METHOD path?query". */
    public List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The token of a user in the data, as the sign-in page would hand it out. */
    public String getToken(String userName) {
        for (Map.Entry<String, JsonObject> u : usersByToken.entrySet()) {
            if (u.getValue().get("name").getAsString().equals(userName)) {
                return u.getKey();
            }
        }
        return null;
    }

    /** The channels that a user follows now. */
    public synchronized Set<String> getFollows(String userName) {
        return new LinkedHashSet<>(follows.getOrDefault(userName, Collections.emptySet()));
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        requests.add(method + " " + path + (query.isEmpty() ? "" : "?" + ex.getRequestURI().getRawQuery()));
        // Any limit is taken as given, where Kraken caps it at 100; on paths that page, a negative
        // limit or offset makes subList throw, and the client gets a 500 answer.
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 25;
        int offset = query.containsKey("offset") ? Integer.parseInt(query.get("offset")) : 0;
        JsonObject user = usersByToken.get(oauthToken(ex));
        Matcher m;
        try {
            if (path.equals("/kraken/streams/featured")) {
                JsonArray featured = new JsonArray();
                for (JsonObject stream : page(featuredStreams(), limit, offset)) {
                    JsonObject f = new JsonObject();
                    f.add("stream", stream);
                    featured.add(f);
                }
                json(ex, 200, wrap("featured", featured));
            } else if (path.equals("/kraken/games/top")) {
                json(ex, 200, wrap("top", toArray(page(topGames(), limit, offset))));
            } else if (path.equals("/kraken/streams") && query.containsKey("game")) {
                List<JsonObject> streams = new ArrayList<>();
                for (JsonObject s : liveStreams()) {
                    if (query.get("game").equals(string(s.getAsJsonObject("channel"), "game"))) {
                        streams.add(s);
                    }
                }
                json(ex, 200, wrap("streams", toArray(page(streams, limit, offset))));
            } else if (path.equals("/kraken/search/streams")) {
                json(ex, 200, wrap("streams", toArray(page(search(query.getOrDefault("query", "")), limit, offset))));
            } else if (path.equals("/kraken/user")) {
                if (user == null) {
                    json(ex, 401, error(401, "Unauthorized"));
                } else {
                    JsonObject u = new JsonObject();
                    u.addProperty("_id", user.get("id").getAsLong());
                    u.addProperty("name", user.get("name").getAsString());
                    u.addProperty("display_name", user.get("display_name").getAsString());
                    json(ex, 200, u);
                }
            } else if (path.equals("/kraken/streams/followed")) {
                if (user == null) {
                    json(ex, 401, error(401, "Unauthorized"));
                } else {
                    Set<String> followed = getFollows(user.get("name").getAsString());
                    List<JsonObject> streams = new ArrayList<>();
                    for (JsonObject s : liveStreams()) {
                        if (followed.contains(s.getAsJsonObject("channel").get("name").getAsString())) {
                            streams.add(s);
                        }
                    }
                    json(ex, 200, wrap("streams", toArray(page(streams, limit, offset))));
                }
            } else if ((m = FOLLOW.matcher(path)).matches()) {
                follow(ex, method, m.group(1), m.group(2), user, limit, offset);
            } else if ((m = TOKEN.matcher(path)).matches()) {
                if (!channels.containsKey(m.group(1))) {
                    json(ex, 404, error(404, "Channel '" + m.group(1) + "' does not exist"));
                } else {
                    JsonObject t = new JsonObject();
                    JsonObject token = new JsonObject();
                    token.addProperty("channel", m.group(1));
                    // The token holds only channel and expires, which is fewer fields than the
                    // tokens Twitch issues; playlist checks the signature and the channel but
                    // never reads expires.
                    token.addProperty("expires", System.currentTimeMillis() / 1000 + 3600);
                    t.addProperty("token", token.toString());
                    t.addProperty("sig", sign(token.toString()));
                    json(ex, 200, t);
                }
            } else if ((m = PLAYLIST.matcher(path)).matches()) {
                playlist(ex, m.group(1), query.get("token"), query.get("sig"));
            } else {
                json(ex, 404, error(404, "Not Found"));
            }
        } catch (RuntimeException e) {
            json(ex, 500, error(500, String.valueOf(e)));
        }
    }

    private synchronized void follow(HttpExchange ex, String method, String userName, String channel,
                                     JsonObject user, int limit, int offset) throws IOException {
        if (!follows.containsKey(userName)) {
            json(ex, 404, error(404, "User '" + userName + "' does not exist"));
        } else if (channel == null && method.equals("GET")) {
            JsonArray list = new JsonArray();
            List<String> names = new ArrayList<>(follows.get(userName));
            for (String name : page(names, limit, offset)) {
                JsonObject f = new JsonObject();
                f.add("channel", channelJson(channels.get(name)));
                list.add(f);
            }
            json(ex, 200, wrap("follows", list));
        } else if (channel == null || !(method.equals("PUT") || method.equals("DELETE"))) {
            json(ex, 405, error(405, "Method Not Allowed"));
        } else if (user == null || !user.get("name").getAsString().equals(userName)) {
            json(ex, 401, error(401, "Unauthorized"));
        } else if (!channels.containsKey(channel)) {
            json(ex, 404, error(404, "Channel '" + channel + "' does not exist"));
        } else if (method.equals("PUT")) {
            follows.get(userName).add(channel);
            JsonObject f = new JsonObject();
            f.add("channel", channelJson(channels.get(channel)));
            json(ex, 200, f);
        } else {
            follows.get(userName).remove(channel);
            ex.sendResponseHeaders(204, -1);
            ex.close();
        }
    }

    private void playlist(HttpExchange ex, String channel, String token, String sig) throws IOException {
        JsonObject parsed = null;
        try {
            parsed = token == null ? null : gson.fromJson(token, JsonObject.class);
        } catch (RuntimeException e) {
            // not a token of this server
        }
        if (parsed == null || sig == null || !sig.equals(sign(token))
                || !channel.equals(string(parsed, "channel"))) {
            json(ex, 403, error(403, "Invalid token or signature"));
            return;
        }
        if (liveStream(channel) == null) {
            json(ex, 404, error(404, "Channel '" + channel + "' is not live"));
            return;
        }
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n");
        int bandwidth = 3000000;
        for (String quality : qualities(channel)) {
            String id = quality.toLowerCase(Locale.ROOT);
            m3u8.append("#EXT-X-MEDIA:TYPE=VIDEO,GROUP-ID=\"").append(id).append("\",NAME=\"")
                    .append(quality).append("\",AUTOSELECT=YES,DEFAULT=YES\n")
                    .append("#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=").append(bandwidth)
                    .append(",VIDEO=\"").append(id).append("\"\n")
                    .append(getBaseUrl()).append("/hls/").append(channel).append('/').append(id).append(".m3u8\n");
            bandwidth /= 2;
        }
        send(ex, 200, "application/vnd.apple.mpegurl", m3u8.toString());
    }

    private List<JsonObject> featuredStreams() {
        List<JsonObject> streams = new ArrayList<>();
        for (JsonElement name : data.getAsJsonArray("featured")) {
            JsonObject s = liveStream(name.getAsString());
            if (s != null) {
                streams.add(s);
            }
        }
        return streams;
    }

    private List<JsonObject> topGames() {
        Map<String, Integer> viewers = new LinkedHashMap<>();
        for (JsonObject s : liveStreams()) {
            viewers.merge(string(s.getAsJsonObject("channel"), "game"), s.get("viewers").getAsInt(), Integer::sum);
        }
        List<JsonObject> top = new ArrayList<>();
        for (Map.Entry<String, Integer> e : viewers.entrySet()) {
            JsonObject game = games.get(e.getKey());
            if (game == null) {
                continue;
            }
            JsonObject g = new JsonObject();
            g.addProperty("_id", game.get("id").getAsLong());
            g.addProperty("name", e.getKey());
            g.add("box", images(game.get("box").getAsString()));
            JsonObject summary = new JsonObject();
            summary.add("game", g);
            summary.addProperty("viewers", e.getValue());
            top.add(summary);
        }
        top.sort((a, b) -> b.get("viewers").getAsInt() - a.get("viewers").getAsInt());
        return top;
    }

    private List<JsonObject> search(String query) {
        String q = query.toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject s : liveStreams()) {
            JsonObject c = s.getAsJsonObject("channel");
            for (String field : new String[] {"name", "display_name", "status", "game"}) {
                if (string(c, field).toLowerCase(Locale.ROOT).contains(q)) {
                    found.add(s);
                    break;
                }
            }
        }
        return found;
    }

    /** The live streams, most viewed first. */
    private List<JsonObject> liveStreams() {
        List<JsonObject> streams = new ArrayList<>();
        for (JsonElement l : data.getAsJsonArray("live")) {
            streams.add(streamJson(l.getAsJsonObject()));
        }
        streams.sort((a, b) -> b.get("viewers").getAsInt() - a.get("viewers").getAsInt());
        return streams;
    }

    private JsonObject liveStream(String channel) {
        for (JsonElement l : data.getAsJsonArray("live")) {
            if (l.getAsJsonObject().get("channel").getAsString().equals(channel)) {
                return streamJson(l.getAsJsonObject());
            }
        }
        return null;
    }

    /** The qualities that a live stream's playlist names: its entry's "qualities", else all. */
    private List<String> qualities(String channel) {
        for (JsonElement l : data.getAsJsonArray("live")) {
            JsonObject live = l.getAsJsonObject();
            if (live.get("channel").getAsString().equals(channel) && live.has("qualities")) {
                List<String> qualities = new ArrayList<>();
                live.getAsJsonArray("qualities").forEach(q -> qualities.add(q.getAsString()));
                return qualities;
            }
        }
        return Arrays.asList(QUALITIES);
    }

    private JsonObject streamJson(JsonObject live) {
        JsonObject c = channels.get(live.get("channel").getAsString());
        JsonObject s = new JsonObject();
        s.addProperty("_id", live.get("id").getAsLong());
        s.addProperty("game", string(c, "game"));
        s.addProperty("viewers", live.get("viewers").getAsInt());
        s.add("preview", images("/previews/live_user_" + c.get("name").getAsString() + ".jpg"));
        s.add("channel", channelJson(c));
        return s;
    }

    private JsonObject channelJson(JsonObject c) {
        JsonObject j = new JsonObject();
        j.addProperty("_id", c.get("id").getAsLong());
        for (String field : new String[] {"name", "display_name", "game", "status"}) {
            j.addProperty(field, string(c, field));
        }
        j.addProperty("logo", getBaseUrl() + c.get("logo").getAsString());
        return j;
    }

    private JsonObject images(String path) {
        JsonObject i = new JsonObject();
        i.addProperty("small", getBaseUrl() + path + "?size=small");
        i.addProperty("medium", getBaseUrl() + path + "?size=medium");
        i.addProperty("large", getBaseUrl() + path + "?size=large");
        return i;
    }

    private String sign(String token) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(token.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only the Authorization header is read, whereas Kraken also takes the token from an
     * oauth_token query parameter. Here such a request stays unauthorized.
     */
    private static String oauthToken(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("OAuth ") ? header.substring(6) : null;
    }

    private static <T> List<T> page(List<T> all, int limit, int offset) {
        return all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()));
    }

    private static String string(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
    }

    private static JsonArray toArray(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return a;
    }

    /**
     * Lists carry only the named array, without the _total count and _links that Kraken list
     * answers include.
     */
    private static JsonObject wrap(String name, JsonArray list) {
        JsonObject o = new JsonObject();
        o.add(name, list);
        return o;
    }

    /**
     * Error bodies hold only status and message, whereas Kraken's also carry an error field with
     * the status text.
     */
    private static JsonObject error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        return o;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                try {
                    query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return query;
    }

    private static void json(HttpExchange ex, int status, JsonObject body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.toString());
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
