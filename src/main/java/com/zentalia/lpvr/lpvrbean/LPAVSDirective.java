/*
 * Parsed form of a cloud directive, reached either directly or through DirectiveWrapper when the
 * JSON nests it under a directive key. Header names the namespace and directive. Payload is one
 * flat class holding the keys of every directive kind, so for a given directive only some fields
 * are filled and the rest stay null, zero or false. Nested beans model the deeper objects: audio
 * streams with progress timings, alert assets, display template parts and weather values. Apart
 * from getToken's fallback, every method returns a field as parsed.
 */
package com.zentalia.lpvr.lpvrbean;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.zentalia.lpvr.lpvrbean.interfaces.context.Initiator;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.DestinationBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.ListItemsBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.bodytemplate2.ImageBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.playerinfo.ContentBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.playerinfo.ControlsBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather.CurrentWeatherIconBean;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.weather.WeatherForecastBean;

import java.util.List;

/**
 * A directive from the voice cloud as Gson reads it: field names are the JSON keys.
 */
public class LPAVSDirective {

    /**
     * Each is null when the JSON has no header or payload key; the getters pass that null on, so
     * callers check it before reading names or fields.
     */
    private Header header;
    private Payload payload;

    public Header getHeader() {
        return header;
    }

    public Payload getPayload() {
        return payload;
    }

    /**
     * The {"directive": {...}} wrapper the cloud sends around a directive.
     */
    public static class DirectiveWrapper {
        /**
         * Null when the parsed JSON has no directive key, as happens when a bare directive is
         * parsed with this class instead of LPAVSDirective.
         */
        private LPAVSDirective directive;

        public LPAVSDirective getDirective() {
            return directive;
        }
    }

    /**
     * Namespace plus name pick the directive kind. dialogRequestId may be absent; when present it
     * can be compared with the id passed to LPAVSEvent.getSpeechRecognizerEvent.
     */
    public static class Header {
        private String namespace;
        private String name;
        private String messageId;
        private String dialogRequestId;

        public String getNamespace() {
            return namespace;
        }

        public String getName() {
            return name;
        }

        public String getMessageId() {
            return messageId;
        }

        public String getDialogRequestId() {
            return dialogRequestId;
        }
    }

    /**
     * Flat union of payload keys from all directive kinds; Gson fills only the keys present in the
     * JSON. Primitive fields read 0 or false when absent, so a missing volume or loopCount can't
     * be told apart from an explicit zero. Object and list fields read null.
     */
    public static class Payload {
        /**
         * Read through getToken, which may return the stream's token instead; reading this field
         * directly skips that fallback.
         */
        private String token;
        private String url;
        private AudioItem audioItem;
        // ClearQueue names its behaviour clearBehavior; Play names it playBehavior.
        @SerializedName(value = "playBehavior", alternate = "clearBehavior")
        private String playBehavior;
        private String type;

        /**
         * Alert fields. scheduledTime stays the raw string from the JSON, so any time parsing
         * happens in the caller.
         */
        private String scheduledTime;
        private String backgroundAlertAsset;
        private List<Asset> assets;
        private List<String> assetPlayOrder;
        private int loopCount;
        private long loopPauseInMilliSeconds;

        /**
         * volume is stored as a long, matching the long volume that LPAVSEvent's VolumeChanged and
         * MuteChanged builders take, so it can be passed back unchanged.
         */
        private boolean mute;
        private long volume;
        /**
         * timeoutInMilliseconds is a long count of milliseconds. initiator is kept as an Initiator
         * object, the same type getSpeechRecognizerEvent accepts, so it can be sent back in a
         * Recognize event.
         */
        private long timeoutInMilliseconds;
        private Initiator initiator;
        private String endpoint;

        /**
         * Indicator fields; asset here is a single Asset, separate from the assets list above.
         */
        private boolean persistVisualIndicator;
        private boolean playAudioIndicator;
        private Asset asset;
        private DestinationBean destination;
        private boolean enabled;

        /**
         * Display template fields, each filled only for the template kinds that carry it. title,
         * highTemperature and lowTemperature use the nested beans below; the others use imported
         * bean types.
         */
        private ContentBean content;
        private List<ControlsBean> controls;
        private TitleBean title;
        private List<ListItemsBean> listItems;
        private String textField;
        private ImageBean image;
        private CurrentWeatherIconBean currentWeatherIcon;
        private List<WeatherForecastBean> weatherForecast;
        private String currentWeather;
        private String description;
        private TemperatureBean highTemperature;
        private TemperatureBean lowTemperature;

        /**
         * callProvider is reached through deprecated, then state, and either level may be null, so
         * check both getDeprecated() and getState() before reading it.
         */
        private Deprecated deprecated;
        private String ringToneUrl;
        // Read by the calls library when the payload is handed on to it.
        private String displayName;

        /**
         * A Play directive carries its token in audioItem.stream.token; that one is used when
         * the payload has none of its own.
         */
        public String getToken() {
            // TextUtils.isEmpty treats null and an empty string alike. Example: token null with
            // audioItem.stream.token "t2" returns "t2"; token "" with audioItem null returns "",
            // not null; token "t1" returns "t1" whatever the stream holds.
            if (TextUtils.isEmpty(token) && audioItem != null && audioItem.getStream() != null) {
                return audioItem.getStream().getToken();
            }
            return token;
        }

        public String getUrl() {
            return url;
        }

        public AudioItem getAudioItem() {
            return audioItem;
        }

        /**
         * If a payload held both playBehavior and clearBehavior, Gson keeps whichever it reads
         * last.
         */
        public String getPlayBehavior() {
            return playBehavior;
        }

        public String getType() {
            return type;
        }

        public String getScheduledTime() {
            return scheduledTime;
        }

        public String getBackgroundAlertAsset() {
            return backgroundAlertAsset;
        }

        public List<Asset> getAssets() {
            return assets;
        }

        public List<String> getAssetPlayOrder() {
            return assetPlayOrder;
        }

        public int getLoopCount() {
            return loopCount;
        }

        public long getLoopPauseInMilliSeconds() {
            return loopPauseInMilliSeconds;
        }

        public boolean isMute() {
            return mute;
        }

        public long getVolume() {
            return volume;
        }

        public long getTimeoutInMilliseconds() {
            return timeoutInMilliseconds;
        }

        public Initiator getInitiator() {
            return initiator;
        }

        public String getEndpoint() {
            return endpoint;
        }

        public boolean isPersistVisualIndicator() {
            return persistVisualIndicator;
        }

        public boolean isPlayAudioIndicator() {
            return playAudioIndicator;
        }

        public Asset getAsset() {
            return asset;
        }

        public DestinationBean getDestination() {
            return destination;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public ContentBean getContent() {
            return content;
        }

        public List<ControlsBean> getControls() {
            return controls;
        }

        public TitleBean getTitle() {
            return title;
        }

        public List<ListItemsBean> getListItems() {
            return listItems;
        }

        public String getTextField() {
            return textField;
        }

        public ImageBean getImage() {
            return image;
        }

        public CurrentWeatherIconBean getCurrentWeatherIcon() {
            return currentWeatherIcon;
        }

        public List<WeatherForecastBean> getWeatherForecast() {
            return weatherForecast;
        }

        public String getCurrentWeather() {
            return currentWeather;
        }

        public String getDescription() {
            return description;
        }

        public TemperatureBean getHighTemperature() {
            return highTemperature;
        }

        public TemperatureBean getLowTemperature() {
            return lowTemperature;
        }

        public Deprecated getDeprecated() {
            return deprecated;
        }

        public String getRingToneUrl() {
            return ringToneUrl;
        }
    }

    public static class AudioItem {
        private Stream stream;

        public Stream getStream() {
            return stream;
        }
    }

    /**
     * A stream has its own url; Payload.getUrl reads only the payload's url key, not this one.
     */
    public static class Stream {
        private String url;
        private String token;
        /**
         * Start offset in milliseconds; it reads 0 when the key is absent.
         */
        private long offsetInMilliseconds;
        /**
         * Null when the stream has no progressReport key.
         */
        private ProgressReport progressReport;

        public String getUrl() {
            return url;
        }

        public String getToken() {
            return token;
        }

        public long getOffsetInMilliseconds() {
            return offsetInMilliseconds;
        }

        public ProgressReport getProgressReport() {
            return progressReport;
        }
    }

    /**
     * Both values are millisecond counts kept as long; an absent key reads 0.
     */
    public static class ProgressReport {
        private long progressReportDelayInMilliseconds;
        private long progressReportIntervalInMilliseconds;

        public long getProgressReportDelayInMilliseconds() {
            return progressReportDelayInMilliseconds;
        }

        public long getProgressReportIntervalInMilliseconds() {
            return progressReportIntervalInMilliseconds;
        }
    }

    /**
     * Used both for the elements of Payload.assets and for the single Payload.asset.
     */
    public static class Asset {
        private String assetId;
        private String url;

        public String getAssetId() {
            return assetId;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class TitleBean {
        private String mainTitle;
        private String subTitle;

        public String getMainTitle() {
            return mainTitle;
        }

        public String getSubTitle() {
            return subTitle;
        }
    }

    /**
     * The temperature is kept as the JSON's text, not as a number.
     */
    public static class TemperatureBean {
        private String value;

        public String getValue() {
            return value;
        }
    }

    public static class Deprecated {
        private State state;

        public State getState() {
            return state;
        }
    }

    /**
     * callProvider is the only value this state carries.
     */
    public static class State {
        private String callProvider;

        public String getCallProvider() {
            return callProvider;
        }
    }
}
