/*
 * Requests a channel's HLS playlist, passing token and sig as query parameters; the raw Response
 * is left unparsed for the caller to read.
 */
package at.brisabex.vortex.net;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public interface TwitchUsherService {

    @GET("/api/channel/hls/{channel}.m3u8")
    void getStreamLocations(@Path("channel") String channel,
                            @Query("token") String token,
                            @Query("sig") String sig,
                            Callback<Response> locations);
}
