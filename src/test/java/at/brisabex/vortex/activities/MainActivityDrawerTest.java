/*
 * Starts MainActivity and checks that its navigation drawer lists five screens in a fixed order,
 * building each row's view from the drawer's adapter and reading its text view.
 */
package at.brisabex.vortex.activities;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import at.brisabex.vortex.R;
import at.brisabex.vortex.StandIns;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityDrawerTest {

    @Test
    public void drawerListsTheFiveScreensInOrder() {
        // the home screen's requests go to the stand-in, which the whole run keeps
        StandIns.api();
        // setup runs the full create, start and resume sequence, so the drawer adapter is filled
        // before it is read.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);

        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            TextView row = (TextView) drawer.getAdapter().getView(i, null, drawer)
                    .findViewById(R.id.text);
            rows.add(row.getText().toString());
        }
        // Index 1, "Followed channels", is the row that the account tests open with
        // openDrawerRow(activity, 1).
        assertEquals(Arrays.asList("Recommendations", "Followed channels", "Recommended channels",
                "Games", "Search streams"), rows);
        // the bus outlives the test, so the activity leaves it
        controller.pause().stop().destroy();
    }
}
