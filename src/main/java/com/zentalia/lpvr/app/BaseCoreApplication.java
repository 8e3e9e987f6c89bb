/*
 * Sets up app-wide logging and foreground/background tracking when the process starts. onCreate
 * stores the instance in a static field and takes the project name from the last segment of the
 * package name. It points file logging at a directory named after that project on external
 * storage. It then counts started activities so that an optional AppStateListener is told when the
 * app first becomes visible and when the last visible activity stops. Subclasses must call
 * super.onCreate, which @CallSuper enforces.
 */
package com.zentalia.lpvr.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.CallSuper;

import com.zentalia.log.LogConfig;
import com.zentalia.log.Logger;
import com.zentalia.lpvr.lpvrlistener.AppStateListener;

import java.io.File;

/**
 * Description:所有继承此类的app共享这些日志配置
 */
public class BaseCoreApplication extends Application {
    private static final String TAG = "BaseCoreApplication";
    /**
     * Number of activities started and not yet stopped; zero means no activity of this app is
     * visible. It is changed only in the lifecycle callbacks below.
     */
    private int count;
    /**
     * Optional; while it is null, transitions are still logged but nobody is notified.
     */
    private AppStateListener mAppStateListener;
    /**
     * Null until onCreate has run; it is set to the running instance there.
     */
    public static BaseCoreApplication mInstance;
    /**
     * Placeholder values that onCreate overwrites with the real package name and its last segment.
     */
    public String mPackageName = "com.zentalia.lpvr";
    public String mProject = "lpvr";

    public void setAppStateListener(AppStateListener appStateListener) {
        this.mAppStateListener = appStateListener;
    }

    @CallSuper
    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        mPackageName = getPackageName();

        // split takes a regex, hence the escaped dot. For example, "com.zentalia.lpvr" splits into
        // three parts and mProject becomes "lpvr". A name with no dots gives one part, which is
        // the whole name.
        String[] pkgs = mPackageName.split("\\.");
        if (pkgs != null && pkgs.length != 0) {
            mProject = pkgs[pkgs.length - 1];
        }

        String externalStorageDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
        // With project "lpvr", logs go to the directory "<external storage>/lpvrLog".
        String logPath = externalStorageDirectory + mProject + "Log";
        LogConfig logConfig = LogConfig.getInstance();
        logConfig.setDebugEnabled(true);
        logConfig.setFileEnabled(true);
        logConfig.setLogDir(logPath);
        // The shared LogConfig is fully set before it is handed to Logger.init.
        Logger.init(getApplicationContext(), logConfig);

        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Post-increment compares the old value, so only the start that takes the count
                // from 0 to 1 reports foreground. When switching screens, Android starts the new
                // activity before stopping the old one, so the count does not touch zero.
                if (count++ == 0) {
                    Logger.log(TAG,"App Foreground");
                    if (mAppStateListener != null) {
                        mAppStateListener.onForeground();
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Pre-decrement compares the new value, so only the stop that takes the count from
                // 1 to 0 reports background.
                if (--count == 0) {
                    Logger.log(TAG,"App Background");
                    if (mAppStateListener != null) {
                        mAppStateListener.onBackground();
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

}
