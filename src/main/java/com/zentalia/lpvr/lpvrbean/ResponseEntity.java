/*
 * Both code and message are strings, and with no setters only reflective parsing fills them.
 */
package com.zentalia.lpvr.lpvrbean;

/**
 * The IoT cloud's answer envelope.
 */
public class ResponseEntity {

    private String code;
    private String message;

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
