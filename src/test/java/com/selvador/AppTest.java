/*
 * Base for the Robolectric tests. Before each test it starts a fresh account server, a new Host, a
 * synchronous test WorkManager and cleared static VPN flags; after each test it stops the server.
 * Helpers write the preferences of a configured or signed-in app straight into the "UserDefaults"
 * file, drive the login screen and build server JSON.
 */
package com.selvador;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.material.textfield.TextInputLayout;
import com.selvador.activity.LoginActivity;

import accountserver.AccountServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The host, the account-server stand-in and a signed-in account for the tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String PIN = "123456";
    protected AccountServer server;
    protected Host host;

    @Before
    public void setUpHost() throws Exception {
        // Port 0 lets the server take a free port, which url() reads back.
        server = new AccountServer(0, new File("stubs/accounts.json"));
        host = new Host();
        // SynchronousExecutor runs work on the calling thread, so a worker whose delay is marked
        // as met has finished before the next statement.
        WorkManagerTestInitHelper.initializeTestWorkManager(host.app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Static flags survive between tests in one process, so each test starts from false.
        Application.isOpenConnect = false;
        Application.isConnected = false;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected String url(String path) {
        return "http://127.0.0.1:" + server.getPort() + path;
    }

    /** What a first run and the accepted terms leave stored. */
    protected void configured() {
        // Writes the same keys that UserDefaults reads, so the app sees a finished first run
        // without going through it.
        prefs().edit().putString("configURL", url("/login")).putString("pushUrl", url("/push"))
                .putBoolean("tos", true).commit();
    }

    /** What a sign-in with PIN leaves stored, with the account's two-server list. */
    protected void signedIn() {
        configured();
        // The PIN is stored as both username and password, beside a two-entry server list in the
        // shape that the app parses.
        prefs().edit().putString("userName", PIN).putString("password", PIN).putString("udid", "device-1")
                .putString("serverList", "[" + server("127.0.0.2", "Dubai 1", 1) + "," + server("127.0.0.3", "Dubai 2", 2) + "]")
                .putString("remainingDays", "30").putString("validity", "2099-12-31").putBoolean("loggedIn", true).commit();
    }

    /** Types the PIN on a new login screen and presses Sign In. */
    protected LoginActivity signIn(String pin) {
        LoginActivity activity = host.launch(LoginActivity.class, new Intent());
        ((TextInputLayout) activity.findViewById(R.id.password_form)).getEditText().setText(pin);
        activity.findViewById(R.id.email_sign_in_button).performClick();
        return activity;
    }

    protected static String server(String ip, String name, int network) {
        return "{\"ip\":\"" + ip + "\",\"bundleName\":\"Gold\",\"ipName\":\"" + name + "\",\"note\":\"\",\"typeTxt\":\"AnyConnect\","
                + "\"priority\":\"1\",\"config\":\"\",\"type\":1,\"network\":" + network + "}";
    }

    protected android.content.SharedPreferences prefs() {
        return host.app.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static void grant(Context context, String... permissions) {
        // Grants through Robolectric's shadow of the application, so permission checks made
        // through it pass.
        shadowOf((android.app.Application) context.getApplicationContext()).grantPermissions(permissions);
    }
}
