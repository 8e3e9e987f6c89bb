/*
 * Connects a device's cloud account to AWS IoT as a single shared object. Every cloud operation
 * first asks the account for a token, then either makes an HTTP call for default or live location,
 * or registers the device over MQTT and listens on its shadow topics. After connecting, messages
 * on the shadow update/accepted topic become a Call, Page or Navigate command. Each command dials
 * a number, searches local contacts, opens navigation or hands a choice to the
 * IotSubscribeCallback, and a reported state is then published back. The contact list field is
 * shared between the contact search and that report.
 */
package com.zentalia.lpvr.iotlib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.zentalia.log.Logger;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.LPAlexaAccount.LpAlexaAccountState;
import com.zentalia.lpvr.iotlib.iot.action.IOTAccountRequestManager;
import com.zentalia.lpvr.iotlib.iot.action.IOTLocalPreference;
import com.zentalia.lpvr.iotlib.iot.action.MqttHelper;
import com.zentalia.lpvr.iotlib.iot.model.ContactBean;
import com.zentalia.lpvr.iotlib.iot.model.NavigateBean;
import com.zentalia.lpvr.iotlib.iot.model.PublishBean;
import com.zentalia.lpvr.iotlib.iot.model.SubscribeTopicBean;
import com.zentalia.lpvr.iotlib.iot.model.callback.IotSubscribeCallback;
import com.zentalia.lpvr.iotlib.iot.model.upload.DefaultLocationUpload;
import com.zentalia.lpvr.iotlib.iot.model.upload.LocationUpload;
import com.zentalia.lpvr.iotlib.okhttp.HttpRequestUtils;
import com.zentalia.lpvr.iotlib.okhttp.OkHttpResponseItem;
import com.zentalia.lpvr.lpvrbean.LPLocation;
import com.zentalia.lpvr.lpvrbean.ResponseEntity;
import com.zentalia.lpvr.lpvrbean.interfaces.context.ContextPool;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.DestinationBean;
import com.zentalia.lpvr.lpvrcallback.IotCloudCallback;
import com.zentalia.lpvr.utils.AvsUtil;
import com.zentalia.lpvr.utils.GsonCore;

import java.util.ArrayList;
import java.util.List;

public class LPAWSIOTManager {

    /**
     * The lint warning is suppressed because the static instance keeps a Context, which the
     * constructor takes as the application context.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile LPAWSIOTManager instance;
    /**
     * Supplies tokens for every cloud call; it is built with a reference back to this manager.
     */
    private final LPAWSIOTAccount account;
    private final Context appContext;
    /**
     * ANDROID_ID of this device. It is used as the thing name in every shadow topic, as the id
     * passed to subscribe, and in live location uploads.
     */
    private String androidId;
    /**
     * Matches from the latest contact search. It is cleared at the start of each update message
     * and reported back in the published state, so it only reflects the most recent message.
     */
    private List<ContactBean> contactList;
    /**
     * Receives choices the user must make: several contacts, several places, a page ordinal or a
     * destination notice. It may be null, and every use checks for that.
     */
    private IotSubscribeCallback subscribeCallback;

    /**
     * The order matters. The request manager and preferences are set up before the account is
     * built, and androidId is read before registerDevice, whose later subscriptions use it in
     * their topics.
     */
    private LPAWSIOTManager(@NonNull Context context) {
        this.contactList = new ArrayList<>();
        // Only the application context is kept, so the long-lived singleton does not hold on to an
        // activity.
        this.appContext = context.getApplicationContext();
        IOTAccountRequestManager.configure(false);
        IOTLocalPreference.init(context);
        this.account = new LPAWSIOTAccount(context, this);
        this.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Connects to MQTT at startup only when the stored account is already valid; otherwise
        // registerDevice has to be called later.
        if (this.account.getAccountState() == LpAlexaAccountState.LP_ALEXA_ACCOUNT_VALID) {
            registerDevice(false);
        }
    }

    /**
     * Creates the instance lazily with double-checked locking; the volatile field makes the fully
     * built instance visible to other threads. The context passed on later calls is ignored.
     */
    public static LPAWSIOTManager getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (LPAVSManager.class) {
                if (instance == null) {
                    instance = new LPAWSIOTManager(context);
                }
            }
        }
        return instance;
    }

    public LPAWSIOTAccount getLPAWSIOTAccount() {
        return account;
    }

    public void setIotSubscribeCallback(IotSubscribeCallback subscribeCallback) {
        this.subscribeCallback = subscribeCallback;
    }

    /**
     * Fails at once on an empty deviceId. Otherwise it requests a token and parses the HTTP body
     * into a ResponseEntity. Only a code of "0" is success; any other code fails with the server
     * message, and an empty or unparsable body fails with a bare exception.
     */
    public void iotGetDefaultLocation(final String deviceId, @NonNull final IotCloudCallback callback) {
        if (account != null) {
            if (TextUtils.isEmpty(deviceId)) {
                callback.onFailure("Incomplete information...");
                return;
            }
            account.requestToken(new TokenCallback() {
                @Override
                public void onTokenReceived(String token) {
                    IOTAccountRequestManager.getLocation(deviceId, token,
                            new HttpRequestUtils.ResultCallback() {
                                @Override
                                public void onSuccess(Object result) {
                                    // Any result that is not an OkHttpResponseItem is reported as
                                    // a failure instead of being cast.
                                    if (result == null || !(result instanceof OkHttpResponseItem)) {
                                        callback.onFailure(new Exception());
                                        return;
                                    }
                                    OkHttpResponseItem item = (OkHttpResponseItem) result;
                                    String body = item.body;
                                    Logger.log("LPAWSIOTManager", "获取默认位置成功 : body === " + body);
                                    if (!TextUtils.isEmpty(body)) {
                                        ResponseEntity responseEntity = GsonCore.fromJson(body, ResponseEntity.class);
                                        if (responseEntity != null) {
                                            // For example, a code of "1" sends getMessage() to
                                            // onFailure as text, while a code of "0" hands the
                                            // whole entity to onSuccess.
                                            if (TextUtils.equals("0", responseEntity.getCode())) {
                                                callback.onSuccess(responseEntity);
                                            } else {
                                                callback.onFailure(responseEntity.getMessage());
                                            }
                                        } else {
                                            callback.onFailure(new Exception());
                                        }
                                    } else {
                                        callback.onFailure(new Exception());
                                    }
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    e.printStackTrace();
                                    callback.onFailure(e);
                                }
                            });
                }

                @Override
                public void onNotLoggedIn() {
                    callback.onFailure("not login");
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    callback.onFailure(e);
                }
            });
        }
    }

    /**
     * Writes into the shared ContextPool rather than this manager, so code reading mLatitude and
     * mLongitude there sees the new point; nothing is sent to the cloud.
     */
    public void setDestination(double latitude, double longitude) {
        ContextPool.getInstance().mLatitude = latitude;
        ContextPool.getInstance().mLongitude = longitude;
    }

    /**
     * Uses the same token, request and response handling as iotGetDefaultLocation, but sends the
     * given upload to saveDefaultLocation without checking it first.
     */
    public void iotUploadDefaultLocation(@NonNull final DefaultLocationUpload upload, @NonNull final IotCloudCallback callback) {
        if (this.account != null) {
            this.account.requestToken(new TokenCallback() {
                @Override
                public void onTokenReceived(String token) {
                    IOTAccountRequestManager.saveDefaultLocation(upload,
                            token,
                            new HttpRequestUtils.ResultCallback() {
                                @Override
                                public void onSuccess(Object result) {
                                    if (result == null || !(result instanceof OkHttpResponseItem)) {
                                        callback.onFailure(new Exception());
                                        return;
                                    }
                                    OkHttpResponseItem item = (OkHttpResponseItem) result;
                                    String body = item.body;
                                    Logger.log("LPAWSIOTManager", "上传默认位置成功 : body === " + body);
                                    if (!TextUtils.isEmpty(body)) {
                                        ResponseEntity responseEntity = GsonCore.fromJson(body, ResponseEntity.class);
                                        if (responseEntity != null) {
                                            if (TextUtils.equals("0", responseEntity.getCode())) {
                                                callback.onSuccess(responseEntity);
                                            } else {
                                                callback.onFailure(responseEntity.getMessage());
                                            }
                                        } else {
                                            callback.onFailure(new Exception());
                                        }
                                    } else {
                                        callback.onFailure(new Exception());
                                    }
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    e.printStackTrace();
                                    callback.onFailure(e);
                                }
                            });
                }

                @Override
                public void onNotLoggedIn() {
                    callback.onFailure("not login");
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    callback.onFailure(e);
                }
            });
        }
    }

    /**
     * Sends the current location with androidId and no result for the caller. Outcomes are only
     * logged, and a missing login is ignored.
     */
    public void iotUploadLocation() {
        if (this.account != null) {
            this.account.requestToken(new TokenCallback() {
                @Override
                public void onTokenReceived(String token) {
                    // When the location utility has no fix, 0.0, 0.0 is sent, which cannot be told
                    // apart from a real position at that point.
                    double latitude = 0.0D;
                    double longitude = 0.0D;
                    LPLocation lpLocation = LPAVSManager.getInstance(appContext).getLocationUtil().getLpLocation();
                    if (lpLocation != null) {
                        latitude = lpLocation.getLatitude();
                        longitude = lpLocation.getLongitude();
                    }
                    Logger.log("LPAWSIOTManager", "开始上传位置...");
                    final LocationUpload upload = new LocationUpload(latitude, longitude, androidId);
                    IOTAccountRequestManager.saveLiveLocation(upload, token, new HttpRequestUtils.ResultCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            if (result != null && result instanceof OkHttpResponseItem) {
                                OkHttpResponseItem item = (OkHttpResponseItem) result;
                                Logger.log("LPAWSIOTManager", "位置上传结果 : body === " + item.body);
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            e.printStackTrace();
                        }
                    });
                }

                @Override
                public void onNotLoggedIn() {

                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    /**
     * Gets a token, then registers and connects over MQTT with androidId and the fixed strings
     * DEVICE and SPEAKER. forceRefresh is passed through to MqttHelper. Both shadow subscriptions
     * are made only after the connection is reported.
     */
    public void registerDevice(final boolean forceRefresh) {
        System.out.println("androidId == " + this.androidId);
        this.account.requestToken(new TokenCallback() {
            @Override
            public void onTokenReceived(String token) {
                MqttHelper.getInstance(appContext).registerAndConnect(token, forceRefresh, androidId, null, "DEVICE", "SPEAKER", new MqttHelper.OnConnectedListener() {
                    @Override
                    public void onConnected() {
                        Logger.log("LPAWSIOTManager", "设备注册成功...");
                        subscribeTopicUpdate();
                        subscribeTopicGet();
                    }
                });
            }

            @Override
            public void onNotLoggedIn() {

            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Closes the shared MqttHelper connection; registerDevice is needed to connect and subscribe
     * again.
     */
    public void disconnect() {
        MqttHelper.getInstance(appContext).disconnect();
    }

    /**
     * Each message on this topic carries a desired command. The handler acts on it and answers by
     * publishing a reported state with desired cleared.
     */
    public void subscribeTopicUpdate() {
        // For example, with androidId "abc" the topic is $aws/things/abc/shadow/update/accepted.
        final String topicUpdate = String.format("$aws/things/%s/shadow/update/accepted", this.androidId);
        MqttHelper.getInstance(appContext).subscribe(topicUpdate, this.androidId, new MqttHelper.OnMessageArrived() {
            @Override
            public void onNewMessage(String response) {
                Logger.log("LPAWSIOTManager", "Update订阅成功 : response === " + response);
                if (!TextUtils.isEmpty(response)) {
                    SubscribeTopicBean subscribeTopicBean = GsonCore.fromJson(response, SubscribeTopicBean.class);
                    // Cleared before parsing so the report never carries contacts from an earlier
                    // message; any command other than a name-based Call reports an empty list.
                    contactList.clear();

                    // Starting empty means the report still carries empty origin and card values
                    // when the message has no desired state.
                    String origin = "";
                    String simpleCard = "";
                    if (subscribeTopicBean != null) {
                        System.out.println("subscribeTopicBean === " + subscribeTopicBean.toString());
                        SubscribeTopicBean.StateBean topicBeanState = subscribeTopicBean.getState();
                        if (topicBeanState != null && topicBeanState.getDesired() != null) {
                            System.out.println("topicBeanState === " + topicBeanState.toString());

                            simpleCard = topicBeanState.getDesired().getSimpleCard();
                            origin = topicBeanState.getDesired().getOrigin();
                            if (!TextUtils.isEmpty(simpleCard)) {
                                // Card values other than the three cases fall through and do
                                // nothing, yet are still reported below with a success result.
                                switch (simpleCard) {
                                    case "Call":
                                        // Without a number, the name is searched locally. Exactly
                                        // one match is dialled directly, while zero or several go
                                        // to the callback. For example, searching "an" that
                                        // matches "Ann" and "Dan" sends both entries.
                                        if (TextUtils.isEmpty(topicBeanState.getDesired().getContactPhoneNumber())) {
                                            queryContactsByName(topicBeanState.getDesired().getContactName());
                                            if (!contactList.isEmpty() && contactList.size() == 1) {
                                                callPhoneNumber(contactList.get(0).getContactPhoneNumber());
                                            } else {
                                                if (subscribeCallback != null) {
                                                    // A copy is passed because contactList is cleared
                                                    // again when the next message arrives.
                                                    subscribeCallback.onContactsListMessageCome(new ArrayList<>(contactList));
                                                }
                                            }
                                        } else {
                                            callPhoneNumber(topicBeanState.getDesired().getContactPhoneNumber());
                                        }
                                        break;

                                    case "Page":
                                        if (subscribeCallback != null) {
                                            // Only forwards the ordinal number from the message to
                                            // the callback.
                                            subscribeCallback.onSelected(topicBeanState.getDesired().getOrdinalNumber());
                                        }
                                        break;

                                    case "Navigate":
                                        // A single place is opened straight away with the navigate
                                        // value, and several places go to the callback as a
                                        // NavigateBean. A null list does nothing, while an empty
                                        // list also goes to the callback because its size is not
                                        // 1.
                                        List<SubscribeTopicBean.StateBean.DesiredBean.PlaceListBean> placeList = topicBeanState.getDesired().getPlaceList();
                                        if (placeList != null) {
                                            if (placeList.size() == 1) {
                                                skipGoogleMap(placeList.get(0).getPlaceId(), topicBeanState.getDesired().getNavigateValue());
                                            } else {
                                                if (subscribeCallback != null) {
                                                    subscribeCallback.onNavigateListMessageCome(new NavigateBean(topicBeanState.getDesired().getNavigateValue(), placeList));
                                                }
                                            }
                                        }
                                        break;
                                }
                            }
                        }
                    }


                    // Skips messages whose desired state is already null. The device's own report
                    // below has desired null, and without this check its echo on the accepted
                    // topic would trigger another publish. The test is a plain text prefix, so it
                    // depends on exact key order and spacing.
                    if (!response.startsWith("{\"state\":{\"desired\":null,")) {
                        PublishBean publishBean = new PublishBean();
                        // The report clears desired and records the origin, the card, a fixed
                        // "success" result and the matched contacts.
                        publishBean.getState().setDesired(null);
                        publishBean.getState().getReported().setOrigin(origin);
                        publishBean.getState().getReported().setSimpleCard(simpleCard);
                        publishBean.getState().getReported().setResult("success");
                        publishBean.getState().getReported().getResultObj().setContactList(contactList);
                        String publishString = GsonCore.toJson(publishBean);

                        StringBuilder stringBuilder = new StringBuilder(publishString);
                        // Index 10 falls just after the ten characters {"state":{ when the JSON
                        // begins that way, so the inserted field becomes the first member of the
                        // state object.
                        stringBuilder.insert(10, "\"desired\":null,");
                        publishString = stringBuilder.toString();
                        Logger.log("LPAWSIOTManager", "publish : " + publishString);
                        // Hack to put desired : null in payload
                        MqttHelper.getInstance(appContext)
                                .publish(String.format("$aws/things/%s/shadow/update", androidId),
                                        publishString);
                    }
                }

            }
        });
    }

    /**
     * Responses on the get/accepted topic are only logged through printLongLog; nothing is parsed
     * or stored.
     */
    public void subscribeTopicGet() {
        final String topicGet = String.format("$aws/things/%s/shadow/get/accepted", this.androidId);
        MqttHelper.getInstance(appContext).subscribe(topicGet, this.androidId, new MqttHelper.OnMessageArrived() {
            @Override
            public void onNewMessage(String response) {
                AvsUtil.printLongLog("LPAWSIOTManager", "Get订阅成功 : response === " + response);
            }
        });
    }

    /**
     * Hands off to the location utility of the LPAVSManager singleton, passing the application
     * context, the place id and the navigate value.
     */
    public void skipGoogleMap(String placeId, String navigateValue) {
        LPAVSManager.getInstance(appContext).getLocationUtil().skipGoogleMap(appContext, placeId, navigateValue);
    }

    /**
     * Passes destination notices to the subscribe callback, and drops them when none is set.
     */
    public void onSetDestinationNotify(DestinationBean navigationBean) {
        if (subscribeCallback != null) {
            subscribeCallback.onLPAVSSetDestinationNotify(navigationBean);
        }
    }

    // query contacts list by name
    private void queryContactsByName(String name) {
        // An empty name leaves contactList empty, so a Call with neither number nor name ends with
        // the callback receiving an empty list.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        ContentResolver contentResolver = appContext.getContentResolver();
        // query contacts basic info
        Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        // A null cursor shows a toast and leaves the list empty.
        if (cursor == null) {
            AvsUtil.showLongToast(appContext, "Call error...");
            return;
        }
        // iterative contacts info
        while (cursor.moveToNext()) {
            //query name
            int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
            String nameVal = cursor.getString(nameFieldColumnIndex);
            System.out.println("姓名 === " + nameVal);
            // Matching is a case-insensitive substring test, so "ann" matches both "Ann Lee" and
            // "Joanna". A contact with no non-empty number is never added.
            if (!TextUtils.isEmpty(nameVal) && nameVal.toLowerCase().contains(name.toLowerCase())) {
                ContactBean contactBean = new ContactBean();
                contactBean.setContactName(nameVal);
                // query phone number
                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                // The contact id is joined into the selection text, so only the numbers of that
                // one contact are returned.
                Cursor phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId, null, null);
                // If the phone query fails, the outer cursor is closed and the search stops,
                // keeping the matches found so far.
                if (phoneCursor == null) {
                    cursor.close();
                    return;
                }
                while (phoneCursor.moveToNext()) {
                    // Dashes and spaces are stripped, so "555-12 34" becomes "5551234".
                    String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA)).replace("-", "").replace(" ", "");
                    System.out.println("PhoneNumber === " + phoneNumber);
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        contactBean.setContactPhoneNumber(phoneNumber);
                        contactList.add(contactBean);
                        // Stopping at the first non-empty number keeps one entry per contact.
                        break;
                    }
                }
                phoneCursor.close();
            }
        }
        cursor.close();
    }

    /**
     * Dials at once with ACTION_CALL only if CALL_PHONE is granted; otherwise the call is dropped
     * without notice. FLAG_ACTIVITY_NEW_TASK is set because the activity is started from the
     * application context.
     */
    public void callPhoneNumber(String phoneNumber) {
        if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.CALL_PHONE) !=
                PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Logger.log("LPAWSIOTManager", "start call number = " + phoneNumber);
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    /**
     * Result of account.requestToken. Every caller in this class makes its cloud call only from
     * onTokenReceived.
     */
    public interface TokenCallback {

        void onTokenReceived(String token);

        void onNotLoggedIn();

        void onError(Exception e);

    }

}
