/*
 * Exposes a React Native module that JS reaches under the name StreamAxiaUtilities and holds the
 * StreamAxiaNativeModule instance handed in by whoever builds it.
 */
package com.lanlevel.preview;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * Registered beside the native module under its own JS name, and kept on the same module instance.
 */
public class StreamAxiaUtilities extends ReactContextBaseJavaModule {
    private static final String MODULE_NAME = "StreamAxiaUtilities";

    /**
     * The shared native module is fixed at construction, so this module always sees the same
     * instance that JS calls directly.
     */
    private final StreamAxiaNativeModule mStreamAxiaModule;

    public StreamAxiaUtilities(ReactApplicationContext reactContext, StreamAxiaNativeModule streamAxiaModule) {
        super(reactContext);
        this.mStreamAxiaModule = streamAxiaModule;
    }

    @NonNull @Override public String getName() {
        return MODULE_NAME;
    }
}
