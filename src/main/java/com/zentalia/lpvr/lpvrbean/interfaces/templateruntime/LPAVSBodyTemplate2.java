/*
 * Holds a display card with the same three text fields as BodyTemplate1 plus an image, all fixed
 * at construction.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

/**
 * BodyTemplate2: a title, a text and an image.
 */
public class LPAVSBodyTemplate2 extends LPAVSMessage {

    private String mainTitle;
    private String subTitle;
    private String textField;
    /**
     * Kept by reference as passed and not checked for null, so a view should test it before
     * drawing the image.
     */
    private LPAVSImage image;

    public LPAVSBodyTemplate2(String mainTitle, String subTitle, String textField, LPAVSImage image) {
        this.mainTitle = mainTitle;
        this.subTitle = subTitle;
        this.textField = textField;
        this.image = image;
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

    public LPAVSImage getImage() {
        return image;
    }
}
