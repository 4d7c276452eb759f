/*
 * Runs one VPN engine session at a time and reports to bound VPNConnectors. onStartCommand swaps
 * in a new session and runs its blocking connect on Application's background thread. Each state
 * step is posted back to the main thread, which alone handles the engine field, connectionState,
 * the connectors and the stats tick. Once the session is connected, the tick polls the engine
 * every second and sends session totals to each connector, which turns them into per-tick deltas.
 */
package com.selvador.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.openconnect.core.ProfileManager;
import app.openconnect.core.VPNConnector;
import app.openconnect.engine.VpnEngine;

import com.selvador.Application;
import com.utils.UserDefaults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's VPN service: started with a profile's UUID, it connects through the VPN engine to the
 * server that the app stored (UserDefaults' AnyConnect server) with the stored credentials.
 * States: 1 authenticating, 3 authenticated, 4 connecting, 5 connected, 6 disconnected.
 */
public class OpenVpnService extends VpnService {
    public static final long STATS_INTERVAL = 1000;

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    public Date startTime = new Date();

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<VPNConnector> connectors = new ArrayList<>();
    /**
     * Starts at 6; changeState drops repeats, so a second stopVPN notifies nobody.
     */
    private int connectionState = 6;
    private VpnEngine engine;

    private final Runnable statsTick = new Runnable() {
        @Override
        public void run() {
            // An engine cleared by stopVPN or by a failed session ends the loop, because the tick
            // does not repost itself.
            if (engine == null) {
                return;
            }
            engine.keepAlive();
            VPNConnector.Stats stats = new VPNConnector.Stats();
            stats.rxBytes = engine.getRxBytes();
            stats.txBytes = engine.getTxBytes();
            notifyConnectors(stats);
            // Reposts itself, so the single post made at connection keeps a 1000 ms loop running.
            handler.postDelayed(this, STATS_INTERVAL);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with SERVICE_INTERFACE and gets VpnService's own binder; any other
        // intent, such as VPNConnector's, gets the LocalBinder.
        return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uuid = intent == null ? null : intent.getStringExtra(getPackageName() + ".UUID");
        // A null intent or an unknown profile UUID starts nothing.
        if (uuid != null && ProfileManager.get(uuid) != null) {
            // Ends any running session first, so only one engine exists; that session's late state
            // posts are then dropped by setState.
            stopVPN();
            UserDefaults defaults = new UserDefaults(getApplicationContext());
            // Reads the server and credentials that connectWithCredentials saved.
            VpnEngine session = new VpnEngine(defaults.getAnyConnectServer(), defaults.getUserName(), defaults.getPassword());
            // Assigned before the background task starts, so setState recognises this session as
            // current.
            engine = session;
            Application.getInstance().runInBackground(() -> connect(session));
        }
        return START_NOT_STICKY;
    }

    private void connect(VpnEngine session) {
        try {
            // Runs in order on the background thread; 3 and 4 are posted back to back, with no
            // work between them.
            setState(session, 1);
            session.authenticate();
            setState(session, 3);
            setState(session, 4);
            session.connect();
            setState(session, 5);
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException from authenticate or connect ends in 6, which clears the engine on
            // the main thread.
            setState(session, 6);
        }
    }

    /** Applies a state on the main thread, unless the session was stopped or replaced meanwhile. */
    private void setState(VpnEngine session, int state) {
        handler.post(() -> {
            // Example: session A is replaced by B during authenticate; A's later 5 or 6 is ignored
            // here, so it neither starts the tick nor clears B.
            if (engine != session) {
                return;
            }
            if (state == 5) {
                startTime = new Date();
                // Starts the stats loop once for each connection.
                handler.post(statsTick);
            } else if (state == 6) {
                engine = null;
            }
            changeState(state);
        });
    }

    private void changeState(int state) {
        if (connectionState == state) {
            return;
        }
        connectionState = state;
        notifyConnectors(null);
    }

    /** Tells the bound connectors of a change of state (stats null) or of a stats tick. */
    private void notifyConnectors(VPNConnector.Stats stats) {
        // Iterates over a copy, so a connector that unbinds during its update does not break the
        // loop.
        for (VPNConnector connector : new ArrayList<>(connectors)) {
            connector.update(stats);
        }
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void stopVPN() {
        handler.removeCallbacks(statsTick);
        if (engine != null) {
            engine.disconnect();
            engine = null;
        }
        changeState(6);
    }

    public void addConnector(VPNConnector connector) {
        connectors.add(connector);
    }

    public void removeConnector(VPNConnector connector) {
        connectors.remove(connector);
    }

    @Override
    public void onDestroy() {
        stopVPN();
        super.onDestroy();
    }

    /** The time since startMillis as h:mm:ss. */
    public static String formatElapsedTime(long startMillis) {
        // Clamped at 0 for a start in the future; for example, 3725 s gives 1:02:05.
        long seconds = Math.max(0, (System.currentTimeMillis() - startMillis) / 1000);
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /** A byte count in 1000-based (si) or 1024-based units. */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // The exponent picks the unit letter. For example, 1536 bytes with si false gives exp 1,
        // the prefix Ki, and "1.5 KiB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }
}
