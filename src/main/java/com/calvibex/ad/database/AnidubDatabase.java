/*
 * Stores the app's local state in one SQLite database: favorites with a separate list status and
 * favorite flag, viewed-episode marks, player positions, viewing and search history, ratings,
 * likes and a notification list. SQLiteOpenHelper creates the nine tables on first open, and
 * onUpgrade adds any that are missing. Every data method works on the SQLiteDatabase the caller
 * passes in and never opens one itself, so the caller chooses readable or writable access and how
 * long it lives. Most writes first call an existence check such as hasFavorite, hasHistory or
 * hasPlayerEpisode and then update or insert, keeping one row per key. clearLastView also removes
 * the player_history rows for the same aId.
 */
package com.calvibex.ad.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.calvibex.ad.model.AccountInfo;
import com.calvibex.ad.model.TransactionInfo;
import com.calvibex.ad.model.TokenInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AnidubDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "AnidubDB";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file. A higher value makes it
     * call onUpgrade with the old number, so raising it needs a matching step there.
     */
    private static final int DATABASE_VERSION = 6;

    /**
     * status and isFav are independent. isFav=1 puts a row on the favorites list, and status holds
     * a list number where 0 means none. toggleFavorite and updateFavoriteStatus delete a row once
     * neither of them is set.
     */
    private static final String createFavTable   = "CREATE TABLE `favorites` (id INTEGER PRIMARY KEY AUTOINCREMENT,aId INTEGER,title TEXT,desc TEXT,genre TEXT,year TEXT,duber TEXT,country TEXT,image TEXT,status INTEGER DEFAULT 0,isFav INTEGER DEFAULT 0);";
    private static final String createLastViewTable = "CREATE TABLE `lastview` (id INTEGER PRIMARY KEY AUTOINCREMENT,aId INTEGER,episode INTEGER);";
    private static final String createRatingsTable = "CREATE TABLE `ratings` (id INTEGER PRIMARY KEY AUTOINCREMENT,aId INTEGER,rating INTEGER,date TEXT);";
    private static final String createQuestionLikesTable = "CREATE TABLE `question_likes` (id INTEGER PRIMARY KEY AUTOINCREMENT,aId INTEGER,like INTEGER);";
    private static final String createCommentLikesTable = "CREATE TABLE `comments_likes` (id INTEGER PRIMARY KEY AUTOINCREMENT,aId INTEGER,like INTEGER);";
    /**
     * clearLastAnimeNotify also uses this statement to recreate the table when it is missing.
     */
    private static final String createLatestTable = "CREATE TABLE `lastanime_notify` (id INTEGER PRIMARY KEY AUTOINCREMENT,number INTEGER,aId INTEGER,title TEXT,image TEXT);";
    private static final String createHistoryTable = "CREATE TABLE `history` (id INTEGER PRIMARY KEY AUTOINCREMENT,aId INTEGER,title TEXT,image TEXT,episode TEXT,date TEXT);";
    private static final String createSearchTable = "CREATE TABLE `search_history` (id INTEGER PRIMARY KEY AUTOINCREMENT,s_query TEXT);";
    private static final String createPlayerHistory = "CREATE TABLE `player_history` (id INTEGER PRIMARY KEY AUTOINCREMENT,aId INTEGER,episode INTEGER,position INTEGER);";

    public AnidubDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Resolves the path through Context.getDatabasePath without opening or creating the database.
     */
    public static String getDatabaseFilePath(Context context) {
        File dbFile = context.getDatabasePath(DATABASE_NAME);
        return dbFile.getAbsolutePath();
    }


    /**
     * Pages through saved queries newest first by id. Example: limit 10 with offset 10 yields the
     * 11th to 20th most recent. Queries are not deduplicated, so a repeated search appears once
     * per insert.
     */
    @SuppressLint({"Recycle", "Range"})
    public List<TokenInfo> getSearchHistory(final SQLiteDatabase db, final Integer limit, Integer offset){

        List<TokenInfo> searchHistory = new ArrayList<>();

        final Cursor cursor = db.rawQuery(
                "SELECT * FROM search_history" +
                        " ORDER BY id DESC" +
                        " LIMIT "+limit+" OFFSET "+offset, null);

        // moveToFirst is false on an empty result, which leaves the list empty instead of reading
        // from an invalid position.
        if (cursor.moveToFirst()) {

            do {

                TokenInfo token = new TokenInfo();

                token.setQuery(cursor.getString(cursor.getColumnIndex("s_query")));

                searchHistory.add(token);

            } while (cursor.moveToNext());

        }

        cursor.close();

        return searchHistory;
    }

    /**
     * status 0 selects the favorites list (isFav=1) whatever the status is. Any other value
     * selects the rows with that status whatever isFav holds. Ordering by id shows the most
     * recently inserted rows first, and since changing status or isFav keeps a row's id, it also
     * keeps the row's place.
     */
    @SuppressLint({"Recycle", "Range"})
    public List<AccountInfo> getFavorites(final SQLiteDatabase db, final Integer status, final Integer limit, Integer offset){

        List<AccountInfo> modeList = new ArrayList<>();
        String query = "";
        if (status == 0){
            query = "SELECT * FROM favorites WHERE isFav=1 ORDER BY id DESC LIMIT "+limit+" OFFSET "+offset;
        } else {
            query = "SELECT * FROM favorites WHERE status="+status+" ORDER BY id DESC LIMIT "+limit+" OFFSET "+offset;
        }

        final Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {

            do {

                AccountInfo mode = new AccountInfo();

                // aId is stored as INTEGER but read back as a string, which is the form most
                // methods here take it in.
                mode.setAId(cursor.getString(cursor.getColumnIndex("aId")));
                mode.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                mode.setImage(cursor.getString(cursor.getColumnIndex("image")));
                mode.setYear(cursor.getString(cursor.getColumnIndex("year")));
                mode.setCountry(cursor.getString(cursor.getColumnIndex("country")));
                mode.setGenre(cursor.getString(cursor.getColumnIndex("genre")));
                mode.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                mode.setIsFav(cursor.getInt(cursor.getColumnIndex("isFav")));

                modeList.add(mode);

            } while (cursor.moveToNext());

        }

        cursor.close();

        return modeList;
    }

    @SuppressLint("Range")
    public void clearSearchHistory(final SQLiteDatabase db){

        db.execSQL("DELETE FROM search_history");
    }

    /**
     * saveHistory keeps one row per aId, so when history is written only through it this removes a
     * single entry.
     */
    @SuppressLint("Range")
    public void deleteHistoryEntry(final SQLiteDatabase db, final Integer aId){

        db.execSQL("DELETE FROM history WHERE aId="+aId);
    }

    /**
     * Uses the same status rule as getFavorites, so it tells whether that list has at least one
     * row.
     */
    public boolean hasFavorites(final SQLiteDatabase db, final int status){

        Cursor cursor;

        if (status == 0){
            cursor = db.rawQuery("SELECT * FROM favorites WHERE isFav=1", null);
        } else {
            cursor = db.rawQuery("SELECT * FROM favorites WHERE status=" + status, null);
        }

        boolean favorites = cursor.moveToFirst();
        cursor.close();

        return favorites;
    }

    /**
     * Appends without checking number. String.valueOf turns every value into text, so a null title
     * or image is stored as the string "null", while column affinity turns numeric text back into
     * integers for number and aId.
     */
    @SuppressLint("Range")
    public void insertLastAnimeNotify(final SQLiteDatabase db, final Integer number, final Integer aId, final String title, final String image) {

        // Create a new map of values, where column names are the keys
        ContentValues cVal = new ContentValues();
        cVal.put("number", String.valueOf(number));
        cVal.put("aId", String.valueOf(aId));
        cVal.put("title", String.valueOf(title));
        cVal.put("image", String.valueOf(image));

        db.insert("lastanime_notify", null, cVal);
    }

    @SuppressLint("Range")
    public void clearLastAnimeNotify(final SQLiteDatabase db){

        // A null where clause deletes every row. If the table does not exist, it is created empty
        // so that later inserts and reads work. Any other SQLiteException ends the method without
        // being rethrown.
        try {
            db.delete("lastanime_notify", null, null);
        } catch (SQLiteException e) {
            // Recreate the table if it is missing
            if (e.getMessage().contains("no such table")) {
                db.execSQL(createLatestTable);
                return;
            }
        }
    }

    /**
     * Returns number, aId, title and image of the first row with that number, all as strings, or
     * four nulls when no row matches, so callers can index the array in either case.
     */
    @SuppressLint("Range")
    public String[] getLastAnimeNotify(final SQLiteDatabase db, final Integer number){

        final Cursor cursor = db.rawQuery("SELECT * FROM lastanime_notify WHERE number="+number,null);

        if (cursor.moveToFirst()) {

            int colNum = cursor.getColumnIndex("number");
            int colaId = cursor.getColumnIndex("aId");
            int colTitle = cursor.getColumnIndex("title");
            int colImage = cursor.getColumnIndex("image");
            String[] arrayList = new String[]{cursor.getString(colNum), cursor.getString(colaId), cursor.getString(colTitle), cursor.getString(colImage)};
            cursor.close();

            return arrayList;
        }else {
            String[] arrayList = new String[]{null,null,null, null};
            cursor.close();

            return arrayList;
        }
    }

    /**
     * Counts by loading every row, since getCount runs the query to its end.
     */
    @SuppressLint("Range")
    public int getLastAnimeNotifyCount(final SQLiteDatabase db){
        final Cursor cursor = db.rawQuery("SELECT * FROM lastanime_notify",null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * The existence check only skips issuing a delete that would match nothing.
     */
    @SuppressLint("Range")
    public void deletePlayerEpisode(final SQLiteDatabase db, final String aId, final Integer episode){

        if (hasPlayerEpisode(db, aId, episode)){
            // aId is bound as a parameter while episode is written into the SQL, and both must
            // match.
            db.execSQL("DELETE FROM player_history WHERE aId=? AND episode="+episode, new Object[]{aId});
        }
    }

    @SuppressLint("Range")
    public void deletePlayerHistory(final SQLiteDatabase db, final String aId){

        db.execSQL("DELETE FROM player_history WHERE aId=?", new Object[]{aId});
    }

    /**
     * Returns the position of the last matching row, or 0 when there is none, which is the same
     * value a never-played episode reports. savePlayerPosition keeps one row per aId and episode,
     * so the loop normally runs once.
     */
    @SuppressLint("Range")
    public int getPlayerPosition(final SQLiteDatabase db, final String aId, final Integer episode){

        int position = 0;

        final Cursor cursor = db.rawQuery("SELECT position FROM player_history WHERE aId=? AND episode=" + episode, new String[]{aId});

        if (cursor.getCount() > 0) {
            // A fresh cursor sits before its first row, so moveToNext visits every row, including
            // the first.
            while(cursor.moveToNext()){
                position = cursor.getInt(0);
            }
        }
        cursor.close();

        return position;
    }

    public boolean hasPlayerEpisode(final SQLiteDatabase db, final String aId, final Integer episode){

        Cursor cursor = db.rawQuery("SELECT * FROM player_history WHERE aId=? AND episode="+episode, new String[]{aId});
        boolean playerEpisode = cursor.moveToFirst();

        cursor.close();

        return playerEpisode;
    }

    /**
     * Upserts on the aId and episode pair: an existing row gets its position replaced, and
     * otherwise one row is inserted. This keeps one row per pair as long as writes come through
     * here.
     */
    public void savePlayerPosition(final SQLiteDatabase db, final String aId, final Long position, final Integer episode){

        if (hasPlayerEpisode(db, aId, episode)){
            db.execSQL("UPDATE player_history SET position="+position+" WHERE aId=? AND episode="+episode, new Object[]{aId});
        }else {
            ContentValues cVal = new ContentValues();
            cVal.put("aId", aId);
            cVal.put("episode", episode);
            cVal.put("position", position);

            db.insert("player_history", null, cVal);
        }

    }

    /**
     * True only when a row exists and its isFav is 1. A row kept only for its status returns
     * false, unlike with hasFavorite.
     */
    public boolean isFavorite(final SQLiteDatabase db, final String aId){

        Cursor cursor = db.rawQuery("SELECT * FROM favorites WHERE aId=? AND isFav=1", new String[]{aId});
        boolean favorite = cursor.moveToFirst();

        cursor.close();
        return favorite;
    }

    /**
     * Collects the aId of every row with status 1, regardless of isFav. The array is sized from
     * getCount before reading, so it has one entry per row and is empty, not null, when no row
     * matches.
     */
    @SuppressLint("Range")
    public String[] getWatchingFavoriteIds(final SQLiteDatabase db){

        final Cursor cursor = db.rawQuery("SELECT * FROM favorites WHERE status=1",null);

        String[] aIds = new String[cursor.getCount()];

        if (cursor.moveToFirst()) {

            int index = 0;

            do {
                aIds[index] = cursor.getString(cursor.getColumnIndex("aId"));
                index = index + 1;
            } while (cursor.moveToNext());
        }
        cursor.close();

        return aIds;
    }


    public boolean hasHistory(final SQLiteDatabase db, final String aId){

        Cursor cursor = db.rawQuery("SELECT * FROM history WHERE aId=?", new String[]{aId});
        boolean history = cursor.moveToFirst();

        cursor.close();
        return history;
    }

    /**
     * Keyed by aId. An existing entry gets only its episode and date replaced and keeps the title
     * and image from its first insert; otherwise a full row is added. Each call moves the entry to
     * the front of getHistory, which sorts by date.
     */
    public void saveHistory(final SQLiteDatabase db, final String aId, final String title, final String image, final String episode, Long currentTime){

        if (hasHistory(db, aId)) {
            db.execSQL("UPDATE history SET episode = ?, date = '"+currentTime+"' WHERE aId=?", new Object[]{episode, aId});
        } else {
            ContentValues cVal = new ContentValues();
            cVal.put("aId", aId);
            cVal.put("title", title);
            cVal.put("image", image);
            cVal.put("episode", episode);
            cVal.put("date", currentTime);

            db.insert("history", null, cVal);
        }

    }

    /**
     * Runs the same update as saveHistory but never inserts, so an aId with no history entry still
     * has none afterwards.
     */
    public void updateHistoryEpisode(final SQLiteDatabase db, final String aId, final String episode, final Long time){

        if (hasHistory(db, aId)) {
            db.execSQL("UPDATE history SET episode = ?, date = '"+time+"' WHERE aId=?", new Object[]{episode, aId});
        }

    }

    /**
     * Pages through entries with the latest date first. date is read back as a long, the form the
     * callers pass in.
     */
    @SuppressLint("Range")
    public List<TransactionInfo> getHistory(final SQLiteDatabase db, final Integer limit, Integer offset){

        List<TransactionInfo> historyList = new ArrayList<>();

        final Cursor cursor = db.rawQuery(
                "SELECT * FROM history" +
                        " ORDER BY date DESC" +
                        " LIMIT "+limit+" OFFSET "+offset, null);

        if (cursor.moveToFirst()) {

            do {

                TransactionInfo mode = new TransactionInfo();

                mode.setAId(cursor.getString(cursor.getColumnIndex("aId")));
                mode.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                mode.setImage(cursor.getString(cursor.getColumnIndex("image")));
                mode.setEpisode(cursor.getString(cursor.getColumnIndex("episode")));
                mode.setDate(cursor.getLong(cursor.getColumnIndex("date")));

                historyList.add(mode);

            } while (cursor.moveToNext());

        }

        cursor.close();

        return historyList;
    }

    @SuppressLint("Range")
    public void clearHistory(final SQLiteDatabase db){

        db.execSQL("DELETE FROM history");
    }

    /**
     * Always appends, even when the same query is already stored.
     */
    public void insertSearchQuery(final SQLiteDatabase db, final String query){

        ContentValues cVal = new ContentValues();
        cVal.put("s_query", query);

        db.insert("search_history", null, cVal);
    }

    /**
     * For an existing row only isFav changes, and the stored details and status stay as they were.
     * A new row gets every detail, and its status takes the default 0.
     */
    public void saveFavorite(final SQLiteDatabase db, final String aId, final String title, final String desc, final String genre, final String year, final String duber, final String country, final String image, final Integer isFav){



        if (hasFavorite(db, aId)) {
            db.execSQL("UPDATE favorites SET isFav = "+isFav+" WHERE aId=?", new Object[]{aId});
        } else {
            ContentValues cVal = new ContentValues();
            cVal.put("aId", aId);
            cVal.put("title", title);
            cVal.put("desc", desc);
            cVal.put("genre", genre);
            cVal.put("year", year);
            cVal.put("duber", duber);
            cVal.put("country", country);
            cVal.put("image", image);
            cVal.put("isFav", isFav);

            db.insert("favorites", null, cVal);
        }

    }

    /**
     * An existing row has status changed; status 0 drops a row that is not a favourite. A new row is inserted with isFav at its default of
     * 0, so it does not appear in the isFav=1 list.
     */
    public void updateFavoriteStatus(final SQLiteDatabase db, final String aId, final String title, final String desc, final String genre, final String year, final String duber, final String country, final String image, final Integer status){



        // Example: a row with status 2 and isFav 1, given status 0, takes this branch and stays a
        // favorite with status 0. The same row with isFav 0 takes the next branch and is deleted.
        // An aId with no row is inserted, even when status is 0.
        if (hasFavorite(db, aId) && (status != 0 || isFavorite(db, aId))) {
            db.execSQL("UPDATE favorites SET status = "+status+" WHERE aId=?", new Object[]{aId});
        } else if(hasFavorite(db, aId) && status == 0){
            deleteFavorite(db, aId);
        } else {
            ContentValues cVal = new ContentValues();
            cVal.put("aId", aId);
            cVal.put("title", title);
            cVal.put("desc", desc);
            cVal.put("genre", genre);
            cVal.put("year", year);
            cVal.put("duber", duber);
            cVal.put("country", country);
            cVal.put("image", image);
            cVal.put("status", status);

            db.insert("favorites", null, cVal);
        }

    }

    /**
     * Counts only the isFav=1 list, not rows kept for a status.
     */
    @SuppressLint("Range")
    public int getFavoriteCount(final SQLiteDatabase db){

        final Cursor cursor = db.rawQuery("SELECT * FROM favorites WHERE isFav=1",null);
        int count = cursor.getCount();
        cursor.close();

        return count;
    }

    /**
     * True for any row with this aId, whether it is a favorite, has a status, or neither.
     */
    public boolean hasFavorite(final SQLiteDatabase db, final String aId){

        Cursor cursor = db.rawQuery("SELECT * FROM favorites WHERE aId=?", new String[]{aId});
        boolean favorite = cursor.moveToFirst();

        cursor.close();

        return favorite;
    }

    @SuppressLint("Range")
    public void toggleFavorite(final SQLiteDatabase db, final String aId){

        // Drop the row if it carries no status, otherwise only clear the favorite flag
        if (getFavoriteStatus(db, aId) == 0) {
            // getFavoriteStatus also returns 0 for an aId with no row, and in that case this
            // delete matches nothing.
            deleteFavorite(db, aId);
        } else {
            db.execSQL("UPDATE favorites SET isFav = 0 WHERE aId=?", new Object[]{aId});
        }

    }

    @SuppressLint("Range")
    public void deleteFavorite(final SQLiteDatabase db, final String aId){

        db.execSQL("DELETE FROM favorites WHERE aId=?", new Object[]{aId});
    }

    /**
     * Rows come back in ascending episode order, so the last one read is the highest, and
     * subtracting 1 turns the 1-based episode into an index. Example: rows 1, 2 and 5 give 4. No
     * rows give 0, the same result as a single row with episode 1.
     */
    @SuppressLint("Range")
    public int getLastViewEpisode(final SQLiteDatabase db, final String aId){

        final Cursor cursor = db.rawQuery("SELECT episode FROM lastview WHERE aId=? ORDER BY episode ASC", new String[]{aId});

        int episode = 0;

        // Highest viewed episode, zero-based
        if (cursor.getCount() > 0) {
            while(cursor.moveToNext()){
                episode = cursor.getInt(0)-1;
            }
        }

        cursor.close();

        return episode;
    }

    /**
     * Returns the status of the last row read for the aId, or 0 when there is no row, so callers
     * cannot tell a missing row from status 0.
     */
    @SuppressLint("Range")
    public int getFavoriteStatus(final SQLiteDatabase db, final String aId){

        final Cursor cursor = db.rawQuery("SELECT status FROM favorites WHERE aId=?", new String[]{aId});

        int status = 0;

        if (cursor.getCount() > 0) {
            while(cursor.moveToNext()){
                status = cursor.getInt(0);
            }
        }
        cursor.close();

        return status;
    }

    /**
     * Skips the insert when the same aId and episode pair already exists, so each pair is stored
     * once.
     */
    public void insertLastView(final SQLiteDatabase db, final Integer aId, final Integer episode){

        if (!hasLastView(db, aId, episode)) {

            ContentValues cVal = new ContentValues();
            cVal.put("aId", aId);
            cVal.put("episode", episode);

            db.insert("lastview", null, cVal);
        }

    }

    /**
     * Replaces the viewed marks for aId with episodes 1 through last_episode. clearLastView first
     * removes the old marks and, through deletePlayerHistory, the saved player positions for that
     * aId. Example: last_episode 3 writes episodes 1, 2 and 3, while 0 or less writes none. The
     * inserts run in one transaction, so they are committed together rather than once per row.
     */
    public void insertLastViewEpisodes(final SQLiteDatabase db, final String aId, final Integer last_episode){

        clearLastView(db, aId);
        db.beginTransaction();

        for (int i = 1; i <= last_episode; i++) {

            db.execSQL("INSERT INTO lastview (aId, episode) VALUES (?, "+i+")", new Object[]{aId});

        }

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Unmarks a single episode and leaves player positions in place, unlike clearLastView.
     */
    @SuppressLint("Range")
    public void deleteLastView(final SQLiteDatabase db, final Integer aId, final Integer episode){

        db.execSQL("DELETE FROM lastview WHERE aId="+aId+" AND episode="+episode);
    }

    /**
     * Also deletes every player_history row for the aId, so saved resume positions go together
     * with the marks.
     */
    @SuppressLint("Range")
    public void clearLastView(final SQLiteDatabase db, final String aId){

        db.execSQL("DELETE FROM lastview WHERE aId=?", new Object[]{aId});
        deletePlayerHistory(db, aId);
    }

    public boolean hasLastView(final SQLiteDatabase db, final Integer aId, final Integer episode){

        Cursor cursor = db.rawQuery("SELECT * FROM lastview WHERE aId="+aId+" AND episode="+episode, null);
        boolean lastView = cursor.moveToFirst();

        cursor.close();
        return lastView;
    }

    /**
     * insertRating always appends, so several rows can share an aId. This returns aId, rating and
     * date of the first row the query yields, or three nulls when there is none.
     */
    @SuppressLint("Range")
    public String[] getRating(final SQLiteDatabase db, final String aId){

        final Cursor cursor = db.rawQuery("SELECT * FROM ratings WHERE aId=?", new String[]{aId});

        if (cursor.moveToFirst()) {

            cursor.getColumnIndex("id");
            int colaId = cursor.getColumnIndex("aId");
            int colRating = cursor.getColumnIndex("rating");
            int colDate = cursor.getColumnIndex("date");
            String[] arrayList = new String[]{cursor.getString(colaId),cursor.getString(colRating),cursor.getString(colDate)};
            cursor.close();

            return arrayList;
        }else {
            String[] arrayList = new String[]{null,null,null};
            cursor.close();
            return arrayList;
        }
    }

    /**
     * Returns aId and like of the first row for the id as strings, or an array of nulls when there
     * is none.
     */
    @SuppressLint("Range")
    public String[] getCommentLikes(final SQLiteDatabase db, final Integer aId){

        final Cursor cursor = db.rawQuery("SELECT * FROM comments_likes WHERE aId="+aId,null);

        if (cursor.moveToFirst()) {

            int colId = cursor.getColumnIndex("id");
            int colaId = cursor.getColumnIndex("aId");
            int colLike = cursor.getColumnIndex("like");
            String[] arrayList = new String[]{cursor.getString(colaId),cursor.getString(colLike)};
            cursor.close();

            return arrayList;
        } else {
            String[] arrayList = new String[]{null,null,null};
            cursor.close();

            return arrayList;
        }
    }

    /**
     * Reads the question_likes table the same way getCommentLikes reads comments_likes.
     */
    @SuppressLint("Range")
    public String[] getQuestionLikes(final SQLiteDatabase db, final Integer aId){

        final Cursor cursor = db.rawQuery("SELECT * FROM question_likes WHERE aId="+aId,null);

        if (cursor.moveToFirst()) {

            int colId = cursor.getColumnIndex("id");
            int colaId = cursor.getColumnIndex("aId");
            int colLike = cursor.getColumnIndex("like");
            String[] arrayList = new String[]{cursor.getString(colaId),cursor.getString(colLike)};
            cursor.close();

            return arrayList;
        }else {
            String[] arrayList = new String[]{null,null,null};
            cursor.close();

            return arrayList;
        }
    }

    public boolean hasQuestionLike(final SQLiteDatabase db, final Integer aId){

        Cursor cursor = db.rawQuery("SELECT * FROM question_likes WHERE aId="+aId, null);
        boolean questionLike = cursor.moveToFirst();

        cursor.close();
        return questionLike;
    }

    /**
     * Stores only the first like for an aId. Later calls are ignored, even with a different value,
     * so the stored value never changes here.
     */
    public void insertQuestionLike(final SQLiteDatabase db, final Integer aId, final Integer like){

        if (!hasQuestionLike(db, aId)) {
            ContentValues cVal = new ContentValues();
            cVal.put("aId", String.valueOf(aId));
            cVal.put("like", String.valueOf(like));

            db.insert("question_likes", null, cVal);
        }

    }

    /**
     * Keeps the same one-row-per-aId rule as insertQuestionLike, with the existence check done
     * inline.
     */
    public void insertCommentLike(final SQLiteDatabase db, final Integer aId, final Integer like){

        Cursor cursor = db.rawQuery("SELECT * FROM comments_likes WHERE aId="+aId, null);
        boolean commentLike = cursor.moveToFirst();
        cursor.close();

        if (!commentLike) {
            ContentValues cVal = new ContentValues();
            cVal.put("aId", String.valueOf(aId));
            cVal.put("like", String.valueOf(like));

            db.insert("comments_likes", null, cVal);
        }

    }

    /**
     * Appends without checking for an existing row for the aId.
     */
    public void insertRating(final SQLiteDatabase db, final String aId, final Integer rating, final String date){

        ContentValues cVal = new ContentValues();
        cVal.put("aId", aId);
        cVal.put("rating", rating);
        cVal.put("date", date);

        db.insert("ratings", null, cVal);
    }

    /**
     * Runs only when the file has no schema yet. It creates all nine tables at the current
     * version, and onUpgrade is not called in that case.
     */
    @Override
    public void onCreate(SQLiteDatabase db){

        db.execSQL(createFavTable);
        db.execSQL(createLastViewTable);
        db.execSQL(createRatingsTable);
        db.execSQL(createQuestionLikesTable);
        db.execSQL(createCommentLikesTable);
        db.execSQL(createLatestTable);
        db.execSQL(createHistoryTable);
        db.execSQL(createSearchTable);
        db.execSQL(createPlayerHistory);
    }

    /**
     * Any install older than version 6 gets six tables added with IF NOT EXISTS, leaving existing
     * tables and rows untouched. favorites, lastview and ratings are not created here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion){

        if (oldversion < 6) {
            db.execSQL("CREATE TABLE IF NOT EXISTS `question_likes` (id INTEGER PRIMARY KEY AUTOINCREMENT,aId INTEGER,like INTEGER);");
            db.execSQL("CREATE TABLE IF NOT EXISTS `comments_likes` (id INTEGER PRIMARY KEY AUTOINCREMENT,aId INTEGER,like INTEGER);");
            db.execSQL("CREATE TABLE IF NOT EXISTS `lastanime_notify` (id INTEGER PRIMARY KEY AUTOINCREMENT,number INTEGER,aId INTEGER,title TEXT,image TEXT);");
            db.execSQL("CREATE TABLE IF NOT EXISTS `history` (id INTEGER PRIMARY KEY AUTOINCREMENT,aId INTEGER,title TEXT,image TEXT,episode TEXT,date INTEGER);");
            db.execSQL("CREATE TABLE IF NOT EXISTS `search_history` (id INTEGER PRIMARY KEY AUTOINCREMENT,s_query TEXT);");
            db.execSQL("CREATE TABLE IF NOT EXISTS `player_history` (id INTEGER PRIMARY KEY AUTOINCREMENT,aId INTEGER,episode INTEGER,position INTEGER);");
        }

    }
}
