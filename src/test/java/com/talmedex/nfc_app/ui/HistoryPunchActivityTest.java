/*
 * Tests the punch history screen, which is opened from Home's menu after logging in as staff. Rows
 * are saved straight into the local store through save(), which derives the date, time, mode and
 * status from a day number. The first test checks that the first page holds 20 rows, newest first,
 * with the row's text and icon. It then checks that scrolling loads the next page, a pull-down
 * reloads the first page, and the clear menu empties both the list and the store. The second test
 * recreates the screen before clearing.
 */
package com.talmedex.nfc_app.ui;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talmedex.nfc_app.AppHost;
import com.talmedex.nfc_app.R;
import com.talmedex.nfc_app.model.PunchHistory;
import com.talmedex.nfc_app.utils.AppPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static com.talmedex.nfc_app.ui.PunchNotifierTest.history;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryPunchActivityTest {

    @Rule
    public AppHost host = new AppHost();

    @Test
    public void historyListsThisAccountsPunchesNewestFirstInPagesAndClears() throws Exception {
        Activity home = host.logIn("staff", "staff1234");
        String domain = AppPreferences.getLastDomain();
        // Days 1 to 21 give 21 rows for this account and domain, one more than a page; day 21
        // becomes 2024.05.21 at 08:21:00 and, being odd, a punch-in.
        for (int day = 1; day <= 21; day++) {
            save("staff", domain, day);
        }
        // Another account and another domain, both dated later, must stay out of the list, so the
        // newest row shown is still day 21.
        save("admin", domain, 22);
        save("staff", "other.example.com", 23);

        shadowOf(home).clickMenuItem(R.id.menu_history);
        Activity screen = AppHost.open(AppHost.nextStarted());
        ListView list = screen.findViewById(R.id.lv_history);
        AppHost.await(() -> list.getCount() == 20);
        View newest = list.getChildAt(0);
        assertEquals("2024.05.21 08:21:00", text(newest, R.id.tvDateTime));
        assertEquals("[GPS] staff (" + domain + ")", text(newest, R.id.tvTitle));
        assertEquals("Punched in. manual", text(newest, R.id.tvStatus) + " " + text(newest, R.id.tvMethod));
        assertEquals(R.drawable.ic_punchedin, shadowOf(((ImageView) newest.findViewById(R.id.img_in_out))
                .getBackground()).getCreatedFromResId());

        // Selecting the last of the 20 rows reaches the end of the first page, which loads the one
        // row left.
        list.setSelection(19);
        AppHost.await(() -> list.getCount() == 21);

        save("staff", domain, 24);
        list.setSelection(0);
        // The pull is simulated only once the list is back at its top.
        AppHost.await(() -> !list.canScrollVertically(-1));
        pullDown(screen.findViewById(R.id.swipe_refresh_layout));
        // After the refresh the list is back to one page of 20 and starts with the day 24 row
        // saved just before.
        AppHost.await(() -> list.getCount() == 20 && ((PunchHistory) list.getItemAtPosition(0)).get_date_punch().equals("2024.05.24"));

        shadowOf(screen).clickMenuItem(R.id.menu_clear_history);
        AppHost.await(() -> list.getCount() == 0);
        // Reads the store directly, so the clear must remove the saved rows and not only empty the
        // list.
        assertEquals(0, history("staff").getSize());
    }

    @Test
    public void clearAfterTheScreenTurnsEmptiesTheList() {
        Activity home = host.logIn("staff", "staff1234");
        save("staff", AppPreferences.getLastDomain(), 1);
        shadowOf(home).clickMenuItem(R.id.menu_history);
        // recreate() replaces the activity the way a screen turn does, so the clear has to reach
        // the new instance's list.
        Activity screen = Robolectric.buildActivity(HistoryPunchActivity.class, AppHost.nextStarted()).setup().recreate().get();
        ListView list = screen.findViewById(R.id.lv_history);
        AppHost.await(() -> list.getCount() == 1);

        shadowOf(screen).clickMenuItem(R.id.menu_clear_history);
        AppHost.await(() -> list.getCount() == 0);
    }

    private static void save(String user, String domain, int day) {
        PunchHistory punch = new PunchHistory(RuntimeEnvironment.getApplication());
        punch.set_user(user);
        punch.set_domain(domain);
        punch.set_date_punch(String.format("2024.05.%02d", day));
        punch.set_time_punch(String.format("08:%02d:00", day));
        // Odd days are punch-ins and even days punch-outs, so the status and icon alternate from
        // row to row.
        punch.set_punch_mode(day % 2 == 1 ? "startTime" : "endTime");
        punch.set_type_punch("GPS");
        punch.set_title(user);
        punch.set_status(day % 2 == 1 ? "Punched in." : "Punched out.");
        punch.set_punch_method("manual");
        punch.save();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** What the layout calls once the user has pulled the list down (its spinner's animation does not run on this host). */
    private static void pullDown(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        // The name must match the support library's private field, or getDeclaredField throws
        // NoSuchFieldException and the test fails.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }
}
