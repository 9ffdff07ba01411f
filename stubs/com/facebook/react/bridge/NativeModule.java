// Stand-in for React Native's NativeModule (the real runtime can't run on the JVM): a module JavaScript finds by name.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
