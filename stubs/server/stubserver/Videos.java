/*
 * Serves the replacement server's episode lists and its /video/ host pages, redirects and files
 * from the catalogue data, holding the lock on s.data for each call so readers see the data whole;
 * the pages and files are only what this server builds, not what the real hosts send.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The replacement server's video hosts, under /video/ (the "episodes" and "videos" keys of
 * catalogue.json). Each episode's Url is one host's page of a video ("id"); the page is built from
 * that video's files in the form the app's resolver for that host parses, and the files are served
 * as small MP4 files. Relative paths are answered as absolute URLs.
 */
public final class Videos {

    private Videos() {}

    /** The episodes of a title by source ("Mirror1", "Mirror2", "Anidub"), with absolute Urls. */
    public static JSONObject episodes(ApiServer s, String titleId) throws JSONException {
        JSONObject reply = new JSONObject();
        synchronized (s.data) {
            JSONObject mirrors = s.data.getJSONObject("episodes").optJSONObject(titleId);
            for (Iterator<String> names = mirrors == null ? null : mirrors.keys(); names != null && names.hasNext(); ) {
                String name = names.next();
                JSONArray list = mirrors.getJSONArray(name);
                JSONArray absolute = new JSONArray();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject ep = new JSONObject(list.getJSONObject(i).toString());
                    absolute.put(ep.put("Url", s.baseUrl() + ep.getString("Url")));
                }
                reply.put(name, absolute);
            }
        }
        return reply;
    }

    /** One request under /video/: a host's page, the sibnet redirect or a video file. */
    static void serve(ApiServer s, HttpExchange ex, String path, Map<String, String> p) throws Exception {
        synchronized (s.data) {
            reply(s, ex, path, p);
        }
    }

    private static void reply(ApiServer s, HttpExchange ex, String path, Map<String, String> p) throws Exception {
        String id = path.substring(path.lastIndexOf('/') + 1);
        if (path.startsWith("/video/files/")) {
            boolean known = false;
            JSONObject videos = s.data.getJSONObject("videos");
            for (Iterator<String> ids = videos.keys(); ids.hasNext(); ) {
                JSONObject files = videos.getJSONObject(ids.next());
                for (Iterator<String> labels = files.keys(); labels.hasNext(); ) {
                    known |= files.getString(labels.next()).equals(path.substring(1));
                }
            }
            send(ex, known ? 200 : 404, "video/mp4", known ? mp4() : new byte[0]);
            return;
        }
        if (path.startsWith("/video/sibnet/v/")) {
            JSONObject files = files(s, id.replace(".mp4", ""));
            if (files == null) {
                send(ex, 404, "text/plain", new byte[0]);
            } else {
                ex.getResponseHeaders().add("Location", best(s, files));
                send(ex, 302, "text/plain", new byte[0]);
            }
            return;
        }
        if (path.endsWith(".php")) {
            id = p.getOrDefault(path.endsWith("shell.php") ? "videoid" : "id", "");
        }
        JSONObject files = files(s, id);
        String page = files == null ? null : page(s, path, id, files);
        if (page == null) {
            send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "text/html; charset=utf-8", ("<html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The page of one host, in the form its resolver reads. */
    private static String page(ApiServer s, String path, String id, JSONObject files) throws JSONException {
        if (path.endsWith("/video_ext.php")) {
            JSONObject params = new JSONObject();
            for (String q : new String[] {"240", "360", "480", "720"}) {
                params.put("url" + q, files.has(q + "p") ? s.baseUrl() + files.getString(q + "p") : "");
            }
            return "<div id=\"player\"></div><script>var playerParams = "
                    + new JSONObject().put("params", new JSONArray().put(params)) + ";</script>";
        } else if (path.endsWith("/sibnet/shell.php")) {
            return "<script>player.src([{src: \"/video/sibnet/v/" + id + ".mp4\", type: \"video/mp4\"}]);</script>";
        } else if (path.startsWith("/video/stormo/")) {
            StringBuilder list = new StringBuilder();
            for (Iterator<String> labels = files.keys(); labels.hasNext() && files.length() > 1; ) {
                String label = labels.next();
                list.append(list.length() == 0 ? "" : ",").append('[').append(label).append(']').append(s.baseUrl()).append(files.getString(label));
            }
            return "<script>new Playerjs({id:\"player\", file:\"" + (files.length() > 1 ? list : best(s, files)) + "\"});</script>";
        } else if (path.startsWith("/video/cdn-hls-dash/")) {
            return "<script>var player = new Playerjs({id: \"player\", file: \"" + best(s, files) + "\"});</script>";
        } else if (path.startsWith("/video/play.md/")) {
            StringBuilder video = new StringBuilder("<video id=\"player\" controls>");
            for (String q : new String[] {"720p", "360p"}) {
                if (files.has(q)) {
                    video.append("<source src=\"").append(s.baseUrl()).append(files.getString(q)).append("\" type=\"video/mp4\" data-resolution=\"").append(q).append("\">");
                }
            }
            return video.append("</video>").toString();
        } else if (path.endsWith("/not-available.php")) {
            return "<p>Видео недоступно в вашей стране.</p>";
        } else if (path.startsWith("/video/youtube/embed/") || path.startsWith("/video/embed/")) {
            return "<video src=\"" + best(s, files) + "\" controls></video>";
        }
        return null;
    }

    /** The video's files (quality label to path), or null for an unknown video. */
    private static JSONObject files(ApiServer s, String id) throws JSONException {
        return s.data.getJSONObject("videos").optJSONObject(id);
    }

    /** The absolute URL of the best quality: the last label in the labels' order. */
    private static String best(ApiServer s, JSONObject files) throws JSONException {
        String best = null;
        for (Iterator<String> labels = files.keys(); labels.hasNext(); ) {
            String label = labels.next();
            if (best == null || label.compareTo(best) > 0) {
                best = label;
            }
        }
        return s.baseUrl() + files.getString(best);
    }

    /** A small MP4 file: its file-type box alone. */
    private static byte[] mp4() {
        // Unlike a real MP4 file from a video host, this body is only the file-type box, with no
        // movie or media boxes after it, so it carries no video or audio frames that a player
        // could decode.
        return new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
