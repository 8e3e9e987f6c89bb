// Stand-in for react-native-svg's com.horcrux.svg.SvgPackage: its modules need React Native's real bridge and JS side; it adds no modules here.
package com.horcrux.svg;

import com.facebook.react.shell.MainReactPackage;

/** Like React Native's own MainReactPackage stand-in, it adds no modules and no view managers. */
public class SvgPackage extends MainReactPackage {
}
