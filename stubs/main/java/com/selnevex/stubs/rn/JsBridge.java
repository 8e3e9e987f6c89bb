// Stand-in for React Native's bridge to the JS runtime (CatalystInstance, NativeModuleRegistry and the JS side's
// event emitter): it keeps the native modules that ReactActivity built, calls their @ReactMethods the way JS calls
// them (JSON-ish arguments converted to the parameter types, a RecordingCallback for each Callback parameter) and
// records every event the modules emit to JS.
package com.selnevex.stubs.rn;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * All state is static and shared by every caller. register swaps in a new module list and empties
 * the recorded events. The emitter that jsModule returns checks each payload with
 * Arguments.fromJavaArgs, appends it to the list that events and payloads read, and passes it to
 * the event printer. RecordingCallback reports each of its invocations to the callback printer
 * through callbackInvoked.
 */
public class JsBridge {
    private static final List<NativeModule> sModules = new CopyOnWriteArrayList<>();
    private static final List<Object[]> sEvents = new CopyOnWriteArrayList<>();
    private static volatile BiConsumer<String, Object> sEventPrinter;
    private static volatile BiConsumer<String, Object[]> sCallbackPrinter;

    private static final DeviceEventManagerModule.RCTDeviceEventEmitter EMITTER =
            new DeviceEventManagerModule.RCTDeviceEventEmitter() {
                @Override
                public void emit(String eventName, Object data) {
                    Arguments.fromJavaArgs(new Object[]{eventName, data});
                    sEvents.add(new Object[]{eventName, data});
                    BiConsumer<String, Object> printer = sEventPrinter;
                    if (printer != null) {
                        printer.accept(eventName, data);
                    }
                }
            };

    /** Called by ReactActivity: the modules of a new React context replace the old ones, as names must be unique. */
    public static void register(ReactApplicationContext context, List<NativeModule> modules) {
        // The context argument is not used here.
        Set<String> names = new HashSet<>();
        for (NativeModule module : modules) {
            if (!names.add(module.getName())) {
                throw new IllegalStateException("Native module " + module.getClass().getSimpleName()
                        + " tried to override a module named " + module.getName());
            }
        }
        sModules.clear();
        sModules.addAll(modules);
        sEvents.clear();
    }

    /**
     * Only the device event emitter is served here, and any other interface throws
     * IllegalArgumentException. React Native's getJSModule instead returns a proxy for any
     * JavaScriptModule interface.
     */
    public static <T extends JavaScriptModule> T jsModule(Class<T> jsInterface) {
        if (jsInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("No JS module " + jsInterface.getName());
        }
        return jsInterface.cast(EMITTER);
    }

    /**
     * If no getName matches, the Java simple class name is tried as well. React Native's module
     * registry looks modules up by getName only.
     */
    public static NativeModule module(String name) {
        for (NativeModule module : sModules) {
            if (module.getName().equals(name)) {
                return module;
            }
        }
        for (NativeModule module : sModules) {
            if (module.getClass().getSimpleName().equals(name)) {
                return module;
            }
        }
        return null;
    }

    public static List<NativeModule> modules() {
        return new ArrayList<>(sModules);
    }

    public static List<Object[]> events() {
        return new ArrayList<>(sEvents);
    }

    public static List<Object> payloads(String eventName) {
        List<Object> payloads = new ArrayList<>();
        for (Object[] event : sEvents) {
            if (event[0].equals(eventName)) {
                payloads.add(event[1]);
            }
        }
        return payloads;
    }

    public static void clearEvents() {
        sEvents.clear();
    }

    public static void setEventPrinter(BiConsumer<String, Object> printer) {
        sEventPrinter = printer;
    }

    public static void setCallbackPrinter(BiConsumer<String, Object[]> printer) {
        sCallbackPrinter = printer;
    }

    static void callbackInvoked(String name, Object[] args) {
        BiConsumer<String, Object[]> printer = sCallbackPrinter;
        if (printer != null) {
            printer.accept(name, args);
        }
    }

    /**
     * Calls the @ReactMethod {@code method} of {@code moduleName} as JS would. jsArgs are the JS values (Integer,
     * Double, String, Boolean, Map, List, null) for the non-Callback parameters (or for all parameters, the values
     * at Callback positions being ignored). Returns the RecordingCallback of the first Callback parameter, or null.
     */
    public static Object invoke(String moduleName, String method, Object... jsArgs) {
        NativeModule module = module(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("No native module " + moduleName);
        }
        Method target = null;
        for (Class<?> c = module.getClass(); c != null && target == null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.isAnnotationPresent(ReactMethod.class)) {
                    target = m;
                }
            }
        }
        if (target == null) {
            throw new IllegalArgumentException("No @ReactMethod " + moduleName + "." + method);
        }
        Class<?>[] types = target.getParameterTypes();
        int callbacks = 0;
        for (Class<?> type : types) {
            if (type == Callback.class) {
                callbacks++;
            }
        }
        boolean all = jsArgs.length == types.length;
        if (!all && jsArgs.length != types.length - callbacks) {
            throw new IllegalArgumentException(moduleName + "." + method + " got " + jsArgs.length
                    + " arguments, expected " + (types.length - callbacks));
        }
        Object[] args = new Object[types.length];
        RecordingCallback first = null;
        for (int i = 0, j = 0; i < types.length; i++) {
            if (types[i] == Callback.class) {
                RecordingCallback callback = new RecordingCallback(moduleName + "." + method);
                if (first == null) {
                    first = callback;
                }
                args[i] = callback;
                if (all) {
                    j++;
                }
            } else {
                args[i] = fromJs(jsArgs[j++], types[i]);
            }
        }
        target.setAccessible(true);
        try {
            // The method runs at once on the calling thread, whereas React Native queues calls
            // from JS onto its native modules thread.
            target.invoke(module, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return first;
    }

    private static Object fromJs(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        if (type == int.class || type == Integer.class) {
            return ((Number) value).intValue();
        }
        if (type == double.class || type == Double.class) {
            return ((Number) value).doubleValue();
        }
        if (type == float.class || type == Float.class) {
            return ((Number) value).floatValue();
        }
        if (type == boolean.class || type == Boolean.class) {
            return (Boolean) value;
        }
        if (type == String.class) {
            return (String) value;
        }
        if (type == ReadableMap.class) {
            return toMap((Map<?, ?>) value);
        }
        // A ReadableArray, Dynamic or Promise parameter throws here, though React Native accepts
        // all three.
        throw new IllegalArgumentException("Unsupported parameter type " + type.getName());
    }

    private static WritableNativeMap toMap(Map<?, ?> map) {
        WritableNativeMap result = new WritableNativeMap();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof Boolean) {
                result.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number) {
                result.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof Map) {
                result.putMap(key, toMap((Map<?, ?>) value));
            } else if (value instanceof List) {
                result.putArray(key, toArray((List<?>) value));
            } else {
                result.putString(key, (String) value);
            }
        }
        return result;
    }

    private static WritableNativeArray toArray(List<?> list) {
        WritableNativeArray result = new WritableNativeArray();
        for (Object value : list) {
            if (value == null) {
                result.pushNull();
            } else if (value instanceof Boolean) {
                result.pushBoolean((Boolean) value);
            } else if (value instanceof Number) {
                result.pushDouble(((Number) value).doubleValue());
            } else if (value instanceof Map) {
                result.pushMap(toMap((Map<?, ?>) value));
            } else if (value instanceof List) {
                result.pushArray(toArray((List<?>) value));
            } else {
                result.pushString((String) value);
            }
        }
        return result;
    }
}
