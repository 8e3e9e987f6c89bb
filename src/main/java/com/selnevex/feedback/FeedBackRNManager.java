/*
 * Exposes a React Native module that bundles the app's logs with user feedback and passes them to
 * FeedbackUploader on a background thread. Both the JS-facing SendFeedback and the Java-facing
 * sendFeedback fill a LogInfoItem with the project name (spaces removed), subject, email and
 * comment, then call uploadlog. The constructor stores itself as the static instance and at once
 * submits an "App Opened" report with no callback. The JS callback receives (error,
 * confirmationId): null and the ID on success, or a message and an empty string on failure.
 */
package com.selnevex.feedback;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.zentalia.log.Logger;
import com.zentalia.lpvr.iotlib.okhttp.IOkHttpRequestCallback;
import com.zentalia.lpvr.iotlib.okhttp.OkHttpResponseItem;
import com.zentalia.lpvr.utils.ThreadPoolUtil;
import com.selnevex.MainApplication;
import com.selnevex.bean.LogInfoItem;

public class FeedBackRNManager extends ReactContextBaseJavaModule {

    private static final String TAG = "FeedBackRNManager";
    private final ReactApplicationContext mReactContext;
    private static FeedBackRNManager mInstance;
    /**
     * Holds the confirmation ID from the latest successful upload; it is written inside the
     * upload's success callback.
     */
    private String confirmId = "";

    public FeedBackRNManager(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        // Each construction replaces the static instance, so getInstance returns the most recently
        // created module, or null before any exists.
        mInstance = this;
        // Runs during construction, so every module creation starts a full log zip and upload.
        sendFeedback("btSmart App", "", "App Opened");
    }

    public static FeedBackRNManager getInstance() {
        return mInstance;
    }

    public void sendFeedback(String subject, String email, String comment) {
        LogInfoItem reportLogs = new LogInfoItem();
        // Spaces are stripped, so "My App" becomes "MyApp", and that string is the folder name in
        // the upload URL.
        reportLogs.appName = MainApplication.instance.mProject.replaceAll(" ", "");
        reportLogs.subject = subject;
        reportLogs.email = email;
        reportLogs.desc = comment;
        uploadlog(reportLogs, null);
    }

    @Override
    public String getName() {
        return TAG;
    }

    //called from JS to upload the logs together with the user's feedback
    @ReactMethod
    public void SendFeedback(ReadableMap param, final Callback callback) {
        // The keys subject, email and comment must match the map the JS side sends.
        String subject = param.getString("subject");
        String email = param.getString("email");
        String desc = param.getString("comment");
        System.out.println(subject + "   " + email + "   " + desc);
        String appName = MainApplication.instance.mProject.replaceAll(" ", "");
        LogInfoItem reportLogs = new LogInfoItem();
        reportLogs.appName = appName;
        reportLogs.subject = subject;
        reportLogs.email = email;
        reportLogs.desc = desc;
        uploadlog(reportLogs, callback);
    }

    /**
     * A null item gets ("error", "") right away. Otherwise the logger is flushed on the calling
     * thread before the worker starts zipping the log files.
     */
    private void uploadlog(final LogInfoItem reportLogs, final Callback callback) {
        if (reportLogs == null) {
            if (callback != null) {
                callback.invoke("error", "");
            }
            return;
        }

        Logger.log(TAG, "subject = " + reportLogs.subject + " email = " + reportLogs.email + " desc = " + reportLogs.desc);
        Logger.flush();
        // The upload zips files, sleeps for a second and makes network calls, so it runs on the
        // cached thread pool and not on the caller's thread.
        ThreadPoolUtil.getInstance().getCachedThread().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    FeedbackUploader.upload(reportLogs, new IOkHttpRequestCallback() {
                        @Override
                        public void onSuccess(Object response) {
                            super.onSuccess(response);
                            if (response == null) {
                                // A null response is routed through onFailure, so the callback
                                // still receives one error result.
                                onFailure(new Exception("error"));
                            } else {
                                if (response instanceof OkHttpResponseItem) {
                                    OkHttpResponseItem rep = (OkHttpResponseItem) response;
                                    // FeedbackUploader replaces the body with the hex confirmation
                                    // ID, so this value is that ID, such as "fff", and not the
                                    // server's reply.
                                    confirmId = rep.body;
                                    if (callback != null) {
                                        callback.invoke(null, confirmId);
                                    }
                                    Logger.log(TAG, "uploadLogs onSuccess: " + rep.body);
                                } else {
                                    if (callback != null) {
                                        callback.invoke("error", "");
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            super.onFailure(e);
                            String msg = "error";
                            if (callback != null) {
                                if (e != null) {
                                    // The exception message replaces the default only when a
                                    // callback exists, so with no callback the log line always
                                    // shows "error".
                                    msg = e.getMessage();
                                }
                                callback.invoke(msg, "");

                            }
                            Logger.log(TAG, "uploadLogs onFailure: " + msg);
                        }
                    });

                } catch (Exception e) {
                    // Catches exceptions thrown synchronously by FeedbackUploader.upload, such as
                    // during zipping, and passes the message to JS.
                    if (callback != null) {
                        callback.invoke(e.getMessage(), "");
                    }
                    e.printStackTrace();
                }

            }
        });
    }

}
