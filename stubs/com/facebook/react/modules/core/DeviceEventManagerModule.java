// Stand-in for React Native's DeviceEventManagerModule: only the JS-side emitter's interface.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
    /** The JS side's event emitter, which the host hands to the ReactContext. */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
