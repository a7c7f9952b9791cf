// Stand-in for the streaming SDK's RecordHandler: the stand-in records nothing, so it reports nothing.
package com.streamaxia.android.handlers;

import java.io.IOException;

public class RecordHandler {
    public RecordHandler(RecordListener listener) {
    }

    public interface RecordListener {
        void onRecordPause();

        void onRecordResume();

        void onRecordStarted(String msg);

        void onRecordFinished(String msg);

        void onRecordIllegalArgumentException(IllegalArgumentException e);

        void onRecordIOException(IOException e);
    }
}
