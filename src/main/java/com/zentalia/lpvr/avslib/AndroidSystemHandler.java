/*
 * Turns a multipart AVS HTTP response into actions, reading it part by part. JSON parts become
 * directives and binary parts become audio stored under their content ID. TemplateRuntime
 * directives are turned into display objects and given to the manager at once. Every other
 * directive becomes an AvsItem in a queue that belongs to this one response. After each directive
 * or audio part arrives, waiting audio is attached to speak and play items and the queue is run in
 * order, up to the first item still missing its audio. The pendingAudio map lives on the handler
 * and is reached only through two synchronized entry points.
 */
package com.zentalia.lpvr.avslib;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.zentalia.log.Logger;
import com.zentalia.lpvr.avslib.responseparser.ResponseParser;
import com.zentalia.lpvr.lpvrbean.LPAVSDirective;
import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;
import com.zentalia.lpvr.lpvrbean.interfaces.alerts.AvsDeleteAlertItem;
import com.zentalia.lpvr.lpvrbean.interfaces.alerts.AvsSetAlertItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayAudioItem;
import com.zentalia.lpvr.lpvrbean.interfaces.audioplayer.AvsPlayItem;
import com.zentalia.lpvr.lpvrbean.interfaces.comms.CommsDirective;
import com.zentalia.lpvr.lpvrbean.interfaces.donotdisturb.AvsSetDoNotDisturb;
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
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSBodyTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSBodyTemplate2;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSImage;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSListTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSLocalSearchListTemplate1;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSRenderPlayerInfo;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSWeatherForecast;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSWeatherTemplate;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.bodytemplate2.ImageBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.playerinfo.ContentBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.playerinfo.ControlsBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather.CurrentWeatherIconBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather.WeatherForecastBean;
import com.zentalia.lpvr.lpvrexception.AvsException;
import com.zentalia.lpvr.utils.AvsUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import okhttp3.ResponseBody;

import org.apache.commons.fileupload.MultipartStream;

/**
 * Processes incoming Directives from AVS and takes action on them.
 */
public class AndroidSystemHandler
{
    /**
     * Audio bodies keyed as "cid:<id>" that no speak or play item has claimed yet; an entry is
     * removed when it is attached. The map is shared by every response this handler reads.
     */
    private Map<String, byte[]> pendingAudio;

    private LPAVSManager manager;

    /**
     * Fetched once in the constructor, so every directive runs against the player the manager held
     * at that moment.
     */
    private LPAVSPlayer player;


    /**
     * Package-private, so only code in this package can create a handler; it needs a non-null
     * manager to get the player from.
     */
    AndroidSystemHandler(@NonNull LPAVSManager manager)
    {
        this.manager = manager;
        this.player = manager.getPlayer();
        this.pendingAudio = new HashMap<>();
    }

    /*
     * Parses out a multi-part HTTP response into a list of individual Directives.  JSON Directives get parsed
     * immediately, while audio data gets stored as byte arrays and attached later on.
     */
    public void handleMultipartResponse(@NonNull ResponseBody response, String boundary) throws IOException
    {
        // Directives in this list can be processed sequentially
        LinkedList<AvsItem> items = new LinkedList<>();

        // Reads the body with a 512-byte buffer. The boundary is turned into bytes with the
        // platform default charset. Null means no progress notifier is attached.
        MultipartStream multipartStream = new MultipartStream(response.byteStream(), boundary.getBytes(), 512, null);

        // Returns false when no part follows the preamble, so an empty body runs the loop zero
        // times.
        boolean nextPart = multipartStream.skipPreamble();

        while (nextPart)
        {
            // The stream is read in sequence, so each part's headers must be read before its body.
            String headers = multipartStream.readHeaders();

            ByteArrayOutputStream data = new ByteArrayOutputStream();
            // The whole part body is buffered in memory before it is classified.
            multipartStream.readBodyData(data);

            // The part's Content-Type header decides whether it is a JSON directive or binary
            // audio.
            if (ResponseParser.isJsonContentType(headers))
            {
                // JSON data, process now
                String jsondata = data.toString(Charset.defaultCharset().displayName());
                // Logs the full JSON text through the long-log helper.
                AvsUtil.printLongLog("AndroidSystemHandler","jsondata : "+jsondata);

                handleJsonDirective(jsondata, items);

            } else
            {
                // Binary (audio) data, save for later according to its CID.
                String cid = ResponseParser.getContentId(headers);
                // A binary part with no Content-ID header is dropped, because no directive could
                // ever claim it.
                if (cid != null)
                {
                    // The first group of tagPattern is the bare ID. Adding "cid:" gives the key
                    // form that speak and play items are later looked up by through their getCid
                    // value.
                    Matcher matcher = ResponseParser.tagPattern.matcher(cid);
                    if (matcher.find())
                    {
                        cid = "cid:" + matcher.group(1);
                        storeAudioAndProcess(cid, data.toByteArray(), items);
                    }
                }

            }

            // Returns false after the closing boundary, which ends the loop.
            nextPart = multipartStream.readBoundary();
        }
    }

    /*
     * Decodes a JSON Directive. TemplateRuntime directives are turned into display messages for the manager,
     * all other directives are queued up to be executed.
     */
    private void handleJsonDirective(String jsondata, LinkedList<AvsItem> items)
    {
        // A parse error is printed and leaves directive null, so that part is skipped and the rest
        // of the response is still read.
        LPAVSDirective directive = null;
        try
        {
            directive = ResponseParser.parseDirectiveFromJson(jsondata);
        } catch (AvsException e)
        {
            e.printStackTrace();
        }

        if (directive != null)
        {
            if (manager != null)
            {
                // TemplateRuntime directives skip the queue and are sent to the manager right
                // away. A card can therefore appear before earlier queued items that are still
                // waiting for audio have run.
                if ("TemplateRuntime".equals(directive.getHeader().getNamespace()))
                {
                    LPAVSDirective.Payload payload = directive.getPayload();
                    if ("RenderPlayerInfo".equals(directive.getHeader().getName()))
                    {
                        LPAVSImage artImage = null;
                        ContentBean contentBean = payload.getContent();
                        if (contentBean != null)
                        {
                            // When the art has several sources, the last one is used, with width
                            // and height passed as 0 because none are read here.
                            List<ContentBean.ArtBean.SourcesBeanX> sourcesBeanXes = contentBean.getArt().getSources();
                            if (!sourcesBeanXes.isEmpty())
                            {
                                artImage = new LPAVSImage(payload.getContent().getArt().getSources().get(sourcesBeanXes.size() - 1).getUrl(), 0, 0);
                            }
                        } else
                        {
                            // Without a content block there is no player info to show.
                            return;
                        }

                        // Defaults used when controls are missing or lack a given button: play is
                        // enabled and selected, previous and next are disabled and unselected.
                        boolean isButtonPreviousEnable = false;
                        boolean isButtonPlayEnable = true;
                        boolean isButtonNextEnable = false;

                        boolean isButtonPreviousSelect = false;
                        boolean isButtonPlaySelect = true;
                        boolean isButtonNextSelect = false;
                        //解析按键状态
                        List<ControlsBean> controlsBeans = payload.getControls();
                        if (controlsBeans != null && !controlsBeans.isEmpty())
                        {
                            for (ControlsBean controlsBean : controlsBeans)
                            {
                                // Names must match exactly; other names are ignored, and if a name
                                // appears more than once the last entry wins.
                                if ("PLAY_PAUSE".equals(controlsBean.getName()))
                                {
                                    isButtonPlayEnable = controlsBean.isEnabled();
                                    isButtonPlaySelect = controlsBean.isSelected();
                                } else if ("PREVIOUS".equals(controlsBean.getName()))
                                {
                                    isButtonPreviousEnable = controlsBean.isEnabled();
                                    isButtonPreviousSelect = controlsBean.isSelected();
                                } else if ("NEXT".equals(controlsBean.getName()))
                                {
                                    isButtonNextEnable = controlsBean.isEnabled();
                                    isButtonNextSelect = controlsBean.isSelected();
                                }

                            }
                        }

                        // Kindle Books content is also stored as the pending message, and Audible
                        // content as the pending fallback message. Content from either provider,
                        // and from any other, is still sent through notifyMessage below.
                        if (TextUtils.equals("Kindle Books", contentBean.getProvider().getName()))
                        {
                            manager.setPendingMessage(new LPAVSRenderPlayerInfo(contentBean.getHeader(), contentBean.getTitle(),
                                    contentBean.getTitleSubtext1(), contentBean.getTitleSubtext2(), contentBean.getProvider().getName(),
                                    contentBean.getHeaderSubtext1(), contentBean.getMediaLengthInMilliseconds(),
                                    artImage, isButtonPreviousEnable, isButtonPlayEnable, isButtonNextEnable,
                                    isButtonPreviousSelect, isButtonPlaySelect, isButtonNextSelect));
                        } else if (TextUtils.equals("Audible", contentBean.getProvider().getName()))
                        {
                            manager.setPendingFallbackMessage(new LPAVSRenderPlayerInfo(contentBean.getHeader(), contentBean.getTitle(),
                                    contentBean.getTitleSubtext1(), contentBean.getTitleSubtext2(), contentBean.getProvider().getName(),
                                    contentBean.getHeaderSubtext1(), contentBean.getMediaLengthInMilliseconds(),
                                    artImage, isButtonPreviousEnable, isButtonPlayEnable, isButtonNextEnable,
                                    isButtonPreviousSelect, isButtonPlaySelect, isButtonNextSelect));
                        }

                        // Sent for every RenderPlayerInfo that has a content block, whatever the
                        // provider.
                        manager.notifyMessage(new LPAVSRenderPlayerInfo(contentBean.getHeader(), contentBean.getTitle(),
                                contentBean.getTitleSubtext1(), contentBean.getTitleSubtext2(), contentBean.getProvider().getName(),
                                contentBean.getHeaderSubtext1(), contentBean.getMediaLengthInMilliseconds(),
                                artImage, isButtonPreviousEnable, isButtonPlayEnable, isButtonNextEnable,
                                isButtonPreviousSelect, isButtonPlaySelect, isButtonNextSelect));
                    } else if (!TextUtils.isEmpty(payload.getType()))
                    {
                        String type = payload.getType();
                        switch (type)
                        {
                            case "ListTemplate1":
                                manager.notifyMessage(new LPAVSListTemplate1(payload.getTitle().getMainTitle(), payload.getTitle().getSubTitle(),
                                        payload.getListItems()));
                                break;
                            case "BodyTemplate1":
                                manager.notifyMessage(new LPAVSBodyTemplate1(payload.getTitle().getMainTitle(), payload.getTitle().getSubTitle(), payload.getTextField()));
                                break;
                            case "BodyTemplate2":
                                // As for player art, the last image source is used, with size 0 by
                                // 0.
                                LPAVSImage bodyImage = null;
                                List<ImageBean.SourcesBean> sourcesBeans = payload.getImage().getSources();
                                if (!sourcesBeans.isEmpty())
                                {
                                    bodyImage = new LPAVSImage(sourcesBeans.get(sourcesBeans.size() - 1).getUrl(), 0, 0);
                                }
                                manager.notifyMessage(new LPAVSBodyTemplate2(payload.getTitle().getMainTitle(), payload.getTitle().getSubTitle(),
                                        payload.getTextField(), bodyImage));
                                break;
                            case "LocalSearchListTemplate1":
                                // Unlike the other templates, the whole title object is passed
                                // here rather than its main and sub title.
                                manager.notifyMessage(new LPAVSLocalSearchListTemplate1(payload.getTitle(), payload.getListItems()));
                                break;
                            case "WeatherTemplate":
                                // Stays null when there is no current weather icon or its source
                                // list is empty; the template is still sent.
                                LPAVSImage image = null;

                                CurrentWeatherIconBean currentWeatherIcon = payload.getCurrentWeatherIcon();
                                if (currentWeatherIcon != null)
                                {
                                    List<CurrentWeatherIconBean.SourcesBeanX> icons = currentWeatherIcon.getSources();
                                    if (!icons.isEmpty())
                                    {
                                        // The weather icon takes the last source together with
                                        // that source's own width and height, e.g. sources [small,
                                        // large] give large's URL and pixel size.
                                        image = new LPAVSImage(icons.get(icons.size() - 1).getUrl(), icons.get(icons.size() - 1).getWidthPixels(), icons.get(icons.size() - 1).getHeightPixels());
                                    }
                                }

                                List<LPAVSWeatherForecast> weatherForecasts = new ArrayList<>();
                                List<WeatherForecastBean> weatherForecastBeans = payload.getWeatherForecast();
                                if (weatherForecastBeans != null && !weatherForecastBeans.isEmpty())
                                {
                                    // Each forecast entry becomes one LPAVSWeatherForecast in the
                                    // same order. Its image is the last listed source, or null
                                    // when there are none.
                                    for (WeatherForecastBean weatherForecastBean : weatherForecastBeans)
                                    {
                                        LPAVSImage temperatureImage = null;
                                        List<WeatherForecastBean.ImageBean.SourcesBeanXXX> temperatureIcons = weatherForecastBean.getImage().getSources();
                                        if (temperatureIcons != null && !temperatureIcons.isEmpty())
                                        {
                                            temperatureImage = new LPAVSImage(temperatureIcons.get(temperatureIcons.size() - 1).getUrl(),
                                                    temperatureIcons.get(temperatureIcons.size() - 1).getWidthPixels(),
                                                    temperatureIcons.get(temperatureIcons.size() - 1).getHeightPixels());
                                        }

                                        weatherForecasts.add(new LPAVSWeatherForecast(weatherForecastBean.getDate(), weatherForecastBean.getDay(),
                                                weatherForecastBean.getHighTemperature(), weatherForecastBean.getLowTemperature(), temperatureImage));
                                    }
                                }
                                // The high and low temperatures are passed through their value
                                // fields.
                                manager.notifyMessage(new LPAVSWeatherTemplate(payload.getTitle().getMainTitle(), payload.getTitle().getSubTitle(),
                                        payload.getCurrentWeather(), image, payload.getDescription(),
                                        payload.getHighTemperature().getValue(), payload.getLowTemperature().getValue(), weatherForecasts));
                                break;
                        }
                    }
                } else
                {
                    // Every non-TemplateRuntime directive is converted by ResponseParser into an
                    // AvsItem and queued for this response.
                    enqueueAndProcess(ResponseParser.parseDirective(directive), items);
                }
            }
        }
    }

    /**
     * Places a Directive into a queue to be handled and processes the queue.
     *
     * @param item  the avs item
     * @param items the list of avs items
     */
    private synchronized void enqueueAndProcess(AvsItem item, LinkedList<AvsItem> items)
    {
        // Synchronized on the handler, like storeAudioAndProcess, so queue changes and
        // pendingAudio updates from the two entry points never interleave.
        items.add(item);
        attachAudioAndDispatch(items);
    }

    /**
     * Stores audio data into the Map, and then tries to attach and process it.
     *
     * @param cid   the unique identifier of this audio data
     * @param audio the byte array of audio data
     * @param items the list of avs items
     */
    private synchronized void storeAudioAndProcess(String cid, byte[] audio, LinkedList<AvsItem> items)
    {
        // A second part with the same content ID replaces audio that has not yet been claimed.
        pendingAudio.put(cid, audio);
        attachAudioAndDispatch(items);
    }

    /**
     * Attaches all audio attachments possible
     *
     * @param items the list of avs items
     */
    private void attachAudioAndDispatch(LinkedList<AvsItem> items)
    {

        // Every queued item is checked on each call. Because remove() takes the entry out of the
        // map, a given stored audio body is attached to at most one item.
        for (AvsItem item : items)
        {
            // Speak and play items get their audio from the map by content ID
            if (item instanceof AvsSpeakItem)
            {
                AvsSpeakItem avsItem = (AvsSpeakItem) item;
                String cid = avsItem.getCid();
                byte[] audio = pendingAudio.remove(cid);

                if (audio != null)
                {
                    avsItem.setAudio(audio);
                }
            }
            if (item instanceof AvsPlayAudioItem)
            {
                AvsPlayAudioItem avsItem = (AvsPlayAudioItem) item;
                String cid = avsItem.getCid();
                byte[] audio = pendingAudio.remove(cid);

                if (audio != null)
                {
                    avsItem.setAudio(audio);
                }
            }
        }
        // Attaching comes first so that an item whose audio just arrived can be dispatched in this
        // same pass.
        dispatchReadyItems(items);

    }

    /*
     * Dispatches all items that are ready and have their Attachments set.
     */
    private void dispatchReadyItems(LinkedList<AvsItem> items)
    {
        // Runs items strictly in order and stops at the first speak or play item without audio,
        // even if later items are ready. Example: the queue [Speak without audio, SetVolume] runs
        // nothing; when the Speak audio arrives, both run in that order.
        for (Iterator<AvsItem> iter = items.iterator(); iter.hasNext(); )
        {
            AvsItem item = iter.next();

            if (item instanceof AvsSpeakItem)
            {
                AvsSpeakItem avsItem = (AvsSpeakItem) item;
                if (avsItem.getAudio() == null)
                {
                    return; // cannot dispatch now
                }
            }
            if (item instanceof AvsPlayAudioItem)
            {
                AvsPlayAudioItem avsItem = (AvsPlayAudioItem) item;
                if (avsItem.getAudio() == null)
                {
                    return; // cannot dispatch now
                }
            }

            // Executing before removing means a directive that throws stays at the head of the
            // queue.
            executeDirective(item);
            // Removing through the iterator is what allows the list to be changed while it is
            // being walked.
            iter.remove();
        }
    }

    /*
     * Executes a single Directive.
     */
    private void executeDirective(@NonNull AvsItem item)
    {
        // Routes by runtime type. An item that matches no branch does nothing but is still removed
        // from the queue by the caller.
        if (item instanceof AvsSetEndpointItem)
        {
            AvsSetEndpointItem avsSetEndpointItem = (AvsSetEndpointItem) item;
            Logger.log("AndroidSystemHandler", "Setting URL endpoint: " + avsSetEndpointItem.getEndpoint());
            // The new endpoint is stored before the downchannel thread is closed.
            manager.setEndpoint(avsSetEndpointItem.getEndpoint());
            manager.closeDownchannelThread();
        } else if (item instanceof AvsSetVolumeItem)
        {
            setVolume(((AvsSetVolumeItem) item).getVolume());
        } else if (item instanceof AvsAdjustVolumeItem)
        {
            adjustVolume(((AvsAdjustVolumeItem) item).getAdjustment());
        } else if (item instanceof AvsSetMuteItem)
        {
            player.setMuted(((AvsSetMuteItem) item).isMute());
        } else if (item instanceof AvsStopCaptureItem)
        {
            manager.onStopCaptureReceived(((AvsStopCaptureItem) item).getRequestId());

        } else if (item instanceof AvsResetUserInactivityItem)
        {
            manager.resetInactivity();
        } else if (item instanceof AvsSetDestination)
        {
            player.setDestination(((AvsSetDestination) item).getDestinationBean());
        } else if (item instanceof AvsReportSoftwareInfoItem)
        {
            // Replies with a software-info event, passing an empty string and null as the other
            // two arguments.
            manager.enqueueEvent(LPAVSEvent.getSoftwareInfoEvent(), "", null);
        } else if (item instanceof AvsSetDoNotDisturb)
        {
            // The do-not-disturb handler is optional; without it the directive is dropped.
            if (manager.getDoNotDisturbHandler() != null)
            {
                manager.getDoNotDisturbHandler().applyDoNotDisturb((AvsSetDoNotDisturb) item);
            }
        } else if (item instanceof AvsSpeakItem)
        {
            player.enqueueSpeak((AvsSpeakItem) item);
        } else if (item instanceof AvsPlayItem)
        {
            player.handlePlayItem((AvsPlayItem) item);
        } else if (item instanceof AvsStopItem)
        {
            player.stopPlayback();
        } else if (item instanceof AvsClearQueueItem)
        {
            // The queue-cleared event is enqueued before the player clears its queue, using the
            // directive's clear behavior.
            manager.enqueueEvent(LPAVSEvent.getPlaybackQueueClearedEvent(), "", null);
            player.handleClearQueue(((AvsClearQueueItem) item).getClearBehavior());
        } else if (item instanceof AvsExpectSpeechItem)
        {
            player.setExpectSpeech((AvsExpectSpeechItem) item);
        } else if (item instanceof AvsSetIndicator)
        {
            player.addIndicator((AvsSetIndicator) item);
        } else if (item instanceof AvsClearIndicator)
        {
            player.clearIndicators();
        } else if (item instanceof AvsSetAlertItem)
        {
            player.addAlert((AvsSetAlertItem) item);
        } else if (item instanceof AvsDeleteAlertItem)
        {
            // Deleting an alert uses only the item's token.
            player.cancelAlert(item.getToken());
        } else if (item instanceof CommsDirective)
        {
            // Comms support is optional; without a comms manager the directive is dropped.
            if (manager.getCommsManager() != null)
            {
                manager.getCommsManager().handleDirective((CommsDirective) item);
            }
        }
    }

    /**
     * Relative change: the flag true tells the player to add the value, e.g. an adjustment of -10
     * lowers the volume by 10.
     */
    private void adjustVolume(long change)
    {
        player.adjustVolume(change, true);
    }

    /**
     * Absolute level: the same player call with the flag false, e.g. SetVolume 40 becomes
     * adjustVolume(40, false).
     */
    private void setVolume(long to)
    {
        player.adjustVolume(to, false);
    }
}
