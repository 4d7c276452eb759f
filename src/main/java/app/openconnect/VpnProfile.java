/*
 * A named profile with a random UUID, fixed at construction, used as its key.
 */
package app.openconnect;

import java.util.UUID;

public class VpnProfile {
    public final String name;
    private final UUID uuid = UUID.randomUUID();

    public VpnProfile(String name) {
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }
}
