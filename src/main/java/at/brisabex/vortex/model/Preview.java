package at.brisabex.vortex.model;

/**
 * Image urls in three sizes: a stream's preview, a game's box art.
 */
public class Preview {
    private String small;
    private String medium;
    private String large;

    public String getSmall()
    {
        return small;
    }

    public String getMedium()
    {
        return medium;
    }

    public String getLarge()
    {
        return large;
    }
}
