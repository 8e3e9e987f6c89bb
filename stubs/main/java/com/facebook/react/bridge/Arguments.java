// Stand-in for React Native's com.facebook.react.bridge.Arguments: builds maps/arrays and converts the arguments of
// callbacks and events for JS, refusing the types React Native refuses (Long, arbitrary objects...).
package com.facebook.react.bridge;

/**
 * Creates writable maps and turns callback or event arguments into an array: every number becomes
 * a double, null stays null, and any type not listed throws.
 */
public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    public static WritableNativeArray fromJavaArgs(Object[] args) {
        WritableNativeArray arguments = new WritableNativeArray();
        for (Object argument : args) {
            if (argument == null) {
                arguments.pushNull();
                continue;
            }
            Class<?> argumentClass = argument.getClass();
            if (argumentClass == Boolean.class) {
                arguments.pushBoolean((Boolean) argument);
            } else if (argumentClass == Integer.class) {
                arguments.pushDouble(((Integer) argument).doubleValue());
            } else if (argumentClass == Double.class) {
                arguments.pushDouble((Double) argument);
            } else if (argumentClass == Float.class) {
                arguments.pushDouble(((Float) argument).doubleValue());
            } else if (argumentClass == String.class) {
                arguments.pushString(argument.toString());
            } else if (argumentClass == WritableNativeMap.class) {
                arguments.pushMap((WritableNativeMap) argument);
            } else if (argumentClass == WritableNativeArray.class) {
                arguments.pushArray((WritableNativeArray) argument);
            } else {
                throw new RuntimeException("Cannot convert argument of type " + argumentClass);
            }
        }
        return arguments;
    }
}
