/*
 * Holds a display card with a main title, a subtitle and body text, fixed at construction and read
 * through getters.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

/**
 * BodyTemplate1: a title and a text.
 */
public class LPAVSBodyTemplate1 extends LPAVSMessage {

    private String mainTitle;
    private String subTitle;
    /**
     * Any of the three strings may be null, since the constructor stores them as given.
     */
    private String textField;

    public LPAVSBodyTemplate1(String mainTitle, String subTitle, String textField) {
        this.mainTitle = mainTitle;
        this.subTitle = subTitle;
        this.textField = textField;
    }

    public String getMainTitle() {
        return mainTitle;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getTextField() {
        return textField;
    }
}
