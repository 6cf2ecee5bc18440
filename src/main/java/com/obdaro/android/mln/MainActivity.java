/*
 * The launcher activity, which hosts the weather radar fragment in the window's content view.
 */
package com.obdaro.android.mln;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obdaro.android.mln.weather.radar.wsi.WeatherRadarFragment;

/**
 * The launcher: shows the weather radar for the chosen channel.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the activity is recreated, the fragment manager restores the fragment it already
        // had. Adding one only when there is no saved state stops a second radar fragment from
        // being stacked on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, WeatherRadarFragment.newInstance(null))
                    .commit();
        }
    }
}
