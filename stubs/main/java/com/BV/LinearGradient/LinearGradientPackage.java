// Stand-in for react-native-linear-gradient's com.BV.LinearGradient.LinearGradientPackage: its modules need React Native's real bridge and JS side; it adds no modules here.
package com.BV.LinearGradient;

import com.facebook.react.shell.MainReactPackage;

/** Like React Native's own MainReactPackage stand-in, it adds no modules and no view managers. */
public class LinearGradientPackage extends MainReactPackage {
}
