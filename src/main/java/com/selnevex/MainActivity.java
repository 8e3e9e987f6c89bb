/*
 * Hosts the React Native screen and runs the startup permission and GPS checks. onCreate stores
 * the static instance and the LPAVSManager singleton, which startPermissionFlow needs, so that
 * method must run after onCreate. startPermissionFlow asks for five runtime permissions through
 * requestPermissionsThen. That method files a PermissionCallback under a new request code in
 * pendingCallbacks and completes it either at once or from onRequestPermissionsResult, in both
 * cases on the UI thread. After a full grant, unless the protocol type is 4, a GPS dialog may loop
 * through location settings and onActivityResult until GPS is on; denial or cancel finishes the
 * activity, and onDestroy ends the process.
 */
package com.selnevex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.KeyEvent;

import com.facebook.react.ReactActivity;
import com.zentalia.log.Logger;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;

import org.devio.rn.splashscreen.SplashScreen;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ReactActivity {
    private LPAVSManager avsManager;

    private boolean locationDialogShown;

    /**
     * Set in onCreate and never cleared, so getInstance returns null before the first onCreate and
     * the most recently created activity afterwards.
     */
    private static MainActivity instance;

    // Permissions.
    private List<String> permissions = new ArrayList<>();
    /**
     * Starts at 0x10 (16) and grows by one for each requestPermissionsThen call that passes the
     * SDK and empty-list checks, giving each request a distinct key in pendingCallbacks.
     */
    private int nextRequestCode = 0x10;
    private LPAVSBTManager btManager;

    private SparseArray<PermissionCallback> pendingCallbacks = new SparseArray();

    /**
     * Permission callback wrapper.
     */
    public abstract static class PermissionCallback implements Runnable {
        /**
         * Set by the activity before the callback is posted with runOnUiThread; run then hands it
         * to onResult on the UI thread.
         */
        private boolean granted;
        @Override
        public void run() {
            onResult(granted);
        }
        public abstract void onResult(boolean granted);
    }




    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Sent with sendBroadcast, so it goes system-wide rather than through
        // LocalBroadcastManager. The Configuration travels as a Parcelable extra.
        Intent intent = new Intent("onConfigurationChanged");
        intent.putExtra("newConfig", newConfig);
        this.sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SplashScreen.show(this);
        super.onCreate(savedInstanceState);
        avsManager = LPAVSManager.getInstance(this);
        instance = this;
    }

    public static MainActivity getInstance() {
        return instance;
    }


    public void startPermissionFlow() {
        // Needs avsManager from onCreate, and stores btManager, which showGpsDialog and
        // onActivityResult use later.
        btManager = avsManager.getBtManager();
        if(avsManager.getProtocolType() != 0)
            avsManager.getProtocolType();
        permissions.add(Manifest.permission.RECORD_AUDIO);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        requestPermissionsThen(permissions, new PermissionCallback() {
            @Override
            public void onResult(boolean granted) {
                // Any denied permission closes the activity. On a full grant, protocol type 4
                // calls initTrulyHandsfree and skips the GPS check.
                if(!granted)
                    finish();
                else {
                    if(avsManager.getProtocolType() == 4)
                        avsManager.initTrulyHandsfree();
                    else
                        checkLocationPermission();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases the logger before teardown; System.exit(0) then ends the whole process,
        // including anything else running in it.
        Logger.release();
        super.onDestroy();
        System.exit(0);
    }

    /**
     * 消除主界面按返回键的问题
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the home screen instead of finishing this activity, so onDestroy and its
        // System.exit are not reached this way. Other keys keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Acts only on API 23+ and only when fine location is already granted. locationDialogShown
     * stops a second dialog until onActivityResult clears it.
     */
    private synchronized void checkLocationPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            if(locationDialogShown)
                return;
            locationDialogShown = true;
            showGpsDialog();
        }
    }

    private void showGpsDialog(){
        // When GPS is on, this returns at once and locationDialogShown stays true, so later
        // checkLocationPermission calls return early.
        if(btManager.checkGPSIsOpen()){
            return ;
        }
        // The dialog cannot be cancelled, so the user must choose. Cancel finishes the activity,
        // and settings opens location settings with request code 1 for onActivityResult.
        new AlertDialog.Builder(this)
                .setTitle(R.string.notifyTitle)
                .setMessage(R.string.gpsNotifyMsg)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                    }
                })
                .setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent,1);
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 1: {// 定位
                // Clearing the flag lets checkLocationPermission show the dialog again, so it
                // reappears after each return from settings until GPS is on or the user cancels.
                locationDialogShown = false;
                if(!btManager.checkGPSIsOpen()) {
                    checkLocationPermission();
                }
                break;
            }
        }
    }


    /***********************************Permission***********************************************/
    /**
     * To handle the callbacks of the permission requests.
     *
     * @param requestCode  The request code of the original permission request.
     * @param permissions  The permissions originally requested.
     * @param grantResults The grant results.
     */
    @Override
    @SuppressLint("Override")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes that requestPermissionsThen did not store are ignored.
        PermissionCallback callback = pendingCallbacks.get(requestCode);
        if (callback == null) {
            return;
        }

        // Granted only when every permission of the request was granted.
        boolean granted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            granted = granted && grantResult == PackageManager.PERMISSION_GRANTED;
        }
        // callback.granted was reset to false in requestPermissionsThen, so only a full grant sets
        // it. For example, results [GRANTED, DENIED] or an empty array leave it false.
        if (granted) {
            callback.granted = true;
        }
        // Runs the callback even on denial, so onResult sees false.
        runOnUiThread(callback);
    }

    /**
     * Check if there're any permission need to be acquired. If so, apply to acquire those permissions.
     *
     * @param permissions The permissions to be applied.
     * @param callback    To be called when permissions have been granted. The permissions may still be not granted.
     *                    `callback.granted` indicates whether the permissions have been granted.
     */
    public void requestPermissionsThen(List<String> permissions, PermissionCallback callback) {
        if (callback == null) {
            return;
        }
        callback.granted = false;

        // Below API 23, permissions are granted at install time, so the callback runs at once with
        // granted set to true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.granted = true;
            runOnUiThread(callback);
            return;
        }

        if (permissions == null || permissions.size() == 0) {
            callback.granted = true;
            runOnUiThread(callback);
            return;
        }
        // The code is allocated before the grant check, so nextRequestCode advances even when no
        // system dialog follows.
        int requestCode = nextRequestCode++;
        pendingCallbacks.put(requestCode, callback);

        boolean granted = true;
        for (String permission : permissions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                granted = granted && checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }
        }
        // When every permission is already granted, no system dialog is shown and the callback is
        // posted directly.
        if (granted) {
            callback.granted = true;
            runOnUiThread(callback);
            return;
        }

        boolean neverAsk = true;
        for (String permission : permissions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                neverAsk = neverAsk && !shouldShowRequestPermissionRationale(permission);
            }
        }
        String[] permissionsArray = new String[permissions.size()];
        if (!permissions.isEmpty()) {
            for (int i = 0; i < permissions.size(); i++) {
                String permission = permissions.get(i);
                permissionsArray[i] = permission;
            }
        }
        if (neverAsk) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The system answers asynchronously through onRequestPermissionsResult with this
                // requestCode.
                requestPermissions(permissionsArray, requestCode);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissionsArray, requestCode);
            }
        }
    }

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "MyReactNativeApp";
    }

}
