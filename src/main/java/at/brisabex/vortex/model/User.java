package at.brisabex.vortex.model;

/**
 * The account of the user who logged in.
 */
public class User {
    private String name;

    public String getName()
    {
        return name;
    }
}
