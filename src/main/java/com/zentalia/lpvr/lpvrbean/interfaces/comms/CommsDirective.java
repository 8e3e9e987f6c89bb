package com.zentalia.lpvr.lpvrbean.interfaces.comms;

import com.zentalia.lpvr.lpvrbean.LPAVSDirective;
import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * A SipUserAgent (calls) directive, handed on to the calls library by name and payload.
 */
public class CommsDirective extends AvsItem {

    private LPAVSDirective.Header header;
    private LPAVSDirective.Payload payload;

    public CommsDirective(String token, LPAVSDirective.Header header, LPAVSDirective.Payload payload) {
        super(token);
        this.header = header;
        this.payload = payload;
    }

    public LPAVSDirective.Header getHeader() {
        return header;
    }

    public LPAVSDirective.Payload getPayload() {
        return payload;
    }
}
