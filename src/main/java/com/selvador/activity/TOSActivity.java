/*
 * Shows the terms-of-service page in a WebView, with the app name and version in a custom toolbar
 * title. Tapping the tos view records acceptance through the Tos flag in UserDefaults, which
 * SplashActivity checks, and replaces this screen with the login screen.
 */
package com.selvador.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.utils.UserDefaults;
import com.selvador.R;

public class TOSActivity extends AppCompatActivity {
    Toolbar toolbar;

    /**
     * The flag is saved before leaving, so later launches go from SplashActivity straight to login
     * instead of back here.
     */
    void acceptTos() {
        UserDefaults defaults = new UserDefaults(getApplicationContext());
        defaults.setTos(true);
        defaults.save();

        startActivity(new Intent(this, LoginActivity.class));
        finish();
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tos);
        toolbar = this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The up arrow and default title are hidden; toolbar_title carries the text instead.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        TextView app_title = toolbar.findViewById(R.id.toolbar_title);
        try {
            String version = this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // For example, version x shows "<app name> (Vx)". If the package lookup fails, only
            // the app name is shown.
            app_title.setText(getResources().getString(R.string.app) + " (V" + version + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            app_title.setText(R.string.app);
        }

        WebView view = this.findViewById(R.id.web_view);

        view.loadUrl("http://203.0.113.10/vt/term_of_service.html");

        this.findViewById(R.id.tos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptTos();
            }
        });

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // True is returned for every item; the home item behaves like Back.
            super.onBackPressed();
        }
        return true;
    }
}
