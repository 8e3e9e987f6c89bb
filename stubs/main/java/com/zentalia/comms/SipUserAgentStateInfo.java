// Stand-in for the native calls library's SIP state record (com.zentalia.comms, JNI, not served).
package com.zentalia.comms;

public class SipUserAgentStateInfo {
    public int currentSipUserAgentState;
    public int previousSipUserAgentState;
    public int callType;
    public String displayName;
}
