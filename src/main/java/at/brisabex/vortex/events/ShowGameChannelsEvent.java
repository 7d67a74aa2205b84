package at.brisabex.vortex.events;

import at.brisabex.vortex.model.Game;

/**
 * An event that signals a navigation action into the channel list of the given game.
 */
public class ShowGameChannelsEvent extends NavigationEvent {

    /**
     * Stored as given; two events of this class are equal whatever game they carry.
     */
    private Game game;

    public Game getGame() {
        return game;
    }

    public ShowGameChannelsEvent(final Game game) {
        this.game = game;
    }
}
