/*
 * Builds the complete request URLs for the app's HTTP API as plain strings. Each public method
 * joins four parts: the base address from getBaseUrl, an API version folder fixed for that method
 * (v4, v5 or v6), one of the private endpoint paths, and, when it takes arguments, a query string
 * whose pairs follow the argument order. getBaseUrl consults the settings on every call, so a
 * server switch applies to every URL built afterwards. Nothing is sent from here: the methods only
 * return strings and hold no state besides the static fields.
 */
package com.calvibex.ad;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvibex.ad.database.SettingConstants;

public class ApiUrls {

    public static String siteUrl = "https://online.anidub.com/";

    /**
     * Default base address for every URL. getBaseUrl reads this field on each call, so a new value
     * assigned here reaches later URLs unless the multi-server setting supplies another base. It
     * has to end in '/', because the version folder is appended with no separator.
     */
    public static String apiUrl = "http://api.onedub.example/";

    /**
     * Paths ending in '?' are meant to be followed directly by the first name=value pair, which
     * the builders below add. Paths without it are returned as they are, with no query string.
     */
    private static String animeListEndpoint = "anime.getList";
    private static String animeInfoEndpoint = "anime.getInfo?";
    private static String animeSearchEndpoint = "anime.search?";
    private static String animeFilteredListEndpoint = "anime.getFilteredList?";
    private static String animeChronologyEndpoint = "anime.getChronology?";
    private static String animeBestCommentsEndpoint = "anime.getBestcomments?";
    private static String animeCommentsEndpoint = "anime.getComments?";
    private static String animeRatingEndpoint = "anime.getRating?";
    private static String animeCalendarEndpoint = "anime.getCalendar?";
    private static String ratingSetEndpoint = "rating.set?";
    private static String commentAddEndpoint = "comment.add";
    private static String commentEditEndpoint = "comment.edit";
    private static String deleteCommentsEndpoint = "engine/ajax/deletecomments.php?";
    private static String commentRatingEndpoint = "comment.rating?";
    private static String animeRandomEndpoint = "anime.getRandom";
    private static String animeTorrentsEndpoint = "anime.getTorrents?";
    private static String animeTorrentIdEndpoint = "anime.getTorrentId?";
    private static String animeRecommendEndpoint = "anime.getRecommend?";
    private static String animeRelatedEndpoint = "anime.getRelated?";

    private static String accountAuthEndpoint = "account.doAuth";
    private static String accountRequestEndpoint = "account.doRequest";
    private static String accountCheckEndpoint = "account.check";
    private static String accountVkAuthEndpoint = "account.doVKAuth?";

    private static String favAllEndpoint = "fav.getAll?";
    private static String favFullEndpoint = "fav.getFull?";
    private static String favCountEndpoint = "fav.getCount?";
    private static String favCheckEndpoint = "fav.Check?";
    private static String favAddEndpoint = "fav.Add?";
    private static String favDeleteEndpoint = "fav.Delete?";

    private static String askQuestionsEndpoint = "ask.getQuestions?";
    private static String askTitleQuestionsEndpoint = "ask.getTitleQuestions?";
    private static String askRecentQuestionsEndpoint = "ask.getRecentQuestions?";
    private static String askPageOfQuestionEndpoint = "ask.getPageOfQuestion?";
    private static String askAddEndpoint = "ask.add";
    private static String askServiceEndpoint = "ask.service";

    private static String calendarEndpoint = "calendar.get?";
    private static String notifyUpdatesEndpoint = "notify.getUpdates?";
    private static String infoUpdateEndpoint = "info.getUpdate";
    private static String infoServerEndpoint = "info.getServer";
    private static String infoCheckPrivilegedEndpoint = "info.checkUserIsPrivileged?";
    private static String infoDonationsEndpoint = "info.getDonations";


    /**
     * The version folder is chosen per method, not by any setting. The anime list, info, search
     * and filtered list use v6, torrent IDs and update info use v5, and the rest use v4.
     */
    public static String getAnimeList(){
        return getBaseUrl() + "v6/" + animeListEndpoint;
    }

    /**
     * The Boolean is turned into text by concatenation, so true gives
     * '...v4/calendar.get?night=true' and a null argument gives 'night=null'. The other builders
     * treat null Integer, Long and String arguments the same way.
     */
    public static String getCalendar(Boolean night){
        String restMode = "night="+night;
        return getBaseUrl() + "v4/" + calendarEndpoint + restMode;
    }

    public static String getQuestions(Integer page){
        String restMode = "page="+page;
        return getBaseUrl() + "v4/" + askQuestionsEndpoint + restMode;
    }

    /**
     * The three parameters always appear in the order id, month, year; for example id 7 and month
     * 3 yield '...anime.getCalendar?id=7&month=3&year=' followed by the year.
     */
    public static String getAnimeCalendar(Integer id, Integer month, Integer year){
        String restMode = "id="+id;
        String restMode2 = "&month="+month;
        String restMode3 = "&year="+year;
        return getBaseUrl() + "v4/" + animeCalendarEndpoint + restMode + restMode2 + restMode3;
    }

    /**
     * Besides go_rate and news_id it always adds the same fixed skin parameter, as rateComment
     * does for comment votes.
     */
    public static String setRating(Integer rate, String newsId){
        String restMode = "go_rate="+rate;
        String restMode2 = "&news_id="+newsId;
        String restMode3 = "&skin=Anidub_online";
        return getBaseUrl() + "v4/" + ratingSetEndpoint + restMode + restMode2 + restMode3;
    }

    /**
     * Every favorites builder appends user_id, user_password and user_hash, in that order, after
     * its own parameters, so the account values travel in the URL itself.
     */
    public static String getFavorites(Integer page,String user_id, String user_password, String user_hash){
        String restMode = "page="+page;
        String restMode2 = "&user_id="+user_id;
        String restMode3 = "&user_password="+user_password;
        String restMode4 = "&user_hash="+user_hash;
        return getBaseUrl() + "v4/" + favAllEndpoint + restMode + restMode2 + restMode3 + restMode4;
    }

    public static String getUpdates(Long timestamp){
        String restMode = "timestamp="+timestamp;
        return getBaseUrl() + "v4/" + notifyUpdatesEndpoint + restMode;
    }

    /**
     * Same as the one-argument form, with entries appended after timestamp exactly as given.
     */
    public static String getUpdates(Long timestamp, String entries){
        String restMode = "timestamp="+timestamp;
        String restMode2 = "&entries="+entries;
        return getBaseUrl() + "v4/" + notifyUpdatesEndpoint + restMode + restMode2;
    }

    /**
     * The four getAnimeInfo overloads each add one parameter to the previous one, always in the
     * order id, use_proxy, ip_port, login_password. A caller picks the overload that matches how
     * many of these it has.
     */
    public static String getAnimeInfo(String id){
        String restMode = "id="+id;
        return getBaseUrl() + "v6/" + animeInfoEndpoint + restMode;
    }

    public static String getAnimeInfo(String id, Boolean proxy){
        String restMode = "id="+id;
        String restMode2 = "&use_proxy="+proxy;
        return getBaseUrl() + "v6/" + animeInfoEndpoint + restMode + restMode2;
    }

    public static String getAnimeInfo(String id, Boolean proxy, String ipPort){
        String restMode = "id="+id;
        String restMode2 = "&use_proxy="+proxy;
        String restMode3 = "&ip_port="+ipPort;
        return getBaseUrl() + "v6/" + animeInfoEndpoint + restMode + restMode2 + restMode3;
    }

    public static String getAnimeInfo(String id, Boolean proxy, String ipPort, String loginPassword){
        String restMode = "id="+id;
        String restMode2 = "&use_proxy="+proxy;
        String restMode3 = "&ip_port="+ipPort;
        String restMode4 = "&login_password="+loginPassword;
        return getBaseUrl() + "v6/" + animeInfoEndpoint + restMode + restMode2 + restMode3 + restMode4;
    }

    /**
     * The query text is written as received, followed by '&page=' and the page number.
     */
    public static String searchAnime(String query, Integer page){
        String restMode = "query="+query;
        String restMode2 = "&page="+page;
        return getBaseUrl() + "v6/" + animeSearchEndpoint + restMode + restMode2;
    }

    public static String getFullFavorites(String user_id, String user_password, String user_hash){
        String restMode2 = "&user_id="+user_id;
        String restMode3 = "&user_password="+user_password;
        String restMode4 = "&user_hash="+user_hash;
        return getBaseUrl() + "v4/" + favFullEndpoint + restMode2 + restMode3 + restMode4;
    }

    /**
     * Check, add and delete use the identical id-plus-credentials query and differ only in the
     * endpoint path.
     */
    public static String checkFavorite(String id, String user_id, String user_password, String user_hash){
        String restMode = "id="+id;
        String restMode2 = "&user_id="+user_id;
        String restMode3 = "&user_password="+user_password;
        String restMode4 = "&user_hash="+user_hash;
        return getBaseUrl() + "v4/" + favCheckEndpoint + restMode + restMode2 + restMode3 + restMode4;
    }

    public static String getRandomAnime(){
        return getBaseUrl() + "v4/" + animeRandomEndpoint;
    }

    public static String getRecommendations(Integer type){
        String restMode = "type="+type;
        return getBaseUrl() + "v4/" + animeRecommendEndpoint + restMode;
    }

    public static String getChronology(String id){
        String restMode = "id="+id;
        return getBaseUrl() + "v4/" + animeChronologyEndpoint + restMode;
    }

    public static String getComments(String id, Integer page){
        String restMode = "id="+id;
        String restMode2 = "&page="+page;
        return getBaseUrl() + "v4/" + animeCommentsEndpoint + restMode + restMode2;
    }

    public static String getFavoritesCount(String user_id, String user_password, String user_hash){
        String restMode2 = "&user_id="+user_id;
        String restMode3 = "&user_password="+user_password;
        String restMode4 = "&user_hash="+user_hash;
        return getBaseUrl() + "v4/" + favCountEndpoint + restMode2 + restMode3 + restMode4;
    }

    public static String addFavorite(String id, String user_id, String user_password, String user_hash){
        String  restMode = "id="+ id;
        String restMode2 = "&user_id="+user_id;
        String restMode3 = "&user_password="+user_password;
        String restMode4 = "&user_hash="+user_hash;
        return ApiUrls.getBaseUrl() + "v4/" + favAddEndpoint + restMode + restMode2 + restMode3 + restMode4;
    }

    public static String getAuthUrl(){
        return getBaseUrl() + "v4/" + accountAuthEndpoint;
    }

    /**
     * Omits page entirely instead of sending a default; the two-argument form adds '&page=' after
     * the id.
     */
    public static String getComments(String id){
        String restMode = "id="+id;
        return getBaseUrl() + "v4/" + animeCommentsEndpoint + restMode;
    }

    public static String getTitleQuestions(String id, Integer page){
        String restMode = "id="+id;
        String restMode2 = "&page="+page;
        return getBaseUrl() + "v4/" + askTitleQuestionsEndpoint + restMode + restMode2;
    }

    public static String deleteFavorite(String id, String user_id, String user_password, String user_hash){
        String restMode = "id="+id;
        String restMode2 = "&user_id="+user_id;
        String restMode3 = "&user_password="+user_password;
        String restMode4 = "&user_hash="+user_hash;
        return getBaseUrl() + "v4/" + favDeleteEndpoint + restMode + restMode2 + restMode3 + restMode4;
    }

    public static String getRequestUrl(){
        return getBaseUrl() + "v4/" + accountRequestEndpoint;
    }

    /**
     * Shares the torrents endpoint with getTorrents but sends the search text under 'request'
     * instead of 'id'.
     */
    public static String searchTorrents(String request){
        String restMode = "request="+request;
        return getBaseUrl() + "v4/" + animeTorrentsEndpoint + restMode;
    }

    /**
     * The rate is passed as text; CommentsAdapter sends '+1' or '-1' here together with the
     * numeric comment id.
     */
    public static String rateComment(String rate, Integer commentId){
        String restMode = "go_rate="+rate;
        String restMode2 = "&comm_id="+commentId;
        String restMode3 = "&skin=Anidub_online";
        return getBaseUrl() + "v4/" + commentRatingEndpoint + restMode + restMode2 + restMode3;
    }

    public static String addComment(){
        return getBaseUrl() + "v4/" + commentAddEndpoint;
    }

    public static String getTorrents(String id){
        String restMode = "id="+id;
        return getBaseUrl() + "v4/" + animeTorrentsEndpoint + restMode;
    }

    public static String editComment(){
        return getBaseUrl() + "v4/" + commentEditEndpoint;
    }

    /**
     * Uses v5 and sends the torrent_id argument under the name id.
     */
    public static String getTorrentId(String torrent_id){
        String restMode = "id="+torrent_id;
        return getBaseUrl() + "v5/" + animeTorrentIdEndpoint + restMode;
    }

    public static String getUpdateInfo(){
        return getBaseUrl() + "v5/" + infoUpdateEndpoint;
    }

    /**
     * The id argument goes out under the name user_id.
     */
    public static String checkUserPrivileged(String id){
        String restMode = "user_id="+id;
        return getBaseUrl() + "v4/" + infoCheckPrivilegedEndpoint + restMode;
    }

    public static String getServer(){
        return getBaseUrl() + "v4/" + infoServerEndpoint;
    }

    public static String getPageOfQuestion(String id){
        String restMode = "id="+id;
        return getBaseUrl() + "v4/" + askPageOfQuestionEndpoint + restMode;
    }

    /**
     * Returns the path up to its '?' with no parameters after it; getRecentQuestions does the same
     * for the recent questions path.
     */
    public static String getFilteredAnime(){
        return getBaseUrl() + "v6/" + animeFilteredListEndpoint;
    }

    public static String addQuestion(){
        return getBaseUrl() + "v4/"  + askAddEndpoint;
    }

    public static String getAskService(){
        return getBaseUrl() + "v4/" + askServiceEndpoint;
    }

    public static String getRecentQuestions(){
        return getBaseUrl() + "v4/" + askRecentQuestionsEndpoint;
    }

    public static String getDonations(){
        return getBaseUrl() + "v4/" + infoDonationsEndpoint;
    }

    /**
     * Resolves the base for every builder: apiUrl by default, or the stored 'server' setting when
     * 'useMultiServer' is true. If the flag is set but no server is stored, the fallback literal
     * equals apiUrl's initial value, not its current one. Any exception while reading settings is
     * caught and leaves apiUrl in place, so building a URL does not fail here.
     */
    private static String getBaseUrl() {
        SharedPreferences prefs;
        String baseUrl = ApiUrls.apiUrl;
        try{
            // Read on every call rather than cached, so a settings change applies to the next URL
            // built.
            prefs = App.getInstance().getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);
            if(prefs.getBoolean("useMultiServer", false))
                baseUrl = prefs.getString("server", "http://api.onedub.example/");
        }catch(Exception e){
            // on any failure the default server is used
        }
        return baseUrl;
    }
}
