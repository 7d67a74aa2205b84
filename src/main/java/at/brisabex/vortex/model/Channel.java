package at.brisabex.vortex.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class Channel {
    @SerializedName("_id")
    private long id;
    private String name;
    private String displayName;
    private String game;
    private String status;
    private String logo;
    // set by the app from the stored followed channels, not part of the API's JSON
    private transient boolean followed;

    public long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getGame()
    {
        return game;
    }

    public String getStatus()
    {
        return status;
    }

    public String getLogo()
    {
        return logo;
    }

    public boolean isFollowed()
    {
        return followed;
    }

    public void setFollowed(boolean followed)
    {
        this.followed = followed;
    }

    /**
     * The text of a stream card: the stream's title, or the channel's name when it has none.
     */
    public String getSummaryText()
    {
        return TextUtils.isEmpty(status) ? displayName : status;
    }
}
