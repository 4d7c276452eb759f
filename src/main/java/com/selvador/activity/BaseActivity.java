/*
 * Base screen shared by the app's activities. It offers a reusable blocking progress dialog, a
 * switch to DemoActivity, reading of the credentials and device-id files, and the start of a VPN
 * connection. connectWithCredentials stores the credentials and the selected server's ip before
 * anything starts, because OpenVpnService reads them from UserDefaults rather than from the
 * intent. The intent carries only a profile UUID, which GrantPermissionsActivity passes on to the
 * service.
 */
package com.selvador.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;

import app.openconnect.VpnProfile;
import app.openconnect.core.ProfileManager;

import com.utils.UserDefaults;
import com.selvador.Application;
import com.selvador.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.json.JSONArray;

public class BaseActivity extends AppCompatActivity {
    /** The credentials file on external storage: "username~~password". */
    public static final String CREDENTIALS_FILE = "credentials.txt";

    private ProgressDialog progressDialog;

    public void showProgressBar() {
        // Created once and reused; it is not cancelable, so the user cannot dismiss it while work
        // runs.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Please wait…");
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    public void hideProgressBar() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void openDemoActivity() {
        startActivity(new Intent(this, DemoActivity.class));
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    /** Starts the VPN to the selected server of the stored list with these credentials. */
    public void connectWithCredentials(String username, String password) {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        try {
            // Example: with the list [{ip:A},{ip:B}] and selected position 1, the server is B. Bad
            // JSON, a missing ip or an out-of-range position throws here, and the method returns
            // before anything is saved or started.
            String server = new JSONArray(defaults.getServerList())
                    .getJSONObject(defaults.getSelectedServerPos()).getString("ip");
            defaults.setUserName(username);
            defaults.setPassword(password);
            defaults.setAnyConnectServer(server);
            defaults.save();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Reuses the first registered profile and creates one only when none exists, so repeated
        // connects share one UUID.
        VpnProfile profile = ProfileManager.getProfiles().isEmpty()
                ? ProfileManager.create("1.1.1.1") : ProfileManager.getProfiles().iterator().next();
        Application.isOpenConnect = true;
        Intent intent = new Intent(this, GrantPermissionsActivity.class);
        intent.putExtra(getPackageName() + ".UUID", profile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    public void retryLogin(String username, String password) {
        connectWithCredentials(username, password);
    }

    public String readFile() {
        return readExternalFile(CREDENTIALS_FILE);
    }

    public String readUdidFile() {
        return readExternalFile(Application.UDID_FILE);
    }

    private String readExternalFile(String name) {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        if (!file.isFile()) {
            return null;
        }
        try {
            // Trimmed, so a trailing newline in the file does not become part of the value; null
            // when the file is absent or unreadable.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** A device id made from the seed, for devices without ANDROID_ID. */
    public String UniqueDeviceId(String seed) {
        // Random on each call: the same seed gives a different id every time, in the form seed-<32
        // hex digits>.
        return seed + "-" + UUID.randomUUID().toString().replace("-", "");
    }
}
