package com.zentalia.lpvr.lpvrbean.interfaces;

/**
 * The error body the voice cloud answers with: {"payload": {"code": ..., "description": ...}}.
 */
public class AvsExceptionMessage {

    private Payload payload;

    public Payload getPayload() {
        return payload;
    }

    public static class Payload {
        private String code;
        private String description;

        public String getCode() {
            return code;
        }

        public String getDescription() {
            return description;
        }
    }
}
