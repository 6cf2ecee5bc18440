/*
 * A bottom sheet with one radio button per MapType and an opacity slider from 0 to 100. The
 * starting map type and opacity come from the arguments Bundle built by Builder. Changes are sent
 * as they happen: each check or slider move finds the host listener through
 * MapLayerPreferenceFragment.findListener and reports the new value, and the sheet stays open.
 */
package com.obdaro.android.mln.weather.radar.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * A bottom dialog with the map type and the overlay opacity. Each change goes to the
 * OnMapSettingsChangedListener that shows the dialog (the parent fragment, else the activity).
 */
public class MapSettingsPreferenceFragment extends BottomSheetDialogFragment {
  private static final String ARG_MAP_TYPE = "MapSettingsPreferenceFragment.ARG_MAP_TYPE";
  private static final String ARG_OPACITY = "MapSettingsPreferenceFragment.ARG_OPACITY";

  public static Builder bottomDialog(MapType mapType, float opacity) {
    return new Builder(mapType, opacity);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    final LinearLayout layout = new LinearLayout(getContext());
    layout.setOrientation(LinearLayout.VERTICAL);
    final int padding = (int) (16 * getResources().getDisplayMetrics().density);
    layout.setPadding(padding, padding, padding, padding);

    // Each button's id is its map type's ordinal + 1.
    final RadioGroup mapTypes = new RadioGroup(getContext());
    final MapType active = (MapType) getArguments().getSerializable(ARG_MAP_TYPE);
    for (MapType mapType : MapType.values()) {
      final RadioButton button = new RadioButton(getContext());
      // Ids start at 1, and checkedId - 1 below maps an id back to its type. For example, ordinal
      // 2 gets id 3, and 3 - 1 selects values()[2].
      button.setId(mapType.ordinal() + 1);
      // Capitalises only the first letter, so a constant named ABC_DEF would read Abc_def.
      button.setText(mapType.name().charAt(0) + mapType.name().substring(1).toLowerCase());
      mapTypes.addView(button);
    }
    // RadioGroup.check fires the change listener, so the starting type is checked before the
    // listener is attached and is not reported back as a change.
    mapTypes.check(active.ordinal() + 1);
    mapTypes.setOnCheckedChangeListener((group, checkedId) -> {
      final OnMapSettingsChangedListener listener = MapLayerPreferenceFragment.findListener(this, OnMapSettingsChangedListener.class);
      if (listener != null) {
        listener.onMapTypeChanged(this, MapType.values()[checkedId - 1]);
      }
    });
    layout.addView(mapTypes);

    final TextView opacityLabel = new TextView(getContext());
    opacityLabel.setText("Opacity");
    layout.addView(opacityLabel);
    final SeekBar opacity = new SeekBar(getContext());
    opacity.setMax(100);
    // Turns the 0..1 opacity into a percent; for example, 0.35 gives 35. It is set before the
    // listener is attached, so the starting value is not reported back.
    opacity.setProgress(Math.round(getArguments().getFloat(ARG_OPACITY) * 100));
    opacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        final OnMapSettingsChangedListener listener = MapLayerPreferenceFragment.findListener(MapSettingsPreferenceFragment.this, OnMapSettingsChangedListener.class);
        if (listener != null) {
          // Runs for every progress change, because fromUser is not checked. The percent goes back
          // to 0..1, so 35 is reported as 0.35f.
          listener.onOpacityChanged(MapSettingsPreferenceFragment.this, progress / 100f);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });
    layout.addView(opacity);
    return layout;
  }

  public interface OnMapSettingsChangedListener {
    void onMapTypeChanged(MapSettingsPreferenceFragment fragment, MapType mapType);

    void onOpacityChanged(MapSettingsPreferenceFragment fragment, float newOpacity);
  }

  public static class Builder {
    private final Bundle args = new Bundle();

    Builder(MapType mapType, float opacity) {
      // MapType is stored as a Serializable, since enums are Serializable, and onCreateView casts
      // it back to MapType.
      args.putSerializable(ARG_MAP_TYPE, mapType);
      args.putFloat(ARG_OPACITY, opacity);
    }

    public MapSettingsPreferenceFragment build() {
      final MapSettingsPreferenceFragment fragment = new MapSettingsPreferenceFragment();
      fragment.setArguments(args);
      return fragment;
    }
  }
}
