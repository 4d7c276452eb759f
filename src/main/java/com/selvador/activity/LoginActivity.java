/*
 * Collects a password, makes sure a device identifier exists, and posts both to a login endpoint
 * whose base URL is read from UserDefaults. A successful JSON reply stores the credentials, server
 * list, expiry and validity, then calls connectWithCredentials. It next either registers the push
 * ID or goes straight on, then schedules a one-shot auto-logout twelve hours ahead and calls
 * openDemoActivity. Failures keep the user here with a message in tvStatus. Network calls
 * subscribe on the io scheduler and observe on the main thread, so their callbacks may touch views
 * directly.
 */
package com.selvador.activity;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.textfield.TextInputLayout;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.utils.AutoLogout;
import com.utils.KeyboardControl;
import com.utils.TimeInterval;
import com.utils.UserDefaults;
import com.selvador.Application;
import com.selvador.R;
import com.selvador.requestHandler.ApiUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    private TextInputLayout user_form, password_form;
    private RelativeLayout btnSignIn;
    private TextView tvStatus;
    /**
     * Device identifier sent with the login. onCreate fills it from UserDefaults or
     * readUdidFile(); otherwise attemptSignIn creates it and persists it.
     */
    String udid;

    /**
     * Queues AutoLogout to run once, twelve hours from now, with no constraints. Because the work
     * is unique and uses REPLACE, each successful login cancels any pending job and restarts the
     * twelve-hour wait instead of adding a second job. If the worker asks for a retry, WorkManager
     * retries with linear backoff starting at the minimum allowed delay.
     */
    private void scheduleAutoLogout() {
        OneTimeWorkRequest logoutAfter12hours = new OneTimeWorkRequest.Builder(AutoLogout.class).setInitialDelay(12, TimeUnit.HOURS)
                .setConstraints(Constraints.NONE)
                .setBackoffCriteria(
                        BackoffPolicy.LINEAR,
                        OneTimeWorkRequest.MIN_BACKOFF_MILLIS,
                        TimeUnit.MILLISECONDS)
                .addTag("AutoLogout")
                .build();

        WorkManager
                .getInstance(getApplicationContext())
                .enqueueUniqueWork("AutoLogout", ExistingWorkPolicy.REPLACE, logoutAfter12hours);
    }

    /**
     * Sends the stored push ID, user name, device type and custom app ID to the push URL that
     * SplashActivity saved from the config document.
     */
    private void updatePushID() {
        UserDefaults defaults = new UserDefaults(this.getApplicationContext());
        ApiUtils.getAPIService().setPush(defaults.getPushUrl(), defaults.getUserName(), defaults.getOneSignalID(), Application.getInstance().deviceType, Application.getInstance().customAppID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<String>() {
                    @Override
                    public void onNext(@NonNull String response) {
                        // Success and error end the same way, so a failed push registration does
                        // not stop the login. Both hide the progress bar, schedule the auto-logout
                        // and call openDemoActivity.
                        hideProgressBar();
                        Log.e("Update Push : ", response);
                        scheduleAutoLogout();
                        openDemoActivity();
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        hideProgressBar();
                        Log.e("Update Push : ", e.toString());
                        e.printStackTrace();
                        scheduleAutoLogout();
                        openDemoActivity();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Shows the progress bar and then posts the login with a fixed key and type and a fixed suffix
     * appended to the password. Every branch in the callbacks below ends by hiding the progress
     * bar, either directly or through updatePushID.
     */
    void performLogin(String baseURL, String username, String password, String udid) {
        showProgressBar();
        String key = "275";
        String type = "4";
        ApiUtils.getAPIService().login(baseURL, username, password + "-883765", udid, key, type, Application.getInstance().customAppID)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DisposableObserver<String>() {


                    @Override
                    public void onError(@NonNull Throwable e) {
                        hideProgressBar();
                        // A network failure always shows this message. When a server list from an
                        // earlier successful login is stored, it still goes on to connect with the
                        // entered credentials.
                        tvStatus.setText("Could not connect to server.");
                        tvStatus.setVisibility(View.VISIBLE);
                        e.printStackTrace();
                        UserDefaults defaults = new UserDefaults(getApplicationContext());
                        if (!defaults.getServerList().isEmpty()) {
                            // observeOn already puts this callback on the main thread, so
                            // runOnUiThread runs the runnable at once rather than posting it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    connectWithCredentials(username, password);
                                }
                            });
                        }
                    }

                    @Override
                    public void onNext(@NonNull String response) {
                        // A null or empty body is reported as "Invalid Response". Any other body
                        // must parse as a JSON object with a string response_code, or the catch
                        // below shows the exception text.
                        if (response != null && (!response.equalsIgnoreCase(""))) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String response_code = jsonObject.getString("response_code");
                                // Only code "1" counts as success; any other code shows the
                                // server's "message" field. On success, expire_in_days, ip_bundle
                                // and validity_date must all be present, because getString and
                                // getJSONArray throw JSONException when a key is missing.
                                if (response_code.equals("1")) {
                                    String expire_in_days = jsonObject.getString("expire_in_days");
                                    JSONArray serverArray = jsonObject.getJSONArray("ip_bundle");
                                    String validity = jsonObject.getString("validity_date");


                                    // An empty ip_bundle ends the login with only the progress bar
                                    // hidden: nothing is saved and no status text is shown.
                                    if (serverArray != null && (serverArray.length() > 0)) {
                                        UserDefaults defaults = new UserDefaults(getApplicationContext());
                                        defaults.setUserName(username);
                                        defaults.setPassword(password);
                                        defaults.setServerList(serverArray.toString());
                                        defaults.setRemainingDays(expire_in_days);
                                        defaults.setLoggedIn(true);
                                        defaults.setValidity(validity);
                                        defaults.setNextRefreshTime(TimeInterval.getNextRefreshTime());

                                        defaults.save();

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                connectWithCredentials(username, password);
                                            }
                                        });

                                        // With no push ID stored, the push update is skipped and
                                        // the login finishes here. Otherwise updatePushID finishes
                                        // it from its own callbacks.
                                        if (defaults.getOneSignalID().isEmpty()) {
                                            hideProgressBar();
                                            scheduleAutoLogout();
                                            openDemoActivity();
                                        } else {
                                            updatePushID();
                                        }
                                    } else {
                                        hideProgressBar();
                                    }
                                } else {
                                    hideProgressBar();
                                    String msg = jsonObject.getString("message");
                                    tvStatus.setVisibility(View.VISIBLE);
                                    tvStatus.setText(msg);
                                }
                            } catch (Exception e) {
                                // Parse errors and missing keys land here. Unlike the other
                                // branches, this one sets the text without changing the visibility
                                // of tvStatus.
                                hideProgressBar();
                                e.printStackTrace();
                                tvStatus.setText(e.getLocalizedMessage() + ". please contact admin.");
                            }
                        } else {
                            hideProgressBar();
                            tvStatus.setText("Invalid Response");
                            tvStatus.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Makes sure a device ID exists before logging in. On first use it takes ANDROID_ID, or
     * UniqueDeviceId(...) when that is null, saves it to UserDefaults, and asks for
     * external-storage write permission. The login proceeds whether the permission is granted or
     * denied; only a grant also writes the ID to a file. When udid is already known, it is saved
     * again and the login starts at once.
     */
    void attemptSignIn() {
        String password = password_form.getEditText().getText().toString().trim();
        if (udid == null || udid.length() == 0) {
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            if (deviceId == null) {
                deviceId = UniqueDeviceId("chabivpn");
            }
            udid = deviceId;

            UserDefaults defaults = new UserDefaults(getApplicationContext());
            defaults.setUdid(udid);
            defaults.save();

            Permissions.check(this/*context*/, Manifest.permission.WRITE_EXTERNAL_STORAGE, null/*rationale*/, new PermissionHandler() {
                @Override
                public void onGranted() {
                    // The file write runs on a background runnable and is not awaited, so
                    // performLogin starts alongside it.
                    Application.getInstance().runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            Application.getInstance().writeUDIDToSDFile(udid);
                        }
                    });
                    UserDefaults defaults = new UserDefaults(getApplicationContext());
                    // The login URL is always the config URL that SplashActivity stored in
                    // UserDefaults.
                    performLogin(defaults.getConfigURL(), password, password, udid);
                }

                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    super.onDenied(context, deniedPermissions);
                    UserDefaults defaults = new UserDefaults(getApplicationContext());
                    performLogin(defaults.getConfigURL(), password, password, udid);
                }
            });
        } else {

            UserDefaults defaults = new UserDefaults(getApplicationContext());
            defaults.setUdid(udid);
            defaults.save();
            performLogin(defaults.getConfigURL(), password, password, udid);

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        user_form = this.findViewById(R.id.email_form);
        password_form = this.findViewById(R.id.password_form);
        btnSignIn = this.findViewById(R.id.email_sign_in_button);
        tvStatus = this.findViewById(R.id.tvStatus);

        UserDefaults defaults = new UserDefaults(getApplicationContext());

        // When the saved password or udid is missing, credentials are read from files instead,
        // which needs read permission. If the permission is denied, the form stays empty.
        if (defaults.getPassword().isEmpty() || defaults.getUdid().isEmpty()) {
            Permissions.check(this/*context*/, Manifest.permission.READ_EXTERNAL_STORAGE, null/*rationale*/, new PermissionHandler() {
                @Override
                public void onGranted() {
                    String fileUser = readFile();
                    udid = readUdidFile();
                    // The file content has the form "user~~pass", and newlines are removed before
                    // splitting, so "u1~~p1\n" gives {"u1","p1"}. It must contain "~~" for
                    // creds[1] to exist, and only the password part is put into the form.
                    if (fileUser != null && (!fileUser.isEmpty())) {
                        fileUser = fileUser.replace("\n", "");
                        String[] creds = fileUser.split("~~");

                        String user = creds[0];
                        String pass = creds[1];

                        // Posting through runOnUiThread makes the field update run on the main
                        // thread, whichever thread the permission callback arrives on.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                password_form.getEditText().setText(pass);
                            }
                        });
                    }
                }

                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    super.onDenied(context, deniedPermissions);
                }
            });
        } else {
            // With both values saved, the password and udid are taken from UserDefaults, and no
            // file is read.
            password_form.getEditText().setText(defaults.getPassword());
            udid = defaults.getUdid();
        }


        btnSignIn.setOnClickListener(view -> {

            String password = password_form.getEditText().getText().toString().trim();
            // An empty trimmed password does nothing and shows no message.
            if (password.isEmpty()) {
                return;
            }

            KeyboardControl.hideKeyboard(LoginActivity.this.getApplicationContext(), view);
            attemptSignIn();
        });
    }


    /**
     * Runs after onCreate and on every return to this screen. It refills both fields from saved
     * values only when the user name and password are both non-empty; the user field is filled
     * nowhere else.
     */
    @Override
    protected void onResume() {
        super.onResume();
        UserDefaults defaults = new UserDefaults(getApplicationContext());

        if (!(defaults.getUserName().isEmpty()) && !(defaults.getPassword().isEmpty())) {
            user_form.getEditText().setText(defaults.getUserName());
            password_form.getEditText().setText(defaults.getPassword());
            defaults.save();
        }
    }
}
