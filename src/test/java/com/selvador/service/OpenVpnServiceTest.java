/*
 * Tests the VPN side without a real tunnel: the consent activity when the user refuses, the
 * service ending in state 6 without stored credentials, and the service's static formatters.
 * withProfile() creates a profile and passes its UUID under the package-name-prefixed extra that
 * the service and the consent activity are given.
 */
package com.selvador.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.selvador.AppTest;
import com.selvador.activity.GrantPermissionsActivity;

import app.openconnect.core.ProfileManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowVpnService;

public class OpenVpnServiceTest extends AppTest {
    private Intent withProfile() {
        return new Intent().putExtra(host.app.getPackageName() + ".UUID", ProfileManager.create("1.1.1.1").getUUID().toString());
    }

    @Test
    public void refusedConsentStartsNoService() {
        Intent consent = new Intent("consent");
        // A non-null prepare result means consent is still needed; cancelling it must finish the
        // activity and start no service.
        ShadowVpnService.setPrepareResult(consent);
        GrantPermissionsActivity activity = host.launch(GrantPermissionsActivity.class, withProfile());
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void missingCredentialsFailToDisconnected() {
        signedIn();
        host.service.onStartCommand(withProfile(), 0, 1);
        host.waitFor(() -> host.service.getConnectionState() == 6);
    }

    @Test
    public void formatsElapsedTimeAndByteCounts() {
        // 3665 seconds ago is 1 h, 1 min and 5 s; 999 stays in bytes, 1500 with SI units is 1.5
        // kB, and 1048576 in binary units is 1.0 MiB.
        assertEquals("1:01:05", OpenVpnService.formatElapsedTime(System.currentTimeMillis() - 3665_000));
        assertEquals("999 B", OpenVpnService.humanReadableByteCount(999, true));
        assertEquals("1.5 kB", OpenVpnService.humanReadableByteCount(1500, true));
        assertEquals("1.0 MiB", OpenVpnService.humanReadableByteCount(1024 * 1024, false));
    }
}
