/*
 * Checks two fixed pages: FAQ shows its toolbar title, loads the help page into its WebView, and
 * its copy action puts that same URL on the clipboard with a toast. Terms shows its title in the
 * action bar, loads the terms page, and finishes when home is selected.
 */
package com.calvibex.ad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.WebView;
import android.widget.TextView;
import com.calvibex.ad.ui.activity.FAQ;
import com.calvibex.ad.ui.activity.Terms;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpAndTermsTest {

    @Test
    public void faqShowsItsPageAndCopiesItsLink() {
        FAQ faq = Robolectric.buildActivity(FAQ.class).setup().get();
        assertEquals("Помощь", ((TextView) faq.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("http://app-help.example/faq", shadowOf((WebView) faq.findViewById(R.id.webView)).getLastLoadedUrl());
        // clickMenuItem runs the options item handling for action_copy as a tap on the toolbar
        // would.
        shadowOf(faq).clickMenuItem(R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) faq.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://app-help.example/faq", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(faq.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void termsShowItsPage() {
        Terms terms = Robolectric.buildActivity(Terms.class).setup().get();
        assertEquals(terms.getString(R.string.title_activity_rules), terms.getSupportActionBar().getTitle());
        assertEquals("http://app-site.example/terms.html", shadowOf((WebView) terms.findViewById(R.id.wvContent)).getLastLoadedUrl());
        // Home is sent straight to onOptionsItemSelected, which finishes the screen.
        terms.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(true, terms.isFinishing());
    }
}
