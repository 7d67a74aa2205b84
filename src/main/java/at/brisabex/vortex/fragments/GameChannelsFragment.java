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
import at.brisabex.vortex.model.Game;
import at.brisabex.vortex.model.Stream;
import at.brisabex.vortex.model.StreamSearchResponse;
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

/**
 * Lists live streams for one game. It pages further streams in as the list nears its end.
 */
public class GameChannelsFragment extends CardListFragment {

    private static final String STATE_STREAMS = "streams";
    private static final String STATE_GAME = "game";

    /**
     * Page size for each request. A page shorter than this marks the end of the list.
     */
    private static final int LOAD_TOP = 25;

    private Context mContext;

    private KrakenService mService;
    private GameChannelListAdapter mAdapter;

    /**
     * Must be set through setGame or restored state before onStart, since refresh and the action
     * bar title read its name.
     */
    private Game game;
    private boolean mLoading;
    private int mStreamListColumns;
    /**
     * Stops startLoadAdditional from requesting more pages. Reset by a full refresh or a restore.
     */
    private boolean mAtEnd;

    private List<Stream> mStreams;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();

        // Instantiate retrofit service
        mService = ServiceFactory.getKrakenService(mContext);

        mAdapter = new GameChannelListAdapter(mContext);
        mAdapter.setNotifyOnChange(false);

        setListAdapter(mAdapter);

        // Load column count from resource
        final Resources r = getResources();
        mStreamListColumns = r.getInteger(R.integer.stream_list_columns);

        if (savedInstanceState != null) {
            final Gson gson = GsonUtils.getInstance();

            if (savedInstanceState.containsKey(STATE_STREAMS)) {
                final Type listType = new TypeToken<List<Stream>>() {
                }.getType();
                mStreams = gson.fromJson(savedInstanceState.getString(STATE_STREAMS), listType);

                // Reset AtEnd flag
                mAtEnd = false;
            }

            if (savedInstanceState.containsKey(STATE_GAME)) {
                game = gson.fromJson(savedInstanceState.getString(STATE_GAME), Game.class);
            }
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        final Gson gson = GsonUtils.getInstance();

        // Save resources to avoid having to retrieve them again later.
        if (mStreams != null) {
            outState.putString(STATE_STREAMS, gson.toJson(mStreams));
        }

        if (game != null) {
            outState.putString(STATE_GAME, gson.toJson(game));
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStyleActionBar(IDrawerActivity activity) {
        super.onStyleActionBar(activity);

        // Set title
        activity.getSupportActionBar().setTitle(game.getName());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Show the refresh button if we are refreshing at the moment
        if (mLoading && isListShown()) {
            showRefreshButtonProgress();
        }

    }

    @Override
    public boolean isRefreshAllowed() {
        return !mLoading;
    }

    @Override
    public void onStart() {
        super.onStart();

        CommunicationUtils.getBus().register(this);

        if (!isErrorMessageShown()) {
            if (!initializeList()) {
                // If the list is not shown initially, start the progress indicator and
                // refresh the list.
                setListShownNoAnimation(false);
                refresh();
            } else if (isRefreshNeeded()) {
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

    @Override
    public void refresh() {
        super.refresh();

        mLoading = true;

        // A full refresh starts over at offset 0 and replaces any pages loaded so far.
        mService.getGameStreams(game.getName(), LOAD_TOP, 0, new Callback<StreamSearchResponse>() {
            @Override
            public void success(StreamSearchResponse searchResponse, Response response) {
                mLoading = false;

                // Remember streams list for later
                mStreams = searchResponse.getStreams();
                mAtEnd = false;

                // Init list, if streams have been retrieved
                initializeList();

                // Reset refresh timer
                setRefreshed();

                // Indicate end of streams list has been reached
                if (mStreams == null || mStreams.size() < LOAD_TOP) {
                    mAtEnd = true;
                }
            }

            @Override
            public void failure(RetrofitError error) {
                mLoading = false;
                mAtEnd = false;

                // The request may fail after the fragment has left its activity, whose strings it needs.
                if (getActivity() != null) {
                    setError(getString(R.string.error_message_connection_problem));
                }
            }
        });
    }

    private boolean initializeList() {
        // Also false when the response carried no streams, leaving the current list unchanged.
        if (mStreams == null || isViewDestroyed()) {
            return false;
        }

        mAdapter.clear();

        final List<Long> followed = PreferenceWrapper.getFollowedChannels(mContext);

        // Set follow flags in stream resources
        for (Stream s : mStreams) {
            s.getChannel().setFollowed(followed.contains(s.getChannel().getId()));
        }

        // Display streams as cards with multiple columns
        for (int i = 0; (mStreamListColumns * i) < mStreams.size(); i++) {
            final ArrayList<Stream> al = new ArrayList<Stream>(mStreamListColumns);

            for (int j = 0; j < mStreamListColumns; j++) {
                final int index = (mStreamListColumns * i + j);
                if (index < mStreams.size()) {
                    al.add(mStreams.get(index));
                }
            }

            mAdapter.add(new MultiColumnListContent(2, al));
        }

        // Indicate list change to adapter
        mAdapter.notifyDataSetChanged();

        setListShown(true);
        hideRefreshButtonProgress();

        // Return true when initialization was done
        return true;
    }

    @Subscribe
    public void onFollowUpdated(FollowUpdatedEvent event) {
        // Update follow indicator
        initializeList();
    }

    @Subscribe
    public void onLoggedOut(LoggedOutEvent event) {
        // Update authorization
        updateAuthorization();

        // Rebuild list
        initializeList();
    }

    /**
     * Adapter that supplies the number of stream columns and loads further streams on demand.
     */
    private class GameChannelListAdapter extends CardListAdapter {

        public GameChannelListAdapter(Context context) {
            super(context);
        }

        @Override
        public int getStreamListColumns() {
            return mStreamListColumns;
        }

        @Override
        public boolean startLoadAdditional() {

            // Return false, if we are loading, if streams have not yet loaded, if we have
            // reached the end of the list already or if there are only few streams.
            if (mLoading || mStreams == null || mAtEnd || mStreams.size() <= 12) {
                return false;
            }

            // Set loading
            mLoading = true;

            // Start retrieving more streams
            mService.getGameStreams(game.getName(), LOAD_TOP, mStreams.size(), new Callback<StreamSearchResponse>() {

                @Override
                public void success(final StreamSearchResponse searchResponse, Response response) {

                    mLoading = false;

                    // Indicate end of scroll list, if we could not retrieve LOAD_TOP count of items
                    if (searchResponse == null || searchResponse.getStreams() == null ||
                            searchResponse.getStreams().size() < LOAD_TOP) {
                        mAtEnd = true;
                    }

                    if (searchResponse != null && searchResponse.getStreams() != null &&
                            searchResponse.getStreams().size() > 0) {

                        final List<Long> ids = new ArrayList<Long>();
                        // Streams already held are skipped by id, so one returned again at a
                        // shifted offset is not shown twice.
                        for (Stream stream : mStreams) {
                            ids.add(stream.getId());
                        }

                        for (Stream stream : searchResponse.getStreams()) {
                            if (!ids.contains(stream.getId())) {
                                mStreams.add(stream);
                            }
                        }

                        initializeList();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    mLoading = false;
                    // A failed page stops further paging until the next refresh, and the progress
                    // row is removed by hand since no rebuild follows.
                    mAtEnd = true;

                    mAdapter.removeProgressItem();
                }
            });

            return true;
        }
    }

    public Game getGame() {
        return game;
    }

    public void setGame(Game game) {
        this.game = game;
    }
}
