// Stand-in for React Native's com.facebook.react.bridge.WritableNativeMap (the real one is backed by C++ through JNI);
// here the values live in a Java map. Numbers are kept as JS keeps them: as doubles.
package com.facebook.react.bridge;

import java.util.HashMap;

public class WritableNativeMap implements WritableMap {
    private final HashMap<String, Object> values = new HashMap<>();

    @Override
    public String getString(String name) {
        // A missing key gives null in this stub, unlike React Native's map, which throws
        // NoSuchKeyException.
        return (String) values.get(name);
    }

    @Override
    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> map = new HashMap<>();
        for (String key : values.keySet()) {
            Object value = values.get(key);
            if (value instanceof WritableNativeMap) {
                value = ((WritableNativeMap) value).toHashMap();
            } else if (value instanceof WritableNativeArray) {
                value = ((WritableNativeArray) value).toArrayList();
            }
            map.put(key, value);
        }
        return map;
    }

    @Override
    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        values.put(key, (double) value);
    }

    @Override
    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public void putMap(String key, WritableMap value) {
        values.put(key, value);
    }

    @Override
    public void putArray(String key, WritableArray value) {
        values.put(key, value);
    }

    @Override
    public String toString() {
        return toHashMap().toString();
    }
}
