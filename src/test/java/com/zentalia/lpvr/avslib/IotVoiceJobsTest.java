/*
 * Covers the two places where IoT code meets the voice service. A destination set through
 * LPIoTActionsManagerRN must appear in the Geolocation context of the SynchronizeState sent at
 * sign-in. Enabling a skill must pass the code from the WebView's callback URL, along with the
 * voice account token and the IoT token, to the skill auth request. Each test prepares the IoT
 * side with IotRig.prepare before VoiceRig.startApp, and the After method logs out without waiting
 * for a reply.
 */
package com.zentalia.lpvr.avslib;

import android.Manifest;
import android.app.Application;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selnevex.stubs.rn.JsBridge;
import com.selnevex.stubs.server.IotCloudService;
import com.selnevex.stubs.server.VoiceCloud;
import com.zentalia.lpvr.iotlib.IotRig;
import com.zentalia.lpvr.iotlib.enableskill.EnableSkillWebViewClient;
import com.zentalia.lpvr.iotlib.iot.action.IOTAccountRequestManager;
import com.zentalia.lpvr.iotlib.iot.action.IOTLocalPreference;
import com.zentalia.lpvr.lpvrlistener.AmazonAlexaRequestListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The IoT jobs that meet the voice service: a destination in the voice context, enabling a skill. */
@RunWith(RobolectricTestRunner.class)
public class IotVoiceJobsTest {

    @After
    public void signOut() {
        // The logout reply is not awaited here.
        JsBridge.invoke("LPAlexaAccountRN", "logout");
    }

    @Test
    public void destinationGoesToVoiceContext() {
        Application app = IotRig.prepare();
        VoiceRig.startApp();
        // Location permission is granted before setDestination.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The destination is set before sign-in, so it must already be in the first
        // SynchronizeState.
        JsBridge.invoke("LPIoTActionsManagerRN", "setDestination", "37.42", "-122.08");
        VoiceRig.signIn();
        JsonObject coordinate = null;
        // Scans every context entry, so the last Geolocation entry found is the one checked.
        for (JsonElement context : VoiceRig.await("SynchronizeState", 1).json.getAsJsonArray("context")) {
            if (context.getAsJsonObject().getAsJsonObject("header").get("namespace").getAsString().equals("Geolocation")) {
                coordinate = context.getAsJsonObject().getAsJsonObject("payload").getAsJsonObject("coordinate");
            }
        }
        assertNotNull("Geolocation context", coordinate);
        // A delta of 0 demands the exact coordinates that were passed in as strings.
        assertEquals(37.42, coordinate.get("latitudeInDegrees").getAsDouble(), 0);
        assertEquals(-122.08, coordinate.get("longitudeInDegrees").getAsDouble(), 0);
    }

    @Test
    public void enableSkill() {
        Application app = IotRig.prepare();
        VoiceRig.startApp();
        VoiceRig.signIn();
        IotRig.signIn();
        // Collects the result of retrieveSkillAuth for the assertions below.
        IotRig.Answer answer = new IotRig.Answer();
        WebView page = new WebView(app);
        EnableSkillWebViewClient.setUp(page, new ProgressBar(app), new AmazonAlexaRequestListener() {
            @Override
            public void onSuccess(String code) {
                // The code handed over on success is sent with the IoT access token.
                IOTAccountRequestManager.retrieveSkillAuth(app, IOTLocalPreference.getAccessToken(), code, answer);
            }

            @Override
            public void onFailure(Exception e) {
                throw new AssertionError(e);
            }

            @Override
            public void onCancel() {
                throw new AssertionError("cancelled");
            }
        });
        // The skill's linking page ends by sending the WebView to its callback.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://skills.example/skill/callback/result?code=SK-42&state=x");
        // The answer of retrieveSkillAuth must carry the code "0".
        assertEquals("0", answer.code());
        // In the last call to the skill auth path, the body must hold the code from the callback
        // URL and the voice account's token, and the authorization header must hold the IoT token.
        IotCloudService.Call call = IotCloudService.last("/skill/auth/retrieve");
        assertEquals("SK-42", call.body.get("skillCode").getAsString());
        assertEquals(LPAVSManager.getInstance(app).getAccount().getAccessToken(), call.body.get("skillToken").getAsString());
        assertEquals(IOTLocalPreference.getAccessToken(), call.headers.get("authorization"));
    }
}
