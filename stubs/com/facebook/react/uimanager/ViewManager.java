// Stand-in for React Native's ViewManager: the host mounts views through createView.
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View> {
    /** The name JS renders the view by. */
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    public T createView(ThemedReactContext reactContext) {
        // Only builds the view; React Native also attaches its event emitters here.
        return createViewInstance(reactContext);
    }

    /** Called by the host when the view is removed. */
    public void onDropViewInstance(T view) {
    }
}
