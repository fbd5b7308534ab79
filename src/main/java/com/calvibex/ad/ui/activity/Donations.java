/*
 * Loads the list of donation entries from the server and shows them in a RecyclerView with a
 * themed toolbar. onCreate binds the adapter to the activity's donations list before starting
 * FetchDonationsTask. The task fetches the response off the main thread, appends parsed entries to
 * that same list, and on the main thread swaps the progress bar for the list and notifies the
 * adapter. A failed fetch leaves the list hidden and shows a toast.
 */
package com.calvibex.ad.ui.activity;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calvibex.ad.ApiUrls;
import com.calvibex.ad.R;
import com.calvibex.ad.adapter.DonationAdapter;
import com.calvibex.ad.database.AppUtils;
import com.calvibex.ad.database.ThemeUtils;
import com.calvibex.ad.model.ContactInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Donations extends AppCompatActivity {

    private View gradientShadow;

    private Toolbar toolbar;
    private TextView toolbarTitle;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private DonationAdapter adapter;
    private ProgressBar progressBar;

    /**
     * Shared by the adapter and the fetch task: the task appends to this list and the adapter
     * reads it after notifyDataSetChanged, so it must keep being the same instance the adapter was
     * given.
     */
    private List<ContactInfo> donations = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyNightModeTheme(this);
        setContentView(R.layout.activity_donations);

        gradientShadow = findViewById(R.id.gradientShadow);

        // Only pre-Lollipop devices keep the gradient view below the toolbar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            gradientShadow.setVisibility(View.GONE);
        }

        //toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_back_material);
        // Tints the back arrow with the colour chosen by ThemeUtils for the current theme;
        // SRC_ATOP replaces the drawable's colour and keeps its alpha.
        upArrow.setColorFilter(getResources().getColor(ThemeUtils.getAdColorRes(this)), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        toolbarTitle.setText("Поддержать проект");

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        recyclerView = (RecyclerView) findViewById(R.id.recycleview);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter holds this list reference, which is why parseResponse adds to it rather than
        // replacing it.
        adapter = new DonationAdapter(this, donations);
        recyclerView.setAdapter(adapter);

        // The URL from ApiUrls.getDonations arrives as params[0] in doInBackground.
        new FetchDonationsTask().execute(ApiUrls.getDonations());
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Returns 1 when the request and parse finished without a NullPointerException and 0
     * otherwise; onPostExecute switches on that value.
     */
    private class FetchDonationsTask extends AsyncTask<String, String, Integer> {
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request, so the user sees only the spinner until
            // a result comes back.
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            Log.i("INFO", "onPreExecute");
        }
        @Override
        protected Integer doInBackground(String... params) {
            Integer result = 0;
            try {
                // Index 1 of the returned array is taken as the response body. A null array, a
                // null body or a missing "Responce" array raises a NullPointerException, which
                // lands in the catch and leaves result at 0.
                String[] data = AppUtils.sendHttpRequest(true, params[0], "GET", null);
                String response = data[1];
                parseResponse(response);
                result = 1;
            } catch (NullPointerException ignored) {}
            return result;
        }
        @Override
        protected void onPostExecute(Integer result) {
            // A JSONException inside parseResponse is only logged, so that case still returns 1
            // and shows whatever entries were added before it.
            if (result == 1) {
                progressBar.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                // The list was filled on the background thread, so the adapter learns of the new
                // items only here, on the main thread.
                adapter.notifyDataSetChanged();
                Log.i("INFO", "success");
            } else {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(Donations.this, R.string.error_try_again_later, Toast.LENGTH_SHORT).show();
                Log.e("INFO", "Failed to fetch data!");
            }
        }
        /**
         * Adds one ContactInfo per element of the "Responce" array; fields missing from the JSON
         * become empty strings through optString.
         */
        void parseResponse(String response) {
            try {
                JSONObject responseObj = new JSONObject(response);
                JSONArray messages = responseObj.optJSONArray("Responce");

                if (donations == null) {
                    donations = new ArrayList<>();
                }

                ContactInfo donation = new ContactInfo();

                for (int i = 0; i < messages.length(); i++) {
                    donation = new ContactInfo();
                    // the common payment details go onto every entry; the header reads the first
                    donation.setText(responseObj.optString("text"));
                    donation.setQiwi(responseObj.optString("qiwi"));
                    donation.setCard(responseObj.optString("card"));
                    donation.setWm(responseObj.optString("wm"));
                    donation.setYm(responseObj.optString("ym"));

                    // optJSONObject returns null for a non-object element, and the following reads
                    // then throw a NullPointerException that reaches doInBackground's catch.
                    JSONObject msg = messages.optJSONObject(i);
                    donation.setName(msg.optString("name"));
                    donation.setLink(msg.optString("link"));
                    donation.setAmount(msg.optString("amount"));
                    donations.add(donation);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
