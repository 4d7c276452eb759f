/*
 * Checks both paths of the auto-logout flag. In one, the scheduled worker sets the flag and the
 * main screen's periodic check signs out. In the other, Splash signs out a session that already
 * carries the flag.
 */
package com.selvador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.selvador.AppTest;
import com.selvador.Application;
import com.selvador.R;

import java.time.Duration;

import org.junit.Test;

public class AutoLogoutTest extends AppTest {
    @Test
    public void dueWorkFlagsSessionAndMainScreenLogsOut() throws Exception {
        configured();
        signIn(PIN);
        host.waitFor(() -> Application.isConnected);
        DemoActivity demo = (DemoActivity) host.current();
        demo.findViewById(R.id.disconnect_connection).performClick();

        // Takes the first entry of the unique work "AutoLogout" that sign-in enqueued and marks
        // its delay met; the synchronous executor runs it at once.
        WorkInfo work = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("AutoLogout").get().get(0);
        WorkManagerTestInitHelper.getTestDriver(host.app).setInitialDelayMet(work.getId());
        assertTrue(prefs().getBoolean("shouldAutoLogout", false));

        // Advances the main looper by one handler interval so the screen's periodic check runs;
        // step then starts the LoginActivity it launched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(demo.HANDLER_INTERVAL));
        host.step();
        assertTrue(host.current() instanceof LoginActivity);
        assertFalse(prefs().getBoolean("loggedIn", true));
        assertFalse(prefs().getBoolean("shouldAutoLogout", true));
    }

    @Test
    public void splashLogsOutFlaggedSession() {
        signedIn();
        prefs().edit().putBoolean("shouldAutoLogout", true).commit();
        host.launch(SplashActivity.class, new Intent());
        host.waitFor(() -> host.current() instanceof LoginActivity);
        assertFalse(prefs().getBoolean("loggedIn", true));
        // remainingDays back at its empty default shows that the stored account data was cleared,
        // not only the loggedIn flag.
        assertEquals("", prefs().getString("remainingDays", ""));
        assertFalse(prefs().getBoolean("shouldAutoLogout", true));
    }
}
