/*
 * A game as the API's JSON gives it, with the id read from "_id" and the box art urls in box.
 */
package at.brisabex.vortex.model;

import com.google.gson.annotations.SerializedName;

public class Game {
    @SerializedName("_id")
    private long id;
    private String name;
    private Preview box;

    public long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public Preview getBox()
    {
        return box;
    }
}
