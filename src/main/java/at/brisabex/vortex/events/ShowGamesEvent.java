package at.brisabex.vortex.events;

import java.util.List;

import at.brisabex.vortex.model.GameSummary;

/**
 * An event that signals a navigation action into the games view. It may carry the games already
 * loaded and the time they were loaded, so the view starts with them.
 */
public class ShowGamesEvent extends NavigationEvent {

    private List<GameSummary> games;
    private long refreshTime;

    public ShowGamesEvent() {
    }

    public ShowGamesEvent(final List<GameSummary> games, final long refreshTime) {
        this.games = games;
        this.refreshTime = refreshTime;
    }

    public List<GameSummary> getGames() {
        return games;
    }

    public void setGames(final List<GameSummary> games) {
        this.games = games;
    }

    public long getRefreshTime() {
        return refreshTime;
    }

    public void setRefreshTime(final long refreshTime) {
        this.refreshTime = refreshTime;
    }
}
