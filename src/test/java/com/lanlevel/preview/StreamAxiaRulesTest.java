/*
 * Tests the rules and error paths beneath the module's jobs. These are: choosing a supported size
 * by area, mapping JS orientations to the publisher's, the order of the permission checks, and
 * what startStream, startTorch and the updates do when a URL, view, server, flash or valid value
 * is missing. Each refusal is checked both as a promise rejection and, where the module reports
 * it, as a StreamingError event.
 */
package com.lanlevel.preview;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.streamaxia.android.utils.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The rules and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class StreamAxiaRulesTest extends HostFixture {

    @Test public void findBetterSupportedResolutionPicksTheClosestArea() {
        // With no view there is no size list, and the search returns null.
        assertNull(module.findBetterSupportedResolution(1280 * 720));
        mount();
        // The portrait sizes 1080x1920, 720x1280 and 480x640 have areas 2073600, 921600 and
        // 307200; the exact area 921600 picks 720x1280.
        assertEquals("720x1280", text(module.findBetterSupportedResolution(1280 * 720)));
        // 1000000 is 78400 from 921600, far closer than to either other area.
        assertEquals("720x1280", text(module.findBetterSupportedResolution(1000000)));
        // 614400 lies as far from 720x1280 as from 480x640: the earlier size stays.
        assertEquals("720x1280", text(module.findBetterSupportedResolution(614400)));
        // Any area above 2073600 lands on the largest size, even the largest int.
        assertEquals("1080x1920", text(module.findBetterSupportedResolution(Integer.MAX_VALUE)));
    }

    @Test public void videoOrientationsReachThePublisherAsAndroidOrientations() {
        mount();
        List<String> received = new ArrayList<>();
        for (int orientation = 0; orientation <= 4; orientation++) {
            ShadowLog.clear();
            // The promise is null, so updateVideoOrientation must work without one.
            module.updateVideoOrientation(orientation, null);
            idle();
            received.add(sdkLog().get(0));
        }
        // 4 (auto-rotate) follows the device, which is portrait here.
        assertEquals(List.of("StreamaxiaPublisher: setScreenOrientation: 1", "StreamaxiaPublisher: setScreenOrientation: 1",
                "StreamaxiaPublisher: setScreenOrientation: 2", "StreamaxiaPublisher: setScreenOrientation: 2",
                "StreamaxiaPublisher: setScreenOrientation: 1"), received);
    }

    @Test public void theMicrophonePermissionIsCheckedBeforeTheCamera() {
        // With both denied the microphone error comes first; granting only the microphone then
        // exposes the camera error.
        shadowOf(application).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        TestPromise promise = new TestPromise();
        module.initializeStreamSession(map(), promise);
        assertEquals("rejected 1001 App has not mic permission", promise.first());

        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        promise = new TestPromise();
        module.initializeStreamSession(map(), promise);
        assertEquals("rejected 1002 App has not camera permission", promise.first());
        // Each rejection is also sent to JS as a StreamingError with the same code and message.
        assertEquals(List.of("StreamingError {codes=1001, message=App has not mic permission}",
                "StreamingError {codes=1002, message=App has not camera permission}"), events);
    }

    /**
     * Checks three failures in turn: no URL, a URL but no view, then a view but nothing listening
     * on the port.
     */
    @Test public void startStreamNeedsAUrlAViewAndAServer() throws IOException, InterruptedException {
        TestPromise promise = new TestPromise();
        module.startStream(promise);
        assertEquals("rejected java.lang.IllegalStateException: Stream URL not set.", promise.first());

        int closedPort;
        // Opening and then closing the socket yields a loopback port that was free a moment ago
        // and now has no listener, so a connect to it is expected to fail.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = server.getLocalPort();
        }
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        module.configureStreamInfo(map("CUSTOM_STREAM_URL_STRING", "rtmp://" + host + ":" + closedPort + "/live/test"),
                new TestPromise());
        promise = new TestPromise();
        module.startStream(promise);
        assertEquals("rejected java.lang.IllegalStateException: Stream not prepared.", promise.first());

        mount();
        module.startStream(new TestPromise());
        awaitEvent("StreamingError");
        // Connecting is still reported as state 2 before the failure.
        assertEquals("StreamingStateChanged {state=2}", events.get(0));
        // The error text comes from the socket and varies, so only its start is matched.
        assertTrue(events.get(1), events.get(1).startsWith("StreamingError {codes=11001, message=onRtmpSocketException, errors="));
    }

    /**
     * Expects 2002 with no view, 3001 once the camera is stopped, and 3002 once the device has no
     * flash.
     */
    @Test public void startTorchRejectsWithoutFlashViewOrRunningCamera() {
        TestPromise noView = new TestPromise();
        module.startTorch(noView);
        assertEquals("rejected 2002 Camera unavailable", noView.first());

        mount();
        module.stopCamera();
        idle();
        TestPromise cameraStopped = new TestPromise();
        module.startTorch(cameraStopped);
        idle();
        assertEquals("rejected 3001 Fail to start torch", cameraStopped.first());

        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        TestPromise noFlash = new TestPromise();
        module.startTorch(noFlash);
        // No idle is needed here: the missing flash is refused at once.
        assertEquals("rejected 3002 Device has no torch", noFlash.first());
        assertEquals(List.of("StreamingError {codes=2002, message=Camera unavailable}",
                "StreamingError {codes=3001, message=Fail to start torch}",
                "StreamingError {codes=3002, message=Device has no torch}"), events);
    }

    /**
     * Without a view the bitrate update rejects with a bare IllegalStateException and
     * getSupportedPictureSizes with code 6002. With a view, bitrate 0, camera direction 2 and
     * recording mode 1 are each refused with their own exception.
     */
    @Test public void updatesRejectInvalidValues() {
        TestPromise noPublisher = new TestPromise();
        module.updateVideoBitrate(900000, noPublisher);
        TestPromise sizesWithoutPublisher = new TestPromise();
        module.getSupportedPictureSizes(sizesWithoutPublisher);
        idle();
        assertEquals("rejected java.lang.IllegalStateException", noPublisher.first());
        assertEquals("rejected 6002 getSupportedPictureSizes", sizesWithoutPublisher.first());

        mount();
        TestPromise refused = new TestPromise();
        TestPromise direction = new TestPromise();
        TestPromise audioOnly = new TestPromise();
        module.updateVideoBitrate(0, refused);
        module.updateCameraDirection(2, direction);
        module.updateRecordingMode(1, audioOnly);
        idle();
        assertEquals("rejected 5001 java.lang.IllegalArgumentException: Invalid bitrate 0", refused.first());
        assertEquals("rejected java.lang.IllegalArgumentException: Invalid camera direction", direction.first());
        assertEquals("rejected java.lang.IllegalStateException: Invalid recording mode.", audioOnly.first());
    }

    /**
     * Six seconds of looper time are enough for all ten tries. The promise had resolved at once,
     * and no SDK call is ever made.
     */
    @Test public void prepareToStreamGivesUpAfterTenTriesWithoutAView() {
        TestPromise promise = new TestPromise();
        module.prepareToStream(promise);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("resolved {result=success}", promise.first());
        assertEquals(List.of(), sdkLog());
    }

    private static String text(Size size) {
        return size.width + "x" + size.height;
    }
}
