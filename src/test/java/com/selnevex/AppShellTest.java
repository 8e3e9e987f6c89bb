/*
 * Starts the app shell under Robolectric for each test and drives it the way the JS side does,
 * through JsBridge invocations. Each test then checks the effects on LPAVSManager, on the
 * activity, on broadcasts, on the log file or on the arguments of the callbacks. Setup starts
 * LocalServer, builds MainActivity and fetches the manager; teardown waits until MailJobServer
 * holds one form per start so far. The helpers idle the main looper, poll a condition for up to
 * ten seconds, and read files as UTF-8.
 */
package com.selnevex;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.selnevex.stubs.rn.JsBridge;
import com.selnevex.stubs.rn.RecordingCallback;
import com.selnevex.stubs.server.LocalServer;
import com.selnevex.stubs.server.MailJobServer;
import com.zentalia.log.LogManager;
import com.zentalia.log.Logger;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.ble.BleManager;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.spp.SppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app shell's jobs, run as the start joins them: MainApplication, MainActivity and the native
 * modules that AppReactPackage gives the React Native stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    private Application app;
    private MainActivity activity;
    /**
     * The instance that LPAVSManager.getInstance gives for the application; tests read its state
     * after invoking the bridge.
     */
    private LPAVSManager manager;

    /** App starts in this JVM: each sends the "App Opened" feedback, whose success deletes the log then in use. */
    private static int starts;

    /**
     * LocalServer.get runs before the activity is built, so it is in place when the app's start
     * work runs.
     */
    @Before
    public void start() {
        LocalServer.get();
        // Counted in a static field, so the total grows across tests in this JVM, as does
        // MailJobServer's form list, which nothing here clears.
        starts++;
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        manager = LPAVSManager.getInstance(app);
    }

    /**
     * Waits with await, so the test fails if the forms do not arrive within ten seconds.
     */
    @After
    public void end() {
        // This start's feedback ends before the next test starts, so it deletes no later start's log.
        await(() -> MailJobServer.forms().size() >= starts);
    }

    @Test
    public void startLoadsTheDeviceListAndWritesTheLog() throws Exception {
        assertEquals("ZV100", manager.getLPDeviceConfiguration().get(0).getProjectid());
        assertEquals("zv100-app", manager.getClientid());
        // Nine native modules are registered with JsBridge; adding or removing one in
        // AppReactPackage changes this count.
        assertEquals(9, JsBridge.modules().size());
        // Lines may still be buffered, so the log is flushed before the file is read.
        Logger.flush();
        File log = new File(LogManager.getInstance().getLogFilePath());
        assertTrue(log.getPath().startsWith(new File(Environment.getExternalStorageDirectory(), "selnevexLog").getPath()));
        assertTrue(read(log).contains("App Foreground"));
    }

    /**
     * setProtocolType maps "spp" to type 3 with an SppManager and "ble" to type 0 with a
     * BleManager. The permission request made along the way is then answered with every permission
     * denied, which must finish the activity.
     */
    @Test
    public void protocolTypeBuildsItsBluetoothManagerAndDeniedPermissionsFinish() {
        JsBridge.invoke("LPAVSManagerRN", "setProtocolType", "spp");
        // The switch completes only after the main looper runs the work that was posted to it.
        idle();
        assertEquals(3, manager.getProtocolType());
        LPAVSBTManager spp = manager.getBtManager();
        assertTrue(spp instanceof SppManager);
        // LPAVSBTManagerRN hears the manager: Bluetooth switched off reaches JS as state 5.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertTrue(JsBridge.payloads("LPVSBTManagerStateChangeNotify").contains(5));

        JsBridge.invoke("LPAVSManagerRN", "setProtocolType", "ble");
        idle();
        assertEquals(0, manager.getProtocolType());
        assertTrue(manager.getBtManager() instanceof BleManager);
        assertNotSame(spp, manager.getBtManager());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        // Every entry is set to PERMISSION_DENIED, whatever the length of the request.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * With all permissions granted and GPS off, choosing the protocol shows a dialog whose
     * positive button opens the location settings for a result. Coming back with location still
     * off shows the dialog again, and its negative button finishes the activity.
     */
    @Test
    public void grantedWithLocationOffShowsTheGpsDialog() {
        // All five permissions are granted up front, so the permission step does not stop the flow
        // before the location check.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Location off, as the Bluetooth manager sees it.
        Context context = manager.getBtManager().getContext();
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        JsBridge.invoke("LPAVSManagerRN", "setProtocolType", "ble");
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Started for a result, so the activity hears when the settings screen returns, which the
        // onActivityResult call below plays out.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // Back from the settings with location still off: the dialog again; cancel finishes.
        activity.onActivityResult(1, 0, null);
        idle();
        // getLatestDialog now gives the dialog shown after the result, not the first one.
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void getVersionAnswersTheVersionName() {
        // The bridge answers through a RecordingCallback, and args()[0] is the first value passed
        // to it, here the version name.
        RecordingCallback callback = (RecordingCallback) JsBridge.invoke("LPAVSManagerRN", "getVersion");
        assertEquals("1.0.0", callback.args()[0]);
    }

    /**
     * With no companion package installed, hasInstalledAlexa answers false and skipAlexaApp opens
     * its store page. Once a launcher activity for that package is registered, the answer is true
     * and the same call starts that activity.
     */
    @Test
    public void companionAppOpensOrItsStorePage() {
        RecordingCallback installed = (RecordingCallback) JsBridge.invoke("LPAVSManagerRN", "hasInstalledAlexa");
        assertEquals(false, installed.args()[0]);
        JsBridge.invoke("LPAVSManagerRN", "skipAlexaApp");
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.amazon.dee.app", store.getDataString());

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.amazon.dee.app");
        ComponentName alexa = new ComponentName("com.amazon.dee.app", "com.amazon.dee.app.Launcher");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(alexa);
        // A MAIN/LAUNCHER filter is registered along with the activity, so the package has a
        // launchable entry.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(alexa,
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        installed = (RecordingCallback) JsBridge.invoke("LPAVSManagerRN", "hasInstalledAlexa");
        assertEquals(true, installed.args()[0]);
        JsBridge.invoke("LPAVSManagerRN", "skipAlexaApp");
        assertEquals(alexa, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void logWritesTheJsLineIntoTheAppLog() throws Exception {
        // The bridge's log call writes the JS text into the app log with the prefix "JS: ".
        JsBridge.invoke("LPAVSManagerRN", "log", "pressed the mic button");
        Logger.flush();
        assertTrue(read(new File(LogManager.getInstance().getLogFilePath())).contains("JS: pressed the mic button"));
    }

    @Test
    public void switchDebugSetsTheFlag() {
        JsBridge.invoke("LPAVSManagerRN", "switchDebug");
        assertTrue(manager.isSwitchDebug());
    }

    @Test
    public void speechStateIsIdle() {
        // A fresh start reports speech state 0.
        RecordingCallback callback = (RecordingCallback) JsBridge.invoke("LPAVSManagerRN", "getSpeechState");
        assertEquals(0, callback.args()[0]);
    }

    @Test
    public void backKeySendsTheUserHome() {
        // Back is consumed, since onKeyDown returns true, and the home screen is started instead
        // of the activity finishing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void configurationChangeIsBroadcast() {
        // A copy of the current configuration, so only the orientation differs.
        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        configuration.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(configuration);
        // The last broadcast sent is the one checked, under the action onConfigurationChanged with
        // the extra newConfig.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("onConfigurationChanged", broadcast.getAction());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, ((Configuration) broadcast.getParcelableExtra("newConfig")).orientation);
    }

    @Test
    public void autoTestModuleAnswers() {
        // The phone UUID must equal getPhoneID; the MQTT address that is set is read back, and the
        // run-server, OTA and music certificate calls answer 0, false and false here.
        RecordingCallback uuid = (RecordingCallback) JsBridge.invoke("LPAutoTestManagerRN", "getPhoneUUID");
        assertEquals(LPAutoTestManagerRN.getPhoneID(), uuid.args()[0]);
        JsBridge.invoke("LPAutoTestManagerRN", "setMqttServerAddress", "tcp://127.0.0.1:1883");
        RecordingCallback address = (RecordingCallback) JsBridge.invoke("LPAutoTestManagerRN", "getMqttServerAddress");
        assertEquals("tcp://127.0.0.1:1883", address.args()[0]);
        assertEquals(0, ((RecordingCallback) JsBridge.invoke("LPAutoTestManagerRN", "getRunServer")).args()[0]);
        assertEquals(false, ((RecordingCallback) JsBridge.invoke("LPAutoTestManagerRN", "startOTATest")).args()[0]);
        assertEquals(false, ((RecordingCallback) JsBridge.invoke("LPAutoTestManagerRN", "startAVSMusicCertificateTest")).args()[0]);
    }

    /** The event queue's rule: signed out, nothing is sent and the caller hears failure. */
    @Test
    public void eventsWhileSignedOutAnswerFailure() {
        RecordingCallback callback = (RecordingCallback) JsBridge.invoke("LPAVSManagerRN", "changeLocal", 2);
        // The callback may be invoked later, so await polls until it has been.
        await(callback::invoked);
        // Arrays.asList keeps the null first argument, so the expected answer is (null, -1).
        assertEquals(Arrays.asList(null, -1), Arrays.asList(callback.args()));
    }

    @Test
    public void audioGrantedButTheRestDeniedFinishes() {
        JsBridge.invoke("LPAVSManagerRN", "setProtocolType", "ble");
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // indexOf finds RECORD_AUDIO's slot in whatever order the request lists its permissions,
        // so only that one is granted and the rest stay denied.
        results[Arrays.asList(request.requestedPermissions).indexOf(Manifest.permission.RECORD_AUDIO)] = PackageManager.PERMISSION_GRANTED;
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
        assertTrue(activity.isFinishing());
    }

    /** A reload builds the modules in a new React context; the old context's host is destroyed. */
    @Test
    public void playerModuleOfADestroyedContextHearsNoMoreStates() {
        Intent state = new Intent("com.zentalia.LPVSPlayerStateChangeNotify").putExtra("com.zentalia.lpvr.avslib.PLAYER_STATE", 1);
        // The live module is counted first, to have a number to compare against.
        int live = heard("LPVSPlayerStateChangeNotify", state);
        ReactApplicationContext old = oldContext();
        // Built only for its effect; the instance is not kept.
        new LPAVSPlayerRN(old);
        old.onHostDestroy();
        // After the old host is destroyed, the count must still equal the live count, so the old
        // module adds no events.
        assertEquals(live, heard("LPVSPlayerStateChangeNotify", state));
    }

    @Test
    public void accountModuleOfADestroyedContextHearsNoMoreStates() {
        Intent state = new Intent("com.zentalia.LPVSAccountStateChangeNotify").putExtra("com.zentalia.lpvr.avslib.ACCOUNT_STATE", 2);
        int live = heard("LPVSAccountStateChangeNotify", state);
        ReactApplicationContext old = oldContext();
        new LPAlexaAccountRN(old);
        old.onHostDestroy();
        assertEquals(live, heard("LPVSAccountStateChangeNotify", state));
    }

    private static ReactApplicationContext oldContext() {
        // A separate React context, initialized so that modules can be built on it, like the
        // context a reload leaves behind.
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        context.initializeWithInstance();
        return context;
    }

    /** How many times the broadcast's event reaches JS; at least once. */
    private int heard(String event, Intent broadcast) {
        // Cleared first, so only this broadcast's events are counted.
        JsBridge.clearEvents();
        // sendBroadcastSync delivers before it returns, so the payloads can be counted at once.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(broadcast);
        int times = JsBridge.payloads(event).size();
        assertTrue(times > 0);
        return times;
    }

    private static void idle() {
        // Runs every task queued on the main looper, so the app's posted work is done before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) {
        // Ten-second limit; the condition is checked about every 20 ms, and the looper is idled
        // each time so that main-thread work can make it true.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Asserting once more after the loop fails the test on a timeout instead of returning
        // quietly.
        assertTrue(condition.getAsBoolean());
    }

    private static String read(File file) throws Exception {
        // The file is decoded as UTF-8 text.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
