/*
 * Creates the CameraPreview views that React Native renders as StreamAxiaCameraView, and reports
 * each creation and each drop to one optional listener. The listener is set through
 * setOnNewViewListener. Views created or dropped while no listener is set go unreported, so the
 * listener must be in place before JS mounts a view.
 */
package com.lanlevel.preview;

import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.streamaxia.android.CameraPreview;

/**
 * Makes the camera views that JS renders and tells the listener when one is created or dropped.
 */
public class StreamAxiaViewManager extends SimpleViewManager<CameraPreview> {
    private static final String TAG = "StreamAxiaViewManager";
    private static final String VIEW_NAME = "StreamAxiaCameraView";

    /**
     * Only one listener is kept: setting another replaces the first, and setting null turns
     * reporting off.
     */
    private OnViewLifecycleListener mOnViewLifecycleListener;

    public interface OnViewLifecycleListener {
        void onNewInstance(CameraPreview view);

        void onDropInstance(CameraPreview view);
    }

    public StreamAxiaViewManager(ReactApplicationContext reactContext) {
    }

    public void setOnNewViewListener(OnViewLifecycleListener listener) {
        this.mOnViewLifecycleListener = listener;
    }

    @NonNull @Override public String getName() {
        return VIEW_NAME;
    }

    @NonNull @Override protected CameraPreview createViewInstance(@NonNull ThemedReactContext reactContext) {
        logD("createViewInstance");
        // Each call builds a new view, so two mounted components get two CameraPreview objects and
        // the listener hears of both.
        CameraPreview view = new CameraPreview(reactContext);
        if(mOnViewLifecycleListener!=null) {
            mOnViewLifecycleListener.onNewInstance(view);
        }
        return view;
    }

    @Override public void onDropViewInstance(@NonNull CameraPreview view) {
        logD("onDropViewInstance");
        // The base class finishes its drop handling before the listener is told of the drop.
        super.onDropViewInstance(view);
        if(mOnViewLifecycleListener!=null) {
            mOnViewLifecycleListener.onDropInstance(view);
        }
    }

    private void logD(String message) {
        Log.d(TAG, message);
    }
}
