/*
 * Shows the full details of one title passed in through the launching intent's extras, using a
 * fade transition on entry and exit. onCreate applies the night-mode theme before inflating the
 * layout, then reads the extras once. It colours or hides the rating block from the "type" and
 * "rating" values, fills each optional text row or hides it when its value is absent or empty, and
 * sets the title, grade, votes and description. The toolbar's close icon goes through
 * onBackPressed, so both ways out use the same exit animation.
 */
package com.calvibex.ad.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvibex.ad.R;
import com.calvibex.ad.database.AppUtils;
import com.calvibex.ad.database.ThemeUtils;

public class DetailFullInfo extends AppCompatActivity {

    /**
     * Bound once in onCreate and only read from there and from the delayed title runnable, so they
     * stay valid for the activity's lifetime.
     */
    private TextView toolbarTitleView, countryView, translationView,
                     ratingView, gradeView, votesView, descriptionView,
                     releaseView, directorView, authorView, studioView;
    private LinearLayout ratingLayout;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the finishing activity plays the fade_in_100/fade_out_100 pair
        // instead of the default window transition.
        overridePendingTransition(R.anim.fade_in_100, R.anim.fade_out_100);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView so the inflated views pick up the day or night theme.
        ThemeUtils.applyNightModeTheme(this);
        setContentView(R.layout.activity_detail_full_info);

        // Replaces the opening transition with the fade_in_300/fade_out_300 pair.
        overridePendingTransition(R.anim.fade_in_300, R.anim.fade_out_300);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up button is shown with a close icon; its click is routed to onBackPressed in
        // onOptionsItemSelected.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        getSupportActionBar().setTitle("");

        toolbarTitleView    = (TextView) findViewById(R.id.toolbar_title);

        countryView         = (TextView) findViewById(R.id.country);
        translationView     = (TextView) findViewById(R.id.translation);
        ratingView          = (TextView) findViewById(R.id.rating);
        gradeView           = (TextView) findViewById(R.id.grade);
        votesView           = (TextView) findViewById(R.id.votes);
        descriptionView     = (TextView) findViewById(R.id.description);
        releaseView         = (TextView) findViewById(R.id.release);
        directorView        = (TextView) findViewById(R.id.director);
        authorView          = (TextView) findViewById(R.id.author);
        studioView          = (TextView) findViewById(R.id.studio);

        ratingLayout        = (LinearLayout) findViewById(R.id.ratingLayout);

        // When the activity starts without extras, every view keeps its layout defaults and only
        // the delayed title selection runs.
        Bundle detailInfo = getIntent().getExtras();
        if (detailInfo != null) {
            // A NullPointerException anywhere in the rating block is swallowed, so the text rows
            // below are still filled.
            try {

                // Bundle.getInt returns 0 for a missing key, so an intent without "type" also
                // hides the rating block.
                switch (detailInfo.getInt("type")) {
                    case 0: ratingLayout.setVisibility(View.GONE);
                            break;
                    default:
                        // A missing or empty rating hides the block; the break leaves the switch
                        // before the string is parsed.
                        if(AppUtils.isNullOrEmpty(detailInfo.getString("rating"))) {
                            ratingLayout.setVisibility(View.GONE);
                            break;
                        }

                        Float rating = Float.valueOf(detailInfo.getString("rating"));

                        // Ranges are checked from the top: 4 and above is green, 3 up to 4 is
                        // orange, and above 0 up to 3 is red. For example "3.5" fails the first
                        // test, passes rating >= 3, and gets the orange background and orangeText
                        // colour. A negative value matches no branch, so the block stays visible
                        // with its layout colours.
                        if (rating == 0) {
                            ratingLayout.setVisibility(View.GONE);
                        }
                        else if (rating >= 4) {
                            // The rating, grade and votes texts share one colour per band, so all
                            // three must change together when a band is edited.
                            ratingLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.greenLight));
                            ratingView.setTextColor(ContextCompat.getColor(this, R.color.md_light_green_800));
                            gradeView.setTextColor(ContextCompat.getColor(this, R.color.md_light_green_800));
                            votesView.setTextColor(ContextCompat.getColor(this, R.color.md_light_green_800));
                        }
                        else if (rating >= 3) {
                            ratingLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.orangeLight));
                            ratingView.setTextColor(ContextCompat.getColor(this, R.color.orangeText));
                            gradeView.setTextColor(ContextCompat.getColor(this, R.color.orangeText));
                            votesView.setTextColor(ContextCompat.getColor(this, R.color.orangeText));
                        }
                        else if (rating > 0) {
                            ratingLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.redLight));
                            ratingView.setTextColor(ContextCompat.getColor(this, R.color.md_deep_orange_800));
                            gradeView.setTextColor(ContextCompat.getColor(this, R.color.md_deep_orange_800));
                            votesView.setTextColor(ContextCompat.getColor(this, R.color.md_deep_orange_800));
                        }
                }
            } catch (NullPointerException ignored) {}

            // Each optional row follows the same rule: shown only when the key is present and its
            // value is non-empty, otherwise GONE so it leaves no blank line. The value is put into
            // a string resource format and parsed as HTML, so that format may carry markup.
            if (detailInfo.containsKey("country")) {
                if (!AppUtils.isNullOrEmpty(detailInfo.getString("country"))) {
                    countryView.setText(Html.fromHtml(String.format(
                            getResources().getString(R.string.detail_country), detailInfo.getString("country"))));
                } else {
                    countryView.setVisibility(View.GONE);
                }
            } else {
                countryView.setVisibility(View.GONE);
            }

            if (detailInfo.containsKey("translation")) {
                if (!AppUtils.isNullOrEmpty(detailInfo.getString("translation"))) {
                    translationView.setText(Html.fromHtml(String.format(
                            getResources().getString(R.string.detail_translation), detailInfo.getString("translation"))));
                } else {
                    translationView.setVisibility(View.GONE);
                }
            } else {
                translationView.setVisibility(View.GONE);
            }

            if (detailInfo.containsKey("studio")) {
                if (!AppUtils.isNullOrEmpty(detailInfo.getString("studio"))) {
                    studioView.setText(Html.fromHtml(String.format(
                            getResources().getString(R.string.detail_studio), detailInfo.getString("studio"))));
                } else {
                    studioView.setVisibility(View.GONE);
                }
            } else {
                studioView.setVisibility(View.GONE);
            }

            if (detailInfo.containsKey("release")) {
                if (!AppUtils.isNullOrEmpty(detailInfo.getString("release"))) {
                    releaseView.setText(Html.fromHtml(String.format(
                            getResources().getString(R.string.detail_release), detailInfo.getString("release"))));
                } else {
                    releaseView.setVisibility(View.GONE);
                }
            } else {
                releaseView.setVisibility(View.GONE);
            }

            if (detailInfo.containsKey("director")) {
                if (!AppUtils.isNullOrEmpty(detailInfo.getString("director"))) {
                    directorView.setText(Html.fromHtml(String.format(
                            getResources().getString(R.string.detail_director), detailInfo.getString("director"))));
                } else {
                    directorView.setVisibility(View.GONE);
                }
            } else {
                directorView.setVisibility(View.GONE);
            }

            if (detailInfo.containsKey("author")) {
                if (!AppUtils.isNullOrEmpty(detailInfo.getString("author"))) {
                    authorView.setText(Html.fromHtml(String.format(
                            getResources().getString(R.string.detail_author), detailInfo.getString("author"))));
                } else {
                    authorView.setVisibility(View.GONE);
                }
            } else {
                authorView.setVisibility(View.GONE);
            }

            // These four are set without presence checks; a missing key gives null, which leaves
            // the TextView empty.
            toolbarTitleView.setText(detailInfo.getString("title"));
            // The grade text is filled even when the rating block was hidden above.
            gradeView.setText(String.format(getResources().getString(R.string.detail_grade), detailInfo.getString("rating")));
            // Unlike the grade text, the votes text goes through Html.fromHtml, so markup in the
            // detail_votes format is rendered.
            votesView.setText(Html.fromHtml(String.format(getResources().getString(R.string.detail_votes), detailInfo.getString("votes"))));
            descriptionView.setText(detailInfo.getString("desc"));
        }

        // The Handler is created on the main thread, so the runnable runs there one second after
        // onCreate. Selecting the title is what lets a TextView marquee start scrolling.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                toolbarTitleView.setSelected(true);
            }
        }, 1000);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Goes through onBackPressed rather than finish so the close icon plays the same
                // fade as the hardware back key.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
