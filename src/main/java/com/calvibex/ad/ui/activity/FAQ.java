/*
 * Shows a help page in an in-app WebView under a toolbar with a tinted back arrow, and offers a
 * menu action that copies the page address to the clipboard. The back key first walks back through
 * the WebView's own history and closes the activity only when there is no earlier page. The
 * toolbar's up button closes the activity at once.
 */
package com.calvibex.ad.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.calvibex.ad.R;

public class FAQ extends AppCompatActivity {

    private TextView toolbarTitle;
    private WebView webView;
    private View gradientShadow;

    @Override
    public void onBackPressed() {
        // An index above 0 means there is an earlier page in this WebView, so back steps to it
        // instead of closing.
        if (webView.copyBackForwardList().getCurrentIndex() > 0) {
            webView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        Toolbar toolbar = (Toolbar) findViewById(R.id.activity_main_toolbar);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        Drawable upArrow  = getResources().getDrawable(R.drawable.ic_back_material);
        // The arrow is always tinted with adRed here, whatever the theme.
        upArrow.setColorFilter(getResources().getColor(R.color.adRed), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        toolbarTitle.setText("Помощь");

        // Only pre-Lollipop devices keep the gradient view below the toolbar.
        gradientShadow = findViewById(R.id.gradientShadow);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            gradientShadow.setVisibility(View.GONE);
        }

        webView = (WebView) findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is on for the loaded pages while local file access is turned off.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAppCacheEnabled(true);
        webSettings.setSaveFormData(true);
        // Setting a plain WebViewClient keeps link clicks inside this WebView instead of handing
        // them to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("http://app-help.example/faq");
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_faq, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch(id) {
            case android.R.id.home:
                // Unlike the back key, the up button ignores the WebView history and closes the
                // activity.
                finish();
                return true;
            case R.id.action_copy:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies the fixed starting address, not the page currently shown, as plain text
                // with the label "data".
                ClipData clip = ClipData.newPlainText("data", "http://app-help.example/faq");
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
