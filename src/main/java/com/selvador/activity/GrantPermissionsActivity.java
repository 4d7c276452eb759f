/*
 * Bridges BaseActivity's connect request to OpenVpnService. The system consent screen is shown
 * only when it is needed, the profile UUID extra is forwarded unchanged, and the activity finishes
 * after either outcome.
 */
package com.selvador.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.selvador.service.OpenVpnService;

/** Asks Android for VPN consent, then starts OpenVpnService with the profile UUID it was given. */
public class GrantPermissionsActivity extends Activity {
    private static final int REQUEST_VPN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent consent = VpnService.prepare(this);
        if (consent != null) {
            startActivityForResult(consent, REQUEST_VPN);
        } else {
            // prepare returns null when consent already exists, so the result path runs directly
            // as if the user had accepted.
            onActivityResult(REQUEST_VPN, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refusal or any other request code starts nothing; the activity still finishes below.
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) {
            String extra = getPackageName() + ".UUID";
            startService(new Intent(this, OpenVpnService.class).putExtra(extra, getIntent().getStringExtra(extra)));
        }
        finish();
    }
}
