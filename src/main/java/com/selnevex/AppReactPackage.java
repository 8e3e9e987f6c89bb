/*
 * Registers this app's native bridge modules with React Native. createNativeModules builds a new
 * list on each call, holding nine modules that all share the same application context.
 * createViewManagers contributes no native views, so all custom UI stays in JavaScript.
 */
package com.selnevex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.selnevex.ble.LPAVSBLEManagerRN;
import com.selnevex.feedback.FeedBackRNManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactApplicationContext) {
        // Order here does not affect lookup, because JavaScript finds each module by the name its
        // getName returns.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new LPAVSBTManagerRN(reactApplicationContext));
        modules.add(new LPAVSManagerRN(reactApplicationContext));
        modules.add(new LPAlexaAccountRN(reactApplicationContext));
        modules.add(new LPAVSPlayerRN(reactApplicationContext));
        modules.add(new FeedBackRNManager(reactApplicationContext));
        modules.add(new LPAVSOTAManagerRN(reactApplicationContext));
        modules.add(new LPAVSBLEManagerRN(reactApplicationContext));
        modules.add(new LPIoTActionsManagerRN(reactApplicationContext));
        modules.add(new LPAutoTestManagerRN(reactApplicationContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
        return Collections.emptyList();
    }
}
