package com.mivilin.ignitionpro.android;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mivilin.ignition.android.model.HostAlert;
import com.mivilin.ignition.android.model.HostAlertDetails;
import com.mivilin.ignition.android.ui.screen.AlertDetailsActivity;
import com.mivilin.ignition.android.ui.screen.HostLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.controller.MainController;
import app.controller.MainFlows;
import app.controller.SiteConnectionController;
import app.dialog.AlertsFragment;
import app.dialog.HostListFragment;
import app.hosts.HostAlertAdapter;
import app.tasks.ClsLoginTask;
import app.tasks.TaskCallback;
import stubs.nativeif.AccountData;

import static com.mivilin.ignitionpro.android.HostDetailsJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Alerts from the main screen, signed in with the account-service stand-in to the profile whose
 * hosts have three alerts (Harbour Office): list and search, details, acknowledge.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertJobsTest {

    private ActivityController<MainActivityProxy> screen;
    private FragmentActivity main;
    private AlertsFragment alerts;
    private HostAlertAdapter adapter;

    /** Signs in as the login page does (ClsLoginTask), picks the profile, opens the Alerts tab. */
    @Before
    public void openAlertsTab() throws Exception {
        LeftScreens.release();
        screen = Robolectric.buildActivity(MainActivityProxy.class).setup().visible();
        main = screen.get();
        idle();
        SiteConnectionController site = HostDetailsJobsTest.accountSite();
        boolean[] signedIn = new boolean[1];
        ClsLoginTask login = new ClsLoginTask("AlertJobsTest");
        login.setListener(new TaskCallback() {
            public void onSuccess(long id, Object... r) { signedIn[0] = true; }
            public void onError(long id, Object... r) { }
            public void onProgress(long id, int p) { }
        });
        site.registerTask(login);
        login.start();
        waitFor(() -> signedIn[0]);
        // No sign-in path of the app marks the session ready yet; the Alerts tab needs it.
        MainFlows.Companion.setSessionActive(true);
        site.startHostListTask(5002, "AlertJobsTest", true, true, false, false);
        waitFor(() -> site.getActualProfileId() == 5002);
        HostListFragment.refreshHasAlertsFlag(true);

        BottomNavigationView nav = main.findViewById(R.id.bottomNavigation);
        assertTrue("Alerts tab shown", nav.getMenu().findItem(R.id.bottom_nav_alerts).isVisible());
        nav.setSelectedItemId(R.id.bottom_nav_alerts);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("FragmentAlerts") != null);
        alerts = (AlertsFragment) main.getSupportFragmentManager().findFragmentByTag("FragmentAlerts");
        adapter = (HostAlertAdapter) list().getExpandableListAdapter();
        waitFor(() -> adapter.getAlertCount() == 3);
    }

    /** The main screen goes, as when the app closes, so the next test's screen is the current one. */
    @After
    public void close() {
        screen.pause().stop().destroy();
        idle();
    }

    /** The tab lists the profile's alerts by day; the search keeps the matching ones. */
    @Test
    public void listAndSearch() {
        assertEquals(3, shownIds().size());
        search("print");
        assertEquals(List.of(900201L), shownIds());
        search("");
        assertEquals(List.of(900201L, 900202L, 900203L), shownIds());
    }

    /** An alert opens its details with host, group, dates; "remote" goes to host login. */
    @Test
    public void details() {
        AlertDetailsActivity details = openDetails(900203L);
        assertEquals("Computer went offline", text(details, R.id.eventValue));
        assertEquals("File server", text(details, R.id.compValue));
        assertEquals("Back office", text(details, R.id.groupValue));
        HostAlertDetails shown = (HostAlertDetails) details.getIntent().getSerializableExtra("ALERT_DETAILS");
        assertTrue(shown.getCreateDateString().length() > 0);
        assertEquals(shown.getCreateDateString(), text(details, R.id.generatedValue));
        assertEquals(shown.getReturnToNormalAtString(), text(details, R.id.returnedDateValue));

        AlertDetailsActivity online = openDetails(900202L);
        BottomNavigationView nav = online.findViewById(R.id.bottomNavigation);
        nav.setSelectedItemId(R.id.bottom_nav_remote);
        idle();
        Intent next = shadowOf(online).getNextStartedActivity();
        assertNotNull("host login started", next);
        assertEquals(HostLoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Acknowledged in details, the stand-in drops it and the list too; hidden alerts stay.
     * With the last one acknowledged, pull-to-refresh brings an empty list and the tab says so.
     */
    @Test
    public void acknowledgeWithSearchActive() {
        search("PC");
        assertEquals(List.of(900201L, 900202L), shownIds());
        acknowledge(900201L);
        waitFor(() -> shownIds().size() == 1);
        assertTrue(AccountData.alert(900201L).acknowledgedAt > 0);
        assertEquals(List.of(900202L), shownIds());
        alerts.getView().findViewById(R.id.floatingSearchPanelDelete).performClick();
        idle();
        assertEquals(List.of(900202L, 900203L), shownIds());
        acknowledge(900202L);
        waitFor(() -> shownIds().equals(List.of(900203L)));
        acknowledge(900203L);
        waitFor(() -> shownIds().isEmpty());
        alerts.onRefresh(); // as the swipe layout calls it: the reloaded list is empty
        TextView none = alerts.getView().findViewById(R.id.alert_screen_no_alerts_title);
        waitFor(none::isShown);
        assertEquals("There are no alerts.", none.getText().toString());
    }

    /** Opens the alert's details and taps "acknowledge" there. */
    private void acknowledge(long alertId) {
        AlertDetailsActivity details = openDetails(alertId);
        BottomNavigationView nav = details.findViewById(R.id.bottomNavigation);
        MenuItem ack = nav.getMenu().findItem(R.id.bottom_nav_ack);
        details.onNavigationItemSelected(ack);
    }

    private ExpandableListView list() {
        return alerts.getView().findViewById(R.id.alert_list);
    }

    private void search(String text) {
        ((EditText) alerts.getView().findViewById(R.id.floatingSearchPanelEditText)).setText(text);
        idle();
    }

    private List<Long> shownIds() {
        List<Long> ids = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                ids.add(((HostAlert) adapter.getChild(g, c)).getID());
            }
        }
        return ids;
    }

    /** Taps the alert's row; the details screen the fragment starts is built from its intent. */
    private AlertDetailsActivity openDetails(long alertId) {
        ExpandableListView list = list();
        shadowOf(main).clearNextStartedActivities();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (adapter.getChildId(g, c) == alertId) {
                    list.expandGroup(g);
                    idle();
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, alertId);
                }
            }
        }
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(AlertDetailsActivity.class, started[0]).setup().visible().get();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

}
