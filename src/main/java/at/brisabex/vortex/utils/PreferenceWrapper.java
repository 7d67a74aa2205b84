package at.brisabex.vortex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import at.brisabex.vortex.model.Channel;
import at.brisabex.vortex.model.Stream;
import at.brisabex.vortex.model.User;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes what the app keeps in its SharedPreferences: the logged in user with the
 * authorization, the ids of the followed channels and the last stream quality picked.
 */
public class PreferenceWrapper {

    private static final String KEY_AUTHORIZATION = "authorization";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_FOLLOWED_CHANNELS = "followed_channels";
    private static final String KEY_QUALITY = "quality";

    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * @return the authorization in the form "OAuth token", or null when logged out
     */
    public static String getAuthorization(Context context) {
        return getPreferences(context).getString(KEY_AUTHORIZATION, null);
    }

    /**
     * @return the name of the logged in user, or null when logged out
     */
    public static String getUserName(Context context) {
        return getPreferences(context).getString(KEY_USER_NAME, null);
    }

    /**
     * Stores the logged in user; null and null log out.
     */
    public static void setUser(Context context, String authorization, User user) {
        getPreferences(context).edit()
                .putString(KEY_AUTHORIZATION, authorization)
                .putString(KEY_USER_NAME, user == null ? null : user.getName())
                .apply();
    }

    /**
     * @return the ids of the followed channels, never null
     */
    public static List<Long> getFollowedChannels(Context context) {
        String json = getPreferences(context).getString(KEY_FOLLOWED_CHANNELS, null);
        List<Long> ids = json == null ? null : GsonUtils.getInstance().<List<Long>>fromJson(json,
                new TypeToken<List<Long>>() {}.getType());
        return ids == null ? new ArrayList<Long>() : ids;
    }

    /**
     * Stores the ids of the given channels as the followed ones; null clears them.
     */
    public static void setFollowedChannels(Context context, List<Channel> channels) {
        List<Long> ids = new ArrayList<Long>();
        if (channels != null) {
            for (Channel channel : channels) {
                ids.add(channel.getId());
            }
        }
        setFollowedChannelIds(context, ids);
    }

    /**
     * Adds the channel ids of the given streams to the followed ones.
     */
    public static void addFollowedStreams(Context context, List<Stream> streams) {
        List<Long> ids = getFollowedChannels(context);
        for (Stream stream : streams) {
            if (!ids.contains(stream.getChannel().getId())) {
                ids.add(stream.getChannel().getId());
            }
        }
        setFollowedChannelIds(context, ids);
    }

    public static void setFollowedChannelIds(Context context, List<Long> ids) {
        getPreferences(context).edit()
                .putString(KEY_FOLLOWED_CHANNELS, GsonUtils.getInstance().toJson(ids))
                .apply();
    }

    public static String getQuality(Context context) {
        return getPreferences(context).getString(KEY_QUALITY, null);
    }

    public static void setQuality(Context context, String quality) {
        getPreferences(context).edit().putString(KEY_QUALITY, quality).apply();
    }
}
