/*
 * Listener for shadow content with one method per kind: a contact list, a chosen ordinal, a
 * navigate list with places, and a destination.
 */
package com.zentalia.lpvr.iotlib.iot.model.callback;

import com.zentalia.lpvr.iotlib.iot.model.ContactBean;
import com.zentalia.lpvr.iotlib.iot.model.NavigateBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.DestinationBean;

import java.util.List;

public interface IotSubscribeCallback {

    void onContactsListMessageCome(List<ContactBean> contactList);

    void onSelected(int ordinalNumber);

    void onNavigateListMessageCome(NavigateBean navigateBean);

    void onLPAVSSetDestinationNotify(DestinationBean destinationBean);
}
