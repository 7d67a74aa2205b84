package at.brisabex.vortex.events;

/**
 * An event the chat manager will send to anyone listening to it to signal that the chat connection
 * is currently being established.
 */
public class ChatConnectingEvent extends BaseEvent {

}
