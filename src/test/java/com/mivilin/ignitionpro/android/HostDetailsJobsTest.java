package com.mivilin.ignitionpro.android;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.mivilin.ignition.android.model.Host;
import com.mivilin.ignition.android.ui.screen.HostDetailsActivity;
import com.mivilin.ignition.android.ui.screen.HostLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.controller.MainController;
import app.controller.SiteConnectionController;
import app.tasks.ClsLoginTask;
import stubs.nativeif.AccountData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Host details and the computer note, from the host list of the main screen, signed in with the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HostDetailsJobsTest {

    /**
     * Kept so close can drive the same activity through pause, stop and destroy.
     */
    private ActivityController<MainActivityProxy> screen;
    private FragmentActivity main;

    /** Signs in through the login page's task (ClsLoginTask under the page's tag); the host list shows. */
    @Before
    public void signIn() throws Exception {
        LeftScreens.release();
        screen = Robolectric.buildActivity(MainActivityProxy.class).setup().visible();
        main = screen.get();
        idle();
        // accountSite runs first, so the callbacks hold the account name and ticket before the
        // login task is registered and started.
        SiteConnectionController site = accountSite();
        ClsLoginTask login = new ClsLoginTask("FragmentCLS");
        site.registerTask(login);
        login.start();
        // find searches the whole window for a TextView with exactly this text, so this waits
        // until the host list has rows.
        waitFor(() -> find(main.getWindow().getDecorView(), "Anna's desktop") != null);
    }

    @After
    public void close() {
        screen.pause().stop().destroy();
        idle();
    }

    /** The row's details icon opens the host's details: name, status, address, note. */
    @Test
    public void hostDetails() {
        HostDetailsActivity details = openDetails("Anna's desktop");
        assertEquals("ANNA-DESKTOP", text(details, R.id.hostNameValue));
        assertEquals("192.168.20.14", text(details, R.id.ipValue));
        assertEquals(Host.getHostStatus(Host.STATE_ONLINE, false), text(details, R.id.statusValue));
        // The note arrives later than the other fields, so it is polled rather than asserted at
        // once.
        waitFor(() -> text(details, R.id.noteText).equals(AccountData.host(70011).note));
    }

    /** The note is edited and saved to the account, and the next details screen reads it back. */
    @Test
    public void noteSavedAndReadBack() {
        HostDetailsActivity details = openDetails("Anna's MacBook");
        // Clicking before the button is enabled would not open the dialog, so the test waits for
        // it first.
        waitFor(() -> details.findViewById(R.id.noteEditButton).isEnabled());
        details.findViewById(R.id.noteEditButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.note_edittext)).setText("Charger in the top drawer.");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Charger in the top drawer.".equals(AccountData.host(70012).note));
        details.finish();

        // A new details activity shows the saved note only if it reads the note back from the
        // account.
        HostDetailsActivity again = openDetails("Anna's MacBook");
        waitFor(() -> text(again, R.id.noteText).equals("Charger in the top drawer."));
    }

    /** Restart from the details screen: confirmed, the host login runs in power mode and the host goes offline. */
    @Test
    public void rebootFromDetails() {
        HostDetailsActivity details = openDetails("Anna's desktop");
        details.findViewById(R.id.bottom_nav_restart).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The confirmed restart starts the host login screen; its intent is built into a live
        // activity here.
        Intent next = shadowOf(details).getNextStartedActivity();
        HostLoginActivity login = Robolectric.buildActivity(HostLoginActivity.class, next).setup().visible().get();
        waitFor(() -> login.findViewById(R.id.host_login_button) != null);
        ((EditText) login.findViewById(R.id.txt_host_username)).setText("anna");
        ((EditText) login.findViewById(R.id.txt_host_password)).setText(AccountData.host(70011).password);
        login.findViewById(R.id.host_login_button).performClick();
        waitFor(() -> AccountData.host(70011).status == 0);
    }

    /** Taps the details icon of the host's row; the screen the list starts is built from its intent. */
    private HostDetailsActivity openDetails(String hostDescription) {
        // Cleared so the next started activity is the one this tap starts.
        shadowOf(main).clearNextStartedActivities();
        // The icon id is looked up by name at run time.
        int iconId = main.getResources().getIdentifier("icon_details", "id", main.getPackageName());
        View row = find(main.getWindow().getDecorView(), hostDescription);
        // Climbs from the matched text view to the first ancestor that contains the details icon,
        // which is taken as the row.
        while (row.findViewById(iconId) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(iconId).performClick();
        // A lambda can capture only effectively final locals, so a one-element array carries the
        // intent out of the condition.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(HostDetailsActivity.class, started[0]).setup().visible().get();
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the given text, or null
     * when none does. contentEquals compares characters, so styled text still matches.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The instanceof check in the loop condition makes leaf views run no iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms and runs every task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Background tasks report on the main looper: idle it until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is 10 seconds of wall time. Each round idles the looper for 100 ms and
        // sleeps for 20 ms so background threads can make progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt is rethrown unchecked, so callers and lambdas need no throws
                // clause.
                throw new IllegalStateException(e);
            }
        }
    }

    /** The connection controller with the stand-in account's name and password ticket, as the login page sets them. */
    static SiteConnectionController accountSite() throws Exception {
        SiteConnectionController site = MainController.getInstance().getConnectionController(true);
        site.connectToApiServer();
        AccountData.Account account = AccountData.get();
        site.getCallbacks().setSiteSessionId(null);
        site.getCallbacks().setSiteUserName(account.email);
        StringBuilder ticket = new StringBuilder();
        // The ticket is the lowercase hex of the SHA-256 of the UTF-8 password: 32 bytes give 64
        // characters. %02x keeps leading zeros and prints a negative byte unsigned, so 10 gives
        // "0a" and -1 gives "ff".
        for (byte b : MessageDigest.getInstance("SHA-256").digest(account.password.getBytes("UTF-8"))) {
            ticket.append(String.format("%02x", b));
        }
        site.getCallbacks().setSitePasswordTicket(ticket.toString());
        return site;
    }
}
