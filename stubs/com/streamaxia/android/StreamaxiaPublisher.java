// Stand-in for the streaming SDK's publisher: no camera or encoder; it logs what it is told and
// opens a plain TCP connection to the RTMP server, reporting its course to the RtmpHandler.
package com.streamaxia.android;

import android.app.Activity;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.Log;

import com.streamaxia.android.handlers.EncoderHandler;
import com.streamaxia.android.handlers.RecordHandler;
import com.streamaxia.android.handlers.RtmpHandler;
import com.streamaxia.android.utils.Size;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StreamaxiaPublisher {
    private static final String TAG = "StreamaxiaPublisher";
    private static final Pattern RTMP_URL = Pattern.compile("rtmp://([^/:]+)(?::(\\d{1,5}))?/[^/]+/.+");
    private static final int DEFAULT_RTMP_PORT = 1935;
    private static final int CONNECT_TIMEOUT_MS = 3000;
    /** The stand-in camera's sizes, landscape. */
    private static final int[][] CAMERA_SIZES = {{1920, 1080}, {1280, 720}, {640, 480}};

    private RtmpHandler mRtmpHandler;
    private int mCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private boolean mMuted;
    private volatile Socket mSocket;

    /**
     * The preview and activity are only logged, because this stub keeps neither of them.
     */
    public StreamaxiaPublisher(CameraPreview cameraPreview, Activity activity) {
        Log.d(TAG, "new publisher: preview=" + cameraPreview + " activity=" + activity);
    }

    public void setRtmpHandler(RtmpHandler handler) {
        Log.d(TAG, "setRtmpHandler");
        mRtmpHandler = handler;
    }

    /**
     * The handler is dropped, so no encoder callbacks ever fire in this stub.
     */
    public void setEncoderHandler(EncoderHandler handler) {
        Log.d(TAG, "setEncoderHandler");
    }

    /**
     * The handler is dropped here too, so no recording callbacks ever fire in this stub.
     */
    public void setRecordEventHandler(RecordHandler handler) {
        Log.d(TAG, "setRecordEventHandler");
    }

    /** The camera's sizes, width and height swapped in portrait. */
    public List<Size> getSupportedPictureSizes(int orientation) {
        Log.d(TAG, "getSupportedPictureSizes: orientation=" + orientation);
        boolean portrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        List<Size> sizes = new ArrayList<>();
        for (int[] size : CAMERA_SIZES) {
            sizes.add(portrait ? new Size(size[1], size[0]) : new Size(size[0], size[1]));
        }
        return sizes;
    }

    /** Takes one of the camera's sizes, in either layout. */
    public void setVideoOutputResolution(int width, int height, int orientation) {
        Log.d(TAG, "setVideoOutputResolution: " + width + "x" + height + " orientation=" + orientation);
        for (int[] size : CAMERA_SIZES) {
            if ((size[0] == width && size[1] == height) || (size[0] == height && size[1] == width)) {
                return;
            }
        }
        throw new IllegalArgumentException("Unsupported resolution " + width + "x" + height);
    }

    public void setVideoBitRate(int bitRate) {
        Log.d(TAG, "setVideoBitRate: " + bitRate);
        if (bitRate <= 0) {
            throw new IllegalArgumentException("Invalid bitrate " + bitRate);
        }
    }

    public void setScreenOrientation(int orientation) {
        Log.d(TAG, "setScreenOrientation: " + orientation);
    }

    public void setCameraFacing(int facing) {
        Log.d(TAG, "setCameraFacing: " + facing);
        mCameraFacing = facing;
    }

    public void switchCamera() {
        mCameraFacing = mCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Log.d(TAG, "switchCamera: facing=" + mCameraFacing);
    }

    public void setMute() {
        Log.d(TAG, "setMute");
        mMuted = true;
    }

    public boolean isMute() {
        return mMuted;
    }

    /** Connects to rtmp://host[:port]/app/stream on a thread of its own. */
    public void startPublish(final String url) {
        Log.d(TAG, "startPublish: " + url);
        final Matcher matcher = RTMP_URL.matcher(url);
        if (!matcher.matches()) {
            mRtmpHandler.report(listener -> listener.onRtmpIllegalArgumentException(
                    new IllegalArgumentException("Not an RTMP URL: " + url)));
            return;
        }
        final String host = matcher.group(1);
        final int port = matcher.group(2) != null ? Integer.parseInt(matcher.group(2)) : DEFAULT_RTMP_PORT;
        mRtmpHandler.report(listener -> listener.onRtmpConnecting(url));
        final Socket socket = new Socket();
        mSocket = socket;
        Thread connection = new Thread(() -> {
            try {
                socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                Log.d(TAG, "connected to " + host + ":" + port);
                // In this stub a bare TCP connect counts as connected and streaming, and no RTMP
                // handshake or media data follows.
                mRtmpHandler.report(listener -> listener.onRtmpConnected(url));
                mRtmpHandler.report(RtmpHandler.RtmpListener::onRtmpVideoStreaming);
                if (!mMuted) {
                    mRtmpHandler.report(RtmpHandler.RtmpListener::onRtmpAudioStreaming);
                }
            } catch (SocketException e) {
                mRtmpHandler.report(listener -> listener.onRtmpSocketException(e));
            } catch (IOException e) {
                mRtmpHandler.report(listener -> listener.onRtmpIOException(e));
            }
        }, "rtmp-connection");
        connection.setDaemon(true);
        connection.start();
    }

    public void stopPublish() {
        Log.d(TAG, "stopPublish");
        Socket socket = mSocket;
        mSocket = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close: " + e.getMessage());
            }
        }
        mRtmpHandler.report(RtmpHandler.RtmpListener::onRtmpStopped);
    }
}
