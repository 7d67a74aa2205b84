package at.brisabex.vortex.model;

import com.google.gson.annotations.SerializedName;

public class Stream {
    @SerializedName("_id")
    private long id;
    private int viewers;
    private Channel channel;
    private Preview preview;

    /**
     * The stream of a channel, as far as the channel tells it.
     */
    public Stream(Channel channel)
    {
        this.channel = channel;
    }

    public long getId()
    {
        return id;
    }

    public int getViewers()
    {
        return viewers;
    }

    public Channel getChannel()
    {
        return channel;
    }

    public Preview getPreview()
    {
        return preview;
    }
}
