/*
 * A horizontal LinearLayout built in code. It holds a weighted text column, with the place in bold
 * and the conditions below it, and a Location button on the right. Taps on either go to a single
 * optional listener. show replaces both texts.
 */
package com.obdaro.android.mln.weather.radar.conditions;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The radar's conditions widget: the place and its conditions, and a location button.
 */
public class RadarConditionsView extends LinearLayout {
  private final TextView place;
  private final TextView conditions;
  private ConditionsListener listener;

  public RadarConditionsView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setBackgroundColor(Color.WHITE);
    // Converts 8 dp to pixels. For example, 8 × 3.0 = 24 px at density 3.
    final int padding = (int) (8 * getResources().getDisplayMetrics().density);
    setPadding(padding, padding, padding, padding);

    final LinearLayout text = new LinearLayout(context);
    text.setOrientation(VERTICAL);
    place = new TextView(context);
    place.setTypeface(Typeface.DEFAULT_BOLD);
    place.setTextColor(Color.BLACK);
    conditions = new TextView(context);
    conditions.setTextColor(Color.DKGRAY);
    text.addView(place);
    text.addView(conditions);
    // Taps made before setListener is called are dropped, because the listener is null until then.
    text.setOnClickListener(v -> {
      if (listener != null) {
        listener.onConditionsClick();
      }
    });
    // A width of 0 with weight 1 makes the text column take all the width the button leaves.
    addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

    final Button location = new Button(context);
    location.setText("Location");
    location.setOnClickListener(v -> {
      if (listener != null) {
        listener.onSelectLocationClick();
      }
    });
    addView(location);
  }

  public void setListener(ConditionsListener listener) {
    this.listener = listener;
  }

  public void show(String placeText, String conditionsText) {
    place.setText(placeText);
    conditions.setText(conditionsText);
  }

  public interface ConditionsListener {
    void onConditionsClick();

    void onSelectLocationClick();
  }
}
