// Stand-in for React Native's com.facebook.react.uimanager.ViewManager: native UI views for JS (none are made here).
package com.facebook.react.uimanager;

public abstract class ViewManager<T, C> {
}
