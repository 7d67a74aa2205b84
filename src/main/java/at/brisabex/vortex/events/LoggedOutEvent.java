package at.brisabex.vortex.events;

/**
 * An event triggered by different components to signal that the user has been logged out.
 */
public class LoggedOutEvent extends BaseEvent {

}
