// Stand-in for react-native-splash-screen's org.devio.rn.splashscreen.SplashScreen: the real one shows the JS
// project's launch_screen layout until JS hides it; there is no JS project here, so nothing is shown.
package org.devio.rn.splashscreen;

import android.app.Activity;

public class SplashScreen {
    public static void show(Activity activity) {
    }
}
