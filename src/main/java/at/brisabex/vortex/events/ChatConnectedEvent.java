package at.brisabex.vortex.events;

/**
 * An event the chat manager will send to anyone listening to it after the chat connection
 * has been established and a group has been joined.
 */
public class ChatConnectedEvent extends BaseEvent {

}
