package com.zentalia.lpvr.blelib.ota;

import android.content.Context;

import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;

/**
 * The firmware update of Beken speakers. Its transfer is not implemented: an upgrade started
 * here ends in the update timeout.
 */
public class BKOtaManager extends LPAVSOTAManager {

    public BKOtaManager(Context context, LPAVSBTManager btManager) {
        super(context, btManager);
    }

    @Override
    public void stop() {
    }
}
