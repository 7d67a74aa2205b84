package at.brisabex.vortex.events;

/**
 * Base class for all events used in this application for inter- and intra-activity communication.
 */
public abstract class BaseEvent {

    /**
     * Equality depends only on the exact runtime class, so events with different fields still
     * compare equal.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == this.getClass();
    }
}
