/*
 * Drives the account side of the voice library through the JS bridge under Robolectric. Each test
 * invokes a bridge method such as login, logout or getState, pumps the looper until the recorded
 * callback fires, and checks its arguments against what SignInService, VoiceCloud and the
 * account-state events sent to JS recorded. setUp clears the shared recorders before each test,
 * and the After method logs out, so every test begins signed out. DirectiveJobsTest also uses
 * answer and account. Because the recorders are static and keep growing, tests read the last
 * entry, or a count taken before they act.
 */
package com.zentalia.lpvr.avslib;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;

import com.selnevex.stubs.rn.JsBridge;
import com.selnevex.stubs.rn.RecordingCallback;
import com.selnevex.stubs.server.SignInService;
import com.selnevex.stubs.server.VoiceCloud;
import com.zentalia.lpvr.utils.LocationUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static com.zentalia.lpvr.avslib.VoiceRig.await;
import static com.zentalia.lpvr.avslib.VoiceRig.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs: sign in (done, cancelled, before a device), account state, sign out, the assistant's language. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Before
    public void setUp() {
        // Events left by the previous test would otherwise be read by payloads lookups, such as
        // the last state change.
        JsBridge.clearEvents();
        VoiceRig.startApp();
        // Cleared after startApp, so the wait at the end of signIn passes only on a capability
        // list published during this test.
        VoiceCloud.capabilities.clear();
    }

    @After
    public void signOut() {
        // The logout reply is awaited, so the next test starts from the signed-out state that
        // accountStateAndSignOut expects first (getState answering 2).
        answer(JsBridge.invoke("LPAlexaAccountRN", "logout"));
    }

    /**
     * Goes through the manager singleton for the application, so it sees the same account object
     * that the bridge methods act on.
     */
    static LPAlexaAccount account() {
        return LPAVSManager.getInstance(RuntimeEnvironment.getApplication()).getAccount();
    }

    /** The callback's arguments once the app has answered (5 s real at most). */
    static Object[] answer(Object callback) {
        // Only callbacks from JsBridge.invoke are RecordingCallback; any other object fails here
        // with ClassCastException.
        RecordingCallback cb = (RecordingCallback) callback;
        // Stops at the first round where the callback has fired, so a quick reply costs a single
        // idle(10).
        for (int i = 0; i < 250 && !cb.invoked(); i++) {
            idle(10);
        }
        // Fails with the message "answered" instead of returning empty arguments when no reply
        // came.
        assertTrue("answered", cb.invoked());
        return cb.args();
    }

    @Test
    public void signIn() {
        // Starts the sign-in flow. The test then plays the user's part through splash and
        // authorize before it reads the reply.
        Object login = JsBridge.invoke("LPAlexaAccountRN", "login");
        // The splash URL must carry the client id of the profile in use, client-1 here.
        assertTrue(SignInService.splash(true).contains("splash-screen?client_id=client-1"));
        assertNotNull(SignInService.authorize(true));
        // A granted authorization answers with a null error and 0.
        assertArrayEquals(new Object[]{null, 0}, answer(login));
        idle(100);
        // The idle before this read lets the asynchronous state notification reach JS. Only the
        // last entry matters, because earlier events stay in the list.
        List<Object> states = JsBridge.payloads("LPVSAccountStateChangeNotify");
        assertEquals(0, states.get(states.size() - 1));
        // The first SynchronizeState shows that the downchannel came up after sign-in and reported
        // its state.
        await("SynchronizeState", 1);
        assertTrue(VoiceCloud.downchannelPaths.get(VoiceCloud.downchannelPaths.size() - 1).endsWith("/v20160207/directives"));
        // Capabilities are published asynchronously after sign-in. The loop polls for up to 250
        // rounds of 10 ms until the first list appears.
        for (int i = 0; i < 250 && VoiceCloud.capabilities.isEmpty(); i++) {
            idle(10);
        }
        assertTrue(VoiceCloud.capabilities.get(0).contains("\"SpeechRecognizer\""));
    }

    @Test
    public void signInCancelled() {
        Object skipped = JsBridge.invoke("LPAlexaAccountRN", "login");
        SignInService.splash(false);
        // Declining at the splash answers (null, 2). The second attempt gets past the splash and
        // is refused at authorize, which must redirect with access_denied and give the same
        // answer.
        assertArrayEquals(new Object[]{null, 2}, answer(skipped));
        Object denied = JsBridge.invoke("LPAlexaAccountRN", "login");
        SignInService.splash(true);
        assertTrue(SignInService.authorize(false).contains("error=access_denied"));
        assertArrayEquals(new Object[]{null, 2}, answer(denied));
        // After both refusals the account stays in state 2, the same value getState returns before
        // any sign-in.
        assertEquals(2, account().getState());
    }

    @Test
    public void signInBeforeAnyDevice() {
        // the state before the licence check has handed over a profile
        account().setAlexaProfile(null);
        // With no profile, login answers (null, 1) at once and never offers a splash page, so
        // splash returns null.
        assertArrayEquals(new Object[]{null, 1}, answer(JsBridge.invoke("LPAlexaAccountRN", "login")));
        assertNull(SignInService.splash(true));
    }

    @Test
    public void accountStateAndSignOut() {
        assertArrayEquals(new Object[]{2}, answer(JsBridge.invoke("LPAlexaAccountRN", "getState")));
        VoiceRig.signIn();
        assertArrayEquals(new Object[]{0}, answer(JsBridge.invoke("LPAlexaAccountRN", "getState")));
        // Exactly one downchannel is open while signed in. Logout must close it and also clear the
        // access token.
        assertEquals(1, VoiceCloud.openDownchannels());
        assertArrayEquals(new Object[]{null, 0}, answer(JsBridge.invoke("LPAlexaAccountRN", "logout")));
        idle(100);
        List<Object> states = JsBridge.payloads("LPVSAccountStateChangeNotify");
        assertEquals(2, states.get(states.size() - 1));
        assertNull(account().getAccessToken());
        assertEquals(0, VoiceCloud.openDownchannels());
    }

    @Test
    public void destroyedServiceOpensNoMoreDownchannels() throws Exception {
        // an earlier test's downchannel loop ends 2 s after its sign-out
        Thread.sleep(2500);
        VoiceRig.signIn();
        // Reflection reaches the manager's private service field, so that onDestroy can be called
        // on it directly.
        java.lang.reflect.Field field = LPAVSManager.class.getDeclaredField("service");
        field.setAccessible(true);
        // The path count is taken before the destroy. After 300 rounds of 10 ms it must be
        // unchanged, showing that no new downchannel request followed.
        int downchannels = VoiceCloud.downchannelPaths.size();
        ((ZentaLiaAVSConnectionService) field.get(LPAVSManager.getInstance(RuntimeEnvironment.getApplication()))).onDestroy();
        for (int i = 0; i < 300; i++) {
            idle(10);
        }
        assertEquals(downchannels, VoiceCloud.downchannelPaths.size());
        assertEquals(0, VoiceCloud.openDownchannels());
    }

    @Test
    public void locationStoppedBeforeItsPermissionStaysStopped() {
        Application app = RuntimeEnvironment.getApplication();
        LocationUtil location = LPAVSManager.getInstance(app).getLocationUtil();
        // Permission is denied when startGPS runs. Granting it after stopGPS, then idling 2 s,
        // checks that no later retry registers a location listener.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        location.startGPS(app);
        location.stopGPS();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        idle(2000);
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void changeTheAssistantsLanguage() {
        VoiceRig.signIn();
        // changeLocal with 4 must send a SettingsUpdated event whose first setting is de-DE, and
        // then 1 must send en-CA. The awaited counts are 1 and 2 because events accumulate.
        assertArrayEquals(new Object[]{null, 0}, answer(JsBridge.invoke("LPAVSManagerRN", "changeLocal", 4)));
        assertEquals("de-DE", await("SettingsUpdated", 1).payload().getAsJsonArray("settings").get(0).getAsJsonObject().get("value").getAsString());
        assertArrayEquals(new Object[]{null, 0}, answer(JsBridge.invoke("LPAVSManagerRN", "changeLocal", 1)));
        assertEquals("en-CA", await("SettingsUpdated", 2).payload().getAsJsonArray("settings").get(0).getAsJsonObject().get("value").getAsString());
    }

    /** The cloud refuses the event (the token was revoked there): JS hears failure. */
    @Test
    public void languageChangeTheCloudRefusesAnswersFailure() {
        VoiceRig.signIn();
        // Revoking every token at SignInService makes the cloud refuse the next event, and the
        // bridge reply carries -1.
        SignInService.revokeAll();
        assertArrayEquals(new Object[]{null, -1}, answer(JsBridge.invoke("LPAVSManagerRN", "changeLocal", 4)));
    }
}
