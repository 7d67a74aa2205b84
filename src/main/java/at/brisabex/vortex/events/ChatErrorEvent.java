package at.brisabex.vortex.events;

/**
 * An event the chat manager will send to anyone listening to it when the chat connection failed
 * or was lost.
 */
public class ChatErrorEvent extends BaseEvent {

    private String message;

    public ChatErrorEvent(final String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
