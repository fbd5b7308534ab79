package com.calvibex.ad.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.calvibex.ad.R;
import com.calvibex.ad.database.ThemeUtils;

/**
 * The title screen, opened with the title's "id" (String) or the title itself as "feed".
 */
public class Details extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyNightModeTheme(this);
        setContentView(R.layout.activity_details);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }
}
