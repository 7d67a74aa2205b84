/*
 * Shows the signed-in user's followed channels as cards, split into a live section and an offline
 * section. onCreate sets up the Kraken service and the adapter, and restores both lists from JSON
 * in the saved state. onStart, retry or a logout event calls refresh, which sends two separate
 * requests: followed channels by user name and followed streams by authorization. Each success
 * callback stores its list and calls initializeList. That method only builds rows once both lists
 * exist and neither request is pending, so whichever response arrives second draws the screen. The
 * two loading flags are shared by both callbacks, the options menu and isRefreshAllowed.
 */
package at.brisabex.vortex.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import at.brisabex.vortex.R;
import at.brisabex.vortex.activities.IDrawerActivity;
import at.brisabex.vortex.events.FollowUpdatedEvent;
import at.brisabex.vortex.events.LoggedOutEvent;
import at.brisabex.vortex.events.ShowLoginEvent;
import at.brisabex.vortex.model.Channel;
import at.brisabex.vortex.model.Follow;
import at.brisabex.vortex.model.FollowedChannelsResponse;
import at.brisabex.vortex.model.FollowedStreamsResponse;
import at.brisabex.vortex.model.Stream;
import at.brisabex.vortex.net.KrakenService;
import at.brisabex.vortex.net.ServiceFactory;
import at.brisabex.vortex.ui.CardListAdapter;
import at.brisabex.vortex.ui.MultiColumnListContent;
import at.brisabex.vortex.utils.CommunicationUtils;
import at.brisabex.vortex.utils.GsonUtils;
import at.brisabex.vortex.utils.PreferenceWrapper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.otto.Subscribe;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FollowedChannelsFragment extends CardListFragment {

    private static final String STATE_STREAMS = "streams";
    private static final String STATE_CHANNELS = "channels";

    /**
     * Passed as the limit with offset 0, so only the first 100 streams and channels are requested
     * and this screen has no paging.
     */
    private static final int LOAD_TOP = 100;

    private Context mContext;

    private KrakenService mService;
    private FollowingListAdapter mAdapter;

    /**
     * Read in onCreate after the adapter exists; initializeList uses them to chunk cards into
     * rows, and FollowingListAdapter reads them on demand.
     */
    private int mChannelListColumns;
    private int mStreamListColumns;

    /**
     * Each flag is set when its request starts and cleared by its success callback; either failure
     * callback clears both.
     */
    private boolean mStreamsLoading;
    private boolean mChannelsLoading;
    /**
     * Null means not loaded yet, while an empty list means loaded with no entries; initializeList
     * waits on null only.
     */
    private List<Stream> mStreams;
    private List<Channel> mChannels;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();

        // Instantiate retrofit service
        mService = ServiceFactory.getKrakenService(mContext);

        mAdapter = new FollowingListAdapter(mContext);
        // Stops each add in initializeList from refreshing the view, so the one
        // notifyDataSetChanged at its end redraws once.
        mAdapter.setNotifyOnChange(false);

        setListAdapter(mAdapter);

        // Load column count from resource
        final Resources r = getResources();
        mChannelListColumns = r.getInteger(R.integer.channel_list_columns);
        mStreamListColumns = r.getInteger(R.integer.stream_list_columns);


        // When both lists were saved, the initializeList call in onStart can draw them right away
        // without a network request.
        if (savedInstanceState != null) {
            final Gson gson = GsonUtils.getInstance();

            if (savedInstanceState.containsKey(STATE_STREAMS)) {
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // Stream objects rather than generic maps.
                final Type listType = new TypeToken<List<Stream>>() {
                }.getType();
                mStreams = gson.fromJson(savedInstanceState.getString(STATE_STREAMS), listType);
            }

            if (savedInstanceState.containsKey(STATE_CHANNELS)) {
                final Type listType = new TypeToken<List<Channel>>() {
                }.getType();
                mChannels = gson.fromJson(savedInstanceState.getString(STATE_CHANNELS), listType);
            }
        }


        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        final Gson gson = GsonUtils.getInstance();

        // Save resources to avoid having to retrieve them again later.
        if (mStreams != null) {
            // Stored as JSON strings under the same keys onCreate reads back.
            outState.putString(STATE_STREAMS, gson.toJson(mStreams));
        }

        if (mChannels != null) {
            outState.putString(STATE_CHANNELS, gson.toJson(mChannels));
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStyleActionBar(IDrawerActivity activity) {
        super.onStyleActionBar(activity);

        // Set title
        activity.getSupportActionBar().setTitle(R.string.followed_channels);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Show the refresh button if we are refreshing at the moment
        if ((mChannelsLoading || mStreamsLoading) && isListShown()) {
            showRefreshButtonProgress();
        }

    }

    @Override
    public boolean isRefreshAllowed() {
        // Blocks a new refresh while either request is still outstanding.
        return !mChannelsLoading && !mStreamsLoading;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered only between onStart and onStop, so follow and logout events reach the
        // fragment only while it is started.
        CommunicationUtils.getBus().register(this);

        // A changed authorization forces a reload even over a shown error or an already built
        // list, for example right after logging in.
        final boolean authorizationUpdated = updateAuthorization();

        if (getAuthorization() == null) {
            setLoginError();
        } else if (!isErrorMessageShown() || authorizationUpdated) {
            // Fails on a fresh start or when either list was not saved, so the hidden list plus
            // progress indicator covers the first load.
            if (!initializeList()) {
                // If the list is not shown initially, start the progress indicator and
                // refresh the list.
                setListShownNoAnimation(false);
                refresh();
            } else if (isRefreshNeeded() || authorizationUpdated) {
                // Refresh the list again if needed
                showRefreshButtonProgress();
                refresh();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        CommunicationUtils.getBus().unregister(this);
    }

    private void setLoginError() {
        // The request may fail after the fragment has left its activity, whose strings it needs.
        if (getActivity() != null) {
            setError(getString(R.string.please_log_in_to_follow_channels), getString(R.string.login));
        }
    }

    @Override
    public void retry() {
        if (getAuthorization() == null) {
            // With no authorization, the login button asks the activity over the bus to show login
            // instead of retrying the requests.
            CommunicationUtils.getBus().post(new ShowLoginEvent());
        } else {
            refresh();
        }
    }

    @Override
    public void refresh() {
        // Both requests start back to back; their order does not matter, since initializeList
        // waits until both have finished.
        super.refresh();

        if (getAuthorization() == null) {
            setError(getString(R.string.please_log_in_to_follow_channels), getString(R.string.login));
        } else {
            // Load the channels
            refreshChannels();

            // Load the streams
            refreshStreams();
        }
    }

    private void refreshStreams() {
        mStreamsLoading = true;

        // Streams are fetched with the authorization token, while channels below are fetched by
        // user name.
        mService.getFollowedStreams(getAuthorization(), LOAD_TOP, 0, new Callback<FollowedStreamsResponse>() {
            @Override
            public void success(FollowedStreamsResponse followingResponse, Response response) {
                mStreamsLoading = false;

                // Remember streams list for later
                mStreams = followingResponse.getStreams();

                // Init list, if channels have been retrieved
                initializeList();

                // Reset refresh timer
                setRefreshed();
            }

            @Override
            public void failure(RetrofitError error) {

                // Clearing both flags lets refresh run again and stops the menu spinner, even
                // though the other request may still be running.
                mChannelsLoading = false;
                mStreamsLoading = false;

                // An unauthorized response shows the login error; any other error is shown only if
                // no message is already up, so the second failing request does not replace the
                // first message.
                if (isUnauthorized(error)) {
                    setLoginError();
                } else if (!isErrorMessageShown() && getActivity() != null) {
                    setError(getString(R.string.error_message_connection_problem));
                }
            }
        });
    }

    private void refreshChannels() {
        mChannelsLoading = true;

        // Fetched by user name rather than by the authorization token.
        mService.getFollowedChannels(getUserName(), LOAD_TOP, 0, new Callback<FollowedChannelsResponse>() {
            @Override
            public void success(FollowedChannelsResponse followingResponse, Response response) {
                mChannelsLoading = false;

                // Remember channels list for later
                mChannels = new ArrayList<>();

                // Each Follow is unwrapped to its Channel; a null follows list leaves an empty
                // channel list, so only the offline section is left out.
                if (followingResponse.getFollows() != null) {
                    for (Follow follow : followingResponse.getFollows()) {
                        mChannels.add(follow.getChannel());
                    }
                }

                // Saves the channel list that initializeList reads back as followed IDs through
                // getFollowedChannels.
                PreferenceWrapper.setFollowedChannels(mContext, mChannels);

                // Init list, if streams have been retrieved
                initializeList();

                // Reset refresh timer
                setRefreshed();
            }

            @Override
            public void failure(RetrofitError error) {

                mChannelsLoading = false;
                mStreamsLoading = false;

                if (isUnauthorized(error)) {
                    setLoginError();
                } else if (!isErrorMessageShown() && getActivity() != null) {
                    setError(getString(R.string.error_message_connection_problem));
                }
            }
        });
    }

    private boolean initializeList() {
        // Returns false until both lists are loaded and the view exists. The loading check also
        // makes a follow event during a refresh do nothing; the refresh's own callbacks rebuild
        // the list instead.
        if (mChannels == null || mStreams == null || isViewDestroyed() || mChannelsLoading || mStreamsLoading) {
            return false;
        }

        mAdapter.clear();

        // Follow flags are recomputed on every rebuild, so a FollowUpdatedEvent changes the cards
        // without any network call.
        final List<Long> followed = PreferenceWrapper.getFollowedChannels(mContext);

        // Set follow flags in stream resources
        for (Stream s : mStreams) {
            s.getChannel().setFollowed(followed.contains(s.getChannel().getId()));
        }

        // Set follow flags in channel resources
        for (Channel c : mChannels) {
            c.setFollowed(followed.contains(c.getId()));
        }

        final List<Long> ids = new ArrayList<Long>();

        if (mStreams.size() > 0) {
            // Header for streams
            mAdapter.add(new MultiColumnListContent(1, getString(R.string.live_channels), null, null));

            // Display streams as cards with multiple columns
            for (int i = 0; (mStreamListColumns * i) < mStreams.size(); i++) {
                // The capacity is only an initial size; the inner loop limits each row to
                // mStreamListColumns streams.
                final ArrayList<Stream> al = new ArrayList<Stream>(mChannelListColumns);

                // With 3 columns and 7 streams: row 0 takes indexes 0 to 2, row 1 takes 3 to 5,
                // and row 2 takes only 6. The outer loop stops at i = 3, since 9 is not below 7.
                for (int j = 0; j < mStreamListColumns; j++) {
                    final int index = (mStreamListColumns * i + j);
                    if (index < mStreams.size()) {
                        al.add(mStreams.get(index));
                    }
                }

                mAdapter.add(new MultiColumnListContent(2, al));
            }

            // Build list of channels that have streams
            for (Stream stream : mStreams) {
                // These are the IDs of live channels; the offline section below leaves them out,
                // so a live channel appears only once.
                ids.add(stream.getChannel().getId());
            }
        }

        // Build list of channels that are offline
        final List<Channel> channels = new ArrayList<Channel>();
        for (Channel channel : mChannels) {
            if (!ids.contains(channel.getId())) {
                channels.add(channel);
            }
        }

        // The offline header and rows are added only when at least one followed channel is not
        // live; they use the same chunking as the streams.
        if (channels.size() > 0) {
            // Header for offline channels
            mAdapter.add(new MultiColumnListContent(1, getString(R.string.offline_channels), null, null));

            // Display channels as cards with multiple columns
            for (int i = 0; (mChannelListColumns * i) < channels.size(); i++) {
                final ArrayList<Channel> al = new ArrayList<Channel>(mChannelListColumns);

                for (int j = 0; j < mChannelListColumns; j++) {
                    final int index = (mChannelListColumns * i + j);
                    if (index < channels.size()) {
                        al.add(channels.get(index));
                    }
                }

                mAdapter.add(new MultiColumnListContent(5, al));
            }
        }

        // Indicate list change to adapter
        mAdapter.notifyDataSetChanged();

        // Swaps the progress indicator for the list and clears the spinner that onStart or the
        // menu may have shown.
        setListShown(true);
        hideRefreshButtonProgress();

        // Return true when initialization was done
        return true;
    }

    /**
     * Rebuilds from the cached lists so follow flags match the saved IDs, with no new request.
     */
    @Subscribe
    public void onFollowUpdated(FollowUpdatedEvent event) {
        // Update follow indicator
        initializeList();
    }

    /**
     * Once authorization is gone, refresh finds it null and shows the login error in place of the
     * list.
     */
    @Subscribe
    public void onLoggedOut(LoggedOutEvent event) {
        // Update authorization
        updateAuthorization();

        // Refresh list
        refresh();
    }

    /**
     * Adapter that supplies the number of columns for channel and stream cards.
     */
    private class FollowingListAdapter extends CardListAdapter {

        public FollowingListAdapter(Context context) {
            super(context);
        }

        @Override
        public int getChannelListColumns() {
            // Read from the fragment field at call time, because the adapter is built before
            // onCreate loads the column counts.
            return mChannelListColumns;
        }

        @Override
        public int getStreamListColumns() {
            return mStreamListColumns;
        }
    }
}
