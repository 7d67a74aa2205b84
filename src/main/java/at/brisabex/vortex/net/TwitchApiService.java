/*
 * Retrofit declaration of the call that fetches a channel's access token, parsed as
 * NewTokenResponse.
 */
package at.brisabex.vortex.net;

import at.brisabex.vortex.model.NewTokenResponse;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

public interface TwitchApiService {

    @GET("/api/channels/{channel}/access_token")
    void getToken(@Path("channel") String channel, Callback<NewTokenResponse> token);

}
