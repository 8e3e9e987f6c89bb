/*
 * Mirrors a WeatherTemplate directive's current weather icon: a list of sources, each with a url
 * and its size in pixels.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather;

import java.util.List;

/**
 * The current weather icon of a WeatherTemplate directive.
 */
public class CurrentWeatherIconBean {

    private List<SourcesBeanX> sources;

    public List<SourcesBeanX> getSources() {
        return sources;
    }

    public static class SourcesBeanX {
        private String url;
        /**
         * Width and height read as 0, the int default, when the JSON leaves them out.
         */
        private int widthPixels;
        private int heightPixels;

        public String getUrl() {
            return url;
        }

        public int getWidthPixels() {
            return widthPixels;
        }

        public int getHeightPixels() {
            return heightPixels;
        }
    }
}
