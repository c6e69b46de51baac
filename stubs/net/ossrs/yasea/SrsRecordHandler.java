// Stand-in for net.ossrs.yasea.SrsRecordHandler (yasea): holds the record listener; nothing is recorded, so no event is sent.
package net.ossrs.yasea;

import java.io.IOException;

public class SrsRecordHandler {

    /**
     * The listener is not kept; yasea's handler keeps it for record events.
     */
    public SrsRecordHandler(SrsRecordListener listener) {
    }

    public interface SrsRecordListener {
        void onRecordPause();

        void onRecordResume();

        void onRecordStarted(String msg);

        void onRecordFinished(String msg);

        void onRecordIOException(IOException e);

        void onRecordIllegalArgumentException(IllegalArgumentException e);
    }
}
