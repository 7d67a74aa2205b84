package at.brisabex.vortex.utils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Holds the one Gson of the app. It reads the Twitch API's JSON, whose names are in snake_case,
 * and writes the state that fragments save in the same form.
 */
public class GsonUtils {

    private static final Gson sGson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    public static Gson getInstance() {
        return sGson;
    }
}
