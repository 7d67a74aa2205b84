/*
 * Holds the list of follows that an API answer carries, each with its channel.
 */
package at.brisabex.vortex.model;

import java.util.List;

public class FollowedChannelsResponse {
    private List<Follow> follows;

    public List<Follow> getFollows()
    {
        return follows;
    }
}
