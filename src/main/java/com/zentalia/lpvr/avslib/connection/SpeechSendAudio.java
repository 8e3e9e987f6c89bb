/*
 * Sends one spoken request to the events URL and passes the reply to the system handler. sendAudio
 * records the dialog request id, then builds the speech recognizer event from it, the given
 * profile and the initiator last set through setInitiator. That event is posted with the audio
 * body as a two-part form. An unauthorized reply logs the account out and plays the no-login
 * prompt, an unknown host stops recording and plays the lost-connection prompt, and a broken
 * socket closes the downchannel thread. Nothing is returned to the caller.
 */
package com.zentalia.lpvr.avslib.connection;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.zentalia.log.LogUtil;
import com.zentalia.lpvr.avslib.AndroidSystemHandler;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.requestbody.DataRequestBody;
import com.zentalia.lpvr.avslib.responseparser.ResponseParser;
import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
import com.zentalia.lpvr.lpvrbean.interfaces.AvsExceptionMessage;
import com.zentalia.lpvr.lpvrbean.interfaces.context.Initiator;
import com.zentalia.lpvr.utils.GsonCore;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class SpeechSendAudio {
    private LPAVSManager manager;
    private AndroidSystemHandler systemHandler;
    /**
     * Kept as a field because buildSpeechEvent reads it, and each sendAudio call overwrites it.
     */
    private String dialogRequestId;
    /**
     * Whatever setInitiator last stored, possibly null, goes into every later event until it is
     * changed.
     */
    private Initiator initiator;

    public SpeechSendAudio(LPAVSManager manager, AndroidSystemHandler systemHandler) {
        this.manager = manager;
        this.systemHandler = systemHandler;
    }

    /**
     * An empty URL or token, or a missing manager or handler, returns silently without notifying
     * any listener.
     */
    public void sendAudio(String eventsUrl, String accessToken, String profile, @NonNull DataRequestBody requestBody,String dialogRequestId) {
        if (TextUtils.isEmpty(eventsUrl) || TextUtils.isEmpty(accessToken)) {
            return;
        }
        if (manager == null || systemHandler == null) {
            return;
        }
        // Must be set before buildSpeechEvent below, which reads the field rather than a
        // parameter.
        this.dialogRequestId = dialogRequestId;
        ResponseBody body = null;
        try {
            LogUtil.debug("SpeechSendAudio","SpeechSendAudio : audioRequest         start");
            // The debug and cert-log listeners hear of the start before the event is built.
            if (manager.getAVSDebugListener() != null)
                manager.getAVSDebugListener().start();
            if (manager.getAVSCertLogListener() != null) {
                manager.getAVSCertLogListener().onStartAudioRequest(System.currentTimeMillis());
            }
            String event = buildSpeechEvent(profile);
            // The player is told a request is starting before the upload begins.
            manager.getPlayer().startAudioRequest();
            Response response = postAudio(eventsUrl, accessToken, event, requestBody);
            body = response.body();
            // The finally block still runs on this return.
            if (body == null) {
                logError("SpeechSendAudio : audioRequest         error : response body null...");
                return;
            }
            // The reply's multipart body goes to the system handler with the boundary that
            // ResponseParser extracts from the response.
            if (response.isSuccessful()) {
                LogUtil.debug("SpeechSendAudio","SpeechSendAudio : audioRequest         success : " + response.code());
                systemHandler.handleMultipartResponse(body, ResponseParser.getBoundary(response));
            } else {
                String res = body.string();
                logError("SpeechSendAudio : audioRequest         error : " + response.code() + res);
                AvsExceptionMessage avsExceptionMessage = GsonCore.fromJson(res, AvsExceptionMessage.class);
                if (avsExceptionMessage != null
                                && avsExceptionMessage.getPayload() != null
                                && !TextUtils.isEmpty(avsExceptionMessage.getPayload().getCode())) {
                    // An unauthorized reply signs the user out and plays the no-login prompt.
                    if (avsExceptionMessage.getPayload().getCode().equalsIgnoreCase("UNAUTHORIZED_REQUEST_EXCEPTION")) {
                        manager.getAccount().logOut();
                        manager.playNoLogin();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            logError("SpeechSendAudio : audioRequest         catch exception   "+e.toString());
            // An unknown host also stops the device recording and plays the lost-connection
            // prompt.
            if (e instanceof UnknownHostException) {
                manager.sendStopDeviceRecordData();
                manager.playLostConnect();
            }

            // A broken socket closes the downchannel thread.
            if (!TextUtils.isEmpty(e.toString()) && e instanceof SocketException){
                manager.closeDownchannelThread();
            }
        } finally {
            // The body is closed on every path that obtained one.
            if (body != null) {
                body.close();
            }
        }
    }

    /**
     * Errors go to the error log and, when present, to the cert-log listener's onError.
     */
    private void logError(String message){
        LogUtil.error("SpeechSendAudio",message);
        if (manager.getAVSCertLogListener() != null) {
            manager.getAVSCertLogListener().onError();
        }
    }

    private Response postAudio(String url, String auth, String event, DataRequestBody body) throws IOException {
        // Derived from the shared default client with a 60000 ms limit on the whole call. That is
        // 60 seconds, and it covers the time the audio body takes to upload.
        OkHttpClient client = ClientUtil.getInstance().getDefaultClient().newBuilder().callTimeout(60000, TimeUnit.MILLISECONDS).build();

        // The metadata part carries the event JSON, and the audio part, named speech.wav, is
        // written from the DataRequestBody.
        RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("metadata", "metadata", RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), event))
                        .addFormDataPart("audio", "speech.wav", body)
                        .build();
        Request request = new Request.Builder()
                        .url(url)
                        .addHeader("Authorization", "Bearer " + auth)
                        .post(requestBody)
                        .build();
        return client.newCall(request).execute();
    }

    public void setInitiator(Initiator initiator) {
        this.initiator = initiator;
    }

    /**
     * Refreshes the player state when a player exists, then builds the event JSON. The same
     * builder call is made once for the log and once for the return value.
     */
    private String buildSpeechEvent(String profile) {
        if (manager.getPlayer() != null) {
            manager.getPlayer().updateState();
        }
        LogUtil.debug("SpeechSendAudio","SpeechSendEvent : jsondata : " + LPAVSEvent.getSpeechRecognizerEvent(profile, dialogRequestId, initiator));
        return LPAVSEvent.getSpeechRecognizerEvent(profile, dialogRequestId, initiator);
    }
}
