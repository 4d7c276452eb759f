/*
 * Covers SplashActivity's start-up routing: it fetches the config document through the Firestore
 * stub, whose folder the firestore.dir system property redirects, stores the config values in
 * preferences and then opens terms, login or the main screen depending on stored state. The
 * temporary folder supplies missing or broken documents, and the @After hook clears the property
 * so later tests read the default folder again.
 */
package com.selvador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.selvador.AppTest;
import com.selvador.Application;
import com.selvador.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowToast;

public class SplashActivityTest extends AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void shippedDocument() {
        System.clearProperty("firestore.dir");
    }

    private SplashActivity launchSplash() {
        return host.launch(SplashActivity.class, new Intent());
    }

    @Test
    public void firstRunStoresConfigAndOpensTerms() {
        // The version label is set on launch, and the terms screen opens only after the config
        // values, including the server-list ones, are stored.
        assertEquals("Version: 1.0", text(launchSplash().getWindow().getDecorView(), R.id.tv_version));
        host.waitFor(() -> host.current() instanceof TOSActivity);
        assertEquals("http://127.0.0.1:8089/login", prefs().getString("configURL", null));
        assertEquals("http://127.0.0.1:8089/push", prefs().getString("pushUrl", null));
        assertEquals("3", prefs().getString("etisalatServerList", null));
        assertEquals("2", prefs().getString("duServerList", null));
    }

    @Test
    public void firstRunAfterAcceptedTermsOpensLogin() {
        prefs().edit().putBoolean("tos", true).commit();
        launchSplash();
        host.waitFor(() -> host.current() instanceof LoginActivity);
    }

    @Test
    public void missingOrUnreadableDocumentShowsToast() throws Exception {
        File dir = folder.getRoot();
        System.setProperty("firestore.dir", dir.getPath());
        // An empty folder means the config document does not exist, which the stub reports as a
        // snapshot without data, and the splash shows the first toast.
        launchSplash();
        host.step();
        assertEquals("Something wrong with google.", ShadowToast.getTextOfLatestToast());

        assertTrue(new File(dir, "config").mkdir());
        // A document that is not valid JSON makes the stub fail the task instead, giving the other
        // toast; either way the splash stays current and stores no configURL.
        Files.write(new File(dir, "config/app.json").toPath(), "{not json".getBytes());
        launchSplash();
        host.step();
        assertEquals("Somethings wrong with google.", ShadowToast.getTextOfLatestToast());
        assertTrue(host.current() instanceof SplashActivity);
        assertTrue(prefs().getString("configURL", "").isEmpty());
    }

    @Test
    public void storedConfigWithConnectedVpnOpensMainScreen() {
        signedIn();
        // loggedIn is turned off, yet an active VPN session must still route to the main screen.
        prefs().edit().putBoolean("loggedIn", false).commit();
        connectVpn();
        launchSplash();
        host.waitFor(() -> host.current() instanceof DemoActivity);
        assertTrue(Application.isConnected);
    }

    @Test
    public void storedConfigOpensLoginTermsOrMainScreen() {
        configured();
        prefs().edit().putBoolean("tos", false).commit();
        launchSplash();
        host.waitFor(() -> host.current() instanceof TOSActivity);

        // With signed-in state and no session, the main screen opens and nothing connects.
        signedIn();
        launchSplash();
        host.waitFor(() -> host.current() instanceof DemoActivity);
        assertFalse(Application.isConnected);
    }

    /** A VPN session to the stored server, as Connect starts it. */
    private void connectVpn() {
        prefs().edit().putString("anyConnectServer", "127.0.0.2").commit();
        String uuid = app.openconnect.core.ProfileManager.create("1.1.1.1").getUUID().toString();
        // onStartCommand is called directly on the service with the profile's UUID under the
        // package-name key, so no consent screen is involved, and the helper returns only once
        // state 5 is reached.
        host.service.onStartCommand(new Intent().putExtra(host.app.getPackageName() + ".UUID", uuid), 0, 1);
        host.waitFor(() -> host.service.getConnectionState() == 5);
    }
}
