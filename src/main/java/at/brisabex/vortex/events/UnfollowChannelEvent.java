package at.brisabex.vortex.events;

import at.brisabex.vortex.model.Channel;

/**
 * An event triggered by different components to signal that the given channel should no longer be followed.
 */
public class UnfollowChannelEvent extends BaseEvent {

    /**
     * Stored as given; two events of this class are equal whatever channel they carry.
     */
    private Channel channel;

    public UnfollowChannelEvent(final Channel channel) {
        this.channel = channel;
    }

    public Channel getChannel() {
        return channel;
    }
}
