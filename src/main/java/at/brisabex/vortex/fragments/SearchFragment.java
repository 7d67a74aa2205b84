/*
 * Shows stream search results as a card list. A query submitted in the action-bar SearchView
 * requests the first 50 matches, and the adapter asks for each next page using the current list
 * size as the offset. Results live in mStreams, which initializeList regroups into rows of
 * mStreamListColumns cards and marks with followed flags whenever the list, the follow state or
 * the login changes. mLoading keeps requests from overlapping, and mAtEnd stops paging once a page
 * comes back short. The list survives recreation as JSON in the saved state, and the query
 * survives as a string.
 */
package at.brisabex.vortex.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import at.brisabex.vortex.R;
import at.brisabex.vortex.activities.IDrawerActivity;
import at.brisabex.vortex.events.FollowUpdatedEvent;
import at.brisabex.vortex.events.LoggedOutEvent;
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

public class SearchFragment extends CardListFragment  implements SearchView.OnQueryTextListener {

    private final static String STATE_STREAMS = "streams";
    private final static String STATE_SEARCH = "search";
    /**
     * Page size for every search request; a page shorter than this is taken as the end of the
     * results.
     */
    private final static int LOAD_TOP = 50;
    private Context mContext;
    private KrakenService mService;
    private SearchView mSearchView;
    private String mSearchText;
    private int mStreamListColumns;
    private List<Stream> mStreams;
    private SearchListAdapter mAdapter;
    private MenuItem mSearchMenuItem;
    /**
     * Becomes true once a page returns fewer than LOAD_TOP streams or a follow-up page fails; it
     * blocks paging until a refresh resets it.
     */
    private boolean mAtEnd;
    /**
     * Set while a search request is in flight; isRefreshAllowed and startLoadAdditional both check
     * it, so requests do not overlap.
     */
    private boolean mLoading;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mService = ServiceFactory.getKrakenService(mContext);

        mAdapter = new SearchListAdapter(mContext);
        // Automatic notification is off so that initializeList can clear the adapter and add every
        // row, then notify only once.
        mAdapter.setNotifyOnChange(false);
        setListAdapter(mAdapter);

        mStreamListColumns = getResources().getInteger(R.integer.stream_list_columns);

        if (savedInstanceState != null)
        {
            Gson gson = GsonUtils.getInstance();
            if (savedInstanceState.containsKey(STATE_STREAMS))
            {
                // The TypeToken keeps the list's element type, which erasure would otherwise lose,
                // so Gson builds Stream objects instead of maps.
                Type streamType = new TypeToken<List<Stream>>() {}.getType();
                mStreams = gson.fromJson(savedInstanceState.getString(STATE_STREAMS), streamType);
                // A restored list is not known to be complete, so paging may continue from its
                // size.
                mAtEnd = false;
            }
            if (savedInstanceState.containsKey(STATE_SEARCH))
            {
                mSearchText = savedInstanceState.getString(STATE_SEARCH);
            }
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        Gson gson = GsonUtils.getInstance();
        if (mStreams != null)
            outState.putString(STATE_STREAMS, gson.toJson(mStreams));
        if (mSearchText != null)
            outState.putString(STATE_SEARCH, mSearchText);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStyleActionBar(IDrawerActivity activity)
    {
        super.onStyleActionBar(activity);
        activity.getSupportActionBar().setTitle(R.string.search_streams);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.search, menu);
        mSearchMenuItem = menu.findItem(R.id.menu_search);
        super.onCreateOptionsMenu(menu, inflater);
        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchMenuItem);

        mSearchView.setQueryHint(getString(R.string.search_streams));
        mSearchView.setOnQueryTextListener(this);
        setSearchActive(true);

        // Change search hint text color
        EditText tv = (EditText) mSearchView.findViewById(R.id.search_src_text);
        if (tv == null)
        {
            // Falls back to the platform's own id, looked up by name, when the app's id finds no
            // text field.
            tv = (EditText) mSearchView.findViewById(mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
        }

        if (tv != null)
            tv.setHintTextColor(Color.WHITE);

        if (mSearchText != null)
            mSearchView.setQuery(mSearchText, false);
    }

    public void setSearchActive(boolean active)
    {
        // Acts only when the requested state differs from the current one, and does nothing before
        // onCreateOptionsMenu has set mSearchView.
        if (mSearchView != null && isSearchActive() != active)
        {
            if (active)
            {
                // Iconifying first makes the following expand a real state change.
                mSearchView.setIconified(true);
                mSearchView.setIconified(false);
            }
            else
            {
                // The query stays, so that a refresh or the next page searches it again.
                mSearchView.setIconified(true);
                mSearchView.clearFocus();
            }
        }
    }

    private boolean isSearchActive()
    {
        return mSearchView != null && !mSearchView.isIconified();
    }

    @Override
    public boolean isRefreshAllowed()
    {
        return !mLoading;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        CommunicationUtils.getBus().register(this);
        if (!isErrorMessageShown())
        {
            if (!TextUtils.isEmpty(mSearchText))
            {
                // initializeList returns false when no streams are loaded (for example, the query
                // was restored but no results were) or the view is gone; the list is then hidden
                // and loaded from scratch. With streams already shown, a refresh runs only if
                // isRefreshNeeded says so.
                if (!initializeList())
                {
                    setListShownNoAnimation(false);
                    refresh();
                }
                else if (isRefreshNeeded())
                {
                    showRefreshButtonProgress();
                    refresh();
                }
            }
            else
            {
                // An empty query has nothing to load, so the empty list is shown at once.
                setListShownNoAnimation(true);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        CommunicationUtils.getBus().unregister(this);

        // Collapses the search view so it is not left expanded while the fragment is stopped.
        if (isSearchActive())
            setSearchActive(false);
    }

    @Override
    public void refresh() {
        super.refresh();
        mLoading = true;
        // A refresh always fetches the first page at offset 0 and replaces mStreams as a whole.
        mService.searchStreams(mSearchText, LOAD_TOP, 0, new Callback<StreamSearchResponse>() {
            @Override
            public void success(StreamSearchResponse searchResponse, Response response) {
                mLoading = false;
                mStreams = searchResponse.getStreams();
                mAtEnd = false;
                initializeList();
                setRefreshed();
                // Checked after the rows are built: for example, 37 results for a limit of 50 mark
                // the end, while exactly 50 leave paging open.
                if (mStreams == null || mStreams.size() < LOAD_TOP)
                {
                    mAtEnd = true;
                }
            }

            @Override
            public void failure(RetrofitError error) {
                mLoading = false;
                // A failed refresh does not mark the end, so it does not block paging later.
                mAtEnd = false;
                // The request may fail after the fragment has left its activity, whose strings it needs.
                if (getActivity() != null) {
                    setError(getString(R.string.error_message_connection_problem));
                }
            }
        });
    }

    private boolean initializeList()
    {
        boolean result = true;
        // Returns false and changes nothing when no streams are loaded or the view is destroyed,
        // so late callbacks and bus events do not touch a dead view.
        if (mStreams != null && !isViewDestroyed())
        {
            mAdapter.clear();

            List<Long> followed = PreferenceWrapper.getFollowedChannels(mContext);

            for (Stream s : mStreams)
                s.getChannel().setFollowed(followed.contains(s.getChannel().getId()));

            // Group the streams into rows of mStreamListColumns entries
            for (int i = 0; mStreamListColumns * i < mStreams.size(); i++)
            {
                ArrayList<Stream> al = new ArrayList<Stream>(mStreamListColumns);
                for (int j = 0; j < mStreamListColumns; j++)
                {
                    int index = mStreamListColumns * i + j;
                    if (index < mStreams.size())
                        al.add(mStreams.get(index));
                }
                mAdapter.add(new MultiColumnListContent(2, al));
            }
            // This call is needed because notify-on-change was turned off in onCreate.
            mAdapter.notifyDataSetChanged();

            setListShown(true);
            hideRefreshButtonProgress();
        } else
            result = false;
        return result;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        mSearchText = query;

        if (TextUtils.isEmpty(mSearchText))
        {
            // An empty submit shows an empty list without sending a request.
            mStreams = new ArrayList<Stream>();
            initializeList();
        }
        else
        {
            setListShown(false);
            refresh();
        }
        // Returning true marks the submit as handled here.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves typing to the SearchView; results change only on submit.
        return false;
    }

    @Subscribe
    public void onFollowUpdated(FollowUpdatedEvent event)
    {
        initializeList();
    }

    @Subscribe
    public void onLoggedOut(LoggedOutEvent event)
    {
        updateAuthorization();
        // Rebuilds the rows after updateAuthorization so their followed flags are read again.
        initializeList();
    }

    private class SearchListAdapter extends CardListAdapter {

        public SearchListAdapter(Context context) {
            super(context);
        }

        @Override
        public int getStreamListColumns() {
            return mStreamListColumns;
        }

        @Override
        public boolean startLoadAdditional()
        {
            boolean result;
            if (!mLoading && mStreams != null && !mAtEnd && mStreams.size() > LOAD_TOP / 2)
            {
                result = true;
                mLoading = true;
                // The offset is the current list size, so with 50 streams loaded the next page
                // starts at 50.
                mService.searchStreams(mSearchText, LOAD_TOP, mStreams.size(), new Callback<StreamSearchResponse>() {
                    @Override
                    public void success(StreamSearchResponse searchResponse, Response response)
                    {
                        mLoading = false;
                        // A null, empty-listed or short page marks the end; for example, 12
                        // results for a limit of 50 stop further paging.
                        if (searchResponse == null || searchResponse.getStreams() == null || searchResponse.getStreams().size() < LOAD_TOP)
                        {
                            mAtEnd = true;
                        }
                        if (searchResponse != null && searchResponse.getStreams() != null && searchResponse.getStreams().size() > 0)
                        {
                            // Results whose id is already in the list are skipped, so a stream
                            // returned again at the new offset is not added twice.
                            List<Long> ids = new ArrayList<Long>();
                            for (Stream s : mStreams)
                                ids.add(s.getId());

                            for (Stream s : searchResponse.getStreams())
                            {
                                if (!ids.contains(s.getId()))
                                    mStreams.add(s);
                            }
                            initializeList();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error)
                    {
                        mLoading = false;
                        // A failed page ends paging and removes the adapter's progress item.
                        mAtEnd = true;
                        mAdapter.removeProgressItem();
                    }
                });
            }
            else
                result = false;
            return result;
        }
    }
}
