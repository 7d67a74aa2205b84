/*
 * Builds a home screen with three card sections: followed streams, recommended streams and top
 * games. refresh starts three separate requests. Each success stores its list and calls
 * initializeList, which builds rows only once all three lists exist and no request is pending, so
 * the screen appears in one step. Each section is limited to configured row counts. Header rows
 * carry a content tag, which onListItemClick turns into a bus event that opens the full list.
 * Without authorization, follows becomes an empty list and no follows request is made. The three
 * lists survive recreation as JSON in the saved state.
 */
package at.brisabex.vortex.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import at.brisabex.vortex.R;
import at.brisabex.vortex.activities.IDrawerActivity;
import at.brisabex.vortex.events.FollowUpdatedEvent;
import at.brisabex.vortex.events.LoggedOutEvent;
import at.brisabex.vortex.events.ShowFeaturedChannelsEvent;
import at.brisabex.vortex.events.ShowFollowedChannelsEvent;
import at.brisabex.vortex.events.ShowGamesEvent;
import at.brisabex.vortex.events.ShowSearchEvent;
import at.brisabex.vortex.model.Feature;
import at.brisabex.vortex.model.FeatureResponse;
import at.brisabex.vortex.model.FollowedStreamsResponse;
import at.brisabex.vortex.model.GameSummary;
import at.brisabex.vortex.model.GamesResponse;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FeaturedFragment extends CardListFragment {

    /**
     * Saved-state keys, one for each list.
     */
    private static final String STATE_FEATURES = "features";
    private static final String STATE_GAMES = "games";
    private static final String STATE_FOLLOWS = "follows";
    /**
     * Tags on section header rows. onListItemClick compares them to decide which full list to
     * open.
     */
    private static final String CONTENT_GAMES = "content_games";
    private static final String CONTENT_FEATURES = "content_features";
    private static final String CONTENT_FOLLOWS = "content_follows";

    private List<GameSummary> games;
    private List<Feature> features;
    private List<Stream> follows;
    private Context mContext;
    /**
     * Resource-defined limits on how many rows each section shows.
     */
    private int mChannelListRows;
    private int mGameListRows;
    private int mStreamListColumns;
    private int mGameListColumns;
    private KrakenService mService;
    private FeaturedListAdapter mAdapter;
    /**
     * One flag per request. All three must be false before initializeList builds rows and before
     * isRefreshAllowed allows a new refresh.
     */
    private boolean mFeaturesLoading;
    private boolean mFollowsLoading;
    private boolean mGamesLoading;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mService = ServiceFactory.getKrakenService(mContext);
        mAdapter = new FeaturedListAdapter(mContext);
        mAdapter.setNotifyOnChange(false);
        setListAdapter(mAdapter);

        Resources r = getResources();
        mStreamListColumns = r.getInteger(R.integer.stream_list_columns);
        mChannelListRows = r.getInteger(R.integer.featured_channel_rows);
        mGameListColumns = r.getInteger(R.integer.game_list_columns);
        mGameListRows = r.getInteger(R.integer.featured_game_rows);

        if (savedInstanceState != null) {
            Gson gson = GsonUtils.getInstance();

            if (savedInstanceState.containsKey(STATE_GAMES)) {
                Type type = new TypeToken<List<GameSummary>>() {
                }.getType();
                // Each list is restored independently. If any list was not saved, it stays null
                // and initializeList waits for a fresh load.
                games = gson.fromJson(savedInstanceState.getString(STATE_GAMES), type);
            }

            if (savedInstanceState.containsKey(STATE_FEATURES)) {
                Type type = new TypeToken<List<Feature>>() {
                }.getType();
                features = gson.fromJson(savedInstanceState.getString(STATE_FEATURES), type);
            }

            if (savedInstanceState.containsKey(STATE_FOLLOWS)) {
                Type type = new TypeToken<List<Stream>>() {
                }.getType();
                follows = gson.fromJson(savedInstanceState.getString(STATE_FOLLOWS), type);
            }
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onStyleActionBar(final IDrawerActivity activity) {

        activity.getSupportActionBar().setTitle("");
        activity.getSupportActionBar().setTitle(R.string.app_name);
        activity.getDrawerToggle().setDrawerIndicatorEnabled(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        // The search item is added ahead of the superclass items.
        inflater.inflate(R.menu.search_simple, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // Progress shows in the refresh button if any of the three requests is still running when
        // the menu is rebuilt.
        if ((mFeaturesLoading || mFollowsLoading || mGamesLoading) && isListShown()) {
            showRefreshButtonProgress();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean result;

        if (item.getItemId() == R.id.menu_search) {
            // Search is opened through the bus instead of from here directly.
            CommunicationUtils.getBus().post(new ShowSearchEvent());
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean isRefreshAllowed() {

        return !mFeaturesLoading && !mGamesLoading && !mFollowsLoading;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {

        Gson gson = GsonUtils.getInstance();

        if (games != null) {
            outState.putString(STATE_GAMES, gson.toJson(games));
        }

        if (features != null) {
            outState.putString(STATE_FEATURES, gson.toJson(features));
        }

        if (follows != null) {
            outState.putString(STATE_FOLLOWS, gson.toJson(follows));
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {

        super.onStart();
        CommunicationUtils.getBus().register(this);

        // When updateAuthorization returns true, the lists reload even over an error message, so
        // the follows section matches the current login.
        boolean authorizationUpdated = updateAuthorization();

        if (!isErrorMessageShown() || authorizationUpdated) {

            // If there is no complete data, the list is hidden and loaded from scratch. With data
            // present, the old rows stay visible while the reload runs in the background.
            if (!initializeList()) {
                setListShownNoAnimation(false);
                refresh();
            } else if (isRefreshNeeded() || authorizationUpdated) {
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

        // The three requests run in parallel and may finish in any order. initializeList does
        // nothing until the last one has returned.
        refreshFeatures();
        refreshGames();
        refreshFollows();
    }

    private void refreshFeatures() {

        mFeaturesLoading = true;
        // Fetches 20 featured streams from offset 0. This is the full pool the recommended section
        // picks from.
        mService.getFeaturedStreams(20, 0, new Callback<FeatureResponse>() {
            @Override
            public void success(final FeatureResponse featureResponse, final Response response) {

                mFeaturesLoading = false;
                // setRefreshed runs after each successful request, not only after the last one.
                features = featureResponse.getFeatured();
                initializeList();
                setRefreshed();
            }

            @Override
            public void failure(final RetrofitError error) {

                // Any failure clears all three loading flags so isRefreshAllowed turns true again
                // and a later refresh can run. The error is set only once even if several requests
                // fail, and not once the fragment has left its activity, whose strings it needs.
                mFeaturesLoading = false;
                mGamesLoading = false;
                mFollowsLoading = false;

                if (!isErrorMessageShown() && getActivity() != null) {
                    setError(getString(R.string.error_message_connection_problem));
                }
            }
        });
    }

    private void refreshGames() {

        mGamesLoading = true;
        // Fetches the top 20 games. The games section uses at most mGameListRows rows of them.
        mService.getGames(20, 0, new Callback<GamesResponse>() {
            @Override
            public void success(final GamesResponse gamesResponse, final Response response) {

                mGamesLoading = false;
                games = gamesResponse.getTop();
                initializeList();
                setRefreshed();
            }

            @Override
            public void failure(final RetrofitError error) {

                mFeaturesLoading = false;
                mGamesLoading = false;
                mFollowsLoading = false;

                if (!isErrorMessageShown() && getActivity() != null) {
                    setError(getString(R.string.error_message_connection_problem));
                }
            }
        });
    }

    private void refreshFollows() {

        // When logged out, follows becomes an empty list at once, so initializeList's null check
        // can pass without a request.
        if (getAuthorization() == null) {
            follows = new ArrayList<Stream>();
            mFollowsLoading = false;
            initializeList();
        } else {
            mFollowsLoading = true;

            // Fetches up to 50 followed streams for the current authorization.
            mService.getFollowedStreams(getAuthorization(), 50, 0, new Callback<FollowedStreamsResponse>() {
                @Override
                public void success(final FollowedStreamsResponse followedResponse, final Response response) {

                    mFollowsLoading = false;
                    follows = followedResponse.getStreams();
                    // The streams go to PreferenceWrapper before initializeList, which reads
                    // followed channel ids from preferences to set the follow flags.
                    PreferenceWrapper.addFollowedStreams(mContext, follows);
                    initializeList();
                    setRefreshed();
                }

                @Override
                public void failure(final RetrofitError error) {

                    // An unauthorized reply is treated like being logged out. Follows becomes
                    // empty and no error is shown. Only the follows flag is cleared, so the other
                    // two requests can still finish normally.
                    if (isUnauthorized(error)) {
                        mFollowsLoading = false;
                        follows = new ArrayList<Stream>();
                        initializeList();
                    } else {
                        mFeaturesLoading = false;
                        mGamesLoading = false;
                        mFollowsLoading = false;

                        if (!isErrorMessageShown() && getActivity() != null) {
                            setError(getString(R.string.error_message_connection_problem));
                        }
                    }
                }
            });
        }
    }

    private boolean initializeList() {

        boolean result;

        // Rows are built only when all three lists are present, the view still exists and no
        // request is running. A partial result never replaces the screen.
        if (features != null
                && games != null
                && follows != null
                && !isViewDestroyed()
                && !mFeaturesLoading
                && !mFollowsLoading
                && !mGamesLoading) {

            // The long viewer difference is reduced to -1, 0 or 1, which sorts featured streams in
            // descending order of viewers.
            Collections.sort(features, new Comparator<Feature>() {
                @Override
                public int compare(final Feature f1, final Feature f2) {

                    long diff = f2.getStream().getViewers() - f1.getStream().getViewers();

                    return diff == 0 ? 0 : (diff > 0 ? 1 : -1);
                }
            });

            // With all three lists empty, an error is shown instead of rows. Returning true keeps
            // onStart from treating this as missing data and reloading again.
            if ((games.size() == 0) && ((features.size() == 0) && (follows.size() == 0))) {
                setError(mContext.getString(R.string.error_message_twitch_service_unkown));
                result = true;
            } else {
                mAdapter.clear();

                // Follow flags are set from preferences for both featured and followed streams, so
                // a card's follow state is the same in both sections.
                List<Long> followed = PreferenceWrapper.getFollowedChannels(mContext);

                for (Feature f : features) {
                    f.getStream().getChannel().setFollowed(followed.contains(f.getStream().getChannel().getId()));
                }

                for (Stream s : follows) {
                    s.getChannel().setFollowed(followed.contains(s.getChannel().getId()));
                }

                // remove duplicates

                List<Long> ids = new ArrayList<Long>();
                // Collects the recommended section. It takes the followed streams when they do not
                // fill one row, then every featured stream whose id has not been shown yet.
                List<Stream> streams = new ArrayList<Stream>();

                // The followed section gets its own header only when at least one full row of
                // follows exists.
                if (follows.size() >= mStreamListColumns) {

                    // full lines
                    int followRows = Math.min(follows.size() / mStreamListColumns, mChannelListRows);
                    String followedHeader = getString(R.string.followed_channels);

                    // The total is added to the header when not every follow fits. For example,
                    // 5 follows in 2 columns show 4, so the header ends with " (5)".
                    if ((mStreamListColumns * followRows) < follows.size()) {
                        followedHeader += String.format(" (%s)", follows.size());
                    }

                    mAdapter.add(new MultiColumnListContent(
                                    1,
                                    followedHeader,
                                    getString(R.string.view_more).toUpperCase(Locale.getDefault()),
                                    CONTENT_FOLLOWS
                            )
                    );

                    // Only full rows are shown here. For example, 7 follows in 3 columns with a
                    // limit of 4 rows give min(2, 4) = 2 rows, which show 6 streams. The seventh
                    // is not added to ids.
                    for (int i = 0; i < followRows; i++) {

                        ArrayList<Stream> al = new ArrayList<Stream>(mStreamListColumns);

                        for (int j = 0; j < mStreamListColumns; j++) {
                            // The index is always in range, because followRows is at most
                            // follows.size() / mStreamListColumns.
                            Stream stream = follows.get(mStreamListColumns * i + j);
                            ids.add(stream.getId());
                            al.add(stream);
                        }
                        mAdapter.add(new MultiColumnListContent(2, al));
                    }

                } else {
                    // Fewer follows than one row are placed at the start of the recommended
                    // section instead. Their ids are recorded so the same streams are not listed
                    // twice.
                    for (Stream stream : follows) {
                        ids.add(stream.getId());
                    }
                    streams.addAll(follows);
                }

                for (Feature feature : features) {
                    // Featured streams already shown in the followed rows are skipped by stream
                    // id.
                    if (!ids.contains(feature.getStream().getId())) {
                        streams.add(feature.getStream());
                    }
                }

                if (streams.size() > 0) {

                    mAdapter.add(
                            new MultiColumnListContent(
                                    1,
                                    getString(R.string.recommended_channels),
                                    getString(R.string.view_more).toUpperCase(Locale.getDefault()),
                                    CONTENT_FEATURES
                            )
                    );

                    // Stops at mChannelListRows rows or when the streams run out. The last row may
                    // be partial. For example, 10 streams in 3 columns with a limit of 2 rows show
                    // 6.
                    for (int i = 0; (i < mChannelListRows) && (mStreamListColumns * i < streams.size()); i++) {
                        ArrayList<Stream> al = new ArrayList<Stream>(mStreamListColumns);

                        for (int j = 0; j < mStreamListColumns; j++) {

                            int index = mStreamListColumns * i + j;

                            if (index < streams.size()) {
                                al.add(streams.get(index));
                            }
                        }
                        mAdapter.add(new MultiColumnListContent(2, al));
                    }
                }

                if (games.size() > 0) {
                    // Add a column for each game to the adapter
                    mAdapter.add(
                            new MultiColumnListContent(1,
                                    getString(R.string.top_games),
                                    getString(R.string.view_more).toUpperCase(Locale.getDefault()),
                                    CONTENT_GAMES)

                    );

                    // Top games are laid out the same way, with the game column and row limits.
                    // For example, 20 games in 2 columns with a limit of 3 rows show 6.
                    for (int i = 0; (i < mGameListRows) && (mGameListColumns * i < games.size()); i++) {
                        ArrayList<GameSummary> al = new ArrayList<GameSummary>(mGameListColumns);

                        for (int j = 0; j < mGameListColumns; j++) {

                            int index = mGameListColumns * i + j;

                            if (index < games.size()) {
                                al.add(games.get(index));
                            }
                        }
                        mAdapter.add(new MultiColumnListContent(3, al));
                    }
                }

                mAdapter.notifyDataSetChanged();
                // The list should now be shown.
                setListShown(true);
                hideRefreshButtonProgress();
                result = true;
            }
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {

        // Header rows are recognized by their content tag. Every other row is handled by the
        // superclass.
        final MultiColumnListContent content = mAdapter.getItem(position);

        if (CONTENT_GAMES.equals(content.getContent())) {

            // The games and features already loaded here are passed on together with
            // getRefreshTime(). The follows event carries no data.
            ShowGamesEvent event = new ShowGamesEvent(games, getRefreshTime());
            event.setClearStack(true);
            CommunicationUtils.getBus().post(event);

        } else if (CONTENT_FEATURES.equals(content.getContent())) {

            ShowFeaturedChannelsEvent event = new ShowFeaturedChannelsEvent(features, getRefreshTime());
            event.setClearStack(true);
            CommunicationUtils.getBus().post(event);

        } else if (CONTENT_FOLLOWS.equals(content.getContent())) {

            ShowFollowedChannelsEvent event = new ShowFollowedChannelsEvent();
            event.setClearStack(true);
            CommunicationUtils.getBus().post(event);

        } else {
            super.onListItemClick(l, v, position, id);
        }
    }

    @Subscribe
    public void onFollowUpdated(final FollowUpdatedEvent event) {

        // A follow change only rebuilds the rows from the current lists, so the follow flags are
        // re-read without any request.
        initializeList();
    }

    @Subscribe
    public void onLoggedOut(final LoggedOutEvent event) {

        updateAuthorization();
        // Only the follows section is reloaded on logout. If the authorization is then null,
        // follows becomes empty and the rows are rebuilt at once.
        refreshFollows();
    }

    public List<Feature> getFeatures() {

        return features;
    }

    public List<GameSummary> getGames() {

        return games;
    }

    /**
     * Gives CardListAdapter the resource-defined column counts for stream rows and game rows.
     */
    private class FeaturedListAdapter extends CardListAdapter {

        public FeaturedListAdapter(final Context context) {

            super(context);
        }

        @Override
        public int getStreamListColumns() {

            return mStreamListColumns;
        }

        @Override
        public int getGameListColumns() {

            return mGameListColumns;
        }
    }
}
