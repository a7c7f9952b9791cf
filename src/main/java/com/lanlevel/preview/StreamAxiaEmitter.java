/*
 * Turns the streaming library's callbacks for RTMP connection, encoding and local recording into
 * React Native JavaScript events. Each callback writes a log line and then calls one of three
 * notify methods. Each notify method builds a map and emits it through the device event emitter
 * under a state-change, info or error event name. The React context lives in a static field that
 * the constructor sets, so the constructor must run before any callback fires, and later instances
 * replace the context for all of them.
 */
package com.lanlevel.preview;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.streamaxia.android.handlers.EncoderHandler;
import com.streamaxia.android.handlers.RecordHandler;
import com.streamaxia.android.handlers.RtmpHandler;

import java.io.IOException;
import java.net.SocketException;

public class StreamAxiaEmitter  extends ReactContextBaseJavaModule implements RtmpHandler.RtmpListener,
        EncoderHandler.EncodeListener, RecordHandler.RecordListener {
    private static final String TAG = "StreamAxiaEmitter";
    /**
     * Static, so every instance shares it. It stays null until the first constructor call, and
     * every emit path depends on it being set.
     */
    private static ReactApplicationContext reactContext=null;
    /**
     * JavaScript looks up this native module by this name, which getName returns.
     */
    private static final String MODULE_NAME="StreamAxiaEventEmitter";

    public StreamAxiaEmitter(ReactApplicationContext reactContext) {
        super(reactContext);
        StreamAxiaEmitter.reactContext=reactContext;
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @Override
    public void onRtmpConnecting(String s) {
        logD("onRtmpConnecting");
        notifyStreamStateChanged(StreamAxiaConstants.STREAM_STATE_CONNECTING);
    }

    /**
     * Sends two events in order: the CONNECTED state change first, then an info event marking the
     * capture session as started.
     */
    @Override
    public void onRtmpConnected(String s) {
        logD("onRtmpConnected: "+s);
        notifyStreamStateChanged(StreamAxiaConstants.STREAM_STATE_CONNECTED);
        notifyStreamInfo(StreamAxiaConstants.STREAM_INFO_CAPTURE_SESSION_DID_START_RUNNING,"onRtmpConnected");
    }

    @Override
    public void onRtmpVideoStreaming() {
        logD("onRtmpVideoStreaming");
        notifyStreamInfo(StreamAxiaConstants.STREAM_INFO_VIDEO_STREAMING,"onRtmpVideoStreaming");
    }

    @Override
    public void onRtmpAudioStreaming() {
        logD("onRtmpAudioStreaming");
        notifyStreamInfo(StreamAxiaConstants.STREAM_INFO_AUDIO_STREAMING,"onRtmpAudioStreaming");
    }

    /**
     * Like connect, this sends the state change before the info event, so listeners see STOPPED
     * before the session-stopped info.
     */
    @Override
    public void onRtmpStopped() {
        logD("onRtmpStopped");
        notifyStreamStateChanged(StreamAxiaConstants.STREAM_STATE_STOPPED);
        notifyStreamInfo(StreamAxiaConstants.STREAM_INFO_CAPTURE_SESSION_DID_STOP_RUNNING,"onRtmpStopped");
    }

    /**
     * Sends only a state change, with no matching info event.
     */
    @Override
    public void onRtmpDisconnected() {
        logD("onRtmpDisconnected");
        notifyStreamStateChanged(StreamAxiaConstants.STREAM_STATE_DISCONNECTED);

    }

    @Override
    public void onRtmpVideoFpsChanged(double fps) {
        logD("onRtmpVideoFpsChanged: fps="+fps);
        // The fps value is carried only inside the message text. For example, fps 30.0 arrives in
        // JavaScript as the message "onRtmpVideoFpsChanged: fps=30.0".
        notifyStreamInfo(StreamAxiaConstants.STREAM_STATE_FPS_CHANGED,"onRtmpVideoFpsChanged: fps="+fps);
    }

    @Override
    public void onRtmpVideoBitrateChanged(double bitrate) {
        logD("onRtmpVideoBitrateChanged: bitrate="+bitrate);
        notifyStreamInfo(StreamAxiaConstants.STREAM_INFO_BITRATE_CHANGE,"onRtmpVideoBitrateChanged: bitrate="+bitrate);
    }

    @Override
    public void onRtmpAudioBitrateChanged(double bitrate) {
        logD("onRtmpAudioBitrateChanged: bitrate="+bitrate);
        // Video and audio bitrate changes share the same info code, so JavaScript can tell them
        // apart only by the message prefix.
        notifyStreamInfo(StreamAxiaConstants.STREAM_INFO_BITRATE_CHANGE,"onRtmpAudioBitrateChanged: bitrate="+bitrate);
    }

    @Override
    public void onRtmpSocketException(SocketException e) {
        logE("onRtmpSocketException",e);
        notifyStreamError(StreamAxiaConstants.STREAMING_ERROR,"onRtmpSocketException",e);
    }

    @Override
    public void onRtmpIOException(IOException e) {
        logE("onRtmpIOException",e);
        notifyStreamError(StreamAxiaConstants.STREAMING_ERROR,"onRtmpIOException",e);
    }

    @Override
    public void onRtmpIllegalArgumentException(IllegalArgumentException e) {
        logE("onRtmpIllegalArgumentException",e);
        // This is the only RTMP exception that maps to the connection-failure code. Socket, IO and
        // illegal-state exceptions all report the generic streaming error.
        notifyStreamError(StreamAxiaConstants.RTMP_CONNECTION_FAILURE,"onRtmpIllegalArgumentException",e);
    }

    @Override
    public void onRtmpIllegalStateException(IllegalStateException e) {
        logE("onRtmpIllegalStateException",e);
        notifyStreamError(StreamAxiaConstants.STREAMING_ERROR,"onRtmpIllegalStateException",e);
    }

    @Override
    public void onRtmpAuthenticationg(String s) {
        logD("onRtmpAuthenticationg");
        notifyStreamInfo(StreamAxiaConstants.STREAM_INFO_AUTHENTICATIONG,"onRtmpAuthenticationg");
    }

    @Override
    public void onNetworkWeak() {
        logD("onNetworkWeak");
        notifyStreamInfo(StreamAxiaConstants.STREAM_INFO_NETWORK_WEAK,"onNetworkWeak");

    }

    @Override
    public void onNetworkResume() {
        logD("onNetworkResume");
        notifyStreamInfo(StreamAxiaConstants.STREAM_INFO_NETWORK_RESUME,"onNetworkResume");

    }

    @Override
    public void onEncodeIllegalArgumentException(IllegalArgumentException e) {
        // Unlike the other error callbacks, this one writes no log line and only reaches
        // JavaScript.
        notifyStreamError(StreamAxiaConstants.VIDEO_ENCODING_FAILURE,"onEncodeIllegalArgumentException",e);
    }

    @Override
    public void onRecordPause() {
        logD("onRecordPause");
        notifyStreamInfo(StreamAxiaConstants.STREAM_INFO_RECORD_PAUSE,"onRecordPause");

    }

    @Override
    public void onRecordResume() {
        logD("onRecordResume");
        notifyStreamInfo(StreamAxiaConstants.STREAM_INFO_RECORD_RESUME,"onRecordResume");

    }

    @Override
    public void onRecordStarted(String s) {
        logD("onRecordStarted");
        notifyStreamInfo(StreamAxiaConstants.STREAM_INFO_RECORD_STARTED,"onRecordStarted");

    }

    @Override
    public void onRecordFinished(String s) {
        logD("onRecordFinished");
        notifyStreamInfo(StreamAxiaConstants.STREAM_INFO_RECORD_FINISHED,"onRecordFinished");

    }

    @Override
    public void onRecordIllegalArgumentException(IllegalArgumentException e) {
        logE("onRecordIllegalArgumentException",e);
        // Both recording failures, this one and the IO exception below, share the local-save
        // failure code.
        notifyStreamError(StreamAxiaConstants.LOCAL_SAVE_FAILURE,"onRecordIllegalArgumentException",e);
    }

    @Override
    public void onRecordIOException(IOException e) {
        logE("onRecordIOException",e);
        notifyStreamError(StreamAxiaConstants.LOCAL_SAVE_FAILURE,"onRecordIOException",e);
    }


    private ReactContext getContext(){
        return reactContext;
    }

    /**
     * The payload has one key, "state", holding the integer state constant.
     */
    void notifyStreamStateChanged(int appState){
        WritableNativeMap map = new WritableNativeMap();
        map.putInt("state",appState);
        sendEventToReactFromAndroid(getContext(), StreamAxiaConstants.EVENT_STREAMING_CHANGED, map);
    }

    /**
     * The info payload puts "codes" as an int, while error payloads put "codes" as a String, so a
     * JavaScript consumer must handle both types under the same key.
     */
    void notifyStreamInfo(int code, String message){
        WritableNativeMap map = new WritableNativeMap();
        map.putInt("codes", code);
        map.putString("message",message);
        sendEventToReactFromAndroid(getContext(), StreamAxiaConstants.EVENT_STREAMING_INFO, map);
    }

    /**
     * The "errors" key is added only when a throwable is passed. Otherwise the payload holds just
     * "codes" and "message".
     */
    void notifyStreamError(String code,String message, Throwable th){
        WritableNativeMap map = new WritableNativeMap();
        map.putString("codes", code);
        map.putString("message",message);
        if(th!=null){
            map.putString("errors",th.getMessage());
        }
        sendEventToReactFromAndroid(reactContext, StreamAxiaConstants.EVENT_STREAMING_ERROR, map);
    }


    /**
     * Looks up the JavaScript emitter module on every call rather than caching it. This fails if
     * the context passed in is still null.
     */
    private void sendEventToReactFromAndroid(ReactContext context, String eventName, WritableMap data) {
        DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter = context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        eventEmitter.emit(eventName, data);
    }

    private void  logD(String msg){
        Log.d(TAG,msg);
    }

    /**
     * Only the message goes to Log.e, while the stack trace goes to standard error through
     * printStackTrace. The throwable must be non-null, or this call throws.
     */
    private void  logE(String msg, Throwable th){
        Log.e(TAG,msg);
        th.printStackTrace();
    }


}
