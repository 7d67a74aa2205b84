/*
 * Declares the Kraken REST calls as a Retrofit interface, which ServiceFactory turns into a
 * working implementation bound to the configured endpoint. Every method is asynchronous: it
 * returns nothing and later hands the parsed response or the error to its Callback. Each call
 * sends the same Accept header for the v3 JSON format plus the Client-ID header. Paged calls take
 * limit and offset query parameters, and calls for the logged-in user take the Authorization
 * header value from the caller.
 */
package at.brisabex.vortex.net;

import at.brisabex.vortex.model.FeatureResponse;
import at.brisabex.vortex.model.FollowedChannelsResponse;
import at.brisabex.vortex.model.FollowedStreamsResponse;
import at.brisabex.vortex.model.GamesResponse;
import at.brisabex.vortex.model.StreamSearchResponse;
import at.brisabex.vortex.model.User;

import retrofit.Callback;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.Headers;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface KrakenService {
    public static final String CLIENT_ID = "YOUR_TWITCH_CLIENT_ID";
    public static final String HEADER_CLIENT_ID = "Client-ID: " + CLIENT_ID;

    // Streams
    @Headers({
            "Accept: application/vnd.twitchtv.v3+json",
            HEADER_CLIENT_ID
    })
    @GET("/streams/featured")
    void getFeaturedStreams(@Query("limit") int limit,
                            @Query("offset") int offset,
                            Callback<FeatureResponse> streams);

    /**
     * Returns one page of top games, which arrives in GamesResponse.top.
     */
    @Headers({
            "Accept: application/vnd.twitchtv.v3+json",
            HEADER_CLIENT_ID
    })
    @GET("/games/top")
    void getGames(@Query("limit") int limit, @Query("offset") int offset, Callback<GamesResponse> stream);

    /**
     * Lists live streams filtered by game name, parsed into the same response type as search
     * results.
     */
    @Headers({
            "Accept: application/vnd.twitchtv.v3+json",
            HEADER_CLIENT_ID
    })
    @GET("/streams")
    void getGameStreams(@Query("game") String game,
                        @Query("limit") int limit,
                        @Query("offset") int offset,
                        Callback<StreamSearchResponse> searchResponse);

    /**
     * SearchFragment calls this with limit 50 and an offset of 0 for a refresh, or the current
     * list size for the next page.
     */
    @Headers({
            "Accept: application/vnd.twitchtv.v3+json",
            HEADER_CLIENT_ID
    })
    @GET("/search/streams")
    void searchStreams(@Query("query") String query,
                        @Query("limit") int limit,
                        @Query("offset") int offset,
                        Callback<StreamSearchResponse> searchResponse);

    /**
     * auth is sent unchanged as the Authorization header, so the caller supplies the whole header
     * value.
     */
    @Headers({
            "Accept: application/vnd.twitchtv.v3+json",
            HEADER_CLIENT_ID
    })
    @GET("/streams/followed")
    void getFollowedStreams(@Header("Authorization") String auth,
                            @Query("limit") int limit,
                            @Query("offset") int offset,
                            Callback<FollowedStreamsResponse> followedStreams);

    // Channels
    @Headers({
            "Accept: application/vnd.twitchtv.v3+json",
            HEADER_CLIENT_ID
    })
    @GET("/users/{user}/follows/channels")
    void getFollowedChannels(@Path("user") String user,
                             @Query("limit") int limit,
                             @Query("offset") int offset,
                             Callback<FollowedChannelsResponse> followedChannels);

    // User
    @Headers({
            "Accept: application/vnd.twitchtv.v3+json",
            HEADER_CLIENT_ID
    })
    @GET("/user")
    void getUser(@Header("Authorization") String auth, Callback<User> user);

    /**
     * A PUT on the user/channel follow path adds a follow, and a DELETE on the same path in
     * unfollowChannel removes it; the Void callback ignores any body.
     */
    @Headers({
            "Accept: application/vnd.twitchtv.v3+json",
            HEADER_CLIENT_ID
    })
    @PUT("/users/{user}/follows/channels/{channel}")
    void followChannel(@Header("Authorization") String auth,
                       @Path("user") String user,
                       @Path("channel") String channel,
                       Callback<Void> response);

    @Headers({
            "Accept: application/vnd.twitchtv.v3+json",
            HEADER_CLIENT_ID
    })
    @DELETE("/users/{user}/follows/channels/{channel}")
    void unfollowChannel(@Header("Authorization") String auth,
                         @Path("user") String user,
                         @Path("channel") String channel,
                         Callback<Void> response);
}
