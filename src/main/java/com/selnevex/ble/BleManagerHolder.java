/*
 * Supplies a BleManager by passing the caller's context to BleManagerImpl.getInstance; the React
 * Native module obtains its manager here.
 */
package com.selnevex.ble;

import android.content.Context;

import com.selnevex.ble.hunter.BleManagerImpl;
import com.selnevex.ble.manager.BleManager;

public class BleManagerHolder {

    public static BleManager getBleManager(Context context) {
        return BleManagerImpl.getInstance(context);
    }
}
