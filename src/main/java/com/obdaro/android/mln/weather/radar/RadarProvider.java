package com.obdaro.android.mln.weather.radar;

import com.obdaro.mlndata.weather.radar.WeatherDotComRadarService;

/**
 * Where radar data comes from.
 */
public interface RadarProvider {

    enum ProviderName {
        WSI
    }

    /**
     * WSI tiles from the weather.com tile server.
     */
    class Wsi implements RadarProvider {
        private final WeatherDotComRadarService radarService;

        public Wsi(WeatherDotComRadarService radarService) {
            this.radarService = radarService;
        }

        public WeatherDotComRadarService getRadarService() {
            return radarService;
        }
    }
}
