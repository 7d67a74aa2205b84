package at.brisabex.vortex.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import at.brisabex.vortex.R;
import at.brisabex.vortex.StandIns;
import at.brisabex.vortex.activities.LoginActivity;
import at.brisabex.vortex.activities.PlayerActivity;
import at.brisabex.vortex.fragments.ChatFragment;
import at.brisabex.vortex.fragments.LoginFragment;
import at.brisabex.vortex.utils.GsonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.ChatStandIn;
import standin.TwitchApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private final TwitchApiStandIn api = StandIns.api();
    private final ChatStandIn chat = StandIns.chat();
    private ActivityController<PlayerActivity> controller;
    private PlayerActivity activity;
    private Peer peer;

    @After
    public void close() throws IOException {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (peer != null) {
            peer.socket.close();
        }
    }

    @Test
    public void anonymousChatShowsAnotherClientsMessageWithNickStylesAndEmoticons() throws IOException {
        start("luckycomet");
        waitForLine("Connected to the chat");
        assertEquals(View.GONE, chatView(R.id.message).getVisibility());
        assertEquals(View.VISIBLE, chatView(R.id.login).getVisibility());

        peer = new Peer("bob", "#luckycomet");
        peer.send("PRIVMSG #luckycomet :hi Kappa :)");
        Spanned line = waitForLine("bob: hi Kappa :)");

        StyleSpan bold = line.getSpans(0, line.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals(0, line.getSpanStart(bold));
        assertEquals(3, line.getSpanEnd(bold));
        ForegroundColorSpan colour = line.getSpans(0, 3, ForegroundColorSpan.class)[0];
        assertEquals(3, line.getSpanEnd(colour));
        ImageSpan[] emoticons = line.getSpans(0, line.length(), ImageSpan.class);
        assertEquals(2, emoticons.length);
        assertEquals("Kappa", line.subSequence(line.getSpanStart(emoticons[0]), line.getSpanEnd(emoticons[0])).toString());
        assertEquals(":)", line.subSequence(line.getSpanStart(emoticons[1]), line.getSpanEnd(emoticons[1])).toString());
    }

    @Test
    public void anotherClientsActionShowsAsNickActionWithTheNickStyled() throws IOException {
        start("luckycomet");
        waitForLine("Connected to the chat");
        peer = new Peer("bob", "#luckycomet");
        peer.send("PRIVMSG #luckycomet :\u0001ACTION waves\u0001");
        Spanned line = waitForLine("bob waves");

        StyleSpan bold = line.getSpans(0, 3, StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals(3, line.getSpanEnd(bold));
        ForegroundColorSpan colour = line.getSpans(0, 3, ForegroundColorSpan.class)[0];
        assertEquals(0, line.getSpanStart(colour));
        assertEquals(3, line.getSpanEnd(colour));
    }

    @Test
    public void loggedInAMessageSentWithTheKeyboardShowsAndReachesTheOthers() throws IOException {
        StandIns.logIn("alice", api.getToken("alice"));
        start("rapidmoose");
        waitForLine("Connected to the chat");
        peer = new Peer("bob", "#rapidmoose");
        EditText message = (EditText) chatView(R.id.message);
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(View.GONE, chatView(R.id.login).getVisibility());

        message.setText("hello bob");
        message.onEditorAction(EditorInfo.IME_ACTION_SEND);
        waitForLine("alice: hello bob");
        assertEquals("", message.getText().toString());
        peer.await(":alice!alice@alice.tmi.twitch.tv PRIVMSG #rapidmoose :hello bob");
    }

    @Test
    public void aMessageSentJustBeforeTheChatStopsStillReachesTheOthers() throws IOException {
        StandIns.logIn("alice", api.getToken("alice"));
        start("goldenbadger");
        waitForLine("Connected to the chat");
        peer = new Peer("bob", "#goldenbadger");
        List<Runnable> tasks = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        EditText message = (EditText) chatView(R.id.message);
        message.setText("bye bob");
        message.onEditorAction(EditorInfo.IME_ACTION_SEND);
        controller.pause().stop().destroy();
        controller = null;

        run(tasks);
        peer.await(":alice!alice@alice.tmi.twitch.tv PRIVMSG #goldenbadger :bye bob");
    }

    @Test
    public void aChatStoppedBeforeItConnectedNeverJoins() {
        List<Runnable> tasks = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        start("hiddenotter");
        controller.pause().stop().destroy();
        run(tasks);

        ShadowPausedAsyncTask.overrideExecutor(null);
        StandIns.logIn("alice", api.getToken("alice"));
        start("hiddenotter");
        StandIns.waitFor("alice in the chat", () -> chat.getMembers("#hiddenotter").contains("alice"));
        assertEquals(1, chat.getMembers("#hiddenotter").size());
    }

    @Test
    public void aLostConnectionShowsTheProblemAndRetryConnectsAgain() throws IOException {
        start("quietwolf");
        waitForLine("Connected to the chat");
        try {
            chat.stop();
            StandIns.waitFor("the error", () -> chatView(R.id.error_container).getVisibility() == View.VISIBLE);
            assertEquals(activity.getString(R.string.error_message_connection_problem),
                    ((TextView) chatView(R.id.error_text)).getText().toString());
        } finally {
            chat.start(chat.getPort());
        }
        chatView(R.id.retry).performClick();
        StandIns.waitFor("the chat again", () -> chatView(R.id.error_container).getVisibility() == View.GONE
                && chat.getMembers("#quietwolf").size() == 1 && chatList().getAdapter().getCount() == 2);
    }

    @Test
    public void aLoginThatTheChatRefusesShowsTheProblem() {
        StandIns.logIn("alice", "revoked0token");
        start("luckycomet");
        StandIns.waitFor("the error", () -> chatView(R.id.error_container).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.error_message_connection_problem),
                ((TextView) chatView(R.id.error_text)).getText().toString());
    }

    @Test
    public void theChatsLoginOpensLoginActivityOnAPhone() {
        start("pixellynx");
        waitForLine("Connected to the chat");
        chatView(R.id.login).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void theChatsLoginShowsBesideThePlayerOnALargeScreenAndTheChatRestartsLoggedIn() {
        openTheChatsLoginBesideThePlayer("sunnypanda");

        logInBesideThePlayer();
        StandIns.waitFor("the chat logged in", () -> chat.getMembers("#sunnypanda").contains("alice")
                && chatFragment() != null && chatFragment().getView() != null
                && chatView(R.id.message).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, chatView(R.id.login).getVisibility());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void leavingAndReturningWhileTheLoginIsBesideThePlayerLeavesOneChatAfterTheLogin() {
        openTheChatsLoginBesideThePlayer("sunnyrocket");
        controller.pause().stop().restart().resume();
        StandIns.waitFor("the chat started again", () -> chat.getMembers("#sunnyrocket").size() == 1);

        logInBesideThePlayer();
        StandIns.waitFor("the chat logged in", () -> chatFragment().getView() != null
                && chatFragment().getHandler().isConnected());
        StandIns.idleFor(500);
        assertEquals(Arrays.asList("alice"), chat.getMembers("#sunnyrocket"));
    }

    /** Starts the player on a large screen, where the chat's login opens beside it. */
    private void openTheChatsLoginBesideThePlayer(String channel) {
        start(channel);
        waitForLine("Connected to the chat");
        chatView(R.id.login).performClick();
        StandIns.waitFor("the login", () -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container_side) instanceof LoginFragment);
    }

    /** The sign-in page beside the player answers with alice's token. */
    private void logInBesideThePlayer() {
        StandIns.redirect(activity.findViewById(R.id.fragment_container_side),
                "http://localhost:54321#access_token=" + api.getToken("alice") + "&scope=chat_login");
    }

    private void start(String channel) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra(PlayerActivity.EXTRA_STREAM, GsonUtils.getInstance().toJson(StandIns.liveStream(channel)));
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Runs the chat's background tasks that were held back, in their order. */
    private static void run(List<Runnable> tasks) {
        for (int i = 0; i < tasks.size(); i++) {
            tasks.get(i).run();
        }
    }

    private ChatFragment chatFragment() {
        return (ChatFragment) activity.getSupportFragmentManager().findFragmentByTag("chat");
    }

    private View chatView(int id) {
        return chatFragment().getView().findViewById(id);
    }

    private ListView chatList() {
        return chatFragment().getListView();
    }

    /** Waits until the chat shows a line and returns it as shown, with its spans. */
    private Spanned waitForLine(final String text) {
        final Spanned[] found = new Spanned[1];
        StandIns.waitFor(text, () -> {
            ListView list = chatList();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                TextView row = (TextView) list.getAdapter().getView(i, null, list);
                if (row.getText().toString().equals(text)) {
                    found[0] = (Spanned) row.getText();
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Another chat client, talking IRC over its own socket. */
    private final class Peer {
        private final Socket socket;
        private final BufferedReader in;
        private final Writer out;

        Peer(String nick, String channel) throws IOException {
            socket = new Socket("127.0.0.1", chat.getPort());
            socket.setSoTimeout(10000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            send("PASS oauth:" + api.getToken(nick));
            send("NICK " + nick);
            await(":tmi.twitch.tv 001 " + nick + " :Welcome, GLHF!");
            send("JOIN " + channel);
            await(":" + nick + "!" + nick + "@" + nick + ".tmi.twitch.tv JOIN " + channel);
        }

        void send(String line) throws IOException {
            out.write(line + "\r\n");
            out.flush();
        }

        void await(String line) throws IOException {
            String read;
            while ((read = in.readLine()) != null) {
                if (read.equals(line)) {
                    return;
                }
            }
            throw new AssertionError("closed before " + line);
        }
    }
}
