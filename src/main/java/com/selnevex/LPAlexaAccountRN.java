/*
 * Bridges an Alexa account object to JavaScript. login, logout and getState act on the account
 * taken from the LPAVSManager singleton in the constructor, and they answer through callbacks.
 * State changes reach JS as LPVSAccountStateChangeNotify device events from two sources: a local
 * broadcast receiver that relays the state extra, and onHostResume, which pushes the current
 * state. getConstants gives JS named numeric codes for auth results, logout results and account
 * states. The module listens to the host lifecycle so that onHostDestroy can unregister the
 * receiver set up at construction.
 */
package com.selnevex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.LPAVSPlayer;
import com.zentalia.lpvr.avslib.LPAlexaAccount;
import com.zentalia.lpvr.lpvrcallback.AuthorizationCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * AlexaAccount
 */

public class LPAlexaAccountRN extends ReactContextBaseJavaModule implements LifecycleEventListener {
    /**
     * Keys of the nested maps that getConstants returns. JS reads the number under each key and
     * compares it with the values that callbacks and events deliver.
     */
    private  final static String LP_ALEXA_AUTH_FAIL = "lp_alexa_auth_fail";
    private  final static String LP_ALEXA_AUTH_SUCCESS = "lp_alexa_auth_success";
    private static final  String LP_ALEXA_AUTH_USERCANCEL = "lp_alexa_auth_usercancel";
    private static final String LP_ALEXA_LOGOUT_SUCCESS = "lp_alexa_logout_success";
    private static final String LP_ALEXA_LOGOUT_FAIL = "lp_alexa_logout_fail";
    private static final  String LP_ALEXA_AUTH_RESULT = "lp_alexa_auth_result";
    private static final  String LP_ALEXA_LOGOUT_RESULT = "lp_alexa_logout_result";
    private static final  String LP_ALEXA_ACCOUNT_STATE = "lp_alexa_account_state";
    private static final  String LP_ALEXA_ACCOUNT_VALID = "lp_alexa_account_valid";
    private static final  String LP_ALEXA_ACCOUNT_INVALID = "lp_alexa_account_invalid";
    private static final String LP_ALEXA_ACCOUNT_NOTLOGIN = "lp_alexa_account_notlogin";
    private ReactApplicationContext mReactContext;
    private LPAVSManager lpavsManager;
    private LPAlexaAccount lpAlexaAccount;
    private LPAVSPlayer mZentaLiaAVSPlayer;
    private AccountStateReceiver accountStateReceiver;
    /**
     * Registers through LocalBroadcastManager, so only account-state broadcasts sent inside this
     * app process reach AccountStateReceiver. A new receiver is registered each time this module
     * is constructed, and onHostDestroy unregisters it.
     */
    public LPAlexaAccountRN(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        mReactContext.addLifecycleEventListener(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zentalia.LPVSAccountStateChangeNotify");
        filter.setPriority(Integer.MAX_VALUE);
        accountStateReceiver = new AccountStateReceiver();
        LocalBroadcastManager.getInstance(mReactContext).registerReceiver(accountStateReceiver, filter);
        lpavsManager =LPAVSManager.getInstance(mReactContext);
        lpAlexaAccount = lpavsManager.getAccount();
        mZentaLiaAVSPlayer = lpavsManager.getPlayer();
    }

    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        Map<String, Object> authEventMap = new HashMap<>();
        authEventMap.put(LP_ALEXA_AUTH_SUCCESS, 0);
        authEventMap.put(LP_ALEXA_AUTH_FAIL, 1);
        authEventMap.put(LP_ALEXA_AUTH_USERCANCEL, 2);
        Map<String,Object> logoutEventMap = new HashMap<>();
        logoutEventMap.put(LP_ALEXA_LOGOUT_SUCCESS,0);
        logoutEventMap.put(LP_ALEXA_LOGOUT_FAIL,1);
        Map<String,Object> stateMap = new HashMap<>();
        stateMap.put(LP_ALEXA_ACCOUNT_VALID,0);
        stateMap.put(LP_ALEXA_ACCOUNT_INVALID,1);
        stateMap.put(LP_ALEXA_ACCOUNT_NOTLOGIN,2);
        constants.put(LP_ALEXA_AUTH_RESULT,authEventMap);
        constants.put(LP_ALEXA_LOGOUT_RESULT,logoutEventMap);
        constants.put(LP_ALEXA_ACCOUNT_STATE,stateMap);
        return constants;
    }

    /**
     * Emits the state as the LPVSAccountStateChangeNotify device event. When there is no active
     * catalyst instance, as before the JS bundle runs or after teardown, the state is dropped
     * rather than queued.
     */
    private void sendEvent(int state) {
        if(mReactContext == null || !mReactContext.hasActiveCatalystInstance()) return;
        mReactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("LPVSAccountStateChangeNotify", state);
    }
    /**
     * method RN
     * 授权
     */
    @ReactMethod
    public void login(final Callback callback){
        // Each outcome invokes the callback once as (null, code), where code matches
        // LP_ALEXA_AUTH_RESULT: 0 for success, 1 for error and 2 for user cancel. The exception
        // passed to onError is not sent to JS.
        lpAlexaAccount.logIn(mReactContext.getCurrentActivity(), new AuthorizationCallback() {
            @Override
            public void onCancel() {
                callback.invoke(null,2);
            }

            @Override
            public void onSuccess() {
                callback.invoke(null,0);
            }

            @Override
            public void onError(Exception e) {
                callback.invoke(null,1);
            }
        });
    }
    /**
     * method RN
     * log out
     */
    @ReactMethod
    public void logout(Callback callback){
        // Reports 0, the LP_ALEXA_LOGOUT_SUCCESS code, right after logOut returns; no other code
        // is sent from here.
        lpAlexaAccount.logOut();
        callback.invoke(null,0);
    }

    /**
     * method RN
     * login state
     */

    @ReactMethod
    public void getState(Callback callback){
        // Passes the state as the first callback argument, whereas login and logout put null first
        // and the code second.
        callback.invoke(lpAlexaAccount.getState());
    }


    /**
     * RN component name
     *
     */
    @Override
    public String getName() {
        return "LPAlexaAccountRN";
    }
    /**
     * Relays account-state broadcasts to JS. An intent without the state extra reads as -1 and is
     * not forwarded.
     */
    class AccountStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            if("com.zentalia.LPVSAccountStateChangeNotify".equals(intent.getAction())){
                int state = intent.getIntExtra("com.zentalia.lpvr.avslib.ACCOUNT_STATE",-1);
                if(state != -1)
                    sendEvent(state);
            }
        }
    }

    @Override
    public void onHostResume() {
        // Pushes the current state on every resume, so JS catches up on changes whose broadcasts
        // arrived while sendEvent had no active catalyst instance.
        sendEvent(lpAlexaAccount.getState());
    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {
        // Removes the receiver registered in the constructor; otherwise the LocalBroadcastManager
        // singleton would keep this module reachable after the host is gone.
        LocalBroadcastManager.getInstance(mReactContext).unregisterReceiver(accountStateReceiver);
    }
}
