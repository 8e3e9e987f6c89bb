// Stand-in for the MQTT test screen's user and its test bench in a try from the console: the phone's user opens the
// screen (nothing in the app starts it), and the bench, an MQTT client on the broker stand-in, names the topic the
// screen follows, sends it requests and collects its responses.
package com.selnevex.stubs.mqtt;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.selnevex.console.AppConsole;
import com.zentalia.mqtt.MQTTActivity;
import com.zentalia.mqtt.R;
import com.zentalia.mqtt.log.ClientIdUtil;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

public class MqttBench {
    private static final String CONTROL = "zentalia/unittest/global";
    private static final List<String> responses = new CopyOnWriteArrayList<>();
    private static ActivityController<MQTTActivity> screen;
    private static MqttClient bench;

    public static void install() {
        AppConsole.command("mqtt.open", "    start the broker and the test bench, and open the MQTT test screen", args -> {
            LocalBroker.start(1883);
            bench = new MqttClient("tcp://127.0.0.1:1883", "bench", new MemoryPersistence());
            bench.connect();
            bench.subscribe("+/response", 1, (topic, message) -> responses.add(topic + " " + new String(message.getPayload())));
            Application app = RuntimeEnvironment.getApplication();
            MqttService service = Robolectric.buildService(MqttService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                    service.onBind(new Intent(app, MqttService.class)));
            screen = Robolectric.buildActivity(MQTTActivity.class).setup();
            System.out.println("mqtt screen open");
        });
        AppConsole.command("mqtt.follow", "TOPIC [CLIENT]    the bench tells CLIENT (the screen's own id by default) to follow TOPIC", args -> {
            bench.publish(CONTROL, ("{\"client\":[\"" + (args.length > 1 ? args[1] : ClientIdUtil.getClientId())
                    + "\"],\"topic\":\"" + args[0] + "\"}").getBytes(), 2, false);
            System.out.println("bench published on " + CONTROL);
        });
        AppConsole.command("mqtt.request", "TOPIC TEXT    the bench publishes TEXT on TOPIC/request", args -> {
            bench.publish(args[0] + "/request", String.join(" ", Arrays.copyOfRange(args, 1, args.length)).getBytes(), 1, false);
            System.out.println("bench published on " + args[0] + "/request");
        });
        AppConsole.command("mqtt.text", "    the screen's text", args -> System.out.println("screen text: "
                + ((TextView) screen.get().findViewById(R.id.text)).getText().toString().replaceAll("\r\n|\r|\n", "\\\\n")));
        AppConsole.command("mqtt.button", "    press the screen's button", args -> {
            screen.get().findViewById(R.id.button).performClick();
            System.out.println("mqtt button pressed");
        });
        AppConsole.command("mqtt.responses", "    what the bench received on +/response", args -> {
            System.out.println("responses: " + responses.size());
            responses.forEach(response -> System.out.println(response.replaceAll("[\r\n]", "")));
        });
        AppConsole.command("mqtt.close", "    close the MQTT test screen", args -> {
            screen.pause().stop().destroy();
            System.out.println("mqtt screen closed");
        });
    }
}
