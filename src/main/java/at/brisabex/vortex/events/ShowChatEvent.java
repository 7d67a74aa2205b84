package at.brisabex.vortex.events;

/**
 * An event used by components to signal to the chat view that the chat fragment should be shown.
 */
public class ShowChatEvent extends BaseEvent {

}
