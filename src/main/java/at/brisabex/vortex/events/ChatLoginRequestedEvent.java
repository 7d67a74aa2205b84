package at.brisabex.vortex.events;

/**
 * An event triggered by the chat manager to signal components reacting to it that the user
 * needs to provide authorization for the chat to work.
 */
public class ChatLoginRequestedEvent extends BaseEvent {

}
