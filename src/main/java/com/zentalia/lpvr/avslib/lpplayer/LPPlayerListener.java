/*
 * Receives playback events: prepared, error codes, completion, and buffering start and end.
 */
package com.zentalia.lpvr.avslib.lpplayer;

public interface LPPlayerListener {
    void onPrepared();
    void onError(int what, int extra);
    void onCompletion();
    void onBufferingStart();
    void onBufferingEnd();
}
