/*
 * Holds a followed place's id, display name and coordinates in final fields. Latitude and
 * longitude are boxed Doubles, so they may be null, and unboxing a null one throws
 * NullPointerException.
 */
package com.obdaro.mlndata.channels.weather;

/**
 * A place the app follows the weather of.
 */
public class WeatherContentChannel {
    private final String id;
    private final String name;
    private final Double latitude;
    private final Double longitude;

    public WeatherContentChannel(String id, String name, Double latitude, Double longitude) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }
}
