// Stand-in for react-native-splash-screen's org.devio.rn.splashscreen.SplashScreenReactPackage: its modules need React Native's real bridge and JS side; it adds no modules here.
package org.devio.rn.splashscreen;

import com.facebook.react.shell.MainReactPackage;

/** Like React Native's own MainReactPackage stand-in, it adds no modules and no view managers. */
public class SplashScreenReactPackage extends MainReactPackage {
}
