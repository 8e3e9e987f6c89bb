/*
 * Drives MQTTActivity over a local broker on port 1883, with a second Paho client, "controller",
 * playing the remote side. A control message on the global topic names client ids and a topic.
 * When the screen's own id is named, the screen follows topic/request and shows each payload
 * there, and a button press answers on topic/response. Responses arrive on the peer's callback
 * thread and are collected in a shared list. Each test needs a screen that has reported its
 * connection before publishing, and its client must be gone from the broker before the next test's
 * screen connects with the same id.
 */
package com.zentalia.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.selnevex.stubs.mqtt.LocalBroker;
import com.selnevex.stubs.server.LocalServer;
import com.zentalia.mqtt.log.ClientIdUtil;

import io.moquette.broker.Server;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MQTTActivityTest
{
    /**
     * Control messages are JSON with a "client" array of ids and a "topic"; see follow for the
     * exact shape.
     */
    private static final String CONTROL = "zentalia/unittest/global";
    /**
     * Paho's callback thread adds entries while the test thread reads them, so the list must be
     * thread-safe. Each entry is "topic payload".
     */
    private final List<String> responses = new CopyOnWriteArrayList<>();
    private ActivityController<MQTTActivity> controller;
    private MqttClient peer;
    private TextView text;
    private Button button;

    @Before
    public void openScreen() throws Exception
    {
        LocalServer.get();
        LocalBroker.start(1883);
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric does not bind services by itself, so the created service's binder is
        // registered here for the activity's bindService to receive.
        MqttService service = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                service.onBind(new Intent(app, MqttService.class)));
        controller = Robolectric.buildActivity(MQTTActivity.class).setup();
        text = controller.get().findViewById(R.id.text);
        button = controller.get().findViewById(R.id.button);
        // The screen shows this text once its client is connected, so the peer's messages cannot
        // arrive before the screen is subscribed.
        await(() -> text.getText().toString().contains("连接成功"));
        peer = new MqttClient("tcp://127.0.0.1:1883", "controller", new MemoryPersistence());
        peer.connect();
        // The single-level wildcard matches each bench's reply topic, for example bench1/response.
        peer.subscribe("+/response", 1, (topic, message) -> responses.add(topic + " " + new String(message.getPayload())));
    }

    @After
    public void closePeer() throws Exception
    {
        peer.disconnect();
        peer.close();
        // The screen's client keeps its id across tests: the next test's screen must not meet it on the broker.
        if (!controller.get().isDestroyed())
        {
            controller.pause().stop().destroy();
            Server broker = LocalBroker.start(1883);
            // The wait runs until no connected client carries the screen's id.
            await(() -> broker.listConnectedClients().stream()
                    .noneMatch(c -> c.getClientID().equals(ClientIdUtil.getClientId())));
        }
    }

    @Test
    public void followsItsControlMessageAndAnswersTheLatestRequest() throws Exception
    {
        // This press comes before any request; the empty check below shows it publishes nothing.
        button.performClick();
        follow(ClientIdUtil.getClientId(), "bench1");
        peer.publish("bench1/request", "{\"tid\":7}".getBytes(), 1, false);
        await(() -> text.getText().toString().contains("{\"tid\":7}"));
        // The request alone does not trigger a reply; only the next press does.
        assertTrue(responses.isEmpty());

        button.performClick();
        await(() -> !responses.isEmpty());
        // The reply goes to the followed bench's response topic and carries a JSON object.
        assertTrue(responses.get(0).startsWith("bench1/response {"));

        // Teardown happens inside the test, so that closePeer sees a destroyed screen and skips
        // its own.
        controller.pause().stop().destroy();
        Server broker = LocalBroker.start(1883);
        await(() -> broker.listConnectedClients().stream()
                .noneMatch(c -> c.getClientID().equals(ClientIdUtil.getClientId())));
    }

    @Test
    public void ignoresAControlMessageForAnotherClient() throws Exception
    {
        follow("another-phone", "bench2");
        peer.publish("bench2/request", "{\"tid\":8}".getBytes(), 1, false);
        // An absence cannot be awaited, so the test idles for a fixed 1.5 s before checking that
        // nothing was shown.
        idleFor(1500);
        assertFalse(text.getText().toString().contains("{\"tid\":8}"));
        button.performClick();
        idleFor(500);
        // With no request ever shown, the press sends no reply.
        assertEquals(0, responses.size());
    }

    /** A second control message still reaches the screen, which then follows the new topic. */
    @Test
    public void followsASecondControlMessage() throws Exception
    {
        follow(ClientIdUtil.getClientId(), "bench3");
        follow(ClientIdUtil.getClientId(), "bench4");
        peer.publish("bench4/request", "{\"tid\":9}".getBytes(), 1, false);
        // The request arrives on the second topic, so the screen switched after the first control
        // message.
        await(() -> text.getText().toString().contains("{\"tid\":9}"));
    }

    private void follow(String clientId, String topic) throws Exception
    {
        // For ("x", "bench1") the payload is {"client":["x"],"topic":"bench1"}, sent at QoS 2.
        peer.publish(CONTROL, ("{\"client\":[\"" + clientId + "\"],\"topic\":\"" + topic + "\"}").getBytes(), 2, false);
        // No signal shows that the screen has subscribed, so the test gives it a fixed second.
        idleFor(1000);
    }

    private static void idleFor(long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end)
        {
            // Work queued on the main looper runs only when the test idles it, and this is done
            // every 10 ms for the given wall-clock time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            // The wait fails with "timed out" once 10 s of real time pass without the condition
            // holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
