/*
 * Gson target for the top-games call; its top field holds the returned game summaries.
 */
package at.brisabex.vortex.model;

import java.util.List;

public class GamesResponse {

    private List<GameSummary> top;

    public List<GameSummary> getTop()
    {
        return top;
    }

    public void setTop(List<GameSummary> top)
    {
        this.top = top;
    }
}
