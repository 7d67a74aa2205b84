package at.brisabex.vortex;

import android.widget.ListView;

import at.brisabex.vortex.activities.MainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the API stand-in and MainActivity as Android starts it, and
 * prints what the home screen shows. Left out of the normal test run by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartVortex {

    @Test
    public void start() {
        StandIns.api();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIns.waitFor("the home screen", () -> StandIns.list(activity).getAdapter().getCount() > 0);

        ListView list = StandIns.list(activity);
        System.out.println("== " + activity.getSupportActionBar().getTitle());
        for (List<String> row : StandIns.rows(list)) {
            System.out.println(String.join(" | ", row));
        }
    }
}
