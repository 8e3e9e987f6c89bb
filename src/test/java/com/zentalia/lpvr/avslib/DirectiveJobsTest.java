/*
 * Pushes directives down the open downchannel of a signed-in app and checks what the app does with
 * them. The checks cover the events it sends back to VoiceCloud (SynchronizeState, SoftwareInfo,
 * ReportDoNotDisturb, SettingsUpdated), the events it raises to JS, and state read from the
 * manager. setUp starts the app and signs in, and the After method logs out through
 * AccountJobsTest.answer, so each test runs on its own session. awaitPayload and awaitDestination
 * poll the recorded JS events while pumping the looper, turning ReadableMap payloads into Gson
 * trees so nested fields can be read.
 */
package com.zentalia.lpvr.avslib;

import com.facebook.react.bridge.ReadableMap;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.selnevex.stubs.rn.JsBridge;
import com.selnevex.stubs.server.LocalServer;
import com.selnevex.stubs.server.SignInService;
import com.selnevex.stubs.server.VoiceCloud;
import com.selnevex.stubs.speaker.VoiceSpeaker;
import com.zentalia.lpvr.blelib.manager.ValidSpeaker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static com.zentalia.lpvr.avslib.VoiceRig.await;
import static com.zentalia.lpvr.avslib.VoiceRig.count;
import static com.zentalia.lpvr.avslib.VoiceRig.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The directive jobs: each directive comes down the open downchannel of a signed-in app. */
@RunWith(RobolectricTestRunner.class)
public class DirectiveJobsTest {

    @Before
    public void setUp() {
        // Clears the JS events from earlier tests, so awaitPayload cannot match a stale payload.
        JsBridge.clearEvents();
        VoiceRig.startApp();
        VoiceRig.signIn();
    }

    @After
    public void signOut() {
        AccountJobsTest.answer(JsBridge.invoke("LPAlexaAccountRN", "logout"));
    }

    /** The first payload of that JS event whose "type" is type (any type when null). */
    private static JsonObject awaitPayload(String jsEvent, String type) {
        // Each of up to 250 rounds rescans every payload of the event, so the order in which
        // events arrived does not matter.
        for (int i = 0; i < 250; i++) {
            for (Object payload : JsBridge.payloads(jsEvent)) {
                // Payloads are ReadableMap objects; toHashMap and a Gson tree make their nested
                // maps and lists readable as JSON.
                JsonObject js = new Gson().toJsonTree(((ReadableMap) payload).toHashMap()).getAsJsonObject();
                // When type is not null, every payload scanned must have a "type" field, or get
                // returns null and the read throws.
                if (type == null || type.equals(js.get("type").getAsString())) {
                    return js;
                }
            }
            idle(10);
        }
        throw new AssertionError("no " + jsEvent + " " + type);
    }

    @Test
    public void systemDirectives() {
        // The next index is recorded before the switch, so the check below reads exactly the
        // downchannel opened for the new endpoint.
        int downchannels = VoiceCloud.downchannelPaths.size();
        VoiceCloud.push(VoiceCloud.sample("SetEndpoint"));
        // The second SynchronizeState, since sign-in sent the first, shows the new downchannel
        // reported state.
        await("SynchronizeState", 2);
        assertEquals(VoiceCloud.SECOND_REGION + "/v20160207/directives", VoiceCloud.downchannelPaths.get(downchannels));
        VoiceCloud.push(VoiceCloud.sample("ReportSoftwareInfo"));
        // Waiting for one more SoftwareInfo than already recorded ignores earlier ones. Its path
        // shows events now go to the second region.
        assertTrue(await("SoftwareInfo", count("SoftwareInfo") + 1).path.startsWith(VoiceCloud.SECOND_REGION));
        // back to the first region for the tests that follow
        VoiceCloud.push(VoiceCloud.directive("System", "SetEndpoint", null, "{\"endpoint\":\"" + LocalServer.get().base() + "\"}"));
        // The third SynchronizeState confirms the move back.
        await("SynchronizeState", 3);
        // Read before the push; the loop then polls until the value changes and checks that it
        // grew.
        long lastActivity = lastUserActivity();
        VoiceCloud.push(VoiceCloud.sample("ResetUserInactivity"));
        for (int i = 0; i < 250 && lastUserActivity() == lastActivity; i++) {
            idle(10);
        }
        assertTrue(lastUserActivity() > lastActivity);
    }

    /**
     * Reads the manager's private lastUserActivity field by reflection, turning any reflection
     * failure into an AssertionError.
     */
    private static long lastUserActivity() {
        try {
            java.lang.reflect.Field f = LPAVSManager.class.getDeclaredField("lastUserActivity");
            f.setAccessible(true);
            return f.getLong(LPAVSManager.getInstance(RuntimeEnvironment.getApplication()));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void doNotDisturb() throws Exception {
        // signed in again behind the speaker's licence check (going online reports the speaker's state first)
        signOut();
        // The phone is made ready and a speaker attached on "spp" before signing in again, so
        // going online first reports the speaker's state.
        VoiceSpeaker.phoneReady(true);
        VoiceSpeaker speaker = ValidSpeaker.attach("spp");
        VoiceRig.signIn();
        VoiceCloud.push(VoiceCloud.sample("SetDoNotDisturb"));
        VoiceCloud.Event report = await("ReportDoNotDisturb", 1);
        // Reports sent before the set may say disabled, so the loop walks the ReportDoNotDisturb
        // events in order until one says enabled.
        for (int n = 2; !report.payload().get("enabled").getAsBoolean(); n++) {
            report = await("ReportDoNotDisturb", n);
        }
        // kept for the speaker
        assertEquals(1, LPAVSManager.getInstance(RuntimeEnvironment.getApplication()).getDoNotDisturbHandler().getDoNotDisturbState());
        // Detaches the speaker attached above.
        speaker.away();
    }

    @Test
    public void refusedDoNotDisturbReportLetsTheNextSetThrough() {
        // Every ReportDoNotDisturb is refused with 400 until the finally block clears the map, so
        // later tests see normal answers.
        VoiceCloud.refused.put("ReportDoNotDisturb", 400);
        try {
            VoiceCloud.push(VoiceCloud.sample("SetDoNotDisturb"));
            // The refused report is still sent, carrying enabled true.
            assertTrue(await("ReportDoNotDisturb", 1).payload().get("enabled").getAsBoolean());
            // Gives the refusal 300 ms of looper time before the next set.
            for (int i = 0; i < 30; i++) {
                idle(10);
            }
            VoiceRig.push("Alexa.DoNotDisturb", "SetDoNotDisturb", "{\"enabled\":false}");
            // Walks the reports while they still say enabled. The disabling set must be reported
            // by the fourth report, or the assertion fails.
            for (int n = 2; await("ReportDoNotDisturb", n).payload().get("enabled").getAsBoolean(); n++) {
                assertTrue("the later set is reported", n < 5);
            }
        } finally {
            VoiceCloud.refused.clear();
        }
    }

    @Test
    public void playerInfoWithoutContentLeavesTheRestOfTheResponse() {
        // Both directives go down in one push, which must report a positive count. A
        // RenderPlayerInfo with only an audioItemId must not stop the BodyTemplate1 behind it from
        // reaching JS.
        assertTrue(VoiceCloud.push(VoiceCloud.directive("TemplateRuntime", "RenderPlayerInfo", null, "{\"audioItemId\":\"item-2\"}"),
                VoiceCloud.sample("BodyTemplate1")) > 0);
        assertEquals("Main BodyTemplate1", awaitPayload("LPAVSMessageUIUpdate", "LPAVSBodyTemplate1").getAsJsonObject("payload").get("mainTitle").getAsString());
    }

    @Test
    public void templatesPlayerInfoAndDestination() {
        // All five are pushed first and then awaited by type, which works whatever order they
        // reach JS in.
        String[] templates = {"BodyTemplate1", "BodyTemplate2", "ListTemplate1", "WeatherTemplate", "LocalSearchListTemplate1"};
        for (String template : templates) {
            VoiceCloud.push(VoiceCloud.sample(template));
        }
        for (String template : templates) {
            assertEquals("Main " + template, awaitPayload("LPAVSMessageUIUpdate", "LPAVS" + template).getAsJsonObject("payload").get("mainTitle").getAsString());
        }
        // The name comes from the destination inside the directive of the first click action of
        // the first list item.
        assertEquals("Coffee Shop", awaitPayload("LPAVSMessageUIUpdate", "LPAVSLocalSearchListTemplate1").getAsJsonObject("payload").getAsJsonArray("listItems")
                .get(0).getAsJsonObject().getAsJsonArray("onClickAction").get(0).getAsJsonObject().getAsJsonObject("directive")
                .getAsJsonObject("payload").getAsJsonObject("destination").get("name").getAsString());
        VoiceCloud.push(VoiceCloud.sample("RenderPlayerInfo"));
        JsonObject player = awaitPayload("LPAVSMessageMusicUIUpdate", "LPAVSRenderPlayerInfo").getAsJsonObject("payload");
        assertEquals("Song", player.get("title").getAsString());
        // The expected art URL is the one ending in _l.
        assertEquals("http://img.example/art_l.png", player.getAsJsonObject("art").get("url").getAsString());
        VoiceCloud.push(VoiceCloud.sample("SetDestination"));
        assertEquals("400 Broad St, Seattle", awaitDestination().get("singleLineDisplayAddress").getAsString());
    }

    private static JsonObject awaitDestination() {
        // Waits for the first destination event, then converts its payload the same way
        // awaitPayload does.
        for (int i = 0; i < 250 && JsBridge.payloads("LPAVSSetDestinationNotify").isEmpty(); i++) {
            idle(10);
        }
        return new Gson().toJsonTree(((ReadableMap) JsBridge.payloads("LPAVSSetDestinationNotify").get(0)).toHashMap()).getAsJsonObject();
    }

    @Test
    public void unauthorizedRequestSignsOut() {
        // With every token revoked, the changeLocal event is unauthorized. Its reply is ignored
        // because the check is that the app signs itself out: the account state reaches 2, and the
        // last state event sent to JS is 2.
        SignInService.revokeAll();
        JsBridge.invoke("LPAVSManagerRN", "changeLocal", 0);
        for (int i = 0; i < 250 && AccountJobsTest.account().getState() != 2; i++) {
            idle(10);
        }
        assertEquals(2, AccountJobsTest.account().getState());
        idle(100);
        List<Object> states = JsBridge.payloads("LPVSAccountStateChangeNotify");
        assertEquals(2, states.get(states.size() - 1));
    }
}
