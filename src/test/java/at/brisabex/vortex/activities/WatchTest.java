/*
 * Tests PlayerActivity: the stream lookup, the quality choice, playback errors with retry,
 * fullscreen, chat, the channel card and following. start turns a Stream into JSON in EXTRA_STREAM
 * and builds the activity with Robolectric, keeping the controller so close() can tear it down
 * after each test. The tests check the video view's URI through its shadow, the requests that api
 * records, the stored quality and the texts and visibility of views. The static block calls
 * StandIns.chat() once, when the class loads, before any test instance exists.
 */
package at.brisabex.vortex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import at.brisabex.vortex.R;
import at.brisabex.vortex.StandIns;
import at.brisabex.vortex.model.Stream;
import at.brisabex.vortex.utils.GsonUtils;
import at.brisabex.vortex.utils.PreferenceWrapper;
import at.brisabex.vortex.widgets.WorkaroundVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.TwitchApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {

    /**
     * Created for each test instance; the tests build expected URLs from its base URL and count
     * its recorded requests.
     */
    private final TwitchApiStandIn api = StandIns.api();
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;

    static {
        // Runs once, when the class loads, so it happens before the first instance and its field
        // initializers.
        StandIns.chat();
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void watchLooksUpTheStreamPicksMediumAndSwitchesQuality() {
        final Stream stream = StandIns.liveStream("bravefalcon");
        start(stream);
        // With no stored quality, the test expects Medium to be picked and then saved as the
        // preference.
        waitForLoading("Medium");
        assertEquals("Medium", PreferenceWrapper.getQuality(activity));
        WorkaroundVideoView first = video();
        // hls("bravefalcon", "medium") is the base URL followed by "/hls/bravefalcon/medium.m3u8".
        assertEquals(hls("bravefalcon", "medium"), shadowOf(first).getVideoURIString());

        activity.findViewById(R.id.change_quality_button).performClick();
        List<String> qualities = new ArrayList<String>();
        ListView menu = StandIns.popupMenu();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            qualities.add(menu.getAdapter().getItem(i).toString());
        }
        // The popup must list the qualities in the same order as TwitchApiStandIn.QUALITIES.
        assertEquals(Arrays.asList(TwitchApiStandIn.QUALITIES), qualities);

        StandIns.pick(activity.findViewById(R.id.change_quality_button), "Source");
        waitForLoading("Source");
        // A quality switch destroys the old video view and adds a new one, which is why the first
        // view is kept before the switch.
        assertTrue(first.isDestroyed());
        assertNotSame(first, video());
        assertEquals(hls("bravefalcon", "source"), shadowOf(video()).getVideoURIString());
        assertEquals("Source", PreferenceWrapper.getQuality(activity));
    }

    @Test
    public void theStoredQualityPlaysThePlayersAnswersShowAndRetryLoadsItAgain() throws Exception {
        // The quality is stored before start, so the activity reads it as it loads.
        PreferenceWrapper.setQuality(RuntimeEnvironment.getApplication(), "Low");
        start(StandIns.liveStream("braveowl"));
        waitForLoading("Low");
        assertEquals(hls("braveowl", "low"), shadowOf(video()).getVideoURIString());

        // the device's part: a player that has opened the stream
        String url = hls("braveowl", "low");
        // Registers a 60000 ms media entry for the URL so the shadow player can prepare it;
        // onPrepared is then fired by hand with that player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(url);
        player.prepare();
        shadowOf(video()).getOnPreparedListener().onPrepared(player);
        // Once prepared, the overlay is gone and no progress shows.
        assertEquals(View.GONE, activity.findViewById(R.id.overlay).getVisibility());
        assertFalse(activity.findViewById(R.id.progress_container).isShown());

        // An unknown player error must replace playback with the video-error text.
        shadowOf(video()).getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(activity.getString(R.string.error_message_video_error), text(R.id.error_text));

        WorkaroundVideoView failed = video();
        activity.findViewById(R.id.retry).performClick();
        waitForLoading("Low");
        // Retry discards the failed view and plays the same low-quality URL in a new one.
        assertTrue(failed.isDestroyed());
        assertEquals(url, shadowOf(video()).getVideoURIString());
        assertTrue(video().isShown());
    }

    @Test
    public void aPlaylistThatNamesNoQualityLoadsNothingWhateverQualityIsStored() {
        PreferenceWrapper.setQuality(RuntimeEnvironment.getApplication(), "High");
        start(StandIns.liveStream("noisyraven"));
        // Waits until the playlist request is made, then idles 500 ms; the progress must still
        // read the lookup text and the stored High quality must stay unchanged.
        StandIns.waitFor("the playlist", () -> api.getRequests().stream()
                .anyMatch(r -> r.startsWith("GET /api/channel/hls/noisyraven.m3u8?")));
        StandIns.idleFor(500);
        assertEquals(activity.getString(R.string.looking_up_streams), text(R.id.progress_text));
        assertEquals("High", PreferenceWrapper.getQuality(activity));
    }

    @Test
    public void aChannelThatIsNotLiveShowsTheProblemAndRetryLooksUpAgain() {
        // The JSON holds only a channel, so this Stream carries no stream data of its own.
        start(GsonUtils.getInstance().fromJson(
                "{\"channel\":{\"_id\":1066,\"name\":\"sunnyzebra\",\"display_name\":\"Sunnyzebra\"}}", Stream.class));
        StandIns.waitFor("the error", () -> activity.findViewById(R.id.error_text).isShown());
        assertEquals(activity.getString(R.string.error_message_connection_problem), text(R.id.error_text));
        // The token lookups are counted after the first error, so the retry must add exactly one.
        int lookups = tokenRequests("sunnyzebra");

        activity.findViewById(R.id.retry).performClick();
        StandIns.waitFor("the second lookup", () -> tokenRequests("sunnyzebra") == lookups + 1
                && activity.findViewById(R.id.error_text).isShown());
    }

    @Test
    public void fullscreenSwapsTheIconHidesTheSidesAndBackLeavesItBeforeFinishing() {
        start(StandIns.liveStream("braveraven"));
        ImageButton button = (ImageButton) activity.findViewById(R.id.fullscreen_button);
        assertEquals(R.drawable.ic_player_to_full_screen, shadowOf(button.getDrawable()).getCreatedFromResId());

        button.performClick();
        // Idling the main looper lets the posted fullscreen changes run before the icon and the
        // side containers are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_player_return_from_full_screen, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_container_side).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_container_bottom).getVisibility());

        // The first back only leaves fullscreen and restores the icon and the bottom card; only
        // the second back finishes the activity.
        activity.onBackPressed();
        assertEquals(R.drawable.ic_player_to_full_screen, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_container_bottom).getVisibility());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showChatPutsTheChatInTheCardsPlaceAndBackClosesIt() {
        start(StandIns.liveStream("braveshark"));
        activity.findViewById(R.id.show_chat_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The chat takes the side container while the bottom card is hidden, and back restores the
        // card without finishing.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_container_side).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_container_bottom).getVisibility());

        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.fragment_container_side).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragment_container_bottom).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theChannelCardShowsTheStreamAndItsHeaderCollapsesIt() {
        Stream stream = StandIns.liveStream("pixelpanda");
        start(stream);
        assertEquals(stream.getChannel().getStatus(), text(R.id.title));
        assertEquals("playing " + stream.getChannel().getGame(), text(R.id.game));
        // The viewer count is formatted with grouping, so 12345 viewers reads "12,345 viewers".
        assertEquals(String.format("%,d viewers", stream.getViewers()), text(R.id.viewers));
        assertEquals("Pixelpanda", text(R.id.channel_name));
        // The channel logo is fetched from the API object, so the test waits for that request.
        StandIns.waitFor("the logo", () -> api.getRequests().contains("GET /logos/pixelpanda.png"));

        View card = activity.findViewById(R.id.channel_card);
        // Each click on the header toggles the channel card, first hiding it and then showing it
        // again.
        activity.findViewById(R.id.title_card).performClick();
        assertEquals(View.GONE, card.getVisibility());
        activity.findViewById(R.id.title_card).performClick();
        assertEquals(View.VISIBLE, card.getVisibility());
    }

    @Test
    public void aStreamWithoutATitleShowsTheChannelsNameInTheHeaderThatCollapsesTheCard() {
        start(GsonUtils.getInstance().fromJson(
                "{\"channel\":{\"_id\":1066,\"name\":\"sunnyzebra\",\"display_name\":\"Sunnyzebra\"}}", Stream.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title_card).getVisibility());
        // With no status, the header shows the channel's display name and still collapses the
        // card.
        assertEquals("Sunnyzebra", text(R.id.title));

        activity.findViewById(R.id.title_card).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.channel_card).getVisibility());
    }

    @Test
    public void theChannelCardFollowsAndUnfollows() {
        StandIns.logIn("bob", api.getToken("bob"));
        start(StandIns.liveStream("quietwolf"));
        final View checkmark = activity.findViewById(R.id.checkmark);
        assertFalse(checkmark.isShown());
        assertEquals("Follow channel", text(R.id.follow));

        // The same container toggles: the first click follows, the second unfollows, each checked
        // at the service by channel name.
        activity.findViewById(R.id.follow_container).performClick();
        StandIns.waitFor("the follow", () -> checkmark.isShown());
        assertTrue(api.getFollows("bob").contains("quietwolf"));
        assertEquals("Stop following channel", text(R.id.unfollow));

        activity.findViewById(R.id.follow_container).performClick();
        StandIns.waitFor("the unfollow", () -> !checkmark.isShown());
        assertFalse(api.getFollows("bob").contains("quietwolf"));
    }

    @Test
    public void followingLoggedOutShowsTheBannerWhoseButtonOpensTheLogin() {
        start(StandIns.liveStream("quietwolf"));
        activity.findViewById(R.id.follow_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.login_banner).isShown());
        assertEquals(activity.getString(R.string.please_log_in_to_follow_channels), text(R.id.login_banner_text));

        // The banner's button must start LoginActivity and hide the banner.
        activity.findViewById(R.id.login_banner_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(activity.findViewById(R.id.login_banner).isShown());
    }

    private void start(Stream stream) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra(PlayerActivity.EXTRA_STREAM, GsonUtils.getInstance().toJson(stream));
        // setup runs create, start and resume, so the stream lookup begins before start returns.
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        activity = controller.get();
    }

    private void waitForLoading(final String quality) {
        // Polls for the exact progress text, for example "Loading stream Medium".
        StandIns.waitFor("loading " + quality, () -> ("Loading stream " + quality).equals(text(R.id.progress_text)));
    }

    private WorkaroundVideoView video() {
        // Searched for on each call, because a quality change or a retry replaces the video view.
        return StandIns.find(activity.findViewById(R.id.root_container), WorkaroundVideoView.class);
    }

    private String hls(String channel, String quality) {
        return api.getBaseUrl() + "/hls/" + channel + "/" + quality + ".m3u8";
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Counts only exact matches of the token request path, so another channel's lookups never add
     * to it.
     */
    private int tokenRequests(String channel) {
        int n = 0;
        for (String r : api.getRequests()) {
            n += r.equals("GET /api/channels/" + channel + "/access_token") ? 1 : 0;
        }
        return n;
    }
}
