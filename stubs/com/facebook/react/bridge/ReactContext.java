// Stand-in for React Native's ReactContext: the host hands it the JS modules and the activity.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.HashMap;
import java.util.Map;

public class ReactContext extends ContextWrapper {
    private final Map<Class<?>, Object> mJSModules = new HashMap<>();
    private Activity mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /** Host side: the JS module that getJSModule returns for this interface. */
    public <T> void setJSModule(Class<T> jsInterface, T jsModule) {
        mJSModules.put(jsInterface, jsModule);
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(mJSModules.get(jsInterface));
    }

    /**
     * Only records the activity; React Native's onHostResume also notifies the registered
     * lifecycle listeners.
     */
    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }
}
