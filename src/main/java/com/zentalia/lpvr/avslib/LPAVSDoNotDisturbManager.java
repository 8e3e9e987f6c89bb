/*
 * Keeps a do-not-disturb setting per device address, persisted as JSON in shared preferences, and
 * reports it to the service. The constructor restores the map, loadEntityForDevice selects or
 * creates the current entry, and applyDoNotDisturb updates that entry from a directive, saves it,
 * notifies the manager and sends a report. onOnline re-sends the current value when the
 * downchannel connects. A report that gets no answer is retried every second until a newer report
 * supersedes it.
 */
package com.zentalia.lpvr.avslib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.zentalia.log.Logger;
import com.zentalia.lpvr.lpvrbean.BaseDevice;
import com.zentalia.lpvr.lpvrbean.DoNotDisturbEntity;
import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
import com.zentalia.lpvr.lpvrbean.interfaces.donotdisturb.AvsSetDoNotDisturb;
import com.zentalia.lpvr.lpvrcallback.AvsSendEventCallback;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.GsonCore;

import java.util.HashMap;

public class LPAVSDoNotDisturbManager implements ZentaLiaAVSConnectionService.DownChannelStateChangeListener {

    /**
     * getDoNotDisturbState returns DISABLED while no device entry is selected.
     */
    public class LpAvsDoNotDisturbState {
        public static final int LP_AVS_DO_NOT_DISTURB_DISABLED = 0;
        public static final int LP_AVS_DO_NOT_DISTURB_ENABLED = 1;
    }

    LPAVSDoNotDisturbManager(Context context, LPAVSManager avsManager) {
        this.context = context;
        this.avsManager = avsManager;

        // Without a saved, non-empty value, entities stays an empty map.
        SharedPreferences preferences = AvsUtil.getPreferences(this.context.getApplicationContext());
        if (preferences.contains("do_not_disturb_state")) {
            String savedState = preferences.getString("do_not_disturb_state", "");
            System.out.println(savedState);
            if (!TextUtils.isEmpty(savedState)) {
                entities = GsonCore.fromModelJson(savedState, new TypeToken<HashMap<String, DoNotDisturbEntity>>() {
                });
            }
        }
    }

    public int getDoNotDisturbState() {
        return currentEntity == null ? LpAvsDoNotDisturbState.LP_AVS_DO_NOT_DISTURB_DISABLED : currentEntity.getState();
    }

    /**
     * The whole map is re-serialized on every change; apply() writes asynchronously.
     */
    private void saveState() {
        String json = GsonCore.toJson(entities);
        Logger.info("LPAVSDoNotDisturbManager", "saveDoNotDisturbStete : " + json);

        SharedPreferences.Editor editor = AvsUtil.getPreferences(this.context.getApplicationContext()).edit();
        editor.putString("do_not_disturb_state", json);
        editor.apply();
    }

    void putEntity(DoNotDisturbEntity entity) {
        // An entry with the same MAC replaces the older one.
        entities.put(entity.getMac(), entity);
        saveState();
    }

    void applyDoNotDisturb(AvsSetDoNotDisturb setDoNotDisturb) {
        if (setDoNotDisturb == null) {
            return;
        }
        // While a report is in flight, a new directive is dropped entirely, with no local change
        // and no report. Without a current entity, only the report is sent.
        if (reportInFlight) {
            return;
        }
        reportInFlight = true;
        if (currentEntity != null) {
            currentEntity.setState(setDoNotDisturb.isEnabled() ? LpAvsDoNotDisturbState.LP_AVS_DO_NOT_DISTURB_ENABLED : LpAvsDoNotDisturbState.LP_AVS_DO_NOT_DISTURB_DISABLED);
            putEntity(currentEntity);
            avsManager.sendDoNotDisturbState();
        }
        reportDoNotDisturb(setDoNotDisturb.isEnabled());
    }

    private void reportDoNotDisturb(final boolean isActive) {
        // Each call takes a new sequence number, and a retry takes another. For example, report 3
        // fails, then onOnline sends report 4; when report 3's retry fires, 3 differs from 4, so
        // it stops.
        final int report = ++reportCount;
        String event = LPAVSEvent.getReportDoNotDisturb(isActive);
        avsManager.enqueueEvent(event, "", new AvsSendEventCallback() {
            @Override
            public void success(int statusCode) {
                // Any answer of the service clears the in-flight flag: a 2xx took the report, and
                // a refusal would be refused again. Only a send that got no answer retries (1 s).
                reportInFlight = false;
            }

            @Override
            public void failure() {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A later report carries the current value, so this one stops retrying.
                        if (report == reportCount) {
                            reportDoNotDisturb(isActive);
                        }
                    }
                }, 1000);
            }

            @Override
            public void complete() {

            }
        });
    }

    /**
     * The argument is only checked for null. The map key is the address of the Bluetooth manager's
     * valid device, and a new default entry is saved at once.
     */
    void loadEntityForDevice(BaseDevice device) {
        if (device != null) {
            currentEntity = entities.get(avsManager.getBtManager().getValidDevice().getAddress());
            if (currentEntity == null) {
                currentEntity = new DoNotDisturbEntity();
                currentEntity.setMac(avsManager.getBtManager().getValidDevice().getAddress());
                putEntity(currentEntity);
            }
            avsManager.sendDoNotDisturbState();
        }
    }

    @Override
    public void onOnline() {
        Logger.info("LPAVSDoNotDisturbManager", "downchannel online");

        if (currentEntity != null) {
            // Does not touch reportInFlight.
            reportDoNotDisturb(currentEntity.getState() == LpAvsDoNotDisturbState.LP_AVS_DO_NOT_DISTURB_ENABLED);
        }
    }

    @Override
    public void onOffline() {
        Logger.info("LPAVSDoNotDisturbManager", "downchannel Offline");
    }

    public void switchDoNotDisturb(int state) {

    }

    private boolean reportInFlight;
    /**
     * Sequence number of the newest report, which pending retries compare against.
     */
    private volatile int reportCount;
    private final Context context;
    private final LPAVSManager avsManager;

    private DoNotDisturbEntity currentEntity;
    private HashMap<String, DoNotDisturbEntity> entities = new HashMap<>();
}
