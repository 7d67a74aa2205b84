package at.brisabex.vortex.events;

/**
 * An event signalling components reacting to it that the user has not logged in yet and needs
 * to provide authorization.
 */
public class LoginNeededEvent extends BaseEvent {

    /**
     * Resource id of the message to show, stored as given; equals() ignores it and compares only
     * the class.
     */
    private int messageResourceId;

    public LoginNeededEvent(final int messageResourceId) {
        this.messageResourceId = messageResourceId;
    }

    public int getMessageResourceId() {
        return messageResourceId;
    }
}
