/*
 * A full-screen text view that shows the place on one line and an already formatted conditions
 * string below it. Both values come in as intent extras.
 */
package com.obdaro.android.mln.weather.radar.conditions;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The current conditions of a place.
 */
public class CurrentConditionsActivity extends AppCompatActivity {
  private static final String EXTRA_PLACE = "CurrentConditionsActivity.EXTRA_PLACE";
  private static final String EXTRA_CONDITIONS = "CurrentConditionsActivity.EXTRA_CONDITIONS";

  /**
   * Package-private, and the conditions arrive already formatted, so this activity does no
   * formatting of its own.
   */
  static Intent newIntent(Context context, String place, String conditions) {
    return new Intent(context, CurrentConditionsActivity.class)
            .putExtra(EXTRA_PLACE, place)
            .putExtra(EXTRA_CONDITIONS, conditions);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final TextView text = new TextView(this);
    // Converts 16 dp to pixels. For example, 16 × 2.0 = 32 px at density 2; the int cast truncates
    // any fraction.
    final int padding = (int) (16 * getResources().getDisplayMetrics().density);
    text.setPadding(padding, padding, padding, padding);
    text.setTextSize(20);
    // If an extra is missing, string concatenation shows it as the text null.
    text.setText(getIntent().getStringExtra(EXTRA_PLACE) + "\n" + getIntent().getStringExtra(EXTRA_CONDITIONS));
    setContentView(text);
  }
}
