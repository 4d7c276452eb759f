/*
 * Runs the main VPN screen: a list of servers read from stored JSON, a connect button, and a panel
 * that shows connection progress and live traffic numbers. onCreate builds the views and the list
 * from UserDefaults. onResume binds a VPNConnector whose onUpdate callback drives
 * updateOpenConnectUI and updateStatsUI on the UI thread, and starts a repeating auto-logout
 * check; onPause cancels that check and unbinds the connector. Connecting saves the chosen server
 * address and passes a VpnProfile UUID to GrantPermissionsActivity, while refreshServers makes
 * sure a device id exists and calls loginUser, whose reply overwrites the stored server list and
 * refills the adapter. State is shared through serverList, mConn, UDID and the static flags
 * Application.isOpenConnect and Application.isConnected.
 */
package com.selvador.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.openconnect.VpnProfile;
import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;

import com.github.lzyzsd.circleprogress.CircleProgress;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.utils.TimeInterval;
import com.utils.UserDefaults;
import com.selvador.Application;
import com.selvador.R;
import com.selvador.adapter.ServerConnectListAdapter;
import com.selvador.model.Server;
import com.selvador.requestHandler.ApiUtils;
import com.selvador.service.OpenVpnService;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DemoActivity extends BaseActivity implements View.OnClickListener, ServerConnectListAdapter.ServerClickChangedListener {

    private TextView tvStatus;
    private TextView actionRefresh, no_server_text, validity_text_toolbar;
    private ImageView help,refresh,logout, connected_status_icon;
    private RelativeLayout serverlistLayout, connecting_progress_layout, connection_connected_layout;
    private FrameLayout connection_layout;
    private RecyclerView mRecyclerView;
    private ServerConnectListAdapter adapter;
    private Button bt_connect, cancel_connection, disconnect_connection;
    private TextView upload_speed_text, upload_volume_text, download_speed_text, download_volume_text;
    private Chronometer session_time_text;
    private CircleProgress connection_progress_circle;
    boolean wasConnected = true;

    /**
     * Every parseServerList call replaces this field with a new list, and each item's isConnected
     * flag marks the selected server; the adapter was handed this list's reference in onCreate.
     */
    ArrayList<Server> serverList = new ArrayList<>();
    /**
     * Created in each onResume and unbound in onPause, so it is null until the first onResume;
     * stopVpn checks for null before using it.
     */
    private VPNConnector mConn;
    private SwipeRefreshLayout swipe_refresh_layout;
    /**
     * Device id sent with the login request; filled by loadDeviceId from UserDefaults or the
     * credentials file, or by refreshServers from the system ANDROID_ID.
     */
    private String UDID;
    /**
     * Created anew by checkAutoLogout on every onResume; onPause removes the current runnable from
     * this handler.
     */
    private Handler logoutHandler;
    private Runnable logoutRunnable;
    /**
     * Delay in milliseconds between auto-logout checks, so 5000 means one check every 5 seconds.
     */
    public long HANDLER_INTERVAL = 5000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);

        Toolbar toolbar = findViewById(R.id.custom_connect_toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar can return null, so the toolbar display options are set only when an
        // action bar exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        no_server_text = findViewById(R.id.no_server_text);
        connection_progress_circle = findViewById(R.id.connection_progress);
        tvStatus = findViewById(R.id.connected_status_text);
        connected_status_icon = findViewById(R.id.connected_status_icon);
        TextView expiry_text1 = findViewById(R.id.expiry_text1);
        validity_text_toolbar = findViewById(R.id.validity_text_new);
        swipe_refresh_layout = findViewById(R.id.swipe_refresh_layout);
        actionRefresh = findViewById(R.id.actionRefresh);
        help = findViewById(R.id.help);
        refresh = findViewById(R.id.refresh);
        logout = findViewById(R.id.logout);
        serverlistLayout = findViewById(R.id.serverlistLayout);
        connection_layout = findViewById(R.id.connectionLayout);
        connecting_progress_layout = findViewById(R.id.connecting_progress_layout);
        connection_connected_layout = findViewById(R.id.connection_connected_layout);
        bt_connect = findViewById(R.id.bt_connect);
        cancel_connection = findViewById(R.id.cancel_connection);
        upload_speed_text = findViewById(R.id.upload_speed_text);
        upload_volume_text = findViewById(R.id.upload_volume_text);
        download_speed_text = findViewById(R.id.download_speed_text);
        download_volume_text = findViewById(R.id.download_volume_text);
        session_time_text = findViewById(R.id.session_time_text);
        disconnect_connection = findViewById(R.id.disconnect_connection);
        bt_connect.setOnClickListener(this);
        cancel_connection.setOnClickListener(this);
        disconnect_connection.setOnClickListener(this);

        help.setOnClickListener(this);
        logout.setOnClickListener(this);
        refresh.setOnClickListener(this);

        // loadDeviceId may ask for a permission and finish later, so UDID can still be null when
        // onCreate carries on.
        loadDeviceId();

        UserDefaults _userDefaults = new UserDefaults(getApplicationContext());

        serverList = parseServerList(_userDefaults.getServerList());
        // Every flag is cleared first, so at most the saved position below ends up marked as
        // selected.
        for (int i = 0; i < serverList.size(); i++) {
            serverList.get(i).isConnected = false;
        }

        int pos = new UserDefaults(getApplicationContext()).getSelectedServerPos();

        // The bound check skips a saved position that lies beyond the current list; for example, a
        // saved position of 3 with 2 servers leaves no server marked.
        if (pos < serverList.size())
            serverList.get(pos).isConnected = true;

        mRecyclerView = findViewById(R.id.list_view_server_list);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setClipToPadding(true);

        // The activity is passed as the click listener, so taps on list rows arrive in
        // onServerClick.
        adapter = new ServerConnectListAdapter(this, serverList, true, this);

        mRecyclerView.setAdapter(adapter);
        // A stored remaining-days value of "zero" (any letter case) shows "Expired"; any other
        // value shows the stored validity text.
        if(_userDefaults.getRemainingDays().equalsIgnoreCase("zero")){
            validity_text_toolbar.setText("Expired");
        }
        else {
            validity_text_toolbar.setText(_userDefaults.getValidity());
        }
        // Pull-to-refresh only re-parses the list already held in UserDefaults into serverList and
        // stops the spinner; it makes no network call.
        swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                serverList = parseServerList(new UserDefaults(getApplicationContext()).getServerList());
                swipe_refresh_layout.setRefreshing(false);
            }
        });

        try {
            if (_userDefaults.getServerList().isEmpty()) {
                no_server_text.setVisibility(View.VISIBLE);
            } else {
                no_server_text.setVisibility(View.GONE);
            }
            // The stored value is used as-is, so "12" reads "12 Days Remaining"; any exception in
            // this block is printed and the screen stays as it is.
            expiry_text1.setText(_userDefaults.getRemainingDays() + " Days Remaining");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts a runnable that runs at once and then re-posts itself every HANDLER_INTERVAL ms. It
     * logs out only when the stored auto-logout flag is set and Application.isConnected is false.
     * logout() finishes the activity, and the onPause that follows removes the re-posted callback,
     * which ends the loop.
     */
    private void checkAutoLogout (){
        logoutHandler = new Handler();
        logoutRunnable = new Runnable() {
            @Override
            public void run() {
                UserDefaults _userDefaults = new UserDefaults(getApplicationContext());
                if(_userDefaults.shouldAutoLogout() && !Application.isConnected){
                    stopVpn();
                    logout();
                }
                logoutHandler.postDelayed(this, HANDLER_INTERVAL);
            }
        };
        logoutHandler.post(logoutRunnable);
    }

    @Override
    protected void onPause() {
        // logoutHandler and mConn are both set in onResume, which the lifecycle always runs before
        // onPause, so neither is null here.
        logoutHandler.removeCallbacks(logoutRunnable);
        mConn.stopActiveDialog();
        mConn.unbind();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new connector is built on each resume. onUpdate sends its work to the UI thread with
        // runOnUiThread because that work changes views.
        mConn = new VPNConnector(this, true) {
            @Override
            public void onUpdate(final OpenVpnService service) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Traffic numbers are drawn only in state 5, the state that
                        // updateOpenConnectUI shows as connected. The state screen update below
                        // runs every time and returns early by itself when isOpenConnect is false.
                        if (Application.isOpenConnect) {
                            int cState = mConn.service.getConnectionState();
                            if (cState == 5) {
                                updateStatsUI(service);
                            }
                        }

                        updateOpenConnectUI(service);
                    }
                });
            }
        };
        checkAutoLogout();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_connect:
                connectClicked();
                break;
            // Cancel and disconnect are handled the same way: stop the VPN and switch straight
            // back to the server list, without waiting for a state 6 update.
            case R.id.cancel_connection:
            case R.id.disconnect_connection:
                stopVpn();
                serverlistLayout.setVisibility(View.VISIBLE);
                bt_connect.setVisibility(View.VISIBLE);
                connection_layout.setVisibility(View.GONE);
                break;
            case R.id.logout:
                showLogoutDialog();
                break;
            case R.id.help:
                showInfoDialog();
                break;
            case R.id.refresh:
                refreshServers();
                break;

        }
    }

    /**
     * Uses the position saved in UserDefaults, not the adapter's flags; a position outside the
     * list gives null and the tap does nothing. isOpenConnect is set before connecting so that
     * later onUpdate calls draw the connection states.
     */
    private void connectClicked() {
        int pos = new UserDefaults(getApplicationContext()).getSelectedServerPos();


        Server server = pos < serverList.size() ? serverList.get(pos) : null;
        if (server != null) {
            Application.isOpenConnect = true;
            Log.d("server", pos + " " + server.ip);
            connectToServer(server.ip);
        }
    }

    /**
     * Any exception from the status view is printed and ignored.
     */
    private void setStatusText(String text) {
        try {
            tvStatus.setText(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startOpenConnectVPN(VpnProfile ovpnProfile) {
        Intent intent = new Intent(DemoActivity.this, GrantPermissionsActivity.class);
        // The extra's key is the package name plus ".UUID", e.g. "com.selvador.UUID", and its
        // value is the profile's UUID as a string.
        intent.putExtra(DemoActivity.this.getPackageName() + ".UUID", ovpnProfile.getUUID().toString());
        intent.setAction(Intent.ACTION_MAIN);
        startActivity(intent);
    }

    /**
     * Reads the state from mConn.service rather than from the parameter, and returns early when
     * OpenConnect is not active or no service is bound yet. States 1, 3 and 4 show the progress
     * layout with the circle at 50, 80 and 20. State 5 swaps in the connected layout, and state 6
     * brings back the server list. Any other state leaves the screen unchanged.
     */
    private void updateOpenConnectUI(OpenVpnService service) {
        if (!Application.isOpenConnect)
            return;
        if (mConn == null || mConn.service == null) {
            return;
        }
        int cState = mConn.service.getConnectionState();

        switch (cState) {

            case 1:
                setStatusText(getString(R.string.authenticating));
                serverlistLayout.setVisibility(View.GONE);
                connection_layout.setVisibility(View.VISIBLE);
                connecting_progress_layout.setVisibility(View.VISIBLE);
                connection_connected_layout.setVisibility(View.GONE);
                // Application.isConnected set in these branches is what checkAutoLogout and
                // updateStatsUI read to decide whether a VPN session is up.
                Application.isConnected = false;
                connected_status_icon.setImageResource(R.drawable.ic_loading);
                connection_progress_circle.setProgress(50);
                break;
            case 3:
                setStatusText(getString(R.string.authenticated));
                serverlistLayout.setVisibility(View.GONE);
                connection_layout.setVisibility(View.VISIBLE);
                connecting_progress_layout.setVisibility(View.VISIBLE);
                connection_connected_layout.setVisibility(View.GONE);
                connected_status_icon.setImageResource(R.drawable.ic_loading);
                connection_progress_circle.setProgress(80);
                Application.isConnected = false;
                break;
            case 4:
                setStatusText(getString(R.string.connecting));
                serverlistLayout.setVisibility(View.GONE);
                connection_layout.setVisibility(View.VISIBLE);
                connecting_progress_layout.setVisibility(View.VISIBLE);
                connection_connected_layout.setVisibility(View.GONE);
                connected_status_icon.setImageResource(R.drawable.ic_loading);
                connection_progress_circle.setProgress(20);
                Application.isConnected = false;
                break;
            case 5:
                setStatusText(getString(R.string.connected));
                serverlistLayout.setVisibility(View.GONE);
                connection_layout.setVisibility(View.VISIBLE);
                connecting_progress_layout.setVisibility(View.GONE);
                connection_connected_layout.setVisibility(View.VISIBLE);
                connected_status_icon.setImageResource(R.drawable.ic_done_black_24dp);
                Application.isConnected = true;
                wasConnected = true;
                break;
            case 6:
                setStatusText(getString(R.string.disconnected));
                serverlistLayout.setVisibility(View.VISIBLE);
                connection_layout.setVisibility(View.GONE);
                connected_status_icon.setImageResource(R.drawable.ic_cancel_black);
                Application.isConnected = false;
                break;
        }
    }

    void updateStatsUI(OpenVpnService service) {
        try {
            // Falls back to the server list when not connected or when the connector's stats are
            // not valid. Otherwise it fills the elapsed time from service.startTime and the four
            // traffic fields.
            if (!Application.isConnected || !mConn.statsValid) {
                serverlistLayout.setVisibility(View.VISIBLE);
                connection_layout.setVisibility(View.GONE);
            } else {
                serverlistLayout.setVisibility(View.GONE);
                connection_layout.setVisibility(View.VISIBLE);
                connection_connected_layout.setVisibility(View.VISIBLE);
                connecting_progress_layout.setVisibility(View.GONE);

                session_time_text.setText(OpenVpnService.formatElapsedTime(service.startTime.getTime()));
                // The boolean passed to humanReadableByteCount is true for the deltaStats values
                // shown as speeds and false for the newStats totals shown as volumes.
                upload_speed_text.setText(OpenVpnService.humanReadableByteCount(mConn.deltaStats.txBytes, true));
                upload_volume_text.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.txBytes, false));
                download_speed_text.setText(OpenVpnService.humanReadableByteCount(mConn.deltaStats.rxBytes, true));
                download_volume_text.setText(OpenVpnService.humanReadableByteCount(mConn.newStats.rxBytes, false));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The server address is saved to UserDefaults before any profile is started. The first
     * existing profile is reused, and a new one is created only when ProfileManager holds none.
     */
    void connectToServer(String server) {

        UserDefaults _userDefaults = new UserDefaults(getApplicationContext());
        _userDefaults.setAnyConnectServer(server);
        _userDefaults.save();
        VpnProfile vpnProfile;

        if (ProfileManager.getProfiles().size() > 0) {

            vpnProfile = ProfileManager.getProfiles().iterator().next();
        } else {
            vpnProfile = ProfileManager.create("1.1.1.1");
        }
        startOpenConnectVPN(vpnProfile);
    }


    /**
     * Shows the progress bar, then sends the login request with a fixed suffix added to the
     * password, two fixed arguments and the app's customAppID. Work runs on the io scheduler and
     * results arrive on the main thread.
     */
    void loginUser(final String baseURL, final String userName, final String password, String UDID) {

        showProgressBar();
        ApiUtils.getAPIService().login(baseURL, userName, password+"-883765", UDID, "275", "4", Application.getInstance().customAppID).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new DisposableObserver<String>() {

                              @Override
                              public void onNext(String s) {
                                  hideProgressBar();
                                  // A null or empty reply falls through to "Could not refresh". A
                                  // response_code of "1" reads expire_in_days, ip_bundle and
                                  // validity_date, and a missing key throws into the catch below.
                                  if (s != null && !s.equalsIgnoreCase("")) {
                                      try {
                                          JSONObject jsonResponse = new JSONObject(s);
                                          JSONArray jsonArray = null;
                                          if (jsonResponse.getString("response_code").equals("1")) {
                                              String remaining_days = jsonResponse.getString("expire_in_days");

                                              jsonArray = jsonResponse.getJSONArray("ip_bundle");
                                              String validity_date = jsonResponse.getString("validity_date");

                                              // Nothing is stored unless ip_bundle has at least
                                              // one entry, so an empty bundle leaves the old data
                                              // and screen unchanged and shows no message.
                                              if (jsonArray != null && jsonArray.length() > 0) {

                                                  UserDefaults _userDefaults = new UserDefaults(getApplicationContext());
                                                  _userDefaults.setUserName(userName);
                                                  // The stored password is the plain argument, without
                                                  // the suffix that was added for the request.
                                                  _userDefaults.setPassword(password);
                                                  _userDefaults.setServerList(jsonArray.toString());
                                                  _userDefaults.setRemainingDays(remaining_days);
                                                  _userDefaults.setLoggedIn(true);
                                                  _userDefaults.setValidity(validity_date);
                                                  _userDefaults.setNextRefreshTime(TimeInterval.getNextRefreshTime());
                                                  _userDefaults.save();
                                                  if (!_userDefaults.getServerList().isEmpty()) {
                                                      no_server_text.setVisibility(View.GONE);

                                                      // parseServerList also assigns the field, so this
                                                      // local and this.serverList point to the same new
                                                      // list, keeping the indexes used by onServerClick in
                                                      // step with what addData receives.
                                                      ArrayList<Server> serverList = parseServerList(_userDefaults.getServerList());
                                                      for (int i = 0; i < serverList.size(); i++) {
                                                          serverList.get(i).isConnected = false;
                                                      }

                                                      int pos = new UserDefaults(getApplicationContext()).getSelectedServerPos();

                                                      if (pos < serverList.size())
                                                          serverList.get(pos).isConnected = true;
                                                      adapter.addData(serverList);

                                                  } else {
                                                      no_server_text.setVisibility(View.VISIBLE);
                                                  }

                                              }
                                          } else {
                                              // Any response_code other than "1" shows the
                                              // server's message text in the status view.
                                              String message = jsonResponse.getString("message");
                                              tvStatus.setText(message);
                                          }
                                      } catch (Exception e) {
                                           hideProgressBar();
                                           e.printStackTrace();
                                          tvStatus.setText("Could not refresh");
                                      }
                                  } else {
                                      tvStatus.setText("Could not refresh");
                                  }

                              }

                              @Override
                              public void onError(Throwable e) {
                                  hideProgressBar();
                                  tvStatus.setText("Could not refresh");
                                  e.printStackTrace();
                                  if (!new UserDefaults(getApplicationContext()).getServerList().isEmpty()) {
                                      runOnUiThread(new Runnable() {
                                          @Override
                                          public void run() {
                                              retryLogin(userName, password);
                                          }
                                      });

                                  }


                              }

                              @Override
                              public void onComplete() {

                              }
                          }
                );
    }


    /**
     * Assigns a new empty list to this.serverList before parsing and adds each parsed item to it.
     * Every object needs all nine keys. A missing key or bad JSON jumps to the catch, which
     * returns a new empty list while the field keeps the items parsed so far. For example, three
     * entries where the third lacks "note" leave two items in the field and return an empty list;
     * an empty string also returns an empty list.
     */
    ArrayList<Server> parseServerList(String serverList) {
        this.serverList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(serverList);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject != null) {

                    String server = jsonObject.getString("ip");
                    String bundle = jsonObject.getString("bundleName");
                    String ipName = jsonObject.getString("ipName");
                    String note = jsonObject.getString("note");
                    String typeTxt = jsonObject.getString("typeTxt");
                    String priority = jsonObject.getString("priority");
                    String config = jsonObject.getString("config");
                    int type = jsonObject.getInt("type");
                    int network = jsonObject.getInt("network");


                    Server _item = new Server();
                    _item.ip = server;
                    _item.bundleName = bundle;
                    _item.ipName = ipName;
                    _item.note = note;
                    _item.typeTxt = typeTxt;
                    _item.priority = priority;
                    _item.type = type;
                    _item.config = config;
                    _item.network = network;

                    this.serverList.add(_item);
                }
            }
            return this.serverList;

        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }
    /**
     * The dialog closes on back, on a tap outside it, or on its close icon. Its user id field
     * shows the stored password value.
     */
    void showInfoDialog() {
        UserDefaults _userDefaults = new UserDefaults(getApplicationContext());
        final Dialog dialog = new Dialog(DemoActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.info_dialog_layout);
        ImageView infobtnCancel = dialog.findViewById(R.id.infobtnCancel);
        TextView user_id_text = dialog.findViewById(R.id.user_id_text);
        user_id_text.setText(_userDefaults.getPassword());

        infobtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The dialog cannot be cancelled, so only the yes or no button closes it. Yes stops any
     * running VPN before logging out.
     */
    void showLogoutDialog() {
        final Dialog dialog = new Dialog(DemoActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.custom_dialog_layout_logout);
        AppCompatButton yes_btn = dialog.findViewById(R.id.yes_btn);
        AppCompatButton no_btn = dialog.findViewById(R.id.no_btn);

        yes_btn.setOnClickListener(v -> {
            dialog.dismiss();
            stopVpn();
            logout();
        });

        no_btn.setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Clears the login flag, validity, remaining days, the two other stored server lists and the
     * auto-logout flag. Username, password and udid are kept. It then opens LoginActivity,
     * finishes this screen and plays the slide transition.
     */
    void logout() {

        UserDefaults _userDefaults = new UserDefaults(getApplicationContext());
        _userDefaults.setLoggedIn(false);
        _userDefaults.setValidity("");
        _userDefaults.setEtisalatServerList("");
        _userDefaults.setDuServerList("");
        _userDefaults.setRemainingDays("");
        _userDefaults.setShouldAutoLogout(false);
        _userDefaults.save();

        Intent logout = new Intent(DemoActivity.this, LoginActivity.class);
        startActivity(logout);
        finish();
        overridePendingTransition(R.anim.slide_enter, R.anim.slide_exit);
    }

    void loadDeviceId() {

        UserDefaults _userDefaults = new UserDefaults(getApplicationContext());
        // The credentials file is read only when the stored username or udid is empty; otherwise
        // the stored udid is used directly.
        if (_userDefaults.getUserName().isEmpty() || _userDefaults.getUdid().isEmpty()) {


            Permissions.check(this, Manifest.permission.READ_EXTERNAL_STORAGE, null, new PermissionHandler() {
                @Override
                public void onGranted() {


                    final String credentials = readFile();
                    UDID = readUdidFile();

                    // The trimmed value must contain "~~", because str[1] needs two parts. For
                    // example, "user~~pass\n" becomes "user" and "pass".
                    if (credentials != null && !credentials.isEmpty()) {

                        // stored as "username~~password"
                        String[] str = credentials.replace("\n", "").split("~~");
                        String username = str[0];
                        String password = str[1];


                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {


                                // The values are written inside runOnUiThread. UDID is whatever
                                // readUdidFile returned, which is stored even if it is empty.
                                _userDefaults.setUdid(UDID);
                                _userDefaults.setUserName(username);
                                _userDefaults.setPassword(password);
                                _userDefaults.save();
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

            UDID = _userDefaults.getUdid();
        }


    }

    /**
     * Does nothing until a connector is bound and its service is available, so it can be called
     * before the first connection.
     */
    void stopVpn() {

        if (mConn != null && mConn.service != null)
            mConn.service.stopVPN();
    }

    void refreshServers() {
        String password = new UserDefaults(getApplicationContext()).getPassword();
        // With no UDID, the system ANDROID_ID is used, or, if that is null, the value from
        // UniqueDeviceId. The result is saved before the storage permission is asked for.
        if (UDID == null || UDID.length() == 0) {
            String deviceId = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            if (deviceId == null) {
                UDID = UniqueDeviceId("chabivpn");
            } else {
                UDID = deviceId;
            }

            UserDefaults _userDefaults = new UserDefaults(getApplicationContext());
            _userDefaults.setUdid(UDID);
            _userDefaults.save();

            // Login goes ahead whether the write permission is granted or denied; granting it also
            // writes UDID to a file on a background thread.
            Permissions.check(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, null, new PermissionHandler() {
                @Override
                public void onGranted() {

                    Application.getInstance().runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            Application.getInstance().writeUDIDToSDFile(UDID);
                        }
                    });

                    UserDefaults _userDefaults = new UserDefaults(getApplicationContext());
                    loginUser(_userDefaults.getConfigURL(), password, password, UDID);

                }

                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    super.onDenied(context, deniedPermissions);

                    UserDefaults _userDefaults = new UserDefaults(getApplicationContext());
                    loginUser(_userDefaults.getConfigURL(), password, password, UDID);

                }
            });
        } else {
            // An existing UDID is saved again and login starts at once, with no permission prompt.
            UserDefaults _userDefaults = new UserDefaults(getApplicationContext());
            _userDefaults.setUdid(UDID);
            _userDefaults.save();
            loginUser(_userDefaults.getConfigURL(), password, password, UDID);
        }


    }

    @Override
    public void onServerClick(int pos, int status) {
        adapter.setData(serverList);
        if (status == 1) {
            for (int i = 0; i < serverList.size(); i++) {
                serverList.get(i).isConnected = false;
            }
            serverList.get(pos).isConnected = true;
            adapter.setData(serverList);

        } else if (status == 2) {
            serverList.get(pos).isConnected = false;
        }else{
            return;
        }
        stopVpn();
    }
}
