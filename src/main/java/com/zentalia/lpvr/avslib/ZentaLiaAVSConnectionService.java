/*
 * Runs an Android bound service that holds a long-lived GET to the directives URL open and passes
 * its multipart body to AndroidSystemHandler, reopening it after every exit from that request.
 * onCreate puts the service in the foreground and requests network callbacks; a newly available
 * network cancels the current downchannel call, so the blocked worker exits and reconnects. After
 * the downchannel opens, a synchronize-state event is queued, and its 2xx result arms a 50-minute
 * cancel timer and starts a heartbeat chain that pings every four minutes and cancels the
 * downchannel when a ping fails. The call field and the commsStarted, heartbeating and destroyed
 * flags are shared between the main thread, the downchannel thread and the heartbeat thread.
 */
package com.zentalia.lpvr.avslib;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.zentalia.log.Logger;
import com.zentalia.comms.LPAVSCommsJNI;
import com.zentalia.lpvr.avslib.connection.ClientUtil;
import com.zentalia.lpvr.avslib.responseparser.ResponseParser;
import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;
import com.zentalia.lpvr.lpvrbean.interfaces.AvsExceptionMessage;
import com.zentalia.lpvr.lpvrcallback.AvsSendEventCallback;
import com.zentalia.lpvr.utils.GsonCore;
import com.zentalia.lpvr.utils.NetworkUtils;
import com.zentalia.lpvr.utils.ThreadPoolUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ZentaLiaAVSConnectionService extends Service {

    private static final String TAG = "ZentaLiaAVSConnection";
    /**
     * Hands the service instance itself to clients bound in the same process, through
     * DownchannelBinder.getService.
     */
    private final IBinder binder = new DownchannelBinder();
    private AndroidSystemHandler systemHandler;
    /**
     * Most recent downchannel call, kept so the timer, the network callback, the heartbeat and
     * onDestroy can cancel it while execute or stream parsing blocks. The heartbeat uses its own
     * local call, so it is never stored here.
     */
    private Call call;
    private LPAlexaAccount account;
    /**
     * Set on the first successful downchannel, which starts native comms. Until then the comms
     * notify and mute methods do nothing. setCommsStarted(false) lets the next success start comms
     * again.
     */
    private boolean commsStarted;

    private DownChannelStateChangeListener stateChangeListener;
    private boolean foreground;
    private ConnectivityManager connectivityManager;
    private NotificationManager notificationManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Read by the downchannel worker after its 2 s sleep to stop reconnecting; volatile because
     * onDestroy writes it on the main thread.
     */
    private volatile boolean destroyed;
    /**
     * True while a heartbeat chain is running. A chain clears it when it ends so that the next
     * successful sync can start a new one.
     */
    private volatile boolean heartbeating;

    public void setStateChangeListener(DownChannelStateChangeListener stateChangeListener) {
        this.stateChangeListener = stateChangeListener;
    }

    public void setCommsStarted(boolean commsStarted) {
        this.commsStarted = commsStarted;
    }

    @SuppressLint("HandlerLeak")
    private Handler timeoutHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case 50:
                    if(call!=null){
                        call.cancel();
                    }
                    break;
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Launched");
        // Must be set before registerNetworkCallback, which skips registration when it is null;
        // isNetworkConnected also returns false then.
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        systemHandler = new AndroidSystemHandler(getAvsManager());
        // The account is captured once. openDownChannel and the heartbeat read this field, while
        // logout goes through getAvsManager().getAccount().
        account = getAvsManager().getAccount();
        startForegroundNotification();
        registerNetworkCallback();
    }

    private LPAVSManager getAvsManager() {
        return LPAVSManager.getInstance(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before cancelling so that the worker, woken by the cancel, finds it true after its 2
        // s sleep and does not reopen the downchannel.
        destroyed = true;
        stopForegroundNotification();
        if (networkCallback != null) {
            // Non-null only if registerNetworkCallback ran with a connectivity manager present.
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        cancelDownchannelCall();
    }

    private void stopForegroundNotification() {
        // The foreground flag makes repeat calls no-ops. cancelAll clears every notification
        // posted by this app, not only the foreground one.
        if (foreground) {
            foreground = false;
            notificationManager.cancelAll();
            stopForeground(true);
        }
    }

    public void startForegroundNotification() {
        if (!foreground) {
            // Assigned before createNotification, which needs it to create the notification
            // channel on API 26 and later.
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (null != notificationManager) {
                notificationManager.cancelAll();
            }
            Notification notification = createNotification();
            if (notification != null) {
                final int notificationId = 412;
                // A constant id means a later call replaces the same notification rather than
                // adding one.
                startForeground(notificationId, notification);
                foreground = true;
            }
        }
    }

    private Notification createNotification() {

        // Channels exist only on API 26 and later. The id here must match the one given to the
        // builder below, or the notification would target a channel that does not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelID = "com.zentalia.lpvr.avslib.MUSIC_CHANNEL_ID";
            NotificationChannel notificationChannel = new NotificationChannel(channelID, "LPVR_Channel_ID", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Channel ID for LPVR");
            notificationChannel.setShowBadge(false);
            notificationChannel.setSound(null, null);
            if(null != notificationManager) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "com.zentalia.lpvr.avslib.MUSIC_CHANNEL_ID")
                .setSound(null);
        return builder.build();

    }

    private void registerNetworkCallback() {
        if (connectivityManager != null) {

            // An empty NetworkRequest matches networks with default capabilities. The callback is
            // stored in the field so that onDestroy can unregister it.
            connectivityManager.requestNetwork(new NetworkRequest.Builder().build(), networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);
                    Logger.info(TAG, "网络可用..." + isNetworkConnected());
                    // Cancelling makes the open downchannel fail, and its finally block reconnects
                    // after 2 s, presumably over the new network.
                    cancelDownchannelCall();
                    getAvsManager().sendConnectionState();
                    notifyNetworkConnectivity();
                }

                @Override
                public void onLost(Network network) {
                    super.onLost(network);
                    // A lost network only reports state. The downchannel is left to fail on its
                    // own or to be cancelled by the heartbeat or the timer.
                    Logger.info(TAG, "网络不可用..." + isNetworkConnected());
                    getAvsManager().sendConnectionState();
                    notifyNetworkConnectivity();
                }
            });
        }
    }

    /**
     * Returns false when there is no connectivity manager or no active network. Otherwise it
     * reports whether the active network is connected.
     */
    boolean isNetworkConnected() {
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (null != activeNetworkInfo) {
                return activeNetworkInfo.isConnected();
            }
        }
        return false;
    }


    /**
     * synchronized only guards submitting the task. Each task is one connection attempt, and its
     * finally block calls this method again, so one call starts a retry loop. If the account is
     * null, not valid, or fails the login check, the task returns before the try block, and the
     * loop ends with no retry.
     */
    synchronized void openDownChannel() {

        ThreadPoolUtil.getInstance().getDownchannelThread().execute(new Runnable() {
            @Override
            public void run() {
                if (account != null) {
                    if (account.getState() == LPAlexaAccount.LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID) {
                        if (account.checkLoginState(true)) {
                            ResponseBody downchannelResponse = null;
                            try {
                                // A zero timeout means no timeout in OkHttp, so the stream can
                                // stay open indefinitely until the server closes it or the call is
                                // cancelled.
                                OkHttpClient client = ClientUtil.getInstance().getDefaultClient().newBuilder()
                                        .connectTimeout(0, TimeUnit.MILLISECONDS)
                                        .readTimeout(0, TimeUnit.MILLISECONDS)
                                        .writeTimeout(0, TimeUnit.MILLISECONDS)
                                        .build();
                                Request request = new Request.Builder()
                                        .url(getAvsManager().getDirectivesUrl())
                                        .get()
                                        .addHeader("Authorization", "Bearer " + account.getAccessToken())
                                        .build();
                                // Stored before execute so other threads can cancel this call
                                // while it blocks.
                                call = client.newCall(request);
                                Response response = call.execute();
                                downchannelResponse = response.body();
                                if (downchannelResponse != null) {
                                    // On an error status the body is read and parsed as an
                                    // AvsExceptionMessage. The code
                                    // UNAUTHORIZED_REQUEST_EXCEPTION, matched without regard to
                                    // case, logs the account out. The return still passes through
                                    // finally, so another attempt follows 2 s later.
                                    if(!response.isSuccessful()) {
                                        String s = downchannelResponse.string();
                                        Logger.info(TAG, "openDownChannel error : " + response.code() + s);
                                        AvsExceptionMessage avsExceptionMessage = GsonCore.fromJson(s, AvsExceptionMessage.class);
                                        if (avsExceptionMessage != null && avsExceptionMessage.getPayload() != null && !TextUtils.isEmpty(avsExceptionMessage.getPayload().getCode())) {
                                            if (avsExceptionMessage.getPayload().getCode().equalsIgnoreCase("UNAUTHORIZED_REQUEST_EXCEPTION")) {
                                                getAvsManager().getAccount().logOut();
                                            }
                                        }
                                        return;
                                    }

                                    // Only the first success starts native comms with the device
                                    // IP. It then reports network state, which
                                    // notifyNetworkConnectivity skips until commsStarted is true.
                                    if (!commsStarted) {
                                        commsStarted = true;
                                        LPAVSCommsJNI.get().startComms(NetworkUtils.getIPAddress(ZentaLiaAVSConnectionService.this));
                                        notifyNetworkConnectivity();
                                    }
                                    notifyAvsConnectivity(true);
                                    Logger.debug(TAG, "openDownchannel success...");
                                    if (getAvsManager().getPlayer() != null) {
                                        getAvsManager().getPlayer().updateState();
                                    }
                                    // Only a 2xx result of this sync arms the timer, starts the
                                    // heartbeat and reports online. Other codes, failure and
                                    // complete do nothing.
                                    getAvsManager().enqueueEvent(LPAVSEvent.getSynchronizeStateEvent(), "", new AvsSendEventCallback() {
                                        @Override
                                        public void success(int code) {
                                            if (code >= 200 && code < 300) {
                                                // Removing the pending message first keeps at most
                                                // one timeout queued, so each successful sync
                                                // restarts the 50-minute countdown.
                                                if (timeoutHandler.hasMessages(50)) {
                                                    timeoutHandler.removeMessages(50);
                                                }
                                                timeoutHandler.sendEmptyMessageDelayed(50, 50 * 60 * 1000L);

                                                // One heartbeat chain at a time: a reconnect while
                                                // it still pings starts no second one.
                                                if (!heartbeating) {
                                                    heartbeating = true;
                                                    startHeartbeat();
                                                }
                                                if (stateChangeListener != null) {
                                                    stateChangeListener.onOnline();
                                                }
                                            }
                                        }

                                        @Override
                                        public void complete() {

                                        }

                                        @Override
                                        public void failure() {

                                        }
                                    });
                                    // Blocks while reading the multipart stream with the boundary
                                    // taken from the response, until the stream ends or the call
                                    // is cancelled.
                                    systemHandler.handleMultipartResponse(downchannelResponse, ResponseParser.getBoundary(response));

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Cancels the stored call so no request is left running after a
                                // failure in parsing or handling.
                                cancelDownchannelCall();
                                Logger.info(TAG, "exception ::: " + e.toString() + "\n" + Arrays.toString(e.getStackTrace()).replace(",", "\n"));
                            } finally {
                                // onOffline fires on every exit that reaches the finally block,
                                // including error responses where onOnline never fired. It runs on
                                // the downchannel thread.
                                if (stateChangeListener != null) {
                                    stateChangeListener.onOffline();
                                }
                                if (downchannelResponse != null) {
                                    downchannelResponse.close();
                                }
                                // evictAll closes the idle connections in the shared client's
                                // pool, so the next attempt does not reuse a connection from the
                                // failed stream.
                                ClientUtil.getInstance().getDefaultClient().connectionPool().evictAll();
                                Logger.info(TAG, "未关闭的连接" + ClientUtil.getInstance().getDefaultClient().connectionPool().connectionCount() + "\n" + "空闲的连接" + ClientUtil.getInstance().getDefaultClient().connectionPool().idleConnectionCount());
                                notifyAvsConnectivity(false);
                                // This sleep and recursive call run on every exit from the task,
                                // including the early return after an error response and after
                                // exceptions. The downchannel is therefore reopened every 2 s
                                // until the account state is no longer 0, the login check fails
                                // or the service is destroyed.
                                SystemClock.sleep(2000);
                                if (!destroyed) {
                                    openDownChannel();
                                }
                            }
                        }
                    }
                }
            }
        });


    }

    /**
     * Does nothing until commsStarted is true.
     */
    private void notifyAvsConnectivity(boolean connect) {
        if (commsStarted) {
            LPAVSCommsJNI.get().handleCommsAvsConnectivityEvent(connect);
        }
    }

    /**
     * Ignored until comms have started, so a mute request made earlier is not applied later.
     */
    void setMuted(boolean mute) {
        if (commsStarted) {
            if (mute) {
                LPAVSCommsJNI.get().commsMuteSelf();
            } else {
                LPAVSCommsJNI.get().commsUnmuteSelf();
            }
        }
    }

    private void notifyNetworkConnectivity() {
        if (commsStarted) {
            String ipAddress = NetworkUtils.getIPAddress(this);
            // TextUtils.isEmpty is also true for null, so the native call always receives a
            // non-null string.
            if (TextUtils.isEmpty(ipAddress)) {
                ipAddress = "";
            }
            LPAVSCommsJNI.get().handleCommsNetworkConnectivityEvent(isNetworkConnected(), ipAddress);
        }
    }

    /**
     * Cancels only the stored downchannel call. The isCanceled check skips a call that is already
     * cancelled.
     */
    void cancelDownchannelCall() {
        if (call != null && !call.isCanceled()) {
            call.cancel();

        }
    }

    /**
     * Each task sends one ping. On success it sleeps four minutes on the heartbeat thread and
     * calls this method again, which submits the next task. A failed ping, an error status, an
     * IOException or a failed login check ends the chain: heartbeating is cleared and the
     * downchannel is cancelled, and a successful reconnect and sync then start a new chain.
     */
    private void startHeartbeat() {
        if (account != null) {
            ThreadPoolUtil.getInstance().getSendHeartbeatThread().execute(new Runnable() {
                @Override
                public void run() {
                    boolean currentLoopOK;
                    ResponseBody response = null;
                    boolean nextLoopOK = false;
                    Logger.debug(TAG, "Sending heartbeat");
                    try {
                        if (account.checkLoginState(false)) {
                            Request request = new Request.Builder()
                                    .url(getAvsManager().getPingUrl())
                                    .get()
                                    .addHeader("Authorization", "Bearer " + account.getAccessToken())
                                    .build();
                            // newBuilder shares the default client's connection pool, so the
                            // downchannel worker's evictAll also affects idle ping connections.
                            OkHttpClient client = ClientUtil.getInstance().getDefaultClient().newBuilder().build();
                            // This local call shadows the field, so cancelDownchannelCall never
                            // cancels a ping.
                            Call call = client.newCall(request);
                            Response pingResponse = call.execute();
                            response = pingResponse.body();
                            if(pingResponse.isSuccessful()){
                                nextLoopOK = true;
                                Logger.debug(TAG, "Sending heartbeat Success");
                            } else if(response != null){
                                String s = response.string();
                                Logger.info(TAG, "sendHeartbeat error : " + pingResponse.code() + s);
                                AvsExceptionMessage avsExceptionMessage = GsonCore.fromJson(s, AvsExceptionMessage.class);
                                if (avsExceptionMessage != null && avsExceptionMessage.getPayload() != null && !TextUtils.isEmpty(avsExceptionMessage.getPayload().getCode())) {
                                    if (avsExceptionMessage.getPayload().getCode().equalsIgnoreCase("UNAUTHORIZED_REQUEST_EXCEPTION")) {
                                        getAvsManager().getAccount().logOut();
                                    }
                                }
                            }
                        }

                    } catch (IOException e) {
                        // nextLoopOK is still false here, so the chain ends after this ping.
                        e.printStackTrace();
                        Logger.info(TAG, "Sending heartbeat Failure : " + e.toString());
                    } catch (Throwable t) {
                        // unexpected failure: drop the downchannel before propagating
                        if (response != null) {
                            response.close();
                        }
                        // Clears the flag before rethrowing so that a later 2xx sync can start a
                        // fresh chain.
                        heartbeating = false;
                        cancelDownchannelCall();
                        throw t;
                    } finally {
                        if (response != null) {
                            response.close();
                        }
                        // Copied in finally so that the decision below sees whether this ping
                        // succeeded, whichever path it took.
                        currentLoopOK = nextLoopOK;
                    }

                    if (currentLoopOK) {
                        // ping again in 4 minutes
                        SystemClock.sleep(4 * 60000);
                        startHeartbeat();
                    }else{
                        heartbeating = false;
                        cancelDownchannelCall();
                    }
                }
            });
        }
    }


    /**
     * getService returns the outer instance. This works only for clients in the service's own
     * process.
     */
    public class DownchannelBinder extends Binder {
        public ZentaLiaAVSConnectionService getService() {
            return ZentaLiaAVSConnectionService.this;
        }
    }

    /**
     * onOnline is called after a 2xx synchronize-state result. onOffline is called each time a
     * downchannel attempt reaches its finally block, so one open-and-close cycle gives at most one
     * of each.
     */
    public interface DownChannelStateChangeListener {
        void onOnline();

        void onOffline();
    }


}
