/*
 * Gathers a WeatherTemplate directive into one display message: the titles, the current conditions
 * with their icon and description, the day's high and low, and a list of LPAVSWeatherForecast
 * days. Values are set once by the constructor and read back by getters.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

import java.util.List;

/**
 * WeatherTemplate: current weather and the forecast.
 */
public class LPAVSWeatherTemplate extends LPAVSMessage {

    private String mainTitle;
    private String subTitle;
    /**
     * The current reading is kept as text, like the temperatures, with no parsing.
     */
    private String currentWeather;
    private LPAVSImage currentWeatherIcon;
    private String currentWeatherDesc;
    private String highTemperature;
    private String lowTemperature;
    /**
     * Kept by reference as passed; the constructor accepts an empty or null list, so readers must
     * handle both.
     */
    private List<LPAVSWeatherForecast> forecastArray;

    /**
     * Eight positional arguments, six of them Strings; their order must match the parameter names,
     * or values land in the wrong field with no compile error.
     */
    public LPAVSWeatherTemplate(String mainTitle, String subTitle, String currentWeather, LPAVSImage currentWeatherIcon,
                                String currentWeatherDesc, String highTemperature, String lowTemperature,
                                List<LPAVSWeatherForecast> forecastArray) {
        this.mainTitle = mainTitle;
        this.subTitle = subTitle;
        this.currentWeather = currentWeather;
        this.currentWeatherIcon = currentWeatherIcon;
        this.currentWeatherDesc = currentWeatherDesc;
        this.highTemperature = highTemperature;
        this.lowTemperature = lowTemperature;
        this.forecastArray = forecastArray;
    }

    public String getMainTitle() {
        return mainTitle;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getCurrentWeather() {
        return currentWeather;
    }

    public LPAVSImage getCurrentWeatherIcon() {
        return currentWeatherIcon;
    }

    public String getCurrentWeatherDesc() {
        return currentWeatherDesc;
    }

    public String getHighTemperature() {
        return highTemperature;
    }

    public String getLowTemperature() {
        return lowTemperature;
    }

    public List<LPAVSWeatherForecast> getForecastArray() {
        return forecastArray;
    }
}
