/*
 * Exercises sign-in on LoginActivity against the account server: each test starts with terms
 * accepted and both storage permissions granted, enters a PIN through signIn, and waits for either
 * the main screen or the status text. A successful login is expected to store the account, its
 * servers and validity, schedule the AutoLogout unique work and bring the VPN service to state 5.
 * Other tests cover an empty PIN, a rejected PIN, an unreachable server, the push id upload, and
 * how the device id is generated, written to external storage and read back.
 */
package com.selvador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.textfield.TextInputLayout;
import com.selvador.AppTest;
import com.selvador.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

public class LoginActivityTest extends AppTest {
    /**
     * Runs before every test, so configured() and both storage grants are the baseline that
     * deniedStorageStillSignsIn overrides.
     */
    @Before
    public void termsAccepted() {
        configured();
        grant(host.app, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private TextView status(LoginActivity activity) {
        return activity.findViewById(R.id.tvStatus);
    }

    @Test
    public void goodPinStoresAccountConnectsAndOpensMainScreen() throws Exception {
        signIn(PIN);
        host.waitFor(() -> host.current() instanceof DemoActivity);
        assertTrue(prefs().getBoolean("loggedIn", false));
        assertEquals(PIN, prefs().getString("userName", null));
        assertEquals(3, new JSONArray(prefs().getString("serverList", "")).length());
        assertEquals("2099-12-31", prefs().getString("validity", null));
        // remainingDays holds the server's day count as text, which must parse as a positive
        // integer for a validity far ahead; the next refresh time must lie after now.
        assertTrue(Integer.parseInt(prefs().getString("remainingDays", "")) > 0);
        assertTrue(prefs().getLong("nextRefreshTime", 0) > System.currentTimeMillis());
        host.waitFor(() -> host.service.getConnectionState() == 5);
        assertEquals("127.0.0.2", prefs().getString("anyConnectServer", null));
        // get() blocks on the work query, and the first AutoLogout entry must still be waiting to
        // run.
        List<WorkInfo> work = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork("AutoLogout").get();
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }

    @Test
    public void emptyPinSendsNothing() {
        // An empty PIN is turned away locally: after a step the same screen is current and the
        // status line stays hidden.
        LoginActivity activity = signIn("");
        host.step();
        assertTrue(host.current() == activity);
        assertEquals(View.GONE, status(activity).getVisibility());
    }

    @Test
    public void wrongPinShowsTheServersMessage() {
        LoginActivity activity = signIn("999");
        host.waitFor(() -> status(activity).getVisibility() == View.VISIBLE);
        assertEquals("Invalid PIN", status(activity).getText().toString());
        assertFalse(prefs().getBoolean("loggedIn", false));
    }

    @Test
    public void unreachableServerShowsErrorAndStartsVpnWithStoredList() {
        signedIn();
        // The server is stopped after signedIn(), so the login request fails; the test expects the
        // network error text, the VPN still reaching state 5 from what is stored, and no move to
        // the main screen.
        server.stop();
        LoginActivity activity = signIn(PIN);
        host.waitFor(() -> status(activity).getVisibility() == View.VISIBLE);
        assertEquals("Could not connect to server.", status(activity).getText().toString());
        host.waitFor(() -> host.service.getConnectionState() == 5);
        assertTrue(host.current() == activity);
    }

    @Test
    public void storedPushIdReachesServerBeforeMainScreen() {
        // The stored push id must reach the server before the main screen opens; pushIdOf reads
        // what AccountServer saved for the PIN.
        prefs().edit().putString("oneSignalID", "push-42").commit();
        signIn(PIN);
        host.waitFor(() -> host.current() instanceof DemoActivity);
        assertEquals("push-42", server.pushIdOf(PIN));
    }

    @Test
    public void failedPushUpdateStillOpensMainScreen() {
        // Pointing pushUrl at a path the server does not serve makes the push update fail, yet
        // sign-in must still reach the main screen.
        prefs().edit().putString("oneSignalID", "push-42").putString("pushUrl", url("/missing")).commit();
        signIn(PIN);
        host.waitFor(() -> host.current() instanceof DemoActivity);
    }

    @Test
    public void credentialsFileFillsPasswordWhenNothingIsStored() throws Exception {
        Files.write(new File(Environment.getExternalStorageDirectory(), "credentials.txt").toPath(), "user7~~pass7\n".getBytes());
        LoginActivity activity = host.launch(LoginActivity.class, new Intent());
        assertEquals("pass7", ((TextInputLayout) activity.findViewById(R.id.password_form)).getEditText().getText().toString());
    }

    @Test
    public void generatedDeviceIdIsStoredWrittenAndReadBack() throws Exception {
        // Clearing ANDROID_ID makes the app generate its own id; it must carry the expected
        // prefix, be stored, and be written to udid.txt, whose write is awaited because it happens
        // later.
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        signIn(PIN);
        host.waitFor(() -> host.current() instanceof DemoActivity);
        String udid = prefs().getString("udid", "");
        assertTrue(udid.startsWith("chabivpn"));
        File file = new File(Environment.getExternalStorageDirectory(), "udid.txt");
        host.waitFor(file::exists);
        assertEquals(udid, new String(Files.readAllBytes(file.toPath())));

        // After wiping all preferences and signing in again, the same id must come back from
        // udid.txt, both in preferences and on the activity's udid field.
        prefs().edit().clear().commit();
        configured();
        LoginActivity again = signIn(PIN);
        host.waitFor(() -> host.current() instanceof DemoActivity);
        assertEquals(udid, prefs().getString("udid", ""));
        assertEquals(udid, again.udid);
    }

    @Test
    public void deniedStorageStillSignsIn() {
        // With storage denied, ANDROID_ID becomes the device id, nothing is written to external
        // storage, and login still succeeds.
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        signIn(PIN);
        host.waitFor(() -> host.current() instanceof DemoActivity);
        assertEquals("android-id-1", prefs().getString("udid", ""));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "udid.txt").exists());
    }
}
