/*
 * Checks the IoT manager's location calls against the cloud stub. It covers the live upload's
 * recorded body and authorization header, a default location saved and then read back, and two
 * failure paths that reach the callback as IotRig.Failure messages. Each test first starts the app
 * and signs in a new member, so no saved location carries over between tests.
 */
package com.zentalia.lpvr.iotlib;

import com.selnevex.stubs.server.IotCloudService;
import com.zentalia.lpvr.iotlib.iot.action.IOTLocalPreference;
import com.zentalia.lpvr.iotlib.iot.model.upload.DefaultLocationUpload;
import com.zentalia.lpvr.lpvrbean.ResponseEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.zentalia.lpvr.iotlib.IotRig.DEVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The live location upload and the default location's save and get. */
@RunWith(RobolectricTestRunner.class)
public class IotLocationTest {

    @Before
    public void start() {
        // This must run before signIn, because it resets the IoT singletons that the sign-in then
        // uses.
        IotRig.startApp();
        IotRig.signIn();
    }

    @Test
    public void liveAndDefaultLocation() {
        // The call is kept so that the wait below ends only once last returns a different Call
        // object, the one made by this upload.
        IotCloudService.Call before = IotCloudService.last("/member/location/live/save");
        IotRig.manager().iotUploadLocation();
        IotRig.waitFor("the live location", () -> IotCloudService.last("/member/location/live/save") != before);
        IotCloudService.Call live = IotCloudService.last("/member/location/live/save");
        assertEquals(DEVICE, live.body.get("deviceUid").getAsString());
        assertTrue(live.body.has("latitude") && live.body.has("longitude"));
        // The live upload sends the stored access token unchanged in the authorization header.
        assertEquals(IOTLocalPreference.getAccessToken(), live.headers.get("authorization"));

        IotRig.CloudAnswer answer = new IotRig.CloudAnswer();
        IotRig.manager().iotUploadDefaultLocation(new DefaultLocationUpload("home", 52.52, 13.405, "Berlin"), answer);
        // An envelope code of "0" is the success answer; next blocks for up to 10 s.
        assertEquals("0", ((ResponseEntity) answer.next()).getCode());
        IotRig.manager().iotGetDefaultLocation("home", answer);
        ResponseEntity home = (ResponseEntity) answer.next();
        assertEquals("0", home.getCode());
        // The cloud records the location type named in the get request.
        assertEquals("home", IotCloudService.last("/member/location/get").body.get("locationType").getAsString());
    }

    /** Rule: an answer whose envelope code is not "0" goes to onFailure with the cloud's message. */
    @Test
    public void envelopeCodeCheck() {
        IotRig.CloudAnswer answer = new IotRig.CloudAnswer();
        // This freshly signed-in member never saved a work location, so the cloud answers with a
        // non-"0" code.
        IotRig.manager().iotGetDefaultLocation("work", answer);
        assertEquals("no location", ((IotRig.Failure) answer.next()).message);
    }

    /** The member's session has ended (the cloud refuses the refresh): the default location's get fails. */
    @Test
    public void defaultLocationSignedOut() {
        // Keeps the username but replaces the stored password and token, so the session cannot be
        // renewed from what is stored.
        IOTLocalPreference.saveAccount(IOTLocalPreference.getUsername(), "revoked");
        IOTLocalPreference.saveToken("old", 0);
        IotRig.CloudAnswer answer = new IotRig.CloudAnswer();
        IotRig.manager().iotGetDefaultLocation("home", answer);
        assertEquals("not login", ((IotRig.Failure) answer.next()).message);
    }
}
