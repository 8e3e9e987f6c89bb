// Stand-in for react-native-measure-text's io.github.airamrguez.RNMeasureTextPackage: its modules need React Native's real bridge and JS side; it adds no modules here.
package io.github.airamrguez;

import com.facebook.react.shell.MainReactPackage;

/** Like React Native's own MainReactPackage stand-in, it adds no modules and no view managers. */
public class RNMeasureTextPackage extends MainReactPackage {
}
