/*
 * Sets up the application process by supplying the React Native host and configuring the
 * LPAVSManager singleton at startup. The host lists the bridge packages, including
 * AppReactPackage, and names index as the JS entry module. onCreate stores the static instance,
 * parses the device configuration list from a string resource, and passes it with the client id to
 * LPAVSManager. It then initializes SoLoader and obtains the BLE manager through BleManagerHolder.
 * getPlayerInfo turns the last player message stored by setPlayerMessage into a bridge map for
 * JavaScript.
 */
package com.selnevex;

import android.content.pm.PackageInfo;

import com.AlexanderZaytsev.RNI18n.RNI18nPackage;
import com.BV.LinearGradient.LinearGradientPackage;
import com.RNFetchBlob.RNFetchBlobPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.google.gson.reflect.TypeToken;
import com.horcrux.svg.SvgPackage;
import com.zentalia.lpvr.app.BaseCoreApplication;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.lpvrbean.LPDeviceConfiguration;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSMessage;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSRenderPlayerInfo;
import com.zentalia.lpvr.utils.GsonCore;
import com.marcshilling.idletimer.IdleTimerPackage;
import com.selnevex.ble.BleManagerHolder;

import java.util.Arrays;
import java.util.List;

import io.github.airamrguez.RNMeasureTextPackage;
import org.devio.rn.splashscreen.SplashScreenReactPackage;

public class MainApplication extends BaseCoreApplication implements ReactApplication {
    /**
     * Assigned in onCreate, so it is null until the application has been created.
     */
    public static MainApplication instance;
    private LPAVSMessage playerMessage;

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // With developer support off, React Native runs the JS bundle packaged with the app
            // instead of loading one from a packager server.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new RNFetchBlobPackage(),
                    new SvgPackage(),
                    new SplashScreenReactPackage(),
                    new RNMeasureTextPackage(),
                    new LinearGradientPackage(),
                    new IdleTimerPackage(),
                    new AppReactPackage(),
                    new RNI18nPackage()
            );
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The anonymous TypeToken subclass keeps the generic List<LPDeviceConfiguration> type at
        // runtime, so Gson can build typed elements from the device_list JSON string.
        LPAVSManager.getInstance(this)
                .setLPDeviceConfiguration(GsonCore.fromModelJson(getString(R.string.device_list)
                        ,new TypeToken<List<LPDeviceConfiguration>>(){}), getString(R.string.client_id));
        // SoLoader must be initialized before React Native loads its native libraries; false means
        // no native exopackage.
        SoLoader.init(this, /* native exopackage */ false);
        BleManagerHolder.getBleManager(getApplicationContext());
    }

    /**
     * 设置播报上下文信息
     * @param playerMessage
     */
    public void setPlayerMessage(LPAVSMessage playerMessage) {
        this.playerMessage = playerMessage;
    }

    /**
     * 获取Render Player 上下文消息
     * @return WritableNativeMap
     */
    public WritableNativeMap getPlayerInfo(){
        // Returns null until setPlayerMessage has stored a message, and JS then receives null.
        if(playerMessage == null){return null;}
        WritableNativeMap root = new WritableNativeMap();
        WritableNativeMap payload = new WritableNativeMap();
        // Only an LPAVSRenderPlayerInfo message can be rendered; any other LPAVSMessage subtype
        // throws ClassCastException here.
        LPAVSRenderPlayerInfo playerInfo = (LPAVSRenderPlayerInfo) playerMessage;
        // Builds {type, payload}, where payload holds the text fields, the duration, an art map of
        // url, width and height, and six button flags.
        root.putString("type","LPAVSRenderPlayerInfo");
        payload.putString("header",playerInfo.getHeader());
        payload.putString("headerSubtext1",playerInfo.getHeaderSubtext1());
        payload.putString("title",playerInfo.getTitle());
        payload.putString("subTitle1",playerInfo.getSubTitle1());
        payload.putString("subTitle2",playerInfo.getSubTitle2());
        payload.putString("provider",playerInfo.getProvider());
        payload.putDouble("duration",playerInfo.getDuration());

        WritableNativeMap art = new WritableNativeMap();
        art.putString("url",playerInfo.getArt().getUrl());
        art.putInt("width",playerInfo.getArt().getWidth());
        art.putInt("height",playerInfo.getArt().getHeight());
        payload.putMap("art",art);

        payload.putBoolean("previousEnabled",playerInfo.isPreviousEnabled());
        payload.putBoolean("playPauseEnabled",playerInfo.isPlayPauseEnabled());
        payload.putBoolean("nextEnabled",playerInfo.isNextEnabled());
        payload.putBoolean("previousSelected",playerInfo.isPreviousSelected());
        payload.putBoolean("playSelected",playerInfo.isPlaySelected());
        payload.putBoolean("nextSelected",playerInfo.isNextSelected());
        root.putMap("payload",payload);
        System.out.println(root.toString());
        return root;
    }
    /**
     * getVersion Name
     */
    public String getVersionName() {
        try {
            PackageInfo packageInfo = getPackageManager().
                    getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            return "No Version Name";
        }
    }

}
