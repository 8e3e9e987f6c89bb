// Stand-in for the native calls library's call-type listener (com.zentalia.comms, not served).
package com.zentalia.comms;

import com.zentalia.lpvr.lpvrbean.CallEntity;

public interface LPAVSCallTypeStateListener {
    void onLPAVSCallTypeNone();

    void onLPAVSCallTypeOutbounding(CallEntity callEntity);

    void onLPAVSCallTypeActive(CallEntity callEntity);

    void onLPAVSCallTypeInbounding(CallEntity callEntity);
}
