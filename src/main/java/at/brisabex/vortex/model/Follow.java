/*
 * Wraps the channel that one follow entry of the API's JSON carries.
 */
package at.brisabex.vortex.model;

public class Follow {
    private Channel channel;

    public Channel getChannel()
    {
        return channel;
    }
}
