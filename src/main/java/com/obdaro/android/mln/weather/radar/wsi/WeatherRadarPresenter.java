/*
 * Drives a weather radar map screen. It turns layer choices, map type and opacity into calls on a
 * weakly held View, saves those choices in RadarSettings, and asks the interactor for tile
 * overlays, which come back through the Receiver callbacks. attachView and
 * mapFinishedInitialization restore the saved primary layer and map settings. setActiveLayer
 * starts a fetch whose result later arrives in overlaySequenceAvailable,
 * animatedOverlaySequenceAvailable or radarSequenceFailed, and activeLayer links the selection to
 * that callback. Every View call first checks the weak reference, so after detachView all updates
 * are dropped.
 */
package com.obdaro.android.mln.weather.radar.wsi;

import com.obdaro.android.mln.weather.radar.WeatherRadarInteractor;
import com.obdaro.android.mln.weather.radar.settings.MapType;
import com.obdaro.android.mln.weather.radar.settings.RadarSettings;
import com.obdaro.android.mln.weather.radar.wsi.layers.WeatherTileOverlay;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.weather.radar.RadarLayer;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;

import java.lang.ref.WeakReference;
import java.util.List;

public class WeatherRadarPresenter implements WeatherRadarInteractor.Receiver {

  /**
   * Pairs each selectable Layer with its data-side RadarLayer. ANIMATED_RADAR has no entry, so
   * setActiveLayer handles it on its own path. Because this is a BiMap, its inverse maps a fetched
   * RadarLayer back to the Layer the View shows, so each RadarLayer may appear only once.
   */
  private static final BiMap<Layer, RadarLayer> LAYER_TO_RADARLAYER_MAP = ImmutableBiMap
          .<Layer, RadarLayer>builder()
          .put(Layer.RADAR, RadarLayer.RADAR)
          .put(Layer.CLOUDS, RadarLayer.CLOUDS)
          .put(Layer.FEELS_LIKE, RadarLayer.FEELS_LIKE)
          .put(Layer.PRECIP, RadarLayer.PRECIP_24HR)
          .put(Layer.SATELLITE, RadarLayer.SAT)
          .put(Layer.SNOW, RadarLayer.SNOW_24HR)
          .put(Layer.TEMPERATURE, RadarLayer.TEMP)
          .put(Layer.WIND, RadarLayer.WINDSPEED)
          .put(Layer.UV, RadarLayer.UV)
          .put(Layer.DEWPOINT, RadarLayer.DEWPOINT)
          .build();

  private final WeatherRadarInteractor radarInteractor;
  private final RadarSettings radarSettings;
  /**
   * Held weakly so the presenter does not keep the screen alive; it starts empty, so calls made
   * before attachView reach no view.
   */
  private WeakReference<View> view = new WeakReference<>(null);
  private WeatherContentChannel channel;
  /**
   * Last layer requested from the interactor: RADAR for both the plain and the animated radar
   * choice, and null until setActiveLayer sets it.
   */
  private RadarLayer activeLayer;

  public WeatherRadarPresenter(WeatherContentChannel channel,
                               WeatherRadarInteractor radarInteractor,
                               RadarSettings radarSettings) {
    this.radarInteractor = radarInteractor;
    this.channel = channel;
    this.radarSettings = radarSettings;
  }

  public void attachView(View view) {
    Preconditions.checkNotNull(view, "Attempted to create presenter for null activity");
    this.view = new WeakReference<>(view);
    // Re-applies the saved layer, which starts a fetch, then sends the stored map type and
    // opacity.
    setActiveLayer(getPrimaryLayer());
    view.configureMap(radarSettings.getMapType(), radarSettings.getOpacity());
  }

  public void detachView() {
    view = new WeakReference<>(null);
  }

  public void changeChannel(WeatherContentChannel channel, Boolean force) {
    Preconditions.checkNotNull(channel);
    // Reloads only for a different channel instance (identity, not equals) unless force is set.
    // force must be non-null because it is unboxed here.
    if (force || this.channel != channel) {
      this.channel = Preconditions.checkNotNull(channel);
      updateViewWithLocation();
    }
  }

  public void mapFinishedInitialization() {
    // Pushes the channel location, the saved layer and the map settings again now that the map can
    // take them.
    updateViewWithLocation();
    final View view = this.view.get();
    if (view != null) {
      setActiveLayer(getPrimaryLayer());
      view.configureMap(radarSettings.getMapType(), radarSettings.getOpacity());
    }
  }

  public void changeLayerRequested() {
    // While animated radar runs, activeLayer is RADAR, so the reverse lookup preselects
    // Layer.RADAR.
    Layer layerToShow = LAYER_TO_RADARLAYER_MAP.inverse().get(activeLayer);
    final View view = this.view.get();
    if (view != null) {
      // Offers all eleven Layer values, ANIMATED_RADAR included.
      view.showLayersForSelection(ImmutableList.copyOf(Layer.values()), layerToShow);
    }
  }

  public void setActiveLayer(Layer selectedLayerType) {
    // Animated radar fetches the RADAR sequence, shows progress and the pause button, then returns
    // without saving itself as the primary layer, so the stored choice stays as it was.
    if (selectedLayerType.equals(Layer.ANIMATED_RADAR)) {
      activeLayer = RadarLayer.RADAR;
      radarInteractor.fetchAnimatedOverlaySequence(activeLayer, this);
      final View view = this.view.get();
      if (view != null) {
        view.showProgress();
        view.showPauseAnimatedRadarButton();
      }
      return;
    } else {
      radarSettings.setPrimaryLayerCode(selectedLayerType.name());
    }

    // Every other Layer has a map entry, so newLayer is non-null here. activeLayer is updated and
    // a fetch started only while a view is attached.
    RadarLayer newLayer = LAYER_TO_RADARLAYER_MAP.get(selectedLayerType);
    if (newLayer != null) {
      final View view = this.view.get();
      if (view != null) {
        view.hideProgress();
        activeLayer = newLayer;

        radarInteractor.fetchOverlaySequence(activeLayer, this);
        // Only plain radar offers the start-animation button; other layers hide the action button.
        if (activeLayer.equals(RadarLayer.RADAR)) {
          view.showStartAnimatedRadarButton();
        } else {
          view.hideActionButton();
        }
      }
    }
  }

  public void openMapSettings() {
    final View view = this.view.get();
    if (view != null) {
      view.openMapSettings(radarSettings.getMapType(), radarSettings.getOpacity());
    }
  }

  public void updateMapType(MapType mapType) {
    // Saved before the view update so that a later attachView or mapFinishedInitialization
    // re-applies it.
    radarSettings.setMapType(mapType);
    final View view = this.view.get();
    if (view != null) {
      view.configureMap(mapType, radarSettings.getOpacity());
    }
  }

  public void updateOpacity(float newOpacity) {
    radarSettings.setOpacity(newOpacity);
    final View view = this.view.get();
    if (view != null) {
      view.configureMap(radarSettings.getMapType(), newOpacity);
    }
  }

  @Override
  public void overlaySequenceAvailable(RadarLayer radarLayer, WeatherTileOverlay tileOverlay) {
    final View view = this.view.get();
    if (view != null) {
      // Maps the fetched RadarLayer back to its Layer so the overlay and legend match the
      // selection; for example, PRECIP_24HR gives PRECIP.
      Layer layerType =
              LAYER_TO_RADARLAYER_MAP.inverse().get(radarLayer);
      view.setOverlay(
              layerType,
              tileOverlay,
              radarSettings.getOpacity()
      );
      view.showLegend(layerType);
    }
  }

  @Override
  public void animatedOverlaySequenceAvailable(List<WeatherTileOverlay> tileOverlays) {
    final View view = this.view.get();
    // Discards frames that arrive after the user moved to a non-radar layer, since activeLayer is
    // then no longer RADAR.
    if (view != null && RadarLayer.RADAR.equals(activeLayer)) {
      view.setAnimatedOverlays(
              Layer.ANIMATED_RADAR,
              tileOverlays,
              radarSettings.getOpacity()
      );
      view.showLegend(Layer.RADAR);
    }
  }

  @Override
  public void radarSequenceFailed(Throwable e) {
    final View view = this.view.get();
    if (view != null) {
      view.showError("Could not retrieve radar data");
    }
  }

  /**
   * Restores the saved layer by enum name; a null or unknown code falls back to the first
   * constant, RADAR. For example, "SNOW" gives SNOW, while "FOG" makes valueOf throw, the
   * exception is swallowed, and RADAR is returned.
   */
  private Layer getPrimaryLayer() {
    String primaryLayerCode = radarSettings.getPrimaryLayerCode();
    Layer layer = null;
    if (primaryLayerCode != null) {
      try {
        layer = Layer.valueOf(primaryLayerCode);
      } catch (IllegalArgumentException ignored) {
      }
    }
    return layer != null
            ? layer
            : Layer.values()[0];
  }

  private void updateViewWithLocation() {
    View view = this.view.get();
    if (view != null) {
      view.setLocation(
              channel.getLatitude(),
              channel.getLongitude()
      );
    }
  }

  /**
   * Order matters: the first constant is the fallback in getPrimaryLayer.
   */
  public enum Layer {
    RADAR,
    CLOUDS,
    FEELS_LIKE,
    PRECIP,
    SATELLITE,
    SNOW,
    TEMPERATURE,
    WIND,
    UV,
    DEWPOINT,
    ANIMATED_RADAR
  }

  /**
   * Screen operations the presenter drives; each is called only while a view is attached.
   */
  public interface View {

    void hideProgress();

    void showProgress();

    void hideActionButton();

    void setAnimatedOverlays(Layer layer, List<WeatherTileOverlay> tileOverlay, float opacity);

    void showLayersForSelection(List<Layer> availableLayers, Layer selectedLayer);

    void setLocation(Double latitude, Double longitude);

    void setOverlay(Layer layerType, WeatherTileOverlay tileOverlay, float opacity);

    void configureMap(MapType mapType, float opacity);

    void openMapSettings(MapType mapType, float opacity);

    void showPauseAnimatedRadarButton();

    void showStartAnimatedRadarButton();

    void hideError();

    void showError(String errorMessage);

    void showLegend(Layer layer);
  }
}
