// Stand-in for the native calls library (com.zentalia.comms LPAVSCommsJNI, a SIP user agent over
// JNI, not served). It keeps a SIP user agent state and answers each directive and call action
// with the state changes a call goes through (codes of LPAVSCommsManager.SipUserAgentState),
// reported to the listener.
package com.zentalia.comms;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class LPAVSCommsJNI {
    private static final int INVALID = 0, UNREGISTERED = 1, IDLE = 2, TRYING = 3, OUTBOUND_LOCAL_RINGING = 4,
            ACTIVE = 6, INVITED = 7, INBOUND_RINGING = 8, STOPPING = 9;

    private static final LPAVSCommsJNI INSTANCE = new LPAVSCommsJNI();

    private LPAVSCommsListener listener;
    private int state = INVALID;
    private String displayName;
    private final List<String> directives = new ArrayList<>();

    public static LPAVSCommsJNI get() {
        return INSTANCE;
    }

    public void initComms(String caCert, String certPath, String endpoint) {
        move(UNREGISTERED);
    }

    public void setLPAVSCommsListener(LPAVSCommsListener listener) {
        this.listener = listener;
    }

    public void startComms(String ip) {
        move(IDLE);
    }

    public void stopComms() {
        move(UNREGISTERED);
    }

    public void acceptCommsCall() {
        if (state == INBOUND_RINGING) {
            move(ACTIVE);
        }
    }

    public void stopCommsCall() {
        hangUp();
    }

    public void commsMuteOther() {
    }

    public void commsUnmuteOther() {
    }

    public void commsMuteSelf() {
    }

    public void commsUnmuteSelf() {
    }

    /** The SIP user agent state (the calls console command shows it). */
    public synchronized int state() {
        return state;
    }

    /** Directive names handed over so far (the calls console command lists them). */
    public synchronized List<String> directives() {
        return new ArrayList<>(directives);
    }

    public void handleCommsDirective(String name, String payloadJson) {
        synchronized (this) {
            directives.add(name);
        }
        try {
            JSONObject payload = new JSONObject(payloadJson == null ? "{}" : payloadJson);
            displayName = payload.optString("displayName", displayName);
        } catch (Exception e) {
            // payload without a display name
        }
        if ("Invite".equalsIgnoreCase(name) && state == IDLE) {
            move(TRYING);
            move(OUTBOUND_LOCAL_RINGING);
        } else if ("Ring".equalsIgnoreCase(name) && state == IDLE) {
            move(INVITED);
            move(INBOUND_RINGING);
        } else if ("Accept".equalsIgnoreCase(name) && (state == OUTBOUND_LOCAL_RINGING || state == INBOUND_RINGING)) {
            move(ACTIVE);
        } else if ("Stop".equalsIgnoreCase(name) || "Cancel".equalsIgnoreCase(name)) {
            hangUp();
        }
    }

    public void handleCommsAvsConnectivityEvent(boolean connected) {
    }

    public void handleCommsNetworkConnectivityEvent(boolean connected, String ip) {
    }

    public void notifyCommsNativeCallTerminated() {
        hangUp();
    }

    private void hangUp() {
        if (state != IDLE && state != UNREGISTERED && state != INVALID) {
            move(STOPPING);
            move(IDLE);
        }
    }

    private void move(int next) {
        SipUserAgentStateInfo info = new SipUserAgentStateInfo();
        info.previousSipUserAgentState = state;
        info.currentSipUserAgentState = next;
        info.callType = 1;
        info.displayName = displayName;
        state = next;
        if (listener != null) {
            listener.onStateUpdated(info);
        }
    }
}
