/*
 * Pairs a navigate value with the desired state's place list for
 * IotSubscribeCallback.onNavigateListMessageCome. Both are stored as given, and the list is not
 * copied.
 */
package com.zentalia.lpvr.iotlib.iot.model;

import java.util.List;

public class NavigateBean {
    private String navigateValue;
    private List<SubscribeTopicBean.StateBean.DesiredBean.PlaceListBean> placeList;

    public NavigateBean(String navigateValue, List<SubscribeTopicBean.StateBean.DesiredBean.PlaceListBean> placeList) {
        this.navigateValue = navigateValue;
        this.placeList = placeList;
    }

    public String getNavigateValue() {
        return navigateValue;
    }

    public List<SubscribeTopicBean.StateBean.DesiredBean.PlaceListBean> getPlaceList() {
        return placeList;
    }
}
