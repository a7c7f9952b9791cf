// Stand-in for the streaming SDK's camera preview: no device camera, its state is kept and logged.
package com.streamaxia.android;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class CameraPreview extends View {
    private static final String TAG = "CameraPreview";

    private boolean mCameraRunning;

    public CameraPreview(Context context) {
        super(context);
    }

    public void startCamera() {
        Log.d(TAG, "startCamera");
        mCameraRunning = true;
    }

    public void stopCamera() {
        Log.d(TAG, "stopCamera");
        mCameraRunning = false;
    }

    /** The torch lights only while the camera runs. */
    public boolean startTorch() {
        Log.d(TAG, "startTorch: lit=" + mCameraRunning);
        return mCameraRunning;
    }

    public void stopTorch() {
        Log.d(TAG, "stopTorch");
    }
}
