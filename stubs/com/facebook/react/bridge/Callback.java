// Stand-in for React Native's Callback (the real runtime can't run on the JVM): a JavaScript function handed to native code.
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
