/*
 * Decides which screen the app opens first. With no stored config URL, it reads the document
 * behind Application.getInstance().ref, stores its URLs and server-list values, and then opens
 * login if the terms were accepted or the terms screen if not. With a config URL already stored,
 * it binds a VPNConnector and routes from its onUpdate callback. A live connection goes to the
 * demo screen, a pending auto-logout clears session data first, and otherwise the logged-in flag
 * chooses between demo and login or terms.
 */
package com.selvador.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.openconnect.core.VPNConnector;

import com.utils.UserDefaults;
import com.selvador.Application;
import com.selvador.R;
import com.selvador.service.OpenVpnService;

public class SplashActivity extends AppCompatActivity {
    /**
     * Set only when a config URL already exists. It stays null on the fetch path, which the null
     * checks in onPause and onDestroy allow for.
     */
    private VPNConnector mConn;

    /**
     * Each open method starts its target, finishes this activity so Back does not return to the
     * splash, and applies the same slide animation.
     */
    void openDemoActivity() {
        startActivity(new Intent(this, DemoActivity.class));
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    void openLoginActivity() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    void openTosActivity() {
        startActivity(new Intent(this, TOSActivity.class));
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    void fetchConfig() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        Application.getInstance().ref.get()
                .addOnSuccessListener(documentSnapshot -> {
                    if (documentSnapshot != null && documentSnapshot.exists()) {
                        String configUrl = documentSnapshot.getString("so_url");
                        String pushUrl = documentSnapshot.getString("push_url");

                        // If so_url is missing or empty, nothing is stored and no screen opens, so
                        // the splash stays up with no message. push_url is stored as read, even
                        // when it is null.
                        if (configUrl != null && (!configUrl.isEmpty())) {

                            defaults.setConfigURL(configUrl);
                            defaults.setPushUrl(pushUrl);

                            String etisCount = documentSnapshot.getString("valeti");
                            // Each server-list value is overwritten only when it is non-empty, so
                            // earlier stored values survive a document without them.
                            if (etisCount != null && (!etisCount.isEmpty())) {
                                defaults.setEtisalatServerList(etisCount);
                            }
                            String duCount = documentSnapshot.getString("valdu");
                            if (duCount != null && (!duCount.isEmpty())) {
                                defaults.setDuServerList(duCount);
                            }
                            defaults.save();

                            // The terms flag set by TOSActivity decides between login and the
                            // terms screen.
                            if (defaults.isTos()) {
                                openLoginActivity();
                            } else {
                                openTosActivity();
                            }
                        }

                    } else {
                        // A missing document, like a failed read below, only shows a toast. The
                        // splash stays open and nothing retries.
                        Toast.makeText(SplashActivity.this.getApplicationContext(), "Something wrong with google.", Toast.LENGTH_SHORT).show();
                    }
                }).addOnFailureListener(e -> {
            e.printStackTrace();
            Toast.makeText(SplashActivity.this.getApplicationContext(), "Somethings wrong with google.", Toast.LENGTH_SHORT).show();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        TextView tvVersion = this.findViewById(R.id.tv_version);
        try {
            String version = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            tvVersion.setText("Version: " + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        UserDefaults defaults = new UserDefaults(getApplicationContext());

        if (defaults.getConfigURL().isEmpty()) {
            fetchConfig();
        } else {

            // onUpdate receives the bound OpenVpnService, and every branch in it opens another
            // screen and finishes this one.
            mConn = new VPNConnector(this, true) {

                @Override
                public void onUpdate(OpenVpnService service) {
                    int connection_state = service.getConnectionState();
                    // 5 is the connected state
                    if (connection_state == 5) {
                        Application.isOpenConnect = true;
                        Application.isConnected = true;
                        openDemoActivity();
                    } else {
                        UserDefaults defaults = new UserDefaults(getApplicationContext());

                        // A pending auto-logout stops the VPN, clears the login flag, validity,
                        // both server lists and remaining days, then resets its own flag so it
                        // runs once. The user name and password are kept, which lets LoginActivity
                        // refill them.
                        if (defaults.shouldAutoLogout()) {
                            try {
                                // A failure to stop the VPN is only logged, so the logout still
                                // completes.
                                mConn.service.stopVPN();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            defaults.setLoggedIn(false);
                            defaults.setValidity("");
                            defaults.setEtisalatServerList("");
                            defaults.setDuServerList("");
                            defaults.setRemainingDays("");
                            defaults.setShouldAutoLogout(false);
                            defaults.save();
                            if (defaults.isTos()) {
                                openLoginActivity();
                            } else {
                                openTosActivity();
                            }
                        } else if (!defaults.isLoggedIn()) {
                            if (defaults.isTos()) {
                                openLoginActivity();
                            } else {
                                openTosActivity();
                            }
                        } else {
                            openDemoActivity();
                        }
                    }


                }
            };

        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != mConn) {
            mConn.stopActiveDialog();
            mConn.unbind();
        }
    }

    @Override
    protected void onPause() {
        // Unbinding here also covers leaving for the next screen, since each open method finishes
        // this activity.
        if (null != mConn) {
            mConn.stopActiveDialog();
            mConn.unbind();
        }
        super.onPause();
    }
}
