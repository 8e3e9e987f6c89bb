// Stand-in for React Native's com.facebook.react.bridge.NativeModule (the real one needs RN's JNI libraries).
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
