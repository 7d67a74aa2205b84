/*
 * Declares two calls against the usher host: one fetches a channel's token list as JSON, and the
 * other fetches the channel's playlist with a given token. The playlist path fixes the allow_cdn
 * and hd query values and returns the raw response.
 */
package at.brisabex.vortex.net;

import at.brisabex.vortex.model.TokenResponse;

import java.util.List;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public interface UsherService {

    @GET("/stream/iphone_token/{channel}.json")
    void getToken(@Path("channel") String channel, Callback<List<TokenResponse>> token);

    @GET("/stream/multi_playlist/{channel}.m3u8?allow_cdn=true&hd=true")
    void getStreamLocations(@Path("channel") String channel,
                            @Query("token") String token,
                            Callback<Response> locations);
}
