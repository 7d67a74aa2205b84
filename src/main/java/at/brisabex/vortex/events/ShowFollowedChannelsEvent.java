package at.brisabex.vortex.events;

/**
 * An event that signals a navigation action into the followed channels view.
 */
public class ShowFollowedChannelsEvent extends NavigationEvent {

}
