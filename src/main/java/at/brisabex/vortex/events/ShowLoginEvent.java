package at.brisabex.vortex.events;

/**
 * An event that signals a navigation action into the login view.
 */
public class ShowLoginEvent extends NavigationEvent {

}
