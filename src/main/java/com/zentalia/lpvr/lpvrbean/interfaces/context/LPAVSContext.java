package com.zentalia.lpvr.lpvrbean.interfaces.context;

/**
 * One entry of an event's context: {"header": {namespace, name, payloadVersion}, "payload": {...}}.
 * Each subclass creates its payload.
 */
public abstract class LPAVSContext<P> {

    private Header header = new Header();
    protected P payload;

    public Header getHeader() {
        return header;
    }

    public P getPayload() {
        return payload;
    }

    public static class Header {
        private String namespace;
        private String name;
        private String payloadVersion;

        public void setNamespace(String namespace) {
            this.namespace = namespace;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPayloadVersion(String payloadVersion) {
            this.payloadVersion = payloadVersion;
        }
    }
}
