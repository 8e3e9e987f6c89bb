/*
 * Screen that opens an MQTT connection through MqttPresenter, shows connection successes and
 * incoming request payloads in a text view, and lets a button publish a fixed JSON reply. The
 * reply goes to the last request topic the presenter reported plus "/response", so nothing is sent
 * until a request has arrived. The presenter is disconnected when the activity is destroyed.
 */
package com.zentalia.mqtt;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zentalia.lpvr.utils.NetworkUtils;
import com.zentalia.mqtt.model.ServerConfig;
import com.zentalia.mqtt.presenter.MqttListener;
import com.zentalia.mqtt.presenter.MqttPresenter;

public class MQTTActivity extends Activity implements MqttListener
{

    private MqttPresenter presenter;
    private TextView logView;
    private Button sendButton;
    /**
     * Base topic of the latest request, with the "/request" suffix already removed by the
     * presenter.
     */
    String lastTopic="";



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mqtt_layout);
        logView = findViewById(R.id.text);
        sendButton = findViewById(R.id.button);

        // connect and publish return early unless the host and the control topic given last are
        // non-empty and the port is positive.
        ServerConfig serverConfig = new ServerConfig(NetworkUtils.serverHost("203.0.113.10"), 1883, "zentalia/unittest/global");
        presenter = new MqttPresenter(getApplicationContext(), serverConfig, this);
        presenter.connect();

        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (!TextUtils.isEmpty(lastTopic))
                {
                    String message = "{\n" +
                            "  \"tid\": 1,\n" +
                            "  \"cid\": \"NMF26X.C7100ZCU1ARG16710086789243\",\n" +
                            "  \"data\": {\n" +
                            "    \"duartion\": 3.1,\n" +
                            "    \"result\": false\n" +
                            "  }\n" +
                            "}";
                    // A request on a/b/request arrives here as a/b, so the reply goes to
                    // a/b/response.
                    presenter.publish(lastTopic + "/response",message);
                }
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        if (presenter != null)
        {
            presenter.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public void onConnected(boolean reconnect)
    {
        Log.i("MQTTActivity", "onSuccess   reconnect: " + reconnect);
        logView.append("连接成功\r\n\r\n");
    }

    @Override
    public void onFailure(Throwable e)
    {
        Log.i("MQTTActivity", "onFailure:" + e.getLocalizedMessage());
    }

    @Override
    public void onMessageArrived(String topic, String message)
    {
        Log.i("MQTTActivity", "messageArrived:" + topic + "     " + message);
        lastTopic = topic;
        logView.append(message+"\r\n\r\n");
    }

    @Override
    public void onConnectionLost(Throwable throwable)
    {
        Log.i("MQTTActivity", "connectionLost:" + throwable.getLocalizedMessage());
    }
}
