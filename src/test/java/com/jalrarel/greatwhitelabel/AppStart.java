/*
 * Runs the launch chain as a printout rather than an assertion test. It builds Activity_Launcher,
 * then keeps building whichever activity the application shadow recorded as started, until a
 * screen starts nothing. It then prints that screen's list rows.
 */
package com.jalrarel.greatwhitelabel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import za.org.briraria.Polity.Activity_Launcher;

/**
 * The app's start under Robolectric, against the news-server stand-in on 127.0.0.1:8765 (see
 * README): follows Activity_Launcher to the main screen and prints the screens and headlines.
 * Left out of the test run; started with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity screen = Robolectric.buildActivity(Activity_Launcher.class, new Intent(app, Activity_Launcher.class)).setup().get();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        Intent next = shadowOf(app).getNextStartedActivity();
        while (next != null) {
            // The started intent names its target only as a class name, so the class is loaded
            // reflectively and narrowed to Activity. The same intent is passed on, so each screen
            // gets the extras its predecessor set.
            screen = (Activity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            // Ends the wait once this screen queues another activity or the cache flags a change.
            // Without it, a screen that navigates asynchronously would end the loop early.
            TestSupport.await(() -> shadowOf(app).peekNextStartedActivity() != null || ArticleCache.getInstance().changed);
            next = shadowOf(app).getNextStartedActivity();
        }
        ListView list = screen.findViewById(ResourceIds.ViewIds.list);
        TestSupport.await(() -> list.getAdapter().getCount() > 1);
        System.out.println("Section: " + ArticleCache.getInstance().currentSection);
        // Stops one short of getCount(), so the adapter's final row is never printed.
        for (int i = 0; i < list.getAdapter().getCount() - 1; i++) {
            Object row = list.getAdapter().getItem(i);
            System.out.println("  " + (row instanceof Article ? ((Article) row).title : "(advert)"));
        }
    }
}
