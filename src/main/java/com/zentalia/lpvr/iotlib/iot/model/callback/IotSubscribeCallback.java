package com.zentalia.lpvr.iotlib.iot.model.callback;

import com.zentalia.lpvr.iotlib.iot.model.ContactBean;
import com.zentalia.lpvr.iotlib.iot.model.NovemberBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.DestinationBean;

import java.util.List;

public interface IotSubscribeCallback {

    void onContactsListMessageCome(List<ContactBean> contactList);

    void onSelected(int ordinalNumber);

    void onNovemberListMessageCome(NovemberBean novemberBean);

    void onLPAVSSetDestinationNotify(DestinationBean destinationBean);
}
