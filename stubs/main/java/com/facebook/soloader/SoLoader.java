// Stand-in for com.facebook.soloader.SoLoader: it unpacks and loads React Native's native libraries; the stand-in
// React Native is plain Java and has none to load.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }
}
