// Stand-in for React Native's WritableNativeMap: its entries stay in a plain Java map.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

public class WritableNativeMap implements WritableMap {
    private final Map<String, Object> mEntries = new LinkedHashMap<>();

    @Override public boolean hasKey(String name) {
        return mEntries.containsKey(name);
    }

    @Override public String getString(String name) {
        return (String) mEntries.get(name);
    }

    @Override public int getInt(String name) {
        // A missing key throws NullPointerException here; React Native throws NoSuchKeyException.
        return ((Number) mEntries.get(name)).intValue();
    }

    @Override public void putInt(String key, int value) {
        mEntries.put(key, value);
    }

    @Override public void putString(String key, String value) {
        mEntries.put(key, value);
    }

    @Override public String toString() {
        return mEntries.toString();
    }
}
