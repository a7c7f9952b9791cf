// Stand-in for React Native's NativeModule.
package com.facebook.react.bridge;

public interface NativeModule {
    /** The name JS finds the module by. */
    String getName();

    /** Called when the host destroys the module, as on a reload. */
    default void invalidate() {
    }
}
