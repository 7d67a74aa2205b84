package at.brisabex.vortex.events;

import at.brisabex.vortex.model.User;

/**
 * An event triggered by the login process to signal that the given user has been logged in.
 */
public class LoggedInEvent extends BaseEvent {

    private User user;

    public LoggedInEvent(final User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
