/*
 * Keeps each profile's sign-in tokens in the shared preferences, under keys ending with the
 * profile's client id, and uses the token endpoint to get and renew them. requestToken trades an
 * authorization code for tokens on a pool thread. checkTokenState renews an expired or invalid
 * access token on the calling thread. Both post a form through postToken, which turns the answer
 * into a TokenResponse or throws an IOException, and both store a success through saveToken.
 * getTokenState and getAccessToken only read what saveToken, clearToken and the refresh failure
 * path have written.
 */
package com.zentalia.lpvr.avslib;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zentalia.log.Logger;
import com.zentalia.lpvr.avslib.connection.ClientUtil;
import com.zentalia.lpvr.lpvrbean.AlexaProfile;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.GsonCore;
import com.zentalia.lpvr.utils.NetworkUtils;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 令牌管理: exchanges the authorization code and refreshes the access token at the sign-in
 * service's token endpoint. Tokens are kept in the preferences under keys ending with the client id.
 */
public class TokenManager {

    private static final String TOKEN_URL = "https://api.amazon.com/auth/o2/token";
    /**
     * Prefixes for per-profile keys: the client id is appended, so the tokens of different
     * profiles never share a key.
     */
    private static final String ACCESS_TOKEN = "access_token_";
    private static final String REFRESH_TOKEN = "refresh_token_";
    private static final String TOKEN_EXPIRES = "token_expires_";
    private static final String TOKEN_INVALID = "token_invalid_";
    /**
     * Stored without a client id suffix, so it holds the expiry of whichever profile saved a token
     * last, and clearToken leaves it in place.
     */
    private static final String EXPIRED_TOKEN_DATE = "expired_token_date";

    public interface TokenCallback {
        void onSuccess(String refresh);

        void onFailure(Exception e);
    }

    public interface TokenResponseCallback {
        void onResponse(TokenResponse response);

        void onFailure(Exception e);
    }

    /**
     * Filled from the endpoint's JSON answer in postToken; expires_in is in seconds, since
     * saveToken multiplies it by 1000.
     */
    public static class TokenResponse {
        public String access_token;
        public String refresh_token;
        public String token_type;
        public long expires_in;
    }

    /**
     * 0 a refresh token is stored, 1 the last refresh failed, 2 no token.
     */
    public static int getTokenState(Context context, AlexaProfile profile) {
        // The checks run in order: no profile, then no stored refresh token, both mean not logged
        // in; only after that does the invalid flag count, so a leftover flag without a refresh
        // token still reads as not logged in.
        if (profile == null) {
            return LPAlexaAccount.LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN;
        }
        SharedPreferences preferences = AvsUtil.getPreferences(context);
        if (TextUtils.isEmpty(preferences.getString(REFRESH_TOKEN + profile.getClientId(), null))) {
            return LPAlexaAccount.LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN;
        }
        if (preferences.getBoolean(TOKEN_INVALID + profile.getClientId(), false)) {
            return LPAlexaAccount.LpAlexaAccountState.LP_ALEXA_ACCOUNT_INVALID;
        }
        return LPAlexaAccount.LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID;
    }

    /**
     * Like getTokenState, but an expired (or invalid) access token is refreshed first, on the
     * calling thread. A refused refresh token clears the tokens; any other failure marks them invalid.
     */
    public static synchronized int checkTokenState(AlexaProfile profile, Context context) {
        // Synchronized on the class, so concurrent callers refresh one at a time; a caller that
        // waited finds the expiry saved by the first and returns without a request.
        int state = getTokenState(context, profile);
        if (state == LPAlexaAccount.LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN) {
            return state;
        }
        SharedPreferences preferences = AvsUtil.getPreferences(context);
        // An expiry missing from the preferences defaults to 0, which is already past, so a valid
        // state without a stored expiry still refreshes; an invalid state skips this test and
        // retries the refresh every time.
        if (state == LPAlexaAccount.LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID
                && System.currentTimeMillis() < preferences.getLong(TOKEN_EXPIRES + profile.getClientId(), 0)) {
            return state;
        }
        // Posts the stored refresh token; postToken blocks the calling thread until the endpoint
        // answers.
        FormBody body = new FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", preferences.getString(REFRESH_TOKEN + profile.getClientId(), ""))
                .add("client_id", profile.getClientId())
                .add("client_secret", profile.getClientSecret())
                .build();
        try {
            TokenResponse response = postToken(body);
            saveToken(context, profile, response);
            return LPAlexaAccount.LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID;
        } catch (InvalidGrantException e) {
            Logger.error("TokenManager", "refresh token refused : " + e.getMessage());
            clearToken(context, profile);
            return LPAlexaAccount.LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN;
        } catch (IOException e) {
            Logger.error("TokenManager", "refresh token failed : " + e.toString());
            // Any other failure keeps the tokens but sets the invalid flag, so getTokenState
            // reports invalid until a later refresh succeeds and saveToken removes the flag.
            preferences.edit().putBoolean(TOKEN_INVALID + profile.getClientId(), true).apply();
            return LPAlexaAccount.LpAlexaAccountState.LP_ALEXA_ACCOUNT_INVALID;
        }
    }

    /**
     * Without a profile (no device validated yet) there is no token.
     */
    public static String getAccessToken(Context context, AlexaProfile profile) {
        if (profile == null) {
            return null;
        }
        return AvsUtil.getPreferences(context).getString(ACCESS_TOKEN + profile.getClientId(), null);
    }

    public static void clearToken(Context context, AlexaProfile profile) {
        if (profile == null) {
            return;
        }
        // apply() writes to disk asynchronously, but the in-memory preferences change at once, so
        // a following getTokenState already finds no refresh token.
        AvsUtil.getPreferences(context).edit()
                .remove(ACCESS_TOKEN + profile.getClientId())
                .remove(REFRESH_TOKEN + profile.getClientId())
                .remove(TOKEN_EXPIRES + profile.getClientId())
                .remove(TOKEN_INVALID + profile.getClientId())
                .apply();
    }

    /**
     * The expiry time (ms) of the access token stored last.
     */
    public static long getExpiredTokenDate(Context context) {
        return AvsUtil.getPreferences(context).getLong(EXPIRED_TOKEN_DATE, 0);
    }

    /**
     * Exchanges the authorization code for tokens on a pool thread.
     */
    public static void requestToken(final Context context, final String code, final AlexaProfile profile, final TokenResponseCallback callback) {
        // The callback runs on the pool thread, not the main thread, for both success and failure.
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                FormBody body = new FormBody.Builder()
                        .add("grant_type", "authorization_code")
                        .add("code", code)
                        .add("client_id", profile.getClientId())
                        .add("client_secret", profile.getClientSecret())
                        .add("redirect_uri", LPAlexaAccount.DEFAULT_URL)
                        .build();
                TokenResponse response;
                // InvalidGrantException is an IOException, so a refused code also lands in this
                // single catch.
                try {
                    response = postToken(body);
                    saveToken(context, profile, response);
                } catch (IOException e) {
                    Logger.error("TokenManager", "request token failed : " + e.toString());
                    callback.onFailure(e);
                    return;
                }
                callback.onResponse(response);
            }
        });
    }

    /**
     * No password sign-in service is known to this library.
     */
    public static void loginWithPassword(String userName, String pwd, Context context, TokenCallback callback) {
        // Reports the failure at once on the calling thread, with no request made.
        callback.onFailure(new UnsupportedOperationException("password login is not supported"));
    }

    private static TokenResponse postToken(FormBody body) throws IOException {
        Request request = new Request.Builder()
                .url(NetworkUtils.serverUrl(TOKEN_URL))
                .post(body)
                .build();
        // try-with-resources closes the response, and its body with it, on every path, including
        // the throws.
        try (Response response = ClientUtil.getInstance().getDefaultClient().newCall(request).execute()) {
            String res = response.body() == null ? "" : response.body().string();
            // A 400 answer containing invalid_grant is split off as InvalidGrantException so
            // checkTokenState can tell a refused grant from a network or server failure.
            if (response.code() == 400 && res.contains("invalid_grant")) {
                throw new InvalidGrantException(res);
            }
            TokenResponse tokenResponse = GsonCore.fromJson(res, TokenResponse.class);
            // A success code alone isn't enough: an answer without an access token also fails, and
            // the message carries the code and the body.
            if (!response.isSuccessful() || tokenResponse == null || TextUtils.isEmpty(tokenResponse.access_token)) {
                throw new IOException("token endpoint answered " + response.code() + " " + res);
            }
            return tokenResponse;
        }
    }

    private static void saveToken(Context context, AlexaProfile profile, TokenResponse response) {
        // expires_in is in seconds; for example, 3600 gives now + 3,600,000 ms. A missing
        // expires_in stays 0, so the token counts as expired at once and the next checkTokenState
        // refreshes it.
        long expires = System.currentTimeMillis() + response.expires_in * 1000;
        // Saving also removes the invalid flag, so a successful refresh brings the state back to
        // valid.
        SharedPreferences.Editor editor = AvsUtil.getPreferences(context).edit()
                .putString(ACCESS_TOKEN + profile.getClientId(), response.access_token)
                .putLong(TOKEN_EXPIRES + profile.getClientId(), expires)
                .putLong(EXPIRED_TOKEN_DATE, expires)
                .remove(TOKEN_INVALID + profile.getClientId());
        // a refresh answer may leave the refresh token out: the stored one stays
        if (!TextUtils.isEmpty(response.refresh_token)) {
            editor.putString(REFRESH_TOKEN + profile.getClientId(), response.refresh_token);
        }
        // commit() writes synchronously, so the token is on disk before checkTokenState returns or
        // requestToken calls back.
        editor.commit();
    }

    /**
     * Marks a grant the endpoint refused; because it extends IOException, code that catches only
     * IOException still handles it.
     */
    private static class InvalidGrantException extends IOException {
        InvalidGrantException(String message) {
            super(message);
        }
    }
}
