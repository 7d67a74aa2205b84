package at.brisabex.vortex.utils;

import com.squareup.otto.Bus;

/**
 * Holds the one event bus of the app; events are posted on the main thread.
 */
public class CommunicationUtils {

    private static final Bus sBus = new Bus();

    public static Bus getBus() {
        return sBus;
    }
}
