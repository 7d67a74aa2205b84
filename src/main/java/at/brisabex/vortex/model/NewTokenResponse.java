package at.brisabex.vortex.model;

/**
 * A channel's access token and its signature, which the usher asks for with the playlist.
 */
public class NewTokenResponse {
    private String token;
    private String sig;

    public String getToken()
    {
        return token;
    }

    public String getSig()
    {
        return sig;
    }
}
