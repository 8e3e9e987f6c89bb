/*
 * Posts one queued Alexa event as a multipart request and reports whether the caller should send
 * it again. sendEvent first filters playback events against the last recorded playback token, then
 * posts through postEvent. A successful multipart reply goes to the system handler; on failure the
 * method logs, may log the account out, and asks shouldRetry. Only PlaybackNearlyFinished events
 * are retried, at most three times in a row, as counted by nearlyFinishedCount. token and that
 * counter persist across calls and are guarded by the method's lock.
 */
package com.zentalia.lpvr.avslib.connection;

import android.text.TextUtils;

import com.zentalia.log.LogUtil;
import com.zentalia.lpvr.avslib.AndroidSystemHandler;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.responseparser.ResponseParser;
import com.zentalia.lpvr.lpvrbean.EventQueueEntity;
import com.zentalia.lpvr.lpvrbean.interfaces.AvsExceptionMessage;
import com.zentalia.lpvr.utils.GsonCore;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class GenericSendEvent {

    private AndroidSystemHandler systemHandler;
    private LPAVSManager manager;

    private String event;

    /**
     * Playback token of the last PlaybackFinished, or of the last PlaybackStopped that was sent,
     * used to drop a duplicate stop; an empty value means none is pending.
     */
    private String token;

    /**
     * Number of retries already granted to consecutive PlaybackNearlyFinished failures.
     */
    private int nearlyFinishedCount;



    public GenericSendEvent(LPAVSManager manager, AndroidSystemHandler systemHandler) {
        this.manager = manager;
        this.systemHandler = systemHandler;

    }

    /**
     * Returns false for rejected input, a dropped duplicate stop, success, or a failure not worth
     * retrying. It returns true only when shouldRetry granted a retry.
     */
    public synchronized boolean sendEvent(String eventsUrl, String accessToken, EventQueueEntity entity) {
        if (TextUtils.isEmpty(eventsUrl) || TextUtils.isEmpty(accessToken) || entity ==null||TextUtils.isEmpty(entity.getEvent())) {
            return false;
        }
        if (manager == null || systemHandler == null) {
            return false;
        }
        event = entity.getEvent();
        // Example: PlaybackFinished with token A records A, and a later PlaybackStopped with A
        // returns false unsent. A PlaybackStarted with A clears the record instead, so a following
        // stop with A is sent and recorded.
        if ("PlaybackStarted".equalsIgnoreCase(entity.getHeadName())) {
            if (!TextUtils.isEmpty(token)&&TextUtils.equals(token,entity.getToken())){
                token = "";
            }
        } else if ("PlaybackFinished".equalsIgnoreCase(entity.getHeadName())) {
            token = entity.getToken();
        } else if ("PlaybackStopped".equalsIgnoreCase(entity.getHeadName())) {
            if (!TextUtils.isEmpty(token)&&TextUtils.equals(token,entity.getToken())){
                return false;
            }else {
                token = entity.getToken();
            }
        }
        // Any other event type ends a run of NearlyFinished failures, so the retry count starts
        // over.
        if (!"PlaybackNearlyFinished".equalsIgnoreCase(entity.getHeadName())) {
            nearlyFinishedCount = 0;
        }
        boolean needRetry = false;
        ResponseBody body = null;
        try {
            try {
                LogUtil.debug("GenericSendEvent", "jsondata :::: event : " + entity.getEvent());
                if (manager.getAVSCertLogListener() != null) {
                    manager.getAVSCertLogListener().onStartSendEvent(entity.getHeadName(), System.currentTimeMillis(), entity.getOffset());
                }
                Response response = postEvent(eventsUrl, accessToken, event);
                body = response.body();
                // The finally block still runs on this return and on every other one, reporting
                // completion to the cert-log listener.
                if (body == null) {
                    logError(entity," error : response body null...");
                    return false;
                }
                // The callback hears the HTTP code for error statuses too, not only for 2xx.
                if (entity.getCallback() != null) {
                    entity.getCallback().success(response.code());
                }
                if (response.isSuccessful()) {
                    // The body is passed on with the boundary that ResponseParser extracts from
                    // the response, and it is closed in finally afterwards.
                    systemHandler.handleMultipartResponse(body, ResponseParser.getBoundary(response));
                    LogUtil.debug("GenericSendEvent", "sendevent : " + entity.getHeadName() + " success : " + response.code());
                } else {
                    // The error body is read as text once and used both for the log and for
                    // parsing the error code.
                    String res = body.string();
                    logError(entity," error : "+response.code() + res);
                    AvsExceptionMessage avsExceptionMessage = GsonCore.fromJson(res, AvsExceptionMessage.class);
                    if (avsExceptionMessage != null && avsExceptionMessage.getPayload() != null
                                    && !TextUtils.isEmpty(avsExceptionMessage.getPayload().getCode())) {
                        // An unauthorized error logs the account out; the event can still be
                        // retried if it is a NearlyFinished.
                        if (avsExceptionMessage.getPayload().getCode().equalsIgnoreCase("UNAUTHORIZED_REQUEST_EXCEPTION")) {
                            manager.getAccount().logOut();
                        }
                    }
                    needRetry = shouldRetry(entity);
                }

            } catch (Exception e) {
                e.printStackTrace();
                logError(entity," error catch exception   "+e.toString());
                if (entity.getCallback() != null) {
                    entity.getCallback().failure();
                }
                // A broken socket closes the downchannel thread, while only a timeout counts
                // toward a retry.
                if (e instanceof SocketException) {
                    manager.closeDownchannelThread();
                }
                if (e instanceof SocketTimeoutException) {
                    needRetry = shouldRetry(entity);
                }
            }
        } catch (Throwable t) {
            // any other failure ends the send without a retry
            return false;
        } finally {
            if (body != null) {
                body.close();
            }
            LogUtil.debug("GenericSendEvent", "sendevent : " + entity.getHeadName() + " complete");
            if (manager.getAVSCertLogListener() != null) {
                manager.getAVSCertLogListener().onSendEventComplete(entity.getHeadName(), System.currentTimeMillis(), entity.getOffset());
            }
        }
        return needRetry;
    }

    private  void logError(EventQueueEntity entity,String message){
        LogUtil.debug("GenericSendEvent", "sendevent : " + entity.getHeadName() +message);
        if (manager.getAVSCertLogListener() != null) {
            manager.getAVSCertLogListener().onError();
        }
    }

    /**
     * Example: three failed NearlyFinished sends in a row raise the count to 1, 2 and 3, and each
     * gets true. The fourth makes it 4, resets it to 0 and gets false.
     */
    private boolean shouldRetry(EventQueueEntity entity){
        if (!"PlaybackNearlyFinished".equalsIgnoreCase(entity.getHeadName())){
            return false;
        }
        nearlyFinishedCount++;
        if (nearlyFinishedCount> 3) {
            nearlyFinishedCount = 0;
            return false;
        }
        return true;
    }


    private Response postEvent(String url, String auth, String event) throws IOException {
        // A client derived with newBuilder keeps the shared default's settings and connection pool
        // and adds a 20-second limit on the whole call.
        OkHttpClient client = ClientUtil.getInstance().getDefaultClient().newBuilder().callTimeout(20, TimeUnit.SECONDS).build();

        // The event JSON goes as a single form part named metadata, and the bearer token goes in
        // the Authorization header.
        RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("metadata", "metadata", RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), event)).build();
        Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Authorization", "Bearer " + auth)
                        .post(requestBody)
                        .build();
        // execute blocks the calling thread until the reply headers arrive or the call fails.
        return client.newCall(request).execute();
    }

}
