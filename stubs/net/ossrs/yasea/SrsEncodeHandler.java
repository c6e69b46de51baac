// Stand-in for net.ossrs.yasea.SrsEncodeHandler (yasea): holds the encode listener; nothing is encoded, so no event is sent.
package net.ossrs.yasea;

public class SrsEncodeHandler {

    /**
     * The listener is not even kept; yasea's handler keeps it for encoder events.
     */
    public SrsEncodeHandler(SrsEncodeListener listener) {
    }

    public interface SrsEncodeListener {
        void onNetworkWeak();

        void onNetworkResume();

        void onEncodeIllegalArgumentException(IllegalArgumentException e);
    }
}
