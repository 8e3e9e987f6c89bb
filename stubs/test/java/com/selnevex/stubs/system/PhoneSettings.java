// Stand-in for the phone's own settings that Robolectric leaves empty: a phone always has an ANDROID_ID (the app reads
// it as the device serial when its Application starts), so it is set before each Application is created.
package com.selnevex.stubs.system;

import android.provider.Settings;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public class PhoneSettings implements TestEnvironmentLifecyclePlugin {
    public static final String ANDROID_ID = "5f2b9c1e7a3d4086";

    @Override
    public void onSetupApplicationState() {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, ANDROID_ID);
    }
}
