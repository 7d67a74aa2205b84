/*
 * Shows featured streams as multi-column card rows, sorted by viewer count, and loads them in
 * pages of 25 from KrakenService. refresh fetches the first page and replaces the list. The
 * adapter's startLoadAdditional appends later pages and skips streams whose id is already present.
 * mLoading keeps requests from overlapping, and mAtEnd stops paging after a short page or a failed
 * additional load. The list is kept across recreation as Gson JSON in the saved state, and bus
 * events for follow changes and logout rebuild the rows.
 */
package at.brisabex.vortex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import at.brisabex.vortex.R;
import at.brisabex.vortex.activities.IDrawerActivity;
import at.brisabex.vortex.events.FollowUpdatedEvent;
import at.brisabex.vortex.events.LoggedOutEvent;
import at.brisabex.vortex.model.Feature;
import at.brisabex.vortex.model.FeatureResponse;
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

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FeaturedChannelsFragment extends CardListFragment {

    /**
     * Page size for every request. A page with fewer entries than this ends paging.
     */
    private static final int LOAD_TOP = 25;
    private static final String STATE_FEATURES = "features";

    /**
     * Null until the first load or a restore. initializeList sorts it in place, and additional
     * loads add to it in place.
     */
    private List<Feature> features;
    private Context mContext;
    private KrakenService mService;
    private FeaturedChannelsListAdapter mAdapter;
    /**
     * True while any request is running. It disables refresh through isRefreshAllowed and stops
     * startLoadAdditional.
     */
    private boolean mLoading;
    private boolean mAtEnd;
    private int mStreamListColumns;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mContext = getActivity();
        mService = ServiceFactory.getKrakenService(mContext);
        mAdapter = new FeaturedChannelsListAdapter(mContext);
        // Notification is off because initializeList adds many rows and then calls
        // notifyDataSetChanged once.
        mAdapter.setNotifyOnChange(false);
        setListAdapter(mAdapter);
        mStreamListColumns = getResources().getInteger(R.integer.stream_list_columns);

        if (savedInstanceState != null) {
            Gson gson = GsonUtils.getInstance();

            if (savedInstanceState.containsKey(STATE_FEATURES)) {
                Type type = new TypeToken<List<Feature>>() {
                }.getType();
                // A restored list lets onStart build the rows at once, without waiting for the
                // network.
                features = gson.fromJson(savedInstanceState.getString(STATE_FEATURES), type);
            }
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {

        Gson gson = GsonUtils.getInstance();
        // Before the first load there is nothing to store, so features stays null after
        // recreation.
        if (getFeatures() != null) {
            outState.putString(STATE_FEATURES, gson.toJson(getFeatures()));
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStyleActionBar(final IDrawerActivity activity) {

        super.onStyleActionBar(activity);
        activity.getSupportActionBar().setTitle(R.string.recommended_channels);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // A request started before the menu was built shows progress in the refresh button, but
        // only while the list is visible.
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
        // Events arrive only between onStart and onStop, while the fragment is registered.
        CommunicationUtils.getBus().register(this);

        if (!isErrorMessageShown()) {

            // initializeList returns false when there is no data yet. The list is then hidden and
            // the first load starts. Otherwise, existing rows stay visible while a reload runs if
            // isRefreshNeeded asks for one.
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
    public void onStop() {

        super.onStop();
        CommunicationUtils.getBus().unregister(this);
    }

    @Override
    public void refresh() {

        super.refresh();
        mLoading = true;
        mService.getFeaturedStreams(LOAD_TOP, 0, new Callback<FeatureResponse>() {
            @Override
            public void success(final FeatureResponse featureResponse, final Response response) {

                mLoading = false;
                // setFeatures clears mAtEnd, so the short-page check has to come after it.
                setFeatures(featureResponse.getFeatured());
                initializeList();
                setRefreshed();

                // For example, 18 entries is fewer than 25, so no further page is requested.
                if ((features == null) || (features.size() < LOAD_TOP)) {
                    mAtEnd = true;
                }
            }

            @Override
            public void failure(final RetrofitError error) {

                mLoading = false;
                // After a failed refresh, paging is not blocked, so a later successful refresh can
                // page again.
                mAtEnd = false;
                // The request may fail after the fragment has left its activity, whose strings it needs.
                if (getActivity() != null) {
                    setError(getString(R.string.error_message_connection_problem));
                }
            }
        });
    }

    /**
     * Rebuilds every adapter row from features and returns true. If features is null or the view
     * is gone, it returns false and leaves the list untouched.
     */
    private boolean initializeList() {

        boolean result;

        if ((getFeatures() != null) && (!isViewDestroyed())) {

            Collections.sort(features, new Comparator<Feature>() {
                @Override
                public int compare(final Feature f1, final Feature f2) {

                    // The long difference is reduced to -1, 0 or 1 instead of being cast to int.
                    // The result is descending order by viewers.
                    long diff = f2.getStream().getViewers() - f1.getStream().getViewers();

                    return diff == 0 ? 0 : (diff > 0 ? 1 : -1);
                }
            });

            mAdapter.clear();
            // Follow flags are re-read from preferences on each rebuild, so follow changes show up
            // here.
            List<Long> followed = PreferenceWrapper.getFollowedChannels(mContext);

            for (Feature f : getFeatures()) {
                f.getStream().getChannel().setFollowed(followed.contains(f.getStream().getChannel().getId()));
            }

            // Splits the streams into rows of mStreamListColumns. For example, 7 streams in 3
            // columns give rows of 3, 3 and 1.
            for (int i = 0; mStreamListColumns * i < getFeatures().size(); i++) {
                ArrayList<Stream> al = new ArrayList<Stream>(mStreamListColumns);

                for (int j = 0; j < mStreamListColumns; j++) {

                    int index = mStreamListColumns * i + j;

                    if (index < getFeatures().size()) {
                        al.add(getFeatures().get(index).getStream());
                    }
                }
                mAdapter.add(new MultiColumnListContent(2, al));
            }

            mAdapter.notifyDataSetChanged();
            // The list should now be shown.
            setListShown(true);
            hideRefreshButtonProgress();
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    public List<Feature> getFeatures() {

        return features;
    }

    public void setFeatures(final List<Feature> features) {

        this.features = features;
        // A new list may have further pages.
        mAtEnd = false;
    }

    private class FeaturedChannelsListAdapter extends CardListAdapter {

        public FeaturedChannelsListAdapter(final Context context) {

            super(context);
        }

        @Override
        public int getStreamListColumns() {

            return mStreamListColumns;
        }

        /**
         * Returns true when it starts a request for the next page, using the current size as the
         * offset. Nothing is requested until more than 12 entries are loaded, or while loading or
         * at the end.
         */
        @Override
        public boolean startLoadAdditional() {

            boolean result;

            if (!mLoading && (features != null) && !mAtEnd && (features.size() > 12)) {

                mLoading = true;
                mService.getFeaturedStreams(LOAD_TOP, features.size(), new Callback<FeatureResponse>() {
                    @Override
                    public void success(final FeatureResponse featureResponse, final Response response) {

                        mLoading = false;

                        // A null, empty or short response means no further page.
                        if ((featureResponse == null) || (featureResponse.getFeatured() == null) || (featureResponse.getFeatured().size() < LOAD_TOP)) {
                            mAtEnd = true;
                        }

                        if ((featureResponse != null) && (featureResponse.getFeatured() != null) && (featureResponse.getFeatured().size() > 0)) {

                            // Entries already in the list are skipped by stream id, so a page that
                            // overlaps the list adds only new streams.
                            List<Long> ids = new ArrayList<Long>();

                            for (Feature feature : features) {
                                ids.add(feature.getStream().getId());
                            }

                            for (Feature feature : featureResponse.getFeatured()) {

                                if (!ids.contains(feature.getStream().getId())) {
                                    features.add(feature);
                                }
                            }

                            // Rebuilding re-sorts the whole grown list, so new streams can land
                            // anywhere, not only at the bottom.
                            initializeList();
                        }

                    }

                    @Override
                    public void failure(final RetrofitError error) {

                        mLoading = false;
                        // A failed additional load stops paging until setFeatures or a failed
                        // refresh clears mAtEnd.
                        mAtEnd = true;
                        mAdapter.removeProgressItem();
                    }
                });

                result = true;
            } else {
                result = false;
            }

            return result;
        }
    }

    @Subscribe
    public void onFollowUpdated(final FollowUpdatedEvent event) {

        // Rebuilding re-reads the followed channel ids, so each card's follow flag matches
        // preferences.
        initializeList();
    }

    @Subscribe
    public void onLoggedOut(final LoggedOutEvent event) {

        // The authorization is updated before the rows are rebuilt.
        updateAuthorization();
        initializeList();
    }
}
