package com.zentalia.lpvr.blelib.manager;

import com.facebook.react.bridge.WritableNativeMap;
import com.selnevex.stubs.dsp.DspOtaNative;
import com.selnevex.stubs.rn.JsBridge;
import com.selnevex.stubs.server.FirmwareHost;
import com.selnevex.stubs.speaker.VoiceSpeaker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static com.zentalia.lpvr.blelib.manager.SpeakerRig.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The voice speaker's jobs, from JS through the app's managers to the speaker stand-in and the maker's API. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DspOtaNative.class)
public class VoiceLinkJobsTest {

    @Before
    public void setUp() throws Exception {
        startApp();
    }

    @Test
    public void attachOverBleThenSppIsRefusedByThePairingCheck() {
        for (String transport : new String[]{"ble", "spp"}) {
            JsBridge.clearEvents();
            JsBridge.invoke("LPAVSManagerRN", "setProtocolType", transport);
            idle(100);
            VoiceSpeaker.inRange(transport);
            await(transport + " refused", () -> states().contains(3));
            idle(2000);
            List<Object> states = states();
            assertEquals(transport + " " + states, Arrays.asList(2, 3), states.subList(states.size() - 2, states.size()));
            assertEquals(3, call("LPAVSBTManagerRN", "getState")[0]);
            assertTrue(transport + " " + notes(), notes().containsAll(Arrays.asList("[BLE] Connecting", "[BLE] Connect Error")));
            VoiceSpeaker.current().away();
        }
    }

    @Test
    public void deviceInformationAnswersTheSpeakersFields() throws Exception {
        VoiceSpeaker speaker = validDevice("ble");
        Map<String, Object> info = ((WritableNativeMap) call("LPAVSBTManagerRN", "getDeviceInformation")[1]).toHashMap();
        assertEquals(VoiceSpeaker.NAME, info.get("DeviceName"));
        assertEquals(speaker.mainVersion + " " + speaker.subVersion + " " + speaker.project + " " + speaker.dsp,
                info.get("MainVersion") + " " + info.get("SubVersion") + " " + info.get("Project") + " " + info.get("dsp"));
        assertEquals(VoiceSpeaker.A2DP_ADDRESS.replace(":", ""), info.get("BT_MAC"));
    }
}
