/*
 * Registers the streaming native module, its emitter, a utilities module and the camera view
 * manager with React Native, sharing one instance of each. Both factory methods call the same lazy
 * initialisers, so whichever React calls first creates the objects and the other call reuses them.
 * The view manager's lifecycle listener forwards each new CameraPreview to the module, which
 * builds the publisher, and stops the camera when a view is dropped.
 */
package com.lanlevel.preview;

import android.util.Log;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.streamaxia.android.CameraPreview;

import java.util.Arrays;
import java.util.List;

public class StreamAxiaPackage implements ReactPackage {
    private static final String TAG = "StreamAxiaPackage";

    private StreamAxiaNativeModule mStreamAxiaModule;
    private StreamAxiaUtilities mStreamAxiaUtilities;
    private StreamAxiaViewManager mStreamAxiaViewManager;

    /**
     * Initialises the module before the view manager so the listener created there finds a module
     * to forward views to.
     */
    @Override public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        Log.d(TAG, "createViewManagers");
        initModule(reactContext);
        initViewManager(reactContext);
        return Arrays.asList(mStreamAxiaViewManager);
    }

    @Override public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        Log.d(TAG, "createNativeModules");
        initModule(reactContext);
        initViewManager(reactContext);
        // The emitter is registered as its own native module and is the same instance the module
        // gives to the publisher's handlers.
        return Arrays.asList(mStreamAxiaModule, mStreamAxiaModule.emitter, mStreamAxiaUtilities);
    }

    private void initViewManager(ReactApplicationContext reactContext) {
        // Created only once, so the listener is attached a single time even though both factory
        // methods call this.
        if(mStreamAxiaViewManager==null) {
            mStreamAxiaViewManager = new StreamAxiaViewManager(reactContext);
            mStreamAxiaViewManager.setOnNewViewListener(new StreamAxiaViewManager.OnViewLifecycleListener() {
                @Override
                public void onNewInstance(CameraPreview view) {
                    // Each new view replaces the module's camera and publisher, because setCamera
                    // builds a new publisher every time.
                    if(mStreamAxiaModule!=null) {
                        mStreamAxiaModule.setCamera(view);
                    }
                }

                // Stopping the camera is the only cleanup on drop; the publisher and the module's
                // weak view reference are left as they are.
                @Override
                public void onDropInstance(CameraPreview view) {
                    // View will be destroyed, stop the camera
                    mStreamAxiaModule.stopCamera();
                }
            });
        }
    }

    /**
     * The utilities object receives the same module instance, so both act on one shared publisher
     * and settings.
     */
    private void initModule(ReactApplicationContext reactContext) {
        if(mStreamAxiaModule==null) {
            mStreamAxiaModule = new StreamAxiaNativeModule(reactContext);
            mStreamAxiaUtilities = new StreamAxiaUtilities(reactContext, mStreamAxiaModule);
        }
    }
}
