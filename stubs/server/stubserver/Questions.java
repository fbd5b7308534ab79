package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The replacement server's questions and answers (the "questions" key of catalogue.json): the
 * ask.* endpoints, and anime.search in the shape QuestionAdd reads (asked for with format=data).
 * Every reply is computed from the questions it keeps; asking, answering, voting and marking a
 * solution change them.
 */
final class Questions {
    /** Questions on one page of ask.getQuestions and ask.getTitleQuestions, and in ask.getRecentQuestions. */
    static final int PAGE = 5;

    private Questions() {}

    /** ask.getQuestions (anime null), ask.getTitleQuestions (anime = the title's id): newest first, one page. */
    static JSONObject list(ApiServer s, String anime, int page) throws Exception {
        JSONArray reply = new JSONArray();
        List<JSONObject> found = newestFirst(s, anime);
        for (int i = (page - 1) * PAGE; i >= 0 && i < found.size() && i < page * PAGE; i++) {
            reply.put(item(s, found.get(i), anime == null));
        }
        return ApiServer.wrap(200, reply);
    }

    /** ask.getRecentQuestions: the questions of every title with the latest activity (asked or answered). */
    static JSONObject recent(ApiServer s) throws Exception {
        List<JSONObject> found = newestFirst(s, null);
        found.sort((a, b) -> lastDate(b).compareTo(lastDate(a)));
        JSONArray reply = new JSONArray();
        for (int i = 0; i < found.size() && i < PAGE; i++) {
            reply.put(item(s, found.get(i), true));
        }
        return ApiServer.wrap(200, reply);
    }

    /** ask.getPageOfQuestion: the question as the first post (Type 0), then its answers. */
    static JSONObject page(ApiServer s, String id) throws Exception {
        JSONObject q = find(s, id);
        if (q == null) {
            return ApiServer.wrap(666, new JSONObject());
        }
        int solution = q.optInt("solution");
        JSONArray posts = new JSONArray().put(post(s, q, 0));
        JSONArray answers = q.getJSONArray("answers");
        for (int i = 0; i < answers.length(); i++) {
            JSONObject a = answers.getJSONObject(i);
            // 1: an answer that is (or, while none is chosen, may become) the solution; 2: the others
            posts.put(post(s, a, solution == 0 || solution == a.getInt("id") ? 1 : 2));
        }
        return new JSONObject().put("Responce", new JSONObject()
                .put("Title", q.getString("title"))
                .put("Author", name(s, q))
                .put("Solved", solution == 0 ? 0 : 1)
                .put("Answers", posts));
    }

    /** ask.add: data = title, myquestion, quest, news_id (a title's id, or "null"). */
    static JSONObject add(ApiServer s, Map<String, String> p) throws Exception {
        JSONObject user = signedIn(s, p);
        Map<String, String> d = ApiServer.parse(p.get("data"));
        if (user == null || d.getOrDefault("title", "").isEmpty() || d.getOrDefault("myquestion", "").isEmpty()) {
            return ApiServer.wrap(666, new JSONObject().put("Message", "Access Denied"));
        }
        JSONObject q = new JSONObject().put("id", nextId(s)).put("anime", d.getOrDefault("news_id", "null"))
                .put("title", d.get("title")).put("content", d.get("myquestion")).put("user", user.getString("id"))
                .put("date", now()).put("solution", 0).put("answers", new JSONArray());
        s.data.getJSONArray("questions").put(q);
        return ApiServer.wrap(200, new JSONObject().put("Message", "Success").put("Id", q.getInt("id")));
    }

    /**
     * ask.service: act=1 answers question id with text; act=5 votes on answer id (doact 1 up, 2
     * down; once per user), answering the rating as HTML; act=2 marks answer decision as the
     * solution (the question's author only).
     */
    static Object service(ApiServer s, Map<String, String> p) throws Exception {
        JSONObject user = signedIn(s, p);
        Map<String, String> d = ApiServer.parse(p.get("data"));
        if (user == null) {
            return ApiServer.wrap(666, new JSONObject().put("Message", "Access Denied"));
        }
        String act = d.getOrDefault("act", "");
        if (act.equals("1") && find(s, d.get("id")) != null && !d.getOrDefault("text", "").isEmpty()) {
            find(s, d.get("id")).getJSONArray("answers").put(new JSONObject().put("id", nextId(s))
                    .put("content", d.get("text")).put("user", user.getString("id")).put("date", now()).put("rating", 0));
            return ApiServer.wrap(200, new JSONObject().put("Message", "Success"));
        }
        JSONObject[] answer = answer(s, act.equals("2") ? d.get("decision") : d.get("id"));
        if (act.equals("5") && answer != null) {
            JSONObject votes = answer[1].optJSONObject("votes");
            if (votes == null) {
                answer[1].put("votes", votes = new JSONObject());
            }
            if (!votes.has(user.getString("id"))) {
                votes.put(user.getString("id"), d.get("doact"));
                answer[1].put("rating", answer[1].getInt("rating") + ("1".equals(d.get("doact")) ? 1 : -1));
            }
            return "<span>" + answer[1].getInt("rating") + "</span>";
        }
        if (act.equals("2") && answer != null && answer[0].getString("user").equals(user.getString("id"))
                && answer[0].getInt("solution") == 0) {
            answer[0].put("solution", answer[1].getInt("id"));
            return ApiServer.wrap(200, new JSONObject().put("Message", "Success"));
        }
        return ApiServer.wrap(666, new JSONObject().put("Message", "Error"));
    }

    /** v6/anime.search with format=data: QuestionAdd's shape ({"Error", "Response": {"Data": [...]}}, key "ID"). */
    static JSONObject animeSearch(ApiServer s, Map<String, String> p) throws Exception {
        String query = p.getOrDefault("query", "").toLowerCase();
        int page = Integer.parseInt(p.getOrDefault("page", "1"));
        JSONArray titles = s.data.getJSONArray("titles");
        JSONArray found = new JSONArray();
        for (int i = 0; i < titles.length(); i++) {
            JSONObject t = titles.getJSONObject(i);
            if (!query.isEmpty() && t.getJSONObject("Title").getString("Full").toLowerCase().contains(query)) {
                found.put(t);
            }
        }
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * 10; i >= 0 && i < found.length() && i < page * 10; i++) {
            JSONObject t = found.getJSONObject(i);
            JSONObject info = new JSONObject();
            for (String key : new String[] {"Year", "Genres", "Country", "Episodes", "Dubbers", "Translators", "Description"}) {
                info.put(key, t.getJSONObject("Information").getString(key));
            }
            data.put(new JSONObject().put("ID", t.getString("Id")).put("Poster", s.baseUrl() + t.getString("Poster"))
                    .put("Title", t.getJSONObject("Title")).put("Information", info).put("Rating", t.getJSONObject("Rating")));
        }
        return new JSONObject().put("Error", false).put("Response", new JSONObject().put("Data", data));
    }

    // ---- helpers ----

    private static List<JSONObject> newestFirst(ApiServer s, String anime) throws JSONException {
        JSONArray all = s.data.getJSONArray("questions");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if (anime == null || anime.equals(all.getJSONObject(i).getString("anime"))) {
                found.add(all.getJSONObject(i));
            }
        }
        found.sort((a, b) -> b.optInt("id") - a.optInt("id"));
        return found;
    }

    /** The date of the question's last answer, or of the question, as yyyyMMddHHmm. */
    private static String lastDate(JSONObject q) {
        JSONArray answers = q.optJSONArray("answers");
        String d = answers.length() == 0 ? q.optString("date") : answers.optJSONObject(answers.length() - 1).optString("date");
        return d.substring(6, 10) + d.substring(3, 5) + d.substring(0, 2) + d.substring(11);
    }

    /** One question in a list; the global list also names its title ("Anime"). */
    private static JSONObject item(ApiServer s, JSONObject q, boolean withAnime) throws Exception {
        JSONObject item = new JSONObject().put("Id", String.valueOf(q.getInt("id"))).put("Title", q.getString("title"))
                .put("Content", q.getString("content"))
                .put("User", new JSONObject().put("Name", name(s, q)).put("Avatar", avatar(s, q)))
                .put("Info", new JSONObject().put("Date", q.getString("date"))
                        .put("Answers", q.getJSONArray("answers").length()).put("Status", q.getInt("solution") == 0 ? 0 : 1));
        JSONObject title = withAnime ? s.titleOf(q.getString("anime")) : null;
        if (title != null) {
            item.put("Anime", new JSONObject().put("Id", title.getString("Id")).put("Title", title.getJSONObject("Title").getString("Russian")));
        }
        return item;
    }

    private static JSONObject post(ApiServer s, JSONObject o, int type) throws Exception {
        return new JSONObject().put("Id", String.valueOf(o.getInt("id"))).put("Content", o.getString("content"))
                .put("Author", new JSONObject().put("Name", name(s, o)).put("Avatar", avatar(s, o)))
                .put("Info", new JSONObject().put("Type", type).put("Date", o.getString("date"))
                        .put("Rating", o.optInt("rating")).put("RatingId", o.getInt("id")));
    }

    private static JSONObject find(ApiServer s, String id) throws JSONException {
        JSONArray all = s.data.getJSONArray("questions");
        for (int i = 0; i < all.length(); i++) {
            if (String.valueOf(all.getJSONObject(i).getInt("id")).equals(id)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    /** The question and the answer with this id, or null. */
    private static JSONObject[] answer(ApiServer s, String id) throws JSONException {
        JSONArray all = s.data.getJSONArray("questions");
        for (int i = 0; i < all.length(); i++) {
            JSONArray answers = all.getJSONObject(i).getJSONArray("answers");
            for (int j = 0; j < answers.length(); j++) {
                if (String.valueOf(answers.getJSONObject(j).getInt("id")).equals(id)) {
                    return new JSONObject[] {all.getJSONObject(i), answers.getJSONObject(j)};
                }
            }
        }
        return null;
    }

    /** Questions and answers share one id sequence, as the app keeps their votes in one table. */
    private static int nextId(ApiServer s) throws JSONException {
        int max = 0;
        JSONArray all = s.data.getJSONArray("questions");
        for (int i = 0; i < all.length(); i++) {
            max = Math.max(max, all.getJSONObject(i).getInt("id"));
            JSONArray answers = all.getJSONObject(i).getJSONArray("answers");
            for (int j = 0; j < answers.length(); j++) {
                max = Math.max(max, answers.getJSONObject(j).getInt("id"));
            }
        }
        return max + 1;
    }

    private static String name(ApiServer s, JSONObject o) throws JSONException {
        JSONArray users = s.data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("id").equals(o.getString("user"))) {
                return users.getJSONObject(i).getString("login");
            }
        }
        return "";
    }

    private static String avatar(ApiServer s, JSONObject o) throws JSONException {
        return s.baseUrl() + "images/avatar" + o.getString("user") + ".png";
    }

    /** The posting forms send the password as "password" (the fav.* queries as "user_password"). */
    private static JSONObject signedIn(ApiServer s, Map<String, String> p) throws Exception {
        Map<String, String> q = new HashMap<>(p);
        q.put("user_password", p.get("password"));
        return s.signedIn(q);
    }

    private static String now() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date());
    }
}
