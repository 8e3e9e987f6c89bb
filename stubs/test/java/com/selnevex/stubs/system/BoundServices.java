// Stand-in for the Android system's service binding, which Robolectric does not do by itself: it creates the app's
// downchannel service (ZentaLiaAVSConnectionService, onCreate runs) and hands its binder to whoever binds to it, as the
// system would at the first bindService.
package com.selnevex.stubs.system;

import android.app.Application;
import android.content.ComponentName;

import com.zentalia.lpvr.avslib.ZentaLiaAVSConnectionService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public class BoundServices {

    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        ZentaLiaAVSConnectionService service = Robolectric.setupService(ZentaLiaAVSConnectionService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ZentaLiaAVSConnectionService.class), service.onBind(null));
    }
}
