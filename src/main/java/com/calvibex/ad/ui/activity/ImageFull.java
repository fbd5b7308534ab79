/*
 * Shows one image full screen, loaded with Picasso from the "url" extra, with the placeholder
 * drawable shown while loading and on error.
 */
package com.calvibex.ad.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.calvibex.ad.R;
import com.squareup.picasso.Picasso;

public class ImageFull extends AppCompatActivity {

    private String imageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_full);

        Bundle extras = getIntent().getExtras();
        // Without extras, imageUrl stays null and is passed to Picasso as is.
        if(extras != null) imageUrl = extras.getString("url");

        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        Picasso.with(this).load(imageUrl).error(R.drawable.placeholder).placeholder(R.drawable.placeholder).into(imageView);
    }
}
