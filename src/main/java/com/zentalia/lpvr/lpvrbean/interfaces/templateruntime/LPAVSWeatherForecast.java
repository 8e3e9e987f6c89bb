/*
 * Holds one forecast day for display: the date and weekday text, the high and low temperatures,
 * and an icon image, all fixed at construction and read through getters.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

/**
 * One day of a weather forecast.
 */
public class LPAVSWeatherForecast {

    private String date;
    private String day;
    /**
     * Temperatures stay strings as the directive gives them, so any unit or sign is part of the
     * text and nothing here parses or compares them.
     */
    private String highTemperature;
    private String lowTemperature;
    private LPAVSImage image;

    public LPAVSWeatherForecast(String date, String day, String highTemperature, String lowTemperature, LPAVSImage image) {
        this.date = date;
        this.day = day;
        this.highTemperature = highTemperature;
        this.lowTemperature = lowTemperature;
        this.image = image;
    }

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

    public LPAVSImage getImage() {
        return image;
    }
}
