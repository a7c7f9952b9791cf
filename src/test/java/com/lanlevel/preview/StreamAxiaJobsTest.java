/*
 * Tests the module's jobs one by one, driving StreamAxiaNativeModule, its emitter and the camera
 * view as a host app would. Each test checks the SDK's log lines, the JS events and the promise
 * outcomes. Each starts from HostFixture's fresh host; most mount a view first, since the module
 * reaches the camera and publisher through it, and then idle the main looper so posted work has
 * run before anything is asserted.
 */
package com.lanlevel.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import com.facebook.react.bridge.ReactMethod;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** One test for each job of ../shared/JOBS.md, from the host's start. */
@RunWith(RobolectricTestRunner.class)
public class StreamAxiaJobsTest extends HostFixture {

    /**
     * Asking the package again must give equal module lists and the very same view manager, so the
     * module, emitter and view manager share state however often React Native asks.
     */
    @Test public void registrationHandsTheSameInstancesToBothFactories() {
        assertEquals(Arrays.asList("StreamAxiaNativeModule", "StreamAxiaEventEmitter", "StreamAxiaUtilities"),
                Arrays.asList(modules.get(0).getName(), modules.get(1).getName(), modules.get(2).getName()));
        // The module must hold the same emitter object that is registered second, not a copy of
        // it.
        assertSame(module.emitter, modules.get(1));
        assertEquals(modules, streamAxiaPackage.createNativeModules(reactContext));
        assertSame(viewManagers.get(0), streamAxiaPackage.createViewManagers(reactContext).get(0));
        assertEquals("StreamAxiaCameraView", viewManagers.get(0).getName());
    }

    /**
     * Settings given before any view exists are only stored, then applied when the view mounts,
     * after the three handler registrations and startCamera.
     */
    @Test public void mountingAViewStartsTheCameraAndAppliesTheStoredSettings() {
        module.configureStreamSettings(map("CAMERA_DIRECTION", 1, "VIDEO_BITRATE", 500000));
        mount();
        // subList(1, 10) skips the first SDK line and checks the next nine; orientation 2 and the
        // 1080x1920 size are not in the map given, while facing 1 and bitrate 500000 come from it.
        assertEquals(List.of("StreamaxiaPublisher: setRecordEventHandler", "StreamaxiaPublisher: setRtmpHandler",
                "StreamaxiaPublisher: setEncoderHandler", "CameraPreview: startCamera",
                "StreamaxiaPublisher: getSupportedPictureSizes: orientation=1", "StreamaxiaPublisher: setCameraFacing: 1",
                "StreamaxiaPublisher: setVideoBitRate: 500000", "StreamaxiaPublisher: setScreenOrientation: 2",
                "StreamaxiaPublisher: setVideoOutputResolution: 1080x1920 orientation=2"), sdkLog().subList(1, 10));
        ShadowLog.clear();
        // Dropping the view through its manager must stop the camera and make no other SDK call.
        viewManagers.get(0).onDropViewInstance(view);
        idle();
        assertEquals(List.of("CameraPreview: stopCamera"), sdkLog());
    }

    @Test public void initializeResolvesOnADeviceWithACamera() {
        TestPromise promise = new TestPromise();
        module.initialize(promise);
        // On success the description is present but empty.
        assertEquals("resolved {result=success, description=}", promise.first());

        // Turning off the camera feature on the same host flips initialize to rejection code 2001.
        shadowOf(application.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, false);
        promise = new TestPromise();
        module.initialize(promise);
        assertEquals("rejected 2001 Device does not have a camera", promise.first());
    }

    @Test public void streamInfoKeepsTheUrl() {
        mount();
        TestPromise promise = new TestPromise();
        // A stream name is passed as well, but only the URL is expected to matter.
        module.configureStreamInfo(map("CUSTOM_STREAM_URL_STRING", "first", "STREAM_NAME", "ignored"), promise);
        assertEquals("resolved {result=success}", promise.first());
        module.startStream(new TestPromise());
        idle();
        // updateStreamInfo must replace the stored URL, so the second start publishes to second.
        module.updateStreamInfo(map("CUSTOM_STREAM_URL_STRING", "second"), new TestPromise());
        module.startStream(new TestPromise());
        idle();
        assertTrue(sdkLog().containsAll(List.of("StreamaxiaPublisher: startPublish: first",
                "StreamaxiaPublisher: startPublish: second")));
    }

    @Test public void streamSettingsTakeEffectOnTheNextPrepare() {
        mount();
        ShadowLog.clear();
        // 640 * 480 = 307200 is passed as an area, not a size. Orientation 0 reaches the publisher
        // as 1, so the expected size is the portrait 480x640, and recording mode 2 shows up as
        // setMute.
        module.configureStreamSettings(map("CAMERA_DIRECTION", 1, "VIDEO_BITRATE", 800000, "VIDEO_ORIENTATION", 0,
                "VIDEO_FRAME_RESOLUTION", 640 * 480, "RECORDING_MODE", 2));
        idle();
        // An empty log after idle shows that configureStreamSettings only stores the values.
        assertEquals(List.of(), sdkLog());
        module.prepareToStream(new TestPromise());
        idle();
        assertEquals(List.of("StreamaxiaPublisher: getSupportedPictureSizes: orientation=1",
                "StreamaxiaPublisher: setCameraFacing: 1", "StreamaxiaPublisher: setVideoBitRate: 800000",
                "StreamaxiaPublisher: setScreenOrientation: 1",
                "StreamaxiaPublisher: setVideoOutputResolution: 480x640 orientation=1", "StreamaxiaPublisher: setMute"),
                sdkLog());
    }

    /**
     * With both permissions granted the session starts without sending any event to JS.
     */
    @Test public void initializeStreamSessionResolvesWithBothPermissions() {
        TestPromise promise = new TestPromise();
        module.initializeStreamSession(map(), promise);
        assertEquals("resolved {result=success}", promise.first());
        assertEquals(List.of(), events);
    }

    @Test public void prepareToStreamResolvesAtOnceAndWaitsForTheView() {
        module.configureStreamSettings(map("VIDEO_BITRATE", 700000));
        TestPromise promise = new TestPromise();
        module.prepareToStream(promise);
        // The promise resolves before any view exists, so success here does not mean the settings
        // were applied.
        assertEquals("resolved {result=success}", promise.first());
        // Two seconds of looper time with no view produce no SDK call, yet the prepare is still
        // waiting, as the mount below shows.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of(), sdkLog());
        mount();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Once for the view's own prepare, once for the prepare that waited for it.
        assertEquals(2, sdkLog().stream().filter(line -> line.endsWith("setVideoBitRate: 700000")).count());
    }

    @Test public void startStreamPublishesAndReportsTheConnection() throws IOException, InterruptedException {
        // Port 0 asks for a free port on loopback, and the socket accepts the TCP connect, so the
        // RTMP client gets past connecting without a real streaming server.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            mount();
            String url = "rtmp://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "/live/test";
            module.configureStreamInfo(map("CUSTOM_STREAM_URL_STRING", url), new TestPromise());
            TestPromise promise = new TestPromise();
            module.startStream(promise);
            // Waits until the last expected callback has been turned into an event, or about five
            // seconds.
            awaitEvent("onRtmpAudioStreaming");
            assertEquals("resolved {result=success}", promise.first());
            // Connecting sends state 2 and connecting succeeding sends state 1 plus info 1001,
            // then the video and audio streaming infos follow.
            assertEquals(List.of("StreamingStateChanged {state=2}", "StreamingStateChanged {state=1}",
                    "StreamingInfo {codes=1001, message=onRtmpConnected}",
                    "StreamingInfo {codes=-1002, message=onRtmpVideoStreaming}",
                    "StreamingInfo {codes=-1003, message=onRtmpAudioStreaming}"), events);
        }
    }

    @Test public void stopStreamStopsPublishingThenTheCamera() throws InterruptedException {
        mount();
        ShadowLog.clear();
        // stopStream takes no promise; its outcome reaches JS only as events.
        module.stopStream();
        awaitEvent("onRtmpStopped");
        assertEquals(List.of("StreamingStateChanged {state=3}", "StreamingInfo {codes=1002, message=onRtmpStopped}"), events);
        // Publishing must stop before the camera does.
        assertEquals(List.of("StreamaxiaPublisher: stopPublish", "CameraPreview: stopCamera"), sdkLog());
    }

    @Test public void cameraControlsReachTheView() {
        // With no view mounted neither call reaches the SDK; startCamera does so silently while
        // switchCamera reports StreamingError 11002.
        module.startCamera();
        module.switchCamera();
        idle();
        assertEquals(List.of(), sdkLog());
        assertEquals(List.of("StreamingError {codes=11002, message=switchCamera}"), events);

        mount();
        ShadowLog.clear();
        // After the mount the three calls reach the view and publisher in the order they were
        // made.
        module.stopCamera();
        module.startCamera();
        module.switchCamera();
        idle();
        assertEquals(List.of("CameraPreview: stopCamera", "CameraPreview: startCamera",
                "StreamaxiaPublisher: switchCamera: facing=1"), sdkLog());
    }

    @Test public void startTorchResolvesWhenTheTorchLights() {
        mount();
        TestPromise promise = new TestPromise();
        module.startTorch(promise);
        // stopTorch is called before the looper runs, yet the torch must still light first and the
        // promise resolve with success.
        module.stopTorch();
        idle();
        assertEquals("resolved {result=success}", promise.first());
        assertEquals(List.of("CameraPreview: startTorch: lit=true", "CameraPreview: stopTorch"),
                sdkLog().subList(sdkLog().size() - 2, sdkLog().size()));
    }

    @Test public void setMuteMutesTheMicrophone() throws NoSuchMethodException {
        // Without a view setMute reports error 11002 instead of throwing.
        module.setMute();
        idle();
        assertEquals(List.of("StreamingError {codes=11002, message=setMute}"), events);
        mount();
        // A freshly mounted view starts unmuted.
        assertFalse(module.isMute());
        module.setMute();
        idle();
        assertTrue(module.isMute());
        // isMute answers with its return value, which only a synchronous method hands to JS.
        assertTrue(StreamAxiaNativeModule.class.getMethod("isMute")
                .getAnnotation(ReactMethod.class).isBlockingSynchronousMethod());
    }

    @Test public void getSupportedPictureSizesGivesTheSizesForTheCurrentOrientation() {
        mount();
        TestPromise promise = new TestPromise();
        module.getSupportedPictureSizes(promise);
        idle();
        // The sizes are listed for the default portrait orientation, largest first.
        assertEquals("resolved [1080x1920, 720x1280, 480x640]", promise.first());
    }

    @Test public void setVideoOutputResolutionAppliesASupportedSize() {
        mount();
        ShadowLog.clear();
        // A supported size is applied as given for orientation 2, while 800x600 is refused with
        // error 6002 naming the size.
        module.setVideoOutputResolution(1280, 720, 2);
        module.setVideoOutputResolution(800, 600, 2);
        idle();
        assertEquals("StreamaxiaPublisher: setVideoOutputResolution: 1280x720 orientation=2", sdkLog().get(0));
        assertEquals(List.of("StreamingError {codes=6002, message=Resolution 800x600 not supported., "
                + "errors=Unsupported resolution 800x600}"), events);
    }

    @Test public void updatesWhileStreamingReachThePublisher() {
        mount();
        ShadowLog.clear();
        TestPromise direction = new TestPromise();
        TestPromise recordingMode = new TestPromise();
        TestPromise bitrate = new TestPromise();
        TestPromise orientation = new TestPromise();
        TestPromise frameRate = new TestPromise();
        // All five calls are made before idle, so their SDK lines must appear in call order.
        module.updateCameraDirection(1, direction);
        module.updateRecordingMode(2, recordingMode);
        module.updateVideoBitrate(900000, bitrate);
        module.updateVideoOrientation(0, orientation);
        module.updateFrameRate(30, frameRate);
        idle();
        // Four lines for five calls: the frame rate update makes no SDK call.
        assertEquals(List.of("StreamaxiaPublisher: setCameraFacing: 1", "StreamaxiaPublisher: setMute",
                "StreamaxiaPublisher: setVideoBitRate: 900000", "StreamaxiaPublisher: setScreenOrientation: 1"), sdkLog());
        for (TestPromise promise : List.of(direction, recordingMode, bitrate, orientation)) {
            assertEquals(List.of("resolved {result=success}"), promise.results);
        }
        // updateFrameRate is the one update that rejects, with an IllegalAccessException.
        assertEquals("rejected java.lang.IllegalAccessException: Not supported on Android!", frameRate.first());
    }

    @Test public void autoRotateFollowsTheHostsConfigurationChanges() {
        // VIDEO_ORIENTATION 4 is auto-rotate, so the orientation is taken from the host's
        // configuration rather than fixed.
        module.configureStreamSettings(map("VIDEO_ORIENTATION", 4));
        mount();
        ShadowLog.clear();
        Configuration landscape = new Configuration();
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The module listens for a broadcast with action onConfigurationChanged carrying the new
        // Configuration as newConfig; a landscape one moves the publisher to orientation 2.
        application.sendBroadcast(new Intent("onConfigurationChanged").putExtra("newConfig", landscape));
        idle();
        assertEquals(List.of("StreamaxiaPublisher: setScreenOrientation: 2"), sdkLog());
    }

    /**
     * Calls every SDK callback once in a fixed order and checks the JS event each one becomes.
     */
    @Test public void theEmitterTurnsEverySdkCallbackIntoItsEvent() {
        StreamAxiaEmitter emitter = module.emitter;
        emitter.onRtmpConnecting("u");
        emitter.onRtmpConnected("u");
        emitter.onRtmpVideoStreaming();
        emitter.onRtmpAudioStreaming();
        emitter.onRtmpStopped();
        emitter.onRtmpDisconnected();
        emitter.onRtmpVideoFpsChanged(25);
        emitter.onRtmpVideoBitrateChanged(1);
        emitter.onRtmpAudioBitrateChanged(2);
        emitter.onRtmpSocketException(new SocketException("s"));
        emitter.onRtmpIOException(new IOException("i"));
        emitter.onRtmpIllegalArgumentException(new IllegalArgumentException("a"));
        emitter.onRtmpIllegalStateException(new IllegalStateException("t"));
        emitter.onRtmpAuthenticationg("u");
        emitter.onNetworkWeak();
        emitter.onNetworkResume();
        emitter.onEncodeIllegalArgumentException(new IllegalArgumentException("e"));
        emitter.onRecordPause();
        emitter.onRecordResume();
        emitter.onRecordStarted("f");
        emitter.onRecordFinished("f");
        emitter.onRecordIllegalArgumentException(new IllegalArgumentException("r"));
        emitter.onRecordIOException(new IOException("o"));
        // Connecting, connected, stopped and disconnected set StreamingStateChanged to 2, 1, 3 and
        // 0, and connected and stopped also send info 1001 and 1002. Every other callback becomes
        // StreamingInfo or StreamingError with a code for its kind; exception messages go in
        // errors, and fps and bitrates print as floats.
        assertEquals(List.of("StreamingStateChanged {state=2}", "StreamingStateChanged {state=1}",
                "StreamingInfo {codes=1001, message=onRtmpConnected}",
                "StreamingInfo {codes=-1002, message=onRtmpVideoStreaming}",
                "StreamingInfo {codes=-1003, message=onRtmpAudioStreaming}", "StreamingStateChanged {state=3}",
                "StreamingInfo {codes=1002, message=onRtmpStopped}", "StreamingStateChanged {state=0}",
                "StreamingInfo {codes=-1001, message=onRtmpVideoFpsChanged: fps=25.0}",
                "StreamingInfo {codes=3001, message=onRtmpVideoBitrateChanged: bitrate=1.0}",
                "StreamingInfo {codes=3001, message=onRtmpAudioBitrateChanged: bitrate=2.0}",
                "StreamingError {codes=11001, message=onRtmpSocketException, errors=s}",
                "StreamingError {codes=11001, message=onRtmpIOException, errors=i}",
                "StreamingError {codes=80001, message=onRtmpIllegalArgumentException, errors=a}",
                "StreamingError {codes=11001, message=onRtmpIllegalStateException, errors=t}",
                "StreamingInfo {codes=-1004, message=onRtmpAuthenticationg}",
                "StreamingInfo {codes=-1005, message=onNetworkWeak}", "StreamingInfo {codes=-1006, message=onNetworkResume}",
                "StreamingError {codes=70001, message=onEncodeIllegalArgumentException, errors=e}",
                "StreamingInfo {codes=-1007, message=onRecordPause}", "StreamingInfo {codes=-1008, message=onRecordResume}",
                "StreamingInfo {codes=-1009, message=onRecordStarted}", "StreamingInfo {codes=-1010, message=onRecordFinished}",
                "StreamingError {codes=90001, message=onRecordIllegalArgumentException, errors=r}",
                "StreamingError {codes=90001, message=onRecordIOException, errors=o}"), events);
        // Info codes are ints, error codes strings.
        assertEquals(1001, eventData.get(2).getInt("codes"));
        // Index 2 is onRtmpConnected and index 11 onRtmpSocketException, counting from zero in the
        // list above.
        assertEquals("11001", eventData.get(11).getString("codes"));
    }
}
