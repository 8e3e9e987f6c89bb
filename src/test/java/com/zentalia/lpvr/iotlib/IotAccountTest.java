/*
 * Exercises IOTAccountRequestManager's REST calls against the IotCloudService stub, which records
 * each request's path, headers and JSON body, and the LPAWSIOTAccount held by the IoT manager that
 * IotRig signs in. The tests read the last recorded call per path to check what was sent, and read
 * answers through IotRig.Answer or a Tokens callback queue. A full account life runs in order:
 * sign-up, code resend and confirmation, lookup, password reset, sign-in, token refresh and
 * logout. Each later step uses values that an earlier one produced.
 */
package com.zentalia.lpvr.iotlib;

import android.util.Base64;

import com.google.gson.JsonObject;
import com.selnevex.stubs.server.IotCloudService;
import com.zentalia.lpvr.iotlib.iot.action.IOTAccountRequestManager;
import com.zentalia.lpvr.iotlib.iot.action.IOTLocalPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The IoT account's REST calls, and the account's sign-in and token refresh. */
@RunWith(RobolectricTestRunner.class)
public class IotAccountTest {

    @Before
    public void start() {
        IotRig.startApp();
    }

    /**
     * Reads one string field from the body of the most recent call to that path.
     */
    private static String field(String path, String name) {
        return IotCloudService.last(path).body.get(name).getAsString();
    }

    @Test
    public void accountCalls() {
        String user = IotRig.newUser();
        IotRig.Answer answer = new IotRig.Answer();

        // The third argument is expected in the body's email field.
        IOTAccountRequestManager.signUp(user, "pw-1", "+15550100", answer);
        assertEquals("0", answer.code());
        IotCloudService.Call signUp = IotCloudService.last("/security/signup");
        assertEquals(user, signUp.body.get("username").getAsString());
        assertEquals("+15550100", signUp.body.get("email").getAsString());
        // The password is not sent as the plain text: it arrives Base64-encoded and decodes to 128
        // bytes.
        assertEquals(128, Base64.decode(signUp.body.get("password").getAsString(), Base64.DEFAULT).length);
        assertEquals("YOUR_CLIENT_ID", signUp.headers.get("clientid"));
        assertTrue(signUp.headers.get("content-type").startsWith("application/json"));
        // Sign-up carries the client id but no authorization header.
        assertNull(signUp.headers.get("authorization"));

        String firstCode = IotCloudService.code(user);
        IOTAccountRequestManager.resendConfirmCode(user, answer);
        assertEquals("0", answer.code());
        // A resend must issue a fresh code; confirmation then uses the current one held by the
        // stub.
        assertNotEquals(firstCode, IotCloudService.code(user));
        IOTAccountRequestManager.confirmSignUp(user, IotCloudService.code(user), answer);
        assertEquals("0", answer.code());
        IOTAccountRequestManager.lookUpMember(user, "+15550100", answer);
        assertTrue(answer.body().contains("\"exist\":true"));

        IOTAccountRequestManager.forgetPassword(user, answer);
        assertEquals("0", answer.code());
        IOTAccountRequestManager.confirmForgotPassword(user, "pw-2", IotCloudService.code(user), answer);
        assertEquals("0", answer.code());
        // As at sign-up, the reset's new password is transformed before it is sent.
        assertNotEquals("pw-2", field("/security/confirmForgotPassword", "newPassword"));

        IOTAccountRequestManager.signIn(user, "pw-2", answer);
        // The tokens come inside the answer's result object; the refresh below depends on the
        // refresh token from this sign-in.
        JsonObject tokens = new com.google.gson.JsonParser().parse(answer.body()).getAsJsonObject().getAsJsonObject("result");
        IOTAccountRequestManager.refreshToken(user, tokens.get("refreshToken").getAsString(), answer);
        assertEquals("0", answer.code());
        assertEquals(tokens.get("refreshToken").getAsString(), field("/security/refreshToken", "refreshToken"));
        String access = tokens.get("accessToken").getAsString();
        IOTAccountRequestManager.logout(access, answer);
        assertEquals("0", answer.code());
        // Logout sends the access token itself as the authorization header, with nothing added.
        assertEquals(access, IotCloudService.last("/security/logout").headers.get("authorization"));
    }

    @Test
    public void signInAndRefreshToken() {
        String user = IotRig.signIn();
        LPAWSIOTAccount account = IotRig.manager().getLPAWSIOTAccount();
        // State 0 after a successful sign-in; refusedRefreshSignsOut expects 2 after a refused
        // refresh.
        assertEquals(0, account.getAccountState());
        assertEquals(user, field("/security/login", "username"));
        // The access token has expired: the account refreshes it before handing it out.
        String expired = IOTLocalPreference.getAccessToken();
        // Saving the token with 0 makes it count as expired, so requestToken must refresh before
        // answering.
        IOTLocalPreference.saveToken(expired, 0);
        Tokens tokens = new Tokens();
        account.requestToken(tokens);
        // Waits on the queue for the callback's answer.
        String fresh = (String) IotRig.take(tokens.answers);
        assertNotEquals(expired, fresh);
        assertEquals(user, field("/security/refreshToken", "username"));
        assertEquals(fresh, IOTLocalPreference.getAccessToken());
    }

    /** Rule: an answer whose envelope code is not "0" is a refusal: a refused refresh signs the account out. */
    @Test
    public void refusedRefreshSignsOut() {
        IotRig.signIn();
        LPAWSIOTAccount account = IotRig.manager().getLPAWSIOTAccount();
        // Keeps the username but replaces the stored refresh token with one the stub refuses.
        IOTLocalPreference.saveAccount(IOTLocalPreference.getUsername(), "revoked");
        IOTLocalPreference.saveToken("old", 0);
        Tokens tokens = new Tokens();
        account.requestToken(tokens);
        assertEquals("not logged in", IotRig.take(tokens.answers));
        // The refusal leaves state 2 and clears the stored refresh token, and the request did go
        // out with the revoked token.
        assertEquals(2, account.getAccountState());
        assertNull(IOTLocalPreference.getRefreshToken());
        assertEquals("revoked", field("/security/refreshToken", "refreshToken"));
    }

    /** With the voice account signed out, the skill authorization reports a failure. */
    @Test
    public void skillAuthSignedOut() {
        IotRig.Answer answer = new IotRig.Answer();
        // This test never signs in, so the call fails before any request is made and nothing
        // reaches the skill endpoint.
        IOTAccountRequestManager.retrieveSkillAuth(RuntimeEnvironment.getApplication(), "token", "skill-1", answer);
        assertTrue(answer.next() instanceof Exception);
        assertNull(IotCloudService.last("/skill/auth/retrieve"));
    }

    /**
     * Turns each callback into a queue entry, with a fixed string for onNotLoggedIn, so that a
     * test can wait for the single answer and compare it.
     */
    private static class Tokens implements LPAWSIOTManager.TokenCallback {
        final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();

        @Override
        public void onTokenReceived(String token) {
            answers.add(token);
        }

        @Override
        public void onNotLoggedIn() {
            answers.add("not logged in");
        }

        @Override
        public void onError(Exception e) {
            answers.add(e);
        }
    }
}
