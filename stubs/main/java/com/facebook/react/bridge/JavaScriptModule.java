// Stand-in for React Native's com.facebook.react.bridge.JavaScriptModule: marker of interfaces implemented on the JS side.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
