/*
 * Stand-in for the VPN engine and its gateway (a device and a server, which are not rebuilt here).
 * It checks what the app hands it (server, username, password), keeps a session, and counts the
 * bytes of its own keep-alive exchanges as the session's traffic. It opens no connection to any
 * address.
 */
package app.openconnect.engine;

import java.io.IOException;

public class VpnEngine {
    /** Bytes of one keep-alive request and of its answer. */
    static final int KEEPALIVE_BYTES = 64;

    private final String server;
    private final String username;
    private final String password;
    private boolean authenticated;
    private boolean connected;
    private long rxBytes;
    private long txBytes;

    public VpnEngine(String server, String username, String password) {
        this.server = server;
        this.username = username;
        this.password = password;
    }

    public synchronized void authenticate() throws IOException {
        if (isEmpty(server) || isEmpty(username) || isEmpty(password)) {
            throw new IOException("Server, username and password are required");
        }
        authenticated = true;
    }

    public synchronized void connect() throws IOException {
        if (!authenticated) {
            throw new IOException("Not authenticated");
        }
        connected = true;
    }

    public synchronized void keepAlive() {
        if (connected) {
            txBytes += KEEPALIVE_BYTES;
            rxBytes += KEEPALIVE_BYTES;
        }
    }

    public synchronized long getRxBytes() {
        return rxBytes;
    }

    public synchronized long getTxBytes() {
        return txBytes;
    }

    public synchronized void disconnect() {
        connected = false;
        authenticated = false;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
