// Console command for the calls stand-in (com.zentalia.comms): `calls` shows what the calls library
// was handed and its SIP state, and what the app made of it (call state, the player's calls mode).
package com.zentalia.lpvr.avslib;

import com.selnevex.console.AppConsole;
import com.zentalia.comms.LPAVSCommsJNI;

import org.robolectric.RuntimeEnvironment;

public class CallsConsole {
    public static void install() {
        AppConsole.command("calls", "calls  — the calls library's directives and SIP state, the app's call state and calls mode", a -> {
            LPAVSManager manager = LPAVSManager.getInstance(RuntimeEnvironment.getApplication());
            System.out.println("calls library: directives " + LPAVSCommsJNI.get().directives() + ", sip state " + LPAVSCommsJNI.get().state()
                    + "; app: call state " + manager.getCommsManager().getCallState() + ", calls mode " + manager.getPlayer().isCommsMode());
        });
    }
}
