package com.zentalia.mqtt.model;

/**
 * Broker settings of the MQTT test screen: host, port and the control topic.
 */
public class ServerConfig
{
    private String host;
    private int port;
    private String topic;

    public ServerConfig(String host, int port, String topic)
    {
        this.host = host;
        this.port = port;
        this.topic = topic;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public String getTopic()
    {
        return topic;
    }
}
