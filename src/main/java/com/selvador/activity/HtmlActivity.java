/*
 * Shows one of several fixed web pages in a WebView under a toolbar with an up arrow. The page is
 * chosen by the integer "value" extra of the launching intent, and pressing up acts like Back,
 * which closes the screen.
 */
package com.selvador.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selvador.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class HtmlActivity extends AppCompatActivity {
    Toolbar toolbar;

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context with ViewPumpContextWrapper sends this activity's view
        // inflation through ViewPump. It has to happen here, before onCreate inflates any layout.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html);
        toolbar = this.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        WebView view = this.findViewById(R.id.web_view);
        String url = "";
        // A missing extra falls back to 1001, so an intent without "value" shows the
        // privacy-policy page. Codes 1001 to 1005 each map to exactly one page.
        int value = getIntent().getIntExtra("value", 1001);
        if (value == 1001) {
            url = "http://203.0.113.10/tp/privacy_policy.html";
        } else if (value == 1002) {
            url = "http://203.0.113.10/tp/disclaimer.html";
        } else if (value == 1003) {
            url = "http://203.0.113.10/tp/term_of_service.html";
        } else if (value == 1004) {
            url = "http://203.0.113.10/tp/about.html";
        } else if (value == 1005) {
            url = "http://203.0.113.10/tp/faq.html";
        } else {
            // Any other code returns before loadUrl, so the WebView stays empty while the toolbar
            // still works.
            return;
        }
        view.loadUrl(url);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The up arrow behaves like Back. True is returned for every item, so no item falls
            // through to default menu handling.
            super.onBackPressed();
        }
        return true;
    }
}
