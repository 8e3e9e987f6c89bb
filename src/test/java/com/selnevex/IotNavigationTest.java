/*
 * Checks that the IoT actions module, called through JsBridge, opens navigation as VIEW intents. A
 * place gives a Google Maps directions URL. A position gives a Waze link, or Waze's Play Store
 * page until a launchable Waze activity is registered. Each navigation call follows a checkMap
 * call with the same value, and that call's callback answer is checked.
 */
package com.selnevex;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.selnevex.stubs.rn.JsBridge;
import com.selnevex.stubs.rn.RecordingCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Navigation from JS by place (maps) or by position (Waze, or its store page when it is missing). */
@RunWith(RobolectricTestRunner.class)
public class IotNavigationTest {

    /**
     * Pops the next recorded started activity, so each call sees only the intent from the latest
     * navigation.
     */
    private static String opened(Application app) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void navigation() throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).setup();
        // Drops whatever MainActivity's setup started.
        shadowOf(app).clearNextStartedActivities();
        Locale locale = Locale.getDefault();
        // German writes decimals with a comma, so the dots in the expected Waze link show that the
        // coordinates are formatted without the default locale.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertArrayEquals(new Object[]{0}, ((RecordingCallback) JsBridge.invoke("LPIoTActionsManagerRN", "checkMap", 1)).args());
            JsBridge.invoke("LPIoTActionsManagerRN", "navigation", 1, "Main St & 5th", null, null);
            // Form encoding turns the spaces into + and the & into %26.
            assertEquals("https://www.google.com/maps/dir/?api=1&destination=Main+St+%26+5th&travelmode=driving", opened(app));

            // With no Waze installed, checkMap(2) answers 1 and navigation opens the store page.
            assertArrayEquals(new Object[]{1}, ((RecordingCallback) JsBridge.invoke("LPIoTActionsManagerRN", "checkMap", 2)).args());
            JsBridge.invoke("LPIoTActionsManagerRN", "navigation", 2, null, 52.52, 13.405);
            assertEquals("https://play.google.com/store/apps/details?id=com.waze", opened(app));

            ShadowPackageManager packages = shadowOf(app.getPackageManager());
            ComponentName waze = new ComponentName("com.waze", "com.waze.FreeMapAppActivity");
            packages.addActivityIfNotPresent(waze);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            // A MAIN/LAUNCHER filter makes com.waze look installed, so checkMap(2) then answers 0.
            packages.addIntentFilterForActivity(waze, launcher);
            assertArrayEquals(new Object[]{0}, ((RecordingCallback) JsBridge.invoke("LPIoTActionsManagerRN", "checkMap", 2)).args());
            JsBridge.invoke("LPIoTActionsManagerRN", "navigation", 2, null, 52.52, 13.405);
            // Each coordinate gets six decimals: 52.52 becomes 52.520000.
            assertEquals("https://waze.com/ul?ll=52.520000,13.405000&navigate=yes", opened(app));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
