package at.brisabex.vortex.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.brisabex.vortex.R;
import at.brisabex.vortex.activities.IDrawerActivity;
import at.brisabex.vortex.events.LoginExpiredEvent;
import at.brisabex.vortex.utils.CommunicationUtils;
import at.brisabex.vortex.utils.PreferenceWrapper;

import retrofit.RetrofitError;

/**
 * A fragment base class. It provides functionality for error messages, loading animations,
 * authorization features etc. for fragments based on lists of cards.
 */
public class CardListFragment extends ListFragment {

    // The time span after the last refresh after which a new refresh is needed.
    private static final long REFRESH_LIMIT_MILLIS = 15L * 60L * 1000L;

    // A list of strings to store the data needed for instance state saving.
    private static final String STATE_REFRESH_TIME = "refresh_time";
    private static final String STATE_ERROR_MESSAGE = "error_message";
    private static final String STATE_ERROR_ACTION = "error_action";
    private static final String STATE_AUTHORIZATION = "authorization";
    private static final String STATE_USER_NAME = "user_name";

    private FrameLayout mListContainer;
    private RelativeLayout mErrorContainer;
    private TextView mErrorTextView;
    private Button mRetryButton;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Context mContext;
    private ListView mListView;
    /**
     * Starts true so that isListShown() reports true before any loading state has been set.
     */
    private boolean listShown = true;
    private String mErrorMessage;
    private String mErrorAction;
    private MenuItem mRefreshMenuItem;
    private String authorization;
    private String userName;
    private boolean viewDestroyed;
    private long refreshTime;

    /**
     * Restores the saved state or reads the stored authorization data.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this.getActivity();

        // A restored instance keeps its saved credentials; a fresh one reads them from
        // preferences. Later preference changes are picked up only through updateAuthorization().
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(STATE_REFRESH_TIME)) {
                setRefreshTime(savedInstanceState.getLong(STATE_REFRESH_TIME));
            }
            if (savedInstanceState.containsKey(STATE_ERROR_MESSAGE)) {
                mErrorMessage = savedInstanceState.getString(STATE_ERROR_MESSAGE);
            }
            if (savedInstanceState.containsKey(STATE_ERROR_ACTION)) {
                mErrorAction = savedInstanceState.getString(STATE_ERROR_ACTION);
            }
            if (savedInstanceState.containsKey(STATE_AUTHORIZATION)) {
                authorization = savedInstanceState.getString(STATE_AUTHORIZATION);
            }
            if (savedInstanceState.containsKey(STATE_USER_NAME)) {
                userName = savedInstanceState.getString(STATE_USER_NAME);
            }
        } else {
            authorization = PreferenceWrapper.getAuthorization(mContext);
            userName = PreferenceWrapper.getUserName(mContext);
        }
    }

    /**
     * Basically performs the same functionality as ListFragment's onCreateView() method,
     * but adds an error message container too.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View superContent = super.onCreateView(inflater, container, savedInstanceState);
        final View root = inflater.inflate(R.layout.fragment_card_list, container, false);

        // The superclass's list content is wrapped into list_container so setError() can swap that
        // whole container for the error container.
        final FrameLayout fl = (FrameLayout) root.findViewById(R.id.list_container);
        fl.addView(superContent, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        return root;
    }

    /**
     * Applies the card list styling and assigns all needed views to their corresponding fields.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListContainer = (FrameLayout) view.findViewById(R.id.list_container);
        mErrorContainer = (RelativeLayout) view.findViewById(R.id.error_container);
        mErrorTextView = (TextView) view.findViewById(R.id.error_text);
        mRetryButton = (Button) view.findViewById(R.id.retry);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);

        // The view can be created again for the same instance after onDestroyView(), so the flag
        // is reset here.
        viewDestroyed = false;

        mListView = getListView();
        mListView.setFadingEdgeLength(0);
        mListView.setDivider(null);

        final Resources r = getResources();
        final int horizontal = r.getDimensionPixelSize(R.dimen.cardListPaddingHorizontal);
        final int vertical = r.getDimensionPixelSize(R.dimen.cardListPaddingVertical);
        mListView.setPadding(horizontal, vertical, horizontal, vertical);
        // With padding on the list, this style draws the scrollbar at the outer edge instead of
        // inside the padding.
        mListView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {

            }

            // Swipe to refresh is only enabled while the list is scrolled to its very top.
            @Override
            public void onScroll(final AbsListView absListView, final int firstVisibleItem,
                                 final int visibleItemCount, final int totalItemCount) {
                // The first child's top goes negative while the first row is partly scrolled off.
                // An empty list has no children and keeps 0, so swiping stays enabled.
                final boolean isFirstVisibile = mListView != null && mListView.getFirstVisiblePosition() == 0;
                int topRowVerticalPosition = 0;
                if (mListView != null && mListView.getChildCount() != 0) {
                    topRowVerticalPosition = mListView.getChildAt(0).getTop();
                }
                mSwipeRefreshLayout.setEnabled(isFirstVisibile && topRowVerticalPosition >= 0);
            }
        });

        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                retry();
            }
        });

        mSwipeRefreshLayout.setColorScheme(R.color.swipeRefreshColor1, R.color.swipeRefreshColor2,
                R.color.swipeRefreshColor3, R.color.swipeRefreshColor4);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe gesture has already started the spinner, so it must be stopped here
                // when refreshing is not allowed.
                if (isRefreshAllowed()) {
                    showRefreshButtonProgress();
                    refresh();
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Basically triggers a reload.
     */
    public void retry() {
        refresh();
    }

    /**
     * Hides a shown error message; derived classes extend this with the actual refresh mechanism.
     */
    public void refresh() {
        // Swaps the error for the loading indicator: the list is marked hidden without animation,
        // then clearing the error makes the list container visible again.
        if (isErrorMessageShown()) {
            setListShownNoAnimation(false);
            setError(null);
        }
    }

    /**
     * Additional functionality to the super class' method to keep track of the
     * loading state.
     */
    @Override
    public void setListShownNoAnimation(final boolean shown) {
        super.setListShownNoAnimation(shown);
        listShown = shown;

        // Only showing the list stops the swipe spinner; hiding it leaves the spinner as it is.
        if (shown) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Additional functionality to the super class' method to keep track of the
     * loading state.
     */
    @Override
    public void setListShown(final boolean shown) {
        super.setListShown(shown);
        listShown = shown;

        if (shown) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Indicates whether the list is currently shown instead of the loading indicator.
     */
    public boolean isListShown() {
        return listShown;
    }

    /**
     * Sets an error message and hides the list view.
     */
    public void setError(final String errorMessage) {
        setError(errorMessage, null);
    }

    /**
     * Sets an error message and hides the list view.
     */
    public void setError(final String errorMessage, final String errorAction) {
        mErrorMessage = errorMessage;
        // After any setError() call the action is never null; a null argument falls back to the
        // retry label.
        mErrorAction = errorAction == null ? getString(R.string.retry) : errorAction;

        // A null message is the way to clear the error and bring the list back.
        if (mErrorMessage != null) {
            mListContainer.setVisibility(View.GONE);
            mErrorContainer.setVisibility(View.VISIBLE);
            hideRefreshButtonProgress();
        } else {
            mErrorContainer.setVisibility(View.GONE);
            mListContainer.setVisibility(View.VISIBLE);
        }

        mRetryButton.setText(mErrorAction);
        mErrorTextView.setText(mErrorMessage);
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Determines whether the error message is currently visible or not.
     */
    public boolean isErrorMessageShown() {
        return mErrorMessage != null;
    }

    /**
     * Additional functionality to store the last refresh time and any possible error
     * message or authorization data.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getRefreshTime() != 0L) {
            outState.putLong(STATE_REFRESH_TIME, getRefreshTime());
        }
        if (mErrorMessage != null) {
            outState.putString(STATE_ERROR_MESSAGE, mErrorMessage);
        }
        if (mErrorAction != null) {
            outState.putString(STATE_ERROR_ACTION, mErrorAction);
        }
        // Stored even when null, so a restore brings back a logged-out state instead of reading
        // preferences again.
        outState.putString(STATE_AUTHORIZATION, authorization);
        outState.putString(STATE_USER_NAME, userName);
    }

    /**
     * Updates authorization info.
     *
     * @return true if the authorization has changed, false otherwise.
     */
    public boolean updateAuthorization() {
        final String newAuthorization = PreferenceWrapper.getAuthorization(mContext);
        final String newUserName = PreferenceWrapper.getUserName(mContext);
        // Null-aware comparison: going from a value to null, or from null to a value, counts as a
        // change. The user name is replaced only when the authorization changes.
        if (newAuthorization == null ? authorization != null : !newAuthorization.equals(authorization)) {
            authorization = newAuthorization;
            userName = newUserName;
            return true;
        }
        return false;
    }

    /**
     * Styles the action bar and shows a pending error message again.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getResources().getBoolean(R.bool.single_fragment_mode)
                && getActivity() instanceof ActionBarActivity) {
            onStyleActionBar((IDrawerActivity) getActivity());
        }

        // Views may have been recreated since the error was set, so the saved message and action
        // are applied to them again.
        if (mErrorMessage != null) {
            setError(mErrorMessage, mErrorAction);
        }
    }

    /**
     * Styles the action bar.
     */
    public void onStyleActionBar(final IDrawerActivity activity) {
        activity.getSupportActionBar().setLogo(R.drawable.ic_logo);
        activity.getSupportActionBar().setTitle(R.string.app_name);
        activity.getDrawerToggle().setDrawerIndicatorEnabled(false);
    }

    /**
     * Additionally sets a flag.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewDestroyed = true;
    }

    /**
     * Simply finds the refresh menu item.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        mRefreshMenuItem = menu.findItem(R.id.menu_refresh);
    }

    /**
     * Shows the ActionBar standard indeterminate progress view.
     */
    public void showRefreshButtonProgress() {
        // The item is null until onCreateOptionsMenu() runs, or when the menu has no menu_refresh
        // entry; nothing is shown then.
        if (mRefreshMenuItem != null) {
            final View progress = getActivity().getLayoutInflater()
                    .inflate(R.layout.actionbar_indeterminate_progress, null);
            MenuItemCompat.setActionView(mRefreshMenuItem, progress);
        }
    }

    /**
     * Hides the ActionBar standard indeterminate progress view. It does this
     * only if isRefreshAllowed(), which should be overridden in
     * subclasses.
     */
    public void hideRefreshButtonProgress() {
        if (mRefreshMenuItem != null && MenuItemCompat.getActionView(mRefreshMenuItem) != null
                && isRefreshAllowed()) {
            MenuItemCompat.setActionView(mRefreshMenuItem, null);
        }
        // The swipe spinner is stopped even when the menu progress view is left in place.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Used to determine if a refresh may be started and the ActionBar standard
     * indeterminate progress view should be displayed.
     *
     * @return false by default
     */
    public boolean isRefreshAllowed() {
        // With this default, both the menu and the swipe refresh do nothing, so subclasses must
        // override it to enable refreshing.
        return false;
    }

    /**
     * Simply starts a new refreshing operation.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {
            if (isRefreshAllowed()) {
                showRefreshButtonProgress();
                refresh();
            }
            // The refresh item is consumed even when refreshing is not allowed, so it never
            // reaches the superclass.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Determines if a refresh is needed. Override to change when a refresh should happen.
     *
     * @return true if the last refresh time is a long way from now, false otherwise.
     */
    public boolean isRefreshNeeded() {
        // A zero time means no refresh has been recorded, which never counts as due. For example,
        // a refresh at time T becomes due once the clock passes T + 900000 ms.
        return getRefreshTime() != 0L && getRefreshTime() + REFRESH_LIMIT_MILLIS < System.currentTimeMillis();
    }

    /**
     * Determines whether a RetrofitError was caused by a 401 and posts an
     * event if the user needs to login again if that is the case.
     */
    public boolean isUnauthorized(final RetrofitError error) {
        // Errors without a response, such as network failures, are not treated as unauthorized.
        if(error != null && error.getResponse() != null &&
                error.getResponse().getStatus() == 401) {
            // A 401 clears the stored user and followed channels before listeners receive the
            // expiry event.
            PreferenceWrapper.setUser(mContext, null, null);
            PreferenceWrapper.setFollowedChannels(mContext, null);
            authorization = null;
            userName = null;
            CommunicationUtils.getBus().post(new LoginExpiredEvent());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Indicates that this Fragment's view is in a destroyed state.
     */
    public boolean isViewDestroyed() {
        return viewDestroyed;
    }

    /**
     * Indicates when data has been loaded for this Fragment for the latest time.
     */
    public long getRefreshTime() {
        return refreshTime;
    }

    /**
     * Indicates when data has been loaded for this Fragment for the latest time.
     *
     * @param refreshTime Sets the time this Fragment has been refreshed last.
     */
    public void setRefreshTime(final long refreshTime) {
        this.refreshTime = refreshTime;
    }

    /**
     * Set the time this Fragment has been refreshed last to now.
     */
    public void setRefreshed() {
        setRefreshTime(System.currentTimeMillis());
    }

    /**
     * Returns the authorization.
     */
    public String getAuthorization() {
        return authorization;
    }

    /**
     * Returns the user name.
     */
    public String getUserName() {
        return userName;
    }
}
