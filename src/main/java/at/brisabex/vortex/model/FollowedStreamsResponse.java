/*
 * Holds the list of streams that a followed streams answer of the API carries.
 */
package at.brisabex.vortex.model;

import java.util.List;

public class FollowedStreamsResponse {
    private List<Stream> streams;

    public List<Stream> getStreams()
    {
        return streams;
    }
}
