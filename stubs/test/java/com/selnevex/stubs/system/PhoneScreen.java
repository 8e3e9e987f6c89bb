// Stand-in for the phone's own screens around the app, for the console: the system's runtime-permission dialog
// (shows and answers the app's last permission request), the location switch, the home and back keys, turning the phone, and the user's finger on the app's open dialog;
// `screen` prints what the user would see (the open dialog, a started screen, the activity closing), `logfile` what a
// file browser shows of the app's log file.
package com.selnevex.stubs.system;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.selnevex.MainActivity;
import com.selnevex.console.AppConsole;
import com.zentalia.log.LogManager;
import com.zentalia.log.Logger;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Registers console commands that play the phone's system around MainActivity: they answer its
 * last permission request, switch the GPS provider, click the latest alert dialog's buttons, drive
 * the activity's lifecycle and configuration, and print the log file's tail. Commands that queue
 * work idle the main looper before screen() prints what is visible: an unanswered permission
 * request, a showing dialog, every started activity except permission requests, and a finishing
 * activity.
 */
public class PhoneScreen {
    private static int answered = -1;

    public static void install() {
        AppConsole.command("permissions", "permissions grant|deny  — answer the app's last permission request", a -> {
            ShadowActivity.PermissionsRequest request = shadowOf(MainActivity.getInstance()).getLastRequestedPermission();
            if (request == null || request.requestCode == answered) {
                System.out.println("screen no permission dialog");
                return;
            }
            // The array is left all zero on grant, which is PERMISSION_GRANTED. On deny every
            // entry is PERMISSION_DENIED. The result goes straight to onRequestPermissionsResult
            // instead of coming through a system dialog.
            int[] results = new int[request.requestedPermissions.length];
            if (a[0].equals("grant")) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            } else {
                Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            }
            answered = request.requestCode;
            MainActivity.getInstance().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            shadowOf(Looper.getMainLooper()).idle();
            screen();
        });
        AppConsole.command("location", "location on|off  — the phone's location switch", a ->
                shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                        .setProviderEnabled(LocationManager.GPS_PROVIDER, a[0].equals("on")));
        AppConsole.command("press", "press positive|negative  — press a button of the dialog on screen", a -> {
            ShadowAlertDialog.getLatestAlertDialog().getButton(a[0].equals("positive")
                    ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            screen();
        });
        AppConsole.command("home", "home|open  — the user leaves the app for the home screen, or opens it again", a -> {
            ActivityController<MainActivity> app = AppConsole.mainActivity;
            if (a.length > 0 && a[0].equals("open")) {
                app.restart().resume();
            } else {
                app.pause().stop();
            }
            shadowOf(Looper.getMainLooper()).idle();
        });
        AppConsole.command("back", "back  — the user presses the back key", a -> {
            // Only the key-down reaches the activity here. A device would also deliver the key-up,
            // which the framework's default back handling acts on.
            AppConsole.mainActivity.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            screen();
        });
        AppConsole.command("rotate", "rotate  — the user turns the phone (a configuration change)", a -> {
            Configuration config = new Configuration(AppConsole.mainActivity.get().getResources().getConfiguration());
            config.orientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
            AppConsole.mainActivity.configurationChange(config);
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            System.out.println("screen broadcast " + sent.get(sent.size() - 1).getAction());
        });
        AppConsole.command("logfile", "logfile [N]  — the app's log file on the phone's storage: its path and last N lines (10)", a -> {
            Logger.flush();
            File file = new File(LogManager.getInstance().getLogFilePath());
            System.out.println("logfile " + file);
            try {
                List<String> lines = Files.readAllLines(file.toPath());
                for (String line : lines.subList(Math.max(0, lines.size() - (a.length > 0 ? Integer.parseInt(a[0]) : 10)), lines.size())) {
                    System.out.println("logfile " + line);
                }
            } catch (IOException e) {
                System.out.println("logfile " + e);
            }
        });
        AppConsole.command("screen", "screen  — what the phone shows: the open dialog, a started screen, the app closing",
                a -> screen());
    }

    private static void screen() {
        ShadowActivity.PermissionsRequest request = shadowOf(MainActivity.getInstance()).getLastRequestedPermission();
        if (request != null && request.requestCode != answered) {
            System.out.println("screen permission dialog for " + Arrays.toString(request.requestedPermissions));
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("screen dialog \"" + shadowOf(dialog).getTitle() + "\" buttons: "
                    + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + " | " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        }
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                System.out.println("screen started " + (started.getComponent() != null ? started.getComponent().flattenToShortString()
                        : started.getAction() + (started.getData() != null ? " " + started.getData() : "")));
            }
        }
        if (MainActivity.getInstance().isFinishing()) {
            System.out.println("screen the app's activity finished");
        }
    }
}
