/*
 * Follows or unfollows a channel through the Kraken service when a follow or unfollow event
 * arrives on the bus, sending the stored authorization and user name with the request. On success
 * it updates the stored followed channel ids and posts FollowUpdatedEvent. On a 401 answer it
 * clears the stored login and followed channels and posts LoginExpiredEvent. Without a stored
 * login it posts LoginNeededEvent and sends no request.
 */
package at.brisabex.vortex.utils;

import android.content.Context;

import at.brisabex.vortex.R;
import at.brisabex.vortex.events.FollowChannelEvent;
import at.brisabex.vortex.events.FollowUpdatedEvent;
import at.brisabex.vortex.events.LoginExpiredEvent;
import at.brisabex.vortex.events.LoginNeededEvent;
import at.brisabex.vortex.events.UnfollowChannelEvent;
import at.brisabex.vortex.model.Channel;
import at.brisabex.vortex.net.KrakenService;
import at.brisabex.vortex.net.ServiceFactory;

import com.squareup.otto.Subscribe;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Follows and unfollows channels for the logged in user when FollowChannelEvent or
 * UnfollowChannelEvent is posted; it acts only while registered on the bus.
 */
public class FollowManager {

    private Context mContext;

    public FollowManager(Context context) {
        mContext = context;
    }

    @Subscribe
    public void onFollowChannel(FollowChannelEvent event) {
        changeFollow(event.getChannel(), true);
    }

    @Subscribe
    public void onUnfollowChannel(UnfollowChannelEvent event) {
        changeFollow(event.getChannel(), false);
    }

    private void changeFollow(final Channel channel, final boolean follow) {
        String authorization = PreferenceWrapper.getAuthorization(mContext);
        String userName = PreferenceWrapper.getUserName(mContext);
        if (authorization == null || userName == null) {
            CommunicationUtils.getBus().post(
                    new LoginNeededEvent(R.string.please_log_in_to_follow_channels));
            return;
        }

        // The callback captures channel and follow, so each answer updates the stored ids for its
        // own channel.
        Callback<Void> callback = new Callback<Void>() {
            @Override
            public void success(Void result, Response response) {
                List<Long> ids = PreferenceWrapper.getFollowedChannels(mContext);
                // Long.valueOf picks remove(Object), so the id is removed by value and not used as
                // an index; removing it before adding keeps a repeated follow from storing the id
                // twice.
                ids.remove(Long.valueOf(channel.getId()));
                if (follow) {
                    ids.add(channel.getId());
                }
                PreferenceWrapper.setFollowedChannelIds(mContext, ids);
                CommunicationUtils.getBus().post(new FollowUpdatedEvent());
            }

            @Override
            public void failure(RetrofitError error) {
                // Only a 401 answer counts as an expired login; other failures, and errors without
                // a response such as a lost connection, leave the stored state as it is.
                if (error.getResponse() != null && error.getResponse().getStatus() == 401) {
                    PreferenceWrapper.setUser(mContext, null, null);
                    PreferenceWrapper.setFollowedChannels(mContext, null);
                    CommunicationUtils.getBus().post(new LoginExpiredEvent());
                }
            }
        };

        KrakenService service = ServiceFactory.getKrakenService(mContext);
        if (follow) {
            service.followChannel(authorization, userName, channel.getName(), callback);
        } else {
            service.unfollowChannel(authorization, userName, channel.getName(), callback);
        }
    }
}
