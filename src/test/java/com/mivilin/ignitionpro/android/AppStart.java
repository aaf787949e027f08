/*
 * Starts the app from its launcher entry under Robolectric, follows up to five screens, and prints
 * each screen's visible text as a flat outline. start() finds the launcher activity through the
 * package manager. It then loops: the private start(Intent) builds each activity by class name,
 * lets both the main looper clock and real time pass, and prints its view tree through print().
 * The intent that activity started becomes the next screen. The loop stops when nothing is
 * started, when an intent has no component, or after five screens.
 */
package com.mivilin.ignitionpro.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, as the Android host does it: finds the launcher activity through the package manager,
 * starts it, follows every activity it starts, and prints what each screen shows. Run by the
 * README's start command (mvn test -Dtest=AppStart); kept out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws InterruptedException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        // Only the first resolved activity is used; if the package declares none, found.get(0)
        // throws before any screen starts.
        Intent next = launch.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        // The cap of five stops a chain of screens that keep starting one another from running
        // forever.
        for (int i = 0; next != null && i < 5; i++) {
            Activity activity = start(next);
            // Only the first intent this activity started is followed; any others it queued stay
            // unread.
            next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() == null) { // a system screen (e.g. a permission prompt)
                System.out.println("== outside the app: " + next.getAction());
                break;
            }
        }
    }

    private static Activity start(Intent intent) throws InterruptedException {
        Class<? extends Activity> cls;
        try {
            // The class comes from the intent's component, so the intent must be explicit; a name
            // that doesn't load is rethrown as IllegalStateException.
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // setup() takes the activity through its lifecycle to resumed, and visible() attaches its
        // window so the decor view has children to print.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
        // Twenty rounds of 250 ms move the looper clock 5 s ahead and let the same real time pass,
        // so posted delays and background threads can both finish before printing.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
            Thread.sleep(250); // real time too, for the app's own threads (the splash delay)
        }
        System.out.println("== " + cls.getName() + " (title: " + activity.getTitle() + ")");
        print(activity.getWindow().getDecorView(), "  ");
        return activity;
    }

    /**
     * Prints a text view's text, or its hint in parentheses when the text is empty, then recurses
     * into the children with the same indent. A view that isn't VISIBLE is skipped with its whole
     * subtree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof BottomNavigationView) {
            BottomNavigationView nav = (BottomNavigationView) view;
            // Each visible menu item prints as one [tab] line.
            for (int i = 0; i < nav.getMenu().size(); i++) {
                if (nav.getMenu().getItem(i).isVisible()) {
                    System.out.println(indent + "[tab] " + nav.getMenu().getItem(i).getTitle());
                }
            }
            return; // its item views only repeat the titles
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                System.out.println(indent + text);
            } else if (hint != null && hint.length() > 0) {
                System.out.println(indent + "(" + hint + ")");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
