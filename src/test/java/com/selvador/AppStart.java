/*
 * Drives the app by hand under Robolectric. It starts the account server on fixed port 8089 and
 * launches the activity named by the package's launch intent through Host. For three seconds it
 * then steps the main looper and any started activities, printing each newly current screen with
 * its visible texts.
 */
package com.selvador;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import accountserver.AccountServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app from its launcher activity under Robolectric, with the account-server
 * stand-in on the port of the shipped config document, and prints each screen it reaches.
 * Not part of the test suite: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AccountServer server = new AccountServer(8089, new File("stubs/accounts.json"));
        Host host = new Host();
        Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Activity shown = host.launch(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher);
        print(shown);
        // A wall-clock loop that sleeps 20 ms after each pass and prints only when the current
        // activity changes, so a screen entered and left within one step is never printed.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            host.step();
            if (host.current() != shown && host.current() != null) {
                shown = host.current();
                print(shown);
            }
        }
        server.stop();
    }

    private static void print(Activity screen) {
        StringBuilder texts = new StringBuilder();
        collectTexts(screen.getWindow().getDecorView(), texts);
        System.out.println("Screen: " + screen.getClass().getSimpleName() + texts);
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // A hidden or gone view is skipped along with its whole subtree. A TextView with text is
        // treated as a leaf, and groups are walked depth-first, so the texts come out in layout
        // order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" | ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
