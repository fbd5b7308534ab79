package com.calvibex.ad.ui.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.c.a.t;
import com.calvibex.ad.R;

public class ImageFull extends AppCompatActivity {

    private String imageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_full);

        Bundle extras = getIntent().getExtras();
        if(extras != null) imageUrl = extras.getString("url");

        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        t.a(this).a(imageUrl).b(R.drawable.placeholder).a(R.drawable.placeholder).a(imageView);
    }
}
