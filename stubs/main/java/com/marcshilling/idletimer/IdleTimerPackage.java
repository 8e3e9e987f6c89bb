// Stand-in for react-native-idle-timer's com.marcshilling.idletimer.IdleTimerPackage: its modules need React Native's real bridge and JS side; it adds no modules here.
package com.marcshilling.idletimer;

import com.facebook.react.shell.MainReactPackage;

/** Like React Native's own MainReactPackage stand-in, it adds no modules and no view managers. */
public class IdleTimerPackage extends MainReactPackage {
}
