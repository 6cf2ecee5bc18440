/*
 * Defines how to fetch a point's place name and current conditions together and report them to a
 * Receiver. Impl's only state is the single in-flight Rx subscription, which it replaces on each
 * call.
 */
package com.obdaro.android.mln.weather.radar;

import android.util.Pair;

import com.obdaro.mlndata.weather.WeatherDotComConditionsService;
import com.obdaro.mlndata.weather.WeatherDotComConditionsService.CurrentConditions;
import com.obdaro.mlndata.weather.WeatherDotComLocationDiscovery;
import com.google.android.gms.maps.model.LatLng;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Loads the place and its current conditions at a point.
 */
public interface ConditionsInteractor {
    void fetchConditions(LatLng location, Receiver receiver);

    /**
     * Both are delivered on the Android main thread.
     */
    interface Receiver {
        void conditionsAvailable(String place, CurrentConditions conditions);

        void conditionsFailed(Throwable error);
    }

    /**
     * A new request cancels the one in flight, so the receiver only hears about the latest point.
     */
    class Impl implements ConditionsInteractor {
        private final WeatherDotComLocationDiscovery discovery;
        private final WeatherDotComConditionsService service;
        /**
         * Null until the first fetch. After that it holds the latest request, whether that request
         * has finished or not.
         */
        private Subscription subscription;

        public Impl(WeatherDotComLocationDiscovery discovery, WeatherDotComConditionsService service) {
            this.discovery = discovery;
            this.service = service;
        }

        @Override
        public void fetchConditions(LatLng location, final Receiver receiver) {
            // Unsubscribing the previous request stops its callbacks. This way a slower, earlier
            // response cannot overwrite the result for a newer point.
            if (subscription != null && !subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
            // zip waits for both the place lookup and the conditions request and pairs their first
            // results. If either one errors, the combined stream errors and the receiver gets
            // conditionsFailed with that error. observeOn moves both callbacks to the main thread.
            subscription = Observable.zip(
                    discovery.findPlaceName(location.latitude, location.longitude),
                    service.getCurrentConditions(location.latitude, location.longitude),
                    Pair::new)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> receiver.conditionsAvailable(result.first, result.second),
                            receiver::conditionsFailed);
        }
    }
}
