/*
 * Robolectric tests of the main activity's sign-in flows, driven through its real views and menus.
 * start() builds a fresh main screen before each test and waits for the visible login page;
 * close() tears it down and removes the key store. Most tests go through signIn(), which fills
 * both fields, taps the button and waits for a known host's row to appear. The helpers fragment()
 * and find() search the fragment tree and the view tree, and idle() moves the paused main looper
 * forward. The MainController and AppSettings singletons and the AccountData account hold the
 * state that the tests check or change between steps.
 */
package com.mivilin.ignitionpro.android;

import static com.mivilin.ignitionpro.android.HostDetailsJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.controller.MainController;
import com.mivilin.ignition.android.ui.screen.ExtraSecurityActivity;
import app.controller.SiteConnectionController;
import app.dialog.HostListFragment;
import app.dialog.LoginFragment;
import app.prefs.AppSettings;
import app.events.ProgressDialog;
import stubs.keystore.AndroidKeyStore;
import stubs.nativeif.AccountData;
import stubs.nativeif.ShadowIgnitionAPIEntry;

/** Sign in, sign out, profiles and the host list, from the main screen, with the account stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    /**
     * Replaced in rememberedSignIn, so close() always destroys the screen currently in use.
     */
    private ActivityController<MainActivityProxy> screen;
    private FragmentActivity main;

    @Before
    public void start() throws Exception {
        LeftScreens.release();
        AndroidKeyStore.install(); // the stored sign-in is kept in the secure preferences
        // Builds the activity and takes it through create, start and resume, then makes its window
        // visible so views report isShown().
        screen = Robolectric.buildActivity(MainActivityProxy.class).setup().visible();
        main = screen.get();
        // Tests assume the sign-in page is up, so nothing runs until a visible LoginFragment
        // exists anywhere in the fragment tree.
        waitFor(() -> fragment(main.getSupportFragmentManager(), LoginFragment.class) != null);
    }

    @After
    public void close() {
        screen.pause().stop().destroy();
        // Lets the main looper run the work posted during destruction before the key store is
        // removed.
        idle();
        AndroidKeyStore.uninstall();
    }

    /** E-mail and password in the page's fields; an empty field keeps the button off, a wrong password fails. */
    @Test
    public void signInWithFields() {
        AccountData.Account account = AccountData.get();
        // An empty password should leave the log-in button disabled.
        enter(account.email, "");
        assertFalse(main.findViewById(R.id.btnLogIn).isEnabled());

        enter(account.email, "Fjord-Lantern-57");
        main.findViewById(R.id.btnLogIn).performClick();
        // The progress dialog must be seen first, or the next wait could pass before the sign-in
        // has even begun.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog); // the sign-in's progress
        Dialog progress = ShadowDialog.getLatestDialog();
        // The failure checks below run only once the dialog is gone, when the rejected sign-in has
        // finished.
        waitFor(() -> !progress.isShowing());
        SiteConnectionController site = MainController.getInstance().getConnectionController(true);
        assertFalse(site.isLoggedIn());
        assertFalse(MainController.getInstance().isReady());
        assertNotNull(fragment(main.getSupportFragmentManager(), LoginFragment.class));
        // No host row means the host list was never shown.
        assertNull(find(main.getWindow().getDecorView(), "Anna's desktop"));

        signIn();
        assertTrue(site.isLoggedIn());
        // A successful sign-in stores the e-mail under the AccountEmail preference.
        assertEquals(account.email, MainController.getInstance().getPreference("AccountEmail"));
    }

    /** With "keep me logged in" on, the next start signs in with the stored ticket, no fields filled. */
    @Test
    public void rememberedSignIn() {
        ((CheckBox) main.findViewById(R.id.cbKeepMeLoggedIn)).setChecked(true);
        signIn();
        // Destroying and rebuilding the activity inside one test acts as a restart; the fields
        // stay empty and only the stored sign-in can reach the host list.
        screen.pause().stop().destroy();
        idle();
        screen = Robolectric.buildActivity(MainActivityProxy.class).setup().visible();
        main = screen.get();
        waitFor(() -> find(main.getWindow().getDecorView(), "Anna's desktop") != null);
        assertTrue(MainController.getInstance().isReady());
    }

    /** Tapping "Log out" in the profile menu, with "keep me logged in" on, leads back to the sign-in page, which stays. */
    @Test
    public void signOut() {
        // performClick toggles the box, which turns it on from the default state that start()
        // leaves.
        main.findViewById(R.id.cbKeepMeLoggedIn).performClick();
        signIn();
        // The neutral button of the profile menu is the log-out action.
        profileMenu().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Both conditions must hold, so the checks run only when the log-in button is shown and no
        // progress dialog is still showing.
        waitFor(() -> main.findViewById(R.id.btnLogIn) != null && main.findViewById(R.id.btnLogIn).isShown()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
        assertFalse(MainController.getInstance().isReady());
        assertNull(find(main.getWindow().getDecorView(), "Anna's desktop"));
    }

    /** The profile menu lists both profiles; choosing the other shows its hosts under its name; the menu takes the user back. */
    @Test
    public void chooseProfile() {
        signIn();
        // the host list page, shown after sign-in, is active: its titles name the profile
        assertEquals("Anna Berg", ((TextView) main.findViewById(R.id.ab_subtitle)).getText().toString());
        // The list is fetched from the dialog that profileMenu() has waited for, so its items are
        // already filled.
        ListView profiles = profileMenu().getListView();
        assertEquals(2, profiles.getCount());
        assertEquals("Anna Berg", profiles.getItemAtPosition(0));
        assertEquals("Harbour Office", profiles.getItemAtPosition(1));
        // Clicks the second row, with position 1 and id 1, as a user tap would.
        profiles.performItemClick(profiles.getChildAt(1), 1, 1);
        waitFor(() -> find(main.getWindow().getDecorView(), "Accounts PC") != null);
        assertNull(find(main.getWindow().getDecorView(), "Anna's desktop"));
        assertEquals("Harbour Office", ((TextView) main.findViewById(R.id.ab_subtitle)).getText().toString());
        // The setting is read back as a Long, so the expected value must also be a Long (5002L),
        // because assertEquals on an Integer and a Long fails.
        assertEquals(5002L, AppSettings.getInstance().get("SelectedProfile"));

        // The menu is opened again, because choosing a profile closed the previous one.
        profiles = profileMenu().getListView();
        profiles.performItemClick(profiles.getChildAt(0), 0, 0);
        waitFor(() -> find(main.getWindow().getDecorView(), "Anna's desktop") != null);
    }

    /** Opens the profile menu; a tap while the profiles still load does nothing, so the user taps again. */
    private AlertDialog profileMenu() {
        // The lambda clicks the menu item as a side effect, so it relies on the condition being
        // checked again until a showing AlertDialog is the latest dialog.
        waitFor(() -> {
            boolean shown = ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            if (!shown) {
                shadowOf(main).clickMenuItem(R.id.host_list_menu_item_profile);
            }
            return shown;
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** A group collapses and expands, the search field filters, pull-to-refresh reloads, offline hosts hide. */
    @Test
    public void hostList() {
        signIn();
        HostListFragment hosts = fragment(main.getSupportFragmentManager(), HostListFragment.class);
        ExpandableListView list = hosts.getView().findViewById(R.id.list_of_computers);
        // Tapping a group header collapses the group; its children lose visibility, and find()
        // treats them as absent.
        View home = find(list, "Home");
        int homePos = list.getPositionForView(home);
        list.performItemClick(home, homePos, list.getItemIdAtPosition(homePos));
        waitFor(() -> find(list, "Anna's desktop") == null);
        // This host still shows after the collapse, so it must belong to another group.
        assertNotNull(find(list, "Media server"));
        // The header view is looked up again instead of reusing home, and it is clicked at the
        // same position to expand the group.
        list.performItemClick(find(list, "Home"), homePos, list.getItemIdAtPosition(homePos));
        waitFor(() -> find(list, "Anna's desktop") != null);

        ((EditText) hosts.getView().findViewById(R.id.floatingSearchPanelEditText)).setText("media");
        waitFor(() -> find(list, "Anna's desktop") == null);
        assertNotNull(find(list, "Media server"));
        ((EditText) hosts.getView().findViewById(R.id.floatingSearchPanelEditText)).setText("");
        waitFor(() -> find(list, "Anna's desktop") != null);

        assertNotNull(find(list, "Anna's MacBook"));
        // Offline hosts are turned off and one host's description is changed before the refresh.
        // The new text appearing proves the list was reloaded from the account data, not redrawn
        // from its cache.
        MainController.getInstance().setPreference("shouldShowOfflineComputer", false);
        AccountData.host(70011).description = "Anna's new desktop";
        hosts.onRefresh(); // as the swipe layout calls it
        waitFor(() -> find(list, "Anna's new desktop") != null);
        // The MacBook row is gone after the reload because offline hosts are now hidden.
        assertNull(find(list, "Anna's MacBook"));
    }

    /** The account asks for the e-mailed code; the code page takes it and the sign-in goes on. */
    @Test
    public void twoStepCode() {
        AccountData.get().twoStep = "email";
        AccountData.get().twoStepCode = "27041833";
        AccountData.Account account = AccountData.get();
        enter(account.email, account.password);
        main.findViewById(R.id.btnLogIn).performClick();
        // A one-element array lets the lambda store the intent it polled, since a local captured
        // by a lambda must be effectively final.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null && started[0].getComponent() != null
                && ExtraSecurityActivity.class.getName().equals(started[0].getComponent().getClassName()));
        // The code page is built from the captured intent; started activities are only recorded,
        // not run.
        ExtraSecurityActivity page = Robolectric.buildActivity(ExtraSecurityActivity.class, started[0]).setup().visible().get();
        idle();
        assertFalse(page.isFinishing()); // the system destroys a page that finishes itself
        ((EditText) page.findViewById(R.id.txt_extra_security_code)).setText("2704-183");
        assertFalse(page.findViewById(R.id.btnOkExtraSecurityDialog).isEnabled());
        ((EditText) page.findViewById(R.id.txt_extra_security_code)).setText("2704-1833");
        page.findViewById(R.id.btnOkExtraSecurityDialog).performClick();
        waitFor(() -> find(main.getWindow().getDecorView(), "Anna's desktop") != null);
    }

    /** Tapping "add computer" asks for a deployment link and offers it to share. */
    @Test
    public void addComputerLink() {
        ResolveInfo mail = new ResolveInfo(); // an app on the device that shares text
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        // Registers a handler for plain-text ACTION_SEND so the package manager can resolve a
        // share target.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
        signIn();
        shadowOf(main).clickMenuItem(R.id.host_list_menu_item_add_computer);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] started = new Intent[1];
        // The chooser may be started from the application context or from the activity, so both
        // are polled. Because of the short-circuit, the activity is polled only when the
        // application has nothing.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                || (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        Intent share = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        // The share text is also the failure message, so a mismatch prints the link that was
        // actually offered.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT)
                .contains(AccountData.get().deploymentBaseUrl + "5001-"));
    }

    /** Once signed in, the keep-alive ping reaches the service. */
    @Test
    public void keepAlivePing() {
        signIn();
        // Passes once the service's entry point has answered at least one ping.
        waitFor(() -> ShadowIgnitionAPIEntry.pingsAnswered() > 0);
    }

    private void signIn() {
        AccountData.Account account = AccountData.get();
        enter(account.email, account.password);
        main.findViewById(R.id.btnLogIn).performClick();
        // Sign-in counts as done when a known host's row is visible, meaning the host list has
        // loaded.
        waitFor(() -> find(main.getWindow().getDecorView(), "Anna's desktop") != null);
        assertTrue(MainController.getInstance().isReady());
    }

    private void enter(String email, String password) {
        ((EditText) main.findViewById(R.id.etUsername)).setText(email);
        ((EditText) main.findViewById(R.id.etPassword)).setText(password);
        // Gives the text watchers' posted work time to run, so the button state matches the new
        // text.
        idle();
    }

    /**
     * A depth-first search that returns the first visible fragment of the type, or null if there
     * is none. A match that is not visible is skipped, but its child fragments are still searched,
     * and recursion only enters fragments that are added.
     */
    private static <T extends Fragment> T fragment(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.isVisible()) {
                return type.cast(f);
            }
            T inner = f.isAdded() ? fragment(f.getChildFragmentManager(), type) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /**
     * Depth-first search for a TextView whose text equals the given text, checked with
     * contentEquals so styled text also matches. A view that is not VISIBLE ends its branch: a
     * GONE group returns null without looking at its children, even if one of them says "Home".
     */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The instanceof test in the loop condition makes plain views skip the loop and return
        // null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void idle() {
        // The main looper is paused, so this runs the tasks that fall due within the next 100 ms
        // of the virtual clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

}
