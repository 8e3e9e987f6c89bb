package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather;

import java.util.List;

/**
 * One day of a WeatherTemplate directive's forecast.
 */
public class WeatherForecastBean {

    private String date;
    private String day;
    private String highTemperature;
    private String lowTemperature;
    private ImageBean image;

    public String getDate() {
        return date;
    }

    public String getDay() {
        return day;
    }

    public String getHighTemperature() {
        return highTemperature;
    }

    public String getLowTemperature() {
        return lowTemperature;
    }

    public ImageBean getImage() {
        return image;
    }

    public static class ImageBean {
        private List<SourcesBeanXXX> sources;

        public List<SourcesBeanXXX> getSources() {
            return sources;
        }

        /** A forecast image source: url and size, as the current weather icon's. */
        public static class SourcesBeanXXX extends CurrentWeatherIconBean.SourcesBeanX {
        }
    }
}
