package com.selnevex.stubs.mqtt;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.util.Properties;

/**
 * Stand-in for the MQTT test screen's broker: moquette (Maven Central) in-process on 127.0.0.1,
 * plain MQTT over TCP, anonymous, no persistence.
 */
public class LocalBroker
{
    private static final Server server = new Server();
    private static boolean started;

    public static synchronized Server start(int port) throws Exception
    {
        if (!started)
        {
            Properties p = new Properties();
            p.setProperty("host", "127.0.0.1");
            p.setProperty("port", String.valueOf(port));
            p.setProperty("websocket_port", "disabled");
            p.setProperty("allow_anonymous", "true");
            p.setProperty("persistence_enabled", "false");
            p.setProperty("telemetry_enabled", "false");
            server.startServer(new MemoryConfig(p));
            started = true;
        }
        return server;
    }
}
