/*
 * Holds one alert the cloud asked to schedule, from its token to how it plays, as a value set once
 * by the constructor and read through getters. The same object goes into the AlertsState lists, so
 * only the token, type and scheduledTime are meant to travel when it is serialized.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.alerts;

import com.zentalia.lpvr.lpvrbean.LPAVSDirective;
import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

import java.util.List;

/**
 * Alerts.SetAlert. It also stands in the AlertsState context, which lists each alert as
 * {token, type, scheduledTime}, so the other fields are transient.
 */
public class AvsSetAlertItem extends AvsItem {

    /**
     * Serialized along with the token and stored exactly as the constructor received it, with no
     * check of its value.
     */
    private String type;
    private String scheduledTime;
    /**
     * The fields from here down are needed only to play the alert, so being transient they are
     * left out when the item is serialized as context.
     */
    private transient String backgroundAlertAsset;
    /**
     * Kept by reference: the lists passed in are not copied, so later changes by the caller show
     * through the getters.
     */
    private transient List<LPAVSDirective.Asset> assets;
    private transient List<String> assetPlayOrder;
    private transient int loopCount;
    private transient long loopPauseInMilliSeconds;

    public AvsSetAlertItem(String token, String type, String scheduledTime, String backgroundAlertAsset,
                           List<LPAVSDirective.Asset> assets, List<String> assetPlayOrder, int loopCount,
                           long loopPauseInMilliSeconds) {
        super(token);
        this.type = type;
        this.scheduledTime = scheduledTime;
        this.backgroundAlertAsset = backgroundAlertAsset;
        this.assets = assets;
        this.assetPlayOrder = assetPlayOrder;
        this.loopCount = loopCount;
        this.loopPauseInMilliSeconds = loopPauseInMilliSeconds;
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

    public List<LPAVSDirective.Asset> getAssets() {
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
}
