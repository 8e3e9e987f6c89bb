/*
 * Wraps a Paho Android MQTT client that listens on a control topic and follows the request topic
 * that topic assigns to this client. connect creates the client on first use and connects with
 * automatic reconnect and a persistent session, then subscribes to the control topic from
 * ServerConfig. A control message naming this client ID moves the single kept request subscription
 * to the named topic plus "/request", dropping the old one. Messages on request topics reach the
 * MqttListener without that suffix, and publish sends to whatever topic the caller gives.
 */
package com.zentalia.mqtt.presenter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.widget.Toast;

import com.zentalia.mqtt.model.ServerConfig;
import com.zentalia.mqtt.log.ClientIdUtil;
import com.zentalia.mqtt.log.LogRouter;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttPresenter
{
    /**
     * Last request topic whose subscribe succeeded (the control topic is not kept here). unsubscribe
     * sets it to null even when the call throws.
     */
    private String subscribedTopic = "";
    /**
     * Static, so every presenter in the process uses the same ID, which is also the value control
     * messages are matched against.
     */
    private static String clientId = ClientIdUtil.getClientId();
    private ServerConfig serverConfig;
    private MqttAndroidClient mqttClient;
    private Context context;
    private MqttListener listener;

    public MqttPresenter(Context context, ServerConfig serverConfig, MqttListener listener)
    {
        this.context = context;
        this.serverConfig = serverConfig;
        this.listener = listener;
        LogRouter.log("MqttPresenter", "clientId: " + clientId);
    }

    private String buildServerUri()
    {
        if (serverConfig != null)
        {
            return "tcp://" + serverConfig.getHost() + ":" + serverConfig.getPort();
        }
        return "";
    }

    /**
     * connect and publish skip their work when this is false, without telling the listener.
     */
    private boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.isAvailable())
        {
            LogRouter.log("MqttPresenter", "MQTT当前网络名称：" + activeNetInfo.getTypeName());
            return true;
        } else
        {
            LogRouter.log("MqttPresenter", "MQTT 没有可用网络");
            return false;
        }
    }

    /**
     * Returns the topic only if the message lists this client ID in its client array:
     * {"client":["a","b"],"topic":"t"} with ID b returns t. A missing or non-array client field,
     * an unlisted ID, a missing topic or malformed JSON all give null.
     */
    private String parseTopic(String message)
    {
        String topic = null;
        try
        {
            JSONObject jsonObject = new JSONObject(message);
            boolean hasClient = false;
            if (jsonObject.has("client"))
            {
                JSONArray jsonArray = jsonObject.getJSONArray("client");
                for(int i=0; i < jsonArray.length(); i++)
                {
                    if (clientId.equals(jsonArray.getString(i)))
                    {
                        hasClient = true;
                        break;
                    }
                }
            }
            if (hasClient && jsonObject.has("topic"))
            {
                topic = jsonObject.getString("topic");
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return topic;
    }


    /**
     * With no client or no connection this does nothing and subscribedTopic is kept.
     */
    private void unsubscribe(final String topic)
    {
        LogRouter.log("MqttPresenter", "unsubscribe: " + topic);
        if (mqttClient != null && mqttClient.isConnected())
        {
            try
            {
                mqttClient.unsubscribe(topic);
            } catch (MqttException e)
            {
                e.printStackTrace();
            } finally
            {
                subscribedTopic = null;
            }
        }
    }


    private void subscribe(final String topic)
    {
        if (mqttClient != null && mqttClient.isConnected())
        {
            try
            {
                // QoS 2. subscribedTopic is updated only in the success callback, not when the
                // request is sent, and never to the control topic.
                mqttClient.subscribe(topic, 2, null, new IMqttActionListener()
                {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken)
                    {
                        LogRouter.log("MqttPresenter", "subscribe topic:" + topic + "   onSuccess");
                        if (!topic.equals(serverConfig.getTopic()))
                        {
                            subscribedTopic = topic;
                        }
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable throwable)
                    {
                        LogRouter.log("MqttPresenter", "subscribe topic:" + topic + "   onFailure:" + throwable.getLocalizedMessage());
                    }
                });
            } catch (MqttException e)
            {
                e.printStackTrace();
                LogRouter.log("MqttPresenter", "subscribe topic:" + topic + "   MqttException:" + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Messages are dropped silently unless the config is complete, the client is connected and a
     * network is available; they go out at QoS 1, not retained, as the payload's bytes in the
     * default charset.
     */
    public void publish(String topic ,String message)
    {
        if (serverConfig == null || TextUtils.isEmpty(serverConfig.getHost())
                || serverConfig.getPort() <= 0 || TextUtils.isEmpty(serverConfig.getTopic()))
        {
            return;
        }
        if (mqttClient != null && mqttClient.isConnected())
        {
            if (isNetworkAvailable())
            {
                MqttMessage qMessage = new MqttMessage(message.getBytes());
                qMessage.setQos(1);
                qMessage.setRetained(false);
                try
                {
                    mqttClient.publish(topic, qMessage);
                } catch (MqttException e)
                {
                    e.printStackTrace();
                    LogRouter.log("MqttPresenter", "publish MqttException:" + e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Disconnects, releases the Android client's resources and drops the client, so the next
     * connect builds a new one.
     */
    public void disconnect()
    {
        LogRouter.log("MqttPresenter", "disConnect");
        try
        {
            if (mqttClient != null)
            {
                mqttClient.disconnect();
                mqttClient.unregisterResources();
                mqttClient = null;
            }
        } catch (MqttException e)
        {
            e.printStackTrace();
            LogRouter.log("MqttPresenter", "disConnect MqttException:" + e.getLocalizedMessage());
        }
    }


    /**
     * The first call creates the client, and an already connected client returns at once; without
     * a network nothing is attempted and the listener hears nothing.
     */
    public void connect()
    {
        if (serverConfig == null || TextUtils.isEmpty(serverConfig.getHost())
                || serverConfig.getPort() <= 0 || TextUtils.isEmpty(serverConfig.getTopic()))
        {
            return;
        }
        if (mqttClient == null)
        {
            createClient();
        }
        // createClient always assigns mqttClient, so it is non-null from here.
        if (mqttClient.isConnected())
        {
            LogRouter.log("MqttPresenter", "connect   " + mqttClient.isConnected());
            return;
        }

        LogRouter.log("MqttPresenter", "connect");
        if (mqttClient != null && !mqttClient.isConnected() && isNetworkAvailable())
        {

            MqttConnectOptions options = new MqttConnectOptions();
            options.setAutomaticReconnect(true);
            options.setCleanSession(false);
            try
            {
                mqttClient.connect(options, null, new IMqttActionListener()
                {
                    @Override
                    public void onSuccess(IMqttToken iMqttToken)
                    {
                        LogRouter.log("MqttPresenter", "MQTT 连接成功");
                        Toast.makeText(context, "MQTT 连接成功", Toast.LENGTH_LONG).show();

                        if (listener != null)
                        {
                            listener.onConnected(false);
                        }
                        // Only the control topic is subscribed now; a request topic follows once a
                        // control message names this client.
                        subscribe(serverConfig.getTopic());
                    }

                    @Override
                    public void onFailure(IMqttToken iMqttToken, Throwable throwable)
                    {
                        throwable.printStackTrace();
                        LogRouter.log("MqttPresenter", "MQTT 连接失败:" + throwable.getLocalizedMessage());
                        Toast.makeText(context, "MQTT 连接失败, 请稍后再试", Toast.LENGTH_LONG).show();
                        if (listener != null)
                        {
                            listener.onFailure(throwable);
                        }
                    }
                });
            } catch (MqttException e)
            {
                e.printStackTrace();
                LogRouter.log("MqttPresenter", "connect MqttException:" + e.getLocalizedMessage());
            }
        }
    }

    private void createClient()
    {
        // The callback lives as long as the client and reads subscribedTopic and serverConfig from
        // this presenter.
        mqttClient = new MqttAndroidClient(context, buildServerUri(), clientId);
        mqttClient.setCallback(new MqttCallbackExtended()
        {
            @Override
            public void connectComplete(boolean reconnect, String serverURI)
            {
                LogRouter.log("MqttPresenter", "connectComplete reconnect:" + reconnect + " | serverURI:" + serverURI);
                // First connections are handled by the connect listener, so only automatic
                // reconnects act here: the control topic is subscribed again, then the kept
                // request topic if there is one.
                if (reconnect)
                {
                   subscribe(serverConfig.getTopic());
                   if (!TextUtils.isEmpty(subscribedTopic))
                   {
                        subscribe(subscribedTopic);
                   }
                   Toast.makeText(context, "MQTT 链接重链", Toast.LENGTH_LONG).show();
                   if (listener != null)
                   {
                       listener.onConnected(reconnect);
                   }
                }
            }

            @Override
            public void connectionLost(Throwable throwable)
            {
                LogRouter.log("MqttPresenter", "connectionLost:" + throwable);
                Toast.makeText(context, "MQTT 链接断开", Toast.LENGTH_LONG).show();
                if (listener != null)
                {
                    listener.onConnectionLost(throwable);
                }
            }

            @Override
            public void messageArrived(String topic, MqttMessage qMessage)
            {
                String message = new String(qMessage.getPayload());
                LogRouter.log("MqttPresenter", "messageArrived---> message:" + message);
                if (serverConfig.getTopic().equals(topic))
                {
                    // The request subscription is replaced by notifyTopic plus /request. When
                    // parseTopic returns null the compared name is null/request, so any current
                    // request subscription is dropped and none is added.
                    String notifyTopic = parseTopic(message);
                    if (!TextUtils.isEmpty(subscribedTopic) && !subscribedTopic.equals(notifyTopic+"/request"))
                    {
                        unsubscribe(subscribedTopic);
                    }
                    if (!TextUtils.isEmpty(notifyTopic))
                    {
                        subscribe(notifyTopic+"/request");
                    }

                } else if (topic.contains("/request"))
                {
                    // The pattern has no regex special characters, and every occurrence is
                    // removed, so a/request becomes a.
                    String baseTopic = topic.replaceAll("/request", "");
                    if (listener != null)
                    {
                        listener.onMessageArrived(baseTopic, message);
                    }
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken)
            {
                try
                {
                    LogRouter.log("MqttPresenter", "deliveryComplete" + iMqttDeliveryToken.getMessage().toString());
                } catch (MqttException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }
}
