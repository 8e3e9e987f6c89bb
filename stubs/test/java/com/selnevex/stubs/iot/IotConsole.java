// Stand-in for the IoT side of a try from the console: the member who signs in (the app has no IoT sign-in page),
// the cloud setting a desired state on this phone's device shadow (as a skill would), and a look at what the device
// reported back.
package com.selnevex.stubs.iot;

import android.app.Application;
import android.provider.Settings;

import com.selnevex.console.AppConsole;
import com.selnevex.stubs.server.IotCloudService;
import com.zentalia.lpvr.iotlib.LPAWSIOTManager;
import com.zentalia.lpvr.lpvrcallback.IotCloudCallback;

import org.robolectric.RuntimeEnvironment;

public class IotConsole {

    public static void install() {
        AppConsole.command("iot.signin", "EMAIL PASSWORD    a confirmed IoT member signs the app's IoT account in "
                + "(the device then registers and connects)", args -> {
            IotCloudService.addMember(args[0]);
            LPAWSIOTManager.getInstance(RuntimeEnvironment.getApplication()).getLPAWSIOTAccount().login(args[0], args[1],
                    new IotCloudCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            System.out.println("iot signed in " + result);
                        }

                        @Override
                        public void onFailure(String message) {
                            System.out.println("iot sign-in failed " + message);
                        }

                        @Override
                        public void onFailure(Exception e) {
                            System.out.println("iot sign-in failed " + e);
                        }
                    });
        });
        AppConsole.command("iot.desired", "JSON    the cloud sets this desired state on the phone's device shadow, e.g. "
                + "{\"simpleCard\":\"Page\",\"origin\":\"skill\",\"ordinalNumber\":2}", args -> {
            IotBroker.desired(thing(), String.join(" ", args));
            System.out.println("desired sent to " + thing());
        });
        AppConsole.command("iot.shadow", "    what the phone's device published to its shadow", args -> {
            for (String update : IotBroker.updates(thing())) {
                System.out.println("shadow update " + update);
            }
        });
    }

    private static String thing() {
        Application app = RuntimeEnvironment.getApplication();
        return Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
