package com.zentalia.lpvr.lpvrlistener;

/**
 * The app went to the foreground or the background.
 */
public interface AppStateListener {

    void onForeground();

    void onBackground();
}
