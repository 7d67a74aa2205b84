/*
 * Lazily builds and keeps one Retrofit proxy per remote API, each bound to an endpoint read from a
 * system property with a fixed default. All of them share one OkHttp-backed client with a small
 * disk response cache and decode JSON through the shared Gson instance. Each getter creates its
 * service on the first call and returns the same object afterwards, so a Context only matters
 * until the shared client exists.
 */
package at.brisabex.vortex.net;

import android.content.Context;

import at.brisabex.vortex.utils.GsonUtils;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.IOException;

import retrofit.RestAdapter;
import retrofit.client.Client;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

public class ServiceFactory {

    private static KrakenService sKrakenService;
    private static UsherService sUsherService;
    private static TwitchApiService sTwitchApiService;
    private static TwitchUsherService sTwitchUsherService;
    private static TwitchUsherService sJustinUsherService;
    /**
     * A single HTTP client reused by every adapter, so all services share one response cache.
     */
    private static Client sClient;

    public static KrakenService getKrakenService(Context context)
    {
        if (sKrakenService == null)
        {
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(System.getProperty("vortex.kraken.url", "https://api.twitch.tv/kraken"))
                    .setClient(getClient(context))
                    .setConverter(new GsonConverter(GsonUtils.getInstance()))
                    .build();
            sKrakenService = restAdapter.create(KrakenService.class);
        }
        return sKrakenService;
    }

    public static UsherService getUsherService(Context context)
    {
        if (sUsherService == null)
        {
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(System.getProperty("vortex.usher.justin.url", "http://usher.justin.tv"))
                    .setClient(getClient(context))
                    .setConverter(new GsonConverter(GsonUtils.getInstance()))
                    .build();
            sUsherService = restAdapter.create(UsherService.class);
        }
        return sUsherService;
    }

    public static TwitchApiService getTwitchApiService(Context context)
    {
        if (sTwitchApiService == null)
        {
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(System.getProperty("vortex.api.url", "http://api.twitch.tv"))
                    .setClient(getClient(context))
                    .setConverter(new GsonConverter(GsonUtils.getInstance()))
                    .build();
            sTwitchApiService = restAdapter.create(TwitchApiService.class);
        }
        return sTwitchApiService;
    }

    public static TwitchUsherService getTwitchUsherService(Context context)
    {
        if (sTwitchUsherService == null)
        {
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(System.getProperty("vortex.usher.twitch.url", "http://usher.twitch.tv"))
                    .setClient(getClient(context))
                    .setConverter(new GsonConverter(GsonUtils.getInstance()))
                    .build();
            sTwitchUsherService = restAdapter.create(TwitchUsherService.class);
        }
        return sTwitchUsherService;
    }

    /**
     * Builds a second TwitchUsherService that differs from getTwitchUsherService only in its
     * endpoint property and default.
     */
    public static TwitchUsherService getJustinUsherService(Context context)
    {
        if (sJustinUsherService == null)
        {
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(System.getProperty("vortex.usher.justin.url", "http://usher.justin.tv"))
                    .setClient(getClient(context))
                    .setConverter(new GsonConverter(GsonUtils.getInstance()))
                    .build();
            sJustinUsherService = restAdapter.create(TwitchUsherService.class);
        }
        return sJustinUsherService;
    }

    private static Client getClient(Context context)
    {
        // Only the first caller's Context supplies the cache directory; contexts passed in later
        // calls are ignored.
        if (sClient == null)
        {
            OkHttpClient okHttpClient = new OkHttpClient();
            try {
                File cacheDir = context.getCacheDir();
                // 1048576 bytes is 1024 × 1024.
                long cacheSize = 1048576; // 1MB
                Cache cache = new Cache(cacheDir, cacheSize);
                okHttpClient.setCache(cache);
            } catch (IOException e) {
                e.printStackTrace();
            }
            sClient = new OkClient(okHttpClient);
        }
        return sClient;
    }
}
