package com.mivilin.ignitionpro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mivilin.ignition.android.ui.screen.SplashActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import app.dialog.LoginFragment;

/**
 * From the launcher to the sign-in page: the launcher activity is the splash screen, which starts
 * the main screen after its delay; logged out, the main screen shows LoginFragment with its
 * e-mail and password fields and the bottom tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private ActivityController<MainActivityProxy> screen;

    /** The main screen goes, as when the app closes, so the next test's screen is the current one. */
    @After
    public void close() {
        if (screen != null) {
            screen.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void launcherLeadsToSignInPage() throws InterruptedException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(1, found.size());
        assertEquals(SplashActivity.class.getName(), found.get(0).activityInfo.name);

        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().visible().get();
        Intent next = null;
        for (int i = 0; next == null && i < 50; i++) { // the splash starts the main screen after 1.2 s
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("the splash screen starts the main screen", next);
        assertEquals(MainActivityProxy.class.getName(), next.getComponent().getClassName());
        for (int i = 0; !splash.isFinishing() && i < 40; i++) { // its thread finishes it right after
            Thread.sleep(50);
        }
        assertTrue(splash.isFinishing());

        screen = Robolectric.buildActivity(MainActivityProxy.class, next).setup().visible();
        MainActivityProxy main = screen.get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

        Fragment login = main.getSupportFragmentManager().findFragmentById(R.id.singleFragmentContainer);
        assertTrue("the sign-in page is shown: " + login, login instanceof LoginFragment && login.isVisible());
        EditText user = main.findViewById(R.id.etUsername);
        EditText password = main.findViewById(R.id.etPassword);
        assertTrue(user.isShown() && password.isShown());
        assertEquals("E-mail", user.getHint().toString());
        assertEquals("Password", password.getHint().toString());
        assertTrue(main.findViewById(R.id.btnLogIn).isShown());

        BottomNavigationView tabs = main.findViewById(R.id.bottomNavigation);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals(R.id.bottom_nav_computers_or_login, tabs.getSelectedItemId());
        assertTrue(tabs.getMenu().findItem(R.id.bottom_nav_settings).isVisible());
    }

    /**
     * The store's install-referrer broadcast, its referrer URL-encoded, reaches AnalyticsProxy
     * through the manifest; this package's receiver, the ad library's, keeps the decoded referrer.
     */
    @Test
    public void installReferrerIsHandedOnDecoded() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source%3Dnewsletter%26utm_campaign%3Dspring%2Bsale"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("utm_source=newsletter&utm_campaign=spring+sale",
                app.getSharedPreferences("install_referrer", Context.MODE_PRIVATE).getString("referrer", null));
    }
}
