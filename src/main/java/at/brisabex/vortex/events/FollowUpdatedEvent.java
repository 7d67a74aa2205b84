package at.brisabex.vortex.events;

/**
 * An event for intra-activity communication, in this case, between different Fragments responsible
 * for loading and displaying a list of followed channels.
 */
public class FollowUpdatedEvent extends BaseEvent {

}
