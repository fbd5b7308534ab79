/*
 * Collects a question (subject and body) tied to an optional anime and returns it to the calling
 * activity as a result. The anime is either passed in through the intent, which fixes it, or
 * picked from a live search. Edits to the anime field are debounced and sent to the search API,
 * and the JSON reply is parsed into ItemDetail rows for the list. Picking a row stores its id and
 * switches searching off until the field is focused again. Watchers on the subject and body keep
 * the send menu item enabled only while both have text. Sending checks length limits first and
 * then finishes with RESULT_OK.
 */
package com.calvibex.ad.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.calvibex.ad.ApiUrls;
import com.calvibex.ad.R;
import com.calvibex.ad.adapter.AnimeQuestionAdapter;
import com.calvibex.ad.database.AppUtils;
import com.calvibex.ad.database.SettingConstants;
import com.calvibex.ad.database.ThemeUtils;
import com.calvibex.ad.model.ItemDetail;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionAdd extends AppCompatActivity {

    private EditText animeField;
    private EditText titleField;
    private EditText questionField;
    private TextView hintView;
    private MenuItem sendItem;

    private ListView listView;
    /**
     * One list is reused for every search and is cleared at the start of each successful response.
     */
    private List<ItemDetail> items = new ArrayList<>();
    private RelativeLayout resultsLayout;

    /**
     * The handler and the current runnable implement the debounce: only the latest pending search
     * survives.
     */
    private Handler handler = new Handler();
    private Runnable searchRunnable;

    private SharedPreferences preferences;

    private TextView toolbarTitle;
    private InputMethodManager inputMethodManager;
    /**
     * Holds the last text sent to search, so the focus listener can restore the query after a
     * pick.
     */
    private String lastQuery;

    /**
     * The id and title of the chosen anime; animeId is put into the result and stays null if
     * nothing was chosen.
     */
    private String animeId = null;
    private String animeTitle = null;
    /**
     * Set to false after a result is picked, so that writing the chosen title into the field does
     * not trigger a new search.
     */
    private boolean searchEnabled = true;
    /**
     * True when the anime came from the intent; the field is then locked and never reset to a
     * query.
     */
    private boolean hasPrefilledAnime = false;

    /**
     * Both start true, so send stays disabled until each field gets at least one character.
     */
    private boolean subjectEmpty = true;
    private boolean bodyEmpty = true;

    private View gradientShadow;

    /**
     * A body must be longer than this value, so at least 6 characters, to be sent.
     */
    private static final Integer minBodyLength = 5;

    /**
     * Sizes the list to the full height of all its rows by measuring each adapter view with
     * UNSPECIFIED specs and adding the dividers between them.
     */
    public static void fitListViewHeight(ListView myListView) {
        ListAdapter myListAdapter = myListView.getAdapter();
        if (myListAdapter == null) {
            // do nothing when adapter is null
            return;
        }
        int totalHeight = 0;
        for (int index = 0; index < myListAdapter.getCount(); index++) {
            View listItem = myListAdapter.getView(index, null, myListView);
            listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = myListView.getLayoutParams();
        // For example, 3 rows of 120 px with a 2 px divider give 360 + 2 × 2 = 364 px.
        params.height = totalHeight + (myListView.getDividerHeight() * (myListAdapter.getCount() - 1));
        myListView.setLayoutParams(params);
        // print height of adapter on log
        Log.i("height of listItem:", String.valueOf(totalHeight));
    }

    public void searchAnime(String searchUrl) {

        // The same endpoint answers the Search screen in another shape: this form asks for its own.
        searchUrl += "&format=data";
        // A new client is created for each call, and earlier requests are not cancelled when a new
        // search starts.
        AsyncHttpClient client = new AsyncHttpClient();
        client.get(searchUrl, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish() {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                boolean empty = false;
                items.clear();

                try {
                    // getBoolean throws if "Error" is missing or not a boolean, which lands in the
                    // JSONException catch below.
                    Boolean error = response.getBoolean("Error");
                    JSONObject responseJson = response.optJSONObject("Response");

                    if (!error) {
                        JSONArray data = responseJson.optJSONArray("Data");

                        if (items == null) items = new ArrayList<>();
                        // An empty "Data" array counts as no results and hides the list, the same
                        // as an error flag.
                        if (data.length() != 0) {
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject animeObject = data.optJSONObject(i);
                                // getJSONObject and getString throw on a missing key; the loop
                                // then stops, the rows parsed so far are kept, and since empty
                                // stays false those rows are still shown.
                                JSONObject titleObject = animeObject.getJSONObject("Title");

                                String titleFull = titleObject.getString("Full");
                                String titleRussian = titleObject.getString("Russian");
                                String titleOriginal = titleObject.getString("Original");
                                String titleEpisodes = titleObject.getString("Episodes");

                                JSONObject informationObject = animeObject.getJSONObject("Information");

                                String informationYear = informationObject.getString("Year");
                                String informationGenres = informationObject.getString("Genres");
                                String informationCountry = informationObject.getString("Country");
                                String informationEpisodes = informationObject.getString("Episodes");
                                String informationDubbers = informationObject.getString("Dubbers");
                                String informationTranslators = informationObject.getString("Translators");
                                String informationDescription = informationObject.getString("Description");

                                JSONObject ratingObject = animeObject.getJSONObject("Rating");
                                Integer ratingType = ratingObject.getInt("Type");
                                String ratingVotes = ratingObject.getString("Votes");
                                String ratingGrade = ratingObject.getString("Grade");

                                ItemDetail searchItem = new ItemDetail();
                                // ID and Poster use optString, so a missing key gives an empty
                                // string instead of an exception.
                                searchItem.setId(animeObject.optString("ID"));
                                searchItem.setPoster(animeObject.optString("Poster"));

                                searchItem.setTitleFull(titleFull);
                                searchItem.setTitleOriginal(titleOriginal);
                                searchItem.setTitleRussian(titleRussian);
                                searchItem.setTitleEpisodes(titleEpisodes);

                                searchItem.setRatingType(ratingType);
                                searchItem.setRatingVotes(ratingVotes);
                                searchItem.setRatingGrade(ratingGrade);

                                searchItem.setGenres(informationGenres);
                                searchItem.setYear(informationYear);
                                searchItem.setCountry(informationCountry);
                                searchItem.setEpisodes(informationEpisodes);
                                searchItem.setDubbers(informationDubbers);
                                searchItem.setTranslators(informationTranslators);
                                searchItem.setDescription(informationDescription);

                                items.add(searchItem);
                            }
                        } else {
                            empty = true;
                        }
                    } else empty = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The progress bar is also hidden here, before the list is redrawn, in addition to
                // onFinish.
                findViewById(R.id.progressBar).setVisibility(View.GONE);

                try {
                    if (!empty) {
                        resultsLayout.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.VISIBLE);

                        // A fresh adapter is built on every response, and the list is then resized
                        // so it is as tall as all its rows.
                        AnimeQuestionAdapter adapter = new AnimeQuestionAdapter(QuestionAdd.this, items);
                        listView.setAdapter(adapter);

                        fitListViewHeight(listView);
                    } else {
                        resultsLayout.setVisibility(View.GONE);
                        listView.setVisibility(View.GONE);
                    }

                    Log.i("INFO", "success");
                } catch (NullPointerException ignored) {}
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                // On a failed request the results panel and list are hidden, and the earlier items
                // stay in memory until the next success.
                resultsLayout.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);

                Log.e("INFO", "Failed to fetch data!");
            }
        });
    }

    /**
     * Send is enabled only when both subject and body have text. Length limits are checked later,
     * when sending. Text restored after a rotation fires the watchers before the menu exists.
     */
    public void updateSendButton() {
        if (sendItem == null) {
            return;
        }
        if (subjectEmpty || bodyEmpty) {
            sendItem.setIcon(R.drawable.ic_question_send);
            sendItem.setEnabled(false);
        } else {
            sendItem.setIcon(R.drawable.ic_question_send_color);
            sendItem.setEnabled(true);
        }
    }

    /**
     * Leaves at once when the subject and body are both empty, even if the anime field has text.
     * Otherwise a confirm dialog appears, and its positive button discards the draft by finishing.
     */
    @Override
    public void onBackPressed() {
        // если поля пусты, закрываем активити
        if (titleField.getText().toString().isEmpty() && questionField.getText().toString().isEmpty()) finish();
            // если есть текст в полях, показываем alert
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.confirm)).setMessage(R.string.question_add_warning_exit).setCancelable(true)
            .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                    dialogInterface.cancel();
                }
            })
            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });

            builder.create().show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyNightModeTheme(this);

        setContentView(R.layout.activity_question_add);
        preferences = getSharedPreferences(SettingConstants.settingTable, Context.MODE_PRIVATE);

        hintView = (TextView) findViewById(R.id.edHint);

        Bundle extras = getIntent().getExtras();

        // Any extras mean the anime was chosen by the caller: its id and title are taken, and the
        // search hint is hidden.
        if (extras != null) {
            animeId = extras.getString("id");
            animeTitle = extras.getString("title");
            hintView.setVisibility(View.GONE);
            hasPrefilledAnime = true;
        }

        gradientShadow = findViewById(R.id.gradientShadow);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) gradientShadow.setVisibility(View.GONE);

        /* tool bar */
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setHomeButtonEnabled(true);
        /* tool bar */

        Drawable upArrow = getResources().getDrawable(R.drawable.ic_back_material);
        upArrow.setColorFilter(getResources().getColor(ThemeUtils.getAdColorRes(this)), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        toolbarTitle.setText("Задать вопрос");

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        animeField = (EditText) findViewById(R.id.edAnime);
        titleField = (EditText) findViewById(R.id.edTitle);
        questionField = (EditText) findViewById(R.id.edQuestion);

        resultsLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        listView = (ListView) findViewById(R.id.listView);

        // The prefilled title is set before the watcher is attached below, so it starts no search;
        // the field is also made unfocusable so the focus listener never resets it.
        if (animeTitle != null) {
            animeField.setText(animeTitle);
            animeField.setFocusable(false);
            animeField.setClickable(false);
        } else animeField.setSingleLine(true);

        animeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Emptying the field hides the results at once and brings back the hint.
                if (s.length() >= 1) hintView.setVisibility(View.GONE);
                else {
                    resultsLayout.setVisibility(View.GONE);
                    hintView.setVisibility(View.VISIBLE);
                }

                // Each edit cancels the pending search and schedules a new one 300 ms later. For
                // example, typing "nar" quickly sends one request for "nar" instead of three.
                handler.removeCallbacks(searchRunnable);
                searchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The runnable reads the field's Editable when it runs, so it searches
                        // whatever text is present after the delay.
                        if (searchEnabled) {
                            lastQuery = String.valueOf(s);
                            if (!lastQuery.isEmpty()) searchAnime(ApiUrls.searchAnime(lastQuery, 1));
                            else resultsLayout.setVisibility(View.GONE);
                        } else resultsLayout.setVisibility(View.GONE);
                    }
                };
                handler.postDelayed(searchRunnable, 300);
            }
        });

        titleField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(final Editable s) {
                // Updates this field's empty flag and refreshes the send item; the body watcher
                // below does the same for the body.
                if (s.length() == 0) {
                    subjectEmpty = true;
                    updateSendButton();
                } else {
                    subjectEmpty = false;
                    updateSendButton();
                }
            }
        });

        questionField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(final Editable s) {
                if (s.length() == 0) {
                    bodyEmpty = true;
                    updateSendButton();
                } else {
                    bodyEmpty = false;
                    updateSendButton();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The picked row's id and title become the question's anime.
                ItemDetail item = (ItemDetail) listView.getItemAtPosition(position);

                // searchEnabled must be cleared before setText below: setText fires the watcher,
                // and with search still on, the chosen title would be searched and the results
                // would reappear.
                searchEnabled = false;
                animeId = item.getId();
                animeTitle = item.getTitle();

                animeField.setSingleLine(false);
                animeField.setText(item.getTitle());
                resultsLayout.setVisibility(View.GONE);
                // Focus moves to the subject so the user can continue writing.
                titleField.requestFocus();
            }
        });

        // Refocusing the anime field after a pick undoes the pick and returns to the search.
        animeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!animeField.getText().toString().isEmpty()) {
                        // This runs only when an anime was picked from the results, not when it
                        // came from the intent.
                        if (animeId != null && !hasPrefilledAnime) {
                            animeId = null;
                            animeTitle = null;
                            // searchEnabled is restored before setText, so the watcher also
                            // schedules its own debounced search, besides the direct call below.
                            searchEnabled = true;

                            animeField.setSingleLine(true);
                            animeField.setText(lastQuery);
                            // Puts the cursor at the end of the restored query.
                            animeField.setSelection(animeField.getText().length());
                            searchAnime(ApiUrls.searchAnime(lastQuery, 1));
                        }
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_question_add, menu);
        sendItem = menu.findItem(R.id.action_send);
        // Send starts as the subject and body stand (disabled while either is empty), and their
        // watchers update it through updateSendButton.
        updateSendButton();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_send:
                // The subject must be 31 to 80 characters long; the error shows its current
                // length. For example, 30 characters are rejected and 31 accepted.
                if (titleField.length() > 80) AppUtils.showMessageDialog(getString(R.string.error), String.format(getString(R.string.question_add_warning_subject_large), titleField.length()), QuestionAdd.this);
                else if (titleField.length() <= 30) AppUtils.showMessageDialog(getString(R.string.error), String.format(getString(R.string.question_add_warning_subject_less), titleField.length()), QuestionAdd.this);
                else if (questionField.length() > 180) AppUtils.showMessageDialog(getString(R.string.error), String.format(getString(R.string.question_add_warning_body_large), questionField.length()), QuestionAdd.this);
                else if (questionField.length() <= minBodyLength) AppUtils.showMessageDialog(getString(R.string.error), getString(R.string.question_add_warning_body_less), QuestionAdd.this);
                else {
                    Intent returnIntent = new Intent();

                    // The anime extra is null when no anime was passed in or picked.
                    returnIntent.putExtra("anime", animeId);
                    returnIntent.putExtra("title", titleField.getText().toString());
                    returnIntent.putExtra("question", questionField.getText().toString());

                    // The caller receives RESULT_OK with the three extras; every other way out
                    // finishes without setting a result.
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
                return true;

            // The up arrow follows the same rule as the back button: close at once when the
            // subject and body are empty, otherwise ask for confirmation.
            case android.R.id.home:
                // если поля пусты, закрываем активити
                if (titleField.getText().toString().isEmpty() && questionField.getText().toString().isEmpty()) finish();
                // если есть текст в полях, показываем alert
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.confirm).setMessage(R.string.question_add_warning_exit).setCancelable(true)
                            .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                    dialogInterface.cancel();
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                }
                            });

                    builder.create().show();
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
