/*
 * Builds a plain ListView of names from the shared weather manager's tracked channels. A tap
 * stores the tapped channel's id in WeatherState and then returns the resource-id result code to
 * the caller.
 */
package com.obdaro.android.mln.weather.location;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the tracked weather channels. Choosing one keeps it in the weather state and ends with the
 * result R.id.channel_selection_activity_channel_selected; Back changes nothing.
 */
public class ChannelSelectionActivity extends AppCompatActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, ChannelSelectionActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Names are added in this list's order, so row n in the view is channels.get(n). The click
        // handler relies on that when it maps a position back to a channel.
        final List<WeatherContentChannel> channels = MobileLocalNews.getPushModule().getPushManager().weatherManager.getTrackedChannels();
        final List<String> names = new ArrayList<>();
        for (WeatherContentChannel channel : channels) {
            names.add(channel.getName());
        }

        final ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            MobileLocalNews.getWeatherModule().getState().setChannelId(channels.get(position).getId());
            // The resource id itself is the result code. If the user leaves with Back, the
            // activity keeps its default RESULT_CANCELED.
            setResult(R.id.channel_selection_activity_channel_selected);
            finish();
        });
        setContentView(list);
    }
}
