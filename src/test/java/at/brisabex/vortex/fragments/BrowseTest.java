/*
 * Drives MainActivity under Robolectric through the home screen, the recommended-channels, games,
 * game-channels and search lists, and checks their rows against the data and request log of the
 * API server that StandIns.api() returns. Each test builds the activity, then waits through
 * StandIns helpers until the expected list fragment shows before reading rows. close() tears down
 * whatever controller is still set, so tests that end the activity through failAfterLeaving clear
 * the field first. The helpers read rows as MultiColumnListContent, where type 1 is a header and
 * type 4 is the last row while a further page is pending; pageToTheEnd binds that row until its
 * type changes.
 */
package at.brisabex.vortex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import at.brisabex.vortex.R;
import at.brisabex.vortex.StandIns;
import at.brisabex.vortex.activities.MainActivity;
import at.brisabex.vortex.activities.PlayerActivity;
import at.brisabex.vortex.model.GameSummary;
import at.brisabex.vortex.model.Stream;
import at.brisabex.vortex.ui.MultiColumnListContent;
import at.brisabex.vortex.utils.GsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.TwitchApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    // from stubs/servers/standin/twitch-data.json
    private static final int FEATURED_STREAMS = 31;
    private static final int GAMES_WITH_LIVE_STREAMS = 28;

    /**
     * Its request log is what count() and the paging assertion read; the error test stops it and
     * restarts it on the same port.
     */
    private final TwitchApiStandIn api = StandIns.api();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Returns only once the featured fragment's list is present, so callers can read
     * StandIns.list(activity) at once.
     */
    private void startHome() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        StandIns.waitForList(activity, FeaturedFragment.class);
    }

    /**
     * Skipped when a test set controller to null, so an activity already handed to
     * failAfterLeaving is not paused, stopped and destroyed a second time here.
     */
    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void homeScreenShowsRecommendedChannelsAndTopGames() {
        startHome();
        ListView list = StandIns.list(activity);

        assertEquals("Recommended channels", header(list, 0));
        List<Stream> streams = new ArrayList<Stream>();
        // Rows of type 2 right after the header are the stream card rows; the loop leaves row on
        // the first other row, which must be the Top games header with a type 3 row under it.
        int row = 1;
        for (; type(list.getAdapter(), row) == 2; row++) {
            streams.addAll(content(list.getAdapter(), row));
        }
        // Six recommended streams in all, however many cards each row holds, and their viewer
        // counts must never rise from one card to the next.
        assertEquals(6, streams.size());
        for (int i = 1; i < streams.size(); i++) {
            assertTrue(streams.get(i - 1).getViewers() >= streams.get(i).getViewers());
        }
        assertEquals("Top games", header(list, row));
        assertEquals(3, type(list.getAdapter(), row + 1));

        // Clicking the Top games header row opens the full games list.
        click(list, row);
        StandIns.waitForList(activity, GameListFragment.class);
        assertEquals("Games", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void featuredChannelsPageToTheEndWithoutRepeats() {
        startHome();
        // Clicking row 0, the Recommended channels header, opens the full featured list.
        click(StandIns.list(activity), 0);
        ListView list = StandIns.waitForList(activity, FeaturedChannelsFragment.class);
        assertEquals("Recommended channels", activity.getSupportActionBar().getTitle());

        List<Stream> streams = pageToTheEnd(list);
        assertEquals(FEATURED_STREAMS, streams.size());
        // A set of ids as large as the list shows that no stream appeared on two pages.
        HashSet<Long> ids = new HashSet<Long>();
        for (Stream s : streams) {
            ids.add(s.getId());
        }
        assertEquals(FEATURED_STREAMS, ids.size());
        // the home screen handed over its 20; the next page starts after them, and the short
        // page ends the paging
        assertTrue(api.getRequests().contains("GET /kraken/streams/featured?limit=25&offset=20"));
    }

    @Test
    public void gamesPageAndATappedGameListsItsChannels() {
        startHome();
        // Drawer row 3 opens the games list; the other tests use row 4 for search and row 0 for
        // home.
        StandIns.openDrawerRow(activity, 3);
        ListView list = StandIns.waitForList(activity, GameListFragment.class);
        List<GameSummary> games = pageToTheEnd(list);
        assertEquals(GAMES_WITH_LIVE_STREAMS, games.size());
        View firstRow = list.getAdapter().getView(0, null, list);
        // The %,d format groups digits for the default locale, so 12345 viewers shows as 12,345
        // viewers.
        assertEquals(String.format("%,d viewers", games.get(0).getViewers()),
                ((TextView) firstRow.findViewById(R.id.sub_text)).getText().toString());

        firstRow.findViewById(R.id.card_container).performClick();
        ListView channels = StandIns.waitForList(activity, GameChannelsFragment.class);
        String game = games.get(0).getGame().getName();
        assertEquals(game, activity.getSupportActionBar().getTitle());
        List<Stream> streams = pageToTheEnd(channels);
        assertTrue(streams.size() > 25);
        // Every card on every page must belong to the tapped game, the first one in the games
        // list.
        for (Stream s : streams) {
            assertEquals(game, s.getChannel().getGame());
        }
    }

    @Test
    public void aRecreatedListKeepsItsRefreshTime() {
        startHome();
        StandIns.openDrawerRow(activity, 3);
        StandIns.waitForList(activity, GameListFragment.class);
        long refreshed = ((GameListFragment) StandIns.current(activity)).getRefreshTime();
        assertTrue(refreshed > 0);

        // recreate destroys and rebuilds the activity; an equal refresh time afterwards shows the
        // rebuilt fragment did not take a fresh one.
        controller.recreate();
        activity = controller.get();
        ListView list = StandIns.waitForList(activity, GameListFragment.class);
        assertEquals(refreshed, ((GameListFragment) StandIns.current(activity)).getRefreshTime());
        assertTrue(list.getAdapter().getCount() > 0);
    }

    @Test
    public void searchFromTheDrawerStartsFromHomeAndListsTheMatchingStreamsAndAnEmptyQueryNone() {
        startHome();
        StandIns.openDrawerRow(activity, 3);
        StandIns.waitForList(activity, GameListFragment.class);
        StandIns.openDrawerRow(activity, 4);
        StandIns.waitFor("the search", () -> StandIns.current(activity) instanceof SearchFragment
                && StandIns.current(activity).getView() != null);
        final ListView list = StandIns.list(activity);
        // One back stack entry means search sits on top of home, not on top of the games list that
        // was open.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        SearchView search = StandIns.find(activity.getWindow().getDecorView(), SearchView.class);
        assertNotNull(search);

        search.setQuery("KNIGHT", true);
        StandIns.waitFor("the search results", () -> list.getAdapter().getCount() > 0);
        List<Stream> streams = cards(list);
        assertFalse(streams.isEmpty());
        for (Stream s : streams) {
            // Matching ignores case across name, display name, status and game: the query KNIGHT
            // is checked against the lowercased joined fields.
            String all = (s.getChannel().getName() + s.getChannel().getDisplayName()
                    + s.getChannel().getStatus() + s.getChannel().getGame()).toLowerCase(Locale.ROOT);
            assertTrue(all, all.contains("knight"));
        }

        SearchFragment fragment = (SearchFragment) StandIns.current(activity);
        // Submitting an empty query straight to the fragment must clear the list without showing
        // an error.
        fragment.onQueryTextSubmit("");
        StandIns.waitFor("an empty list", () -> list.getAdapter().getCount() == 0);
        assertFalse(fragment.isErrorMessageShown());
    }

    @Test
    public void aSearchLeftAndReturnedToRefreshesItsQuery() {
        startHome();
        StandIns.openDrawerRow(activity, 4);
        StandIns.waitFor("the search", () -> StandIns.current(activity) instanceof SearchFragment
                && StandIns.current(activity).getView() != null);
        final ListView list = StandIns.list(activity);
        StandIns.find(activity.getWindow().getDecorView(), SearchView.class).setQuery("KNIGHT", true);
        StandIns.waitFor("the search results", () -> list.getAdapter().getCount() > 0);

        controller.pause().stop().restart().resume();
        // Counted after resume, so a load the return itself starts is not mistaken for the
        // refresh; the wait then expects exactly one more search request.
        final int before = count("GET /kraken/search/streams");
        StandIns.pullToRefresh(activity);
        // Waiting for isRefreshAllowed as well keeps the card checks from running before the
        // refreshed results are in.
        StandIns.waitFor("the refresh", () -> count("GET /kraken/search/streams") == before + 1
                && ((SearchFragment) StandIns.current(activity)).isRefreshAllowed());
        for (Stream s : BrowseTest.<Stream>cards(list)) {
            assertTrue(s.getChannel().getName(), s.getChannel().getName().contains("knight"));
        }
    }

    @Test
    public void recommendationsReturnsHomeAndPullToRefreshReloads() {
        startHome();
        StandIns.openDrawerRow(activity, 3);
        StandIns.waitForList(activity, GameListFragment.class);
        StandIns.openDrawerRow(activity, 0);
        StandIns.waitForList(activity, FeaturedFragment.class);
        // Choosing recommendations from the drawer must clear the back stack rather than push home
        // on top of the games list.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        final int before = count("GET /kraken/streams/featured");
        StandIns.pullToRefresh(activity);
        StandIns.waitFor("the reload", () -> count("GET /kraken/streams/featured") == before + 1
                && ((FeaturedFragment) StandIns.current(activity)).isRefreshAllowed());
        assertTrue(StandIns.list(activity).getAdapter().getCount() > 0);
    }

    @Test
    public void tappingAStreamCardStartsThePlayerWithTheStream() {
        startHome();
        ListView list = StandIns.list(activity);
        // Row 1 is the first card row under the header; its first card is the stream the started
        // intent must carry.
        Stream first = (Stream) content(list.getAdapter(), 1).get(0);
        list.getAdapter().getView(1, null, list).findViewById(R.id.card_container).performClick();
        // Idling the main looper runs the click's posted work before the started intent is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The stream travels as JSON in the stream extra and is compared by id and channel name.
        Stream sent = GsonUtils.getInstance().fromJson(intent.getStringExtra("stream"), Stream.class);
        assertEquals(first.getId(), sent.getId());
        assertEquals(first.getChannel().getName(), sent.getChannel().getName());
    }

    @Test
    public void withoutTheServiceAListShowsTheProblemAndRetryLoadsIt() throws Exception {
        // With the API stopped before setup the first load fails; the finally restarts it on the
        // same port even when an assertion fails, so the retry and later tests can reach it.
        api.stop();
        try {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            final TextView error = (TextView) activity.findViewById(R.id.error_text);
            StandIns.waitFor("the error", () -> error.isShown());
            assertEquals(activity.getString(R.string.error_message_connection_problem), error.getText().toString());
        } finally {
            api.start(api.getPort());
        }
        TextView retry = (TextView) activity.findViewById(R.id.retry);
        assertEquals("Retry", retry.getText().toString());
        retry.performClick();
        StandIns.waitForList(activity, FeaturedFragment.class);
        assertFalse(activity.findViewById(R.id.error_text).isShown());
    }

    @Test
    public void theHomeScreenLeftWhileItLoadsTakesTheFailureWithoutItsActivity() throws IOException {
        controller = Robolectric.buildActivity(MainActivity.class);
        StandIns.failAfterLeaving(controller, controller::setup);
        // Cleared so that close() leaves this activity alone.
        controller = null;
    }

    @Test
    public void listsLeftWhileTheyRefreshTakeTheFailureWithoutTheirActivity() throws IOException {
        // Three lists are each left while a pull-to-refresh runs; every startHome builds a fresh
        // controller, and waitForIdleList runs before each pull.
        startHome();
        click(StandIns.list(activity), 0);
        StandIns.waitForList(activity, FeaturedChannelsFragment.class);
        StandIns.waitForIdleList(activity);
        StandIns.failAfterLeaving(controller, () -> StandIns.pullToRefresh(activity));

        startHome();
        StandIns.openDrawerRow(activity, 3);
        StandIns.waitForList(activity, GameListFragment.class);
        StandIns.waitForIdleList(activity);
        StandIns.failAfterLeaving(controller, () -> StandIns.pullToRefresh(activity));

        startHome();
        StandIns.openDrawerRow(activity, 3);
        ListView games = StandIns.waitForList(activity, GameListFragment.class);
        games.getAdapter().getView(0, null, games).findViewById(R.id.card_container).performClick();
        StandIns.waitForList(activity, GameChannelsFragment.class);
        StandIns.waitForIdleList(activity);
        StandIns.failAfterLeaving(controller, () -> StandIns.pullToRefresh(activity));
        // Cleared so close() does not act on the last controller passed to failAfterLeaving.
        controller = null;
    }

    @Test
    public void aSearchLeftWhileItRunsTakesTheFailureWithoutItsActivity() throws IOException {
        startHome();
        StandIns.openDrawerRow(activity, 4);
        StandIns.waitFor("the search", () -> StandIns.current(activity) instanceof SearchFragment
                && StandIns.current(activity).getView() != null);
        final SearchView search = StandIns.find(activity.getWindow().getDecorView(), SearchView.class);
        StandIns.failAfterLeaving(controller, () -> search.setQuery("KNIGHT", true));
        controller = null;
    }

    /**
     * Counts logged requests whose text is the given prefix followed by a query, so 'GET
     * /kraken/streams/featured?limit=25&offset=20' counts for 'GET /kraken/streams/featured' while
     * a longer path does not.
     */
    private int count(String request) {
        int n = 0;
        for (String r : api.getRequests()) {
            n += r.startsWith(request + "?") ? 1 : 0;
        }
        return n;
    }

    private static void click(ListView list, int row) {
        // Passes the row as both position and id, then idles the main looper so work the click
        // posts has run before the caller checks.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String header(ListView list, int row) {
        MultiColumnListContent lc = (MultiColumnListContent) list.getAdapter().getItem(row);
        // Asserting type 1 makes a misplaced row fail here with its type instead of returning a
        // wrong name.
        assertEquals(1, lc.getType());
        return lc.getName();
    }

    private static int type(ListAdapter adapter, int row) {
        return ((MultiColumnListContent) adapter.getItem(row)).getType();
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> content(ListAdapter adapter, int row) {
        return (List<T>) ((MultiColumnListContent) adapter.getItem(row)).getContent();
    }

    /** The cards of the list's card rows. */
    private static <T> List<T> cards(ListView list) {
        List<T> cards = new ArrayList<T>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Skips headers (type 1) and the paging row (type 4); every other row is read as a
            // list of cards.
            if (type(list.getAdapter(), i) != 1 && type(list.getAdapter(), i) != 4) {
                cards.addAll(BrowseTest.<T>content(list.getAdapter(), i));
            }
        }
        return cards;
    }

    /** Binds the last row, as scrolling to the end does, until no further page is asked for. */
    private static <T> List<T> pageToTheEnd(ListView list) {
        // The list must hold at least one row, since the last index is getCount() - 1.
        final ListAdapter adapter = list.getAdapter();
        // Binding the last row is what asks for the next page; each loop round waits until the
        // paging row is replaced, then binds the new last row, and ends once the last row is no
        // longer type 4.
        adapter.getView(adapter.getCount() - 1, null, list);
        while (type(adapter, adapter.getCount() - 1) == 4) {
            StandIns.waitFor("the next page", () -> type(adapter, adapter.getCount() - 1) != 4);
            adapter.getView(adapter.getCount() - 1, null, list);
        }
        return cards(list);
    }
}
