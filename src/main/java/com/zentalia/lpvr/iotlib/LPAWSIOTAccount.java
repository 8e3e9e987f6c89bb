/*
 * Tracks whether an IoT cloud account is logged in and hands out access tokens. login sends the
 * credentials, parses the token reply, stores the refresh token, the access token and an absolute
 * expiry through IOTLocalPreference, then asks the manager to register the device. requestToken
 * answers from the stored token until it expires, and otherwise refreshes it. A refused refresh
 * clears the stored account and drops to not-logged-in. A network error or an unparsable reply
 * leaves the state as it was.
 */
package com.zentalia.lpvr.iotlib;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.zentalia.log.Logger;
import com.zentalia.lpvr.avslib.LPAlexaAccount.LpAlexaAccountState;
import com.zentalia.lpvr.iotlib.iot.action.IOTAccountRequestManager;
import com.zentalia.lpvr.iotlib.iot.action.IOTLocalPreference;
import com.zentalia.lpvr.iotlib.okhttp.HttpRequestUtils;
import com.zentalia.lpvr.iotlib.okhttp.OkHttpResponseItem;
import com.zentalia.lpvr.lpvrcallback.IotCloudCallback;
import com.zentalia.lpvr.utils.GsonCore;

/**
 * IoT 账号：登录后保存的 Token，过期时用 refresh token 更新
 */
public class LPAWSIOTAccount {
    private final LPAWSIOTManager manager;
    /**
     * Only NOTLOGIN or VALID is assigned here. It is updated from the request callbacks.
     */
    private int accountState;

    /**
     * IOTLocalPreference.init must already have run, since the static preferences are read here.
     */
    LPAWSIOTAccount(@NonNull Context context, LPAWSIOTManager manager) {
        this.manager = manager;
        // A kept refresh token is a session: the manager then registers the device at once.
        accountState = TextUtils.isEmpty(IOTLocalPreference.getRefreshToken())
                ? LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN : LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID;
    }

    public int getAccountState() {
        return accountState;
    }

    /**
     * 用户名密码登录。成功后保存 Token 并注册设备
     */
    public void login(final String userName, String pwd, @NonNull final IotCloudCallback callback) {
        IOTAccountRequestManager.signIn(userName, pwd, new HttpRequestUtils.ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                OkHttpResponseItem item = (OkHttpResponseItem) result;
                TokenResponse response = GsonCore.fromJson(item.body, TokenResponse.class);
                // Success needs a parsed body, code "0" and a non-null result. Anything else
                // counts as a failed login.
                if (response == null || !TextUtils.equals("0", response.code) || response.result == null) {
                    accountState = LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN;
                    // An unparsable reply passes the raw body. Otherwise the server's message is
                    // passed.
                    callback.onFailure(response == null ? item.body : response.message);
                    return;
                }
                IOTLocalPreference.saveAccount(userName, response.result.refreshToken);
                // expiresIn is treated as seconds: 3600 at time T stores T + 3,600,000 ms.
                IOTLocalPreference.saveToken(response.result.accessToken, System.currentTimeMillis() + response.result.expiresIn * 1000);
                accountState = LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID;
                callback.onSuccess(item.body);
                // Registration starts only after the caller has been told of success.
                manager.registerDevice(false);
            }

            @Override
            public void onFailure(Exception e) {
                accountState = LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN;
                callback.onFailure(e);
            }
        });
    }

    /**
     * 获取 Token：未登录回调 onNotLoggedIn，过期时先刷新
     */
    public void requestToken(@NonNull final LPAWSIOTManager.TokenCallback callback) {
        // Answers without a network call when not logged in.
        if (accountState != LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID) {
            callback.onNotLoggedIn();
            return;
        }
        // With no expiry saved, getExpiresAt is 0, so a refresh always runs.
        if (System.currentTimeMillis() < IOTLocalPreference.getExpiresAt()) {
            callback.onTokenReceived(IOTLocalPreference.getAccessToken());
            return;
        }
        IOTAccountRequestManager.refreshToken(IOTLocalPreference.getUsername(), IOTLocalPreference.getRefreshToken(), new HttpRequestUtils.ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                OkHttpResponseItem item = (OkHttpResponseItem) result;
                TokenResponse response = GsonCore.fromJson(item.body, TokenResponse.class);
                // An unparsable reply is reported as an error, and the account is kept so a later
                // call can retry.
                if (response == null) {
                    callback.onError(new Exception(item.body));
                    return;
                }
                // A refusal from the server ends the session: the stored account is wiped and the
                // caller is told to log in.
                if (!TextUtils.equals("0", response.code) || response.result == null) {
                    Logger.error("LPAWSIOTAccount", "refresh token refused : " + response.message);
                    IOTLocalPreference.clearAccount();
                    accountState = LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN;
                    callback.onNotLoggedIn();
                    return;
                }
                // Only the access token and expiry change. The refresh token saved at login stays.
                IOTLocalPreference.saveToken(response.result.accessToken, System.currentTimeMillis() + response.result.expiresIn * 1000);
                callback.onTokenReceived(response.result.accessToken);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onError(e);
            }
        });
    }

    /**
     * The shape of the token reply, filled from the JSON by field name, for example
     * {"code":"0","message":...,"result":{...}}.
     */
    private static class TokenResponse {
        private String code;
        private String message;
        private TokenBean result;
    }

    private static class TokenBean {
        private String accessToken;
        private String refreshToken;
        private long expiresIn;
    }
}
