package at.brisabex.vortex.events;

import at.brisabex.vortex.model.Channel;

/**
 * An event triggered by components to signal that a channel should be followed.
 * This event needs to be provided with a channel to follow.
 */
public class FollowChannelEvent extends BaseEvent {

    /**
     * Stored as given and not part of equality, since BaseEvent compares only the class.
     */
    private Channel channel;

    public FollowChannelEvent(final Channel channel) {
        this.channel = channel;
    }

    public Channel getChannel() {
        return channel;
    }
}
