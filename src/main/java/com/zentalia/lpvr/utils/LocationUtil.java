/*
 * Tracks the device position in a shared LPLocation, offers one-off location lookups, and opens
 * driving directions. startGPS seeds the shared object from the last known GPS fix, falling back
 * to the network fix. It then registers two listeners that keep it updated through updateLocation,
 * at most every five minutes. Until permission and a LocationManager are available, startGPS
 * re-posts itself each second on the main thread; stopGPS cancels that retry, unregisters both
 * listeners and zeroes the values. getCurrentLocation is independent of that state: it picks a
 * provider, delivers the first fix to a callback and unregisters.
 */
package com.zentalia.lpvr.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.GpsSatellite;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.zentalia.log.Logger;
import com.zentalia.lpvr.avslib.connection.ClientUtil;
import com.zentalia.lpvr.lpvrbean.IPEntity;
import com.zentalia.lpvr.lpvrbean.LPLocation;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 获取经纬度,高度
 */
@NotProguard
public class LocationUtil {
    private static final String TAG = "LocationUtil";
    /**
     * Bound to the main looper, so startGPS retries and getCurrentLocation work run on the UI
     * thread whatever thread the caller uses; stopGPS relies on retries being posted with this
     * instance as token.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private List<GpsSatellite> numSatelliteList = new ArrayList<>();
    private @SuppressLint("StaticFieldLeak")
    LocationManager mLocationManager;
    /**
     * Single mutable instance written by the listeners, networkGetLocation and stopGPS;
     * getLpLocation hands out this same object, so callers see later updates and the zeroing done
     * by stopGPS.
     */
    private LPLocation mLpLocation = new LPLocation();
    /**
     * Registered by startGPS for NETWORK_PROVIDER; like gpsListener it writes each fix into
     * mLpLocation, so whichever provider reported last wins.
     */
    private LocationListener networkListener = new LocationListener() {

        /**
         * 当坐标改变时触发此函数，如果Provider传进相同的坐标，它就不会被触发
         *
         * @param location
         */
        @Override
        public void onLocationChanged(Location location) {
            updateLocation(location);
            Log.i(TAG, "NETWORK LocationListener  onLocationChanged");
        }

        /**
         * provider的在可用、暂时不可用和无服务三个状态直接切换时触发此函数
         *
         * @param provider
         * @param status
         * @param extras
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.i(TAG, "NETWORK LocationListener  onStatusChanged");
        }

        /**
         * provider被enable时触发此函数，比如GPS被打开
         */
        @Override
        public void onProviderEnabled(String provider) {
            Log.i(TAG, "NETWORK LocationListener  onProviderEnabled");
            // mContext is only set by startGPS, so before that the cached fix is not read; with
            // permission the provider's last known location is applied at once instead of waiting
            // up to five minutes for the next update.
            if (null != mContext && checkPermission(mContext))
                updateLocation(mLocationManager.
                        getLastKnownLocation(provider));
        }

        /**
         * provider被disable时触发此函数，比如GPS被关闭
         */
        @Override
        public void onProviderDisabled(String provider) {
            Log.i(TAG, "NETWORK LocationListener  onProviderDisabled");
        }
    };
    private LocationListener gpsListener
            = new LocationListener() {

        /**
         * 当坐标改变时触发此函数，如果Provider传进相同的坐标，它就不会被触发
         *
         * @param location
         */
        @Override
        public void onLocationChanged(Location location) {
            Log.i(TAG, "LocationListener  onLocationChanged");
            updateLocation(location);
        }

        /**
         * provider的在可用、暂时不可用和无服务三个状态直接切换时触发此函数
         *
         * @param provider
         * @param status
         * @param extras
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.i(TAG, "LocationListener  onStatusChanged");
        }

        /**
         * provider被enable时触发此函数，比如GPS被打开
         */
        @Override
        public void onProviderEnabled(String provider) {
            Log.i(TAG, "LocationListener  onProviderEnabled");
            // As in the network listener, a re-enabled provider's cached fix is applied
            // immediately when startGPS has set mContext and permission holds.
            if (null != mContext && checkPermission(mContext))
                updateLocation(mLocationManager.
                        getLastKnownLocation(provider));
        }

        /**
         * provider被disable时触发此函数，比如GPS被关闭
         */
        @Override
        public void onProviderDisabled(String provider) {
            Log.i(TAG, "LocationListener  onProviderDisabled");
        }
    };
    /**
     * True when the latest device fix had a nonzero sum of altitude, accuracy, latitude and
     * longitude; networkGetLocation then discards its IP-based result.
     */
    private boolean mApiGetLocation;
    private Context mContext;

    /**
     * Can be called from any thread, and each retry reuses the context captured here. With
     * permission, a cached GPS fix is preferred over a network one, and a null result is only
     * logged by updateLocation.
     */
    public void startGPS(final @NonNull Context context) {
        this.mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (checkPermission(context) && mLocationManager != null) {
            Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (null == location)
                location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            updateLocation(location);
            // Minimum interval 5 * 60 * 1000 = 300000 ms with minimum distance 0, so updates are
            // throttled by time only.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    5 * 60 * 1000, 0, gpsListener);
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    5 * 60 * 1000, 0, networkListener);
            // Returning here ends the retry chain; once both listeners are registered nothing
            // re-posts startGPS.
            return;
        }
        // No permission or location service yet: retry in one second (stopGPS cancels it)
        mHandler.postAtTime(new Runnable() {
            @Override
            public void run() {
                startGPS(context);
            }
        }, this, SystemClock.uptimeMillis() + 1000);
    }

    /**
     * A pending startGPS retry is cancelled.
     * Removing updates is skipped when startGPS never obtained a LocationManager. The fields are
     * still zeroed, so getLpLocation reads 0 for every value afterwards. mApiGetLocation and
     * mContext keep their last values.
     */
    public void stopGPS() {
        mHandler.removeCallbacksAndMessages(this);
        if (null != mLocationManager) {
            mLocationManager.removeUpdates(networkListener);
            mLocationManager.removeUpdates(gpsListener);
        }
        // Zeroing altitude also reopens networkGetLocation, whose early exit checks only altitude
        // != 0.0.
        mLpLocation.setAccuracy(0);
        mLpLocation.setAltitude(0);
        mLpLocation.setLatitude(0);
        mLpLocation.setLongitude(0);
    }

    /**
     * Request ip-api for current location
     */
    private void networkGetLocation() {
        //Already get location
        if (mLpLocation.getAltitude() != 0.0)
            return;
        String url = "http://pro.ip-api.com/json/?key=YOUR_IP_API_KEY";
        Request.Builder builder = new Request.Builder().addHeader("Content-Type", "application/json").url(url);
        builder.get();
        // The GET goes through ClientUtil's long-timeout client and is answered asynchronously on
        // an OkHttp callback thread, not the main thread.
        ClientUtil.getInstance().getLongTimeoutClient()
                .newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                Logger.error(TAG, "networkGetLocation error = " + e.getMessage());
                // On a transport failure the request is sent again straight away through this same
                // method, so the altitude check at its start is what ends the cycle once a device
                // fix has arrived.
                networkGetLocation();
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                if (response.isSuccessful()) {
                    ResponseBody responseBody = response.body();
                    if (null != responseBody) {
                        // The body is read fully into a string and then closed; string() can
                        // consume it only once.
                        String result = responseBody.string();
                        Logger.info(TAG, "networkGetLocation = " + result);
                        responseBody.close();
                        // Checked after the body is closed, so a device fix that arrived meanwhile
                        // takes priority over the IP coordinates without leaking the response.
                        if (mApiGetLocation)
                            return;
                        // Only latitude and longitude come from the IP lookup; altitude stays 0,
                        // so the next scheduled call passes the early check and refreshes again.
                        final IPEntity locationEntity = GsonCore.fromJson(result, IPEntity.class);
                        if (null != locationEntity) {
                            mLpLocation.setLatitude(locationEntity.getLat());
                            mLpLocation.setLongitude(locationEntity.getLon());
                            //5min later give another request
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    networkGetLocation();
                                }
                            }, 5 * 60 * 1000);
                            return;
                        }
                    }
                }
                // Reached for a non-2xx status, a null body or JSON that parsed to null, each of
                // which requests again at once; the mApiGetLocation return above does not get
                // here.
                networkGetLocation();
            }
        });
    }

    private void updateLocation(Location location) {
        if (null != location) {
            // The four values are summed, not tested one by one: altitude 0, accuracy 0, latitude
            // 10, longitude -10 give 0 and clear the flag, while latitude 10, longitude 20 give 30
            // and set it.
            mApiGetLocation = location.getAltitude()
                    + location.getAccuracy()
                    + location.getLatitude()
                    + location.getLongitude() != 0;
            // All four fields are overwritten together, including a 0 altitude from a provider
            // that reports none.
            mLpLocation.setAltitude(location.getAltitude());
            mLpLocation.setAccuracy(location.getAccuracy());
            mLpLocation.setLatitude(location.getLatitude());
            mLpLocation.setLongitude(location.getLongitude());
            Log.i(TAG, "Altitude = " + location.getAltitude()
                    + "\nLatitude = " + location.getLatitude()
                    + "\nLongitude = " + location.getLongitude()
            );
        } else {
            Log.e(TAG, "位置为空");
        }
    }

    /**
     * Returns the live shared object, not a snapshot, so its values can change after the call as
     * listeners fire.
     */
    public LPLocation getLpLocation() {
        return mLpLocation;
    }

    /**
     * Result contract for getCurrentLocation: onSuccess receives the first non-null fix, onFail a
     * message for a null context, missing permission, no usable provider or a null location.
     */
    @NotProguard
    public interface LocationCallBack {
        void onSuccess(Location location);

        void onFail(String errMsg);
    }

    /**
     * 获取当前位置
     */
    public void getCurrentLocation(final Context context, final LocationCallBack locationCallBack) {
        // All checks and callbacks run later on the main thread; requestLocationUpdates without a
        // Looper argument needs a looper thread, which posting here provides.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // With no callback there is nobody to report to, so the request does nothing.
                if (locationCallBack == null) {
                    return;
                }
                if (context == null) {
                    locationCallBack.onFail("请确保传入的参数context不为null");
                    return;
                }
                if (!checkPermission(context)) {
                    locationCallBack.onFail("请确保已经获取定位权限...");
                    return;
                }
                // 获取定位管理类
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // 定义位置监听器
                MyLocationListener myLocationListener = new MyLocationListener(locationManager, locationCallBack);
                // 定位条件
                Criteria criteria = new Criteria();
                // 低功耗
                criteria.setPowerRequirement(Criteria.POWER_LOW);
                // 根据创建定位条件返回最优的定位方式
                String provider = locationManager.getBestProvider(criteria, true);
                // 根据提供者获得定位信息
                if (!TextUtils.isEmpty(provider)) {
                    // getBestProvider was asked for enabled providers only, so the GPS and network
                    // branches are reached only when it returns null or empty.
                    System.out.println("bestProvider = " + provider + "可用");
                    // minTime 0 and minDistance 0 ask for fixes as often as possible;
                    // MyLocationListener unregisters itself after the first non-null one.
                    locationManager.requestLocationUpdates(provider, 0, 0, myLocationListener);
                } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    //如果bestProvider不可用，选择gps
                    System.out.println("gps可用");
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, myLocationListener);
                } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    //如果bestProvider和gps都不可用，选择网络定位
                    System.out.println("network可用");
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, myLocationListener);
                } else {
                    //三种定位选择都不可用
                    System.out.println("定位不可用，提示打开GPS");
                    // No listener was registered on this path, so nothing needs removing.
                    locationCallBack.onFail("无可用的定位方式，请打开GPS");
                }
            }
        });
    }

    /**
     * 定义位置信息监听器
     */
    @NotProguard
    private class MyLocationListener implements LocationListener {
        /**
         * The manager this listener was registered on, kept so it can unregister itself after a
         * successful fix.
         */
        private LocationManager mLocationManager;
        private LocationCallBack mLocationCallBack;

        public MyLocationListener(LocationManager locationManager, LocationCallBack locationCallBack) {
            this.mLocationManager = locationManager;
            this.mLocationCallBack = locationCallBack;
        }

        @Override
        public void onLocationChanged(Location location) {
            // 当位置改变的时候调用
            if (location != null) {
                System.out.println("location.getLongitude = " + location.getLongitude() + ",location.getLatitude = " + location.getLatitude());
                if (mLocationCallBack != null) {
                    Logger.info(TAG, "原生定位成功...");
                    //返回的成功
                    mLocationCallBack.onSuccess(location);
                }
                if (mLocationManager != null) {
                    // Removing itself after the first fix makes the request one-shot; a null
                    // location reports onFail but leaves the listener registered.
                    mLocationManager.removeUpdates(this);
                }

            } else {
                if (mLocationCallBack != null) {
                    mLocationCallBack.onFail("location == null");
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // 当GPS状态发生改变的时候调用

        }

        @Override
        public void onProviderEnabled(String provider) {
            // 当GPS被打开的时候调用
        }

        @Override
        public void onProviderDisabled(String provider) {
            // 当GPS被关闭的时候调用
        }
    }

    /**
     * Only ACCESS_FINE_LOCATION is checked; below API 23 permissions are granted at install, so
     * true is returned without asking.
     */
    private boolean checkPermission(Context context) {
        //6.0以前就不需要动态获取权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        return permission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens Google Maps driving directions by firing ACTION_VIEW on a maps dir URL, which the Maps
     * app or a browser can handle.
     */
    public void skipGoogleMap(@NonNull Context context, String place_id, String place) {
        String encodePlace;
        String encodePlace_id;
        try {
            // Both values are URL-encoded as UTF-8, so for example a place of A B becomes A+B in
            // the query.
            encodePlace = URLEncoder.encode(place, "utf-8");
            encodePlace_id = URLEncoder.encode(place_id, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // The literal "null" serves as a marker, so the check below drops destination_place_id
            // after an encoding failure.
            encodePlace = "null";
            encodePlace_id = "null";
            e.printStackTrace();
        }
        String skipGoogleMapUrl;
        // destination_place_id is added only when the encoded id is non-empty and not "null" in
        // any letter case; otherwise the URL carries only destination and travelmode.
        if (!TextUtils.isEmpty(encodePlace_id) && !"null".equalsIgnoreCase(encodePlace_id))
            skipGoogleMapUrl = "https://www.google.com/maps/dir/?api=1&destination=" + encodePlace +
                    "&destination_place_id=" + encodePlace_id + "&travelmode=driving";
        else
            skipGoogleMapUrl = "https://www.google.com/maps/dir/?api=1&destination=" + encodePlace
                    + "&travelmode=driving";
        Logger.info(TAG, "skipGoogleMapUrl = " + skipGoogleMapUrl);

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(skipGoogleMapUrl));
        // NEW_TASK lets startActivity work when context is not an Activity, such as an application
        // context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
