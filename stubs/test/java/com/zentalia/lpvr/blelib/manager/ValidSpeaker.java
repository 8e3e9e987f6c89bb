// Stand-in for a licensed voice speaker in tries and tests of the jobs behind the licence check (the speaker stand-in
// has a 6-character uuid and the pairing check refuses it): it attaches the speaker stand-in while the speaker holds
// its answers, so the check never runs, and once the link is up hands the manager what the check's own success path
// hands it (the speaker's device information, its OTA manager, then applyDeviceConfiguration with the speaker's
// configuration, which sets the AlexaProfile and the state CONNECTED). Console command: speaker.valid ble|spp.
package com.zentalia.lpvr.blelib.manager;

import android.os.Looper;

import com.selnevex.console.AppConsole;
import com.selnevex.stubs.rn.JsBridge;
import com.selnevex.stubs.speaker.VoiceSpeaker;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrbean.LPDeviceConfiguration;
import com.zentalia.lpvr.utils.GsonCore;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

public class ValidSpeaker {

    public static void install() {
        AppConsole.command("speaker.valid", "speaker.valid ble|spp: a licensed voice speaker comes in range "
                + "(the try starts behind the licence check)",
                args -> System.out.println("valid " + attach(args.length == 0 ? "ble" : args[0]).transport));
    }

    public static VoiceSpeaker attach(String transport) throws ReflectiveOperationException {
        JsBridge.invoke("LPAVSManagerRN", "setProtocolType", transport);
        run(100);
        VoiceSpeaker speaker = VoiceSpeaker.inRange(transport);
        speaker.silent = true;
        LPAVSBTManager bt = LPAVSManager.getInstance(RuntimeEnvironment.getApplication()).getBtManager();
        for (int i = 0; i < 600 && !(bt.getValidDevice() != null && bt.getValidDevice().isConnected()); i++) {
            run(50);
        }
        if (bt.getValidDevice() == null || !bt.getValidDevice().isConnected()) {
            throw new IllegalStateException("the speaker's link did not come up");
        }
        bt.handler.removeMessages(LPAVSBTManager.RETRY_SET_DEVICEINFO);
        DeviceInformation information = GsonCore.fromJson(speaker.informationJson(), DeviceInformation.class);
        information.setMac(bt.deviceMac);
        Field field = LPAVSBTManager.class.getDeclaredField("deviceInformation");
        field.setAccessible(true);
        field.set(bt, information);
        Method initOtaManager = LPAVSBTManager.class.getDeclaredMethod("initOtaManager", String.class);
        initOtaManager.setAccessible(true);
        initOtaManager.invoke(bt, information.getHardware());
        Method apply = LPAVSBTManager.class.getDeclaredMethod("applyDeviceConfiguration", LPDeviceConfiguration.class, DeviceInformation.class);
        apply.setAccessible(true);
        apply.invoke(bt, LPAVSManager.getInstance(RuntimeEnvironment.getApplication()).getLPDeviceConfiguration().get(0), information);
        speaker.silent = false;
        run(100);
        return speaker;
    }

    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
