/*
 * Tests sign-in, sign-out, expired logins and following by driving MainActivity or LoginActivity
 * through Robolectric against the API object that StandIns.api() returns. Most tests call
 * startHome, which keeps the ActivityController so close() can pause, stop and destroy it after
 * the test. A login is either preset with StandIns.logIn or made by handing the login screen a
 * redirect URL that carries a token from api.getToken. The tests then read the outcome from
 * PreferenceWrapper, the menu fields, the visible views and api.getFollows. Some tests destroy an
 * activity first and only then let a pending page, lookup or refresh end, to check how that late
 * result is handled.
 */
package at.brisabex.vortex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import at.brisabex.vortex.R;
import at.brisabex.vortex.StandIns;
import at.brisabex.vortex.fragments.FeaturedFragment;
import at.brisabex.vortex.fragments.FollowedChannelsFragment;
import at.brisabex.vortex.fragments.LoginFragment;
import at.brisabex.vortex.model.Channel;
import at.brisabex.vortex.model.Stream;
import at.brisabex.vortex.ui.MultiColumnListContent;
import at.brisabex.vortex.utils.GsonUtils;
import at.brisabex.vortex.utils.PreferenceWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.TwitchApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private static final String REDIRECT = "http://localhost:54321#access_token=%s&scope=user_read";

    /**
     * A field initializer, so each test gets the API object before it starts any activity;
     * getToken gives a user's token and getFollows gives that user's followed channel names.
     */
    private final TwitchApiStandIn api = StandIns.api();
    /**
     * Set by startHome; left null when a test never starts the home screen or tears its activity
     * down itself.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void close() {
        // The null check covers tests that only use LoginActivity, and tests that have already
        // torn down their activity and cleared the field.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void loginFromTheMenuStoresTheUserAndShowsLogout() {
        startHome();
        assertTrue(menu("mLoginMenu").isVisible());
        shadowOf(activity).clickMenuItem(R.id.menu_login);
        // redirect first waits for the LoginFragment that the menu click opened, then delivers
        // alice's token URL to it.
        redirect(String.format(REDIRECT, api.getToken("alice")));

        // Both conditions are needed: the app returns to FeaturedFragment and also swaps the menu
        // to logout, and these may not happen in the same pass.
        StandIns.waitFor("the login", () -> StandIns.current(activity) instanceof FeaturedFragment
                && menu("mLogoutMenu").isVisible());
        assertFalse(menu("mLoginMenu").isVisible());
        assertEquals("alice", PreferenceWrapper.getUserName(activity));
        // The stored authorization is the token with an "OAuth " prefix, while the user name is
        // stored on its own.
        assertEquals("OAuth " + api.getToken("alice"), PreferenceWrapper.getAuthorization(activity));
    }

    @Test
    public void anUnknownTokenShowsTheAuthorizationProblemRetryShowsThePageAndACancelPopsTheLogin() {
        startHome();
        shadowOf(activity).clickMenuItem(R.id.menu_login);
        // "nosuchtoken" is not one that api.getToken hands out, and the test expects the
        // authorization-problem message with no user stored.
        redirect(String.format(REDIRECT, "nosuchtoken"));
        final TextView error = (TextView) activity.findViewById(R.id.error_text);
        StandIns.waitFor("the error", () -> error.isShown());
        assertEquals(activity.getString(R.string.error_message_authorization_problem), error.getText().toString());
        assertNull(PreferenceWrapper.getUserName(activity));

        // a second try that shows the sign-in page once it loads, where the user cancels
        activity.findViewById(R.id.retry).performClick();
        WebView web = (WebView) activity.findViewById(R.id.web_view);
        // The test reports page progress of 50 through the captured WebChromeClient and then
        // expects the web view to be shown.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 50);
        assertTrue(web.isShown());
        // An access_denied redirect is the cancel path: the test expects a return to
        // FeaturedFragment with no authorization stored.
        redirect("http://localhost:54321#error=access_denied&error_description=The+user+denied+you+access");
        StandIns.waitFor("the home screen", () -> StandIns.current(activity) instanceof FeaturedFragment);
        assertNull(PreferenceWrapper.getAuthorization(activity));
    }

    @Test
    public void logoutClearsTheUserAndTheOpenListAsksForALogin() {
        StandIns.logIn("alice", api.getToken("alice"));
        startHome();
        // Drawer row 1 is "Followed channels", the order that MainActivityDrawerTest checks.
        StandIns.openDrawerRow(activity, 1);
        StandIns.waitForList(activity, FollowedChannelsFragment.class);

        shadowOf(activity).clickMenuItem(R.id.menu_logout);
        // Idling the main looper runs the work the logout posted, so the assertions below see its
        // results.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(PreferenceWrapper.getAuthorization(activity));
        // Logout must also empty the stored followed channels, and the open followed list must
        // switch to the please-log-in message.
        assertTrue(PreferenceWrapper.getFollowedChannels(activity).isEmpty());
        assertTrue(menu("mLoginMenu").isVisible());
        assertFalse(menu("mLogoutMenu").isVisible());
        TextView error = (TextView) activity.findViewById(R.id.error_text);
        assertTrue(error.isShown());
        assertEquals(activity.getString(R.string.please_log_in_to_follow_channels), error.getText().toString());
    }

    @Test
    public void followedChannelsListLiveThenOfflineChannels() {
        StandIns.logIn("alice", api.getToken("alice"));
        startHome();
        StandIns.openDrawerRow(activity, 1);
        ListView list = StandIns.waitForList(activity, FollowedChannelsFragment.class);
        assertEquals("Followed channels", activity.getSupportActionBar().getTitle());

        List<String> live = new ArrayList<String>();
        List<String> offline = new ArrayList<String>();
        List<String> section = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MultiColumnListContent row = (MultiColumnListContent) list.getAdapter().getItem(i);
            // A row of type 1 is a section header; its name decides whether the card rows after it
            // go to the live or the offline list.
            if (row.getType() == 1) {
                section = "Live channels".equals(row.getName()) ? live
                        : "Offline channels".equals(row.getName()) ? offline : null;
            } else {
                // A card row holds a list of cards: Stream objects for live channels and Channel
                // objects for offline ones, so the name is read differently for each.
                for (Object card : (List<?>) row.getContent()) {
                    section.add(card instanceof Stream ? ((Stream) card).getChannel().getName()
                            : ((Channel) card).getName());
                }
            }
        }
        assertFalse(live.isEmpty());
        assertFalse(offline.isEmpty());
        List<String> all = new ArrayList<String>(live);
        all.addAll(offline);
        // Comparing as sets ignores order; the size check on the next line then catches a name
        // shown twice, since the list would be longer than the stored set.
        assertEquals(api.getFollows("alice"), new HashSet<String>(all));
        assertEquals(all.size(), PreferenceWrapper.getFollowedChannels(activity).size());
    }

    @Test
    public void tappingAnOfflineChannelsCardStartsThePlayerWithTheChannel() {
        StandIns.logIn("alice", api.getToken("alice"));
        startHome();
        StandIns.openDrawerRow(activity, 1);
        ListView list = StandIns.waitForList(activity, FollowedChannelsFragment.class);
        int row = 0;
        // Scans forward to the first row of type 5, the row that holds offline Channel cards.
        while (((MultiColumnListContent) list.getAdapter().getItem(row)).getType() != 5) {
            row++;
        }
        Channel channel = (Channel) ((List<?>) ((MultiColumnListContent) list.getAdapter().getItem(row)).getContent()).get(0);
        // getView with a null convertView builds a fresh row view, and the click goes to its card
        // container.
        list.getAdapter().getView(row, null, list).findViewById(R.id.card_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The player receives the stream as JSON in EXTRA_STREAM; an offline channel is sent
        // wrapped in a Stream whose channel name must match the tapped card.
        Stream sent = GsonUtils.getInstance().fromJson(intent.getStringExtra(PlayerActivity.EXTRA_STREAM), Stream.class);
        assertEquals(channel.getName(), sent.getChannel().getName());
    }

    @Test
    public void followedChannelsLoggedOutOffersALoginThatOpensTheLoginScreen() {
        startHome();
        StandIns.openDrawerRow(activity, 1);
        // The error view may not exist until the fragment's view is built, hence the null check
        // before isShown.
        StandIns.waitFor("the followed channels", () -> StandIns.current(activity) instanceof FollowedChannelsFragment
                && activity.findViewById(R.id.error_text) != null && activity.findViewById(R.id.error_text).isShown());
        TextView error = (TextView) activity.findViewById(R.id.error_text);
        assertEquals(activity.getString(R.string.please_log_in_to_follow_channels), error.getText().toString());
        TextView login = (TextView) activity.findViewById(R.id.retry);
        assertEquals("Login", login.getText().toString());

        login.performClick();
        StandIns.waitFor("the login screen", () -> StandIns.current(activity) instanceof LoginFragment);
    }

    @Test
    public void anExpiredLoginIsClearedAndTheBannerShown() {
        // "revoked0token" is never issued by getToken, so the service refuses it; the test expects
        // the expired banner and both the authorization and the user name cleared.
        StandIns.logIn("alice", "revoked0token");
        startHome();
        StandIns.openDrawerRow(activity, 1);
        final View banner = activity.findViewById(R.id.login_banner);
        StandIns.waitFor("the banner", () -> banner.isShown());
        assertEquals(activity.getString(R.string.error_message_your_authentication_expired),
                ((TextView) activity.findViewById(R.id.login_banner_text)).getText().toString());
        assertNull(PreferenceWrapper.getAuthorization(activity));
        assertNull(PreferenceWrapper.getUserName(activity));
    }

    @Test
    public void homeScreenWithALoginShowsFollowedChannelsAboveTheRecommendedOnes() {
        StandIns.logIn("alice", api.getToken("alice"));
        startHome();
        ListView list = StandIns.list(activity);
        MultiColumnListContent header = (MultiColumnListContent) list.getAdapter().getItem(0);
        // With a login, row 0 is the followed-channels header, and the stream rows of type 2 that
        // follow it hold followed streams only.
        assertTrue(header.getName().startsWith("Followed channels"));

        List<Long> followed = new ArrayList<Long>();
        int row = 1;
        // The loop stops at the first row that is not a stream row, which the test expects to be
        // the "Recommended channels" header.
        for (; ((MultiColumnListContent) list.getAdapter().getItem(row)).getType() == 2; row++) {
            for (Object s : (List<?>) ((MultiColumnListContent) list.getAdapter().getItem(row)).getContent()) {
                assertTrue(api.getFollows("alice").contains(((Stream) s).getChannel().getName()));
                followed.add(((Stream) s).getId());
            }
        }
        // The test requires an even number of followed streams, for example 4 and not 3.
        assertEquals(0, followed.size() % 2);
        assertFalse(followed.isEmpty());
        assertEquals("Recommended channels", ((MultiColumnListContent) list.getAdapter().getItem(row)).getName());
        // The recommended section must not repeat a stream id that already appeared under followed
        // channels.
        for (row++; ((MultiColumnListContent) list.getAdapter().getItem(row)).getType() == 2; row++) {
            for (Object s : (List<?>) ((MultiColumnListContent) list.getAdapter().getItem(row)).getContent()) {
                assertFalse(followed.contains(((Stream) s).getId()));
            }
        }
    }

    @Test
    public void followAndUnfollowFromAStreamCardsMenu() {
        StandIns.logIn("bob", api.getToken("bob"));
        startHome();
        ListView list = StandIns.list(activity);
        // Item 1 is the first stream row, the same row that checkmark and pickFromOverflow use,
        // and the test takes its first card.
        Stream stream = (Stream) ((List<?>) ((MultiColumnListContent) list.getAdapter().getItem(1)).getContent()).get(0);
        String channel = stream.getChannel().getName();
        assertFalse(api.getFollows("bob").contains(channel));
        assertFalse(checkmark(list).isShown());

        pickFromOverflow(list, "Follow channel");
        // The condition looks the list up again on every poll, because each checkmark call builds
        // a new row view from the adapter's current data.
        StandIns.waitFor("the follow", () -> checkmark(StandIns.list(activity)).getVisibility() == View.VISIBLE);
        assertTrue(api.getFollows("bob").contains(channel));
        // The service keeps follows by channel name, while the app stores followed channels by
        // channel id.
        assertTrue(PreferenceWrapper.getFollowedChannels(activity).contains(stream.getChannel().getId()));

        pickFromOverflow(list, "Stop following channel");
        StandIns.waitFor("the unfollow", () -> checkmark(StandIns.list(activity)).getVisibility() == View.GONE);
        assertFalse(api.getFollows("bob").contains(channel));
        assertFalse(PreferenceWrapper.getFollowedChannels(activity).contains(stream.getChannel().getId()));
    }

    @Test
    public void aFollowRefusedForTheLoginClearsItAndShowsTheExpiredBanner() {
        // a token that the service no longer takes for this user
        StandIns.logIn("bob", api.getToken("alice"));
        startHome();
        // The follow count is taken before the refused unfollow, to prove afterwards that the
        // request changed nothing at the service.
        int follows = api.getFollows("alice").size();
        // the first card is one of the token's own follows
        pickFromOverflow(StandIns.list(activity), "Stop following channel");
        final View banner = activity.findViewById(R.id.login_banner);
        StandIns.waitFor("the banner", () -> banner.isShown());
        assertEquals(activity.getString(R.string.error_message_your_authentication_expired),
                ((TextView) activity.findViewById(R.id.login_banner_text)).getText().toString());
        assertNull(PreferenceWrapper.getAuthorization(activity));
        // Besides the authorization, the stored followed channels are expected to be emptied once
        // the login is cleared.
        assertTrue(PreferenceWrapper.getFollowedChannels(activity).isEmpty());
        assertEquals(follows, api.getFollows("alice").size());
    }

    @Test
    public void followingLoggedOutShowsTheLoginBanner() {
        startHome();
        pickFromOverflow(StandIns.list(activity), "Follow channel");
        // No request is needed while logged out, so idling the main looper is enough for the
        // banner to show.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.login_banner).isShown());
        assertEquals(activity.getString(R.string.please_log_in_to_follow_channels),
                ((TextView) activity.findViewById(R.id.login_banner_text)).getText().toString());
    }

    @Test
    public void followedChannelsLeftWhileTheyRefreshTakeTheFailureWithoutTheirActivity() throws IOException {
        StandIns.logIn("alice", api.getToken("alice"));
        startHome();
        StandIns.openDrawerRow(activity, 1);
        StandIns.waitForList(activity, FollowedChannelsFragment.class);
        // Waiting for an idle list first means the refresh below starts a new request rather than
        // joining one still running.
        StandIns.waitForIdleList(activity);
        // failAfterLeaving is given the controller and a pull-to-refresh; the request is meant to
        // fail only after the activity is gone.
        StandIns.failAfterLeaving(controller, () -> StandIns.pullToRefresh(activity));
        // The controller has been torn down here, so it is cleared to keep close() from destroying
        // it a second time.
        controller = null;
    }

    @Test
    public void aLoginLeftWhileItLooksUpTheUserTakesAFailureAndKeepsASuccess() throws IOException {
        // The first round ends the held lookup with a failure, so no user name may be stored.
        leaveTheLoginWhileItLooksUpTheUser(StandIns.HeldApi::fail);
        assertNull(PreferenceWrapper.getUserName(RuntimeEnvironment.getApplication()));

        // The second round answers the lookup after the activity is destroyed, and the user name
        // must still be stored, which may happen later, hence the wait.
        leaveTheLoginWhileItLooksUpTheUser(StandIns.HeldApi::answer);
        StandIns.waitFor("the login", () -> "alice".equals(PreferenceWrapper.getUserName(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void aLoginLeftWhileItsPageLoadsTakesThePagesFailureOrRedirectWithoutItsActivity() {
        // LoginActivity is used on its own here, and its WebView is kept so the page's callbacks
        // can be called after the activity is destroyed.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        WebView web = (WebView) login.get().findViewById(R.id.web_view);
        login.pause().stop().destroy();
        // A host-lookup failure arrives first, then a token redirect through the web view's root
        // view; neither may store an authorization.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP,
                "net::ERR_NAME_NOT_RESOLVED", "https://api.twitch.tv/kraken/oauth2/authorize");
        StandIns.redirect(web.getRootView(), String.format(REDIRECT, api.getToken("alice")));
        assertNull(PreferenceWrapper.getAuthorization(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void loginActivityFinishesAfterALoginOrACancel() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        StandIns.redirect(login.get().findViewById(R.id.fragment_container),
                String.format(REDIRECT, api.getToken("alice")));
        // After a token redirect the activity must finish by itself, and alice must be stored as
        // the user name.
        StandIns.waitFor("the login", () -> login.get().isFinishing());
        assertEquals("alice", PreferenceWrapper.getUserName(login.get()));
        // Each LoginActivity is destroyed before the next is built, so the cancel case starts
        // fresh.
        login.pause().stop().destroy();

        ActivityController<LoginActivity> cancelled = Robolectric.buildActivity(LoginActivity.class).setup();
        StandIns.redirect(cancelled.get().findViewById(R.id.fragment_container),
                "http://localhost:54321#error=access_denied");
        StandIns.waitFor("the cancel", () -> cancelled.get().isFinishing());
        cancelled.pause().stop().destroy();
    }

    /** Signs in alice in LoginActivity, leaves it while the user is looked up, then ends the lookup. */
    private void leaveTheLoginWhileItLooksUpTheUser(HeldApiAction end) throws IOException {
        // The HeldApi is created after setup, before the redirect, so the user lookup that the
        // redirect starts is held.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        StandIns.HeldApi held = new StandIns.HeldApi();
        try {
            StandIns.redirect(login.get().findViewById(R.id.fragment_container),
                    String.format(REDIRECT, api.getToken("alice")));
            // At least one held call means the lookup is in flight; only then is the activity
            // destroyed.
            StandIns.waitFor("the lookup", () -> held.count() > 0);
            login.pause().stop().destroy();
            // The end action runs after destroy, so its result reaches a login whose activity is
            // gone.
            end.run(held);
            // Gives the late result half a second to be processed before the caller checks the
            // stored user.
            StandIns.idleFor(500);
        } finally {
            // restore runs in finally, so the held API is undone even when a wait or an action
            // throws.
            held.restore();
        }
    }

    /**
     * A separate interface because the end actions can throw IOException, which a standard
     * functional interface could not declare.
     */
    private interface HeldApiAction {
        void run(StandIns.HeldApi held) throws IOException;
    }

    private void startHome() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Waiting for the FeaturedFragment list means every caller starts with the home list
        // already loaded.
        StandIns.waitForList(activity, FeaturedFragment.class);
    }

    private MenuItem menu(String field) {
        // Reads a private MainActivity field by name through reflection, so "mLoginMenu" and
        // "mLogoutMenu" must match that class's field names.
        return ReflectionHelpers.getField(activity, field);
    }

    private void redirect(String url) {
        // The view check matters because the redirect is delivered inside the fragment container,
        // which needs the login fragment's view to exist.
        StandIns.waitFor("the login screen", () -> StandIns.current(activity) instanceof LoginFragment
                && StandIns.current(activity).getView() != null);
        StandIns.redirect(activity.findViewById(R.id.fragment_container), url);
    }

    /** The checkmark of the first card of the list's first stream row. */
    private static View checkmark(ListView list) {
        // Position 1 is the first stream row, since position 0 is a section header; a null
        // convertView builds a new view from the adapter's current data on every call.
        return list.getAdapter().getView(1, null, list).findViewById(R.id.checkmark);
    }

    /** Picks an item from the overflow menu of the first card of the first stream row. */
    private static void pickFromOverflow(ListView list, String item) {
        // Uses the same position 1 as checkmark, so a follow picked here shows on the card that
        // checkmark reads.
        StandIns.pick(list.getAdapter().getView(1, null, list).findViewById(R.id.more_overflow), item);
    }
}
