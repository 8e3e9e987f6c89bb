/*
 * Hands navigation targets from JavaScript to the LPAWSIOTManager singleton or to external map
 * apps. setDestination forwards parsed coordinates to the manager. navigation dispatches by type:
 * a place name goes to a Google Maps driving-directions URL, and coordinates go to a Waze deep
 * link, with Waze's Play Store page opened instead when Waze has no launch intent. checkMap
 * answers 0 or 1 using the same Waze lookup. Activities are started from the application context,
 * so every intent carries FLAG_ACTIVITY_NEW_TASK.
 */
package com.selnevex;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.zentalia.log.Logger;
import com.zentalia.lpvr.iotlib.LPAWSIOTManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Iot导航相关方法
 */
public class LPIoTActionsManagerRN extends ReactContextBaseJavaModule {
    private static final String TAG = "LPIoTActionsManagerRN";
    private LPAWSIOTManager mLPAWSIOTManager;
    private ReactApplicationContext mReactContext;
    public LPIoTActionsManagerRN(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        mLPAWSIOTManager = LPAWSIOTManager.getInstance(mReactContext);
    }



    /**
     * 设置目的地
     * @param latitude 纬度
     * @param longitude 经度
     */
    @ReactMethod
    public void setDestination(String latitude, String longitude){
        // Double.parseDouble throws NumberFormatException on a non-numeric string and
        // NullPointerException on null, and neither is caught here.
        if(mLPAWSIOTManager != null)
            mLPAWSIOTManager.setDestination(Double.parseDouble(latitude),Double.parseDouble(longitude));
    }

    /**
     *
     * @param type 1 按地点导航，2 按经纬度导航
     * @param place used when type == 1
     * @param latitude used when type == 2
     * @param longitude used when type == 2
     */
    @ReactMethod
    public void navigation(int type, String place, Double latitude, Double longitude){
        // Types other than 1 and 2 do nothing. For type 2 the Double arguments are unboxed, so a
        // null coordinate throws NullPointerException.
        switch (type){
            case 1://地点
                navigationPlace(place);
                break;
            case 2://经纬度
                navigateToLatitude(latitude,longitude);
                break;
        }
    }

    /**
     * check if install Map
     * @param type
     * @param callback
     */
    @ReactMethod
    public void checkMap(int type,Callback callback){
        // Type 1 reports 0 without any check, because place navigation goes through a web URL.
        // Type 2 reports 0 if Waze is installed and 1 if it is not.
        if(type == 1){// 地点先默认google navigation
            callback.invoke(0);
            return;
        }
        PackageManager pm = mReactContext.getApplicationContext().getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage("com.waze");
        if (intent != null) {
            // 当前应用程序已安装
            callback.invoke(0);
        } else {
            // 当前应用程序未安装
            callback.invoke(1);
        }
    }


    /**
     *  根据地址导航
     * @param place 地址
     */

    private void navigationPlace(String place) {
        try {
            // URLEncoder form-encodes the place, so "Main St & 5th" becomes "Main+St+%26+5th".
            // Every Java platform supports UTF-8, so the catch below is only there to satisfy the
            // checked exception.
            String url = "https://www.google.com/maps/dir/?api=1&destination="+ URLEncoder.encode(place, "utf-8") +"&travelmode=driving";
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mReactContext.getApplicationContext().startActivity(intent);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Logger.error(TAG,"navigationPlace  fail.");
        }
    }

    private void navigateToLatitude(double latitude, double longitude) {
        PackageManager pm = mReactContext.getApplicationContext().getPackageManager();
        // The launch intent only tests whether Waze is installed; it is then replaced by a view
        // intent on the deep link.
        Intent intent = pm.getLaunchIntentForPackage("com.waze");
        if (intent != null) {
            // Locale.US keeps a dot as the decimal separator, and %f prints six decimals, so 37.5
            // and -122.25 give ll=37.500000,-122.250000.
            String url = String.format(Locale.US, "https://waze.com/ul?ll=%f,%f&navigate=yes", latitude, longitude);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mReactContext.getApplicationContext().startActivity(intent);
        } else {
            //google play 搜索waze
            Intent launchIntent = new Intent();
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.setAction(Intent.ACTION_VIEW);
            launchIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.waze"));
            mReactContext.getApplicationContext().startActivity(launchIntent);
        }
    }

    @Override
    public String getName() {
        return "LPIoTActionsManagerRN";
    }
}
