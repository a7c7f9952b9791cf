/*
 * Builds a fresh host before each test: a Robolectric application with camera and microphone
 * permissions and camera and flash features on, a resumed activity and React context, and the
 * package's modules and view managers. Anything sent to JS's device event emitter is captured
 * twice, as text for comparing and as the map itself for reading typed values. Tests call mount to
 * create the camera view, then run posted work with idle or awaitEvent, and read the SDK's log
 * lines through sdkLog. TestPromise turns each settlement into a string that tests can compare.
 */
package com.lanlevel.preview;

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
import com.streamaxia.android.CameraPreview;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** The host's part, as StreamAxiaExample plays it: the package's modules on a Robolectric device. */
public abstract class HostFixture {
    protected Application application;
    protected Activity activity;
    protected ReactApplicationContext reactContext;
    protected StreamAxiaPackage streamAxiaPackage;
    protected List<ViewManager> viewManagers;
    protected List<NativeModule> modules;
    protected StreamAxiaNativeModule module;
    protected CameraPreview view;
    /** What JS received, as "EventName {key=value, ...}". */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Same order and indexes as events, so entry i of both lists describes the same emit.
     */
    protected final List<WritableNativeMap> eventData = new CopyOnWriteArrayList<>();

    @Before public void startHost() {
        application = RuntimeEnvironment.getApplication();
        // Both permissions and both features start granted, so a test that checks a refusal must
        // take one away itself.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        reactContext = new ReactApplicationContext(activity);
        // The context must be resumed with this activity before the modules are created, or it has
        // no current activity to work against.
        reactContext.onHostResume(activity);
        reactContext.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (eventName, data) -> {
            events.add(eventName + " " + data);
            eventData.add((WritableNativeMap) data);
        });
        streamAxiaPackage = new StreamAxiaPackage();
        viewManagers = streamAxiaPackage.createViewManagers(reactContext);
        modules = streamAxiaPackage.createNativeModules(reactContext);
        // The cast assumes the package lists the native module first. Tests rely on that order,
        // and on the emitter second.
        module = (StreamAxiaNativeModule) modules.get(0);
    }

    protected void mount() {
        // Only the first view manager is used; idle then runs whatever the new view posted to the
        // main looper.
        view = (CameraPreview) viewManagers.get(0).createView(new ThemedReactContext(reactContext, activity));
        idle();
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper until JS has received an event that contains the text. */
    protected void awaitEvent(String text) throws InterruptedException {
        // Polls at most 250 times with 20 ms sleeps, about five seconds, and returns without
        // failing on a timeout, so the caller's assertions report the miss.
        for (int wait = 0; wait < 250 && events.stream().noneMatch(event -> event.contains(text)); wait++) {
            idle();
            Thread.sleep(20);
        }
    }

    /** What the SDK stand-in was told, as "Tag: message", since the last clear. */
    protected static List<String> sdkLog() {
        return ShadowLog.getLogs().stream()
                .filter(item -> item.tag.equals("StreamaxiaPublisher") || item.tag.equals("CameraPreview"))
                .map(item -> item.tag + ": " + item.msg)
                .collect(Collectors.toList());
    }

    /**
     * Takes alternating keys and values: a String value is stored with putString, any other value
     * is cast to Integer. An odd count fails on the missing last value, and a value of another
     * type fails its cast.
     */
    protected static WritableNativeMap map(Object... entries) {
        WritableNativeMap map = new WritableNativeMap();
        for (int i = 0; i < entries.length; i += 2) {
            if (entries[i + 1] instanceof String) {
                map.putString((String) entries[i], (String) entries[i + 1]);
            } else {
                map.putInt((String) entries[i], (Integer) entries[i + 1]);
            }
        }
        return map;
    }

    /** Records how the module settled it: "resolved {...}" or "rejected code message". */
    protected static class TestPromise implements Promise {
        /**
         * Every settlement is kept in order, so a test can see a promise that was settled twice.
         */
        final List<String> results = new ArrayList<>();

        @Override public void resolve(Object value) {
            results.add("resolved " + value);
        }

        @Override public void reject(String code, String message) {
            results.add("rejected " + code + " " + message);
        }

        @Override public void reject(Throwable throwable) {
            results.add("rejected " + throwable);
        }

        @Override public void reject(String code, Throwable throwable) {
            results.add("rejected " + code + " " + throwable);
        }

        /**
         * Returns null when the promise was never settled.
         */
        String first() {
            return results.isEmpty() ? null : results.get(0);
        }
    }
}
