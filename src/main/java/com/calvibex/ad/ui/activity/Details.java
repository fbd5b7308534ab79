package com.calvibex.ad.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvibex.ad.ApiUrls;
import com.calvibex.ad.R;
import com.calvibex.ad.adapter.ChronologyAdapter;
import com.calvibex.ad.adapter.RelatedAdapter;
import com.calvibex.ad.adapter.ScreenshotAdapter;
import com.calvibex.ad.database.AnidubDatabase;
import com.calvibex.ad.database.AppUtils;
import com.calvibex.ad.database.SettingConstants;
import com.calvibex.ad.database.ThemeUtils;
import com.calvibex.ad.model.ItemDetail;
import com.calvibex.ad.model.LinkInfo;
import com.calvibex.ad.model.NameInfo;
import com.calvibex.ad.model.UserInfo;
import com.calvibex.ad.ui.fragment.BestCommentsFragment;
import com.calvibex.ad.ui.fragment.RatingFragment;
import com.calvibex.ad.ui.fragment.EpisodesFragment;
import com.calvibex.ad.util.MemoryCache;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The title screen, opened with the title's "id" (String) or the title itself as "feed". It loads
 * v6/anime.getInfo (through the proxy the proxy settings name) and shows the title, its chronology,
 * related titles, screenshots, best comments and the user's rating; its menu keeps the favourite
 * and the watch status as the lists do.
 */
public class Details extends AppCompatActivity {

    private static final int[] STATUS_ITEMS = {R.id.empty, R.id.watching, R.id.completed, R.id.plan_to_watch,
            R.id.dropped, R.id.on_hold, R.id.rewatching};

    private String id, accUser, accPassword, accHash;
    private boolean favLocal, favorite;
    private JSONObject anime, title, info;
    private AnidubDatabase dbHelper;
    private SQLiteDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyNightModeTheme(this);
        setContentView(R.layout.activity_details);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        Bundle extras = getIntent().getExtras();
        id = extras.getString("id");
        if (id == null) id = ((ItemDetail) extras.getSerializable("feed")).getId();

        SharedPreferences prefs = getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);
        accUser = prefs.getString("acc_user", "");
        accPassword = prefs.getString("acc_password", "");
        accHash = prefs.getString("acc_hash", "");
        favLocal = prefs.getBoolean("fav_local", false);
        dbHelper = new AnidubDatabase(this);
        db = dbHelper.getWritableDatabase();

        String ipPort = prefs.getString("proxy_ip_port", "");
        String loginPassword = prefs.getString("proxy_login_password", "");
        String url;
        if (!prefs.getBoolean("use_proxy", false)) url = ApiUrls.getAnimeInfo(id);
        else if (ipPort.isEmpty()) url = ApiUrls.getAnimeInfo(id, true);
        else if (loginPassword.isEmpty()) url = ApiUrls.getAnimeInfo(id, true, ipPort);
        else url = ApiUrls.getAnimeInfo(id, true, ipPort, loginPassword);

        new AsyncHttpClient().get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                anime = response.optJSONObject("Response");
                if (anime == null) {
                    Toast.makeText(Details.this, R.string.error_try_again_later, Toast.LENGTH_SHORT).show();
                    return;
                }
                showTitle();
                invalidateOptionsMenu();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Toast.makeText(Details.this, R.string.error_try_again_later, Toast.LENGTH_SHORT).show();
            }
        });

        // Server favourites for a signed-in user without offline favourites, else the local table
        if (!accUser.equals("") && !favLocal) {
            new AsyncHttpClient().get(ApiUrls.checkFavorite(id, accUser, accPassword, accHash), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    favorite = response.optJSONObject("Responce").optInt("Message") == 1;
                    invalidateOptionsMenu();
                }
            });
        } else {
            favorite = dbHelper.isFavorite(db, id);
        }
    }

    private void showTitle() {
        title = anime.optJSONObject("Title");
        info = anime.optJSONObject("Information");
        final JSONObject rating = anime.optJSONObject("Rating");

        getSupportActionBar().setTitle(title.optString("Russian"));
        Picasso.with(this).load(anime.optString("Poster")).error(R.drawable.placeholder).placeholder(R.drawable.placeholder)
                .into((ImageView) findViewById(R.id.poster));
        ((TextView) findViewById(R.id.ruTitle)).setText(title.optString("Russian"));
        ((TextView) findViewById(R.id.title)).setText(title.optString("Original"));
        ((TextView) findViewById(R.id.genre)).setText(getString(R.string.details_genre, info.optString("Genres")));
        ((TextView) findViewById(R.id.year)).setText(getString(R.string.details_year, info.optString("Year")));
        ((TextView) findViewById(R.id.rating)).setText(getString(R.string.details_rating, rating.optString("Grade"), rating.optString("Votes")));
        ((TextView) findViewById(R.id.description)).setText(info.optString("Description"));

        findViewById(R.id.more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Details.this, DetailFullInfo.class);
                intent.putExtra("type", rating.optInt("Type"));
                intent.putExtra("rating", rating.optString("Grade"));
                intent.putExtra("votes", rating.optString("Votes"));
                intent.putExtra("country", info.optString("Country"));
                intent.putExtra("translation", info.optString("Translators"));
                intent.putExtra("studio", info.optString("Studio"));
                intent.putExtra("release", info.optString("Release"));
                intent.putExtra("director", info.optString("Director"));
                intent.putExtra("author", info.optString("Author"));
                intent.putExtra("title", title.optString("Full"));
                intent.putExtra("desc", info.optString("Description"));
                startActivity(intent);
            }
        });
        findViewById(R.id.episodes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MemoryCache memoryCache = MemoryCache.getInstance();
                memoryCache.put("id", id);
                memoryCache.put("title", title.optString("Full"));
                memoryCache.put("image", anime.optString("Poster"));
                memoryCache.put("array", anime.optJSONObject("Episodes").toString());
                new EpisodesFragment().show(getSupportFragmentManager(), "episodes");
            }
        });
        findViewById(R.id.comments).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Details.this, Comments.class).putExtra("id", id));
            }
        });
        findViewById(R.id.questions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Details.this, QuestionsTitle.class).putExtra("id", id).putExtra("title", title.optString("Russian")));
            }
        });
        findViewById(R.id.torrents).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Details.this, Torrents.class).putExtra("title", title.optString("Russian")));
            }
        });
        findViewById(R.id.calendar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Details.this, TitleCalendar.class).putExtra("id", id));
            }
        });

        ArrayList<UserInfo> chronology = new ArrayList<>();
        JSONArray array = anime.optJSONArray("Chronology");
        for (int i = 0; i < array.length(); i++) {
            UserInfo item = new UserInfo();
            item.setId(array.optJSONObject(i).optString("Id"));
            item.setTitle(array.optJSONObject(i).optString("Title"));
            chronology.add(item);
        }
        fill((LinearLayout) findViewById(R.id.chronology), new ChronologyAdapter(this, chronology));

        ArrayList<NameInfo> related = new ArrayList<>();
        array = anime.optJSONArray("Related");
        for (int i = 0; i < array.length(); i++) {
            NameInfo item = new NameInfo();
            item.setId(array.optJSONObject(i).optString("Id"));
            item.setTitle(array.optJSONObject(i).optString("Title"));
            related.add(item);
        }
        LinearLayout relatedLayout = (LinearLayout) findViewById(R.id.related);
        fill(relatedLayout, new RelatedAdapter(this, related));
        for (int i = 0; i < related.size(); i++) {
            final String relatedId = related.get(i).getId();
            if (!relatedId.equals("null")) {
                relatedLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Details.this, Details.class).putExtra("id", relatedId));
                    }
                });
            }
        }

        ArrayList<LinkInfo> screenshots = new ArrayList<>();
        array = anime.optJSONArray("Screenshots");
        for (int i = 0; i < array.length(); i++) {
            LinkInfo item = new LinkInfo();
            item.setUrl(array.optString(i));
            screenshots.add(item);
        }
        RecyclerView screenshotsView = (RecyclerView) findViewById(R.id.screenshots);
        screenshotsView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        screenshotsView.setAdapter(new ScreenshotAdapter(this, screenshots));

        // The three best comments; a missing one stays null
        String[] comments = new String[3], names = new String[3], images = new String[3];
        array = anime.optJSONArray("BestComments");
        for (int i = 0; i < array.length() && i < 3; i++) {
            comments[i] = array.optJSONObject(i).optString("Comment");
            names[i] = array.optJSONObject(i).optJSONObject("User").optString("Name");
            images[i] = array.optJSONObject(i).optJSONObject("User").optString("Image");
        }
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("loginId", accUser);
        args.putStringArray("comments", comments);
        args.putStringArray("names", names);
        args.putStringArray("images", images);
        BestCommentsFragment bestComments = new BestCommentsFragment();
        bestComments.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.bestComments, bestComments).commitAllowingStateLoss();

        // Only a signed-in user rates
        if (!accUser.equals("")) {
            Bundle ratingArgs = new Bundle();
            ratingArgs.putString("id", id);
            RatingFragment ratingCard = new RatingFragment();
            ratingCard.setArguments(ratingArgs);
            getSupportFragmentManager().beginTransaction().replace(R.id.ratingCard, ratingCard).commitAllowingStateLoss();
        }
    }

    private static void fill(LinearLayout layout, BaseAdapter adapter) {
        for (int i = 0; i < adapter.getCount(); i++) {
            layout.addView(adapter.getView(i, null, layout));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (anime != null) {
            getMenuInflater().inflate(R.menu.menu_popup_title, menu);
            menu.removeItem(favorite ? R.id.addfav : R.id.delfav);
            menu.getItem(1).getSubMenu().getItem(dbHelper.getFavoriteStatus(db, id)).setChecked(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean server = !accUser.equals("") && !favLocal;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.addfav:
                if (server)
                    new AppUtils.DeleteRequestTask().execute(new String[]{ApiUrls.addFavorite(id, accUser, accPassword, accHash)});
                else
                    dbHelper.saveFavorite(db, id, title.optString("Full"), info.optString("Description"), info.optString("Genres"), info.optString("Year"),
                            info.optString("Dubbers"), info.optString("Country"), anime.optString("Poster"), 1);
                favorite = true;
                invalidateOptionsMenu();
                Toast.makeText(this, "\"" + title.optString("Russian") + getString(R.string.added_to_favorites), Toast.LENGTH_SHORT).show();
                return true;
            case R.id.delfav:
                if (server)
                    new AppUtils.DeleteRequestTask().execute(new String[]{ApiUrls.deleteFavorite(id, accUser, accPassword, accHash)});
                else
                    dbHelper.toggleFavorite(db, id);
                favorite = false;
                invalidateOptionsMenu();
                Toast.makeText(this, "\"" + title.optString("Russian") + getString(R.string.removed_from_favorites), Toast.LENGTH_SHORT).show();
                return true;
        }
        // Watch-status changes always go to the local database, as in the lists
        for (int status = 0; status < STATUS_ITEMS.length; status++) {
            if (item.getItemId() == STATUS_ITEMS[status]) {
                dbHelper.updateFavoriteStatus(db, id, title.optString("Full"), info.optString("Description"), info.optString("Genres"), info.optString("Year"),
                        info.optString("Dubbers"), info.optString("Country"), anime.optString("Poster"), status);
                invalidateOptionsMenu();
                Toast.makeText(this, R.string.favorite_saved, Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
