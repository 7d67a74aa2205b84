package at.brisabex.vortex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.webkit.WebView;
import android.widget.TextView;

import at.brisabex.vortex.fragments.CardListFragment;
import at.brisabex.vortex.model.Stream;
import at.brisabex.vortex.model.StreamSearchResponse;
import at.brisabex.vortex.model.User;
import at.brisabex.vortex.utils.GsonUtils;
import at.brisabex.vortex.utils.PreferenceWrapper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.ChatStandIn;
import standin.TwitchApiStandIn;

/**
 * Starts the stand-ins once for the whole test JVM and points the app's settings at them
 * (ServiceFactory and ChatHandler keep them for the whole run), and waits for the app's answers.
 */
public final class StandIns {

    private static TwitchApiStandIn sApi;
    private static ChatStandIn sChat;

    public static synchronized TwitchApiStandIn api() {
        if (sApi == null) {
            try {
                sApi = new TwitchApiStandIn(TwitchApiStandIn.DATA);
                sApi.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            String url = sApi.getBaseUrl();
            System.setProperty("vortex.kraken.url", url + "/kraken");
            System.setProperty("vortex.api.url", url);
            System.setProperty("vortex.usher.twitch.url", url);
            System.setProperty("vortex.usher.justin.url", url);
        }
        return sApi;
    }

    public static synchronized ChatStandIn chat() {
        if (sChat == null) {
            try {
                sChat = new ChatStandIn(TwitchApiStandIn.DATA);
                sChat.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("vortex.chat.host", "127.0.0.1");
            System.setProperty("vortex.chat.port", String.valueOf(sChat.getPort()));
        }
        return sChat;
    }

    /**
     * Takes the API stand-in's port while the stand-in is away: the app's requests reach it and get
     * no answer until fail() drops them or answer() hands them to the stand-in, back on its port.
     */
    public static final class HeldApi {
        private final int port = api().getPort();
        private final ServerSocket server = new ServerSocket();
        private final List<Socket> held = new CopyOnWriteArrayList<Socket>();
        private final Thread acceptor;
        private boolean restored;

        public HeldApi() throws IOException {
            api().stop();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("127.0.0.1", port));
            acceptor = daemon(() -> {
                try {
                    while (true) {
                        held.add(server.accept());
                    }
                } catch (IOException e) {
                    // closed
                }
            });
        }

        public int count() {
            return held.size();
        }

        /** Closes the port and the held requests, so that they fail. */
        public void fail() throws IOException {
            closePort();
            for (Socket s : held) {
                s.close();
            }
        }

        /** Brings the stand-in back on its port, once. */
        public void restore() throws IOException {
            closePort();
            if (!restored) {
                restored = true;
                api().start(port);
            }
        }

        /** Brings the stand-in back and hands it the held requests. */
        public void answer() throws IOException {
            restore();
            for (Socket request : held) {
                Socket to = new Socket("127.0.0.1", port);
                pipe(request, to);
                pipe(to, request);
            }
        }

        /** Closes the port, and returns once no request can be taken any more and the port is free. */
        private void closePort() throws IOException {
            server.close();
            try {
                acceptor.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        /** Copies what one socket reads to the other, and closes both when either closes. */
        private static void pipe(Socket from, Socket to) {
            daemon(() -> {
                try (Socket in = from; Socket out = to) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.getInputStream().read(buffer)) > 0; ) {
                        out.getOutputStream().write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    // closed
                }
            });
        }

        private static Thread daemon(Runnable run) {
            Thread t = new Thread(run, "held-api");
            t.setDaemon(true);
            t.start();
            return t;
        }
    }

    /**
     * Runs request while the API holds its answer, leaves the activity, then lets the request fail:
     * the list that asked must take the failure without its activity.
     */
    public static void failAfterLeaving(ActivityController<? extends FragmentActivity> controller,
            Runnable request) throws IOException {
        HeldApi held = new HeldApi();
        try {
            request.run();
            final CardListFragment list = (CardListFragment) current(controller.get());
            assertFalse(list.isRefreshAllowed());
            controller.pause().stop().destroy();
            held.fail();
            waitFor("the failure", list::isRefreshAllowed);
        } finally {
            held.restore();
        }
    }

    /** Waits until the list in the activity's fragment_container loads nothing, not even a page. */
    public static void waitForIdleList(FragmentActivity activity) {
        waitFor("the list idle", () -> ((CardListFragment) current(activity)).isRefreshAllowed());
    }

    /** Pulls the list in the activity's fragment_container down, as a user does to refresh it. */
    public static void pullToRefresh(Activity activity) {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }

    /** Runs the main looper, with pauses for the network threads, until done holds. */
    public static void waitFor(String what, BooleanSupplier done) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Runs the main looper, with pauses, for a time: for answers that change nothing shown. */
    public static void idleFor(long millis) {
        final long until = System.currentTimeMillis() + millis;
        waitFor("the time to pass", () -> System.currentTimeMillis() > until);
    }

    /** Stores a login as LoginFragment does after the sign-in page answered with the token. */
    public static void logIn(String name, String token) {
        PreferenceWrapper.setUser(RuntimeEnvironment.getApplication(), "OAuth " + token,
                GsonUtils.getInstance().fromJson("{\"name\":\"" + name + "\"}", User.class));
    }

    /** Hands the login's WebViewClient under the root the redirect that the sign-in page sends. */
    public static void redirect(View root, String url) {
        WebView web = (WebView) root.findViewById(R.id.web_view);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
    }

    /** The fragment in the activity's fragment_container. */
    public static Fragment current(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Waits until the fragment_container shows a list of the given type with rows. */
    public static ListView waitForList(final FragmentActivity activity, final Class<? extends Fragment> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(current(activity))
                && current(activity).getView() != null && list(activity).getAdapter().getCount() > 0);
        return list(activity);
    }

    /** Clicks a row of MainActivity's drawer. */
    public static void openDrawerRow(Activity activity, int row) {
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
        drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list of the fragment in the activity's fragment_container. */
    public static ListView list(FragmentActivity activity) {
        return ((ListFragment) current(activity)).getListView();
    }

    /** A live stream of the stand-in, as the app reads it from a list. */
    public static Stream liveStream(String channel) {
        try (Reader in = new InputStreamReader(new URL(api().getBaseUrl()
                + "/kraken/search/streams?limit=1&query=" + channel).openStream(), "UTF-8")) {
            return GsonUtils.getInstance().fromJson(in, StreamSearchResponse.class).getStreams().get(0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The items of the popup menu shown last. */
    public static ListView popupMenu() {
        return find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
                ListView.class);
    }

    /** Clicks a view that opens a popup menu and picks the item with the given title. */
    public static void pick(View opener, String item) {
        opener.performClick();
        ListView items = popupMenu();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                return;
            }
        }
        fail("no item " + item);
    }

    /** The first view of a type in a view tree. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the shown TextViews in a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The texts of each row of a list, as the adapter makes them. */
    public static List<List<String>> rows(ListView list) {
        List<List<String>> rows = new ArrayList<List<String>>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }
}
