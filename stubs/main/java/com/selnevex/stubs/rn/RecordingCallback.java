// Stand-in for the JS function React Native hands to a native module as a Callback: it records the arguments it is
// invoked with, refuses the argument types React Native refuses (e.g. Long) and, as React Native, a second invocation.
package com.selnevex.stubs.rn;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;

public class RecordingCallback implements Callback {
    private final String mName;
    private Object[] mArgs;

    public RecordingCallback(String name) {
        mName = name;
    }

    @Override
    public void invoke(Object... args) {
        synchronized (this) {
            if (mArgs != null) {
                throw new RuntimeException("Illegal callback invocation from native module. "
                        + "This callback type only permits a single invocation from native code.");
            }
            Arguments.fromJavaArgs(args);
            mArgs = args;
        }
        JsBridge.callbackInvoked(mName, args);
    }

    public synchronized boolean invoked() {
        return mArgs != null;
    }

    public synchronized Object[] args() {
        return mArgs;
    }
}
