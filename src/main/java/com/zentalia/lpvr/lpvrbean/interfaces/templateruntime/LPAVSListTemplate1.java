/*
 * Holds the parsed content of a list display message: a main title, a subtitle and the items, each
 * with left and right text fields, set once and read back through getters.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

import java.util.List;

/**
 * ListTemplate1: a titled list of left/right text items.
 */
public class LPAVSListTemplate1 extends LPAVSMessage {

    private String mainTitle;
    private String subTitle;
    /**
     * The list is kept as passed, not copied, so a caller that changes it afterwards changes what
     * getListItems returns.
     */
    private List<ListItemsBean> listItems;

    public LPAVSListTemplate1(String mainTitle, String subTitle, List<ListItemsBean> listItems) {
        this.mainTitle = mainTitle;
        this.subTitle = subTitle;
        this.listItems = listItems;
    }

    public String getMainTitle() {
        return mainTitle;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public List<ListItemsBean> getListItems() {
        return listItems;
    }
}
