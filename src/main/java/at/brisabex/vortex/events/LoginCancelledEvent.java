package at.brisabex.vortex.events;

/**
 * An event that signals that the user has cancelled the login process.
 */
public class LoginCancelledEvent extends BaseEvent {

}
