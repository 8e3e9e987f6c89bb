package com.zentalia.lpvr.lpvrcallback;

import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;

/**
 * The update check's result: a notice (null when there is no update) or the error.
 */
public interface CheckOTACallback {

    void onSuccess(OtaNotifyEntity entity);

    void onError(Exception e);
}
