/*
 * Checks that the terms screen shows its toolbar title and terms page, and that accepting records
 * tos and opens LoginActivity after one host step.
 */
package com.selvador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.selvador.AppTest;
import com.selvador.R;

import org.junit.Test;

public class TOSActivityTest extends AppTest {
    @Test
    public void showsTermsAndAcceptOpensLogin() {
        TOSActivity activity = host.launch(TOSActivity.class, new Intent());
        assertEquals("Selvador VPN (V1.0)", text(activity.toolbar, R.id.toolbar_title));
        WebView page = activity.findViewById(R.id.web_view);
        assertEquals("http://203.0.113.10/vt/term_of_service.html", shadowOf(page).getLastLoadedUrl());

        // Acceptance is kept as the tos preference, which SplashActivityTest sets to skip this
        // screen.
        activity.findViewById(R.id.tos).performClick();
        host.step();
        assertTrue(host.current() instanceof LoginActivity);
        assertTrue(prefs().getBoolean("tos", false));
    }
}
