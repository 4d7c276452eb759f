package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.selvador.service.OpenVpnService;

/** Binds to OpenVpnService and calls onUpdate once bound, after each change and on each stats tick. */
public abstract class VPNConnector {
    public static class Stats {
        public long rxBytes;
        public long txBytes;
    }

    public OpenVpnService service;
    public boolean statsValid = false;
    public Stats newStats = new Stats();
    public Stats deltaStats = new Stats();

    private final Context context;
    private boolean bound;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The connector registers before the first onUpdate, so later state changes and stats
            // ticks also reach it.
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.addConnector(VPNConnector.this);
            onUpdate(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    /**
     * Binding starts at construction. bound records whether bindService accepted it, and unbind()
     * acts only in that case.
     */
    public VPNConnector(Context context, boolean activityContext) {
        this.context = context;
        bound = context.bindService(new Intent(context, OpenVpnService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    /** From the service: a change of state (stats null) or a stats tick with the session's totals. */
    public void update(Stats stats) {
        // Stats hold session totals, and the delta is the growth since the last tick. With totals
        // of 5000 after 3000, deltaStats.rxBytes is 2000. The first tick after a state change
        // subtracts from zeroed stats, so its delta equals the totals.
        if (stats != null) {
            deltaStats = new Stats();
            deltaStats.rxBytes = stats.rxBytes - newStats.rxBytes;
            deltaStats.txBytes = stats.txBytes - newStats.txBytes;
            newStats = stats;
            statsValid = true;
        } else {
            // A state change zeroes the baseline and marks stats invalid until the next tick
            // arrives.
            statsValid = false;
            newStats = new Stats();
        }
        onUpdate(service);
    }

    public void stopActiveDialog() {
        // The service takes its credentials from UserDefaults and opens no dialog, so none is left to close.
    }

    public void unbind() {
        if (bound) {
            // Cleared first so that a second call does nothing.
            bound = false;
            if (service != null) {
                service.removeConnector(this);
            }
            context.unbindService(connection);
        }
    }
}
