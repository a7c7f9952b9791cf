// Stand-in for the streaming SDK's EncoderHandler: the stand-in encodes nothing, so it reports nothing.
package com.streamaxia.android.handlers;

public class EncoderHandler {
    public EncoderHandler(EncodeListener listener) {
    }

    public interface EncodeListener {
        void onNetworkWeak();

        void onNetworkResume();

        void onEncodeIllegalArgumentException(IllegalArgumentException e);
    }
}
