/*
 * Runs the whole stream flow once against the URL given as the url system property, printing every
 * promise outcome, JS event and SDK log line to standard output instead of asserting. It builds
 * the same host as the tests and mounts one camera view. It then calls the module's methods in the
 * order an app would, waits until streaming connects or fails, and stops the stream.
 */
package com.lanlevel.preview.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.lanlevel.preview.StreamAxiaNativeModule;
import com.lanlevel.preview.StreamAxiaPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The host's part, as a React Native app plays it: mvn -B test -Dtest=StreamAxiaExample -Durl=rtmp://host:port/app/stream
 */
@RunWith(RobolectricTestRunner.class)
public class StreamAxiaExample {
    /**
     * Written by the event callback and read by the waiting loop.
     */
    private final AtomicBoolean mStreamSettled = new AtomicBoolean();

    @Test public void run() throws InterruptedException {
        // Robolectric's log, SDK lines included, goes to standard output as it is written.
        ShadowLog.stream = System.out;
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        ReactApplicationContext reactContext = new ReactApplicationContext(activity);
        reactContext.onHostResume(activity);
        StreamAxiaPackage streamAxiaPackage = new StreamAxiaPackage();
        List<NativeModule> modules = streamAxiaPackage.createNativeModules(reactContext);
        List<ViewManager> viewManagers = streamAxiaPackage.createViewManagers(reactContext);
        reactContext.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (eventName, data) -> {
            System.out.println("JS event " + eventName + " " + data);
            // compareAndSet from false means the flag only goes from false to true: the first
            // StreamingError or {state=1} event sets it, and later events cannot clear it.
            mStreamSettled.compareAndSet(false, eventName.equals("StreamingError")
                    || data.toString().equals("{state=1}"));
        });
        StreamAxiaNativeModule module = (StreamAxiaNativeModule) modules.get(0);
        Object cameraView = viewManagers.get(0).createView(new ThemedReactContext(reactContext, activity));
        // Runs whatever the mount posted to the main looper before the module is used.
        shadowOf(getMainLooper()).idle();

        WritableNativeMap streamInfo = new WritableNativeMap();
        // getProperty returns null when -Durl is not given.
        streamInfo.putString("CUSTOM_STREAM_URL_STRING", System.getProperty("url"));
        WritableNativeMap streamSettings = new WritableNativeMap();
        streamSettings.putInt("VIDEO_BITRATE", 2000000);
        // 1280 * 720 = 921600 is an area, from which the module picks the nearest supported size.
        streamSettings.putInt("VIDEO_FRAME_RESOLUTION", 1280 * 720);
        module.initialize(print("initialize"));
        module.configureStreamInfo(streamInfo, print("configureStreamInfo"));
        module.configureStreamSettings(streamSettings);
        module.initializeStreamSession(streamSettings, print("initializeStreamSession"));
        module.prepareToStream(print("prepareToStream"));
        module.getSupportedPictureSizes(print("getSupportedPictureSizes"));
        module.startStream(print("startStream"));
        // Up to 100 rounds of idle and a 50 ms sleep, about five seconds; the stream is stopped
        // whether or not it settled.
        for (int wait = 0; wait < 100 && !mStreamSettled.get(); wait++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(50);
        }
        module.stopStream();
        shadowOf(getMainLooper()).idle();
        System.out.println("camera view " + cameraView + " done");
    }

    /**
     * Each outcome is printed with the method's name, so the output shows which call settled and
     * how.
     */
    private static Promise print(String method) {
        return new Promise() {
            @Override public void resolve(Object value) {
                System.out.println(method + " resolved " + value);
            }

            @Override public void reject(String code, String message) {
                System.out.println(method + " rejected " + code + " " + message);
            }

            @Override public void reject(Throwable throwable) {
                System.out.println(method + " rejected " + throwable);
            }

            @Override public void reject(String code, Throwable throwable) {
                System.out.println(method + " rejected " + code + " " + throwable);
            }
        };
    }
}
