/*
 * Pairs a game with its viewer count, as one entry of the games list.
 */
package at.brisabex.vortex.model;

public class GameSummary {
    private Game game;
    private int viewers;

    public Game getGame()
    {
        return game;
    }

    public int getViewers()
    {
        return viewers;
    }
}
