package at.brisabex.vortex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.TwitchApiStandIn;

/**
 * Starts the API stand-in once for the whole test JVM and points the app's settings at it
 * (ServiceFactory keeps its services for the whole run), and waits for the app's answers.
 */
public final class StandIns {

    private static TwitchApiStandIn sApi;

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

    /** The list of the fragment in the activity's fragment_container. */
    public static ListView list(FragmentActivity activity) {
        return ((ListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container)).getListView();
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
