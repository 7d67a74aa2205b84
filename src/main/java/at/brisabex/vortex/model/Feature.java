/*
 * Wraps the one stream that a featured entry of the API carries.
 */
package at.brisabex.vortex.model;

public class Feature {
    private Stream stream;

    public Stream getStream()
    {
        return stream;
    }
}
