// Stand-in for React Native's ReactApplication (the real runtime can't run on the JVM): the app's host of native modules.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
