/*
 * Shows a month calendar for one item and selects the days the server lists for the month on
 * screen. onCreate reads the item id, registers the month listener and a decorator that disables
 * days, then fetches the current month; each month change starts another fetch. Each FetchTask
 * downloads JSON on a background thread, and parseDays fills the shared days array.
 * showFetchResult then runs on the main thread and selects those days only if the shown month is
 * still the one the task captured. The progress overlay appears before every request and is hidden
 * after it, whatever the result.
 */
package com.calvibex.ad.ui.activity;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvibex.ad.ApiUrls;
import com.calvibex.ad.R;
import com.calvibex.ad.database.ThemeUtils;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TitleCalendar extends AppCompatActivity implements OnMonthChangedListener {

    /**
     * A single Calendar reused for every selected day, with its year, month and day overwritten on
     * each pass. It is created in onCreate, before the first fetch can finish.
     */
    private Calendar calendar;
    /**
     * Holds one parsed day number per slot, filled from index 0 in response order. Null slots are
     * skipped when marking, and the whole array is replaced at each parse.
     */
    private Integer[] days = new Integer[31];
    /**
     * The month on screen. FetchTask compares it by reference with the month it captured, so the
     * new CalendarDay stored by onMonthChanged makes earlier fetches stale.
     */
    private com.prolificinteractive.materialcalendarview.CalendarDay shownMonth;

    /**
     * Parsed from the "id" extra; a non-numeric value makes Integer.valueOf throw
     * NumberFormatException in onCreate.
     */
    private Integer itemId;

    MaterialCalendarView calendarView;
    private FrameLayout progressBar;

    /**
     * Runs on the background thread. It expects an object whose "Responce" array holds objects
     * with a numeric "Day" string; days "3" and "17" give {3, 17, null, ...}. A missing array or a
     * non-numeric day throws an unchecked exception, which fetch catches, so success stays 0. With
     * a missing array, days has already been replaced by an empty one.
     */
    private void parseDays(String responce) {
        try {
            JSONObject mainObject = new JSONObject(responce);
            JSONArray data = mainObject.optJSONArray("Responce");
            days = new Integer[31];
            for (int i = 0; i < data.length(); i++) {
                JSONObject dayJS = data.optJSONObject(i);

                days[i] = Integer.valueOf(dayJS.optString("Day"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registered with setOnMonthChangedListener in onCreate. The request uses getMonth() + 1, while
     * showFetchResult gives getMonth() itself to Calendar.MONTH, which counts from 0.
     */
    @Override
    public void onMonthChanged(MaterialCalendarView widget, com.prolificinteractive.materialcalendarview.CalendarDay date) {
        shownMonth = date;
        // A March view has getMonth() 2, so the request asks for month 3 of the shown year.
        new TitleCalendar.FetchTask().execute(new String[]{ApiUrls.getAnimeCalendar(itemId, shownMonth.getMonth() + 1, shownMonth.getYear())});
    }

    /**
     * A raw AsyncTask: doInBackground and onPostExecute cast between Object and the String[] URL
     * and Integer result that fetch and showFetchResult use.
     */
    private class FetchTask extends AsyncTask {
        /** The month this fetch asks for; a month changed since then gets its own fetch. */
        private final com.prolificinteractive.materialcalendarview.CalendarDay month = shownMonth;

        /**
         * Returns 1 only when the server answers HTTP 200 and the whole body is read and parsed
         * without an exception. Any other status or any exception leaves 0, and the connection is
         * disconnected on every path.
         */
        protected Integer fetch(String... params) {
            HttpURLConnection con = null;
            URL url = null;
            Integer success = 0;
            try {
                url = new URL(params[0]);
                Log.i("URL", String.valueOf(url));
                con = (HttpURLConnection) url.openConnection();

                con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/31.0.1650.63 Safari/537.36");

                con.setRequestMethod("GET");

                int responseCode = con.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // Request successful - read in the response.
                    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    String input;
                    StringBuilder respBuilder = new StringBuilder();
                    // readLine drops line breaks, so the body is joined into one line before
                    // parsing; JSON does not depend on them.
                    while ((input = in.readLine()) != null) {// Loop through each line and append to builder
                        respBuilder.append(input);
                    }
                    in.close();
                    parseDays(respBuilder.toString());
                    success = 1;
                    Log.i("URL", respBuilder.toString());
                }

            } catch (Exception e) {
                Log.d("INFO", String.valueOf(e.getLocalizedMessage()));
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
            return success;
        }

        @Override
        protected void onPreExecute() {
            // Clears the previous month's selection first, so a failed or stale fetch leaves the
            // calendar with no days selected rather than old ones.
            calendarView.clearSelection();
            progressBar.setVisibility(View.VISIBLE);
            Log.i("INFO", "onPreExecute");
        }

        protected void showFetchResult(Integer result) {
            progressBar.setVisibility(View.GONE);
            // The comparison is by reference: once onMonthChanged stores a newer CalendarDay, an
            // older task's result is dropped. The overlay is hidden even then, while the newer
            // task may still be running.
            if (result == 1 && month == shownMonth) {
                for (int i = 0; i < 31; i++) {
                    if (days[i] != null) {
                        // Year and month are set again on each pass because the same Calendar is
                        // reused. Example: shown month index 2 with days {5, 12} selects the 5th
                        // and 12th of March of the shown year.
                        calendar.set(Calendar.YEAR, shownMonth.getYear());
                        calendar.set(Calendar.MONTH, shownMonth.getMonth());
                        calendar.set(Calendar.DAY_OF_MONTH, days[i]);
                        calendarView.setDateSelected(calendar, true);
                    }
                }
                Log.i("INFO", "success");
            } else {
                Log.e("INFO", "Failed to fetch data!");
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetch((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showFetchResult((Integer) result);
        }

    }

    /**
     * getDay returns a day of the month from 1 to 31, and each of those indexes is true, so
     * decorate applies to every day the view shows.
     */
    private static class DayFilter implements DayViewDecorator {

        /**
         * There are 35 entries, all true, so shouldDecorate accepts every index from 0 to 34 and
         * throws ArrayIndexOutOfBoundsException for any other.
         */
        private static boolean[] enabledDays = new boolean[]{
                true, true, true, true, true, true, true,
                true, true, true, true, true, true, true,
                true, true, true, true, true, true, true,
                true, true, true, true, true, true, true,
                true, true, true, true, true, true, true
        };

        @Override
        public boolean shouldDecorate(com.prolificinteractive.materialcalendarview.CalendarDay day) {
            return enabledDays[day.getDay()];
        }

        @Override
        public void decorate(DayViewFacade facade) {
            // Marks each matched day disabled through the facade.
            facade.setDaysDisabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the layout inflates with it.
        ThemeUtils.applyNightModeTheme(this);
        setContentView(R.layout.activity_calendar);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Drawable backIcon = getResources().getDrawable(R.drawable.ic_back_material);
        backIcon.setColorFilter(getResources().getColor(ThemeUtils.getAdColorRes(this)),
                PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(backIcon);
        toolbarTitle.setText("Статистика добавления серий");

        calendar = Calendar.getInstance();

        calendarView = (MaterialCalendarView) findViewById(R.id.calendarView);
        progressBar = (FrameLayout) findViewById(R.id.progressBar);

        calendarView.setOnMonthChangedListener(this);
        calendarView.addDecorator(new TitleCalendar.DayFilter());

        // The no-argument CalendarDay is today, so the first request is for the current month.
        shownMonth = new com.prolificinteractive.materialcalendarview.CalendarDay();

        itemId = Integer.valueOf(getIntent().getExtras().getString("id"));

        // The first fetch starts here; later fetches come only from onMonthChanged.
        new TitleCalendar.FetchTask().execute(new String[]{ApiUrls.getAnimeCalendar(itemId, shownMonth.getMonth() + 1, shownMonth.getYear())});
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            // The home arrow behaves like the back button.
            super.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
