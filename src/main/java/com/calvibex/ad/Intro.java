/*
 * Builds a one-screen introduction from the media_item layout, fills it with the launcher icon,
 * the app name and the intro text, and closes on any tap of its root view.
 */
package com.calvibex.ad;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.calvibex.ad.databinding.MediaItemBinding;

public class Intro extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with no parent, so the root's own layout parameters are dropped and
        // setContentView supplies them.
        MediaItemBinding binding = new MediaItemBinding(null, getLayoutInflater().inflate(R.layout.media_item, null));
        setContentView(binding.getRoot());
        binding.imageView.setImageResource(R.mipmap.ic_launcher);
        binding.titleView.setText(R.string.app_name);
        binding.descriptionView.setText(R.string.intro_description);
        binding.getRoot().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
