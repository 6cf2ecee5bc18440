/*
 * A bottom sheet that lists map layers as single-choice rows. The selected index, the layer list
 * and an optional height travel in the arguments Bundle built by Builder, so they survive
 * recreation. onCreateView reads them back and checks the selected row. On a tap, it finds the
 * host listener through findListener, reports the layer and dismisses the sheet. Layer is
 * Serializable so that the list can be stored in the Bundle.
 */
package com.obdaro.android.mln.weather.radar.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A bottom dialog listing the layers by name, the selected one checked. A tap hands the layer to
 * the OnLayerChangeListener that shows the dialog (the parent fragment, else the activity).
 */
public class MapLayerPreferenceFragment extends BottomSheetDialogFragment {
  private static final String ARG_SELECTION = "MapLayerPreferenceFragment.ARG_SELECTION";
  private static final String ARG_LAYERS = "MapLayerPreferenceFragment.ARG_LAYERS";
  private static final String ARG_HEIGHT_PX = "MapLayerPreferenceFragment.ARG_HEIGHT_PX";

  public static Builder bottomDialogBuilder(int selection, List<Layer> layers) {
    return new Builder(selection, layers);
  }

  @SuppressWarnings("unchecked")
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    // Reads back the ArrayList that Builder stored. Builder copies the layers into an ArrayList so
    // the stored value is Serializable whatever List type was passed in.
    final List<Layer> layers = (List<Layer>) getArguments().getSerializable(ARG_LAYERS);
    final List<String> names = new ArrayList<>();
    for (Layer layer : layers) {
      names.add(layer.getName());
    }

    final ListView list = new ListView(getContext());
    list.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, names));
    list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    // The selection is an index into layers. For example, 2 checks the third row.
    list.setItemChecked(getArguments().getInt(ARG_SELECTION), true);
    list.setOnItemClickListener((parent, view, position, id) -> {
      // The listener is looked up at tap time rather than stored, so after recreation the current
      // host receives the call.
      final OnLayerChangeListener listener = findListener(this, OnLayerChangeListener.class);
      if (listener != null) {
        listener.onPrimaryLayerChanged(this, layers.get(position));
      }
      // The sheet is dismissed even when no listener is found.
      dismiss();
    });
    // Without a height argument the list wraps its content. setHeightPx fixes the height in pixels
    // instead.
    list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            getArguments().getInt(ARG_HEIGHT_PX, ViewGroup.LayoutParams.WRAP_CONTENT)));
    return list;
  }

  /**
   * The parent fragment if it is a T, else the activity if it is one, else null.
   */
  static <T> T findListener(Fragment fragment, Class<T> type) {
    // The parent fragment is checked before the activity, so a parent fragment wins when both
    // implement the type. A null host fails isInstance and is skipped.
    for (Object host : new Object[]{fragment.getParentFragment(), fragment.getActivity()}) {
      if (type.isInstance(host)) {
        return type.cast(host);
      }
    }
    return null;
  }

  public static class Layer implements Serializable {
    private final String name;
    private final String code;

    public Layer(String name, String code) {
      this.name = name;
      this.code = code;
    }

    public String getName() {
      return name;
    }

    public String getCode() {
      return code;
    }
  }

  /**
   * A layer shown on top of the primary one.
   */
  public interface SelectableLayer {
  }

  public interface OnLayerChangeListener {
    void onPrimaryLayerChanged(MapLayerPreferenceFragment fragment, Layer layer);

    void onSecondaryLayerChanged(MapLayerPreferenceFragment fragment, Set<SelectableLayer> selectedLayers);
  }

  public static class Builder {
    private final Bundle args = new Bundle();

    Builder(int selection, List<Layer> layers) {
      args.putInt(ARG_SELECTION, selection);
      // Copies the caller's list, so later changes to that list do not reach the fragment.
      args.putSerializable(ARG_LAYERS, new ArrayList<>(layers));
    }

    public Builder setHeightPx(int heightPx) {
      args.putInt(ARG_HEIGHT_PX, heightPx);
      return this;
    }

    public MapLayerPreferenceFragment build() {
      final MapLayerPreferenceFragment fragment = new MapLayerPreferenceFragment();
      // The framework restores arguments set here when it recreates the fragment.
      fragment.setArguments(args);
      return fragment;
    }
  }
}
