package com.selvador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;


import com.selvador.service.OpenVpnService;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Android's part between the app's screens under Robolectric: starts each activity that the app
 * starts, pauses, stops and destroys the ones it leaves, and hands OpenVpnService to the app's
 * bindService and startService, and gives the VPN consent.
 */
public class Host {
    public final Application app = (Application) RuntimeEnvironment.getApplication();
    /**
     * One service instance for the whole host, so both binds and starts reach it.
     */
    public final OpenVpnService service = Robolectric.setupService(OpenVpnService.class);
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    public Host() {
        // With a null prepare result, VpnService.prepare reports consent as given, so
        // GrantPermissionsActivity skips the dialog.
        ShadowVpnService.setPrepareResult(null); // the user has given the app VPN consent
        // bindService for OpenVpnService then hands back this instance's LocalBinder, because the
        // intent has no SERVICE_INTERFACE action.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVpnService.class), service.onBind(new Intent()));
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> next = Robolectric.buildActivity(type, intent);
        // Follows Android's order: the previous screen pauses before the next is created and stops
        // only after the next is shown.
        ActivityController<? extends Activity> previous = stack.peek();
        if (previous != null) {
            previous.pause();
        }
        next.setup();
        // An activity that finished during setup is torn down at once and never pushed. The
        // previous screen resumes if it is still live.
        if (next.get().isFinishing()) {
            next.pause().stop().destroy();
            if (previous != null && !previous.get().isFinishing()) {
                previous.resume();
                // Returning here keeps a previous screen that is still live from being stopped.
                return next.get();
            }
        } else {
            stack.push(next);
        }
        if (previous != null) {
            previous.stop();
            // A previous screen that has finished is destroyed and removed from the stack.
            if (previous.get().isFinishing()) {
                previous.destroy();
                stack.remove(previous);
            }
        }
        return next.get();
    }

    /** Runs what is due on the main thread, then starts the activities and services that the app started. */
    @SuppressWarnings("unchecked")
    public void step() {
        // Idles first so that startActivity calls posted to the main thread are recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            try {
                launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Idles after each launch, since the new screen may start another one.
            shadowOf(Looper.getMainLooper()).idle();
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Only the start command is delivered, to the one service the host set up.
            service.onStartCommand(intent, 0, 1);
        }
    }

    /** Steps until the condition holds; background work (network, the VPN session) runs meanwhile. */
    public void waitFor(BooleanSupplier condition) {
        until(condition, this::step);
    }

    /** Runs the main thread alone, starting nothing, until the condition holds. */
    public void idleUntil(BooleanSupplier condition) {
        until(condition, shadowOf(Looper.getMainLooper())::idle);
    }

    private void until(BooleanSupplier condition, Runnable step) {
        // Fails after 10 s and names the activity shown at that moment.
        long end = System.currentTimeMillis() + 10_000;
        // Runs one step before the first check.
        for (step.run(); !condition.getAsBoolean(); step.run()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on " + current());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
