package com.selnevex.ble;

import android.content.Context;

import com.selnevex.ble.hunter.BleManagerImpl;
import com.selnevex.ble.manager.BleManager2;

public class BleManagerHolder {

    public static BleManager2 getBleManager(Context context) {
        return BleManagerImpl.getInstance(context);
    }
}
