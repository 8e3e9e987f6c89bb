package com.zentalia.lpvr.lpvrbean.interfaces.context;

import com.google.gson.JsonObject;

/**
 * The initiator of a Recognize event. ExpectSpeech hands one over and the next Recognize echoes
 * it unchanged, so its payload is kept as it came.
 */
public class Initiator {

    private String type;
    private JsonObject payload;
}
