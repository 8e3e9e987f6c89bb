/*
 * Sends the account, device, location and skill requests of the IoT cloud API. configure chooses
 * the client ID, base URL and RSA public key for the test or production server and stores them in
 * static fields that every later method reads. It must therefore run before any request; until
 * then baseUrl is null and each URL would start with "null". Each request method appends an
 * endpoint path to baseUrl, fills an upload model, builds headers with buildHeaders and passes
 * everything to the shared OkHttpUtils instance, whose callback carries the outcome. Calls made
 * before login send no token, while logout, device, location and skill calls pass the user's
 * access token.
 */
package com.zentalia.lpvr.iotlib.iot.action;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.zentalia.log.Logger;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.iotlib.iot.model.upload.AddDeviceUpload;
import com.zentalia.lpvr.iotlib.iot.model.upload.DefaultLocationUpload;
import com.zentalia.lpvr.iotlib.iot.model.upload.EnabledSkillUpload;
import com.zentalia.lpvr.iotlib.iot.model.upload.EndpointsBean;
import com.zentalia.lpvr.iotlib.iot.model.upload.ForgetPasswordUpload;
import com.zentalia.lpvr.iotlib.iot.model.upload.ForgetPasswordVerificationUpload;
import com.zentalia.lpvr.iotlib.iot.model.upload.LocationTypeUpload;
import com.zentalia.lpvr.iotlib.iot.model.upload.LocationUpload;
import com.zentalia.lpvr.iotlib.iot.model.upload.LookUpMemberEmailUpload;
import com.zentalia.lpvr.iotlib.iot.model.upload.RefreshTokenUpload;
import com.zentalia.lpvr.iotlib.iot.model.upload.ResendConfirmCodeUpload;
import com.zentalia.lpvr.iotlib.iot.model.upload.SignInUpload;
import com.zentalia.lpvr.iotlib.iot.model.upload.SignUpUpload;
import com.zentalia.lpvr.iotlib.iot.model.upload.VerificationUpload;
import com.zentalia.lpvr.iotlib.okhttp.HttpRequestUtils;
import com.zentalia.lpvr.iotlib.okhttp.OkHttpUtils;
import com.zentalia.lpvr.utils.NetworkUtils;
import com.zentalia.lpvr.utils.RSAutils;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * IoT 云端 API 请求，包括注册账号，登录，登出，注册设备等相关操作
 */
public class IOTAccountRequestManager {

    //请求头中使用的 Client ID
    private static String clientId;
    private static String baseUrl;
    /**
     * Key text passed to RSAutils.encrypt for every password sent by signUp, signIn and
     * confirmForgotPassword.
     */
    private static String publicKey;

    //配置使用测试环境 还是 正式环境
    public static void configure(boolean isTest) {
        // Both branches assign all three fields, so calling configure again switches every request
        // built afterwards to the other server. Requests already posted keep the URLs they were
        // built with.
        if(isTest) {
            clientId = "YOUR_TEST_CLIENT_ID";
            // The string returned by NetworkUtils.serverUrl, not the literal itself, becomes the
            // prefix for paths such as "/security/login".
            baseUrl = NetworkUtils.serverUrl("https://cloudtest.vendor.example");
            publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCIwLMNbnyNCcQwn3RSxXL4Q4MRGVpscTG3qhzeV+6ni2ys7U0LhCDrn/oF0AyiY5PAWjIFVGvhnCSt+LjUQMsjyngd1/dnNHjIm3cH6rjLtJ9rkqcMGzwZqvzsIecPIoG0ignp17x2g7Y1iuzk8SztLXcHwl00Op3ZEbC8aTkuUQIDAQAB";
        }else {
            clientId = "YOUR_CLIENT_ID";
            baseUrl = NetworkUtils.serverUrl("https://cloud.vendor.example");
            publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCIwLMNbnyNCcQwn3RSxXL4Q4MRGVpscTG3qhzeV+6ni2ys7U0LhCDrn/oF0AyiY5PAWjIFVGvhnCSt+LjUQMsjyngd1/dnNHjIm3cH6rjLtJ9rkqcMGzwZqvzsIecPIoG0ignp17x2g7Y1iuzk8SztLXcHwl00Op3ZEbC8aTkuUQIDAQAB";
        }
    }

    // 拼接请求 Header
    private static List<HttpRequestUtils.Param> buildHeaders(String token) {
        // Every request carries the JSON content type and the configured client ID. An
        // Authorization header holding the raw token is added only when the token is non-empty, so
        // buildHeaders("") gives two headers and buildHeaders("abc") gives three.
        // TextUtils.isEmpty treats null as empty too.
        List<HttpRequestUtils.Param> headers = new ArrayList<>();
        headers.add(new HttpRequestUtils.Param("Content-Type", "application/json"));
        headers.add(new HttpRequestUtils.Param("clientId", clientId));
        // Only "***" or an empty string is logged, so the token value itself never reaches the
        // log.
        Logger.debug("IOTAccountRequestManager", "header token === " + (TextUtils.isEmpty(token) ? "" : "***"));
        if(!TextUtils.isEmpty(token)) {
            headers.add(new HttpRequestUtils.Param("Authorization", token));
        }

        return headers;
    }


    /**
     * 查询账号
     */
    public static void lookUpMember(String email, String phone, HttpRequestUtils.ResultCallback callback) {
        String apiUrl = baseUrl + "/security/lookupMember";
        LookUpMemberEmailUpload upload = new LookUpMemberEmailUpload();
        upload.setUsername(email);
        upload.setEmail(phone);

        OkHttpUtils.getInstance().post(apiUrl, callback,buildHeaders(""), upload);
    }


    /**
     * 进行账号注册
     */
    public static void signUp(String email, String password, String phone, HttpRequestUtils.ResultCallback callback) {
        String apiUrl = baseUrl + "/security/signup";
        // The plain password is never put into the upload; only the RSAutils output made with the
        // configured public key is set on it.
        String encryptPw = "";
        try {
            encryptPw = RSAutils.encrypt(publicKey, password);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SignUpUpload upload = new SignUpUpload();
        upload.setUsername(email);
        upload.setPassword(encryptPw);
        upload.setEmail(phone);

        // Sign-up, sign-in, confirmation, password reset and code resend are all sent with an
        // empty token, so they carry no Authorization header.
        OkHttpUtils.getInstance().post(apiUrl, callback,buildHeaders(""), upload);
    }

    /**
     * 用户登录操作
     */
    public static void signIn(String email, String password, HttpRequestUtils.ResultCallback callback) {
        String apiUrl = baseUrl + "/security/login";
        String encryptPw = "";

        try {
            encryptPw = RSAutils.encrypt(publicKey, password);
        } catch (Exception e) {
            e.printStackTrace();
        }

        SignInUpload upload = new SignInUpload();
        upload.setUsername(email);
        upload.setPassword(encryptPw);

        OkHttpUtils.getInstance().post(apiUrl, callback,buildHeaders(""), upload);
    }

    /**
     * 注册时进行验证账号
     */
    public static void confirmSignUp(String email, String confirmCode, HttpRequestUtils.ResultCallback callback) {
        String apiUrl = baseUrl + "/security/confirm";

        VerificationUpload upload = new VerificationUpload();
        upload.setUsername(email);
        upload.setCode(confirmCode);

        OkHttpUtils.getInstance().post(apiUrl, callback,buildHeaders(""), upload);
    }

    public static void forgetPassword(String email, HttpRequestUtils.ResultCallback callback) {

        String apiUrl = baseUrl + "/security/forgetPassword";

        ForgetPasswordUpload upload = new ForgetPasswordUpload();
        upload.setUsername(email);

        OkHttpUtils.getInstance().post(apiUrl, callback,buildHeaders(""), upload);
    }


    /**
     * 忘记密码验证
     * @param username 邮箱或者电话
     * @param newPassword 新密码
     * @param confirmCode 验证码
     * @param callback 回调
     */
    public static void confirmForgotPassword(String username, String newPassword, String confirmCode, HttpRequestUtils.ResultCallback callback) {
        String apiUrl = baseUrl + "/security/confirmForgotPassword";
        String encryptPw = "";
        try {
            // Only the new password is encrypted; the confirmation code and username are sent as
            // given.
            encryptPw = RSAutils.encrypt(publicKey, newPassword);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ForgetPasswordVerificationUpload upload = new ForgetPasswordVerificationUpload();
        upload.setCode(confirmCode);
        upload.setNewPassword(encryptPw);
        upload.setUsername(username);

        OkHttpUtils.getInstance().post(apiUrl, callback,buildHeaders(""), upload);
    }


    /**
     * 重发验证码
     * @param username 邮箱或者电话
     * @param callback 回调
     */
    public static void resendConfirmCode(String username, HttpRequestUtils.ResultCallback callback) {
        String apiUrl = baseUrl + "/security/resendConfirmCode";

        ResendConfirmCodeUpload upload = new ResendConfirmCodeUpload();
        upload.setUsername(username);

        OkHttpUtils.getInstance().post(apiUrl, callback,buildHeaders(""), upload);
    }



    /**
     * @param email 普通用户邮箱账号
     * @param refreshToken 更新 token
     * @param callback 回调的结果
     */
    public static void refreshToken(String email, String refreshToken, HttpRequestUtils.ResultCallback callback) {

        // The refresh token travels in the JSON body, not in a header, so buildHeaders gets an
        // empty token here.
        String apiUrl = baseUrl + "/security/refreshToken";
        RefreshTokenUpload upload = new RefreshTokenUpload();
        upload.setRefreshToken(refreshToken);
        upload.setUsername(email);
        OkHttpUtils.getInstance().post(apiUrl, callback,buildHeaders(""), upload);
    }


    /**
     * 用户登出
     * @param accesstoken 用户 Token
     * @param callback 回调
     */
    public static void logout(String accesstoken, HttpRequestUtils.ResultCallback callback) {
        String apiUrl = baseUrl + "/security/logout";
        // The session is identified only by the Authorization header; the body is an empty string
        // rather than an upload model.
        OkHttpUtils.getInstance().post(apiUrl, callback,buildHeaders(accesstoken), "");
    }


    /**
     * @param accesstoken 用户 Token
     * @param deviceName 设备名称 Friendly Name
     * @param deviceGroupName 设备分组名字
     * @param deviceUid 设备唯一标识
     * @param activationCode 激活码
     * @param macAddress mac 地址
     * @param deviceTypeId 设备类型 ID
     * @param deviceVersion 设备版本
     * @param endpointsBean 设备能力集
     * @param childDevices 子设备列表
     * @param callback 设备注册回调
     */
    public static void registerDevice(String accesstoken,
                                      String deviceName,
                                      String deviceGroupName,
                                      String deviceUid,
                                      String activationCode,
                                      String macAddress,
                                      String deviceTypeId,
                                      String deviceVersion,
                                      EndpointsBean endpointsBean,
                                      List<AddDeviceUpload.ChildDevicesBean> childDevices,
                                      HttpRequestUtils.ResultCallback callback) {
        // Every argument is copied into the upload unchanged and nothing is checked here. Nulls,
        // such as the null childDevices MqttHelper passes, go to OkHttpUtils as they are.
        String apiUrl = baseUrl + "/device/register";
        AddDeviceUpload upload = new AddDeviceUpload();
        upload.setActivationCode(activationCode);
        upload.setChildDevices(childDevices);
        upload.setDeviceEndpoint(endpointsBean);
        upload.setDeviceGroupName(deviceGroupName);
        upload.setDeviceName(deviceName);
        upload.setDeviceTypeId(deviceTypeId);
        upload.setMacAddress(macAddress);
        upload.setDeviceUid(deviceUid);
        upload.setDeviceVersion(deviceVersion);

        OkHttpUtils.getInstance().post(apiUrl, callback,buildHeaders(accesstoken), upload);
    }


    /**
     * 上传实时地址信息
     * @param params 地址数据
     * @param accesstoken 用户的Token
     */
    public static void saveLiveLocation(@NonNull LocationUpload params, @NonNull String accesstoken, HttpRequestUtils.ResultCallback callback) {
        // The caller builds the location upload; this method only adds the URL and the token
        // header.
        String apiUrl = baseUrl + "/member/location/live/save";
        OkHttpUtils.getInstance().post(apiUrl, callback,buildHeaders(accesstoken), params);
    }


    //保存默认的地址信息
    public static void saveDefaultLocation(@NonNull DefaultLocationUpload params, @NonNull String accesstoken, HttpRequestUtils.ResultCallback callback) {
        String apiUrl = baseUrl + "/member/location/save";
        OkHttpUtils.getInstance().post(apiUrl, callback,buildHeaders(accesstoken), params);
    }


    /**
     * 获取曾经上传的地址信息
     * @param locationType 地址出处类型
     * @param accesstoken 用户的Token
     * @param callback 回调
     */
    public static void getLocation(String locationType, @NonNull String accesstoken, HttpRequestUtils.ResultCallback callback) {
        // Although this fetches stored data, it is a POST whose body holds only the location type.
        String apiUrl = baseUrl + "/member/location/get";
        LocationTypeUpload upload = new LocationTypeUpload();
        upload.setLocationType(locationType);
        OkHttpUtils.getInstance().post(apiUrl, callback,buildHeaders(accesstoken), upload);
    }

    public static void retrieveSkillAuth(final Context context, String accesstoken, final String skillCode, HttpRequestUtils.ResultCallback callback) {
        // The login check, the token lookup and the post all run on a cached pool thread. The "not
        // login" failure is therefore delivered on that thread, not on the caller's.
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                // If the login check fails, nothing is posted and the callback gets the failure.
                if (LPAVSManager.getInstance(context).getAccount().checkLoginState(false)){
                    String apiUrl = baseUrl + "/skill/auth/retrieve";
                    EnabledSkillUpload upload = new EnabledSkillUpload();
                    // Two tokens travel together: the AVS account's access token goes in the body
                    // as the skill token, while the accesstoken argument authorizes the request
                    // through the header.
                    upload.setSkillToken(LPAVSManager.getInstance(context).getAccount().getAccessToken());
                    upload.setSkillCode(skillCode);
                    OkHttpUtils.getInstance().post(apiUrl, callback,buildHeaders(accesstoken),upload);
                } else {
                    // The callback is called directly on this path, so it must be non-null.
                    callback.onFailure(new Exception("not login"));
                }
            }
        });

    }

}
