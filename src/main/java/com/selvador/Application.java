/*
 * Process-wide app object. onCreate publishes the instance for static access and points ref at the
 * Firestore document config/app. A single-thread executor runs background work in submission
 * order. It also writes the device-id file that BaseActivity reads back, and it supplies
 * WorkManager's default configuration.
 */
package com.selvador;

import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Application extends android.app.Application implements Configuration.Provider {
    /** The device-id file on external storage, read back by BaseActivity.readUdidFile(). */
    public static final String UDID_FILE = "udid.txt";

    /**
     * isOpenConnect is set when BaseActivity starts a VPN; the tests reset both flags before each
     * case and wait on isConnected.
     */
    public static boolean isOpenConnect = false;
    public static boolean isConnected = false;

    private static Application instance;

    public final String deviceType = "android";
    public final String customAppID = "selvador";
    /** The app's config document (so_url, push_url, valeti, valdu). */
    public DocumentReference ref;

    /**
     * One thread, so tasks such as OpenVpnService's connect run one at a time in the order
     * submitted.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ref = FirebaseFirestore.getInstance().document("config/app");
    }

    public void runInBackground(Runnable task) {
        background.execute(task);
    }

    public void writeUDIDToSDFile(String udid) {
        // Overwrites any earlier file; an IOException is only printed, so callers get no failure
        // signal.
        try (FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), UDID_FILE))) {
            writer.write(udid);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
