// Stand-in for React Native's com.facebook.react.ReactActivity: the activity that hosts the JS app. As React Native
// does, onCreate asks the app's ReactNativeHost for its packages and builds every package's native modules in a new
// ReactApplicationContext (registered in com.selnevex.stubs.rn.JsBridge, which plays the JS side); the activity's
// resume/pause/destroy reach the modules' LifecycleEventListeners.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.selnevex.stubs.rn.JsBridge;

import java.util.ArrayList;
import java.util.List;

public abstract class ReactActivity extends Activity {
    private ReactApplicationContext mReactContext;

    protected String getMainComponentName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReactNativeHost host = ((ReactApplication) getApplication()).getReactNativeHost();
        mReactContext = new ReactApplicationContext(getApplication());
        mReactContext.onHostResume(this);
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage reactPackage : host.getPackages()) {
            modules.addAll(reactPackage.createNativeModules(mReactContext));
            reactPackage.createViewManagers(mReactContext);
        }
        JsBridge.register(mReactContext, modules);
        mReactContext.initializeWithInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mReactContext.onHostResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mReactContext.onHostPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mReactContext.onHostDestroy();
    }
}
