/*
 * Keeps tracked channels of any type T, keyed by a string id and wrapped in a Subscription. In
 * Mutable, the implementation shown here, track adds or replaces an entry. A LinkedHashMap keeps
 * the entries in the order their ids were first tracked, and getTrackedChannels reads them back in
 * that order.
 */
package com.obdaro.mlndata.channels;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The channels the app tracks, each by its id.
 */
public interface ChannelManager<T> {
    boolean isTrackingChannel(String id);

    Subscription<T> getSubscription(String id);

    /**
     * In the order they were tracked.
     */
    List<T> getTrackedChannels();

    final class Subscription<T> {
        public final T channel;

        Subscription(T channel) {
            this.channel = channel;
        }
    }

    class Mutable<T> implements ChannelManager<T> {
        private final Map<String, Subscription<T>> subscriptions = new LinkedHashMap<>();

        public void track(String id, T channel) {
            // Tracking an id that is already present replaces its subscription but keeps the id's
            // original place in the order.
            subscriptions.put(id, new Subscription<>(channel));
        }

        @Override
        public boolean isTrackingChannel(String id) {
            return subscriptions.containsKey(id);
        }

        @Override
        public Subscription<T> getSubscription(String id) {
            // Returns null for an id that has never been tracked.
            return subscriptions.get(id);
        }

        @Override
        public List<T> getTrackedChannels() {
            // A new list is built on each call, so changing it leaves the map untouched.
            final List<T> channels = new ArrayList<>();
            for (Subscription<T> subscription : subscriptions.values()) {
                channels.add(subscription.channel);
            }
            return channels;
        }
    }
}
