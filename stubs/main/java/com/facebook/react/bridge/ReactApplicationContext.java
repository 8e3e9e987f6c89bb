// Stand-in for React Native's com.facebook.react.bridge.ReactApplicationContext (with the parts of ReactContext the
// code uses): the context the native modules live in. Its catalyst instance (the JS runtime) counts as active once
// ReactActivity has built the modules; JS modules (the event emitter) are served by com.selnevex.stubs.rn.JsBridge.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.selnevex.stubs.rn.JsBridge;

import java.util.concurrent.CopyOnWriteArraySet;

public class ReactApplicationContext extends ContextWrapper {
    private final CopyOnWriteArraySet<LifecycleEventListener> mLifecycleEventListeners = new CopyOnWriteArraySet<>();
    private Activity mCurrentActivity;
    private boolean mCatalystActive;

    public ReactApplicationContext(Context context) {
        super(context);
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        mLifecycleEventListeners.add(listener);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public boolean hasActiveCatalystInstance() {
        return mCatalystActive;
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return JsBridge.jsModule(jsInterface);
    }

    /** Called by ReactActivity once the modules are built: from now on events reach JS. */
    public void initializeWithInstance() {
        mCatalystActive = true;
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostDestroy();
        }
        mCurrentActivity = null;
    }
}
