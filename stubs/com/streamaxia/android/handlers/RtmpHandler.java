// Stand-in for the streaming SDK's RtmpHandler: hands the publisher's reports to its listener.
package com.streamaxia.android.handlers;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.SocketException;
import java.util.function.Consumer;

public class RtmpHandler {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final RtmpListener mListener;

    public RtmpHandler(RtmpListener listener) {
        mListener = listener;
    }

    /** Runs the report on the main looper, from whatever thread the publisher is on. */
    public void report(Consumer<RtmpListener> report) {
        mMainHandler.post(() -> report.accept(mListener));
    }

    public interface RtmpListener {
        void onRtmpConnecting(String msg);

        void onRtmpConnected(String msg);

        void onRtmpVideoStreaming();

        void onRtmpAudioStreaming();

        void onRtmpStopped();

        void onRtmpDisconnected();

        void onRtmpVideoFpsChanged(double fps);

        void onRtmpVideoBitrateChanged(double bitrate);

        void onRtmpAudioBitrateChanged(double bitrate);

        void onRtmpSocketException(SocketException e);

        void onRtmpIOException(IOException e);

        void onRtmpIllegalArgumentException(IllegalArgumentException e);

        void onRtmpIllegalStateException(IllegalStateException e);

        void onRtmpAuthenticationg(String msg);
    }
}
