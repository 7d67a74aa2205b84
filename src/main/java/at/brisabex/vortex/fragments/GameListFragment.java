/*
 * Shows the top games as a grid of cards, fetching the first page from the service and adding
 * further pages when the adapter asks for more. The fetched summaries live in games, which
 * onSaveInstanceState writes out as JSON and onCreate reads back, so onStart can rebuild the rows
 * without a request. initializeList splits games into rows of mGameListColumns entries and loads
 * them into the adapter; both refresh and the paging callback call it after changing games.
 * mLoading keeps two requests from running at once, and mAtEnd stops paging once a short page
 * arrives.
 */
package at.brisabex.vortex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import at.brisabex.vortex.R;
import at.brisabex.vortex.activities.IDrawerActivity;
import at.brisabex.vortex.model.GameSummary;
import at.brisabex.vortex.model.GamesResponse;
import at.brisabex.vortex.net.KrakenService;
import at.brisabex.vortex.net.ServiceFactory;
import at.brisabex.vortex.ui.CardListAdapter;
import at.brisabex.vortex.ui.MultiColumnListContent;
import at.brisabex.vortex.utils.GsonUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GameListFragment extends CardListFragment {

    /**
     * Page size for every request; a reply with fewer entries than this marks the end of the list.
     */
    private static final int LOAD_TOP = 25;
    private static final String STATE_GAMES = "games";

    private Context mContext;
    private KrakenService mService;

    private GameListAdapter mAdapter;
    private int mGameListColumns;
    /**
     * Set before each request and cleared in both of its callbacks; while true, refresh is refused
     * and no further page is started.
     */
    private boolean mLoading;
    private boolean mAtEnd;
    private List<GameSummary> games;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mService = ServiceFactory.getKrakenService(mContext);

        mAdapter = new GameListAdapter(mContext);
        // With notifications off, the adds in initializeList do not each redraw the list;
        // initializeList calls notifyDataSetChanged once after the last row.
        mAdapter.setNotifyOnChange(false);

        setListAdapter(mAdapter);

        // The column count comes from resources, so it can differ by screen configuration, and
        // every row is built with it.
        mGameListColumns = getResources().getInteger(R.integer.game_list_columns);

        if (savedInstanceState != null) {
            final Gson gson = GsonUtils.getInstance();
            if (savedInstanceState.containsKey(STATE_GAMES)) {
                // The TypeToken keeps the generic element type, which a plain List.class would
                // lose, so Gson builds GameSummary objects.
                final Type type = new TypeToken<List<GameSummary>>() {}.getType();
                games = gson.fromJson(savedInstanceState.getString(STATE_GAMES), type);
            }
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        final Gson gson = GsonUtils.getInstance();

        // Only a loaded list is saved; without it, onStart finds no games and fetches again.
        if (getGames() != null) {
            outState.putString(STATE_GAMES, gson.toJson(getGames()));
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStyleActionBar(IDrawerActivity activity) {
        super.onStyleActionBar(activity);
        //noinspection ConstantConditions
        activity.getSupportActionBar().setTitle(R.string.games);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // If a request is still running when the menu is rebuilt, the progress indicator is shown
        // again.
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

        // While an error is shown nothing loads. With no games, the list is hidden and fetched;
        // with restored games the rows are rebuilt, and a refresh runs only if isRefreshNeeded
        // says so.
        if (!isErrorMessageShown()) {
            if (!initializeList()) {
                setListShownNoAnimation(false);
                refresh();
            } else if (isRefreshNeeded()) {
                showRefreshButtonProgress();
                refresh();
            }
        }
    }

    @Override
    public void refresh() {
        super.refresh();
        mLoading = true;
        // Offset 0 always asks for the first page, so a refresh replaces the whole list.
        mService.getGames(LOAD_TOP, 0, new Callback<GamesResponse>() {
            @Override
            public void success(GamesResponse gamesResponse, Response response) {
                mLoading = false;
                // setGames clears mAtEnd first, so the size check below decides the end flag
                // afresh.
                setGames(gamesResponse.getTop());
                initializeList();

                setRefreshed();

                //if fewer results than requested were returned, then there are no more pages
                if (games == null || games.size() < LOAD_TOP) {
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

    /**
     * Returns false, leaving the adapter untouched, when there are no games or the view is gone.
     * With 2 columns and 5 games, i runs 0, 1, 2 because 0, 2 and 4 are below 5, giving rows
     * [0,1], [2,3] and [4], so the last row can be short.
     */
    private boolean initializeList() {
        boolean success = true;
        if (getGames() != null && !isViewDestroyed()) {
            mAdapter.clear();
            for (int i = 0; mGameListColumns * i < getGames().size(); i++) {
                final List<GameSummary> row = new ArrayList<GameSummary>(mGameListColumns);
                for (int j = 0; j < mGameListColumns; j++) {
                    int index = mGameListColumns * i + j;
                    if (index < getGames().size()) {
                        row.add(getGames().get(index));
                    }
                }
                mAdapter.add(new MultiColumnListContent(3, row));
            }
            mAdapter.notifyDataSetChanged();
            setListShown(true);
            hideRefreshButtonProgress();
        } else {
            success = false;
        }

        return success;
    }

    public List<GameSummary> getGames() {
        return games;
    }

    public void setGames(final List<GameSummary> games) {
        this.games = games;
        mAtEnd = false;
    }

    /**
     * Supplies the column count to the card adapter and loads the next page when the adapter asks.
     */
    private class GameListAdapter extends CardListAdapter {

        public GameListAdapter(Context context) {
            super(context);
        }

        @Override
        public int getGameListColumns() {
            return mGameListColumns;
        }

        @Override
        public boolean startLoadAdditional() {
            boolean result = false;
            // A page is started only when idle, with games loaded, not at the end, and with more
            // than 12 entries; the return value tells the adapter whether a request began.
            if (!mLoading && games != null && !mAtEnd && games.size() > 12) {
                result = true;
                mLoading = true;
                // The offset is the number of entries already held, so the request continues right
                // after them.
                mService.getGames(LOAD_TOP, games.size(), new Callback<GamesResponse>() {
                    @Override
                    public void success(GamesResponse gamesResponse, Response response) {
                        mLoading = false;

                        //if fewer results than requested were returned, then there are no more pages
                        if (gamesResponse == null ||
                                gamesResponse.getTop() == null ||
                                gamesResponse.getTop().size() < LOAD_TOP) {
                            mAtEnd = true;
                        }
                        if (gamesResponse != null && gamesResponse.getTop() != null && gamesResponse.getTop().size() > 0) {
                            // The ids of held games are collected so a summary whose game is
                            // already listed is not added twice; ids.contains scans the list, so a
                            // page costs held times received comparisons.
                            final List<Long> ids = new ArrayList<Long>();
                            for (GameSummary summary : games) {
                                ids.add(summary.getGame().getId());
                            }
                            for(GameSummary summary : gamesResponse.getTop()) {
                                if (!ids.contains(summary.getGame().getId())) {
                                    games.add(summary);
                                }
                            }
                            // The whole grid is rebuilt from games, which also fills a short last
                            // row.
                            initializeList();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        mLoading = false;
                        mAtEnd = true;
                        // On failure no rebuild follows, so the adapter's progress item is taken
                        // out here.
                        mAdapter.removeProgressItem();
                    }
                });
            }

            return result;
        }
    }
}
