/*
 * Turns directive JSON from the voice service into LPAVSDirective objects and then into typed
 * AvsItem objects, and offers helpers for reading multipart responses. parseDirectiveFromJson
 * accepts a directive either wrapped under a directive member or bare, and parseDirective then
 * picks the item class from the header namespace and name. For Play directives whose URL looks
 * like a playlist, it downloads the playlist synchronously over HTTP and collects the stream URLs
 * it lists, following one nested level. That call therefore blocks on the network and must not run
 * on Android's main thread. getBoundary, getContentId and isJsonContentType examine header or part
 * text with plain string and regex matching.
 */
package com.zentalia.lpvr.avslib.responseparser;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zentalia.log.Logger;
import com.zentalia.lpvr.avslib.connection.ClientUtil;
import com.zentalia.lpvr.lpvrbean.LPAVSDirective;
import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;
import com.zentalia.lpvr.lpvrbean.interfaces.alerts.AvsDeleteAlertItem;
import com.zentalia.lpvr.lpvrbean.interfaces.alerts.AvsSetAlertItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayAudioItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayRemoteItem;
import com.zentalia.lpvr.lpvrbean.interfaces.comms.CommsDirective;
import com.zentalia.lpvr.lpvrbean.interfaces.donotdisturb.AvsSetDoNotDisturb;
import com.zentalia.lpvr.lpvrbean.interfaces.errors.AvsResponseException;
import com.zentalia.lpvr.lpvrbean.interfaces.navigation.AvsSetDestination;
import com.zentalia.lpvr.lpvrbean.interfaces.notifications.AvsClearIndicator;
import com.zentalia.lpvr.lpvrbean.interfaces.notifications.AvsSetIndicator;
import com.zentalia.lpvr.lpvrbean.interfaces.playbackcontrol.AvsClearQueueItem;
import com.zentalia.lpvr.lpvrbean.interfaces.playbackcontrol.AvsStopItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speaker.AvsAdjustVolumeItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speaker.AvsSetMuteItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speaker.AvsSetVolumeItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speechrecognizer.AvsExpectSpeechItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speechrecognizer.AvsStopCaptureItem;
import com.zentalia.lpvr.lpvrbean.interfaces.speechsynthesizer.AvsSpeakItem;
import com.zentalia.lpvr.lpvrbean.interfaces.system.AvsReportSoftwareInfoItem;
import com.zentalia.lpvr.lpvrbean.interfaces.system.AvsResetUserInactivityItem;
import com.zentalia.lpvr.lpvrbean.interfaces.system.AvsSetEndpointItem;
import com.zentalia.lpvr.lpvrexception.AvsException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ResponseParser {
    private static final String TAG = "ResponseParser";

    /**
     * Lazy match: for "<a><b>" the first match captures "a" rather than "a><b".
     */
    public static final Pattern tagPattern = Pattern.compile("<(.*?)>");
    /**
     * Same as the two-argument form with no input stream.
     */
    public static AvsItem parseDirective(@NonNull LPAVSDirective directive) {
        return parseDirective(directive,null);
    }

    /**
     * Parses a directive
     *
     * @param directive the directive
     * @return the avs item
     */
    public static AvsItem parseDirective(@NonNull LPAVSDirective directive, InputStream inputStream) {
        // Returns null when the header or payload is missing, the same result as an unknown
        // directive name, so callers must treat null as nothing to handle.
        if(directive.getHeader()==null||directive.getPayload()==null)
        {
            return null;
        }
        AvsItem item;
        LPAVSDirective.Payload payload = directive.getPayload();
        // Checked before the name switch: every SipUserAgent directive becomes a CommsDirective
        // whatever its name, and the namespace match ignores case.
        if ("SipUserAgent".equalsIgnoreCase(directive.getHeader().getNamespace())) {
            return new CommsDirective(payload.getToken(),directive.getHeader(),payload);
        }
        // Java throws NullPointerException when switching on a null string, so a header with no
        // name never reaches the default branch.
        switch (directive.getHeader().getName()) {
            // Alexa.SpeechSynthesizer
            case "Speak":
                item = new AvsSpeakItem(payload.getToken(),payload.getUrl());
                break;

            // Alexa.AudioPlayer
            case "Play":
                // The audio item and its stream are read without null checks, so a Play payload
                // must carry both.
                String playUrl=payload.getAudioItem().getStream().getUrl();
                LPAVSDirective.ProgressReport progressReport = payload.getAudioItem().getStream().getProgressReport();
                List<String> urls = new ArrayList<>();
                if(!TextUtils.isEmpty(playUrl)&&(playUrl.contains(".ashx")||playUrl.endsWith(".m3u")||playUrl.contains(".pls")))//playlist addresses are resolved to the stream urls they list
                {
                    try{
                        Request firstRequest = new Request.Builder().url(playUrl).get().build();
                        // execute() blocks this thread until the long-timeout client answers or
                        // gives up.
                        Call firstCall = ClientUtil.getInstance().getLongTimeoutClient().newCall(firstRequest);
                        Response firstResponse = firstCall.execute();
                        if(firstResponse.isSuccessful())
                        {
                            okio.BufferedSource source = firstResponse.body().source();
                            // Reads the body line by line until exhausted() returns true.
                            while (true){
                                if(!source.exhausted())
                                {
                                    String firstLine = source.readUtf8Line();
                                    Logger.debug(TAG,"第一层url = "+firstLine);
                                    if(!TextUtils.isEmpty(firstLine)&&(firstLine.contains("http://")||firstLine.contains("https://")))
                                    {
                                        String firstUrl = firstLine.substring(firstLine.indexOf("http"));
                                        // A URL that is itself a playlist is fetched once more and
                                        // its lines are taken as streams; entries found at that
                                        // second level are added as they are, even if they are
                                        // playlists too.
                                        if (firstUrl.contains(".ashx") || firstUrl.endsWith(".m3u") || firstUrl.contains(".pls")) {
                                            Request secondRequest = new Request.Builder().url(firstUrl).get().build();
                                            Call secondCall = ClientUtil.getInstance().getLongTimeoutClient().newCall(secondRequest);
                                            Response secondResponse = secondCall.execute();
                                            okio.BufferedSource secondSource = secondResponse.body().source();
                                            // An error answer is not read as a playlist.
                                            while (secondResponse.isSuccessful()){
                                                if(!secondSource.exhausted())
                                                {
                                                    String secondLine = secondSource.readUtf8Line();
                                                    Logger.debug(TAG,"第二层url = "+secondLine);
                                                    if(!TextUtils.isEmpty(secondLine)&&(secondLine.contains("http://")||secondLine.contains("https://")))
                                                    {
                                                        String secondUrl = secondLine.substring(secondLine.indexOf("http"));
                                                        urls.add(secondUrl);
                                                    }
                                                }else{
                                                    break;
                                                }
                                            }
                                            // Closing the response releases its connection back to
                                            // the client.
                                            secondResponse.close();
                                        }else{
                                            urls.add(firstUrl);
                                        }
                                    }
                                }else{
                                    break;
                                }
                            }
                            firstResponse.close();
                        }else{
                            // string() reads the whole error body into the log message and closes
                            // it.
                            ResponseBody body = firstResponse.body();
                            Logger.info(TAG,"url list error = "+(body!=null?body.string():"body is null"));
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        Logger.info(TAG,"parseDirective error = "+e.getMessage());
                    }
                }else{
                    // Direct stream URLs, cid: references and empty URLs are passed through
                    // unchanged as the only entry.
                    urls.add(playUrl);
                }
                // Without a progress report, both timings default to 0.
                long delayInMilliseconds = progressReport==null?0:progressReport.getProgressReportDelayInMilliseconds();
                long intervalInMilliseconds = progressReport==null?0:progressReport.getProgressReportIntervalInMilliseconds();
                // A cid: URL refers to audio carried in the response itself rather than on a
                // server, so it becomes a play-audio item holding that reference instead of the
                // URL list.
                if(playUrl.startsWith("cid:"))
                {
                    item = new AvsPlayAudioItem(payload.getToken(),payload.getAudioItem().getStream().getOffsetInMilliseconds(),delayInMilliseconds, intervalInMilliseconds,payload.getPlayBehavior(),playUrl);
                }else{
                    item = new AvsPlayRemoteItem(payload.getToken(), urls, payload.getAudioItem().getStream().getOffsetInMilliseconds(),delayInMilliseconds, intervalInMilliseconds, payload.getPlayBehavior());
                }
                break;
            case "StopCapture":
                item = new AvsStopCaptureItem(payload.getToken(), directive.getHeader().getDialogRequestId());
                break;
            case "Stop":
                item = new AvsStopItem(payload.getToken());
                break;


            // Alexa.Alerts
            case "SetAlert":
                item = new AvsSetAlertItem(payload.getToken(), payload.getType(), payload.getScheduledTime(),
                        payload.getBackgroundAlertAsset(), payload.getAssets(), payload.getAssetPlayOrder(),
                        payload.getLoopCount(), payload.getLoopPauseInMilliSeconds());
                break;
            case "DeleteAlert":
                item = new AvsDeleteAlertItem(payload.getToken());
                break;

            // Alexa.Speaker
            case "SetMute":
                item = new AvsSetMuteItem(payload.getToken(), payload.isMute());
                break;
            case "SetVolume":
                item = new AvsSetVolumeItem(payload.getToken(), payload.getVolume());
                break;
            case "AdjustVolume":
                item = new AvsAdjustVolumeItem(payload.getToken(), payload.getVolume());
                break;

            // Alexa.SpeechRecognizer
            case "ExpectSpeech":
                item = new AvsExpectSpeechItem(payload.getToken(), payload.getTimeoutInMilliseconds(), payload.getInitiator());
                break;

            case "SetEndpoint":
                item = new AvsSetEndpointItem(payload.getToken(), payload.getEndpoint());
                break;

            // Alexa.PlaybackController
            case "ClearQueue":
                // Argument order differs from the other constructors here: play behavior comes
                // before the token.
                item = new AvsClearQueueItem(payload.getPlayBehavior(), payload.getToken());
                break;

            case "ResetUserInactivity":
                item = new AvsResetUserInactivityItem(payload.getToken());
                break;
            case "Exception":
                // Receives the whole directive rather than the token and payload fields.
                item = new AvsResponseException(directive);
                break;
            case "SetIndicator":
                // The asset is dereferenced directly, so a SetIndicator payload must include one.
                item = new AvsSetIndicator(payload.getToken(), payload.isPersistVisualIndicator(), payload.isPlayAudioIndicator(),
                        payload.getAsset().getAssetId(),payload.getAsset().getUrl());
                break;
            case "ClearIndicator":
                item = new AvsClearIndicator(payload.getToken());
                break;

            case "SetDestination":
                item = new AvsSetDestination(payload.getToken(),payload.getDestination());
                break;
            case "ReportSoftwareInfo":
                item = new AvsReportSoftwareInfoItem(payload.getToken());
                break;
            case "SetDoNotDisturb":
                item = new AvsSetDoNotDisturb(payload.getToken(),payload.isEnabled());
                break;
            default:
                // Unrecognized names yield null rather than an exception.
                item = null;
                Logger.info(TAG, "ResponseParset : Unknown type found");
                break;
        }
        return item;
    }

    public static String getBoundary(Response response) {
        // OkHttp header lookup ignores case. For "multipart/related; boundary=abc123;
        // type=application/json" the result is "abc123". The pattern needs a ";" after the value,
        // so a header ending in "boundary=abc123" gives the empty string, as does a missing header
        // or boundary.
        String contentType = response.headers().get("content-type");
        String boundary = "";
        if (contentType != null) {
            Pattern boundaryPattern = Pattern.compile("boundary=(.*?);");
            Matcher matcher = boundaryPattern.matcher(contentType);
            if (matcher.find()) {
                boundary = matcher.group(1);
            }

        }
        return boundary;
    }

    public static LPAVSDirective parseDirectiveFromJson(String json) throws AvsException {
        // Null or empty input returns null. The text is first read as a wrapper such as
        // {"directive":{...}}; when that has no directive member, the same text is parsed again as
        // a bare directive. Malformed JSON surfaces as an AvsException wrapping the Gson error.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        Gson gson = new Gson();
        try {
            LPAVSDirective.DirectiveWrapper wrapper = gson.fromJson(json, LPAVSDirective.DirectiveWrapper.class);
            if (wrapper.getDirective() == null) {
                return gson.fromJson(json, LPAVSDirective.class);
            }
            return wrapper.getDirective();
        } catch (JsonSyntaxException e) {
            throw new AvsException(e);
        }
    }

    public static String getContentId(String content) throws IOException {
        // Returns the trimmed value after the first line beginning with "Content-ID:", so
        // "Content-ID: <abc>" gives "<abc>" with the angle brackets kept. The prefix test is
        // case-sensitive, and null is returned when no line matches.
        BufferedReader reader = new BufferedReader(new StringReader(content));
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.startsWith("Content-ID:")) {
                return line.substring("Content-ID:".length()).trim();
            }
        }
        return null;
    }

    /**
     * Is json content type boolean.
     *
     * @param contentType the content type
     * @return the boolean
     */
    public static boolean isJsonContentType(String contentType) {
        // Case-sensitive substring test: "application/json; charset=UTF-8" counts as JSON, and a
        // null contentType throws NullPointerException.
        if (contentType.contains("application/json")) {
            return true;
        }
        return false;
    }


}
