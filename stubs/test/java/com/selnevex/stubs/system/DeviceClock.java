// Stand-in for a device's clock in SystemClock.sleep: Robolectric's paused clock only moves its fake time forward,
// so loops that sleep between tries (the downchannel's 2 s reconnect, the 4-minute ping, the 1 s capability retry)
// would spin; here the calling thread really sleeps, as on a device. Everything else is Robolectric's paused clock.
package com.selnevex.stubs.system;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class DeviceClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
