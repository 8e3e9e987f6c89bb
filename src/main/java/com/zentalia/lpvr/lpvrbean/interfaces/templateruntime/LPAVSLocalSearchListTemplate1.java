/*
 * Carries a local search result as a display message: the directive's title bean and the places
 * found, where each ListItemsBean's onClickAction list holds the directive to send when that place
 * is chosen.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

import com.zentalia.lpvr.lpvrbean.LPAVSDirective;

import java.util.List;

/**
 * LocalSearchListTemplate1: places found, each with the SetDestination directive of its click.
 */
public class LPAVSLocalSearchListTemplate1 extends LPAVSMessage {

    /**
     * The directive's own title type is kept as it is, not flattened into strings.
     */
    private LPAVSDirective.TitleBean title;
    private List<ListItemsBean> listItems;

    public LPAVSLocalSearchListTemplate1(LPAVSDirective.TitleBean title, List<ListItemsBean> listItems) {
        this.title = title;
        this.listItems = listItems;
    }

    public LPAVSDirective.TitleBean getTitle() {
        return title;
    }

    public List<ListItemsBean> getListItems() {
        return listItems;
    }
}
