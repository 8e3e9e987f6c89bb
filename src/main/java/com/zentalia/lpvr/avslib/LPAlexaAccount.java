/*
 * Tracks whether the device's Alexa account is logged in, signs the user in with a password or
 * through a browser authorization-code flow, and announces each state change to listeners. Either
 * login path clears accountRestart and sets the state to VALID. A later checkLoginState call that
 * finds a valid token then runs restartServices once: it starts GPS, queues the software-info
 * event and uploads the device capabilities. The capability upload runs on a pool thread and
 * re-queues itself every second until the server answers 204. Every call to setAlexaAccountState
 * sends a local broadcast and notifies LPAVSManager, whether or not the state actually changed.
 */
package com.zentalia.lpvr.avslib;

import android.accounts.NetworkErrorException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.zentalia.log.Logger;
import com.zentalia.comms.LPAVSCommsJNI;
import com.zentalia.lpvr.avslib.avsauthorize.activity.AlexaSplashActivety;
import com.zentalia.lpvr.avslib.connection.ClientUtil;
import com.zentalia.lpvr.lpvrbean.AlexaProfile;
import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
import com.zentalia.lpvr.lpvrbean.interfaces.context.ContextPool;
import com.zentalia.lpvr.lpvrcallback.AuthorizationCallback;
import com.zentalia.lpvr.lpvrlistener.AmazonAlexaRequestListener;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class LPAlexaAccount {
    private Context context;
    /**
     * Cached state as last set here, one of the LpAlexaAccountState values. It starts as NOTLOGIN
     * and can differ from what getState asks TokenManager for.
     */
    private int accountState = LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN;
    /**
     * ANDROID_ID with surrounding whitespace trimmed. It goes unescaped into both authorization
     * URLs, and when it is empty both builders return an empty string.
     */
    private String deviceSerial;
    private AlexaProfile alexaProfile;
    /**
     * Action of the local broadcast sent by broadcastAccountState. ACCOUNT_STATE is the int extra
     * key that carries the new state.
     */
    public static final String ACTION_STATE_CHANGED = "com.zentalia.LPVSAccountStateChangeNotify";
    public static final String ACCOUNT_STATE = "com.zentalia.lpvr.avslib.ACCOUNT_STATE";
    /**
     * Kept by startAuthorize so the browser-flow listener can report the result later. Each new
     * logIn replaces it, so only the latest caller hears the outcome.
     */
    private AuthorizationCallback authCallback;
    private static final String[] SCOPES = {"alexa:all"};
    /**
     * Public and not final, so it is read each time buildAuthorizeUrl runs; a change made before
     * logIn becomes the redirect_uri.
     */
    public static String DEFAULT_URL = "https://a000.vendor.example/alexa.php";
    /**
     * False means the next VALID result in checkLoginState will run restartServices. Both login
     * success paths clear it, and restartServices sets it.
     */
    private boolean accountRestart;

    /**
     * Asks TokenManager on every call, unlike getAccountState, which returns the cached field
     * without checking the token.
     */
    public int getState() {
        return TokenManager.getTokenState(context, getAlexaProfile());
    }

    /**
     * The 0/1/2 codes are shared by accountState, TokenManager's token checks and the broadcast
     * extra.
     */
    public class LpAlexaAccountState {
        public static final int LP_ALEXA_ACCOUNT_VALID = 0;
        public static final int LP_ALEXA_ACCOUNT_INVALID = 1;
        public static final int LP_ALEXA_ACCOUNT_NOTLOGIN = 2;
    }

    /**
     * Takes the serial from ANDROID_ID, then registers a receiver for location-provider changes.
     * Nothing in this class unregisters it, so the receiver stays active for as long as the
     * context does.
     */
    @SuppressLint("HardwareIds")
    LPAlexaAccount(@NonNull Context context) {

        this.context = context;
        // The lookup result is trimmed directly, so a null ANDROID_ID would throw here during
        // construction.
        deviceSerial = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID).trim();

        IntentFilter filter = new IntentFilter();
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        // Highest priority, so this receiver is ordered first among receivers for the same
        // broadcast.
        filter.setPriority(Integer.MAX_VALUE);
        BroadcastReceiver gpsReceiver = new GPSReceiver();
        context.registerReceiver(gpsReceiver, filter);
    }

    /**
     * Package-private view of the cached state; it does not consult TokenManager.
     */
    int getAccountState() {
        return accountState;
    }

    public void setAlexaProfile(AlexaProfile alexaProfile) {
        this.alexaProfile = alexaProfile;
    }

    /**
     * Fails fast with an error callback when no profile is set. Otherwise the work is handed to
     * startAuthorize, which checks the network before it checks the profile again.
     */
    public void logIn(Activity activity, @NonNull AuthorizationCallback callback) {
        if (alexaProfile == null) {
            callback.onError(new NullPointerException("Please setAlexaProfile()!"));
            return;
        }
        startAuthorize(activity, callback);
    }

    /**
     * 用户名密码登录
     */
    public void login(final String userName, final String pwd, final AuthorizationCallback callback) {
        // Runs on a cached pool thread, so the caller is not blocked by the network login; the
        // callbacks below are invoked by TokenManager, not on the caller's thread.
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                TokenManager.loginWithPassword(userName, pwd, context, new TokenManager.TokenCallback() {
                    @Override
                    public void onSuccess(String refresh) {
                        // Clearing the flag first lets the next successful checkLoginState restart
                        // GPS, the software-info event and the capability upload for this login.
                        setAccountRestart(false);
                        LPAVSManager.getInstance(context).setLoggedOut(false);
                        setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID);
                        // Runs after the VALID broadcast and before the caller's onSuccess, so by
                        // the time the caller hears of success the shared context state has
                        // already been reset.
                        ContextPool.getInstance().resetAll();

                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // Any failure leaves the account NOTLOGIN, even if a valid token existed
                        // before.
                        setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
                        callback.onError(e);
                    }
                });
            }
        });
    }

    /**
     * Order: GPS and the player stop first. The NOTLOGIN broadcast then goes out while the token
     * still exists, and only after that are the token, the comms layer and the downchannel thread
     * torn down. accountRestart is left as it is; the next login clears it.
     */
    public void logOut() {
        LPAVSManager.getInstance(context).getLocationUtil().stopGPS();
        LPAVSManager.getInstance(context).resetPlayer();
        setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
        TokenManager.clearToken(context, getAlexaProfile());
        LPAVSCommsJNI.get().stopComms();
        LPAVSManager.getInstance(context).closeDownchannelThread();
    }

    public long getExpiredTokenDate() {
        return TokenManager.getExpiredTokenDate(context);
    }

    /**
     * Synchronized because it is called both by app code and by the upload worker threads.
     * Examples: a VALID token with network available returns true; VALID with no network returns
     * false; INVALID with forceReset true and network available returns true.
     */
    public synchronized boolean checkLoginState(boolean forceReset) {
        if (alexaProfile == null) {
            return false;
        }
        // an invalid token keeps the caller's value
        boolean isLogged = forceReset;
        // checkTokenState runs on every call. Its result decides both the return value and which
        // state gets broadcast.
        int state = TokenManager.checkTokenState(getAlexaProfile(), context);
        if (state == LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID) {
            isLogged = true;
            // Only VALID avoids a repeat broadcast. NOTLOGIN and INVALID below broadcast on every
            // check, even when the state is unchanged.
            if (accountState != LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID) {
                setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID);
            }
            // Runs on every VALID check, but the accountRestart guard inside makes the real work
            // happen once per login.
            restartServices();
        } else if (state == LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN) {
            setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
            isLogged = false;
        } else if (state == LpAlexaAccountState.LP_ALEXA_ACCOUNT_INVALID) {
            setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_INVALID);
        } else {
            isLogged = false;
        }

        // Even a logged-in account reports false while LPAVSManager sees no network, and that in
        // turn keeps the capability upload retrying.
        return (isLogged && LPAVSManager.getInstance(context).isNetworkAvailable());
    }

    /**
     * Returns whatever TokenManager holds for the current profile; uploadCapabilities reads it
     * fresh each time it builds a request.
     */
    public String getAccessToken() {
        return TokenManager.getAccessToken(context, getAlexaProfile());
    }

    private void restartServices() {
        // accountRestart makes GPS start, the software-info event and the capability upload run
        // once per login. Each login clears it, so the next valid check repeats them.
        if (!accountRestart) {
            setAccountRestart(true);
            // GPS is started on the main looper, while the event and the upload below are queued
            // from the calling thread without waiting for it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    LPAVSManager.getInstance(context).getLocationUtil().startGPS(context);
                }
            });

            // Empty second argument and null third, as passed to LPAVSManager.enqueueEvent; the
            // software-info event is queued once per login together with the capability upload.
            LPAVSManager.getInstance(context).enqueueEvent(LPAVSEvent.getSoftwareInfoEvent(), "", null);
            uploadCapabilities();
        }
    }

    public void setAccountRestart(boolean accountRestart) {
        this.accountRestart = accountRestart;
    }

    /**
     * Inner class, so it can call uploadCapabilities on its owning account. A provider change can
     * flip location permission and with it whether Navigation is advertised.
     */
    private class GPSReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            Logger.error("LPAlexaAccount", "GPSReceiver action = " + action);
            // Starts a new upload chain for every non-empty broadcast, even when an earlier chain
            // is still retrying.
            uploadCapabilities();
        }
    }

    /**
     * 上传能力集
     */
    private synchronized void uploadCapabilities() {
        // The synchronized lock covers only submitting the task; the network work and the retries
        // run later on a pool thread, outside the lock.
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                // Set only on an HTTP 204; every other outcome, including a return or an
                // exception, leaves it false so the finally block retries.
                boolean uploaded = false;
                Call resCall = null;
                ResponseBody body = null;
                try {
                    Logger.debug("LPAlexaAccount", "start setCapabilities...");

                    // Returning here still passes through the finally block with uploaded false, so
                    // while the account is not logged in or not connected, the upload is retried
                    // every second. This call can also reach restartServices, which does not loop
                    // back because accountRestart is already true by then.
                    if (!checkLoginState(false)) {
                        return;
                    }

                    String jsonCapConf;
                    // The two payloads differ only in the Navigation 1.2 entry, which is present
                    // only when location permission is granted: 15 interfaces with it, 14 without.
                    if (LPAVSManager.getInstance(context).checkLocationPermission()) {
                        jsonCapConf = "{\n" +
                                "\t\"envelopeVersion\": \"20160207\",\n" +
                                "\t\"capabilities\": [{\n" +
                                "\t\t\"type\": \"AlexaInterface\",\n" +
                                "\t\t\"interface\": \"Navigation\",\n" +
                                "\t\t\"version\": \"1.2\"\n" +
                                "\t}, {\n" +
                                "\t\t\"type\": \"AlexaInterface\",\n" +
                                "\t\t\"interface\": \"Speaker\",\n" +
                                "\t\t\"version\": \"1.0\"\n" +
                                "\t}, {\n" +
                                "\t\t\"type\": \"AlexaInterface\",\n" +
                                "\t\t\"interface\": \"Alerts\",\n" +
                                "\t\t\"version\": \"1.1\"\n" +
                                "\t}, {\n" +
                                "\t\t\"type\": \"AlexaInterface\",\n" +
                                "\t\t\"interface\": \"Notifications\",\n" +
                                "\t\t\"version\": \"1.0\"\n" +
                                "\t}, {\n" +
                                "\t\t\"type\": \"AlexaInterface\",\n" +
                                "\t\t\"interface\": \"Settings\",\n" +
                                "\t\t\"version\": \"1.0\"\n" +
                                "\t}, {\n" +
                                "\t\t\"type\": \"AlexaInterface\",\n" +
                                "\t\t\"interface\": \"SpeechRecognizer\",\n" +
                                "\t\t\"version\": \"1.0\"\n" +
                                "\t}, {\n" +
                                "\t\t\"type\": \"AlexaInterface\",\n" +
                                "\t\t\"interface\": \"AudioPlayer\",\n" +
                                "\t\t\"version\": \"1.0\"\n" +
                                "\t}, {\n" +
                                "\t\t\"type\": \"AlexaInterface\",\n" +
                                "\t\t\"interface\": \"PlaybackController\",\n" +
                                "\t\t\"version\": \"1.0\"\n" +
                                "\t}, {\n" +
                                "\t\t\"type\": \"AlexaInterface\",\n" +
                                "\t\t\"interface\": \"SpeechSynthesizer\",\n" +
                                "\t\t\"version\": \"1.0\"\n" +
                                "\t}, {\n" +
                                "\t\t\"type\": \"AlexaInterface\",\n" +
                                "\t\t\"interface\": \"System\",\n" +
                                "\t\t\"version\": \"1.0\"\n" +
                                "\t}, {\n" +
                                "\t\t\"type\": \"AlexaInterface\",\n" +
                                "\t\t\"interface\": \"TemplateRuntime\",\n" +
                                "\t\t\"version\": \"1.0\"\n" +
                                "\t}, {\n" +
                                "\t\t\"type\": \"AlexaInterface\",\n" +
                                "\t\t\"interface\": \"VisualActivityTracker\",\n" +
                                "\t\t\"version\": \"1.0\"\n" +
                                "\t}, {\n" +
                                "\t\t\"type\": \"AlexaInterface\",\n" +
                                "\t\t\"interface\": \"AudioActivityTracker\",\n" +
                                "\t\t\"version\": \"1.0\"\n" +
                                "\t}, {\n" +
                                "\t\t\"type\": \"AlexaInterface\",\n" +
                                "\t\t\"interface\": \"Alexa.DoNotDisturb\",\n" +
                                "\t\t\"version\": \"1.0\"\n" +
                                "\t}, {\n" +
                                "\t\t\"type\": \"AlexaInterface\",\n" +
                                "\t\t\"interface\": \"InteractionModel\",\n" +
                                "\t\t\"version\": \"1.0\"\n" +
                                "\t}]\n" +
                                "}";
                    } else {
                        // Same envelope and versions as the branch above minus Navigation. Any
                        // interface added to one payload must be added to the other, or the two
                        // cases will drift apart.
                        jsonCapConf = "{\n" +
                                "\t\"envelopeVersion\": \"20160207\",\n" +
                                "\t\"capabilities\": [{\n" +
                                "\t\t\"type\": \"AlexaInterface\",\n" +
                                "\t\t\"interface\": \"Speaker\",\n" +
                                "\t\t\"version\": \"1.0\"\n" +
                                "\t}, {\n" +
                                "\t\t\"type\": \"AlexaInterface\",\n" +
                                "\t\t\"interface\": \"Alerts\",\n" +
                                "\t\t\"version\": \"1.1\"\n" +
                                "\t}, {\n" +
                                "\t\t\"type\": \"AlexaInterface\",\n" +
                                "\t\t\"interface\": \"Notifications\",\n" +
                                "\t\t\"version\": \"1.0\"\n" +
                                "\t}, {\n" +
                                "\t\t\"type\": \"AlexaInterface\",\n" +
                                "\t\t\"interface\": \"Settings\",\n" +
                                "\t\t\"version\": \"1.0\"\n" +
                                "\t}, {\n" +
                                "\t\t\"type\": \"AlexaInterface\",\n" +
                                "\t\t\"interface\": \"SpeechRecognizer\",\n" +
                                "\t\t\"version\": \"1.0\"\n" +
                                "\t}, {\n" +
                                "\t\t\"type\": \"AlexaInterface\",\n" +
                                "\t\t\"interface\": \"AudioPlayer\",\n" +
                                "\t\t\"version\": \"1.0\"\n" +
                                "\t}, {\n" +
                                "\t\t\"type\": \"AlexaInterface\",\n" +
                                "\t\t\"interface\": \"PlaybackController\",\n" +
                                "\t\t\"version\": \"1.0\"\n" +
                                "\t}, {\n" +
                                "\t\t\"type\": \"AlexaInterface\",\n" +
                                "\t\t\"interface\": \"SpeechSynthesizer\",\n" +
                                "\t\t\"version\": \"1.0\"\n" +
                                "\t}, {\n" +
                                "\t\t\"type\": \"AlexaInterface\",\n" +
                                "\t\t\"interface\": \"System\",\n" +
                                "\t\t\"version\": \"1.0\"\n" +
                                "\t}, {\n" +
                                "\t\t\"type\": \"AlexaInterface\",\n" +
                                "\t\t\"interface\": \"TemplateRuntime\",\n" +
                                "\t\t\"version\": \"1.0\"\n" +
                                "\t}, {\n" +
                                "\t\t\"type\": \"AlexaInterface\",\n" +
                                "\t\t\"interface\": \"VisualActivityTracker\",\n" +
                                "\t\t\"version\": \"1.0\"\n" +
                                "\t}, {\n" +
                                "\t\t\"type\": \"AlexaInterface\",\n" +
                                "\t\t\"interface\": \"AudioActivityTracker\",\n" +
                                "\t\t\"version\": \"1.0\"\n" +
                                "\t}, {\n" +
                                "\t\t\"type\": \"AlexaInterface\",\n" +
                                "\t\t\"interface\": \"Alexa.DoNotDisturb\",\n" +
                                "\t\t\"version\": \"1.0\"\n" +
                                "\t}, {\n" +
                                "\t\t\"type\": \"AlexaInterface\",\n" +
                                "\t\t\"interface\": \"InteractionModel\",\n" +
                                "\t\t\"version\": \"1.0\"\n" +
                                "\t}]\n" +
                                "}";
                    }
                    // JSON media type for the body, plus an explicit Content-Type header on the
                    // request built below.
                    MediaType mediaType = MediaType.parse("application/json");
                    RequestBody reqBody = RequestBody.create(mediaType, jsonCapConf);
                    // A PUT replaces the device's whole capability list. The endpoint is passed
                    // through NetworkUtils.serverUrl, and the bearer token is read at the moment
                    // the request is built.
                    Request request = new Request.Builder()
                            .url(com.zentalia.lpvr.utils.NetworkUtils.serverUrl("https://api.amazonalexa.com/v1/devices/@self/capabilities"))
                            .put(reqBody)
                            .addHeader("Content-Type", "application/json")
                            .addHeader("Authorization", "Bearer " + getAccessToken())
                            .build();
                    // newBuilder().build() creates a client that copies the default client's
                    // settings; the default client itself is left unmodified.
                    OkHttpClient client = ClientUtil.getInstance().getDefaultClient().newBuilder().build();
                    resCall = client.newCall(request);
                    // Synchronous execute blocks this pool thread until the response arrives or an
                    // IOException is thrown.
                    Response response = resCall.execute();
                    if (response != null) {
                        body = response.body();
                        Logger.debug("LPAlexaAccount", "setCapabilities code = " + response.code());
                        // Only 204 counts as success. A 200 or a 401, for example, is logged and
                        // retried after a second like any other failure.
                        if (response.code() == 204) {
                            uploaded = true;
                            Logger.debug("LPAlexaAccount", "setCapabilities Success...");
                        }
                    }
                } catch (IOException e) {
                    // Network failures end up here and are then retried by the finally block;
                    // other exception types also reach the retry, and then propagate out of the
                    // task.
                    e.printStackTrace();
                    Logger.error("LPAlexaAccount", "setCapabilities Failure : " + e.toString());
                } finally {
                    // The body is closed on every path to release the connection; resCall.cancel
                    // below has no effect once the call has completed.
                    if (body != null) {
                        body.close();
                    }

                    if (resCall != null) {
                        resCall.cancel();
                    }

                    // retry after a second until the upload succeeds
                    if (!uploaded) {
                        // The sleep blocks the current pool thread; the recursive call then
                        // submits a new task, and this one ends. Example: a 401 every time leads
                        // to roughly one PUT per second, with no upper limit.
                        SystemClock.sleep(1000);
                        uploadCapabilities();
                    }
                }

            }
        });
    }

    /**
     * Always broadcasts, even when the value is unchanged, so listeners may get repeated identical
     * notifications.
     */
    public void setAlexaAccountState(int accountState) {
        this.accountState = accountState;
        broadcastAccountState();
    }

    /**
     * Stores the callback before any check, so a later browser result goes to this caller even if
     * an earlier logIn is still pending.
     */
    private void startAuthorize(Activity activity, AuthorizationCallback callback) {
        authCallback = callback;
        // The network check runs first, so with no network the caller gets a NetworkErrorException
        // and a toast, even if no profile is set.
        if (!AvsUtil.isNetworkAvalible(context)) {
            callback.onError(new NetworkErrorException("No Network Connect"));
            AvsUtil.showAuthToast(context, "Currently there is no Internet connection, please make sure that you have opened the network");
            return;
        }
        if (alexaProfile == null) {
            callback.onError(new NullPointerException("AlexaProfile is null"));
            return;
        }
        // Opens the splash activity with both URLs as extras. If any id or the serial is empty,
        // those extras are empty strings rather than an early error.
        Intent intent = new Intent(context, AlexaSplashActivety.class);
        intent.putExtra("alexa_splash_url", buildSplashUrl(alexaProfile));
        intent.putExtra("authorize_url", buildAuthorizeUrl(alexaProfile));
        activity.startActivity(intent);
    }

    /**
     * Builds the setup splash URL from the trimmed client id and product id plus the device serial
     * in a percent-encoded scope_data value. It returns "" if any of the three is empty.
     */
    private String buildSplashUrl(AlexaProfile alexaProfile) {
        if (TextUtils.isEmpty(alexaProfile.getClientId()) || TextUtils.isEmpty(alexaProfile.getProductId()) || TextUtils.isEmpty(deviceSerial)) {
            return "";
        }
        return "https://alexa-voice-service-setup.amazon.com/splash-screen?client_id="
                + alexaProfile.getClientId().trim()
                + "&scope_data="
                + "%7B%22alexa:all%22:%7B%22productID%22%3A%22"
                + alexaProfile.getProductId().trim()
                + "%22,%22productInstanceAttributes%22%3A%7B%22deviceSerialNumber%22%3A%22"
                + deviceSerial + "%22%7D%7D%7D";
    }

    /**
     * Same guard as buildSplashUrl. It adds response_type=code, so the result comes back as an
     * authorization code to requestListener.onSuccess.
     */
    private String buildAuthorizeUrl(AlexaProfile alexaProfile) {
        if (TextUtils.isEmpty(alexaProfile.getClientId()) || TextUtils.isEmpty(alexaProfile.getProductId()) || TextUtils.isEmpty(deviceSerial)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try {
            // The ids are inserted raw, so a client or product id containing '&' or '%' would
            // change the query string.
            sb.append("https://www.amazon.com/ap/oa?client_id=")
                    .append(alexaProfile.getClientId().trim())
                    .append("&scope=alexa%3Aall")
                    .append("&scope_data=" + "%7B%22alexa%3Aall%22%3A%7B%22productID%22%3A%22")
                    .append(alexaProfile.getProductId().trim())
                    .append("%22,%22productInstanceAttributes%22%3A%7B%22deviceSerialNumber%22%3A%22")
                    .append(deviceSerial)
                    .append("%22%7D%7D%7D&response_type=code&redirect_uri=")
                    .append(URLDecoder.decode(DEFAULT_URL, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported on Java platforms, so this branch returns "" only in
            // theory.
            e.printStackTrace();
            return "";
        }

        return sb.toString();
    }

    /**
     * Single instance handed out by getAmazonAlexaRequestListener, which turns the browser flow's
     * outcome into a state change and an authCallback call.
     */
    private AmazonAlexaRequestListener requestListener = new AmazonAlexaRequestListener() {
        @Override
        public void onSuccess(String code) {
            Log.i("webview", "authorization code received");
            // If the profile was cleared after authorization started, the code is dropped and
            // authCallback is never notified.
            if (alexaProfile == null) {
                return;
            }
            // Exchanges the authorization code for tokens; the account reaches VALID only in
            // onResponse.
            TokenManager.requestToken(context, code, alexaProfile, new TokenManager.TokenResponseCallback() {
                @Override
                public void onResponse(TokenManager.TokenResponse responseData) {
                    // On a successful code exchange the state becomes VALID here. As with password
                    // login, accountRestart is cleared so the services restart for this login.
                    setAccountRestart(false);
                    setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID);
                    ContextPool.getInstance().resetAll();
                    if(authCallback!=null){
                        authCallback.onSuccess();
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    // A failed token exchange returns the account to NOTLOGIN and passes the
                    // exception on unchanged.
                    setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
                    if(authCallback!=null){
                        authCallback.onError(e);
                    }
                }
            });

        }

        @Override
        public void onCancel() {
            // Cancelling the browser flow also resets the state to NOTLOGIN, even if a valid token
            // was present beforehand.
            setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
            if(authCallback!=null){
                authCallback.onCancel();
            }
        }

        @Override
        public void onFailure(Exception e) {
            // Failures reported by the authorization flow itself, before any code exists, end the
            // same way as a failed token exchange.
            setAlexaAccountState(LpAlexaAccountState.LP_ALEXA_ACCOUNT_NOTLOGIN);
            if(authCallback!=null){
                authCallback.onError(e);
            }
        }
    };

    /**
     * Returns the same listener every time; its callbacks report to whichever callback the latest
     * logIn stored.
     */
    public AmazonAlexaRequestListener getAmazonAlexaRequestListener() {
        return requestListener;
    }

    /**
     * Sends the cached state in a local broadcast, then notifies LPAVSManager, in that order on
     * the calling thread.
     */
    private void broadcastAccountState() {
        Logger.debug("LPAlexaAccount", "AccountState === " + accountState);
        Intent intent = new Intent();
        intent.setAction(ACTION_STATE_CHANGED);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(ACCOUNT_STATE, accountState);
        // LocalBroadcastManager delivers only within this app's process, so receivers must
        // register through it, not through Context.registerReceiver.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        // Runs after the broadcast, so LPAVSManager reacts to the state already stored in
        // accountState.
        LPAVSManager.getInstance(context).onAccountStateChanged();
    }


    /**
     * Private accessor used by the TokenManager calls; it may return null until setAlexaProfile
     * runs.
     */
    private AlexaProfile getAlexaProfile() {
        return alexaProfile;
    }
}
