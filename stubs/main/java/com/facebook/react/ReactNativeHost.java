// Stand-in for React Native's com.facebook.react.ReactNativeHost: the app's React Native set-up (its packages,
// JS entry, developer support). ReactActivity reads the packages from it to build the native modules.
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application mApplication;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    protected final Application getApplication() {
        return mApplication;
    }

    public abstract boolean getUseDeveloperSupport();

    protected abstract List<ReactPackage> getPackages();

    protected String getJSMainModuleName() {
        return "index.android";
    }
}
