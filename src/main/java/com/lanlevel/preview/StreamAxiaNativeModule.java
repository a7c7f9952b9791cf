/*
 * Exposes a live-streaming camera to React Native by wrapping one StreamaxiaPublisher that is
 * bound to a CameraPreview view. Settings arrive from JavaScript through configureStreamInfo and
 * configureStreamSettings and are only stored in fields; setCamera then builds the publisher,
 * starts the preview and calls prepareToStream, which applies the stored direction, bitrate,
 * orientation, resolution and recording mode once the view is reachable. Nearly every publisher or
 * camera call is posted to the main looper, so a promise may be settled after the React method has
 * returned. Failures are reported twice: as an event through the shared emitter and as a promise
 * rejection.
 */
package com.lanlevel.preview;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.streamaxia.android.CameraPreview;
import com.streamaxia.android.StreamaxiaPublisher;
import com.streamaxia.android.handlers.EncoderHandler;
import com.streamaxia.android.handlers.RecordHandler;
import com.streamaxia.android.handlers.RtmpHandler;
import com.streamaxia.android.utils.Size;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Holds session settings between the JavaScript configure calls and the moment a camera view is
 * attached, so calls made before setCamera are stored and take effect later.
 */
public class StreamAxiaNativeModule extends ReactContextBaseJavaModule {
    private static final String ACTION_CONFIG_CHANGED = "onConfigurationChanged";
    private static final String TAG = "StreamAxiaModule";
    private static final String MODULE_NAME = "StreamAxiaNativeModule";

    //region Constants
    private static final int CAMERA_DIRECTION_BACK = 0;
    /**
     * Stored in cameraDirection and mapped in updateCameraDirection: 0 becomes the back camera
     * facing, 1 the front facing, and any other value is rejected.
     */
    private static final int CAMERA_DIRECTION_FRONT = 1;
    /**
     * updateRecordingMode acts only on 0 (no change) and 2 (calls setMute); the value 1 falls into
     * its rejection branch.
     */
    private static final int RECORDING_MODE_AUDIO_VIDEO = 0;
    private static final int RECORDING_MODE_AUDIO_ONLY = 1;
    private static final int RECORDING_MODE_VIDEO_ONLY = 2;
    /**
     * getAndroidOrientation folds these into the two Android values: 0 and 1 give portrait, 2 and
     * 3 give landscape, and 4 or any other value follows the current device configuration.
     */
    private static final int VIDEO_ORIENTATION_PORTRAIT = 0;
    private static final int VIDEO_ORIENTATION_PORTRAIT_UPSIDE_DOWN = 1;
    private static final int VIDEO_ORIENTATION_LANDSCAPE_RIGHT = 2;
    private static final int VIDEO_ORIENTATION_LANDSCAPE_LEFT = 3;
    private static final int VIDEO_ORIENTATION_AUTO_ROTATE = 4;
    //endregion

    public final StreamAxiaEmitter emitter;

    /**
     * Created only in setCamera; it stays null until a camera view exists, which is why most
     * methods check it or catch the failure.
     */
    private StreamaxiaPublisher mStreamaxiaPublisher;
    //region Fields Camera
    private WeakReference<CameraPreview> mCameraView;
    //endregion

    //region Fields Stream Info
    private String streamUrl = null;
    //endregion

    //region Fields Stream Settings
    private int cameraDirection = CAMERA_DIRECTION_BACK;
    /**
     * The default gives a landscape output until JavaScript sends VIDEO_ORIENTATION or calls an
     * orientation method.
     */
    private int videoOrientation = VIDEO_ORIENTATION_LANDSCAPE_LEFT;
    /**
     * -1 means no area was requested, so prepareToStream uses the first size the publisher reports
     * instead of searching for the closest area.
     */
    private int videoResolution = -1;
    /**
     * -1 means no bitrate was configured, so prepareToStream skips setVideoBitRate and leaves the
     * publisher's own value.
     */
    private int bitRate = -1;
    private int recordingMode = RECORDING_MODE_AUDIO_VIDEO;
    //endregion

    private BroadcastReceiver orientationReceiver = new BroadcastReceiver() {
        // Responds only when the stored orientation is auto-rotate (4), so a fixed portrait or
        // landscape choice is not overridden by device rotation.
        @Override public void onReceive(Context context, Intent intent) {
            if (videoOrientation == VIDEO_ORIENTATION_AUTO_ROTATE && ACTION_CONFIG_CHANGED.equals(intent.getAction())) {
                logD("newConfig");
                try {
                    // The configuration travels as a "newConfig" extra on the custom
                    // "onConfigurationChanged" broadcast; a missing extra or a missing publisher
                    // simply skips the update.
                    final Configuration newConfig = intent.getParcelableExtra("newConfig");
                    if(newConfig!=null && mStreamaxiaPublisher!=null) {
                        mStreamaxiaPublisher.setScreenOrientation(newConfig.orientation);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    //region Tool Fields
    private int attemptCount = 0;
    /**
     * Every publisher and camera call is posted through this handler so it runs on the main thread
     * whichever thread the React method arrived on.
     */
    private Handler mainLooperHandler = new Handler(Looper.getMainLooper());
    //endregion

    //region Initialize
    public StreamAxiaNativeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // The emitter is created here and shared by the RTMP, record and encoder handlers built in
        // setCamera, so one event channel carries all errors and status.
        this.emitter = new StreamAxiaEmitter(reactContext);

        // Listen for configuration changes (e.g. device rotation)
        reactContext.registerReceiver(orientationReceiver, new IntentFilter(ACTION_CONFIG_CHANGED));
    }

    //region Implementation overrides
    @NonNull @Override public String getName() {
        return MODULE_NAME;
    }

    /**
     * Undoes the registration done in the constructor when React tears the module down.
     */
    @Override public void invalidate() {
        getReactApplicationContext().unregisterReceiver(orientationReceiver);
    }
    //endregion

    /** Called when the view manager creates a new camera view */
    void setCamera(CameraPreview cameraView) {
        logD("setCamera: " + cameraView);
        // Only a weak reference is kept, so getCameraView returns null once the view is collected
        // and every camera method then stops early.
        this.mCameraView = new WeakReference<>(cameraView);

        // A new publisher replaces any earlier one each time a view is attached, and it is bound
        // to the activity current at that moment.
        mStreamaxiaPublisher = new StreamaxiaPublisher(cameraView, getContext().getCurrentActivity());
        mStreamaxiaPublisher.setRecordEventHandler(new RecordHandler(emitter));
        mStreamaxiaPublisher.setRtmpHandler(new RtmpHandler(emitter));
        mStreamaxiaPublisher.setEncoderHandler(new EncoderHandler(emitter));

        // Starting the preview is posted to the main looper, so it is queued ahead of the connect
        // task that prepareToStream posts next.
        startCamera();

        // A null promise makes prepareToStream apply the stored settings silently, with nothing to
        // resolve or reject.
        prepareToStream(null);
    }

    //region Stream Settings
    @ReactMethod public void setVideoOutputResolution(final int width, final int height, final int videoOrientation) {
        logD("setVideoOutputResolution:w=" + width + "|h:" + height + "|orientation:" + videoOrientation);
        // The orientation is stored even when no publisher exists, so a later prepareToStream
        // applies it.
        this.videoOrientation = videoOrientation;
        if(this.mStreamaxiaPublisher!=null) {
            // A failure inside the posted task cannot reach the caller, so an unsupported size is
            // reported only as a RESOLUTION_NOT_SUPPORTED event.
            mainLooperHandler.post(() -> {
                try {
                    mStreamaxiaPublisher.setVideoOutputResolution(width, height, getAndroidOrientation());
                } catch (Exception e) {
                    logE(e.getMessage());
                    emitter.notifyStreamError(StreamAxiaConstants.RESOLUTION_NOT_SUPPORTED, "Resolution " + width + "x" + height + " not supported.", e);
                }
            });
        }
    }
    //endregion

    //region Stream Controls
    /** Start camera preview */
    @ReactMethod public void startCamera() {
        logD("startCamera");
        // Returns without any error event when no view is attached or the weak reference has been
        // cleared.
        if(this.getCameraView()==null) {
            logD("Camera is null");
            return;
        }
        mainLooperHandler.post(() -> {
            try {
                getCameraView().startCamera();
            } catch (Exception e) {
                logE(e.getMessage());
                emitter.notifyStreamError(StreamAxiaConstants.CAMERA_UNAVAILABLE, "Fail to start camera", e);
            }
        });
    }

    /** Stop/pause camera preview  */
    @ReactMethod public void stopCamera() {
        logD("stopCamera");
        if(this.getCameraView()==null) {
            logD("Camera is null");
            return;
        }
        mainLooperHandler.post(() -> {
            try {
                getCameraView().stopCamera();
            } catch (Exception e) {
                logE(e.getMessage());
                emitter.notifyStreamError(StreamAxiaConstants.CAMERA_UNAVAILABLE, "Fail to stop camera", e);
            }
        });
    }

    /** Start torch  */
    @ReactMethod public void startTorch(Promise promise) {
        logD("startTorch");
        // The flash check comes first, so a device without a torch gets TORCH_MODE_UNAVAILABLE
        // even when no camera view is attached.
        if(getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)==false) {
            // Device does not has hardware torch
            emitter.notifyStreamError(StreamAxiaConstants.TORCH_MODE_UNAVAILABLE, "Device has no torch",  null);
            promise.reject(StreamAxiaConstants.TORCH_MODE_UNAVAILABLE, "Device has no torch");

        } else if(this.getCameraView()==null) {
            emitter.notifyStreamError(StreamAxiaConstants.CAMERA_UNAVAILABLE, "Camera unavailable",  null);
            promise.reject(StreamAxiaConstants.CAMERA_UNAVAILABLE, "Camera unavailable");

        } else {
            mainLooperHandler.post(() -> {
                try {
                    // startTorch reports failure by returning false, which becomes
                    // TORCH_MODE_NOT_SUPPORTED; a thrown exception uses the same code with a
                    // different message.
                    if (getCameraView().startTorch()) {
                        promise.resolve(getSuccessMap());
                    } else {
                        emitter.notifyStreamError(StreamAxiaConstants.TORCH_MODE_NOT_SUPPORTED, "Fail to start torch", null);
                        promise.reject(StreamAxiaConstants.TORCH_MODE_NOT_SUPPORTED, "Fail to start torch");
                    }
                } catch (Exception e) {
                    emitter.notifyStreamError(StreamAxiaConstants.TORCH_MODE_NOT_SUPPORTED, "Error on starting torch", e);
                    promise.reject(StreamAxiaConstants.TORCH_MODE_NOT_SUPPORTED, "Error on starting torch");
                }
            });
        }
    }

    @ReactMethod public void stopTorch() {
        logD("stopTorch");
        if(this.getCameraView()==null) {
            return;
        }
        mainLooperHandler.post(() -> {
            try {
                getCameraView().stopTorch();
            } catch (Exception e) {
                emitter.notifyStreamError(StreamAxiaConstants.TORCH_MODE_NOT_SUPPORTED, "Fail to stop torch", e);
            }
        });
    }

    /** Switch the camera between Front or Back (default) */
    @ReactMethod
    public void switchCamera() {
        logD("switchCamera");
        // The cameraDirection field is not changed here, so a later prepareToStream applies the
        // stored direction again rather than the switched one.
        mainLooperHandler.post(() -> {
            try {
                if(mStreamaxiaPublisher !=null) {
                    mStreamaxiaPublisher.switchCamera();
                } else {
                    emitter.notifyStreamError(StreamAxiaConstants.STREAMER_NOT_READY, "switchCamera",  null);
                }
            } catch (Exception e) {
                emitter.notifyStreamError(StreamAxiaConstants.CAMERA_NOT_PRESENT, "switchCamera", e);
            }
        });
    }

    /** Mute microphone */
    @ReactMethod
    public void setMute() {
        logD("setMute");
        // Without a publisher this only emits STREAMER_NOT_READY; updateRecordingMode relies on
        // this method for video-only mode.
        mainLooperHandler.post(() -> {
            if(mStreamaxiaPublisher !=null) {
                mStreamaxiaPublisher.setMute();
            } else {
                emitter.notifyStreamError(StreamAxiaConstants.STREAMER_NOT_READY, "setMute",  null);
            }
        });
    }

    /**
     * Runs synchronously on the JavaScript thread and returns the value directly, and it gives
     * false whenever no publisher exists yet.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean isMute() {
        logD("isMute");
        if(mStreamaxiaPublisher !=null) {
            return mStreamaxiaPublisher.isMute();
        }
        return false;
    }

    @ReactMethod public void getSupportedPictureSizes(Promise promise) {
        logD("getSupportedPictureSizes");
        mainLooperHandler.post(() -> {
            WritableArray supportedResolutions = new WritableNativeArray();
            try {
                // Sizes are requested for the device's current orientation, so the list may change
                // after rotation; each entry becomes a "WIDTHxHEIGHT" string.
                int orientation = getContext().getResources().getConfiguration().orientation;
                // With no publisher this call throws, and the catch below rejects with
                // RESOLUTION_NOT_SUPPORTED; a null list resolves with an empty array.
                final List<Size> sizes = mStreamaxiaPublisher.getSupportedPictureSizes(orientation);
                if(sizes!=null) {
                    for (Size r : sizes) {
                        String value = r.width + "x" + r.height;
                        logD(value);
                        supportedResolutions.pushString(value);
                    }
                }
                if (promise != null) promise.resolve(supportedResolutions);
            } catch (Exception e) {
                emitter.notifyStreamError(StreamAxiaConstants.RESOLUTION_NOT_SUPPORTED, "getSupportedPictureSizes", e);
                if (promise != null)
                    promise.reject(StreamAxiaConstants.RESOLUTION_NOT_SUPPORTED, "getSupportedPictureSizes");
            }
        });
    }

    //endregion

    @NonNull private WritableNativeMap getSuccessMap() {
        WritableNativeMap resultMap = new WritableNativeMap();
        resultMap.putString("result", "success");
        return resultMap;
    }
    //endregion

    //region Methods Configure Session

    @ReactMethod public void initialize(Promise promise) {
        logD("initialize");
        // Checks only that some camera hardware exists; permissions are checked separately in
        // initializeStreamSession.
        if(getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)==false) {
            promise.reject(StreamAxiaConstants.CAMERA_NOT_PRESENT, "Device does not have a camera");
            return;
        } else {
            WritableNativeMap result = getSuccessMap();
            result.putString("description", "");
            promise.resolve(result);
        }
    }

    @ReactMethod public void configureStreamInfo(ReadableMap settings, @Nullable Promise promise) {
        logD("configureStreamInfo");
        updateStreamInfo(settings, promise);
    }

    @ReactMethod public void updateStreamInfo(ReadableMap settings, @Nullable Promise promise) {
        logD("updateStreamInfo");
        // Only the custom URL key is read; without it the previous streamUrl is kept, and
        // startStream rejects while it is still null.
        if(settings.hasKey("CUSTOM_STREAM_URL_STRING")) {
            streamUrl = settings.getString("CUSTOM_STREAM_URL_STRING");
            logD(">>> streamUrl: " + streamUrl);
        }
        promise.resolve(getSuccessMap());
    }

    @ReactMethod public void configureStreamSettings(ReadableMap settings) {
        logD("configureStreamSettings");
        // Values are only stored here; nothing reaches the publisher until prepareToStream runs,
        // so any key that is absent keeps its earlier value.
        if(settings.hasKey("CAMERA_DIRECTION")) {
            cameraDirection = settings.getInt("CAMERA_DIRECTION");
            logD("cameraDirection:" + cameraDirection);
        }
        if(settings.hasKey("VIDEO_BITRATE")) {
            bitRate = settings.getInt("VIDEO_BITRATE");
            logD("bitRate:" + bitRate);
        }
        if(settings.hasKey("VIDEO_ORIENTATION")) {
            videoOrientation = settings.getInt("VIDEO_ORIENTATION");
            logD("videoOrientation:" + videoOrientation);
        }
        if(settings.hasKey("VIDEO_FRAME_RESOLUTION")) {
            videoResolution = settings.getInt("VIDEO_FRAME_RESOLUTION");
            logD("videoResolution:" + videoResolution);
        }
        if(settings.hasKey("RECORDING_MODE")) {
            recordingMode = settings.getInt("RECORDING_MODE");
            logD("recordingMode:" + recordingMode);
        }
    }

    /** Initializes a streaming session */
    @ReactMethod public void initializeStreamSession(final ReadableMap config, Promise promise) {
        logD("initializeStreamSession");
        // The mic is checked first, so when both permissions are missing the result is 1001.
        if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED) {
            emitter.notifyStreamError(StreamAxiaConstants.NEEDS_ACCESS_TO_MICROPHONE, "App has not mic permission", null);
            promise.reject(StreamAxiaConstants.NEEDS_ACCESS_TO_MICROPHONE, "App has not mic permission");

        } else if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            emitter.notifyStreamError(StreamAxiaConstants.NEEDS_ACCESS_TO_CAMERA, "App has not camera permission", null);
            promise.reject(StreamAxiaConstants.NEEDS_ACCESS_TO_CAMERA, "App has not camera permission");

        } else {
            promise.resolve(getSuccessMap());
        }
    }

    /** Setup streaming session */
    @ReactMethod public void prepareToStream(@Nullable final Promise promise) {
        logD("prepareToStream");
        // The promise is resolved before any setting is applied, so a later failure reaches
        // JavaScript as an emitter event or a log rather than as this promise's result.
        if(promise!=null) {
            promise.resolve(getSuccessMap());
        }

        // Wait for the camera to be ready
        final Runnable connectTask = new Runnable() {
            @Override
            public void run() {
                logD("Trying to connect the camera... " + attemptCount);
                // Retries every 500 ms for at most 10 attempts, about 5 seconds; after the tenth
                // the task continues even with no view, relying on the publisher calls to cope.
                // attemptCount is a field shared by all runs.
                if(getCameraView()==null && attemptCount < 10) {
                    // Camera view doesn't available yet, try again later...
                    logD("Camera not ready yet...");
                    attemptCount++;
                    mainLooperHandler.postDelayed(this, 500); // Try again in 0.5s
                    return;
                }
                // Reset here so a later prepareToStream gets a full set of 10 retries again.
                attemptCount = 0; // Reset attempt count
                try {
                    // resolve is false on each apply step, so the promise already resolved above
                    // is not resolved again; these steps only reject on error.
                    updateCameraDirection(cameraDirection, false, promise);
                } catch (Exception e) {
                    if (promise != null) promise.reject(e);
                    e.printStackTrace();
                }
                // The publisher's bitrate is changed only when VIDEO_BITRATE was configured.
                if (bitRate != -1) {
                    updateVideoBitrate(bitRate, false, promise);
                }
                updateVideoOrientation(videoOrientation, false, promise);
                try {
                    // A configured resolution is an area (width times height) that is matched to
                    // the nearest supported size; without one the first reported size is used.
                    if(videoResolution!=-1) {
                        updateVideoResolution(videoResolution);
                    } else {
                        setDefaultVideoOutputResolution();
                    }
                } catch (Exception e) {
                    if(promise!=null) {
                        promise.reject(StreamAxiaConstants.RESOLUTION_NOT_SUPPORTED, "Resolution not supported");
                    }
                    logE("Resolution not found");
                    e.printStackTrace();
                }
                // No promise: it was resolved above, and this call has no resolve flag.
                updateRecordingMode(recordingMode, null);
            }
        };
        mainLooperHandler.post(connectTask);
    }

    private void updateVideoResolution(int videoResolution) {
        logD("updateVideoResolution:" + videoResolution);
        // For example, with supported sizes 1280x720 (921600) and 640x480 (307200), a request of
        // 900000 gives differences of 21600 and 592800, so 1280x720 is chosen.
        Size resolution = findBetterSupportedResolution(videoResolution);
        if(resolution!=null) {
            setVideoOutputResolution(resolution.width, resolution.height, videoOrientation);
        } else {
            // A null match, meaning no publisher or an empty size list, is turned into an
            // exception so prepareToStream rejects with RESOLUTION_NOT_SUPPORTED.
            throw new IllegalArgumentException("Invalid resolution");
        }
    }

    /**
     * Uses the first size the publisher reports. It runs in the caller's try block, so no
     * publisher ends in prepareToStream's 6002 rejection.
     */
    private void setDefaultVideoOutputResolution() {
        logD("setDefaultVideoOutputResolution");
        int orientation = getContext().getResources().getConfiguration().orientation;
        // An empty list throws here as well and ends in the same caller rejection.
        Size max = mStreamaxiaPublisher.getSupportedPictureSizes(orientation).get(0);
        setVideoOutputResolution(max.width, max.height, videoOrientation);
    }


    @ReactMethod
    public void startStream(Promise promise) {
        logD("startStream: " + streamUrl);

        // The URL is checked before the publisher, so with neither set the rejection says the URL
        // is missing.
        if (streamUrl==null) {
            promise.reject(new IllegalStateException("Stream URL not set."));
            return;
        }
        if(mStreamaxiaPublisher==null) {
            promise.reject(new IllegalStateException("Stream not prepared."));
            return;
        }
        mainLooperHandler.post(() -> {
            try {
                mStreamaxiaPublisher.startPublish(streamUrl);
                promise.resolve(getSuccessMap());
            } catch (Exception e) {
                promise.reject(e);
                logE(e.getMessage());
                e.printStackTrace();
            }
        });
    }

    @ReactMethod public void stopStream() {
        logD("stopStream");
        endStreamSession();
    }

    @ReactMethod
    public void endStreamSession() {
        logD("endStreamSession");
        if(mStreamaxiaPublisher!=null) {
            // With no publisher nothing is posted, so the camera preview keeps running.
            mainLooperHandler.post(() -> {
                try {
                    mStreamaxiaPublisher.stopPublish();
                } catch (Exception e) {
                    logE(e.getMessage());
                    e.printStackTrace();
                } finally {
                    // The camera is stopped even when stopPublish throws; stopCamera posts another
                    // task, so the preview stops after this task ends.
                    stopCamera();
                }
            });
        }
    }

    //endregion

    //region Methods During Streaming
    @ReactMethod public void updateCameraDirection(int cameraDirection, @Nullable Promise promise) {
        try {
            updateCameraDirection(cameraDirection, true, promise);
        } catch (Exception e) {
            if(promise!=null) promise.reject(e);
            e.printStackTrace();
        }
    }

    /**
     * The private form lets prepareToStream apply the direction without resolving its promise; the
     * public form passes true.
     */
    private void updateCameraDirection(int cameraDirection, boolean resolve, @Nullable Promise promise) {
        logD("updateCameraDirection:" + cameraDirection);
        // The value is stored before it is checked, so an invalid direction is kept and rejected
        // again by each later prepareToStream.
        this.cameraDirection = cameraDirection;
        if (cameraDirection == CAMERA_DIRECTION_BACK) {
            // The promise is resolved before the posted setCameraFacing runs, so success only
            // means the request was accepted.
            setCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
            if(promise!=null&&resolve) promise.resolve(getSuccessMap());
        } else if (cameraDirection == CAMERA_DIRECTION_FRONT) {
            setCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
            if(promise!=null&&resolve) promise.resolve(getSuccessMap());
        } else {
            if(promise!=null)
                promise.reject(new IllegalArgumentException("Invalid camera direction"));
        }
    }

    /**
     * Errors from the publisher are only logged here, because the posted task has no promise to
     * report them to.
     */
    private void setCameraFacing(int facing) {
        logD("setCameraFacing:" + facing);
        if(mStreamaxiaPublisher!=null) {
            mainLooperHandler.post(() -> {
                try {
                    mStreamaxiaPublisher.setCameraFacing(facing);
                } catch (Exception e) {
                    logE(e.getMessage());
                    e.printStackTrace();
                }
            });
        }
    }

    @ReactMethod
    public void updateRecordingMode(int mode,  @Nullable Promise promise) {
        logD("updateRecordingMode:" + mode);
        // Video-only calls setMute; audio-video makes no change, and audio-only (1) or any other
        // value is rejected.
        if(mode==RECORDING_MODE_VIDEO_ONLY) {
            setMute();
            if(promise!=null) promise.resolve(getSuccessMap());

        } else if(mode==RECORDING_MODE_AUDIO_VIDEO) {
            if(promise!=null) promise.resolve(getSuccessMap());
        } else {
            if(promise!=null)
                promise.reject(new IllegalStateException("Invalid recording mode."));
        }
    }

    @ReactMethod
    public void updateVideoBitrate(int bitRate, @Nullable Promise promise) {
        updateVideoBitrate(bitRate, true, promise);
    }

    private void updateVideoBitrate(int bitRate, boolean resolve, @Nullable Promise promise) {
        logD("updateVideoBitrate:" + bitRate);
        // The value is stored first, so it is reapplied by a later prepareToStream even when no
        // publisher exists now.
        this.bitRate = bitRate;
        if (mStreamaxiaPublisher!=null) {
            mainLooperHandler.post(() -> {
                try {
                    mStreamaxiaPublisher.setVideoBitRate(bitRate);
                    if (promise != null && resolve) promise.resolve(getSuccessMap());
                } catch (Exception e) {
                    if (promise != null) promise.reject(StreamAxiaConstants.BITRATE_NOT_SUPPORTED, e);
                    e.printStackTrace();
                }
            });
        } else {
            // No publisher yet gives an immediate rejection, while the stored bitRate is kept for
            // prepareToStream.
            if (promise != null) {
                promise.reject(new IllegalStateException());
            }
        }
    }

    @ReactMethod
    public void updateFrameRate(int fps, @Nullable Promise promise) {
        // Every call is rejected, and the fps value is not stored.
        promise.reject(new IllegalAccessException("Not supported on Android!"));
    }


    /** Updates video orientation
     * @param orientation the orientation
     * @param promise a promise */
    @ReactMethod
    public void updateVideoOrientation(int orientation, @Nullable Promise promise) {
        updateVideoOrientation(orientation, true, promise);
    }
    private void updateVideoOrientation(int videoOrientation, boolean resolve, @Nullable Promise promise) {
        logD("updateVideoOrientation:" + videoOrientation);
        // As with bitrate, the stored value outlives a missing publisher; without a publisher the
        // promise is neither resolved nor rejected.
        this.videoOrientation = videoOrientation;
        if(mStreamaxiaPublisher!=null) {
            mainLooperHandler.post(() -> {
                try {
                    mStreamaxiaPublisher.setScreenOrientation(getAndroidOrientation());
                    if (promise != null && resolve) promise.resolve(getSuccessMap());
                } catch (Exception e) {
                    logE(e.getMessage());
                    e.printStackTrace();
                    if (promise != null) {
                        promise.reject(StreamAxiaConstants.GENERIC_ERROR, "Fail to set orientation");
                    }
                }
            });
        }
    }
    //endregion

    //region Helpers
    private ReactContext getContext() {
        return getReactApplicationContext();
    }

    private CameraPreview getCameraView() {
        return mCameraView != null ? mCameraView.get() : null;
    }

    /**
     * Package-private. It returns the first size whose area equals the request exactly, otherwise
     * the size with the smallest area difference; because the comparison is strict, the earliest
     * of two equally close sizes wins.
     */
    Size findBetterSupportedResolution(int requested) {
        logD("findBetterSupportedResolution:requested:" + requested);
        if(mStreamaxiaPublisher!=null) {
            final List<Size> sizes = mStreamaxiaPublisher.getSupportedPictureSizes(getContext().getResources().getConfiguration().orientation);

            logD("findBetterSupportedResolution:supported resolution count:" + sizes.size());
            // Starting at the largest int means the first size in the list always becomes the
            // initial best, so an empty list is the only way to get null here.
            int smallestDifference = Integer.MAX_VALUE;
            Size best = null;
            for (Size r : sizes) {
                // Check for exact match
                int area = r.width * r.height;
                // An exact match returns at once, without looking at the later sizes.
                if (area == requested) {
                    logD("findBetterSupportedResolution:found exact:" + r.width + "x" + r.height);
                    return r;
                }
                if (Math.abs(requested - area) < smallestDifference) {
                    best = r;
                    smallestDifference = Math.abs(requested - area);
                }
            }
            if (best != null) logD("findBetterSupportedResolution:found closest: " + best.width + "x" + best.height);
            else logE("findBetterSupportedResolution:NOT FOUND!!");
            return best;
        }
        logD("findBetterSupportedResolution:Stream not prepared");
        return null;
    }

    //portrait or landscape
    private int getAndroidOrientation() {
        // The publisher takes only the two Android values, so the distinction between upside-down
        // and normal, or between left and right, is dropped here.
        if (videoOrientation == VIDEO_ORIENTATION_PORTRAIT || videoOrientation == VIDEO_ORIENTATION_PORTRAIT_UPSIDE_DOWN) {
            return Configuration.ORIENTATION_PORTRAIT;

        } else if (videoOrientation == VIDEO_ORIENTATION_LANDSCAPE_LEFT || videoOrientation == VIDEO_ORIENTATION_LANDSCAPE_RIGHT) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            // Auto-rotate (4) and any unrecognised value use the current application
            // configuration, which may still be undefined or square.
            return getContext().getApplicationContext().getResources().getConfiguration().orientation;
        }
    }

    private void logD(String message) {
        Log.d(TAG, message);
    }
    private void logE(String message) {
        Log.e(TAG, message);
    }
    //endregion
}
