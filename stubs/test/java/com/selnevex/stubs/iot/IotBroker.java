// Stand-in for the AWS IoT message broker and its device-shadow service: moquette (Maven Central) in-process on
// 127.0.0.1, MQTT over TLS on 8883 (the port the AWS SDK always uses), the client certificate from device
// registration required. The shadow part answers every $aws/things/<id>/shadow/update with
// .../update/accepted carrying the state (compact, "desired" first) and keeps what each device reported;
// desired(...) plays the cloud side (a skill) setting a desired state.
package com.selnevex.stubs.iot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.moquette.interception.messages.InterceptSubscribeMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class IotBroker {
    /** Paho finds it through META-INF/services; named here so that whatever compiles the broker compiles it too. */
    static final Class<?> ENDPOINT_NAME_SERVICE = IotEndpointNetworkModuleFactory.class;
    private static final Server server = new Server();
    private static final Map<String, List<String>> updates = new HashMap<>();
    private static final Map<String, List<String>> subscriptions = new HashMap<>();
    private static int version;
    private static boolean started;

    public static synchronized void start() {
        if (started) {
            return;
        }
        IotCertificates certificates = IotCertificates.get();
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", "disabled");
        p.setProperty("websocket_port", "disabled");
        p.setProperty("ssl_port", "8883");
        p.setProperty("jks_path", certificates.serverKeyStore.getPath());
        p.setProperty("key_store_type", "pkcs12");
        p.setProperty("key_store_password", IotCertificates.PASSWORD);
        p.setProperty("key_manager_password", IotCertificates.PASSWORD);
        p.setProperty("need_client_auth", "true");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        try {
            server.startServer(new MemoryConfig(p), Collections.singletonList(new ShadowService()));
        } catch (Exception e) {
            throw new IllegalStateException("cannot start the IoT broker", e);
        }
        started = true;
    }

    /** The cloud sets a desired state on the device's shadow (e.g. from a skill); the device hears it on update/accepted. */
    public static void desired(String thingId, String desiredJson) {
        JsonObject state = new JsonObject();
        state.add("desired", new JsonParser().parse(desiredJson));
        accept(thingId, state);
    }

    /** Every update document the device published to its shadow, oldest first. */
    public static synchronized List<String> updates(String thingId) {
        return new ArrayList<>(updates.getOrDefault(thingId, Collections.emptyList()));
    }

    /** Forgets what devices published and subscribed so far. */
    public static synchronized void clear() {
        updates.clear();
        subscriptions.clear();
    }

    /** The topic filters each client subscribed to since it last connected. */
    public static synchronized List<String> subscriptions(String clientId) {
        return new ArrayList<>(subscriptions.getOrDefault(clientId, Collections.emptyList()));
    }

    private static void accept(String thingId, JsonObject requestState) {
        JsonObject state = new JsonObject();
        if (requestState.has("desired")) {
            state.add("desired", requestState.get("desired"));
        }
        for (Map.Entry<String, JsonElement> entry : requestState.entrySet()) {
            if (!entry.getKey().equals("desired")) {
                state.add(entry.getKey(), entry.getValue());
            }
        }
        JsonObject document = new JsonObject();
        document.add("state", state);
        synchronized (IotBroker.class) {
            document.addProperty("version", ++version);
        }
        document.addProperty("timestamp", System.currentTimeMillis() / 1000);
        byte[] payload = document.toString().getBytes(StandardCharsets.UTF_8);
        server.internalPublish(MqttMessageBuilders.publish()
                .topicName("$aws/things/" + thingId + "/shadow/update/accepted")
                .qos(MqttQoS.AT_MOST_ONCE).retained(false)
                .payload(Unpooled.wrappedBuffer(payload)).build(), "shadow");
    }

    private static class ShadowService extends AbstractInterceptHandler {
        @Override
        public String getID() {
            return "shadow";
        }

        @Override
        public void onPublish(InterceptPublishMessage msg) {
            String[] topic = msg.getTopicName().split("/");
            if (topic.length != 5 || !topic[0].equals("$aws") || !topic[3].equals("shadow") || !topic[4].equals("update")) {
                return;
            }
            String body = msg.getPayload().toString(StandardCharsets.UTF_8);
            synchronized (IotBroker.class) {
                updates.computeIfAbsent(topic[2], k -> new ArrayList<>()).add(body);
            }
            JsonElement document = new JsonParser().parse(body);
            accept(topic[2], document.getAsJsonObject().getAsJsonObject("state"));
        }

        /** A new connection starts without subscriptions: its client subscribes again once connected. */
        @Override
        public void onConnect(InterceptConnectMessage msg) {
            synchronized (IotBroker.class) {
                subscriptions.remove(msg.getClientID());
            }
        }

        @Override
        public void onSubscribe(InterceptSubscribeMessage msg) {
            synchronized (IotBroker.class) {
                subscriptions.computeIfAbsent(msg.getClientID(), k -> new ArrayList<>()).add(msg.getTopicFilter());
            }
        }

        @Override
        public void onSessionLoopError(Throwable error) {
            error.printStackTrace();
        }
    }
}
