// Stand-in for react-native-i18n's com.AlexanderZaytsev.RNI18n.RNI18nPackage: its modules need React Native's real bridge and JS side; it adds no modules here.
package com.AlexanderZaytsev.RNI18n;

import com.facebook.react.shell.MainReactPackage;

/** Like React Native's own MainReactPackage stand-in, it adds no modules and no view managers. */
public class RNI18nPackage extends MainReactPackage {
}
