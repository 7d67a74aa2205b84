package at.brisabex.vortex.events;

/**
 * An event triggered by components when it has been detected that the user account is no
 * longer valid.
 */
public class LoginExpiredEvent extends BaseEvent {

}
