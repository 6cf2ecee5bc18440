/*
 * Shows a weather radar map in a fragment: a Google Maps MapView with tile overlays for one
 * weather layer at a time. A layer is either a single static overlay or a list of frames played as
 * a looping animation. A WeatherRadarPresenter, built in onActivityCreated from the radar provider
 * and the channel chosen by getChannelForRadar, drives the screen through the
 * WeatherRadarPresenter.View methods. User input (layer and settings dialogs, touches, camera
 * moves, location selection) flows back as presenter calls. The animation is a
 * RadarAnimationRunnable reposted on a main-looper Handler, and it shares activeLayer,
 * activeStaticTileOverlay and isAnimationRunning with the static path. MapView lifecycle calls are
 * forwarded from the fragment's, and getMapAsync in onStart leads to onMapReady, which sets up
 * each new map once.
 */
package com.obdaro.android.mln.weather.radar.wsi;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.transition.TransitionManager;

import com.obdaro.android.mln.R;
import com.obdaro.android.mln.app.injection.WeatherModule;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.categoryviewer.SubcategoryBaseFragment;
import com.obdaro.android.mln.weather.WeatherUtils;
import com.obdaro.android.mln.weather.location.ChannelSelectionActivity;
import com.obdaro.android.mln.weather.radar.ConditionsInteractor;
import com.obdaro.android.mln.weather.radar.RadarProvider;
import com.obdaro.android.mln.weather.radar.WeatherRadarInteractor;
import com.obdaro.android.mln.weather.radar.conditions.GoogleMapMarkerManager;
import com.obdaro.android.mln.weather.radar.conditions.RadarConditionsView;
import com.obdaro.android.mln.weather.radar.conditions.RadarConditionsViewHolder;
import com.obdaro.android.mln.weather.radar.conditions.WeatherConditionsPresenter;
import com.obdaro.android.mln.weather.radar.settings.MapLayerPreferenceFragment;
import com.obdaro.android.mln.weather.radar.settings.MapSettingsPreferenceFragment;
import com.obdaro.android.mln.weather.radar.settings.MapType;
import com.obdaro.android.mln.weather.radar.settings.RadarSettings;
import com.obdaro.android.mln.weather.radar.wsi.layers.TouchableFrameLayout;
import com.obdaro.android.mln.weather.radar.wsi.layers.WeatherOverlayTileProvider;
import com.obdaro.android.mln.weather.radar.wsi.layers.WeatherTileOverlay;
import com.obdaro.android.tools.view.ScaleVisibilityAnimator;
import com.obdaro.mlndata.channels.ChannelManager;
import com.obdaro.mlndata.channels.weather.WeatherContentChannel;
import com.obdaro.mlndata.content.SubcategoryType;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.weather.radar.WeatherDotComRadarService;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.newscycle.android.mln.views.utils.AppThemeTinter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class WeatherRadarFragment extends SubcategoryBaseFragment implements WeatherRadarPresenter.View,
        OnMapReadyCallback, GoogleMap.OnCameraMoveListener, TouchableFrameLayout.TouchObserver,
        RadarConditionsView.ConditionsListener, MapLayerPreferenceFragment.OnLayerChangeListener,
        MapSettingsPreferenceFragment.OnMapSettingsChangedListener {

    /**
     * Display names shown in the layer picker, keyed to presenter layers. showLayersForSelection
     * uses the inverse, so any available layer without an entry here, such as ANIMATED_RADAR, is
     * left out of the picker. Being a BiMap, both names and layers must be unique.
     */
    private static final BiMap<String, WeatherRadarPresenter.Layer> LAYER_NAME_MAP = ImmutableBiMap.
            <String, WeatherRadarPresenter.Layer>builder()
            .put("Radar", WeatherRadarPresenter.Layer.RADAR)
            .put("Clouds", WeatherRadarPresenter.Layer.CLOUDS)
            .put("Feels Like", WeatherRadarPresenter.Layer.FEELS_LIKE)
            .put("Precipitation", WeatherRadarPresenter.Layer.PRECIP)
            .put("Satellite", WeatherRadarPresenter.Layer.SATELLITE)
            .put("Snow", WeatherRadarPresenter.Layer.SNOW)
            .put("Temperature", WeatherRadarPresenter.Layer.TEMPERATURE)
            .put("Wind Speed", WeatherRadarPresenter.Layer.WIND)
            .put("UV", WeatherRadarPresenter.Layer.UV)
            .put("Dew Point", WeatherRadarPresenter.Layer.DEWPOINT)
            .build();

    /**
     * Legend image for each layer. showLegend hides the legend view for layers with no entry here,
     * such as CLOUDS and SATELLITE.
     */
    private static final BiMap<WeatherRadarPresenter.Layer, Integer> LAYER_TO_LEGEND_MAP = ImmutableBiMap.
            <WeatherRadarPresenter.Layer, Integer>builder()
            .put(WeatherRadarPresenter.Layer.RADAR, R.drawable.legend_radar)
            .put(WeatherRadarPresenter.Layer.FEELS_LIKE, R.drawable.legend_feelslike)
            .put(WeatherRadarPresenter.Layer.PRECIP, R.drawable.legend_precipitation)
            .put(WeatherRadarPresenter.Layer.SNOW, R.drawable.legend_snowfall)
            .put(WeatherRadarPresenter.Layer.TEMPERATURE, R.drawable.legend_temp)
            .put(WeatherRadarPresenter.Layer.WIND, R.drawable.legend_windspeed)
            .put(WeatherRadarPresenter.Layer.UV, R.drawable.legend_uv)
            .put(WeatherRadarPresenter.Layer.DEWPOINT, R.drawable.legend_dewpoint)
            .build();

    /**
     * Key of the optional channel id argument; whether it is set also decides if the conditions
     * widget is shown.
     */
    private static final String ARG_CHANNEL_ID = "WeatherForecastFragment.ARG_CHANNEL_ID";
    /**
     * Fragment manager tags for the two bottom dialogs, both of which are tracked through
     * pendingFragment.
     */
    private static final String MAP_LAYER_PICKER_TAG = "TAG_MAP_LAYER_PICKER";
    private static final String MAP_SETTINGS_PICKER_TAG = "TAG_MAP_SETTINGS_PICKER";

    private FloatingActionButton actionButton;
    private ImageView legend;
    private MapView mapView;
    /**
     * True once onMapReady has configured the current GoogleMap. It also keeps the layout-change
     * listener from acting before the map exists.
     */
    private boolean mapInitialized = false;
    private GoogleMap map;
    /**
     * The one overlay of the static layer. When the animation takes over it is hidden rather than
     * removed, so setOverlay can show it again without reloading tiles.
     */
    private TileOverlay activeStaticTileOverlay;
    /**
     * The animation frame the runnable showed last; stopRadarAnimation hides it.
     */
    private TileOverlay activeRadarTileOverlay;
    /**
     * The overlay list last passed to setAnimatedOverlays, kept to tell a new animation from a
     * repeat call that only changes opacity.
     */
    private List<WeatherTileOverlay> activeRadarWeatherTileOverlays;
    /**
     * Map overlays built from activeRadarWeatherTileOverlays, one per frame in the same order;
     * they are removed from the map when a new animation replaces them.
     */
    private List<TileOverlay> activeRadarTileOverlays;
    private WeatherRadarPresenter presenter;
    /**
     * Holds the playback state of one animation. On the first pass each frame is shown fully
     * transparent so its tiles load, and secondary progress is filled. Later passes show frames at
     * the chosen opacity. position indexes the next frame to show, and previousOverlay is the
     * frame to hide when the next one appears.
     */
    abstract static class RadarAnimationRunnable implements Runnable {
        Boolean firstPassDone = false;
        TileOverlay previousOverlay;
        int position = 0;
        Float opacity;

        /**
         * The opacity becomes a transparency of 1 - opacity whenever a frame is shown after the
         * first pass.
         */
        RadarAnimationRunnable(final Float opacity) {
            this.opacity = opacity;
        }

        void setOpacity(Float opacity) {
            this.opacity = opacity;
        }

        /**
         * Called on camera moves so frames for the new viewport load again in a transparent pass
         * before playback resumes. It hides the frame on screen and restarts at frame 0.
         */
        void resetFirstPass() {
            firstPassDone = false;
            if (previousOverlay != null) {
                previousOverlay.setVisible(false);
            }
            position = 0;
        }
    }

    /**
     * Null until the first animated overlays arrive, and again after onDestroy.
     */
    private RadarAnimationRunnable radarAnimationRunnable;
    /**
     * Bound to the main looper so the runnable can touch views and the map on each tick.
     */
    private Handler animationHandler;
    /**
     * Set by startRadarAnimation and cleared by stopRadarAnimation. The runnable checks it on
     * every tick and stops reposting itself once it is false.
     */
    private Boolean isAnimationRunning = false;
    private ProgressBar progressBar;
    private ScaleVisibilityAnimator progressBarVisibilityAnimator;
    private WeatherConditionsPresenter conditionsPresenter;
    private RadarConditionsViewHolder conditionsView;
    /**
     * The last layer or settings dialog shown. While it is visible, requests to open either dialog
     * are ignored.
     */
    private DialogFragment pendingFragment = null;
    /**
     * Layer currently on the map, set at the end of setOverlay and setAnimatedOverlays. Touch
     * handling and setOverlay compare against it.
     */
    private WeatherRadarPresenter.Layer activeLayer;
    private ViewGroup radarRootView;

    /**
     * Stops repeated taps from starting a second activity. onPause clears it, which happens once
     * the launched activity covers this one.
     */
    private boolean hasPendingActivityLaunch = false;

    /**
     * A null channelId leaves the argument out. The fragment then follows the channel resolved
     * from weather state and shows the conditions widget.
     */
    public static WeatherRadarFragment newInstance(@Nullable String channelId) {
        WeatherRadarFragment fragment = new WeatherRadarFragment();
        Bundle args = new Bundle();
        if (channelId != null) {
            args.putString(ARG_CHANNEL_ID, channelId);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final FragmentActivity activity = getActivity();
        setHasOptionsMenu(true);
        final WeatherModule weatherModule = MobileLocalNews.getWeatherModule();
        final ChannelManager.Mutable<WeatherContentChannel> weatherManager = MobileLocalNews.getPushModule().getPushManager().weatherManager;
        final OkNetwork network = MobileLocalNews.getNetworkService();

        final RadarProvider radarProvider = weatherModule.getRadarProvider();
        // Fails with IllegalStateException unless the configured provider is the Wsi kind, since
        // only that kind supplies the radar service used below.
        Preconditions.checkState(radarProvider instanceof RadarProvider.Wsi, "Unable to run WSI Radar with a non-wsi radar provider");
        final RadarProvider.Wsi wsiRadarProvider = (RadarProvider.Wsi) radarProvider;
        final WeatherDotComRadarService radarService = wsiRadarProvider.getRadarService();

        final WeatherRadarInteractor.Impl interactor = new WeatherRadarInteractor.Impl(radarService, network);
        presenter = new WeatherRadarPresenter(getChannelForRadar(weatherModule, weatherManager), interactor, RadarSettings.Preferences.from(activity, RadarProvider.ProviderName.WSI));

        // Conditions show only when no channel id was given (null or empty), that is, when the
        // radar follows the resolved channel rather than a fixed one.
        final boolean showConditions = Strings.isNullOrEmpty(getArguments().getString(ARG_CHANNEL_ID));
        // conditionsView is created in onCreateView, which runs before onActivityCreated, so it is
        // set by now.
        conditionsView.setShowing(showConditions);

        if (showConditions) {
            final ConditionsInteractor conditionsInteractor = new ConditionsInteractor.Impl(weatherModule.getDiscovery(),
                    weatherModule.getService());
            conditionsPresenter = new WeatherConditionsPresenter(conditionsInteractor, weatherModule.getState());
            conditionsPresenter.attach(conditionsView);
        }

        // Created before the view is attached to the presenter, so startRadarAnimation has a
        // handler if overlays arrive during attach.
        animationHandler = new Handler(Looper.getMainLooper());
        presenter.attachView(this);
    }

    /**
     * Resolves the channel to show radar for: the channel from the arguments if it is tracked,
     * otherwise the one resolved from the weather state.
     */
    private WeatherContentChannel getChannelForRadar(final WeatherModule weatherModule, final ChannelManager.Mutable<WeatherContentChannel> weatherChannelManager) {
        final WeatherContentChannel channel;
        final String channelIdForRadar = getArguments().getString(ARG_CHANNEL_ID);
        // An id that is set but not tracked by the manager gets the same resolution as a missing
        // one instead of failing.
        if (!Strings.isNullOrEmpty(channelIdForRadar) && weatherChannelManager.isTrackingChannel(channelIdForRadar)) {
            Preconditions.checkNotNull(channelIdForRadar, "Cannot start radar for null channel");
            Preconditions.checkState(weatherChannelManager.isTrackingChannel(channelIdForRadar), "Cannot create radar for non cached channel, use active constructor");
            channel = weatherChannelManager.getSubscription(channelIdForRadar).channel;
        } else {
            channel = WeatherUtils.resolveWeatherContentChannel(weatherModule.getState(), weatherChannelManager);
        }
        return channel;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The presenters are null if the fragment detaches before onActivityCreated has run.
        if (presenter != null) {
            presenter.detachView();
        }

        if (conditionsPresenter != null) {
            conditionsPresenter.detach();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // MapView writes its state into a separate bundle stored under its own key, which
        // onCreateView reads back and passes to mapView.onCreate.
        Bundle mapViewSaveState = new Bundle(outState);
        mapView.onSaveInstanceState(mapViewSaveState);
        outState.putBundle("mapViewSaveState", mapViewSaveState);
        super.onSaveInstanceState(outState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        radarRootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_weather_radar, container, false);

        // The frame reports raw touch events to observedTouchEvent, which swaps the animation for
        // the static radar while the user pans.
        final TouchableFrameLayout touchableFrameLayout = radarRootView.findViewById(R.id.touchableFrame);

        mapView = radarRootView.findViewById(R.id.mapview);
        // A new view brings a new map, which onMapReady sets up again.
        mapInitialized = false;
        progressBar = radarRootView.findViewById(R.id.animation_progress);
        final AppThemeTinter appThemeTinter = MobileLocalNews.getAppThemeTinter();
        progressBar.setProgressDrawable(appThemeTinter.tintDrawable(progressBar.getProgressDrawable()));
        // Shows and hides the progress bar with a scale animation through showProgress and
        // hideProgress.
        progressBarVisibilityAnimator = new ScaleVisibilityAnimator(progressBar);
        legend = radarRootView.findViewById(R.id.legend);
        actionButton = radarRootView.findViewById(R.id.action_button);
        actionButton.setColorFilter(appThemeTinter.tintFilter());
        actionButton.setRippleColor(appThemeTinter.getColor());
        FloatingActionButton layerButton = radarRootView.findViewById(R.id.layer_button);
        layerButton.setColorFilter(appThemeTinter.tintFilter());
        layerButton.setRippleColor(appThemeTinter.getColor());
        layerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // presenter is created in onActivityCreated, so taps that arrive before then are
                // dropped.
                if (presenter != null) {
                    presenter.changeLayerRequested();
                }
            }
        });

        // The holder pairs the conditions widget with a marker manager for this map view. Its
        // listener, this fragment, gets the conditions and select-location clicks.
        GoogleMapMarkerManager markerManager = new GoogleMapMarkerManager(mapView);
        RadarConditionsView conditionsView = radarRootView.findViewById(R.id.conditions_widget);
        this.conditionsView = new RadarConditionsViewHolder(conditionsView, markerManager);
        this.conditionsView.setListener(this);

        touchableFrameLayout.setObserver(this);

        touchableFrameLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Timber.d("onLayoutChange");
                if (mapInitialized && map != null) {
                    // a layout change may change the projection, so handle it like a camera change
                    Timber.d("onLayoutChange converted to onCameraChange");
                    onCameraMove();
                }
            }
        });

        // *** IMPORTANT ***
        // MapView requires that the Bundle you pass contain _ONLY_ MapView SDK objects or sub-Bundles.
        Bundle mapViewSaveState = null;
        if (savedInstanceState != null) {
            mapViewSaveState = savedInstanceState.getBundle("mapViewSaveState");
        }

        // MapView needs its lifecycle forwarded, starting with onCreate here. The onResume,
        // onPause, onDestroy and onLowMemory overrides below forward the rest.
        mapView.onCreate(mapViewSaveState);
        return radarRootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mapView != null) {
            // Asked again on every start, so onMapReady runs repeatedly. Its mapInitialized check
            // keeps setup to once per map.
            mapView.getMapAsync(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();

            // refresh the viewed channel, it may have changed while paused
            if (presenter != null) {
                final WeatherModule weatherModule = MobileLocalNews.getWeatherModule();
                final ChannelManager.Mutable<WeatherContentChannel> weatherChannelManager = MobileLocalNews.getPushModule().getPushManager().weatherManager;
                final WeatherContentChannel channelForRadar = getChannelForRadar(weatherModule, weatherChannelManager);
                // Passes false here, whereas onActivityResult passes true after the user picks a
                // channel.
                presenter.changeChannel(channelForRadar, false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
        // Re-enables the conditions and location clicks once another activity has covered this
        // one.
        hasPendingActivityLaunch = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the pending animation tick from the main-looper handler before the views go
        // away.
        if (isAnimationRunning) {
            stopRadarAnimation();
        }

        radarAnimationRunnable = null;

        if (mapView != null) {
            mapView.onDestroy();
        }

        // Drops the long-click listener, which refers back to this fragment.
        if (map != null) {
            map.setOnMapLongClickListener(null);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        final FragmentActivity activity = getActivity();
        if (activity != null) {

            final Drawable icon = ContextCompat.getDrawable(activity, R.drawable.icon_menu_settings);
            final AppThemeTinter appThemeTinter = MobileLocalNews.getAppThemeTinter();
            // Tints the settings icon to the app theme before it goes in the toolbar.
            icon.setColorFilter(appThemeTinter.invertibleColorFilter());

            menu.add(0, R.id.weather_radar_settings, 0, R.string.weather_fragment_radar_settings)
                    .setIcon(icon)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed = false;
        // Consumes only the radar settings item; every other item goes to the superclass.
        if (item.getItemId() == R.id.weather_radar_settings) {
            consumed = true;
            presenter.openMapSettings();
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    protected SubcategoryType getSubcatType() {
        return SubcategoryType.RADAR;
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // Always keeps the latest map reference, even when setup is skipped.
        map = googleMap;

        // onMapReady runs again after every onStart because getMapAsync is called there. This flag
        // keeps the UI settings and listeners from being set up more than once for the same map.
        if (!mapInitialized) {
            map.getUiSettings().setCompassEnabled(false);
            map.getUiSettings().setRotateGesturesEnabled(false);
            map.getUiSettings().setTiltGesturesEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(false);
            map.setOnCameraMoveListener(this);

            // Disable the my-location layer
            try {

                // The Maps API may throw SecurityException here when location permission is
                // missing; it is caught and logged so map setup continues.
                map.setMyLocationEnabled(false);
            } catch (final SecurityException e) {
                Timber.w("Attempting to disable location in MapView requested location permission");
            }
            map.getUiSettings().setMyLocationButtonEnabled(false);

            // the radar presenter should now know where the map's initial position is; a new map
            // holds none of the static overlay attached to an earlier one
            activeStaticTileOverlay = null;
            if (presenter != null) {
                presenter.mapFinishedInitialization();
            }

            // Set once per map and cleared in onDestroy. Long presses only do something while the
            // conditions widget is active.
            map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                @Override
                public void onMapLongClick(LatLng location) {
                    if (conditionsPresenter != null) {
                        // trigger some nice feedback to the user so they know the press activated something
                        mapView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        conditionsPresenter.setLocation(location, true);
                    }
                }
            });

            mapInitialized = true;
        }

        // Readiness is handled as a camera move, so any animation restarts its loading pass for
        // the current viewport.
        onCameraMove();
    }

    /**
     * Holds ANIMATED_RADAR from the first move that swapped the animation for the static radar
     * until the finger lifts, and is null otherwise. This makes the swap happen once per gesture,
     * and only a gesture that made the swap switches back.
     */
    WeatherRadarPresenter.Layer preScrollLayer = null;

    @Override
    public void observedTouchEvent(final MotionEvent event) {
        if (event != null) {
            // Only ACTION_MOVE and ACTION_UP matter; every other action, such as down or cancel,
            // is ignored.
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // while zooming or panning, switch from the animation to a static overlay
                    if (preScrollLayer == null && WeatherRadarPresenter.Layer.ANIMATED_RADAR.equals(activeLayer)) {
                        Timber.d("Quick switch from animated to regular radar");
                        preScrollLayer = WeatherRadarPresenter.Layer.ANIMATED_RADAR;
                        // switching to radar will switch us to static
                        presenter.setActiveLayer(WeatherRadarPresenter.Layer.RADAR);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // if the user initiated a scroll, and we are viewing the static radar overlay go back to the animation
                    if (preScrollLayer != null && WeatherRadarPresenter.Layer.RADAR.equals(activeLayer)) {
                        Timber.d("Quick switch from radar back to animated radar");
                        preScrollLayer = null;
                        onCameraMove();
                        // switching back to animated from radar will do the right thing and track the position changes
                        presenter.setActiveLayer(WeatherRadarPresenter.Layer.ANIMATED_RADAR);
                    }
                    break;
            }
        }
    }

    @Override
    public void onCameraMove() {
        // Camera events after the fragment is detached are ignored. Otherwise each move restarts
        // the animation's loading pass; the camera position is read only for the log.
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            Timber.d("ignoring onCameraChange that occurred while we were detached");
            return;
        }

        resetRadarAnimationLoad();
        Timber.d("onCameraChange %s", map.getCameraPosition().target);
    }

    @Override
    public void onConditionsClick() {
        // Works only while the conditions widget is active and no other launch is pending.
        if (!hasPendingActivityLaunch && conditionsPresenter != null) {
            hasPendingActivityLaunch = true;
            conditionsPresenter.openCurrentConditions();
        }
    }

    @Override
    public void onSelectLocationClick() {
        if (!hasPendingActivityLaunch) {
            final FragmentActivity context = getActivity();
            if (context != null) {
                hasPendingActivityLaunch = true;
                // Request code 1 is the one checked in onActivityResult.
                startActivityForResult(ChannelSelectionActivity.newIntent(context), 1);
            }
        } else {
            Timber.i("ignoring onSelectLocationClick because an activity launch is already in progress");
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 1 ending with the channel-selected result code triggers a refresh; any
        // other result leaves the channel alone.
        if (requestCode == 1 && resultCode == R.id.channel_selection_activity_channel_selected) {
            Timber.i("looks like a channel was selected, forcing update");
            final ChannelManager.Mutable<WeatherContentChannel> channelManager = MobileLocalNews.getPushModule().getPushManager().weatherManager;
            final WeatherModule weatherModule = MobileLocalNews.getWeatherModule();

            final WeatherContentChannel channelToUse = getChannelForRadar(weatherModule, channelManager);
            // Get the new channel and display it, assuming that something changed
            presenter.changeChannel(channelToUse, true);
        }
    }

    @Override
    public void onPrimaryLayerChanged(final MapLayerPreferenceFragment fragment, final MapLayerPreferenceFragment.Layer layer) {
        // Layer codes are the enum names set in showLayersForSelection, so valueOf maps them back.
        // A code that names no Layer would throw IllegalArgumentException.
        presenter.setActiveLayer(WeatherRadarPresenter.Layer.valueOf(layer.getCode()));
    }

    @Override
    public void onSecondaryLayerChanged(final MapLayerPreferenceFragment fragment, final Set<MapLayerPreferenceFragment.SelectableLayer> selectedLayers) {
        // The picker is built with primary layers only, so a call here throws.
        throw new IllegalStateException("No secondary layers should exist for Radar");
    }

    @Override
    public void onMapTypeChanged(final MapSettingsPreferenceFragment fragment, final MapType mapType) {
        presenter.updateMapType(mapType);
    }

    @Override
    public void onOpacityChanged(final MapSettingsPreferenceFragment fragment, final float newOpacity) {
        presenter.updateOpacity(newOpacity);
    }

    @Override
    public void setLocation(final Double latitude, final Double longitude) {
        if (map != null) {
            // Centers on the point at a fixed zoom of 7.
            final CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 7F);
            map.moveCamera(update);
        }

        if (conditionsPresenter != null) {
            // Passes false, while a map long press passes true.
            conditionsPresenter.setLocation(new LatLng(latitude, longitude), false);
        }
    }

    @Override
    public void showLayersForSelection(final List<WeatherRadarPresenter.Layer> available, final WeatherRadarPresenter.Layer active) {
        boolean showForSelection = true;
        // Only one dialog is shown at a time; a request is dropped while the layer or settings
        // dialog is still visible.
        if (pendingFragment != null && pendingFragment.isVisible()) {
            Timber.i("Ignoring showLayersForSelection while there is already a dialog on screen");
            showForSelection = false;
        }

        if (showForSelection) {
            final BiMap<WeatherRadarPresenter.Layer, String> inversedNameMap = LAYER_NAME_MAP.inverse();
            final ImmutableList.Builder<MapLayerPreferenceFragment.Layer> layerBuilder = ImmutableList.builder();
            for (final WeatherRadarPresenter.Layer layer : available) {
                // Layers with no display name in LAYER_NAME_MAP are skipped.
                final String name = inversedNameMap.get(layer);
                if (!Strings.isNullOrEmpty(name)) {
                    layerBuilder.add(new MapLayerPreferenceFragment.Layer(name, layer.name()));
                }
            }

            final ImmutableList<MapLayerPreferenceFragment.Layer> list = layerBuilder.build();
            int selection = -1;
            final int size = list.size();
            for (int i = 0; i < size; i++) {
                if (list.get(i).getCode().equals(active.name())) {
                    selection = i;
                    break;
                }
            }

            // if the active layer is not in available, pick the first option
            selection = Math.max(0, selection);

            // Creating a list view with a ton of items will overflow the height of the activity, restrict
            final int maxHeight = (int) getActivity().getResources().getDimension(R.dimen.map_layer_selector_height);

            final MapLayerPreferenceFragment.Builder builder = MapLayerPreferenceFragment.bottomDialogBuilder(selection, list);
            builder.setHeightPx(maxHeight);
            pendingFragment = builder.build();
            pendingFragment.show(getChildFragmentManager(), MAP_LAYER_PICKER_TAG);
        }
    }

    @Override
    public void setAnimatedOverlays(WeatherRadarPresenter.Layer layer, final List<WeatherTileOverlay> overlays, final float opacity) {
        // Compared by reference: the same list instance means only the opacity changed, while an
        // equal but distinct list rebuilds every frame.
        if (overlays != activeRadarWeatherTileOverlays) {
            if (isAnimationRunning) {
                // we have a new animation to run
                Timber.e("stopping current animation");
                stopRadarAnimation();
            }

            Timber.e("building new animation");
            // the previous animation's frames leave the map before the new ones are added
            if (activeRadarTileOverlays != null) {
                // The old frames leave the map before the new ones are added, so the two
                // animations never share the map.
                for (final TileOverlay tileOverlay : activeRadarTileOverlays) {
                    tileOverlay.remove();
                }
            }

            // build a new animation and store it as our new templates
            activeRadarWeatherTileOverlays = overlays;
            final List<TileOverlay> overlaySet = new ArrayList<>();
            // Each frame is added to the map and hidden at once; the runnable then reveals one
            // frame at a time.
            for (final WeatherTileOverlay overlay : overlays) {
                final TileOverlay tileOverlay = attachWeatherOverlay(map, overlay, opacity);
                tileOverlay.setVisible(false);
                overlaySet.add(tileOverlay);
            }

            // The maximum is the last frame index, matching the positions the runnable reports.
            // With 10 frames, progress runs 0 to 9.
            progressBar.setMax(overlays.size() - 1);

            // make a new animation
            activeRadarTileOverlays = overlaySet;
            radarAnimationRunnable = getAnimationRunnable(overlaySet, opacity);
        } else {
            // same animation, just change opacity
            Timber.e("setting opacity on old animation");
            // Frames pick up the new opacity the next time the runnable shows them after the first
            // pass.
            radarAnimationRunnable.setOpacity(opacity);
        }

        // Playback also starts on a repeat call if it had been stopped.
        if (!isAnimationRunning) {
            startRadarAnimation();
        }

        activeLayer = layer;
    }

    @Override
    public void setOverlay(WeatherRadarPresenter.Layer layer, final WeatherTileOverlay overlay, final float opacity) {
        // Leaving the animation halts the ticks and hides the frame on screen before the static
        // overlay is shown.
        if (isAnimationRunning) {
            // switch from animating to static
            stopRadarAnimation();
        }

        if (WeatherRadarPresenter.Layer.ANIMATED_RADAR.equals(activeLayer) && WeatherRadarPresenter.Layer.RADAR.equals(layer) && activeStaticTileOverlay != null) {
            Timber.d("Unhiding layer");
            // switching from animated to static since there is a current static map tile don't rebuild it, just make it visible
            activeStaticTileOverlay.setVisible(true);
        } else if (layer.equals(activeLayer) && activeStaticTileOverlay != null) {
            Timber.d("Unhiding layer");
            activeStaticTileOverlay.setVisible(true);
        } else {
            // Any other change removes the old static overlay and attaches a new one at the
            // requested opacity.
            if (activeStaticTileOverlay != null) {
                Timber.d("Removing layer");
                activeStaticTileOverlay.remove();
            }
            activeStaticTileOverlay = attachWeatherOverlay(map, overlay, opacity);
        }

        activeLayer = layer;
    }

    @Override
    public void showLegend(WeatherRadarPresenter.Layer active) {
        // A layer with no legend entry hides the legend view rather than leaving an old image on
        // screen.
        final Integer resource = LAYER_TO_LEGEND_MAP.get(active);
        if (resource != null) {
            final Drawable drawable = ResourcesCompat.getDrawable(getResources(), resource, getActivity().getTheme());
            legend.setVisibility(View.VISIBLE);
            legend.setImageDrawable(drawable);
        } else {
            legend.setVisibility(View.GONE);
        }
    }

    @Override
    public void showStartAnimatedRadarButton() {
        actionButton.hide();
        // The delayed transition animates the layout change from swapping the icon and listener.
        TransitionManager.beginDelayedTransition(radarRootView);
        actionButton.setImageResource(R.drawable.icon_radar_play);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The listener is cleared on tap, so a second tap before the presenter swaps the
                // button does not request the layer again.
                if (v == actionButton) {
                    actionButton.setOnClickListener(null);
                }
                presenter.setActiveLayer(WeatherRadarPresenter.Layer.ANIMATED_RADAR);
            }
        });
        actionButton.show();
    }

    @Override
    public void showPauseAnimatedRadarButton() {
        actionButton.hide();
        actionButton.setImageResource(R.drawable.icon_radar_pause);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The listener is cleared on tap so the pause request is sent only once.
                if (v == actionButton) {
                    actionButton.setOnClickListener(null);
                }
                // paused from animation, we should probably switch back to a static radar
                presenter.setActiveLayer(WeatherRadarPresenter.Layer.RADAR);
            }
        });
        actionButton.show();
    }

    @Override
    public void hideActionButton() {
        // Animates the layout change while the button hides.
        TransitionManager.beginDelayedTransition(radarRootView);
        actionButton.hide();
    }

    @Override
    public void openMapSettings(MapType mapType, float opacity) {
        boolean showForSelection = true;
        // Only one dialog at a time, as in showLayersForSelection.
        if (pendingFragment != null && pendingFragment.isVisible()) {
            Timber.i("Ignoring openMapSettings request while a dialog is already on screen");
            showForSelection = false;
        }

        if (showForSelection) {
            final MapSettingsPreferenceFragment.Builder builder = MapSettingsPreferenceFragment.bottomDialog(mapType, opacity);

            pendingFragment = builder.build();
            pendingFragment.show(getChildFragmentManager(), MAP_SETTINGS_PICKER_TAG);
        }
    }

    @Override
    public void configureMap(MapType activeMaptype, float activeOpacity) {
        if (map != null) {
            // Map type values other than these three leave the current map type unchanged.
            switch (activeMaptype) {
                case STANDARD:
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    break;
                case SATELLITE:
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                    break;
                case HYBRID:
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    break;
            }
        }

        if (radarAnimationRunnable != null) {
            // The animation uses the new opacity on its next frames after the loading pass.
            radarAnimationRunnable.setOpacity(activeOpacity);
        }

        if (activeStaticTileOverlay != null) {
            // Transparency is the inverse of opacity: an opacity of 0.7 gives a transparency of
            // 0.3.
            activeStaticTileOverlay.setTransparency(1.0f - activeOpacity);
        }
    }

    @Override
    public void hideProgress() {
        progressBarVisibilityAnimator.setVisibility(View.GONE);
    }

    @Override
    public void showProgress() {
        progressBar.setProgress(0);
        progressBar.setSecondaryProgress(0);
        progressBarVisibilityAnimator.setVisibility(View.VISIBLE);
    }

    /**
     * Creates an overlay tile provider for WSI data and adds it to the map.
     *
     * @return TileOverlay object
     */
    private TileOverlay attachWeatherOverlay(final GoogleMap googleMap, final WeatherTileOverlay overlay, final float opacity) {
        // Each call builds its own provider, so every animation frame gets a separate provider and
        // map overlay.
        WeatherOverlayTileProvider overlayTileProvider = new WeatherOverlayTileProvider(getActivity(), overlay);

        return googleMap.addTileOverlay(new TileOverlayOptions()
                // Disable fade in, it messes with the animation and can cause flashing tiles if you switch layers in the radar quickly
                .fadeIn(false)
                .tileProvider(overlayTileProvider)
                .visible(true)
                .transparency(1.0f - opacity)
                .zIndex(1));
    }

    /**
     * Does nothing when no animation has been built yet, leaving the flag false.
     */
    private void startRadarAnimation() {
        if (radarAnimationRunnable != null) {
            isAnimationRunning = true;
            animationHandler.post(radarAnimationRunnable);
        }
    }

    private void stopRadarAnimation() {
        // The flag stops a tick from reposting itself, and removeCallbacks drops the tick already
        // queued.
        isAnimationRunning = false;
        if (radarAnimationRunnable != null) {
            animationHandler.removeCallbacks(radarAnimationRunnable);
        }

        // Only the frame on screen is hidden; the static overlay is left for setOverlay to handle.
        if (activeRadarTileOverlay != null) {
            activeRadarTileOverlay.setVisible(false);
        }
    }

    private void resetRadarAnimationLoad() {
        // restart the animation's first (loading) pass
        if (radarAnimationRunnable != null) {
            radarAnimationRunnable.resetFirstPass();
        }
    }

    private RadarAnimationRunnable getAnimationRunnable(final List<TileOverlay> overlays, final Float opacity) {
        // Each tick shows one frame, hides the previous one, advances position and reposts itself.
        // Example with 3 frames: ticks show frames 0, 1 and 2 fully transparent while tiles load.
        // At frame 2 firstPassDone becomes true and position returns to 0, and from then on frames
        // 0, 1 and 2 loop at the chosen opacity, one every 200 ms.
        return new RadarAnimationRunnable(opacity) {
            @Override
            public void run() {
                if (isAnimationRunning) {
                    activeRadarTileOverlay = overlays.get(position);
                    if (!firstPassDone) {
                        // While loading, the action button shows an hourglass instead of pause.
                        actionButton.setImageResource(R.drawable.hourglass_empty_white_24);
                        //We set the tile transparency to 100% to avoid ghosting multiple layers
                        activeRadarTileOverlay.setTransparency(1.0f);
                        progressBar.setSecondaryProgress(position);
                    } else {
                        actionButton.setImageResource(R.drawable.icon_radar_pause);
                        //hide the last known static image during animation
                        if (activeStaticTileOverlay != null && activeStaticTileOverlay.isVisible()) {
                            activeStaticTileOverlay.setVisible(false);
                        }
                        activeRadarTileOverlay.setTransparency(1.0f - opacity);
                        progressBar.setProgress(position);
                    }

                    activeRadarTileOverlay.setVisible(true);
                    if (previousOverlay != null) {
                        previousOverlay.setVisible(false);
                    }

                    previousOverlay = activeRadarTileOverlay;

                    // On the last frame it wraps to 0 and marks the loading pass done. It also
                    // hides the static overlay at the end of each pass.
                    if (position < overlays.size() - 1) {
                        position++;
                    } else {
                        firstPassDone = true;
                        position = 0;
                        if (activeStaticTileOverlay != null) {
                            activeStaticTileOverlay.setVisible(false);
                        }

                    }
                    // Each frame stays on screen for 200 ms.
                    animationHandler.postDelayed(this, 200);
                }
            }
        };
    }

    @Override
    public void hideError() {

    }

    @Override
    public void showError(String message) {

    }

}
