package com.zentalia.lpvr.lpvrcallback;

import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;

/**
 * The firmware update's progress, end and update notices.
 */
public interface LPAVSOTAManagerCallback {

    void lpavsOTAUpgrading(int state, float progress);

    void lpavsOTAUpgradeSuccess();

    void lpavsOTAUpgradeFailedError(int code);

    void lpavsOTAManagerCanUpgradeNotify(OtaNotifyEntity entity);
}
