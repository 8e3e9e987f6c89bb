// Stand-in for the native calls library's listener interface (com.zentalia.comms, JNI, not served).
package com.zentalia.comms;

public interface LPAVSCommsListener {
    void onSendEvent(String namespace, String name, String payload);

    void onAcquireCommunicationsChannelFocus(int i);

    void onReleaseCommunicationsChannelFocus(int i);

    void onStateUpdated(SipUserAgentStateInfo stateInfo);

    void onNativeCallDial(String number);

    void onLogWrite(int i, String s);
}
