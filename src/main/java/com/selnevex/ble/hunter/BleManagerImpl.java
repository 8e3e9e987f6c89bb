package com.selnevex.ble.hunter;

import android.content.Context;

/**
 * The control-link manager that BleManagerHolder asks for: the work is done by {@link BleManager2}.
 */
public class BleManagerImpl {

    public static BleManager2 getInstance(Context context) {
        return BleManager2.getInstance(context);
    }
}
