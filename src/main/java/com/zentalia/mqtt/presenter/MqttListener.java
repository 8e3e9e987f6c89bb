/*
 * Callbacks through which MqttPresenter reports connections, failures and request-topic messages.
 */
package com.zentalia.mqtt.presenter;

public interface MqttListener
{
    void onConnected(boolean isReconnect);

    void onFailure(Throwable throwable);

    void onMessageArrived(String topic, String message);

    void onConnectionLost(Throwable throwable);
}
