package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement for the app's API server, the site's login form and the image hosts, none of which
 * can be had here. JDK HTTP server on 127.0.0.1; it loads catalogue.json beside it into memory and
 * computes every reply from that state and the request.
 */
public class ApiServer implements AutoCloseable {

    /** Page texts of the site's login form, which the app tells apart. */
    static final String MAX_ATTEMPTS_PAGE = "Внимание, вы достигли максимального количества неудачный попыток авторизации на сайте";
    static final String WRONG_LOGIN_PAGE = "Данный раздел доступен только зарегистрированным пользователям";
    static final int MAX_FAILURES = 5;

    /** "METHOD /path?query" of every request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final JSONObject data;
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });

    public ApiServer() throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("catalogue.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    /** The base URL with a trailing slash, as the app's settings take it. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String path = ex.getRequestURI().getPath();
        requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        try {
            Map<String, String> params = parse(query);
            params.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            if (path.startsWith("/images/")) {
                // Every image path gets the same one-colour 32x32 PNG here, where the image hosts
                // serve the picture the path names.
                send(ex, 200, "image/png", png(0xFF5C6BC0));
            } else if (path.equals("/favorites/")) {
                send(ex, 200, "text/html; charset=utf-8", sitePage(params).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/video/")) {
                Videos.serve(this, ex, path, params);
            } else {
                String name = path.substring(path.lastIndexOf('/') + 1);
                Object reply;
                synchronized (data) {
                    // a server under maintenance answers every API call with its error status
                    reply = data.optBoolean("maintenance") ? wrap(666, new JSONObject()) : api(name, params);
                }
                if (reply == null) {
                    send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, reply instanceof String ? "text/html; charset=utf-8" : "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** One API endpoint: its reply, or null for an unknown one. */
    Object api(String name, Map<String, String> p) throws Exception {
        switch (name) {
            case "account.doRequest":
                return accountRequest(p);
            case "account.doAuth":
                return accountAuth(p);
            case "anime.getTorrents":
                return torrents(p);
            case "anime.getTorrentId":
                return torrentLinks(p);
            case "anime.getCalendar":
                return titleCalendar(p);
            case "fav.getFull":
                return favoritesFull(p);
            case "notify.getUpdates":
                return updates(p);
            case "info.getDonations":
                return donations();
            case "anime.getComments":
                return commentsPage(p);
            case "comment.add":
                return commentAdd(p);
            case "comment.edit":
                return commentEdit(p);
            case "comment.rating":
                return commentRating(p);
            case "anime.getList":
                return animeList(p);
            case "fav.Check":
                return favoriteCheck(p);
            case "fav.Add":
                return favoriteChange(p, true);
            case "fav.Delete":
                return favoriteChange(p, false);
            case "fav.getCount":
                return favoriteCount(p);
            case "anime.getRandom":
                return randomTitle();
            case "anime.getRecommend":
                return recommended();
            case "calendar.get":
                return calendarPage(p);
            case "info.getUpdate":
                return updateInfo();
            case "ask.getQuestions":
                return Questions.list(this, null, Integer.parseInt(p.getOrDefault("page", "1")));
            case "ask.getTitleQuestions":
                return Questions.list(this, p.get("id"), Integer.parseInt(p.getOrDefault("page", "1")));
            case "ask.getRecentQuestions":
                return Questions.recent(this);
            case "ask.getPageOfQuestion":
                return Questions.page(this, p.get("id"));
            case "ask.add":
                return Questions.add(this, p);
            case "ask.service":
                return Questions.service(this, p);
            case "anime.search":
                // QuestionAdd asks for its shape with format=data; the Search screen reads the catalogue's shape
                return "data".equals(p.get("format")) ? Questions.animeSearch(this, p) : animeSearch(p);
            case "fav.getAll":
                return favoritesPage(p);
            case "anime.getFilteredList":
                return filteredList(p);
            case "anime.getInfo":
                return animeInfo(p);
            case "rating.set":
                return ratingSet(p);
            default:
                return null;
        }
    }

    // ---- the site's login form and the account endpoints ----

    private String sitePage(Map<String, String> p) throws JSONException {
        String login = p.getOrDefault("login_name", "");
        if (failures.getOrDefault(login, 0) >= MAX_FAILURES) {
            return "<html><body>" + MAX_ATTEMPTS_PAGE + "</body></html>";
        }
        JSONObject user = user(login);
        if (user == null || !user.getString("password").equals(p.get("login_password"))) {
            failures.merge(login, 1, Integer::sum);
            return "<html><body>" + WRONG_LOGIN_PAGE + "</body></html>";
        }
        failures.remove(login);
        return "<html><body>Закладки: " + login + "</body></html>";
    }

    /** Step one: the signed login data; answers the hash of what it carried and a session. */
    private JSONObject accountRequest(Map<String, String> p) throws Exception {
        String[] credentials = unsign(p.getOrDefault("data", ""));
        if (credentials == null) {
            return wrap(666, new JSONObject().put("Hash", "").put("Session_ID", ""));
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, new String[] {credentials[0], credentials[1], p.getOrDefault("timestamp", "")});
        return wrap(200, new JSONObject().put("Hash", hex("SHA-256", credentials[0] + credentials[1])).put("Session_ID", session));
    }

    /** Step two: md5 proof of the stored user's password for the session's timestamp. */
    private JSONObject accountAuth(Map<String, String> p) throws Exception {
        String[] session = sessions.remove(p.getOrDefault("session_id", ""));
        if (session == null) {
            return wrap(200, new JSONObject().put("Message", "Access Denied"));
        }
        String login = URLDecoder.decode(session[0], "UTF-8");
        if (failures.getOrDefault(login, 0) >= MAX_FAILURES) {
            return wrap(200, new JSONObject().put("Message", "Max Attempts"));
        }
        JSONObject user = user(login);
        String proof = new String(Base64.getDecoder().decode(p.getOrDefault("data", "")), StandardCharsets.UTF_8);
        if (user == null || !proof.equals(hex("MD5", hex("MD5", session[0] + java.net.URLEncoder.encode(user.getString("password"), "UTF-8")) + hex("MD5", session[2])))) {
            failures.merge(login, 1, Integer::sum);
            return wrap(200, new JSONObject().put("Message", "Wrong Login"));
        }
        return wrap(200, new JSONObject().put("Message", "Success")
                .put("ID", user.getString("id"))
                .put("Login", login)
                .put("Password", userPassword(user))
                .put("Hash", userHash(user))
                .put("Avatar", baseUrl() + "images/avatar" + user.getString("id") + ".png"));
    }

    /** Reads the app's signed login data back into the (URL-encoded) login and password. */
    static String[] unsign(String signed) {
        if (signed.length() < 2 || !Character.isDigit(signed.charAt(0)) || !Character.isDigit(signed.charAt(1))) {
            return null;
        }
        try {
            int pad1 = 9 - (signed.charAt(0) - '0');
            String outer = new String(Base64.getDecoder().decode(signed.substring(2) + "==".substring(0, signed.charAt(1) - '0')), StandardCharsets.UTF_8);
            // reversed inner base64, then 10 random characters around the password's last character
            String inner = new StringBuilder(outer.substring(0, outer.length() - 11)).reverse() + "==".substring(0, pad1);
            String plain = new String(Base64.getDecoder().decode(inner), StandardCharsets.UTF_8);
            for (int i = 0; i < plain.length(); i++) {
                String login = plain.substring(0, i);
                String head = login + "%" + login.length() + "%*" + login + "*=";
                if (plain.startsWith(head)) {
                    String rest = plain.substring(head.length());
                    int half = rest.indexOf('%');
                    while (half >= 0) {
                        String password = rest.substring(0, half);
                        if (rest.equals(password + "%" + password.length() + "%*" + password + "*")) {
                            return new String[] {login, password};
                        }
                        half = rest.indexOf('%', half + 1);
                    }
                }
            }
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            return null;
        }
        return null;
    }

    // ---- users ----

    JSONObject user(String login) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("login").equals(login)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /** The user whose id, password and hash a request carries (user_id, user_password, user_hash), or null. */
    JSONObject signedIn(Map<String, String> p) throws Exception {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("id").equals(p.get("user_id")) && userPassword(u).equals(p.get("user_password")) && userHash(u).equals(p.get("user_hash"))) {
                return u;
            }
        }
        return null;
    }

    static String userPassword(JSONObject user) throws Exception {
        return hex("MD5", user.getString("password"));
    }

    static String userHash(JSONObject user) throws Exception {
        return hex("SHA-256", user.getString("id") + ":" + user.getString("login") + ":" + user.getString("password"));
    }

    // ---- helpers ----

    static JSONObject wrap(int status, Object responce) throws JSONException {
        return new JSONObject().put("Status", status).put("Responce", responce);
    }

    /** Query strings and form bodies as the app sends them: a leading '&' and unencoded values allowed. */
    static Map<String, String> parse(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null) {
            return map;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, "UTF-8");
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                // a raw '%' that starts no escape: the value stays as sent
            }
            map.put(key, value);
        }
        return map;
    }

    static String hex(String algorithm, String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    /** A 32x32 PNG of one colour, written by hand (no AWT). */
    static byte[] png(int argb) throws IOException {
        int size = 32;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write(argb >> 16);
                raw.write(argb >> 8);
                raw.write(argb);
                raw.write(argb >>> 24);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buf = new byte[8192];
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[] {8, 6, 0, 0, 0}).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(body);
        out.write(ByteBuffer.allocate(4).putInt(body.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(body);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- torrents and the title calendar ----

    /** The tracker's torrents: those of the title "id", or those whose name holds the "request" text. */
    private JSONObject torrents(Map<String, String> p) throws JSONException {
        String request = p.getOrDefault("request", "").toLowerCase(java.util.Locale.ROOT);
        JSONObject all = data.getJSONObject("torrents");
        JSONArray found = new JSONArray();
        for (java.util.Iterator<String> ids = all.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONArray list = all.getJSONArray(id);
            for (int i = 0; i < list.length(); i++) {
                JSONObject t = list.getJSONObject(i);
                boolean match = p.containsKey("id") ? id.equals(p.get("id"))
                        : !request.isEmpty() && t.getString("Title").toLowerCase(java.util.Locale.ROOT).contains(request);
                if (match) {
                    found.put(new JSONObject().put("Id", t.getString("Id")).put("Title", t.getString("Title"))
                            .put("Image", baseUrl() + t.getString("Image")));
                }
            }
        }
        return wrap(found.length() == 0 ? 666 : 200, found);
    }

    /** The links of the torrent "id"; a link without episodes carries null. */
    private JSONObject torrentLinks(Map<String, String> p) throws JSONException {
        JSONObject all = data.getJSONObject("torrents");
        for (java.util.Iterator<String> ids = all.keys(); ids.hasNext(); ) {
            JSONArray list = all.getJSONArray(ids.next());
            for (int i = 0; i < list.length(); i++) {
                if (list.getJSONObject(i).getString("Id").equals(p.get("id"))) {
                    return wrap(200, list.getJSONObject(i).getJSONArray("Links"));
                }
            }
        }
        return wrap(666, new JSONArray());
    }

    /**
     * The days of the month (1-12) and year on which the title "id" got an episode: "count" episodes
     * (without a count, an ongoing title) one every "every" days from "first".
     */
    private JSONObject titleCalendar(Map<String, String> p) throws JSONException {
        JSONObject schedule = data.getJSONObject("calendar").optJSONObject(p.getOrDefault("id", ""));
        JSONArray days = new JSONArray();
        if (schedule == null) {
            return wrap(666, days);
        }
        java.time.YearMonth month = java.time.YearMonth.of(Integer.parseInt(p.get("year")), Integer.parseInt(p.get("month")));
        java.time.LocalDate day = java.time.LocalDate.parse(schedule.getString("first"));
        for (int n = 0; (!schedule.has("count") || n < schedule.getInt("count")) && !day.isAfter(month.atEndOfMonth()); n++) {
            if (java.time.YearMonth.from(day).equals(month)) {
                days.put(new JSONObject().put("Day", String.valueOf(day.getDayOfMonth())));
            }
            day = day.plusDays(schedule.getInt("every"));
        }
        return wrap(200, days);
    }

    // ---- the account's server favourites, new episodes and donations ----

    JSONObject titleOf(String id) throws JSONException {
        JSONArray titles = data.getJSONArray("titles");
        for (int i = 0; i < titles.length(); i++) {
            if (titles.getJSONObject(i).getString("Id").equals(id)) {
                return titles.getJSONObject(i);
            }
        }
        return null;
    }

    /** The signed-in user's server favourites with their information; 777 is the success status. */
    private JSONObject favoritesFull(Map<String, String> p) throws Exception {
        JSONObject user = signedIn(p);
        if (user == null) {
            return wrap(666, new JSONObject().put("Message", "Access Denied"));
        }
        JSONArray ids = data.getJSONObject("favorites").optJSONArray(user.getString("id"));
        JSONArray anime = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject t = titleOf(ids.getString(i));
            JSONObject info = t.getJSONObject("Information");
            anime.put(new JSONObject().put("Id", t.getString("Id")).put("Title", t.getJSONObject("Title").getString("Full"))
                    .put("Image", new JSONObject().put("Url", baseUrl() + t.getString("Poster")))
                    .put("Information", new JSONObject().put("Year", info.getString("Year")).put("Genre", info.getString("Genres"))
                            .put("Country", info.getString("Country")).put("Duber", info.getString("Dubbers"))
                            .put("Description", info.getString("Description"))));
        }
        // a user with no favourites entry gets no Anime list
        return wrap(777, new JSONObject().put("Anime", ids == null ? null : anime));
    }

    /** Episodes out after "timestamp" (unix seconds), only of the "entries" ids when given; the reply carries the new timestamp. */
    private JSONObject updates(Map<String, String> p) throws JSONException {
        long since = Long.parseLong(p.getOrDefault("timestamp", "0"));
        List<String> entries = p.containsKey("entries") ? java.util.Arrays.asList(p.get("entries").split(",")) : null;
        JSONArray updates = data.getJSONArray("updates");
        JSONArray anime = new JSONArray();
        for (int i = 0; i < updates.length(); i++) {
            JSONObject u = updates.getJSONObject(i);
            if (u.getLong("time") > since && (entries == null || entries.contains(u.getString("id")))) {
                JSONObject t = titleOf(u.getString("id"));
                JSONObject names = t.getJSONObject("Title");
                anime.put(new JSONObject().put("Id", t.getString("Id"))
                        .put("Title", names.getString("Russian") + " / " + names.getString("Original") + " [" + u.getString("episode") + "]")
                        .put("Image", new JSONObject().put("Url", baseUrl() + t.getString("Poster"))));
            }
        }
        return wrap(200, new JSONObject().put("Timestamp", System.currentTimeMillis() / 1000).put("Anime", anime));
    }

    /** The donors, largest amount first, with the payment details beside the list. */
    private JSONObject donations() throws JSONException {
        JSONObject d = data.getJSONObject("donations");
        List<JSONObject> donors = new java.util.ArrayList<>();
        for (int i = 0; i < d.getJSONArray("donors").length(); i++) {
            JSONObject donor = d.getJSONArray("donors").getJSONObject(i);
            donors.add(new JSONObject().put("name", donor.getString("name")).put("amount", donor.getString("amount"))
                    .put("link", baseUrl() + donor.getString("link")));
        }
        donors.sort((a, b) -> Integer.parseInt(b.optString("amount")) - Integer.parseInt(a.optString("amount")));
        JSONObject reply = new JSONObject().put("Responce", new JSONArray(donors));
        for (String key : new String[] {"text", "qiwi", "card", "wm", "ym"}) {
            reply.put(key, d.getString(key));
        }
        return reply;
    }

    // ---- comments: v4/anime.getComments, comment.add, comment.edit, comment.rating ----

    static final int COMMENTS_PER_PAGE = 10;
    /** What the site answers a request it refuses; the app checks for exactly this text. */
    static final String HACKING_ATTEMPT = "Hacking attempt!";

    /** The title's comments, oldest first (an empty list for a title without any); null for an unknown title. */
    private JSONArray comments(String titleId) throws JSONException {
        JSONObject all = data.getJSONObject("comments");
        if (!all.has(titleId) && titleOf(titleId) != null) {
            all.put(titleId, new JSONArray());
        }
        return all.optJSONArray(titleId);
    }

    private List<JSONObject> allComments() throws JSONException {
        List<JSONObject> list = new java.util.ArrayList<>();
        JSONObject all = data.getJSONObject("comments");
        for (java.util.Iterator<String> titles = all.keys(); titles.hasNext(); ) {
            JSONArray comments = all.getJSONArray(titles.next());
            for (int i = 0; i < comments.length(); i++) {
                list.add(comments.getJSONObject(i));
            }
        }
        return list;
    }

    private JSONObject comment(String id) throws JSONException {
        for (JSONObject c : allComments()) {
            if (String.valueOf(c.getInt("Id")).equals(id)) {
                return c;
            }
        }
        return null;
    }

    /** Comments sends the password hash as "password", where signedIn reads "user_password". */
    private JSONObject commentUser(Map<String, String> p) throws Exception {
        Map<String, String> q = new HashMap<>(p);
        q.putIfAbsent("user_password", p.get("password"));
        return signedIn(q);
    }

    /** Without "page": the page count; with it: that page of the title's comments, 666 when there is none. */
    private JSONObject commentsPage(Map<String, String> p) throws JSONException {
        JSONArray list = comments(p.getOrDefault("id", ""));
        if (list == null) {
            return wrap(666, new JSONArray());
        }
        if (!p.containsKey("page")) {
            return wrap(200, new JSONObject().put("Pages", Math.max(1, (list.length() + COMMENTS_PER_PAGE - 1) / COMMENTS_PER_PAGE)));
        }
        int page = Integer.parseInt(p.get("page"));
        JSONArray rows = new JSONArray();
        for (int i = (page - 1) * COMMENTS_PER_PAGE; i >= 0 && i < list.length() && i < page * COMMENTS_PER_PAGE; i++) {
            JSONObject c = new JSONObject(list.getJSONObject(i).toString());
            c.getJSONObject("User").put("Image", baseUrl() + c.getJSONObject("User").getString("Image"));
            rows.put(c);
        }
        return wrap(rows.length() == 0 ? 666 : 200, rows);
    }

    /** A signed-in user's new comment (post_id, comments) goes at the end of the title's list. */
    private Object commentAdd(Map<String, String> p) throws Exception {
        JSONObject user = commentUser(p);
        JSONArray list = comments(p.getOrDefault("post_id", ""));
        if (user == null || list == null) {
            return HACKING_ATTEMPT;
        }
        int id = 0;
        for (JSONObject c : allComments()) {
            id = Math.max(id, c.getInt("Id"));
        }
        JSONObject c = new JSONObject().put("Id", id + 1).put("Rating", 0).put("Comment", p.getOrDefault("comments", ""))
                .put("Info", new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm").format(new java.util.Date()))
                .put("User", new JSONObject().put("Name", user.getString("login")).put("Image", "images/avatar" + user.getString("id") + ".png"));
        list.put(c);
        return wrap(200, c);
    }

    /** The author's new text (comm_txt) for the comment id. */
    private Object commentEdit(Map<String, String> p) throws Exception {
        JSONObject user = commentUser(p);
        JSONObject c = comment(p.getOrDefault("id", ""));
        if (user == null || c == null || !c.getJSONObject("User").getString("Name").equals(user.getString("login"))) {
            return HACKING_ATTEMPT;
        }
        c.put("Comment", p.getOrDefault("comm_txt", ""));
        return wrap(200, c);
    }

    /** go_rate +1 or -1 (the app sends the '+' unencoded, so it arrives as a space) on comm_id; answers the new rating as HTML. */
    private Object commentRating(Map<String, String> p) throws Exception {
        JSONObject user = commentUser(p);
        JSONObject c = comment(p.getOrDefault("comm_id", ""));
        if (user == null || c == null) {
            return HACKING_ATTEMPT;
        }
        int rating = c.getInt("Rating") + (p.getOrDefault("go_rate", "").trim().equals("-1") ? -1 : 1);
        c.put("Rating", rating);
        return "<span style=\"color:" + (rating < 0 ? "red" : "green") + "\">" + rating + "</span>";
    }

    // ---- the catalogue, favourites, random title, TOP 20, schedule and the update check ----

    static final int LIST_PAGE = 4;

    /** v6/anime.getList: newest first, LIST_PAGE a page; by category, or by xfsearch (a genre, a dubber or the year); 666 for a category that no title is in. */
    private JSONObject animeList(Map<String, String> p) throws Exception {
        JSONArray titles = data.getJSONArray("titles");
        List<JSONObject> found = new ArrayList<>();
        for (int i = titles.length() - 1; i >= 0; i--) {
            JSONObject t = titles.getJSONObject(i);
            JSONObject info = t.getJSONObject("Information");
            List<String> fields = new ArrayList<>(Arrays.asList((info.getString("Genres") + ", " + info.getString("Dubbers")).toLowerCase().split(", ")));
            fields.add(info.getString("Year"));
            if ((!p.containsKey("category") || t.getString("Category").equals(p.get("category")))
                    && (!p.containsKey("xfsearch") || fields.contains(p.get("xfsearch").toLowerCase()))) {
                found.add(new JSONObject(t.toString()).put("Poster", baseUrl() + t.getString("Poster")));
            }
        }
        if (found.isEmpty() && p.containsKey("category")) {
            return wrap(666, new JSONArray());
        }
        int page = Integer.parseInt(p.getOrDefault("page", "1"));
        return new JSONObject().put("Response", new JSONArray(found.subList(Math.min(found.size(), (page - 1) * LIST_PAGE), Math.min(found.size(), page * LIST_PAGE))));
    }

    /** The server favourites (title ids) of the user the request signs in as, or null. */
    private JSONArray favorites(Map<String, String> p) throws Exception {
        JSONObject user = signedIn(p);
        if (user == null) {
            return null;
        }
        JSONObject all = data.getJSONObject("favorites");
        if (!all.has(user.getString("id"))) {
            all.put(user.getString("id"), new JSONArray());
        }
        return all.getJSONArray(user.getString("id"));
    }

    private JSONObject favoriteCheck(Map<String, String> p) throws Exception {
        JSONArray favorites = favorites(p);
        if (favorites == null) {
            return wrap(666, new JSONObject().put("Message", 0));
        }
        return wrap(200, new JSONObject().put("Message", indexOf(favorites, p.get("id")) >= 0 ? 1 : 0));
    }

    private JSONObject favoriteChange(Map<String, String> p, boolean add) throws Exception {
        JSONArray favorites = favorites(p);
        if (favorites == null) {
            return wrap(666, new JSONObject().put("Message", "Access Denied"));
        }
        int at = indexOf(favorites, p.get("id"));
        if (add && at < 0) {
            favorites.put(p.get("id"));
        } else if (!add && at >= 0) {
            favorites.remove(at);
        }
        return wrap(200, new JSONObject().put("Message", "Success"));
    }

    private JSONObject favoriteCount(Map<String, String> p) throws Exception {
        JSONArray favorites = favorites(p);
        return favorites == null ? wrap(666, new JSONObject().put("Message", 0)) : wrap(200, new JSONObject().put("Message", favorites.length()));
    }

    private JSONObject randomTitle() throws Exception {
        JSONArray titles = data.getJSONArray("titles");
        JSONObject t = titles.getJSONObject(ThreadLocalRandom.current().nextInt(titles.length()));
        return wrap(200, new JSONObject().put("Id", t.getString("Id")).put("Title", t.getJSONObject("Title").getString("Full")));
    }

    /** v4/anime.getRecommend: the 20 best graded titles. */
    private JSONObject recommended() throws Exception {
        JSONArray titles = data.getJSONArray("titles");
        List<JSONObject> sorted = new ArrayList<>();
        for (int i = 0; i < titles.length(); i++) {
            sorted.add(titles.getJSONObject(i));
        }
        sorted.sort(Comparator.comparingDouble((JSONObject t) -> Double.parseDouble(t.optJSONObject("Rating").optString("Grade"))).reversed());
        JSONArray top = new JSONArray();
        for (JSONObject t : sorted.subList(0, Math.min(20, sorted.size()))) {
            top.put(new JSONObject().put("Id", t.getString("Id")).put("Title", t.getJSONObject("Title").getString("Original"))
                    .put("RuTitle", t.getJSONObject("Title").getString("Russian")));
        }
        return wrap(200, top);
    }

    /** v4/calendar.get: the week's schedule as a page in day or night colours; each title links to its info, with its id. */
    private String calendarPage(Map<String, String> p) throws Exception {
        boolean night = "true".equals(p.get("night"));
        StringBuilder page = new StringBuilder("<html><body style=\"background:" + (night ? "#303030;color:#EEEEEE" : "#FFFFFF;color:#212121") + "\">");
        JSONArray days = data.getJSONArray("schedule");
        JSONArray titles = data.getJSONArray("titles");
        for (int d = 0; d < days.length(); d++) {
            page.append("<h3>").append(days.getJSONObject(d).getString("Day")).append("</h3>");
            JSONArray ids = days.getJSONObject(d).getJSONArray("Ids");
            for (int i = 0; i < titles.length(); i++) {
                if (indexOf(ids, titles.getJSONObject(i).getString("Id")) >= 0) {
                    page.append("<p><a href=\"").append(baseUrl()).append("v6/anime.getInfo?id=").append(titles.getJSONObject(i).getString("Id"))
                            .append("\">").append(titles.getJSONObject(i).getJSONObject("Title").getString("Russian")).append("</a></p>");
                }
            }
        }
        return page.append("</body></html>").toString();
    }

    /** v5/info.getUpdate: the newest version, not wrapped; the link made absolute. */
    private JSONObject updateInfo() throws Exception {
        JSONObject update = new JSONObject(data.getJSONObject("update").toString());
        return update.put("link", baseUrl() + update.getString("link"));
    }

    static int indexOf(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).equals(value)) {
                return i;
            }
        }
        return -1;
    }

    /** The account prefs that signing in as this user leaves in the app (acc_user, acc_login, acc_password, acc_hash). */
    public Map<String, String> accountPrefs(String login) throws Exception {
        JSONObject user = user(login);
        Map<String, String> prefs = new HashMap<>();
        prefs.put("acc_user", user.getString("id"));
        prefs.put("acc_login", login);
        prefs.put("acc_password", userPassword(user));
        prefs.put("acc_hash", userHash(user));
        return prefs;
    }

    // ---- the title screen: v6/anime.getInfo and v4/rating.set ----

    static final String[] EPISODE_SOURCES = {"Mirror1", "Mirror2", "Anidub"};

    /**
     * v6/anime.getInfo: the title "id" in the anime.getList shape, its rating with the users' votes,
     * its chronology and related titles ("info"), screenshots, three best rated comments and the
     * episodes of each source ("episodes", empty sources without it). use_proxy, ip_port and
     * login_password only told the real server how to reach the video hosts.
     */
    private JSONObject animeInfo(Map<String, String> p) throws Exception {
        JSONObject t = titleOf(p.getOrDefault("id", ""));
        if (t == null) {
            return new JSONObject().put("Error", true);
        }
        String id = t.getString("Id");
        JSONObject info = data.getJSONObject("info").optJSONObject(id);
        JSONObject anime = new JSONObject(t.toString()).put("Poster", baseUrl() + t.getString("Poster")).put("Rating", rating(t));
        anime.put("Chronology", titleLinks(info == null ? null : info.optJSONArray("Chronology")));
        anime.put("Related", titleLinks(info == null ? null : info.optJSONArray("Related")));
        JSONArray screens = new JSONArray();
        for (int i = 0; info != null && i < info.getJSONArray("Screenshots").length(); i++) {
            screens.put(baseUrl() + info.getJSONArray("Screenshots").getString(i));
        }
        anime.put("Screenshots", screens);
        List<JSONObject> best = new ArrayList<>();
        JSONArray comments = comments(id);
        for (int i = 0; i < comments.length(); i++) {
            JSONObject c = new JSONObject(comments.getJSONObject(i).toString());
            c.getJSONObject("User").put("Image", baseUrl() + c.getJSONObject("User").getString("Image"));
            best.add(c);
        }
        best.sort(Comparator.comparingInt((JSONObject c) -> c.optInt("Rating")).reversed());
        anime.put("BestComments", new JSONArray(best.subList(0, Math.min(3, best.size()))));
        JSONObject all = data.optJSONObject("episodes");
        JSONObject sources = all == null ? null : all.optJSONObject(id);
        JSONObject episodes = new JSONObject();
        for (String source : EPISODE_SOURCES) {
            JSONArray list = sources == null ? null : sources.optJSONArray(source);
            JSONArray out = new JSONArray();
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject ep = new JSONObject(list.getJSONObject(i).toString());
                if (!ep.optString("Url").startsWith("http")) {
                    ep.put("Url", baseUrl() + ep.optString("Url"));
                }
                out.put(ep);
            }
            episodes.put(source, out);
        }
        return new JSONObject().put("Response", anime.put("Episodes", episodes));
    }

    /** Titles named by id (their full title) or by a title alone (id null: not in the catalogue). */
    private JSONArray titleLinks(JSONArray links) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; links != null && i < links.length(); i++) {
            JSONObject t = titleOf(links.getJSONObject(i).optString("Id"));
            out.put(t == null ? new JSONObject().put("Id", JSONObject.NULL).put("Title", links.getJSONObject(i).getString("Title"))
                    : new JSONObject().put("Id", t.getString("Id")).put("Title", t.getJSONObject("Title").getString("Full")));
        }
        return out;
    }

    /** The title's grade and votes with the users' votes ("ratings": {title id: {user id: 1-5}}) counted in. */
    private JSONObject rating(JSONObject t) throws JSONException {
        JSONObject r = t.getJSONObject("Rating");
        JSONObject votes = data.has("ratings") ? data.getJSONObject("ratings").optJSONObject(t.getString("Id")) : null;
        int count = Integer.parseInt(r.getString("Votes"));
        double sum = Double.parseDouble(r.getString("Grade")) * count;
        for (java.util.Iterator<String> users = votes == null ? java.util.Collections.emptyIterator() : votes.keys(); users.hasNext(); count++) {
            sum += votes.getInt(users.next());
        }
        return new JSONObject().put("Type", r.getInt("Type")).put("Votes", String.valueOf(count))
                .put("Grade", count == 0 ? "0" : String.format(java.util.Locale.ROOT, "%.1f", sum / count));
    }

    /** v4/rating.set: the signed-in user's vote go_rate (1-5) for news_id, replacing an earlier one; answers the new rating. */
    private Object ratingSet(Map<String, String> p) throws Exception {
        JSONObject user = commentUser(p);
        JSONObject t = titleOf(p.getOrDefault("news_id", ""));
        int rate = p.getOrDefault("go_rate", "").matches("[1-5]") ? Integer.parseInt(p.get("go_rate")) : 0;
        if (user == null || t == null || rate == 0) {
            return HACKING_ATTEMPT;
        }
        if (!data.has("ratings")) {
            data.put("ratings", new JSONObject());
        }
        if (!data.getJSONObject("ratings").has(t.getString("Id"))) {
            data.getJSONObject("ratings").put(t.getString("Id"), new JSONObject());
        }
        data.getJSONObject("ratings").getJSONObject(t.getString("Id")).put(user.getString("id"), rate);
        return wrap(200, rating(t));
    }

    // ---- bookmarks, search and the filter: v4/fav.getAll, v6/anime.search, v6/anime.getFilteredList ----

    /** One page (LIST_PAGE titles) of the found titles in anime.getList's shape. */
    private JSONObject titlesPage(List<JSONObject> found, Map<String, String> p) throws JSONException {
        int page = Integer.parseInt(p.getOrDefault("page", "1"));
        JSONArray reply = new JSONArray();
        for (JSONObject t : found.subList(Math.min(found.size(), (page - 1) * LIST_PAGE), Math.min(found.size(), page * LIST_PAGE))) {
            reply.put(new JSONObject(t.toString()).put("Poster", baseUrl() + t.getString("Poster")));
        }
        return new JSONObject().put("Response", reply);
    }

    /** The titles whose full title holds the query (any case), in catalogue order. */
    private JSONObject animeSearch(Map<String, String> p) throws JSONException {
        String query = p.getOrDefault("query", "").toLowerCase();
        JSONArray titles = data.getJSONArray("titles");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < titles.length(); i++) {
            if (!query.isEmpty() && titles.getJSONObject(i).getJSONObject("Title").getString("Full").toLowerCase().contains(query)) {
                found.add(titles.getJSONObject(i));
            }
        }
        return titlesPage(found, p);
    }

    /** The signed-in user's server favourites, a page of them, in the v4 list shape; 666 and none for anyone else. */
    private JSONObject favoritesPage(Map<String, String> p) throws Exception {
        JSONArray ids = favorites(p);
        JSONArray anime = new JSONArray();
        int page = Integer.parseInt(p.getOrDefault("page", "1"));
        for (int i = (page - 1) * LIST_PAGE; ids != null && i >= 0 && i < ids.length() && i < page * LIST_PAGE; i++) {
            JSONObject t = titleOf(ids.getString(i));
            JSONObject info = t.getJSONObject("Information");
            anime.put(new JSONObject().put("Id", t.getString("Id")).put("Title", t.getJSONObject("Title").getString("Full"))
                    .put("Image", new JSONObject().put("Url", baseUrl() + t.getString("Poster")))
                    .put("Information", new JSONObject().put("Year", info.getString("Year")).put("Genre", info.getString("Genres"))
                            .put("Country", info.getString("Country")).put("Episodes", info.getString("Episodes")).put("Duber", info.getString("Dubbers")))
                    .put("Rating", new JSONObject().put("Votes", t.getJSONObject("Rating").getString("Votes")).put("Grade", t.getJSONObject("Rating").getString("Grade"))));
        }
        return wrap(ids == null ? 666 : 200, new JSONObject().put("Anime", anime));
    }

    /** Upper bounds of the episode counts that cnt_series 1-4 stand for. */
    static final int[] SERIES_UP_TO = {0, 1, 12, 26, Integer.MAX_VALUE};

    /**
     * The catalogue (newest first) narrowed by the filter form: genre and dubber hold ", "-joined
     * values that a title must all have; year and studio as shown; category one of the ids in
     * "filter_categories"; cnt_series 1-4 a range of episode counts; an empty field narrows nothing.
     * news_sort_by orders by grade, year or number of comments.
     */
    private JSONObject filteredList(Map<String, String> p) throws Exception {
        JSONArray titles = data.getJSONArray("titles");
        String category = p.getOrDefault("category", "");
        String series = p.getOrDefault("cnt_series", "");
        List<JSONObject> found = new ArrayList<>();
        for (int i = titles.length() - 1; i >= 0; i--) {
            JSONObject t = titles.getJSONObject(i);
            JSONObject info = t.getJSONObject("Information");
            String episodes = info.getString("Episodes");
            int count = Integer.parseInt(episodes.substring(episodes.lastIndexOf(' ') + 1));
            if (hasAll(info.getString("Genres"), p.get("genre")) && hasAll(info.getString("Dubbers"), p.get("dubber"))
                    && hasAll(info.getString("Year"), p.get("year")) && hasAll(info.getString("Studio"), p.get("studio"))
                    && (category.isEmpty() || t.getString("Category").equals(data.getJSONObject("filter_categories").optString(category)))
                    && (series.isEmpty() || count > SERIES_UP_TO[Integer.parseInt(series) - 1] && count <= SERIES_UP_TO[Integer.parseInt(series)])) {
                found.add(t);
            }
        }
        String sort = p.getOrDefault("news_sort_by", "");
        if (sort.equals("rating")) {
            found.sort(Comparator.comparingDouble((JSONObject t) -> Double.parseDouble(t.optJSONObject("Rating").optString("Grade"))).reversed());
        } else if (sort.equals("year")) {
            found.sort(Comparator.comparing((JSONObject t) -> t.optJSONObject("Information").optString("Year")).reversed());
        } else if (sort.equals("comm_num")) {
            JSONObject comments = data.getJSONObject("comments");
            found.sort(Comparator.comparingInt((JSONObject t) -> comments.has(t.optString("Id")) ? comments.optJSONArray(t.optString("Id")).length() : 0).reversed());
        }
        return titlesPage(found, p);
    }

    /** Whether the ", "-joined field holds every one of the ", "-joined wanted values (any case). */
    static boolean hasAll(String field, String wanted) {
        List<String> values = Arrays.asList(field.toLowerCase().split(", "));
        for (String value : (wanted == null ? "" : wanted.toLowerCase()).split(", ")) {
            if (!value.isEmpty() && !values.contains(value)) {
                return false;
            }
        }
        return true;
    }
}
