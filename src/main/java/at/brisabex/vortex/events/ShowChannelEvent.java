package at.brisabex.vortex.events;

import at.brisabex.vortex.model.Stream;

/**
 * An event that signals a navigation action into the player of the given stream.
 */
public class ShowChannelEvent extends NavigationEvent {

    private Stream stream;

    public ShowChannelEvent(final Stream stream) {
        this.stream = stream;
    }

    public Stream getStream() {
        return stream;
    }
}
