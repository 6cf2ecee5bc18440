/*
 * Fetches weather radar sequences for a map layer and turns them into tile overlays: either one
 * overlay for a static view or a list for animation. Impl keeps one subscription for each kind of
 * fetch, and each new request unsubscribes the earlier one of its kind, so only the latest
 * receiver for that kind is called back. Results are stored per layer in two small time-limited
 * caches. Only successful results are stored, so a failed fetch goes back to the network on the
 * next call. Receiver callbacks are delivered on the Android main thread.
 */
package com.obdaro.android.mln.weather.radar;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.android.mln.weather.radar.wsi.layers.WeatherOverlayUtils;
import com.obdaro.android.mln.weather.radar.wsi.layers.WeatherTileOverlay;
import com.obdaro.mlndata.network.OkNetwork;
import com.obdaro.mlndata.weather.radar.RadarLayer;
import com.obdaro.mlndata.weather.radar.RadarLayerSequence;
import com.obdaro.mlndata.weather.radar.RadarService;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

import timber.log.Timber;

public interface WeatherRadarInteractor {
    void fetchOverlaySequence(RadarLayer layer, Receiver receiver);

    void fetchAnimatedOverlaySequence(RadarLayer layer, Receiver receiver);

    /**
     * overlaySequenceAvailable echoes back the requested layer, but the animated callback does
     * not. Both kinds of fetch report errors through radarSequenceFailed.
     */
    interface Receiver {
        void overlaySequenceAvailable(RadarLayer layer, WeatherTileOverlay tileOverlay);

        void animatedOverlaySequenceAvailable(List<WeatherTileOverlay> tileOverlays);

        void radarSequenceFailed(Throwable error);
    }

    class Impl implements WeatherRadarInteractor {
        private RadarService radarService;
        private OkNetwork network;
        /**
         * Kept so that a new request can cancel the one still running. The two fields are
         * independent, so a static fetch never cancels an animated one, and the reverse holds too.
         */
        private Subscription overlayFetchSubscription;
        private Subscription animatedOverlaySubscription;

        private Cache<RadarLayer, WeatherTileOverlay> overlayCache;
        private Cache<RadarLayer, List<WeatherTileOverlay>> animatedOverlayCache;

        public Impl(RadarService radarService, OkNetwork networkAccessor) {
            this.radarService = radarService;
            this.network = networkAccessor;
            // Each cache holds at most 5 layers and drops an entry 3 minutes after it was written.
            // A layer stored 4 minutes ago is fetched again, and adding more layers can evict
            // older ones.
            overlayCache = CacheBuilder.newBuilder().maximumSize(5).expireAfterWrite(3, TimeUnit.MINUTES).build();
            animatedOverlayCache = CacheBuilder.newBuilder().maximumSize(5).expireAfterWrite(3, TimeUnit.MINUTES).build();
        }

        @Override
        public void fetchOverlaySequence(final RadarLayer layer, final Receiver receiver) {
            // Cancelling first means a response for a layer requested earlier can no longer reach
            // its receiver once a new layer is requested.
            if (overlayFetchSubscription != null && !overlayFetchSubscription.isUnsubscribed()) {
                overlayFetchSubscription.unsubscribe();
            }

            WeatherTileOverlay overlay = overlayCache.getIfPresent(layer);
            Observable<WeatherTileOverlay> fetch;
            if (overlay != null) {
                Timber.d("Using cached sequence for layer: %s", layer.name());
                // A cache hit is wrapped in Observable.just so that both paths share the same
                // main-thread delivery below.
                fetch = Observable.just(overlay);
            } else {
                Timber.d("Fetching sequence for layer: %s", layer.name());

                fetch = radarService.getRadarSequence(layer).map(new Func1<RadarLayerSequence, WeatherTileOverlay>() {
                    @Override
                    public WeatherTileOverlay call(RadarLayerSequence radarLayerSequence) {
                        // The sequence is reduced to one step, chosen by
                        // getPrimaryStepFromSequence, and that step becomes the single overlay.
                        RadarLayerSequence.RadarLayerStep step = getPrimaryStepFromSequence(radarLayerSequence, layer);
                        return WeatherOverlayUtils.convertStepToOverlay(step);
                    }
                }).doOnNext(new Action1<WeatherTileOverlay>() {
                    @Override
                    public void call(WeatherTileOverlay tileOverlay) {
                        // doOnNext sits before observeOn, so the cache is filled on the thread the
                        // service emits on, and only when a value arrives. An error skips this
                        // step.
                        overlayCache.put(layer, tileOverlay);
                    }
                });
            }

            // observeOn moves both the success and the error callback to the main thread. The
            // Subscription is stored so the next call can cancel it.
            overlayFetchSubscription = fetch
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<WeatherTileOverlay>() {
                                   @Override
                                   public void call(WeatherTileOverlay tileOverlay) {
                                       receiver.overlaySequenceAvailable(layer, tileOverlay);
                                   }
                               },
                            new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    receiver.radarSequenceFailed(throwable);
                                }
                            });
        }

        @Override
        public void fetchAnimatedOverlaySequence(final RadarLayer layer, final Receiver receiver) {
            // Follows the same cancel-then-fetch pattern as the single overlay, but uses its own
            // subscription and cache.
            if (animatedOverlaySubscription != null && !animatedOverlaySubscription.isUnsubscribed()) {
                animatedOverlaySubscription.unsubscribe();
            }

            List<WeatherTileOverlay> list = animatedOverlayCache.getIfPresent(layer);
            Observable<List<WeatherTileOverlay>> fetch;
            if (list != null) {
                Timber.d("Using cached radar sequence for layer: %s", layer.name());
                fetch = Observable.just(list);
            } else {
                fetch = radarService.getRadarSequence(layer).map(new Func1<RadarLayerSequence, List<WeatherTileOverlay>>() {
                    @Override
                    public List<WeatherTileOverlay> call(RadarLayerSequence radarLayerSequence) {
                        Timber.e("sequence size:%d", radarLayerSequence.getSteps().size());
                        Timber.e("current time:%d", MobileLocalNews.getClock().millis());
                        for (RadarLayerSequence.RadarLayerStep step : radarLayerSequence.getSteps()) {
                            Timber.e("step: %s", Long.toString(step.getTimeSliceSecs()));
                        }
                        // The whole sequence is converted into an overlay list using the fixed
                        // arguments 20 and 1. The logging above only reports the step count, the
                        // current clock time and each step's time slice.
                        return WeatherOverlayUtils.convertSequenceToOverlayList(radarLayerSequence, 20, 1);
                    }
                }).doOnNext(new Action1<List<WeatherTileOverlay>>() {
                    @Override
                    public void call(List<WeatherTileOverlay> tileOverlays) {
                        animatedOverlayCache.put(layer, tileOverlays);
                    }
                });
            }

            animatedOverlaySubscription = fetch.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<WeatherTileOverlay>>() {
                                                                                                       @Override
                                                                                                       public void call(List<WeatherTileOverlay> tileOverlays) {
                                                                                                           receiver.animatedOverlaySequenceAvailable(tileOverlays);
                                                                                                           Timber.d("Radar sequence request finished");
                                                                                                       }
                                                                                                   },
                    new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // Errors are logged with their stack trace before being passed to the
                            // receiver, and no cache entry is written for them.
                            Timber.e(throwable, "Failure retrieving sequence");
                            receiver.radarSequenceFailed(throwable);
                        }
                    });
        }

        /**
         * Returns null for an empty step list. For two steps A then B, a forecast layer gets A and
         * any other layer gets B.
         */
        private RadarLayerSequence.RadarLayerStep getPrimaryStepFromSequence(RadarLayerSequence sequence, RadarLayer layer) {
            RadarLayerSequence.RadarLayerStep primaryStep = null;

            List<RadarLayerSequence.RadarLayerStep> steps = sequence.getSteps();
            if (!steps.isEmpty()) {
                // Forecast layers use the first step, other layers the last one
                if (layer.isForecast()) {
                    primaryStep = steps.get(0);
                } else {
                    primaryStep = Iterables.getLast(steps);
                }
            }

            return primaryStep;
        }
    }
}
