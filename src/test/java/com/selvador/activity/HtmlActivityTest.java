/*
 * Checks which page HtmlActivity loads for its value extra, read back from the WebView shadow's
 * last loaded URL, and that the toolbar's home item finishes the activity.
 */
package com.selvador.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.selvador.AppTest;
import com.selvador.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class HtmlActivityTest extends AppTest {
    private String pageOf(Intent intent) {
        HtmlActivity activity = host.launch(HtmlActivity.class, intent);
        return shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void loadsThePageOfItsValue() {
        // 1002 selects the disclaimer page and a missing extra the privacy-policy page; an
        // unlisted value such as 7 loads nothing, so the last URL is null.
        assertEquals("http://203.0.113.10/tp/disclaimer.html", pageOf(new Intent().putExtra("value", 1002)));
        assertEquals("http://203.0.113.10/tp/privacy_policy.html", pageOf(new Intent()));
        assertNull(pageOf(new Intent().putExtra("value", 7)));
    }

    @Test
    public void toolbarBackClosesIt() {
        HtmlActivity activity = host.launch(HtmlActivity.class, new Intent().putExtra("value", 1005));
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
