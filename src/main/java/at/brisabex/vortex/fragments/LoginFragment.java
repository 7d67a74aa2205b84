/*
 * Runs an OAuth login in a WebView. startLoginFlow loads the authorize page with a redirect
 * address that nothing serves. The web view client catches the navigation to that address in
 * onPageStarted, reads the access token from it and looks the user up with it. On success the
 * token and user are stored and a LoggedInEvent is posted on the bus, while a refused
 * authorization posts a LoginCancelledEvent. A progress panel, the web view and an error panel
 * with a retry button take turns on screen: showProgress and setError switch among them, and two
 * chrome clients take over in order as the page loads, first showing it and then driving the menu
 * progress item.
 */
package at.brisabex.vortex.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.brisabex.vortex.R;
import at.brisabex.vortex.activities.IDrawerActivity;
import at.brisabex.vortex.events.LoggedInEvent;
import at.brisabex.vortex.events.LoginCancelledEvent;
import at.brisabex.vortex.model.User;
import at.brisabex.vortex.net.KrakenService;
import at.brisabex.vortex.net.ServiceFactory;
import at.brisabex.vortex.utils.CommunicationUtils;
import at.brisabex.vortex.utils.PreferenceWrapper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginFragment extends Fragment {

    /**
     * Matched by prefix in both onPageStarted and onReceivedError, so the redirect with its token
     * attached is still recognised.
     */
    private static final String FAKE_REDIRECT_URL = "http://localhost:54321";
    /**
     * Scopes are separated by spaces; appendQueryParameter encodes them when the authorize address
     * is built.
     */
    private static final String SCOPES = "user_subscriptions user_read user_follows_edit chat_login user_blocks_edit user_blocks_read";

    private WebView mWebView;
    private View mProgressView;
    private TextView mProgressTextView;
    private RelativeLayout mErrorContainer;
    private TextView mErrorTextView;
    private Button mRetryButton;
    private MenuItem mRefreshMenuItem;
    private String mErrorMessage;
    /**
     * Drives the menu progress item once the page is showing; installed by the page client.
     */
    private WebChromeClient mShowProgressChromeClient;
    /**
     * Shows the web view once the page is half loaded, then hands over to the progress client.
     */
    private WebChromeClient mShowPageChromeClient;

    private KrakenService mService;
    /**
     * Reset at each login start; set when the redirect is first handled.
     */
    private boolean mTokenReceived;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mService = ServiceFactory.getKrakenService(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The refresh item is used only as a progress indicator: its action view becomes a
        // spinner, and showMenuProgress and hideMenuProgress toggle its visibility.
        inflater.inflate(R.menu.hidden_refresh, menu);

        mRefreshMenuItem = menu.findItem(R.id.menu_refresh);
        // Set a progress action layout on the refresh menu item
        View progress = getActivity().getLayoutInflater().inflate(R.layout.actionbar_indeterminate_progress, null);
        MenuItemCompat.setActionView(mRefreshMenuItem, progress);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mWebView = (WebView) view.findViewById(R.id.web_view);
        mProgressView = view.findViewById(R.id.progress_container);
        mProgressTextView = (TextView) view.findViewById(R.id.progress_text);
        mErrorContainer = (RelativeLayout) view.findViewById(R.id.error_container);
        mErrorTextView = (TextView) view.findViewById(R.id.error_text);
        mRetryButton = (Button) view.findViewById(R.id.retry);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The web view keeps no passwords or form entries from the login page.
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (url.startsWith(FAKE_REDIRECT_URL)) {
                    // onPageStarted can report the redirect more than once. This flag makes sure
                    // the token is handled only a single time per login attempt. A redirect that
                    // comes after the user has left the login, and its activity, is dropped.
                    if (!mTokenReceived && getActivity() != null) {
                        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(mWebView.getWindowToken(), 0);

                        mTokenReceived = true;
                        // Removing the chrome client stops progress callbacks from showing the web
                        // view or the menu spinner again after showProgress has hidden them.
                        mWebView.setWebChromeClient(null);
                        view.stopLoading();
                        // The token comes after '#', which getQueryParameter does not read. A
                        // redirect ending in #access_token=abc&scope=x becomes
                        // ?access_token=abc&scope=x, so the lookup below gets abc.
                        final Uri result = Uri.parse(url.replace("#", "?"));
                        if (result.getQueryParameter("error") != null) {
                            showProgress(getActivity().getString(R.string.login_cancelled));
                            CommunicationUtils.getBus().post(new LoginCancelledEvent());
                        } else {
                            showProgress(getActivity().getString(R.string.logging_in));
                            // The token is passed to the user lookup and stored with the "OAuth "
                            // prefix in front of it.
                            final String token = "OAuth " + result.getQueryParameter("access_token");
                            mService.getUser(token, new Callback<User>() {
                                @Override
                                public void success(User user, Response response) {
                                    // The token is saved only after the user lookup with it has
                                    // succeeded, also when the user has left the login by then.
                                    PreferenceWrapper.setUser(view.getContext(), token, user);
                                    CommunicationUtils.getBus().post(new LoggedInEvent(user));
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    // The lookup may fail after the fragment has left its activity.
                                    if (getActivity() != null) {
                                        setError(getString(R.string.error_message_authorization_problem));
                                    }
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Loading the redirect URL fails by design, because nothing listens on it. Only
                // failures for other URLs count as connection problems, and only while the
                // fragment has its activity: the page may go on loading after the user has left.
                if ((failingUrl == null || !failingUrl.startsWith(FAKE_REDIRECT_URL)) && getActivity() != null) {
                    setError(getString(R.string.error_message_connection_problem));
                }
            }
        });

        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoginFlow();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only in single fragment mode inside a drawer activity is the action bar given the login
        // logo and title, with the drawer indicator turned off.
        if (getResources().getBoolean(R.bool.single_fragment_mode) && getActivity() instanceof IDrawerActivity) {
            IDrawerActivity activity = (IDrawerActivity) getActivity();
            //noinspection ConstantConditions
            activity.getSupportActionBar().setLogo(R.drawable.ic_logo);
            activity.getSupportActionBar().setTitle(R.string.twitch_login);
            //noinspection ConstantConditions
            if (activity.getDrawerToggle() != null) {
                activity.getDrawerToggle().setDrawerIndicatorEnabled(false);
            }
        }

        // The flow restarts on every onStart, so coming back to the fragment loads the authorize
        // page again.
        startLoginFlow();
    }

    /**
     * Shared by onStart and the retry button. Clearing both flags lets a new redirect be handled
     * and lets the page client show the page again.
     */
    private void startLoginFlow() {
        //start oauth login flow
        mTokenReceived = false;
        mErrorMessage = null;
        showProgress(getString(R.string.connecting_to_twitch_login));

        // The page is revealed only while it is hidden and no error is set, so a failure arriving
        // during loading keeps the error panel up. Swapping to the progress client makes the
        // reveal happen once per load.
        mShowPageChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                //show the page once it is half loaded, then switch to menu progress
                if (newProgress >= 50 &&
                        mWebView.getVisibility() != View.VISIBLE &&
                        mErrorMessage == null) {
                    mProgressView.setVisibility(View.GONE);
                    mErrorContainer.setVisibility(View.GONE);
                    mWebView.setVisibility(View.VISIBLE);
                    mWebView.setWebChromeClient(mShowProgressChromeClient);
                }
            }
        };
        mShowProgressChromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the spinner goes away; below that it shows only while the page itself is
                // visible.
                if (newProgress >= 100) {
                    hideMenuProgress();
                } else if (mWebView.getVisibility() == View.VISIBLE) {
                    showMenuProgress();
                }
            }
        };

        mWebView.setWebChromeClient(mShowPageChromeClient);

        // response_type "token" asks for the access token to come back in the redirect address
        // itself rather than as a code to exchange.
        final Uri.Builder builder = Uri.parse("https://api.twitch.tv/kraken/oauth2/authorize")
                .buildUpon();
        builder.appendQueryParameter("response_type", "token");
        builder.appendQueryParameter("client_id", "YOUR_TWITCH_CLIENT_ID");
        builder.appendQueryParameter("redirect_uri", FAKE_REDIRECT_URL);
        builder.appendQueryParameter("scope", SCOPES);
        final Uri uri = builder.build();

        mWebView.loadUrl(uri.toString());
    }

    /**
     * The menu may not exist yet when the first progress callbacks arrive, hence the null check.
     */
    private void showMenuProgress() {
        if (mRefreshMenuItem != null) {
            if (!mRefreshMenuItem.isVisible()) {
                mRefreshMenuItem.setVisible(true);
            }
        }
    }

    private void hideMenuProgress() {
        if (mRefreshMenuItem != null) {
            if (mRefreshMenuItem.isVisible()) {
                mRefreshMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Hides the web view, the error panel and the menu spinner, so only the message shows.
     */
    private void showProgress(String message) {
        hideMenuProgress();
        mErrorContainer.setVisibility(View.GONE);
        mProgressView.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.GONE);

        mProgressTextView.setText(message);
    }

    /**
     * A non-null message hides the web view and progress panel; null hides the error panel and
     * shows the web view again.
     */
    public void setError(String errorMessage) {
        hideMenuProgress();

        mErrorMessage = errorMessage;
        if (mErrorMessage != null) {
            mWebView.setVisibility(View.GONE);
            mProgressView.setVisibility(View.GONE);
            mErrorContainer.setVisibility(View.VISIBLE);
        } else {
            mErrorContainer.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
        }

        // Set in both branches, so a null message also clears the old error text.
        mErrorTextView.setText(mErrorMessage);
    }
}
