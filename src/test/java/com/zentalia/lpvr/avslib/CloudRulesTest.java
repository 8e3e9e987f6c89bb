/*
 * Tests two lower-level rules directly rather than through the JS bridge. The first is how
 * AndroidSystemHandler sequences the directives of a multipart answer whose Speak names its audio
 * by cid. The second is how TokenManager stores, refreshes and drops tokens against SignInService.
 * The answer helper builds a multipart/related body in memory and hands it to the handler as a
 * cloud reply. The manager's directives URL then shows whether the SetEndpoint behind the Speak
 * ran. The token test uses its own profile, client-r, and a one-slot queue that turns the
 * asynchronous callback into a blocking poll.
 */
package com.zentalia.lpvr.avslib;

import android.content.Context;

import com.selnevex.stubs.server.LocalServer;
import com.selnevex.stubs.server.SignInService;
import com.selnevex.stubs.server.VoiceCloud;
import com.zentalia.lpvr.avslib.responseparser.ResponseParser;
import com.zentalia.lpvr.lpvrbean.AlexaProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the account and directive jobs rest on: multipart answers (boundary, Content-ID) and token expiry and refresh. */
@RunWith(RobolectricTestRunner.class)
public class CloudRulesTest {

    /** A multipart/related answer: audio part with its Content-ID, the Speak that names a cid, then a SetEndpoint. */
    private static void answer(LPAVSManager manager, String audioCid, String endpoint) throws Exception {
        // The body holds, in order, an audio part, the Speak JSON, the SetEndpoint JSON, and the
        // closing --b1-- delimiter. Each delimiter is preceded by CRLF, and each part's headers
        // end with a blank line.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The audio part's Content-ID is audioCid in angle brackets. The Speak always names
        // cid:Speak_9, so only an audioCid of Speak_9 matches it.
        body.write(("--b1\r\nContent-Type: application/octet-stream\r\nContent-ID: <" + audioCid + ">\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(VoiceCloud.silentMp3(2));
        body.write(("\r\n--b1\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n" + VoiceCloud.directive("SpeechSynthesizer", "Speak", null,
                "{\"url\":\"cid:Speak_9\",\"format\":\"AUDIO_MPEG\",\"token\":\"t9\"}")).getBytes(StandardCharsets.UTF_8));
        body.write(("\r\n--b1\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n" + VoiceCloud.directive("System", "SetEndpoint", null,
                "{\"endpoint\":\"" + endpoint + "\"}") + "\r\n--b1--\r\n").getBytes(StandardCharsets.UTF_8));
        // The request URL is never contacted. The Response exists so that
        // ResponseParser.getBoundary can read b1 from the Content-Type header.
        Response response = new Response.Builder().request(new Request.Builder().url("http://x/v20160207/events").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .header("Content-Type", "multipart/related; boundary=b1; type=application/json")
                .body(ResponseBody.create(MediaType.parse("multipart/related"), body.toByteArray())).build();
        new AndroidSystemHandler(manager).handleMultipartResponse(response.body(), ResponseParser.getBoundary(response));
    }

    @Test
    public void directivesWaitForTheAudioTheirContentIdNames() throws Exception {
        VoiceRig.startApp();
        LPAVSManager manager = LPAVSManager.getInstance(RuntimeEnvironment.getApplication());
        // The cid matches, so the Speak gets its audio and the SetEndpoint after it runs. The
        // directives URL becomes that endpoint plus /v20160207/directives.
        answer(manager, "Speak_9", "https://first.example/one");
        assertTrue(manager.getDirectivesUrl().endsWith("/one/v20160207/directives"));
        // the Speak's audio never comes: the SetEndpoint behind it waits
        answer(manager, "Other_1", "https://second.example/two");
        // Still the first endpoint, because the second answer's Speak names audio that never
        // arrived.
        assertTrue(manager.getDirectivesUrl().endsWith("/one/v20160207/directives"));
        // Puts the manager's endpoint back to a fixed value, since the waiting SetEndpoint never
        // applies.
        manager.setEndpoint("https://avs-alexa-na.amazon.com");
    }

    @Test
    public void expiredAccessTokensAreRefreshedUntilTheCloudRefuses() throws Exception {
        // Called so the local server is up before any token request goes out.
        LocalServer.get();
        Context context = RuntimeEnvironment.getApplication();
        AlexaProfile profile = new AlexaProfile("p", "client-r", "product-r", "secret-r", "amzn-r");
        // Capacity 1 fits the flow: each request fires one callback, success or failure, and poll
        // empties the slot before the next request.
        BlockingQueue<Object> answers = new ArrayBlockingQueue<>(1);
        TokenManager.TokenResponseCallback callback = new TokenManager.TokenResponseCallback() {
            @Override
            public void onResponse(TokenManager.TokenResponse response) {
                answers.add(response);
            }

            @Override
            public void onFailure(Exception e) {
                answers.add(e);
            }
        };
        // An unknown authorization code fails, and TokenManager then reports token state 2.
        TokenManager.requestToken(context, "unknown-code", profile, callback);
        assertTrue(answers.poll(10, TimeUnit.SECONDS) instanceof Exception);
        assertEquals(2, TokenManager.getTokenState(context, profile));

        // A lifetime of 0 makes the issued token already expired. It is raised back to 3600 before
        // checkTokenState, so the refreshed token stays valid.
        SignInService.expiresInSeconds = 0;
        TokenManager.requestToken(context, SignInService.issueCode("client-r"), profile, callback);
        assertTrue(answers.poll(10, TimeUnit.SECONDS) instanceof TokenManager.TokenResponse);
        String first = TokenManager.getAccessToken(context, profile);
        SignInService.expiresInSeconds = 3600;
        assertEquals(0, TokenManager.checkTokenState(profile, context));
        String refreshed = TokenManager.getAccessToken(context, profile);
        // The refresh must produce a new token that SignInService accepts. A second check then
        // keeps that same token, with no further refresh.
        assertNotEquals(first, refreshed);
        assertTrue(SignInService.isValidAccessToken(refreshed));
        assertEquals(0, TokenManager.checkTokenState(profile, context));
        assertEquals(refreshed, TokenManager.getAccessToken(context, profile));

        // Starts over with a fresh, already expired token. revokeAll makes the refresh fail, so
        // the state becomes 2 and no access token is left.
        TokenManager.clearToken(context, profile);
        SignInService.expiresInSeconds = 0;
        TokenManager.requestToken(context, SignInService.issueCode("client-r"), profile, callback);
        // The result is not checked; the call only has to complete before the revoke.
        answers.poll(10, TimeUnit.SECONDS);
        SignInService.expiresInSeconds = 3600;
        SignInService.revokeAll();
        assertEquals(2, TokenManager.checkTokenState(profile, context));
        assertNull(TokenManager.getAccessToken(context, profile));
    }
}
